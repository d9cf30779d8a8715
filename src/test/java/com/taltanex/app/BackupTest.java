/*
 * Tests the cloud-folder backup against a temporary directory that CloudDriveProvider registers as
 * the drive before each test, so every copy the app writes can be checked as a plain file. One
 * test works the settings screen, one saves real scans through the scanner, and one calls
 * CloudBackupManager directly for its return values, its overwrite rule and its error message.
 * Copies are written in the background, so the tests poll with waitUntil. Each step fetches the
 * manager again with CloudBackupManager.get(app()) and relies on settings made through an earlier
 * call still holding.
 */
package com.taltanex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.taltanex.host.CloudDriveProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The cloud-folder backup: its settings screen and the copies of saved scans. */
public class BackupTest extends AppTestCase {
    private File drive;

    /**
     * Runs before each test so every test starts with an empty drive folder, which the tests count
     * with drive.list().
     */
    @Before
    public void registerCloudDrive() throws IOException {
        drive = Files.createTempDirectory("drive").toFile();
        CloudDriveProvider.register(drive);
    }

    /**
     * Picks menu item 1 on the main screen, then starts whichever activity that choice asked for.
     */
    static BackupSettingsActivity openBackupSettings(MainActivity activity) throws Exception {
        chooseMenuItem(activity, 1);
        return start(BackupSettingsActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Imports a gallery photo, saves it in the scanner and returns to the main screen. Element 0
     * of the unfiltered list is the scan just made, because the list goes newest first.
     */
    private static DocumentRecord scanThroughTheApp(MainActivity activity) throws Exception {
        ScannerActivity scanner = ScanTest.importThroughPicker(activity,
                ScanTest.galleryPhoto(page(600, 800, 100, 150, 500, 650)));
        ScanTest.saveInScanner(scanner);
        returnToMain();
        return new DocumentRepository(app()).list("").get(0);
    }

    @Test
    public void choosingAFolderTurnsBackupOn() throws Exception {
        BackupSettingsActivity screen = openBackupSettings(startMain());
        assertTrue(screenText(screen).contains("网盘文件夹：尚未选择网盘文件夹"));
        Switch enabled = (Switch) find(screen.getWindow().getDecorView(), "保存扫描件后自动备份到网盘文件夹");
        // On with no folder yet opens the folder picker instead.
        enabled.performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The click alone does not turn backup on; only the picker's result below checks the
        // switch.
        assertFalse(enabled.isChecked());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(CloudDriveProvider.treeUri()));
        assertTrue(enabled.isChecked());
        assertTrue(screenText(screen).contains("网盘文件夹：" + CloudDriveProvider.treeUri()));
        enabled.performClick();
        // The second click turns backup off, and this is checked on the manager rather than on the
        // switch.
        assertFalse(CloudBackupManager.get(app()).isEnabled());
    }

    @Test
    public void savedScansAreCopiedToTheFolderWhileBackupIsOn() throws Exception {
        // Setting a destination alone turns backup on here, since nothing calls setEnabled(true)
        // before the first scan.
        CloudBackupManager.get(app()).setDestination(CloudDriveProvider.treeUri());
        MainActivity activity = startMain();
        DocumentRecord first = scanThroughTheApp(activity);
        File copy = new File(drive, ImageExporter.displayNameFor(first));
        // The copy may still be partly written, so the test waits until its length matches before
        // it compares bytes.
        waitUntil(() -> copy.length() == first.imageFile.length());
        assertArrayEquals(Files.readAllBytes(first.imageFile.toPath()), Files.readAllBytes(copy.toPath()));
        scanThroughTheApp(activity);
        waitUntil(() -> drive.list().length == 2);

        CloudBackupManager.get(app()).setEnabled(false);
        scanThroughTheApp(activity);
        // With backup off there is no event to wait for, so a fixed pause gives any stray copy
        // time to appear before the count is checked.
        Thread.sleep(300);
        assertEquals(2, drive.list().length);

        // A folder that can no longer be written: the scan stays saved and a toast tells.
        CloudBackupManager.get(app()).setEnabled(true);
        // Removing the drive folder makes the stored destination unwritable.
        DocumentsTest.deleteRecursively(drive);
        scanThroughTheApp(activity);
        waitUntil(() -> "网盘备份失败：网盘文件夹不可写".equals(ShadowToast.getTextOfLatestToast()));
        // Four scans in all: two copied, one made with backup off, and this one whose copy failed.
        assertEquals(4, new DocumentRepository(app()).list("").size());
    }

    @Test
    public void managerRules() throws Exception {
        CloudBackupManager manager = CloudBackupManager.get(app());
        DocumentRecord record = storeScan(page(60, 80, 0, 0, 10, 10));
        // With no destination set, backup returns false rather than throwing.
        assertFalse(manager.backup(record));
        manager.setDestination(CloudDriveProvider.treeUri());
        assertTrue(manager.backup(record));
        // The same name is written over, not added beside, and a longer old file leaves no tail.
        Files.write(new File(drive, ImageExporter.displayNameFor(record)).toPath(),
                new byte[(int) record.imageFile.length() + 1000]);
        // The planted file is 1000 bytes longer than the scan. After the backup, the single file
        // must have exactly the scan's length.
        assertTrue(manager.backup(record));
        assertEquals(1, drive.list().length);
        assertEquals(record.imageFile.length(), drive.listFiles()[0].length());
        // Clearing the destination also turns backup off, and the settings text falls back to its
        // not-chosen wording.
        manager.setDestination(null);
        assertFalse(manager.isEnabled());
        assertEquals("尚未选择网盘文件夹", manager.destinationText());
        manager.setDestination(CloudDriveProvider.treeUri());
        // drive still holds one file here, so File.delete fails on it; the recursive delete then
        // removes both the file and the folder.
        drive.delete();
        DocumentsTest.deleteRecursively(drive);
        try {
            // Called directly, the failure surfaces as an IOException whose message is the text
            // the toast shows after its prefix.
            manager.backup(record);
            fail("an unwritable folder throws");
        } catch (IOException expected) {
            assertEquals("网盘文件夹不可写", expected.getMessage());
        }
    }
}
