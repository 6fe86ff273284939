/*
 * Opens the app's SQLite database through ORMLite, builds the profile and sync tables on first
 * run, migrates older schemas step by step, and hands out cached DAOs for the two entity classes.
 * onCreate and upgradeToVersion6 both go through createInitialTables, so a fresh install and a
 * migrated one end up with the same ORM tables. onUpgrade runs one upgrade method per version
 * step, in ascending order, inside a single transaction, because each step expects the schema the
 * previous one left. The DAO fields are filled lazily by their getters and cleared by close, so a
 * getter called after close fetches a new DAO.
 */
package com.priribex.android.tools.wifisyncr.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;

/**
 * Database helper class used to manage the creation and upgrading of your database. This class also usually provides
 * the DAOs used by the other classes.
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	// name of the database file for your application
	private static final String DATABASE_NAME = "wifisyncr";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 6;

	// the DAO object we use to access the profiles table
	private Dao<Profile, Integer> profileDao = null;

	/**
	 * Lazily created DAO for Sync rows; getSyncDao fills it and close resets it to null.
	 */
	private Dao<Sync, Integer> syncDao = null;

	public DatabaseHelper(Context context) {
		// A null cursor factory gives SQLite's default cursors; DATABASE_VERSION compared with the
		// stored version decides whether onCreate or onUpgrade runs when the database is opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

		try {
			Log.i(DatabaseHelper.class.getSimpleName(), "Creating fresh database");
			createInitialTables(connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getSimpleName(), "Can't create database", e);
			// Rethrown unchecked because this override cannot declare SQLException, so opening the
			// database fails instead of going on without tables.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Creates one table per entity from its annotations; TableUtils.createTable issues a plain
	 * CREATE TABLE, so it fails if the table already exists.
	 */
	private void createInitialTables(ConnectionSource connectionSource) throws SQLException {
		TableUtils.createTable(connectionSource, Profile.class);
		TableUtils.createTable(connectionSource, Sync.class);
	}

	/**
	 * Returns the Database Access Object (DAO) for our Profile class. It will create it or just give the cached
	 * value.
	 */
	public Dao<Profile, Integer> getProfileDao() throws SQLException {
		// The first call asks ORMLite for the DAO and later calls reuse the cached one until close
		// clears it.
		if (profileDao == null) {
			profileDao = getDao(Profile.class);
		}
		return profileDao;
	}

	public Dao<Sync, Integer> getSyncDao() throws SQLException {
		if (syncDao == null) {
			syncDao = getDao(Sync.class);
		}
		return syncDao;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		Log.w(DatabaseHelper.TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		// Only a forward upgrade runs the migration chain; for an equal or lower version the else
		// branch builds the tables again.
		if (newVersion > oldVersion) {

			try {
				db.beginTransaction();
				boolean success = true;
				// Each pass applies the step that reaches version upgradeForVersion + 1, e.g. old
				// 3 to new 6 runs upgradeToVersion4, 5 and then 6, in that order.
				for (int upgradeForVersion = oldVersion; upgradeForVersion < newVersion; upgradeForVersion++) {
					switch (upgradeForVersion + 1) {
					case 2:
						success = upgradeToVersion2(db);
						break;
					case 3:
						success = upgradeToVersion3(db);
						break;
					case 4:
						success = upgradeToVersion4(db);
						break;
					case 5:
						success = upgradeToVersion5(db);
						break;
					case 6:
						success = upgradeToVersion6(db, connectionSource);
						break;
					default:
						// A target with no case only logs; success keeps the value of the previous
						// step, so the loop goes on.
						Log.e(TAG, "Unkown new database version. Cant upgrade.");
					}

					if (!success) {
						Log.e(TAG, "Fatal error upgrading database from version " + oldVersion + " to version "
								+ newVersion);
						// Stops at the first failed step; the transaction is then ended without
						// being marked successful, so every step already run is rolled back.
						break;
					}
				}

				if (success) {
					db.setTransactionSuccessful();
					Log.i(TAG, "Database upgraded successfully to version " + newVersion);
				}
				db.endTransaction();
			} catch (SQLException e) {
				// Ends the transaction unmarked, so the steps already run are rolled back.
				db.endTransaction();
				Log.e(TAG, "Database upgrade failed.");
				e.printStackTrace();
			}

		} else {
			// Calls the one-argument onCreate of the ORMLite base class, which reaches the
			// two-argument version above with this helper's connection source.
			this.onCreate(db);
		}

	}

	/**
	 * Adds nullable credential columns to the old sync table; existing rows get NULL in both.
	 */
	private boolean upgradeToVersion2(SQLiteDatabase db) {

		db.execSQL("ALTER TABLE sync ADD COLUMN username TEXT;");
		db.execSQL("ALTER TABLE sync ADD COLUMN password TEXT;");

		return true;
	}

	private boolean upgradeToVersion3(SQLiteDatabase db) {
		File sdcard = Environment.getExternalStorageDirectory();
		String localPath = sdcard.getAbsolutePath() + GeneralConstants.PATH_TO_LOCAL_DIRECTORIES;

		// Sets every row's folder to the external storage path plus the local-directories path,
		// followed by the row's profile id via SQL concatenation, e.g. profile 7 gets that path
		// ending in 7.
		db.execSQL("UPDATE sync SET folder = '" + localPath + "' || _profile_id;");

		return true;
	}

	private boolean upgradeToVersion4(SQLiteDatabase db) {
		// Existing profiles get NULL in both new columns.
		db.execSQL("ALTER TABLE profile ADD COLUMN profilesizemb INTEGER;");
		db.execSQL("ALTER TABLE profile ADD COLUMN filecount INTEGER;");

		return true;
	}

	private boolean upgradeToVersion5(SQLiteDatabase db) {

		// Renames folder to localpath by rebuilding the table: a new table is filled from the old
		// one, the old one is dropped and the new one takes the name sync.
		String createNewSyncSql = "CREATE TABLE sync_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, _profile_id INTEGER NOT NULL, ssid TEXT NOT NULL, url TEXT NOT NULL, localpath TEXT, lastsync INTEGER,username TEXT, password TEXT);";
		db.beginTransaction();
		db.execSQL(createNewSyncSql);
		// Explicit column lists map folder into localpath and keep every _id, so the _profile_id
		// links still match.
		db.execSQL("INSERT INTO sync_new ( _id, _profile_id, ssid, url, localpath, lastsync, username, password ) SELECT _id, _profile_id, ssid, url, folder, lastsync, username, password FROM sync;");
		db.execSQL("DROP TABLE sync;");
		db.execSQL("ALTER TABLE sync_new RENAME TO sync;");
		db.setTransactionSuccessful();
		db.endTransaction();

		return true;
	}

	/**
	 * Copies each row of the hand-made profile table, with its first sync row, into the ORM
	 * tables, then drops the old tables; the Profile entity's table is named profiles, so it can
	 * coexist with the old profile table while copying.
	 */
	private boolean upgradeToVersion6(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {

		createInitialTables(connectionSource);

		// Copy profiles and shares
		Log.d(TAG, "Copying values in new ORM tables");
		Cursor c = db.query("profile", null, null, null, null, null, null);

		if (c != null) {
			while (c.moveToNext()) {

				Profile p = new Profile();

				int oldId = c.getInt(c.getColumnIndex("_id"));

				Log.d(TAG, "Migrating profile " + oldId);
				p.setName(c.getString(c.getColumnIndex("name")));
				p.setLastSynced(new Date(c.getLong(c.getColumnIndex("lastsync"))));
				p.setStatusLastSync(StatusLastSync.getEnumForValue(c.getInt(c.getColumnIndex("statuslastsync"))));
				p.setFilecount(c.getInt(c.getColumnIndex("filecount")));
				p.setProfileSizeMb(c.getInt(c.getColumnIndex("profilesizemb")));
				// create inserts the row and sets p's generated id.
				getProfileDao().create(p);

				// Reloads the new row; its syncList is the collection refreshed after the sync is
				// created, and its id may differ from oldId.
				Profile newDbStateProfile = this.getProfileDao().queryForId(p.getId());
				int newId = newDbStateProfile.getId();

				Cursor cSync = db.query("sync", null, "_profile_id=" + oldId, null, null, null, null);

				// Only the first sync row of each old profile is migrated.
				if (cSync != null && cSync.moveToFirst()) {
					String ssid = cSync.getString(cSync.getColumnIndex("ssid"));
					String remotePath = cSync.getString(cSync.getColumnIndex("url"));
					String localPath = cSync.getString(cSync.getColumnIndex("localpath"));
					String username = cSync.getString(cSync.getColumnIndex("username"));
					String password = cSync.getString(cSync.getColumnIndex("password"));

					Sync s = new Sync(newDbStateProfile, ssid, remotePath, localPath, username, password);
					s.setLastSynced(new Date(cSync.getLong(cSync.getColumnIndex("lastsync"))));
					this.getSyncDao().create(s);
					// Reloads the profile's collection so it includes the sync just created before
					// the profile is updated.
					newDbStateProfile.getSyncList().refreshCollection();
					this.getProfileDao().update(newDbStateProfile);
				}
				if (cSync != null) {
					cSync.close();
				}

				// Move the old shared preferences file to a new location
				File oldSharedPrefs = new File("/data/data/com.priribex.android.tools.wifisyncr/shared_prefs/profilePreferences" + oldId + ".xml");
				// Per-profile preference files are named by profile id, so the file is renamed to
				// the new id, and deleted if the rename fails.
				if (oldSharedPrefs.exists()) {
					File newSharedPrefs = new File("/data/data/com.priribex.android.tools.wifisyncr/shared_prefs/profilePreferences" + newId + ".xml");
					if (oldSharedPrefs.renameTo(newSharedPrefs)) {
						Log.d(TAG, "Successfully renamed shared preferences from ID " + oldId + " to  ID " + newId);
					} else {
						Log.d(TAG, "Could not rename shared preferences, trying to delete...");
						oldSharedPrefs.delete();
					}
				}
			}
			c.close();
		}

		// Delete the old tables
		Log.d(TAG, "Deleting old tables");
		// Dropped only after the copy loop, which reads both old tables.
		db.execSQL("DROP TABLE sync;");
		db.execSQL("DROP TABLE profile;");

		return true;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// Clearing the DAO fields makes the getters fetch fresh DAOs if the helper is used again.
		super.close();
		profileDao = null;
		syncDao = null;
	}
}
