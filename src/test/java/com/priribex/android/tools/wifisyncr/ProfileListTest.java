/*
 * Robolectric tests for the main profile list. They cover row rendering and view reuse, the
 * progress receiver's lifecycle, the first-start change log and wifi prompts, the pro header, the
 * row quick actions, the context menu and the options menu.
 */
package com.priribex.android.tools.wifisyncr;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.billing.BillingActivity;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileDetailActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    @After
    public void tearDown() {
        reset();
    }

    /**
     * Builds a new ProfileList through its full create, start and resume setup each time it is
     * called.
     */
    private static ProfileList start() {
        return Robolectric.buildActivity(ProfileList.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a dialog button, then runs the main looper so that dialogs or work posted by the
     * click exist before the next check.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static File syncedFolder() {
        // A real folder under the app's files dir, so the "Open" action has an existing path to
        // offer.
        File folder = new File(app().getFilesDir(), "synced");
        folder.mkdirs();
        return folder;
    }

    @Test
    public void startListsStoredProfiles() throws Exception {
        store("Never", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/a/", "/tmp/a", null, null);
        store("Music", StatusLastSync.OK, 5, "home", "smb://127.0.0.1/b/", "/tmp/b", null, null);
        store("Empty", StatusLastSync.OK, 0, "home", "smb://127.0.0.1/c/", "/tmp/c", null, null);
        // A profile with a null status checks that the row falls back to "Never", as row 3 below
        // expects.
        store("Unknown", null, 0, "home", "smb://127.0.0.1/d/", "/tmp/d", null, null);

        ActivityController<ProfileList> controller = Robolectric.buildActivity(ProfileList.class).setup();
        ListView list = controller.get().getListView();
        layout(list);
        // Rows follow storage order, so rows 0 to 3 are Never, Music, Empty and Unknown.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Status: Never",
                ((TextView) list.getChildAt(3).findViewById(R.id.profilestatuslastsync)).getText().toString());
        assertEquals("Never", ((TextView) list.getChildAt(0).findViewById(R.id.profiletitle)).getText().toString());
        assertEquals("Status: Never",
                ((TextView) list.getChildAt(0).findViewById(R.id.profilestatuslastsync)).getText().toString());
        assertEquals("Music", ((TextView) list.getChildAt(1).findViewById(R.id.profiletitle)).getText().toString());
        assertEquals("Status: OK",
                ((TextView) list.getChildAt(1).findViewById(R.id.profilestatuslastsync)).getText().toString());
        // Music was stored with 5 files, shown as "5 files".
        assertEquals("5 files",
                ((TextView) list.getChildAt(1).findViewById(R.id.profile_number_of_files)).getText().toString());

        // A row reused for another profile shows that profile's stats and none of the last ones.
        View row = list.getAdapter().getView(2, null, list);
        // Empty has an OK status but 0 files, so its row hides the file count. Reusing that row
        // for Music must show both the size and count views again, and reusing it for Never must
        // clear the count text.
        assertEquals(View.GONE, row.findViewById(R.id.profile_number_of_files).getVisibility());
        list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.profile_size_of_files).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.profile_number_of_files).getVisibility());
        list.getAdapter().getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.profile_number_of_files)).getText().toString());

        // Leaving and coming back keeps one progress receiver; closing the list releases it.
        controller.pause().resume();
        Intent progress = new Intent("com.priribex.android.tools.wifisyncr.syncservice.PROGRESS_UPDATE");
        assertEquals(1, shadowOf(app()).getReceiversForIntent(progress).size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app()).getReceiversForIntent(progress).size());
    }

    @Test
    public void firstStartShowsChangelogThenAsksToEnableWifi() {
        // No knownVersion call, so this is a first start and the change log appears.
        android.net.wifi.WifiManager wifi = wifi(false, null);
        start();
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());
        assertTrue(((TextView) changelog.findViewById(R.id.changelogcontent)).getText().length() > 0);

        click(changelog, AlertDialog.BUTTON_POSITIVE);
        // Confirming the change log stores the current version code, 1 in this build, and only
        // then does the enable-wifi dialog appear.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getLong("last_version_code", 0));
        AlertDialog enableWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.wifistatus_dialogmessage),
                shadowOf(enableWifi).getMessage().toString());
        click(enableWifi, AlertDialog.BUTTON_POSITIVE);
        assertTrue(wifi.isWifiEnabled());

        // A second start with the version seen and wifi enabled opens no new dialog, so the count
        // of shown dialogs is unchanged.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wifiCheckAutostartsOrWarnsWhenNotConnected() {
        knownVersion();
        // With autostartWifi on, a start with wifi off turns wifi on and shows a toast instead of
        // a dialog.
        pref("autostartWifi", true);
        android.net.wifi.WifiManager wifi = wifi(false, null);
        start();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(app().getString(R.string.wifistatus_autostart), toast());

        // Wifi on but with no network name counts as not connected and gives the matching toast.
        wifi(true, null);
        start();
        assertEquals(app().getString(R.string.wifistatus_notconnected), toast());
    }

    @Test
    public void proUserGetsProHeader() {
        knownVersion();
        wifi(true, "home");
        ImageView logo = (ImageView) start().findViewById(R.id.action_bar_logo);
        // An unpaid user gets the orange header. After pro(true) a new start shows the plus
        // header.
        assertEquals(R.drawable.header_orange, shadowOf(logo.getDrawable()).getCreatedFromResId());

        pro(true);
        logo = (ImageView) start().findViewById(R.id.action_bar_logo);
        assertEquals(R.drawable.header_plus, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quickActionsEditOpenAndDelete() throws Exception {
        knownVersion();
        wifi(true, "home");
        File folder = syncedFolder();
        Profile kept = store("Kept", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/a/", folder.getPath(), null, null);
        Profile gone = store("Gone", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/b/", "/nowhere", null, null);
        ProfileList activity = start();

        // The quick actions for an existing local folder include Sync, Edit and Open. Open shows
        // the folder dialog with the file Uri, because no file manager resolves the view intent
        // here.
        View popup = tapRow(activity, 0);
        assertNotNull(button(popup, "Sync"));
        assertNotNull(button(popup, "Edit"));
        button(popup, "Open").performClick();
        idle();
        AlertDialog folderDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Uri.fromFile(folder).toString(),
                ((TextView) folderDialog.findViewById(R.id.syncfolder_path)).getText().toString());

        button(tapRow(activity, 0), "Edit").performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), edit.getComponent().getClassName());
        // Edit passes the profile's id as the "profile_id" extra.
        assertEquals(kept.getId(), edit.getIntExtra("profile_id", 0));

        popup = tapRow(activity, 1);
        // The profile's path "/nowhere" does not exist, so its popup has no Open action.
        assertNull(button(popup, "Open"));
        button(popup, "Delete").performClick();
        idle();
        // After the delete confirmation, only that row is gone, both from storage and from the
        // adapter, which drops from 2 to 1.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(reload(gone.getId()));
        assertNotNull(reload(kept.getId()));
        assertEquals(1, activity.getListAdapter().getCount());
    }

    @Test
    public void openUsesFileManagerWhenOneIsInstalled() throws Exception {
        knownVersion();
        wifi(true, "home");
        File folder = syncedFolder();
        store("Kept", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/a/", folder.getPath(), null, null);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.openintents.filemanager";
        info.activityInfo.name = "FileManagerActivity";
        Intent openIntents = new Intent(Intent.ACTION_VIEW).setPackage("org.openintents.filemanager");
        // A resolvable view intent for this file manager package makes Open start that package
        // instead of showing the folder dialog.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(openIntents, info);
        ProfileList activity = start();

        button(tapRow(activity, 0), "Open").performClick();
        assertEquals("org.openintents.filemanager", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    private static RoboMenuItem contextItem(int id, final int position) {
        // The override supplies the adapter position through the menu info, as a long-press on the
        // row would.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void contextMenuResetAsksFirstAndDeleteNoKeepsProfile() throws Exception {
        knownVersion();
        wifi(true, "home");
        Profile profile = store("Music", StatusLastSync.ERROR, 5, "home", "smb://127.0.0.1/b/", "/tmp/b", null, null);
        ProfileList activity = start();

        activity.onContextItemSelected(contextItem(R.id.itemProfileDelete, 0));
        // Answering no to the delete confirmation leaves the profile stored.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(reload(profile.getId()));

        activity.onContextItemSelected(contextItem(R.id.itemProfileResetState, 0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.profilelist_suretoreset), shadowOf(confirm).getMessage().toString());
        // Reset asks first and changes nothing until confirmed. Confirming sets the status to
        // NEVER and clears the last sync time.
        assertEquals(StatusLastSync.ERROR, reload(profile.getId()).getStatusLastSync());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(StatusLastSync.NEVER, reload(profile.getId()).getStatusLastSync());
        assertNull(reload(profile.getId()).getLastSynced());

        activity.onContextItemSelected(contextItem(R.id.itemProfileEdit, 0));
        assertEquals(profile.getId(), shadowOf(activity).getNextStartedActivity().getIntExtra("profile_id", 0));
    }

    @Test
    public void optionsMenuOpensEditorSettingsAboutAndPro() {
        knownVersion();
        wifi(true, "home");
        ProfileList activity = start();
        // Each menu item starts its screen, except About, which opens a titled list dialog instead
        // of an activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuAdd));
        assertEquals(ProfileDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuSettings));
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuPro));
        assertEquals(BillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuAbout));
        assertEquals(app().getString(R.string.mainabout_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
