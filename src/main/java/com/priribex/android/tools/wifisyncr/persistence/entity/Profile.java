/*
 * ORMLite entity for the profiles table: a named profile with file count, size in megabytes, last
 * sync time and status, plus an eager foreign collection of its Sync rows. ORMLite sets syncList
 * on the profiles it returns, so on a Profile it has not set the collection on, syncList is null
 * and getFirstSync returns null.
 */
package com.priribex.android.tools.wifisyncr.persistence.entity;

import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * This class describes a database table storing a profile of WifiSyncr
 * 
 */
@DatabaseTable(tableName = "profiles")
public class Profile {

	/**
	 * Stays 0 until the DAO creates the row and stores the generated id here.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Indexed so lookups by name do not scan the table.
	 */
	@DatabaseField(index = true)
	private String name;

	@DatabaseField
	private long filecount;

	@DatabaseField
	private long profileSizeMb;

	@DatabaseField
	private Date lastSynced;

	@DatabaseField
	private StatusLastSync statusLastSync;

	/**
	 * Eager, so the Sync rows are loaded together with the profile.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Sync> syncList;

	public Profile() {
		// needed by ormlite
	}

	public Profile(String name) {
		this.name = name;
		// A newly named profile starts with status NEVER; the no-argument constructor leaves it
		// null.
		statusLastSync = StatusLastSync.NEVER;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFilecount() {
		return filecount;
	}

	public void setFilecount(long filecount) {
		this.filecount = filecount;
	}

	public long getProfileSizeMb() {
		return profileSizeMb;
	}

	public void setProfileSizeMb(long profileSizeMb) {
		this.profileSizeMb = profileSizeMb;
	}

	public Date getLastSynced() {
		return lastSynced;
	}

	public void setLastSynced(Date lastSynced) {
		this.lastSynced = lastSynced	;
	}


	public StatusLastSync getStatusLastSync() {
		return statusLastSync;
	}

	public void setStatusLastSync(StatusLastSync statusLastSync) {
		this.statusLastSync = statusLastSync;
	}

	/**
	 * Returns the first sync entry returned by the DB for this profile.
	 * 
	 * @return first sync entry for this profile, or null if there is none
	 */
	public Sync getFirstSync() {

		if (syncList != null && (!syncList.isEmpty())) {
			// The first element in the collection's iteration order, i.e. the first row the
			// database returned.
			return syncList.iterator().next();
		} else {
			return null;
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

    public ForeignCollection<Sync> getSyncList() {
        return syncList;
    }

    public void setSyncList(ForeignCollection<Sync> syncList) {
        this.syncList = syncList;
    }

	

}
