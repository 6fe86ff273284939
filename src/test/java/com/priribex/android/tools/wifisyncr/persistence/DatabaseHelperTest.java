/*
 * Checks that the database helper upgrades a database left by an older schema version and that the
 * migrated rows read back as entities. Each test first writes raw tables and a version number with
 * oldDatabase, then opens the database through helper(), whose first access runs the upgrade. The
 * migrated values are then checked through the DAOs. The first test also opens ProfileList over
 * the migrated data, and tearDown calls reset after every test.
 */
package com.priribex.android.tools.wifisyncr.persistence;

import static com.priribex.android.tools.wifisyncr.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.priribex.android.tools.wifisyncr.ProfileList;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @After
    public void tearDown() {
        reset();
    }

    /** Writes the app's database as an older release left it, with two profiles and their syncs. */
    private static void oldDatabase(int version, String profileColumns, String syncColumns, String profileValues,
            String syncValues) {
        // The file goes at the app's database path under the name the helper's next open must
        // find, so that it meets this old schema instead of creating a new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("wifisyncr"), null);
        // profileColumns is appended after the fixed columns, so it must be empty or start with a
        // comma, and profileValues must match it the same way. For example, version 5 passes ",
        // profilesizemb INTEGER, filecount INTEGER" with ", 12, 34".
        db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lastsync INTEGER, "
                + "statuslastsync INTEGER" + profileColumns + ");");
        // syncColumns follows url directly and must not be empty, since the statement already ends
        // in a comma, and syncValues must hold one value for each of its columns.
        db.execSQL("CREATE TABLE sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, _profile_id INTEGER NOT NULL, "
                + "ssid TEXT NOT NULL, url TEXT NOT NULL, " + syncColumns + ");");
        db.execSQL("INSERT INTO profile VALUES (1, 'Music', 1300000000000, 1" + profileValues + ");");
        db.execSQL("INSERT INTO profile VALUES (2, 'Films', 0, 0" + profileValues + ");");
        db.execSQL("INSERT INTO sync VALUES (1, 1, 'home', 'smb://server/music/', " + syncValues + ");");
        db.execSQL("INSERT INTO sync VALUES (2, 2, 'office', 'smb://server/films/', " + syncValues + ");");
        // Sets SQLite's user_version, which SQLiteOpenHelper compares with its own version to
        // decide whether to call onUpgrade.
        db.setVersion(version);
        // Closing releases the file, so the helper opens its own connection.
        db.close();
    }

    private static boolean tableExists(String table) {
        Cursor cursor = helper().getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] {table});
        // moveToFirst is true only when sqlite_master held a row with that name.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    @Test
    public void versionOneIsMigratedToSixAndListed() throws Exception {
        oldDatabase(1, "", "folder TEXT, lastsync INTEGER", "", "'/old', 1300000000000");
        // This first read through the helper triggers the upgrade from 1 to 6, and the list is
        // expected in insertion order, so Music comes first.
        List<Profile> profiles = helper().getProfileDao().queryForAll();
        assertEquals(6, helper().getReadableDatabase().getVersion());
        assertEquals(2, profiles.size());
        Profile music = profiles.get(0);
        assertEquals("Music", music.getName());
        // The stored statuslastsync 1 reads as OK here, and 0 reads as NEVER for Films.
        assertEquals(StatusLastSync.OK, music.getStatusLastSync());
        assertEquals(1300000000000L, music.getLastSynced().getTime());
        assertEquals(0, music.getFilecount());
        Sync sync = music.getFirstSync();
        assertEquals("home", sync.getSsid());
        assertEquals("smb://server/music/", sync.getRemotePath());
        // Version 1 had only a folder column ('/old'), which is not used here; the local path
        // becomes external storage plus "/wifisyncr/" plus the profile id, which is 1 for Music.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wifisyncr/1",
                sync.getLocalPath());
        assertEquals(null, sync.getUsername());
        assertEquals(1300000000000L, sync.getLastSynced().getTime());
        assertEquals("office", profiles.get(1).getFirstSync().getSsid());
        assertEquals(StatusLastSync.NEVER, profiles.get(1).getStatusLastSync());
        // After migration, neither old table name is left in the database.
        assertFalse(tableExists("sync"));
        assertFalse(tableExists("profile"));

        knownVersion();
        wifi(true, "home");
        assertEquals(2, Robolectric.buildActivity(ProfileList.class).setup().get().getListAdapter().getCount());
    }

    @Test
    public void versionFiveRunsOnlyTheLastStep() throws Exception {
        // The version 5 schema already has every column, so the values 12, 34 and the sync fields
        // must survive unchanged, which shows the earlier steps did not run again.
        oldDatabase(5, ", profilesizemb INTEGER, filecount INTEGER",
                "localpath TEXT, lastsync INTEGER, username TEXT, password TEXT", ", 12, 34",
                "'/sdcard/mine', 0, 'anna', 'pw'");
        Profile music = helper().getProfileDao().queryForAll().get(0);
        assertEquals(2, helper().getSyncDao().countOf());
        assertEquals(34, music.getFilecount());
        assertEquals(12, music.getProfileSizeMb());
        Sync sync = music.getFirstSync();
        assertEquals("/sdcard/mine", sync.getLocalPath());
        assertEquals("anna", sync.getUsername());
        assertEquals("pw", sync.getPassword());
    }
}
