/*
 * Drives the map screen's menu through DocsProvider, which supplies documents and answers pickers
 * and dialogs, to check backup, restore, restore failures, state saving while the backup picker is
 * open, and the photo restore from the old folder. A backup is a zip holding one entry, whose
 * contents are a version header followed by a zip of the databases. Every backup or restore ends
 * by finishing the activity and starting MainActivity again.
 */
package app.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.talravo.mat2.AppTestSupport;
import org.talravo.mat2.MainActivity;
import org.talravo.mat2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.data.AreaDatabase;
import app.data.CellIndex;
import app.data.PrefsStore;

/** Jobs 12 to 14: backup, restore and the old photo folder, from the map screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    static final long JAN2 = 1577966400000L; // 2020-01-02 12:00 UTC

    MainActivity a;

    @Before
    public void setUp() {
        // The provider is registered before the screen starts, so the pickers the screen launches
        // can be answered.
        DocsProvider.register();
        // cell1 starts at 0, so the 1 read after a restore can only come from the backup.
        AppTestSupport.pref("cell1", 0);
        a = AppTestSupport.startMapScreen().get();
    }

    /** One visited cell and its day row, as recording leaves them. */
    void record(long time, double lat) {
        CellIndex cells = new CellIndex(a);
        cells.startBatch();
        cells.addVisit(lat, 139.0001, 1, time, true, -1);
        cells.endBatch();
        new AreaDatabase(a).insertArea(time, 1, 1, 1, 1);
    }

    /** The activity finished and MainActivity was started again. */
    void assertRestarted() throws Exception {
        DocsProvider.waitFor(() -> a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        // Clearing the started activities lets the next assertRestarted see only its own restart.
        shadowOf(a).clearNextStartedActivities();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    Uri backup() throws Exception {
        // An empty document is created first, to be the target that the create-document picker
        // returns.
        Uri target = DocsProvider.put("backup.mapping", new byte[0]);
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_backup);
        // This confirms the first dialog; pick then answers the picker and returns the intent the
        // app launched, and await finds a dialog by its text.
        DocsProvider.ok();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, DocsProvider.pick(a, target).getAction());
        DocsProvider.ok(DocsProvider.await(a.getString(R.string.msg_bu_ok, "backup.mapping")));
        assertRestarted();
        return target;
    }

    static List<String> entries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            names.add(e.getName());
        }
        return names;
    }

    @Test
    public void backupPacksTheDatabases() throws Exception {
        record(JAN2, 35.0001);
        backup();
        assertEquals(Arrays.asList("MyAllTracks/myalltracks.backup"),
                entries(new FileInputStream(new File(DocsProvider.root(), "backup.mapping"))));
        InputStream packed = new FileInputStream(new BackupManager(a).getBackupFile());
        // The header is 24 ASCII characters, and the stream is then read straight on as the inner
        // zip of databases.
        byte[] magic = new byte[24];
        packed.read(magic);
        assertEquals("MyAllTracksBackup.v0001:", new String(magic, "UTF-8"));
        List<String> dbs = entries(packed);
        assertTrue(dbs.toString(), dbs.contains("area3.db") && dbs.contains("hm_16_625_1595.db"));
    }

    @Test
    public void restoreBringsBackTheBackup() throws Exception {
        record(JAN2, 35.0001);
        Uri archive = backup();
        // Deleting the local packed file makes the restore depend on the picked archive alone.
        new File(new BackupManager(a).getBackupFile()).delete();
        // A second day, at another latitude and eight days later, must disappear if the restore
        // replaces the databases rather than merging into them.
        record(JAN2 + 8 * 86400000L, 36.0001);
        a = AppTestSupport.startMapScreen().get();
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_restore);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, DocsProvider.pick(a, archive).getAction());
        // The first dialog names the document and asks for confirmation; the second reports
        // success.
        DocsProvider.ok(DocsProvider.await(a.getString(R.string.msg_rs_msg, "backup.mapping")));
        DocsProvider.ok(DocsProvider.await(a.getString(R.string.msg_rs_ok)));
        assertRestarted();
        List<AreaDatabase.AreaRecord> days = new AreaDatabase(a).queryRecent(0, 10);
        assertEquals(1, days.size());
        assertEquals(20200102, days.get(0).date);
        assertEquals(1, PrefsStore.getLong("cell1", -1));
    }

    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        return b.toByteArray();
    }

    void assertRestoreEndsIn(byte[] archive, String title) throws Exception {
        assertRestoreEndsIn(DocsProvider.put("bad.mapping", archive), title);
    }

    void assertRestoreEndsIn(Uri uri, String title) throws Exception {
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_restore);
        DocsProvider.pick(a, uri);
        DocsProvider.ok(DocsProvider.await(a.getString(R.string.msg_rs_msg, uri.getLastPathSegment())));
        DocsProvider.ok(DocsProvider.await(title));
        assertRestarted();
        // A failed restore also restarts the activity, so a new map screen is started for the next
        // case.
        a = AppTestSupport.startMapScreen().get();
    }

    @Test
    public void restoreErrorsEndInTheirDialogs() throws Exception {
        record(JAN2, 35.0001);
        // An archive without the expected entry ends in the not-found message.
        assertRestoreEndsIn(zip("notes.txt", new byte[1]), a.getString(R.string.msg_bu_nf));
        byte[] noise = new byte[4000];
        // A fixed seed makes the noise, and so the truncated archive, the same on every run;
        // cutting the zip in half makes it unreadable.
        new Random(1).nextBytes(noise);
        byte[] whole = zip("noise.bin", noise);
        assertRestoreEndsIn(Arrays.copyOf(whole, whole.length / 2), "restore error.");
        // A header with another version number ends in the version message.
        assertRestoreEndsIn(zip("MyAllTracks/myalltracks.backup", "MyAllTracksBackup.v0002:".getBytes("UTF-8")),
                a.getString(R.string.msg_bu_ve));
        // A backup that breaks off in its databases fails and keeps the current ones.
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        broken.write("MyAllTracksBackup.v0001:".getBytes("UTF-8"));
        broken.write(whole, 0, whole.length / 2);
        assertRestoreEndsIn(zip("MyAllTracks/myalltracks.backup", broken.toByteArray()), a.getString(R.string.msg_rs_ng));
        // The backup file itself, and a document that cannot be opened, end in the error dialog.
        assertRestoreEndsIn(DocsProvider.put("myalltracks.backup", whole), "restore error.");
        assertRestoreEndsIn(DocumentsContract.buildDocumentUri(DocsProvider.AUTH, "gone.mapping"), "restore error.");
        // After all these failures, the one recorded day is still there.
        assertEquals(1, new AreaDatabase(a).queryRecent(0, 10).size());
    }

    @Test
    public void backupModeSavesItsStateWhileThePickerIsOpen() {
        // The static flag makes the map screen open the create-document picker at once, and the
        // finally clears it so that other tests start normally.
        AppConstants.backupMode = true;
        try {
            ActivityController<MainActivity> c = AppTestSupport.startMapScreen();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT,
                    shadowOf(c.get()).peekNextStartedActivityForResult().intent.getAction());
            // Pausing and saving state while the picker is still open must not throw.
            c.pause().saveInstanceState(new Bundle());
        } finally {
            AppConstants.backupMode = false;
        }
    }

    @Test
    public void restorePhotosFromTheOldFolder() throws Exception {
        // Puts a photo in the old folder, then opens the photo restore menu item, confirms its
        // dialog, and expects a tree picker that starts at that folder.
        DocsProvider.put("MyAllTracks/imgs/p1.jpg", new byte[] {1, 2, 3});
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_vup);
        DocsProvider.ok(DocsProvider.await(a.getString(R.string.restore_photo_title)));
        Intent picker = DocsProvider.pick(a, DocsProvider.tree("MyAllTracks"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertTrue(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString().endsWith("/MyAllTracks"));
    }
}
