package com.priribex.android.tools.wifisyncr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
        OpenHelperManager.setOpenHelperClass(null);
    }

    static Profile store(String name, StatusLastSync status, long files, String ssid, String url, String local) throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Profile profile = new Profile(name);
        profile.setStatusLastSync(status);
        profile.setFilecount(files);
        profile.setProfileSizeMb(files);
        if (status != StatusLastSync.NEVER) {
            profile.setLastSynced(new Date());
        }
        helper.getProfileDao().create(profile);
        helper.getSyncDao().create(new Sync(profile, ssid, url, local, null, null));
        OpenHelperManager.releaseHelper();
        return profile;
    }

    @Test
    public void startListsStoredProfiles() throws Exception {
        store("Never", StatusLastSync.NEVER, 0, "home", "smb://127.0.0.1/a/", "/tmp/a");
        store("Music", StatusLastSync.OK, 5, "home", "smb://127.0.0.1/b/", "/tmp/b");

        ProfileList activity = Robolectric.buildActivity(ProfileList.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        TextView title0 = (TextView) list.getChildAt(0).findViewById(R.id.profiletitle);
        TextView status1 = (TextView) list.getChildAt(1).findViewById(R.id.profilestatuslastsync);
        TextView files1 = (TextView) list.getChildAt(1).findViewById(R.id.profile_number_of_files);
        assertEquals("Never", title0.getText().toString());
        assertEquals("Status: OK", status1.getText().toString());
        assertEquals("5 files", files1.getText().toString());
    }
}
