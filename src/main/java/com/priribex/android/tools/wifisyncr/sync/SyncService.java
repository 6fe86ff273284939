package com.priribex.android.tools.wifisyncr.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.FolderUtil;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.OrmLiteIntentService;
import com.priribex.android.tools.wifisyncr.common.ProfilePreferencesConstants;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.common.exception.SyncCanceledException;
import com.priribex.android.tools.wifisyncr.network.RemoteFile;
import com.priribex.android.tools.wifisyncr.network.RemoteSmbFile;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFileInputStream;

public class SyncService extends OrmLiteIntentService<DatabaseHelper> {
	
	private static final String TAG = "SYNCSERVICE";
	private static final String WORKER_THREAD_NAME = "SyncService";
	/**
	 * 8 * 1024 * 59 / 8 evaluates to 60416 bytes per read, which is 59 kB.
	 */
	private static final int BUFFER_SIZE = 8 * 1024 * 59 / 8;
	private static final float DIVIDER_KILO = 1024f;
	/**
	 * 1024 * 1024, so byte counts divided by this become megabytes.
	 */
	private static final float DIVIDER_MEGA = 1048576f;
	private static final int PERCENTAGE_DONE = 100;
	public static SyncService instance = null;
	/**
	 * Static so a caller can cancel through the class without a service instance. copyFile checks
	 * it once per chunk. onHandleIntent resets it at the start of every intent.
	 */
	private static volatile boolean syncIsCanceled = false;

	private Profile mActiveProfile;
	private SyncNotification mSyncNotification;
	private long startSyncTimestamp;
	private float totalMegabytesToSync = 0;
	private float totalMegabytesCopied = 0;
	private int percent = 0;
    // Tolerance in milliseconds when comparing timestamps
	private static final int ANDROID_PRECISION_TIMESTAMP = 2000;

	// file lists
	private ArrayList<RemoteFile> remoteSyncList = new ArrayList<RemoteFile>();
	private File localpathFile;
	private RemoteFile remotepathFile;
	private ArrayList<RemoteFile> remotepathFiles = new ArrayList<RemoteFile>();
	private SharedPreferences mPreferences;
	private NtlmPasswordAuthentication mAuth = null;

	public static boolean isSyncIsCanceled() {
		return syncIsCanceled;
	}

	public static void setSyncIsCanceled(boolean syncIsCanceled) {
		SyncService.syncIsCanceled = syncIsCanceled;
	}

	public SyncService() {
		super(WORKER_THREAD_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Clear any cancel request left over from an earlier run, or this sync would stop at its
		// first chunk.
		SyncService.setSyncIsCanceled(false);
		startSyncTimestamp = System.currentTimeMillis();

		Bundle extras = intent.getExtras();
		// Without extras nothing is synced. The sync_all branch below only shows a toast.
		if (extras == null) {
			Log.d(TAG, "service initialization via widget...");
		} else {
			// Check for service being called to sync all
			if (extras.getBoolean(GeneralConstants.INTENT_DATA_SYNC_ALL)) {
				Log.d(TAG, "Service call sync all...");
				Toast.makeText(this, R.string.syncservice_statussync,Toast.LENGTH_LONG).show();
			} else {
				int profileId = -1;
				try {
					// getInt returns 0 when the key is absent, so the initial -1 is always
					// overwritten.
					profileId = extras.getInt(GeneralConstants.INTENT_DATA_PROFILE_ID);
					Log.i(TAG, "*** SyncService started for profile id " + profileId);
					mActiveProfile = getHelper().getProfileDao().queryForId(
							profileId);
					persistStatusInProfile(StatusLastSync.RUNNING);
					// Each profile has its own preferences file, named by appending the profile
					// id.
					mPreferences = getSharedPreferences(ProfilePreferencesConstants.PREF_FILENAME
							+ profileId, Context.MODE_PRIVATE);
					// A profile maps only to one sync
					syncOneShare(mActiveProfile.getFirstSync());
					Log.i(TAG, "*** Intent with profile id " + profileId
							+ " handled in : "
							+ (System.currentTimeMillis() - startSyncTimestamp)
							/ 1000 + "sec");

				} catch (SQLException e) {
					Log.e(TAG, "Database/SQL error.");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Every status change also stamps lastSynced with the current time, including RUNNING and
	 * ABORTED.
	 */
	private void persistStatusInProfile(StatusLastSync statusLastSync)
			throws SQLException {
		mActiveProfile.setStatusLastSync(statusLastSync);
		mActiveProfile.setLastSynced(new Date());
		getHelper().getProfileDao().update(mActiveProfile);
	}

	/**
	 * Recounts the whole local folder after copying, so the stored size and count describe the
	 * local tree.
	 */
	private void calculateFileCountSize(Sync currentSync) throws SQLException {
		FolderUtil fu = new FolderUtil(new File(currentSync.getLocalPath()));
		mActiveProfile.setProfileSizeMb(fu.getFileSizeMegabyte());
		mActiveProfile.setFilecount(fu.getFileCount());
		persistStatusInProfile(StatusLastSync.OK);
	}

	private void syncOneShare(Sync currentSync) throws SQLException {

		sendServiceBroadcast(GeneralConstants.ServiceCommand.STARTED);

		Log.d(TAG, "Syncing sync " + currentSync.getId());
		try {
			// create status notification
			mSyncNotification.showNotification(mActiveProfile.getName(),
							SyncPhase.COMPARE, 0);
			// Must run before createRootFiles, which picks the authenticated or anonymous
			// RemoteSmbFile constructor depending on mAuth.
			createAuthenticationIfNeeded(currentSync.getUsername(),
					currentSync.getPassword());
			// Make sure we have a mounted SD card.
			checkSdCard();
			// create root local and remote path file
			createRootFiles(currentSync.getLocalPath(),
					currentSync.getRemotePath());
			// Extended functionality: Propagate deletions to local
			if (mPreferences.getBoolean(
					ProfilePreferencesConstants.SYNC_DELETION, false)) {
				// Prune non existing local to remote
				deleteNotExistingFiles();
			}
			// sync files if any
			determineSyncFiles();
			if (remoteSyncList.size() != 0) {
				// Compares the summed size of the queued files with the free space at the local
				// root. Both values are in megabytes.
				if (this.totalMegabytesToSync <= megabytesAvailable(localpathFile)) {
					mSyncNotification.showNotification(
							mActiveProfile.getName(), SyncPhase.SYNC, 0);
					runSync();
					sendServiceBroadcast(GeneralConstants.ServiceCommand.FINISHED);
					calculateFileCountSize(currentSync);
				} else {
					sendServiceBroadcast(GeneralConstants.ServiceCommand.NOSPACEONDEVICE);
					//failed not enough space, finish it right here
					persistStatusInProfile(StatusLastSync.ERROR);
				}
			} else {
				sendServiceBroadcast(GeneralConstants.ServiceCommand.ALREADYUP2DATE);
				persistStatusInProfile(StatusLastSync.OK);
			}
		} catch (IOException e) {
			// An IOException anywhere in the steps above, including an unmounted SD card, ends the
			// sync as ABORTED.
			sendServiceBroadcast(GeneralConstants.ServiceCommand.ABORTED);
			persistStatusInProfile(StatusLastSync.ABORTED);
			Log.e(TAG, "IO error while syncing!");
			e.printStackTrace();
		} catch (SyncCanceledException e) {
			sendServiceBroadcast(GeneralConstants.ServiceCommand.ABORTED);
			persistStatusInProfile(StatusLastSync.ABORTED);
			Log.i(TAG, "Sync canceled by the user, terminating...");
		}
	}

	/**
	 * If user or password for smb is null no authentication will take place
	 */
	private void createAuthenticationIfNeeded(String user, String password) {
		// Both values must be non-null. If either one is missing, the share is opened without
		// credentials.
		if (user != null && password != null) {
			// no domain is passed
			mAuth = new NtlmPasswordAuthentication(null, user, password);
		} else {
			mAuth = null;
		}
	}

	private void runSync() throws SyncCanceledException {
		Log.i(TAG, "*** STARTING SYNC ***");
		File newcopy = null;
		long timeSyncStarted;

		// save basepath for remote subfolder skipping
		String basePathRemote = remotepathFile.getPath();
		timeSyncStarted = System.currentTimeMillis();

		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		// The lock is acquired and released around each file, so WiFi is only held during an
		// actual copy.
		WifiManager.WifiLock wifiLock = wm.createWifiLock("com/priribex/wifisyncr/copy");

			for (RemoteFile item : remoteSyncList) {

				try {

					// Aquire wifilock during the copy process
					wifiLock.acquire();

					Log.v(TAG,
							"Syncing file " + item.getName() + " with "
									+ item.length() + " bytes...");

					// get directory path for further splitting of path
					String parentPath = item.getParentPath();
					// substract all subfolder path elements up to the current
					// subfolder, which is the one to be synced
					String pathToFile = "/"
							+ parentPath.substring(basePathRemote.length());

					// get filename of remote and create new file
					newcopy = new File(localpathFile.getAbsolutePath()
							+ pathToFile + item.getName());
					// copy files
					copyFile(item, newcopy);

				} catch (IOException e) {
					// A failure on one file is logged and skipped, and the loop moves on to the
					// next file.
					Log.w(TAG, "WARNING: Could not sync file " + item.getName());
				} catch (SyncCanceledException e) {
					// Cancellation removes the partially written file and rethrows, which stops
					// the whole loop.
					Log.d(TAG, "Deleting unfinished file.");
					if (newcopy != null && newcopy.exists()) {
						newcopy.delete();
					}
					throw e;
				} catch (Throwable e) {
					Log.w(TAG, "WARNING: Could not sync file " + item.getName());
				} finally {
					// Release wifilock after a file has been copied
					wifiLock.release();
				}

			}

		// Calculate a nice average for speed
		int tsecs = (int) (System.currentTimeMillis() + 1 - timeSyncStarted) / 1000;
		float average = totalMegabytesCopied / tsecs;

		Log.i(TAG, "*** ENDING SYNC ***");
		Log.i(TAG, "Finished syncing profile. Copied "
				+ totalMegabytesCopied + "MB with an average speed of "
				+ average + " MB/s");
	}

	// Create list of remote unsynced files
	private void compareFileFolder(RemoteFile remoteFile, File localFile)
			throws IOException {

		if (remoteFile.isFile()) {
			// Only size decides whether a file is copied. Timestamps are not compared. Directories
			// are never queued; copyFile creates them.
			if (!localFile.exists()
					|| (localFile.exists() && !isFilesizeIdentical(remoteFile, localFile))) {
				// local file is missing or differs and has to be copied
				remoteSyncList.add(remoteFile);
				totalMegabytesToSync += remoteFile.length() / DIVIDER_MEGA;
			}
		} else if (remoteFile.isDirectory()) {
			List<RemoteFile> subfolderFiles = remoteFile.listFiles();
			for (RemoteFile subfolderFile : subfolderFiles) {
				// The local counterpart path is built from the remote entry's name, so the local
				// tree mirrors the remote tree.
				compareFileFolder(subfolderFile,
						new File((localFile.getPath() + "/" + subfolderFile
								.getName())));
			}
		}
	}

	/**
	 * Returns true if local file has same timestamp as remote file.
	 * 
	 * @param remoteFile
	 * @param localFile
	 * @return true if
	 *         Math.abs(localFile.lastModified()-remoteFile.lastModified()) <=
	 *         ANDROID_PRECISION_TIMESTAMP;
	 */
	@Deprecated
	private boolean isTimestampIdentical(RemoteFile remoteFile, File localFile) {
		boolean isIdentical = false;

		try {
			if (Math.abs(localFile.lastModified() - remoteFile.lastModified()) <= ANDROID_PRECISION_TIMESTAMP) {
				isIdentical = true;
			}
		} catch (IOException e) {
			// Comparing timestamps was not successful, assuming files are
			// non-identical
			isIdentical = false;
			Log.w(TAG,"Could not compare timestamp of file " + remoteFile.getName());
		}
		return isIdentical;
	}

	/**
	 * Returns true if local file has same Filesize as remote file.
	 * 
	 * @param remoteFile
	 * @param localFile
	 * @return true if localFile.length() == remoteFile.length();
	 */
	private boolean isFilesizeIdentical(RemoteFile remoteFile, File localFile) {
		boolean isIdentical = false;
		try {
			// If a size cannot be read, the files are treated as different, so the file gets
			// copied again.
			if (localFile.length() == remoteFile.length()) {
				isIdentical = true;
			}
		} catch (IOException e) {
			// Comparing filesize was not successful, assuming files are
			// non-identical
			isIdentical = false;
			Log.w(TAG,"Could not compare filesize of file " + remoteFile.getName());
		}
		return isIdentical;
	}

	/**
	 * All files on the local filesystem which don't exist on the remote
	 * filesystem will be deleted (if the remote folder does not exist,
	 * everything is deleted too).
	 * 
	 * Files and directories which are present in the local folder are passed to
	 * checkDelete recursively.
	 * 
	 * @throws IOException
	 */
	private void deleteNotExistingFiles() throws IOException {

		checkDelete(this.remotepathFile, this.localpathFile);

	}

	private void checkDelete(RemoteFile remoteFile, File localFile)
			throws IOException {
		// if local file does not exist remotely, delete
		if (localFile.isFile()) {
			// The file is deleted only when its remote counterpart is missing. A failed delete is
			// only logged.
			if (!remoteFile.exists() && !localFile.delete())
				Log.w(TAG, "Error deleting " + localFile.getCanonicalPath());
		}
		// if remote directory does not exist, recursively delete
		else if (localFile.isDirectory()) {
			// A local directory with no remote counterpart is deleted together with everything
			// inside it.
			if (!remoteFile.exists()) {
				if (!deleteDir(localFile)) {
					Log.w(TAG,
							"Error deleting directory "
									+ localFile.getPath());
				}
			} else {
				File[] subfolderFiles = localFile.listFiles();
				for (File subFolderFile : subfolderFiles) {
					// Remote counterparts are built with the profile's credentials (mAuth).
					checkDelete(new RemoteSmbFile(remoteFile.getPath() + "/"
							+ subFolderFile.getName(), mAuth), subFolderFile);
				}

			}
		}
	}

	/**
	 * Deletes depth-first and stops at the first failure, returning false and leaving the rest in
	 * place. A null listing counts as empty.
	 */
	public boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	// Copies a file from a smb resource to local filesystem
	private void copyFile(RemoteFile remoteFile, File newcopy)
			throws IOException, SyncCanceledException {

		SmbFileInputStream smbInputStream = null;
		FileOutputStream fileOutputStream = null;

		try {

			// create directories if not exist
			if (!newcopy.getParentFile().exists()) {
				// A failed mkdirs is only logged. The FileOutputStream below then fails and the
				// file is skipped.
				if (!newcopy.getParentFile().mkdirs()) {
					Log.v(TAG, "Failed creating directory "
							+ newcopy.getParentFile().getCanonicalPath());
				}
			}

			// A non-file returns without creating a local file.
			if (!remoteFile.isFile()) {
				Log.e(TAG, "Item is not a file");
				return;
			}

			smbInputStream = new SmbFileInputStream(
					remoteFile.getSmbFile());
			fileOutputStream = new FileOutputStream(newcopy);

			byte[] byteBuffer = new byte[BUFFER_SIZE];

			int i;
			float speedInKb;
			long beginTransfer = System.currentTimeMillis();
			long bytecounter = 0;

			while ((i = smbInputStream.read(byteBuffer)) > 0) {
				// break if the user has canceled the copying
				if (SyncService.isSyncIsCanceled()) {
					throw new SyncCanceledException();
				}
				fileOutputStream.write(byteBuffer, 0, i);
				bytecounter += i;
				totalMegabytesCopied += i / DIVIDER_MEGA;
				int oldpercent = percent;
				// Percent covers the whole sync, not this file. It is copied megabytes over the
				// queued total.
				percent = (int) (((double) totalMegabytesCopied / (double) totalMegabytesToSync) * PERCENTAGE_DONE);

				// The notification is only updated when the integer percent changes.
				if (percent != oldpercent) {

					// check if elapsed time is below one millisecond, this avoids "Dividing by zero" errors
					if (System.currentTimeMillis() - beginTransfer < 1) {
						speedInKb = 1;
					} else {
						speedInKb = (float) (System.currentTimeMillis() - beginTransfer) / 1000;
					}

					// Kilobytes since the last update divided by the elapsed seconds. For example,
					// 60416 bytes in 0.5 s gives 59 / 0.5 = 118 kB/s.
					speedInKb = (bytecounter / DIVIDER_KILO) / speedInKb;
					Log.v(TAG, "Percent " + percent + " completed with "
							+ (long) speedInKb + "kB/s");
					mSyncNotification.showNotification(
							mActiveProfile.getName(), SyncPhase.SYNC, percent,
							(long) speedInKb);
					// Resetting both values makes each speed reading cover only the interval since
					// the previous update.
					beginTransfer = System.currentTimeMillis();
					bytecounter = 0;
				}
			}
			// Set sync'd file's timestamp to remotefile's timestamp.
			newcopy.setLastModified(remoteFile.lastModified());
			smbInputStream.close();
			fileOutputStream.close();

		} finally {

			if (smbInputStream != null) {
				smbInputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}

		}

	}

	// Collect megabytes available on device
	@SuppressWarnings("deprecation")
	private float megabytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		// The long casts keep the product from overflowing int. For example, 4096 * 1,000,000
		// blocks = 4,096,000,000 bytes, which is about 3906 MB.
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable / DIVIDER_MEGA;
	}

	private void determineSyncFiles() throws IOException {

		// Totals and the queue are reset on each run because the service instance can handle
		// several intents.
		totalMegabytesCopied = 0;
		totalMegabytesToSync = 0;
		remoteSyncList.clear();

		if (remotepathFile == null) {
			// Reached when createRootFiles could not set the remote root, and reported upstream as
			// ABORTED.
			throw new IOException("Could not create remote file");
		}

		List<RemoteFile> templist = remotepathFile.listFiles();

		// An empty or null remote listing leaves the queue empty, which is reported as already up
		// to date.
		if ((templist != null) && (templist.size() != 0)) {
			// Now, compare files
			compareFileFolder(remotepathFile, localpathFile);
			Log.v(TAG,"Unsynced files: " + remoteSyncList.size() + " with a total of "
					+ totalMegabytesToSync + " MB.");
		} else {
			Log.d(TAG, "No remote files found, aborting sync...");
		}

	}

	private void createRootFiles(String localPath, String remotePath)
			throws MalformedURLException {

		// clear remotepathFiles
		remotepathFiles.clear();

		this.localpathFile = new File(localPath);
		if (!this.localpathFile.exists()) {
			if (!this.localpathFile.mkdirs()) {
				Log.e(TAG, "Could not create path! Aborting sync...");
				// Clears remotepathFile, so determineSyncFiles aborts instead of reusing the last one.
				this.remotepathFile = null;
				return;
			}
			Log.v(TAG, "Successfully created path: " + localPath);
		}

		if (mAuth == null) {
			this.remotepathFile = new RemoteSmbFile(remotePath);
		} else {
			this.remotepathFile = new RemoteSmbFile(remotePath, mAuth);
		}
	}

	private void checkSdCard() throws IOException {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			Toast.makeText(this, R.string.syncservice_error_sdcardreadonly,
					Toast.LENGTH_LONG).show();
			// A read-only card is rejected as well, because the sync writes to it.
			throw new IOException(
					getString(R.string.syncservice_error_sdcardreadonly));
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			Toast.makeText(this, R.string.syncservice_error_sdcardnotmounted,
					Toast.LENGTH_LONG).show();
			throw new IOException(
					getString(R.string.syncservice_error_sdcardnotmounted));
		}
	}

	public void sendServiceBroadcast(GeneralConstants.ServiceCommand broadcastCommand) {
		Intent broadcastIntent = new Intent(
                GeneralConstants.SYNCPROGRESS_UPDATE);
        broadcastIntent.putExtra(
                GeneralConstants.SYNCPROGRESS_PROFILE_ID,
                mActiveProfile.getId());
		broadcastIntent.putExtra(
				GeneralConstants.SYNCPROGRESS_COMMAND,
				broadcastCommand.toString());
        broadcastIntent.putExtra(
                GeneralConstants.SYNCPROGRESS_VALUE, percent);
		Log.d(TAG, "Sending broadcast for profile ID "
				+ mActiveProfile.getName() + ": Command is "
				+ broadcastCommand.toString() + "(@ " + percent + " % done)");
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "SyncService onCreate()");
		// Lets other components reach the running service. onDestroy clears it again.
		SyncService.instance = this;
		mSyncNotification = new SyncNotification(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "SyncService onDestroy()");
		super.onDestroy();
		SyncService.instance = null;
		mSyncNotification.dispose();
	}

	public enum SyncPhase {
		PREPARE, COMPARE, SYNC
	}
}
