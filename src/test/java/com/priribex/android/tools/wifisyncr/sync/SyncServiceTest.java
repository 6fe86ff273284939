/*
 * Runs SyncService against a local SambaServer that is started once for the class, with an open
 * public share and a password-protected private share. Each test stores a profile that points at a
 * share and at a local folder under the app's files directory. The test then runs onHandleIntent
 * itself and checks the copied files, the profile's stored status and file count, and the COMMAND
 * broadcasts the service sent. setUp mounts external storage, registers free space for the local
 * folder, and calls knownVersion and wifi(true, "home"). The server's files outlive each test, so
 * any test that changes them puts them back in a finally block.
 */
package com.priribex.android.tools.wifisyncr.sync;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.ProfileList;
import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.SambaServer;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /** As the device reports it, in quotes, and as NetworkExplorer stores it. */
    private static final String SSID = "\"home\"";
    /**
     * One server is shared by every test in the class; it starts in startServer and stops in
     * stopServer.
     */
    private static SambaServer server;
    private File local;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SambaServer();
        // Three public files at depths 0, 1 and 2, which is why a full sync of "public/" counts 3
        // files.
        SambaServer.write(new File(server.publicShare, "a.txt"), "hello");
        SambaServer.write(new File(server.publicShare, "music/song.mp3"), "la la la la");
        SambaServer.write(new File(server.publicShare, "music/rock/deep.txt"), "deep");
        // A fixed modification time on a.txt lets the first test check that the local copy keeps
        // it, within one second.
        new File(server.publicShare, "a.txt").setLastModified(1300000000000L);
        SambaServer.write(new File(server.privateShare, "secret.txt"), "secret");
        SambaServer.write(new File(server.privateShare, "docs/keep.txt"), "keep");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        // Each test uses a fresh File for the sync target, inside the app's private files
        // directory.
        local = new File(app().getFilesDir(), "sync");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the local folder 100000 available blocks, so the space check passes; the no-space
        // test removes this with ShadowStatFs.reset.
        ShadowStatFs.registerStats(local, 100000, 100000, 100000);
        knownVersion();
        wifi(true, "home");
    }

    @After
    public void tearDown() {
        reset();
    }

    private Profile profile(String share, String user, String password) throws Exception {
        // Every profile here uses the quoted SSID, status NEVER and the per-test local folder;
        // only the share and the credentials vary.
        return store("Share", StatusLastSync.NEVER, 0, SSID, server.url(share), local.getPath(), user, password);
    }

    /** Runs the sync intent as the service handles it, then destroys the service. */
    private static void run(Intent intent) {
        // create runs onCreate, and onHandleIntent is then called on the test thread instead of
        // the service's worker, so the sync has finished when it returns. destroy then runs
        // onDestroy.
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }

    private static Intent startedSync() {
        // This removes the recorded start from the queue. If no service was started, the next line
        // throws and the test fails.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> commands() {
        List<String> commands = new ArrayList<String>();
        // Broadcasts build up over the whole test and are not cleared between runs, so the list
        // holds every command in the order sent, and only intents with the COMMAND extra count.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            String command = intent.getStringExtra("com.priribex.android.tools.wifisyncr.syncservice.COMMAND");
            if (command != null) {
                commands.add(command);
            }
        }
        return commands;
    }

    private static String lastCommand() {
        List<String> commands = commands();
        // Reads the newest command; this throws if no command has been broadcast yet.
        return commands.get(commands.size() - 1);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void quickActionSyncCopiesShareTreeAndListShowsResult() throws Exception {
        Profile profile = profile("public/", null, null);
        ProfileList list = Robolectric.buildActivity(ProfileList.class).setup().get();
        // The quick-action popup adds a button whose text is the action's title, which lets the
        // test find "Sync" by its text.
        button(tapRow(list, 0), "Sync").performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bottom_control_bar).getVisibility());

        Intent intent = startedSync();
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
        controller.get().onHandleIntent(intent);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is up while the sync runs, and destroying the service removes it.
        assertEquals(1, shadowOf(notifications).size());
        controller.destroy();
        assertEquals(0, shadowOf(notifications).size());

        assertEquals("hello", read(new File(local, "a.txt")));
        assertEquals("la la la la", read(new File(local, "music/song.mp3")));
        assertEquals("deep", read(new File(local, "music/rock/deep.txt")));
        assertEquals(1300000000000L, new File(local, "a.txt").lastModified(), 1000);
        // A clean first sync sends exactly STARTED and then FINISHED.
        assertEquals("[STARTED, FINISHED]", commands().toString());
        Profile synced = reload(profile.getId());
        assertEquals(StatusLastSync.OK, synced.getStatusLastSync());
        assertEquals(3, synced.getFilecount());

        // Idling the main looper runs the UI work the service posted, which hides the control bar
        // and refreshes the row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.findViewById(R.id.bottom_control_bar).getVisibility());
        ListView rows = list.getListView();
        // Rows have no child views until the list is laid out, so getChildAt(0) depends on this
        // call.
        layout(rows);
        assertEquals("3 files",
                ((TextView) rows.getChildAt(0).findViewById(R.id.profile_number_of_files)).getText().toString());
    }

    @Test
    public void secondSyncIsUpToDateUntilASizeChangesAndDeletionsFollowShare() throws Exception {
        Profile profile = profile("public/", null, null);
        Intent intent = new Intent().putExtra("profile_id", profile.getId());
        run(intent);
        // Nothing changed between the two runs, so the second reports ALREADYUP2DATE.
        run(intent);
        assertEquals("ALREADYUP2DATE", lastCommand());

        File song = new File(server.publicShare, "music/song.mp3");
        // The song grows from 11 to 17 characters, a size change that makes the next run copy it
        // again.
        SambaServer.write(song, "la la la la la la");
        app().getSharedPreferences("profilePreferences" + profile.getId(), Context.MODE_PRIVATE).edit()
                .putBoolean("syncDeletions", true).commit();
        // These files exist only locally, one in a folder the share has and one in a folder it
        // lacks; with syncDeletions on, both should go.
        SambaServer.write(new File(local, "music/old.txt"), "old");
        SambaServer.write(new File(local, "gone/x.txt"), "x");
        try {
            run(intent);
        } finally {
            // The song is restored even if the run fails, because later tests read the same shared
            // server tree.
            SambaServer.write(song, "la la la la");
        }
        assertEquals("FINISHED", lastCommand());
        assertEquals("la la la la la la", read(new File(local, "music/song.mp3")));
        assertFalse(new File(local, "music/old.txt").exists());
        assertFalse(new File(local, "gone").exists());
        // Deletion removes only what the share lacks, so deep.txt, which is still remote, stays.
        assertTrue(new File(local, "music/rock/deep.txt").exists());
    }

    @Test
    public void passwordShareSyncsWithStoredCredentialsAndKeepsFilesThatExistRemotely() throws Exception {
        // The private share needs the server's user and password, which the profile stores and the
        // service uses.
        Profile profile = profile("private/", SambaServer.USER, SambaServer.PASSWORD);
        Intent intent = new Intent().putExtra("profile_id", profile.getId());
        run(intent);
        assertEquals("secret", read(new File(local, "secret.txt")));
        assertEquals("keep", read(new File(local, "docs/keep.txt")));

        app().getSharedPreferences("profilePreferences" + profile.getId(), Context.MODE_PRIVATE).edit()
                .putBoolean("syncDeletions", true).commit();
        SambaServer.write(new File(local, "docs/old.txt"), "old");
        run(intent);
        // The run reports ALREADYUP2DATE because no file needed copying, yet the local-only
        // old.txt is still deleted.
        assertEquals("ALREADYUP2DATE", lastCommand());
        assertFalse(new File(local, "docs/old.txt").exists());
        assertTrue(new File(local, "docs/keep.txt").exists());
    }

    @Test
    public void noSpaceUnmountedStorageAndUnreachableShareEndTheSync() throws Exception {
        Profile profile = profile("public/", null, null);
        Intent intent = new Intent().putExtra("profile_id", profile.getId());
        // Clearing the registered stats makes the free-space check fail, so the run ends with
        // NOSPACEONDEVICE, status ERROR and no file copied.
        ShadowStatFs.reset();
        run(intent);
        assertEquals("NOSPACEONDEVICE", lastCommand());
        assertEquals(StatusLastSync.ERROR, reload(profile.getId()).getStatusLastSync());
        assertFalse(new File(local, "a.txt").exists());

        // With external storage unmounted, the run ends ABORTED, and the profile's stored status
        // becomes ABORTED too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        run(intent);
        assertEquals("ABORTED", lastCommand());
        assertEquals(StatusLastSync.ABORTED, reload(profile.getId()).getStatusLastSync());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 1 on localhost has no server listening, so connecting fails and the sync ends
        // ABORTED.
        Profile unreachable = store("Gone", StatusLastSync.NEVER, 0, SSID, "smb://127.0.0.1:1/none/",
                local.getPath(), null, null);
        run(new Intent().putExtra("profile_id", unreachable.getId()));
        assertEquals("ABORTED", lastCommand());
    }

    @Test
    public void cancelAbortsAndRemovesTheUnfinishedFile() throws Exception {
        File big = new File(server.publicShare, "big/huge.bin");
        big.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes the file 256 MiB without writing its contents, which is large enough
            // that the copy is still running when cancel is pressed.
            file.setLength(256L * 1024 * 1024);
        }
        // The profile points at "public/big/", so huge.bin is the only file to copy.
        Profile profile = store("Big", StatusLastSync.NEVER, 0, SSID, server.url("public/big/"),
                local.getPath(), null, null);
        ProfileList list = Robolectric.buildActivity(ProfileList.class).setup().get();
        list.onSyncClick(null);
        final Intent intent = startedSync();
        final ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
        // onHandleIntent runs on its own thread so that the test thread can press cancel while the
        // copy is running.
        Thread sync = new Thread() {
            @Override
            public void run() {
                controller.get().onHandleIntent(intent);
            }
        };
        try {
            sync.start();
            File copy = new File(local, "huge.bin");
            // Waits until the local copy has begun, or until the service has already returned, so
            // that the test cannot hang.
            while (!copy.exists() && sync.isAlive()) {
                Thread.sleep(1);
            }
            list.findViewById(R.id.cancelSync).performClick();
            // join waits for onHandleIntent to return before the service is destroyed and before
            // the results are checked.
            sync.join();
            controller.destroy();
        } finally {
            // The big file is removed from the share even if the test fails, so that later syncs
            // of "public/" don't copy it.
            big.delete();
        }
        // Cancelling deletes the partly copied file and stores status ABORTED.
        assertFalse(new File(local, "huge.bin").exists());
        assertEquals(StatusLastSync.ABORTED, reload(profile.getId()).getStatusLastSync());
        // The toast is posted to the main looper, so it appears only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.syncservice_userabortedsync), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardsStopTheStartAndNotifierIsTold() throws Exception {
        profile("public/", null, null);
        ProfileList list = Robolectric.buildActivity(ProfileList.class).setup().get();
        // With Wi-Fi off, onSyncClick shows the "not enabled or connected" toast and starts
        // nothing.
        wifi(false, null);
        list.onSyncClick(null);
        assertEquals(list.getString(R.string.wifistatus_notenabledconnected), ShadowToast.getTextOfLatestToast());
        // Connected, but to an SSID other than the profile's "home", so the wrong-SSID toast shows
        // instead.
        wifi(true, "office");
        list.onSyncClick(null);
        assertEquals(list.getString(R.string.wifistatus_wrongsssid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        // With ignoreSsid set, the same office network no longer blocks the start;
        // useAndroidNotifier makes the start also send the notifier's USER_MESSAGE broadcast.
        pref("ignoreSsid", true);
        pref("useAndroidNotifier", true);
        list.onSyncClick(null);
        startedSync();
        boolean told = false;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Each broadcast is checked against the action, and one match anywhere is enough.
            told |= "org.damazio.notifier.service.UserReceiver.USER_MESSAGE".equals(intent.getAction());
        }
        assertTrue(told);
    }
}
