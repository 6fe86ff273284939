/*
 * Drives the profile editor, ProfileDetailActivity, under Robolectric through four paths: adding
 * from the list's menu, validation on save, editing a stored profile, and opening per-profile
 * preferences. The pick helper taps a row of the editor's list, checks which picker activity it
 * started and returns a result Intent as that picker would. The rows checked are 0 remote share, 1
 * local path, 2 SSID, 3 last-sync status and 4 username, which is shown only while a username is
 * set. Stored results are read back through helper()'s DAOs, and tearDown calls reset.
 */
package com.priribex.android.tools.wifisyncr.profilemanager;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.priribex.android.tools.wifisyncr.ProfileList;
import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.localfilebrowser.LocalFileBrowser;
import com.priribex.android.tools.wifisyncr.network.NetworkExplorer;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActivityTest {

    @After
    public void tearDown() {
        reset();
    }

    /**
     * setup runs create, start and resume with the intent. An intent without "profile_id" opens an
     * empty editor, and one with it loads that stored profile.
     */
    private static ProfileDetailActivity editor(Intent intent) {
        return Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
    }

    private static String row(ProfileDetailActivity editor, int position) {
        // The adapter's item is cast to ProfileDetailListItem, so a row of another type fails the
        // test with a ClassCastException.
        return ((ProfileDetailListItem) editor.getListView().getAdapter().getItem(position)).getValue();
    }

    /** Taps a row of the editor's list and answers the picker it opens with data. */
    private static void pick(ProfileDetailActivity editor, int position, Class<?> picker, Intent data) {
        ListView list = editor.getListView();
        // No row view is passed, and the position also serves as the row id.
        list.performItemClick(null, position, position);
        // This removes the recorded launch from the queue, so a second pick sees only its own
        // launch. If nothing was started, the next line throws and the test fails.
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        // The result goes to the editor's onActivityResult under the request code of that launch,
        // just as the real picker's answer would.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, data);
    }

    @Test
    public void addProfileFromListStoresItAndListShowsIt() throws Exception {
        knownVersion();
        wifi(true, "home");
        ProfileList list = Robolectric.buildActivity(ProfileList.class).setup().get();
        // The menu handler is called directly with the add item's id, with no menu shown.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.itemMainmenuAdd));
        // The launch intent is kept so that the editor's result can later be returned to the list
        // as the answer to this same request.
        Intent add = shadowOf(list).getNextStartedActivity();

        ProfileDetailActivity editor = editor(add);
        ((EditText) editor.findViewById(R.id.profilename)).setText("Photos");
        // These extra keys are the ones the editor reads from a NetworkExplorer result. A username
        // here is what makes row 4 and the lock icon appear.
        pick(editor, 0, NetworkExplorer.class, new Intent().putExtra("smbUrl", "smb://127.0.0.1/photos/")
                .putExtra("smbUrlSsid", "home").putExtra("smbusername", "anna").putExtra("smbpassword", "pw"));
        pick(editor, 1, LocalFileBrowser.class, new Intent().putExtra("folderUrl", "/sdcard/photos"));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.profiledetail_sync_locked_icon).getVisibility());
        assertEquals("anna", row(editor, 4));

        // A complete form saves, finishes the editor and sets RESULT_OK, which the next lines
        // check.
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<Profile> profiles = helper().getProfileDao().queryForAll();
        assertEquals(1, profiles.size());
        assertEquals(1, helper().getSyncDao().countOf());
        Sync sync = profiles.get(0).getFirstSync();
        assertEquals("Photos", profiles.get(0).getName());
        assertEquals("smb://127.0.0.1/photos/", sync.getRemotePath());
        assertEquals("/sdcard/photos", sync.getLocalPath());
        assertEquals("home", sync.getSsid());
        assertEquals("anna", sync.getUsername());
        assertEquals("pw", sync.getPassword());

        // Returning the editor's result intent to the list is what makes the list show the new
        // profile as one row.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(1, list.getListAdapter().getCount());
    }

    @Test
    public void saveNamesEachMissingPartAndStoresNothing() throws Exception {
        ProfileDetailActivity editor = editor(new Intent());
        editor.findViewById(R.id.save).performClick();
        // With nothing filled in, a single alert names all three missing parts together.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.contains(editor.getString(R.string.profiledetail_error_message_profilename)));
        assertTrue(message.contains(editor.getString(R.string.profiledetail_error_message_remote_share)));
        assertTrue(message.contains(editor.getString(R.string.profiledetail_error_message_localpath)));

        ((EditText) editor.findViewById(R.id.profilename)).setText("Photos");
        pick(editor, 1, LocalFileBrowser.class, new Intent().putExtra("folderUrl", "/sdcard/photos"));
        editor.findViewById(R.id.save).performClick();
        message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Once name and local path are set, the message is exactly the header followed by the one
        // missing part, joined with no separator.
        assertEquals(editor.getString(R.string.profiledetail_error_message)
                + editor.getString(R.string.profiledetail_error_message_remote_share), message);
        assertFalse(editor.isFinishing());

        // Cancel ends with RESULT_CANCELED, and the failed saves above left no profile stored.
        editor.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(0, helper().getProfileDao().countOf());
    }

    @Test
    public void editShowsStoredProfileAndUpdatesIt() throws Exception {
        Profile profile = store("Music", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/m/", "/sdcard/m",
                "anna", "pw");
        ProfileDetailActivity editor = editor(new Intent().putExtra("profile_id", profile.getId()));
        assertEquals("Music", ((EditText) editor.findViewById(R.id.profilename)).getText().toString());
        assertEquals("smb://127.0.0.1/m/", row(editor, 0));
        assertEquals("/sdcard/m", row(editor, 1));
        assertEquals("home", row(editor, 2));
        // A profile stored with status NEVER shows the "never synced" text in row 3.
        assertEquals(editor.getString(R.string.sync_status_lastsync_never), row(editor, 3));
        assertEquals("anna", row(editor, 4));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.profiledetail_sync_locked_icon).getVisibility());

        // This result has no username or password, so the lock icon hides and the username row
        // drops out, leaving 4 rows.
        pick(editor, 0, NetworkExplorer.class, new Intent().putExtra("smbUrl", "smb://127.0.0.1/guest/")
                .putExtra("smbUrlSsid", "office"));
        assertEquals(View.GONE, editor.findViewById(R.id.profiledetail_sync_locked_icon).getVisibility());
        assertEquals(4, editor.getListView().getAdapter().getCount());
        ((EditText) editor.findViewById(R.id.profilename)).setText("Music 2");
        editor.findViewById(R.id.save).performClick();

        // Saving an existing profile updates it in place, so the count stays at 1 and the username
        // becomes null.
        assertEquals(1, helper().getProfileDao().countOf());
        Profile updated = reload(profile.getId());
        assertEquals("Music 2", updated.getName());
        assertEquals("smb://127.0.0.1/guest/", updated.getFirstSync().getRemotePath());
        assertEquals("office", updated.getFirstSync().getSsid());
        assertEquals(null, updated.getFirstSync().getUsername());

        // A stored profile without sync rows gets one on save.
        Profile bare = new Profile("Bare");
        // create fills in the generated id, which the editor intent then uses.
        helper().getProfileDao().create(bare);
        editor = editor(new Intent().putExtra("profile_id", bare.getId()));
        pick(editor, 0, NetworkExplorer.class, new Intent().putExtra("smbUrl", "smb://127.0.0.1/b/"));
        pick(editor, 1, LocalFileBrowser.class, new Intent().putExtra("folderUrl", "/sdcard/b"));
        editor.findViewById(R.id.save).performClick();
        assertEquals("/sdcard/b", reload(bare.getId()).getFirstSync().getLocalPath());
    }

    @Test
    public void settingsButtonOpensProfilePreferencesOnlyForSavedProfile() throws Exception {
        ProfileDetailActivity unsaved = editor(new Intent());
        // For a profile that was never saved, the settings button only shows a toast and starts no
        // activity.
        unsaved.onOpenPreferencesClick(null);
        assertEquals(unsaved.getString(R.string.profiledetail_error_message_prefsnotavailable),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(unsaved).getNextStartedActivity());

        Profile profile = store("Music", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/m/", "/sdcard/m", null, null);
        ProfileDetailActivity editor = editor(new Intent().putExtra("profile_id", profile.getId()));
        editor.onOpenPreferencesClick(null);
        Intent settings = shadowOf(editor).getNextStartedActivity();
        // The preferences activity is built from the very intent the editor started, so it
        // receives the profile's id.
        ProfilePreferences preferences = Robolectric.buildActivity(ProfilePreferences.class, settings).setup().get();
        ((CheckBoxPreference) preferences.findPreference("syncDeletions")).setChecked(true);
        // Checking the box writes to a SharedPreferences file named "profilePreferences" plus the
        // profile id, so every profile keeps its own settings.
        assertTrue(app().getSharedPreferences("profilePreferences" + profile.getId(), Context.MODE_PRIVATE)
                .getBoolean("syncDeletions", false));
    }
}
