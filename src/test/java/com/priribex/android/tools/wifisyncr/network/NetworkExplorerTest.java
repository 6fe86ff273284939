/*
 * Drives the SMB network explorer under Robolectric against one real smbd started for the whole
 * class. The public share holds music/rock, Books and a file; the private share holds diary. Scans
 * complete asynchronously behind a progress dialog, so every step that starts one is followed by
 * awaitScan, which keeps idling the main looper until that dialog is gone. The tests walk from the
 * server dialog to shares and folders, through the credentials prompt, and into the result
 * returned to the profile editor. They also cover a bad host, a bad address and no wifi.
 */
package com.priribex.android.tools.wifisyncr.network;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.SambaServer;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileDetailActivity;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileDetailListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkExplorerTest {

    private static SambaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class so each test does not pay for a daemon start. The tests only read
        // the shares, so they can share one server.
        server = new SambaServer();
        new File(server.publicShare, "music/rock").mkdirs();
        new File(server.publicShare, "Books").mkdirs();
        // readme.txt is a plain file, and the listings asserted below show only folders.
        SambaServer.write(new File(server.publicShare, "readme.txt"), "hello");
        new File(server.privateShare, "diary").mkdirs();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void tearDown() {
        reset();
    }

    /** Runs the main looper until the scan behind the latest progress dialog has been handled. */
    static void awaitScan() throws InterruptedException {
        // Takes the last ProgressDialog among all shown dialogs as the current scan. One must have
        // been shown by this point.
        Dialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof ProgressDialog ? dialog : progress;
        }
        // Polls every 20 ms for up to 30 seconds, idling the main looper so results posted by the
        // scan are handled and the dialog can close. One more idle afterwards runs anything that
        // last step posted.
        long end = System.currentTimeMillis() + 30000;
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(int field, String text) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> names(NetworkExplorer explorer) {
        ListAdapter adapter = explorer.getListAdapter();
        List<String> names = new ArrayList<String>();
        // A null adapter, before any listing exists, yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((RemoteFile) adapter.getItem(i)).getName());
        }
        return names;
    }

    static void open(NetworkExplorer explorer, String name) throws InterruptedException {
        int position = names(explorer).indexOf(name);
        explorer.getListView().performItemClick(null, position, position);
        awaitScan();
    }

    /** Starts the explorer; its first scan of smb:// fails here and brings the server dialog. */
    static NetworkExplorer explorer(Intent intent) throws InterruptedException {
        NetworkExplorer explorer = Robolectric.buildActivity(NetworkExplorer.class, intent).setup().get();
        awaitScan();
        assertEquals(explorer.getString(R.string.network_errorhostunknown), ShadowToast.getTextOfLatestToast());
        return explorer;
    }

    @Test
    public void browseToShareFolderAndReturnItToEditor() throws Exception {
        wifi(true, "home");
        ProfileDetailActivity editor = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        // Row 0 of the editor is the remote folder row; its click starts the explorer.
        editor.getListView().performItemClick(null, 0, 0);
        Intent started = shadowOf(editor).getNextStartedActivity();
        NetworkExplorer explorer = explorer(started);

        // An empty server address is refused with a toast. The menu's scan item then brings the
        // server dialog back.
        answer(R.id.serverurl, "");
        assertEquals(explorer.getString(R.string.error_inputnotvalid), ShadowToast.getTextOfLatestToast());
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.itemNetworkMenuScan));
        answer(R.id.serverurl, "127.0.0.1:" + server.port);
        awaitScan();
        // Shares are listed with a trailing slash. At the server level there is no folder to sync,
        // so the button is disabled.
        assertEquals(Arrays.asList("private/", "public/"), names(explorer));
        assertTrue(!explorer.findViewById(R.id.button_network_sync_folder).isEnabled());

        open(explorer, "public/");
        assertEquals(Arrays.asList("Books/", "music/"), names(explorer));
        open(explorer, "music/");
        assertEquals(Arrays.asList("rock/"), names(explorer));
        // Back moves up to the share and scans again, so it must be awaited too.
        explorer.onBackPressed();
        awaitScan();
        assertEquals(Arrays.asList("Books/", "music/"), names(explorer));
        open(explorer, "music/");

        explorer.findViewById(R.id.button_network_sync_folder).performClick();
        assertTrue(explorer.isFinishing());
        Intent result = shadowOf(explorer).getResultIntent();
        // The returned url is the server url plus the share and folder path, each ending in a
        // slash.
        assertEquals(server.url("public/music/"), result.getStringExtra("smbUrl"));
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, result);
        assertEquals(server.url("public/music/"),
                ((ProfileDetailListItem) editor.getListView().getAdapter().getItem(0)).getValue());
        // Row 2 takes the ssid of the current connection, in quotes, and the lock icon stays
        // hidden.
        assertEquals("\"home\"", ((ProfileDetailListItem) editor.getListView().getAdapter().getItem(2)).getValue());
        assertEquals(View.GONE, editor.findViewById(R.id.profiledetail_sync_locked_icon).getVisibility());
    }

    @Test
    public void passwordShareAsksForCredentialsUntilTheyAreRight() throws Exception {
        wifi(true, "home");
        NetworkExplorer explorer = explorer(new Intent());
        answer(R.id.serverurl, "127.0.0.1:" + server.port);
        awaitScan();

        open(explorer, "private/");
        assertEquals(explorer.getString(R.string.network_authentication_required), ShadowToast.getTextOfLatestToast());
        AlertDialog credentials = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) credentials.findViewById(R.id.network_username)).setText(SambaServer.USER);
        answer(R.id.network_password, "wrong");
        awaitScan();
        assertEquals(explorer.getString(R.string.network_authentication_required), ShadowToast.getTextOfLatestToast());
        // A wrong password repeats the toast and leaves the credentials dialog open for another
        // try.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        answer(R.id.network_password, SambaServer.PASSWORD);
        awaitScan();
        assertEquals(Arrays.asList("diary/"), names(explorer));
        explorer.findViewById(R.id.button_network_sync_folder).performClick();
        Intent result = shadowOf(explorer).getResultIntent();
        assertEquals(server.url("private/"), result.getStringExtra("smbUrl"));
        // The credentials that opened the share come back with the url as separate extras.
        assertEquals(SambaServer.USER, result.getStringExtra("smbusername"));
        assertEquals(SambaServer.PASSWORD, result.getStringExtra("smbpassword"));
    }

    @Test
    public void unknownHostBringsServerDialogAgainAndBadAddressIsNamed() throws Exception {
        wifi(true, "home");
        NetworkExplorer explorer = explorer(new Intent());
        AlertDialog serverDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Counting toasts first lets the test check that the unknown host yields exactly one new
        // toast.
        int toasts = ShadowToast.shownToastCount();
        answer(R.id.serverurl, "no-such-host.invalid");
        awaitScan();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(explorer.getString(R.string.network_errorhostunknown), ShadowToast.getTextOfLatestToast());
        // The same server dialog instance is still showing, so the address can be corrected.
        assertTrue(serverDialog.isShowing());

        // A port that is not a number is reported as a malformed url, not as an unknown host.
        answer(R.id.serverurl, "127.0.0.1:port");
        awaitScan();
        assertEquals(explorer.getString(R.string.network_errormalformedurl), ShadowToast.getTextOfLatestToast());

        // A share left unlisted does not become current: back from the server closes the explorer.
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.itemNetworkMenuScan));
        answer(R.id.serverurl, "127.0.0.1:" + server.port);
        awaitScan();
        open(explorer, "private/");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void withoutWifiExplorerCloses() {
        // With wifi off, the explorer finishes during setup and shows a toast, so there is no scan
        // to await.
        wifi(false, null);
        NetworkExplorer explorer = Robolectric.buildActivity(NetworkExplorer.class).setup().get();
        assertTrue(explorer.isFinishing());
        assertEquals(explorer.getString(R.string.wifistatus_notenabledconnected), ShadowToast.getTextOfLatestToast());
    }
}
