/*
 * Drives the local folder browser activity under Robolectric against the emulated external storage
 * folder. Small helpers read the adapter's entry names, the path bar text and the sync button's
 * enabled state. Other helpers click an entry by name, or fill in and confirm the latest text
 * dialog. The tests cover picking a folder from the profile editor and getting it back, moving
 * between folders with ., .. and back, and the create and rename dialogs with their error toasts.
 */
package com.priribex.android.tools.wifisyncr.localfilebrowser;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileDetailActivity;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileDetailListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalFileBrowserTest {

    @After
    public void tearDown() {
        reset();
    }

    /**
     * Returns the entry names in adapter order, including the . and .. entries the browser lists
     * first.
     */
    private static List<String> entries(LocalFileBrowser browser) {
        ListAdapter adapter = browser.getListAdapter();
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add((String) adapter.getItem(i));
        }
        return entries;
    }

    private static void open(LocalFileBrowser browser, String entry) {
        ListView list = browser.getListView();
        // indexOf gives -1 for a missing name, so the entry must be listed. The click passes only
        // a position, with a null view.
        int position = entries(browser).indexOf(entry);
        list.performItemClick(null, position, position);
    }

    private static String path(LocalFileBrowser browser) {
        return ((TextView) browser.findViewById(R.id.filepath_bar)).getText().toString();
    }

    private static boolean syncEnabled(LocalFileBrowser browser) {
        return browser.findViewById(R.id.syncToThisFolderButton).isEnabled();
    }

    /** Types a name into the latest dialog's text field and presses its positive button. */
    private static void answer(int field, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as refreshing the listing
        // and showing the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderPickedFromEditorRowReturnsToEditor() {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "music").mkdirs();
        new File(root, "Books").mkdirs();
        new File(root, ".hidden").mkdirs();
        ProfileDetailActivity editor = Robolectric.buildActivity(ProfileDetailActivity.class).setup().get();
        // Row 1 of the editor is the local folder row. Its click starts the browser with an intent
        // that is captured here, used as the browser's launch intent, and used again as the
        // request matched in receiveResult.
        editor.getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(editor).getNextStartedActivity();

        LocalFileBrowser browser = Robolectric.buildActivity(LocalFileBrowser.class, started).setup().get();
        assertEquals(root.getAbsolutePath(), path(browser));
        // The hidden folder is left out, and the folders follow . and .. in name order. At the
        // storage root the sync button stays disabled.
        assertEquals(Arrays.asList(".", "..", "Books", "music"), entries(browser));
        assertFalse(syncEnabled(browser));

        open(browser, "music");
        assertEquals(new File(root, "music").getAbsolutePath(), path(browser));
        assertTrue(syncEnabled(browser));
        // Confirming a folder sets the result and finishes. The result intent is then handed to
        // the editor by hand, and the editor stores the path as row 1's value.
        browser.findViewById(R.id.syncToThisFolderButton).performClick();
        assertTrue(browser.isFinishing());

        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(new File(root, "music").getAbsolutePath(),
                ((ProfileDetailListItem) editor.getListView().getAdapter().getItem(1)).getValue());

        // Opening the row again passes the stored path, so the browser starts in music instead of
        // the storage root.
        editor.getListView().performItemClick(null, 1, 1);
        browser = Robolectric.buildActivity(LocalFileBrowser.class, shadowOf(editor).getNextStartedActivity())
                .setup().get();
        assertEquals(new File(root, "music").getAbsolutePath(), path(browser));
    }

    @Test
    public void navigationDotDotDotAndBack() {
        File root = Environment.getExternalStorageDirectory();
        File deep = new File(root, "a/b");
        deep.mkdirs();
        LocalFileBrowser browser = Robolectric.buildActivity(LocalFileBrowser.class,
                new Intent().putExtra("sync_path", deep.getPath())).setup().get();
        assertEquals(deep.getAbsolutePath(), path(browser));
        // .. moves up one level, and back moves up one more instead of returning to the folder
        // visited before: the path goes from a/b to a to the storage root.
        open(browser, "..");
        assertEquals(new File(root, "a").getAbsolutePath(), path(browser));
        browser.onBackPressed();
        assertEquals(root.getAbsolutePath(), path(browser));
        // The . entry jumps to the file system root, where no .. is listed and syncing is not
        // allowed.
        open(browser, ".");
        assertEquals("/", path(browser));
        assertFalse(entries(browser).contains(".."));
        assertFalse(syncEnabled(browser));

        // A starting path that does not exist falls back to the storage root and shows a toast.
        browser = Robolectric.buildActivity(LocalFileBrowser.class,
                new Intent().putExtra("sync_path", new File(root, "missing").getPath())).setup().get();
        assertEquals(root.getAbsolutePath(), path(browser));
        assertEquals(browser.getString(R.string.filebrowser_no_valid_directory), ShadowToast.getTextOfLatestToast());

        // Without a storage folder the fallback ends at the file system root.
        assertTrue(root.renameTo(new File(root.getParentFile(), "unmounted")));
        browser = Robolectric.buildActivity(LocalFileBrowser.class).setup().get();
        assertEquals("/", path(browser));
    }

    @Test
    public void createAndRenameFolders() {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "old").mkdirs();
        LocalFileBrowser browser = Robolectric.buildActivity(LocalFileBrowser.class).setup().get();

        browser.findViewById(R.id.createNewFolderButton).performClick();
        // A name of only spaces counts as empty and is rejected before any folder is made.
        answer(R.id.filebrowser_input_foldername, "  ");
        assertEquals(browser.getString(R.string.filebrowser_directory_could_not_be_created_empty_name),
                ShadowToast.getTextOfLatestToast());
        browser.findViewById(R.id.createNewFolderButton).performClick();
        // An existing name gives its own toast instead of creating anything.
        answer(R.id.filebrowser_input_foldername, "old");
        assertEquals(browser.getString(R.string.filebrowser_directory_already_exists),
                ShadowToast.getTextOfLatestToast());
        browser.findViewById(R.id.createNewFolderButton).performClick();
        answer(R.id.filebrowser_input_foldername, "fresh");
        assertTrue(new File(root, "fresh").isDirectory());
        assertTrue(entries(browser).contains("fresh"));

        ListView list = browser.getListView();
        int position = entries(browser).indexOf("old");
        // A long click on a row opens the rename dialog for that folder. The listener is called
        // directly with the list and the row's position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        answer(R.id.filebrowser_new_filename, "renamed");
        assertTrue(new File(root, "renamed").isDirectory());
        assertFalse(new File(root, "old").exists());
        // After the rename, the listing is rebuilt from disk: the old name is gone and the new one
        // sits in order.
        assertEquals(Arrays.asList(".", "..", "fresh", "renamed"), entries(browser));
        assertEquals(browser.getString(R.string.filebrowser_rename_folder_result_sucess),
                ShadowToast.getTextOfLatestToast());
    }
}
