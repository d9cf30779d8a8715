/*
 * Base for tests that need the platform server, run as a separate process that reads its settings
 * from a properties file. The server starts once per class from the release defaults and is
 * restarted after every test, so each test sees default settings and no issued tokens. Tests
 * change settings with setting() and read what the server recorded with state(), events() and
 * serverHasEvent().
 */
package com.taltanex.app;

import com.taltanex.host.PlatformServerProcess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Tests with the platform API stand-in up before the app starts, fresh for every test, with
 * stubs/platform/release.properties as its settings.
 */
public abstract class PlatformTestCase extends AppTestCase {
    /**
     * The directory can be moved with the platform.stub.dir system property; it defaults to
     * target/platform-stub.
     */
    static final File SETTINGS = new File(
            System.getProperty("platform.stub.dir", "target/platform-stub"), "settings.properties");
    /**
     * Shared by all tests in a class and replaced on each restart.
     */
    static PlatformServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The settings file is written before the first start so the server reads the release
        // defaults.
        resetSettings();
        server = PlatformServerProcess.start(SETTINGS);
    }

    @After
    public void restartServerForTheNextTest() throws Exception {
        // Runs after every test so a changed setting or an issued token cannot leak into the next
        // one.
        restartServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** A fresh server: it has forgotten every token it issued. */
    static void restartServer() throws Exception {
        server.close();
        resetSettings();
        server = PlatformServerProcess.start(SETTINGS);
    }

    /**
     * Overwrites the whole settings file, dropping any key an earlier setting() call added, and
     * points packageFile at the package's absolute path.
     */
    private static void resetSettings() throws Exception {
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream("stubs/platform/release.properties")) {
            settings.load(input);
        }
        settings.setProperty("packageFile", new File("stubs/platform/TaltaNex-0.7.0.apk").getAbsolutePath());
        save(settings);
    }

    /** Changes one server setting; an empty value removes it. */
    static void setting(String key, String value) throws Exception {
        // Read-modify-write of the shared file, so keys set earlier in the same test are kept.
        Properties settings = new Properties();
        try (InputStream input = new FileInputStream(SETTINGS)) {
            settings.load(input);
        }
        if (value.isEmpty()) settings.remove(key); else settings.setProperty(key, value);
        save(settings);
    }

    private static void save(Properties settings) throws Exception {
        try (OutputStream output = new FileOutputStream(SETTINGS)) {
            settings.store(output, null);
        }
    }

    static JSONObject state() throws Exception {
        return new JSONObject(PlatformServerProcess.state());
    }

    /** Every telemetry event the server holds, across its batches. */
    static JSONArray events() throws Exception {
        JSONArray all = new JSONArray();
        JSONArray batches = state().getJSONArray("events");
        for (int index = 0; index < batches.length(); index++) {
            JSONArray batch = batches.getJSONObject(index).getJSONArray("events");
            for (int item = 0; item < batch.length(); item++) all.put(batch.get(item));
        }
        return all;
    }

    /**
     * A null featureCode matches any event of the type; otherwise a missing featureCode reads as
     * an empty string and does not match.
     */
    static boolean serverHasEvent(String type, String featureCode) throws Exception {
        JSONArray all = events();
        for (int index = 0; index < all.length(); index++) {
            JSONObject event = all.getJSONObject(index);
            if (type.equals(event.getString("type")) && (featureCode == null
                    || featureCode.equals(event.getJSONObject("attributes").optString("featureCode")))) {
                return true;
            }
        }
        return false;
    }
}
