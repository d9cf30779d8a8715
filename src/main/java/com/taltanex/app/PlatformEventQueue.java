/*
 * Stores outgoing telemetry and diagnostic payloads in a local SQLite table so they persist until
 * settled. A caller adds rows with enqueue and claims due rows with takeReady, which marks them as
 * sending. It then settles each batch with acknowledge or discard, which both delete, or with
 * reschedule to try later. The constructor returns rows still marked sending to pending. Public
 * methods are synchronized on the instance, and multi-row steps each run in one transaction.
 */
package com.taltanex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

final class PlatformEventQueue extends SQLiteOpenHelper {
    static final String KIND_TELEMETRY = "telemetry";
    static final String KIND_DIAGNOSTIC = "diagnostic";
    private static final String DATABASE_NAME = "pulsegrav_platform_queue.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_QUEUE = "platform_queue";
    private static final int STATE_PENDING = 0;
    private static final int STATE_SENDING = 1;
    /**
     * Seven days, or 604,800,000 ms; applies only to telemetry with priority at or below
     * NORMAL_PRIORITY_MAXIMUM.
     */
    private static final long NORMAL_EVENT_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final int NORMAL_PRIORITY_MAXIMUM = 10;

    static final class Entry {
        @NonNull final String id;
        @NonNull final String kind;
        @NonNull final String payload;
        final int attempts;

        Entry(
            @NonNull String id,
            @NonNull String kind,
            @NonNull String payload,
            int attempts
        ) {
            this.id = id;
            this.kind = kind;
            this.payload = payload;
            this.attempts = attempts;
        }
    }

    PlatformEventQueue(@NonNull Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Set before the first open, which recoverSendingItems triggers on the next line.
        setWriteAheadLoggingEnabled(true);
        // Runs on the thread that constructs the queue and opens or creates the database there.
        recoverSendingItems();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(
            "CREATE TABLE " + TABLE_QUEUE + " (" +
                "id TEXT PRIMARY KEY," +
                "kind TEXT NOT NULL," +
                "payload TEXT NOT NULL," +
                "priority INTEGER NOT NULL," +
                "created_at INTEGER NOT NULL," +
                "next_attempt_at INTEGER NOT NULL," +
                "attempts INTEGER NOT NULL DEFAULT 0," +
                "state INTEGER NOT NULL DEFAULT " + STATE_PENDING +
            ")"
        );
        // The column order follows takeReady's filter on kind, state and due time, then its
        // priority and age ordering.
        database.execSQL(
            "CREATE INDEX " + TABLE_QUEUE + "_ready_idx ON " + TABLE_QUEUE
                + "(kind, state, next_attempt_at, priority, created_at)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    synchronized boolean enqueue(
        @NonNull String id,
        @NonNull String kind,
        @NonNull String payload,
        int priority,
        int maximumItems
    ) {
        // Returns false for an unknown kind or an empty id or payload without opening the
        // database.
        if (!isSupportedKind(kind) || id == null || id.isEmpty() ||
            payload == null || payload.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("kind", kind);
        values.put("payload", payload);
        values.put("priority", priority);
        values.put("created_at", now);
        values.put("next_attempt_at", now);
        values.put("attempts", 0);
        values.put("state", STATE_PENDING);

        SQLiteDatabase database = getWritableDatabase();
        // Expired normal telemetry is purged on each enqueue, so old rows leave even if nothing is
        // ever sent.
        discardExpiredNormalTelemetry(database, now);
        // CONFLICT_IGNORE keeps the existing row for a duplicate id, including its state and
        // attempts, and yields -1, so the call returns false.
        long inserted = database.insertWithOnConflict(
            TABLE_QUEUE,
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        );
        // The limit is at least 50 and counts rows of both kinds together; maximumItems 20 still
        // allows 50 rows. The result reports only the insert, so a row that is inserted and then
        // trimmed as the lowest priority still returns true.
        trimToLimit(database, Math.max(50, maximumItems));
        return inserted != -1L;
    }

    synchronized List<Entry> takeReady(
        @NonNull String kind,
        int maximumItems,
        long now
    ) {
        ArrayList<Entry> entries = new ArrayList<>();
        if (!isSupportedKind(kind) || maximumItems <= 0) return entries;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Reads only pending rows due by now, highest priority first and oldest first within a
        // priority, at most maximumItems of them.
        try (Cursor cursor = db.query(
            TABLE_QUEUE,
            new String[] {"id", "kind", "payload", "attempts"},
            "kind=? AND state=? AND next_attempt_at<=?",
            new String[] {kind, Integer.toString(STATE_PENDING), Long.toString(now)},
            null,
            null,
            "priority DESC, created_at ASC",
            Integer.toString(maximumItems)
        )) {
            while (cursor.moveToNext()) {
                Entry entry = new Entry(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getInt(3)
                );
                entries.add(entry);
                ContentValues values = new ContentValues();
                values.put("state", STATE_SENDING);
                // Marking each row as sending inside the same transaction keeps a later takeReady
                // from returning it again until it is acknowledged, rescheduled or recovered.
                db.update(TABLE_QUEUE, values, "id=?", new String[] {entry.id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return entries;
    }

    synchronized void acknowledge(@NonNull List<Entry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Entry entry : entries) {
                db.delete(TABLE_QUEUE, "id=?", new String[] {entry.id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void reschedule(@NonNull List<Entry> entries, long nextAttemptAt) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Entry entry : entries) {
                ContentValues values = new ContentValues();
                values.put("state", STATE_PENDING);
                // attempts is set from the count read by takeReady plus one, not incremented in
                // SQL.
                values.put("attempts", entry.attempts + 1);
                values.put("next_attempt_at", nextAttemptAt);
                db.update(TABLE_QUEUE, values, "id=?", new String[] {entry.id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void discard(@NonNull List<Entry> entries) {
        acknowledge(entries);
    }

    synchronized void clearKind(@NonNull String kind) {
        if (isSupportedKind(kind)) {
            getWritableDatabase().delete(TABLE_QUEUE, "kind=?", new String[] {kind});
        }
    }

    /**
     * Counts rows of that kind in any state, including rows currently claimed as sending.
     */
    synchronized int count(@NonNull String kind) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery(
            "SELECT COUNT(*) FROM " + TABLE_QUEUE + " WHERE kind=?",
            new String[] {kind}
        )) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    // Items left in the sending state by an interrupted run become pending again.
    private void recoverSendingItems() {
        ContentValues values = new ContentValues();
        values.put("state", STATE_PENDING);
        getWritableDatabase().update(
            TABLE_QUEUE,
            values,
            "state=?",
            new String[] {Integer.toString(STATE_SENDING)}
        );
    }

    // Drops the lowest-priority, oldest rows beyond the given limit.
    private static void trimToLimit(@NonNull SQLiteDatabase database, int maximumItems) {
        // The inner LIMIT is the surplus: with 53 rows and a limit of 50 it deletes 3, while with
        // 40 rows MAX yields 0 and nothing is deleted.
        database.execSQL(
            "DELETE FROM " + TABLE_QUEUE + " WHERE id IN (" +
                "SELECT id FROM " + TABLE_QUEUE + " " +
                "ORDER BY priority ASC, created_at ASC " +
                "LIMIT MAX(0,(SELECT COUNT(*) FROM " + TABLE_QUEUE + ") - ?))",
            new Object[] {maximumItems}
        );
    }

    private static void discardExpiredNormalTelemetry(
        @NonNull SQLiteDatabase database,
        long now
    ) {
        database.delete(
            TABLE_QUEUE,
            "kind=? AND priority<=? AND created_at<?",
            new String[] {
                KIND_TELEMETRY,
                Integer.toString(NORMAL_PRIORITY_MAXIMUM),
                Long.toString(now - NORMAL_EVENT_RETENTION_MS)
            }
        );
    }

    private static boolean isSupportedKind(@Nullable String kind) {
        return KIND_TELEMETRY.equals(kind) || KIND_DIAGNOSTIC.equals(kind);
    }
}
