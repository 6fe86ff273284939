/*
 * ORMLite maps this entity to the "syncs" table, one row per share. Each row links to its owning
 * Profile through a foreign column and holds the network name, remote and local paths, credentials
 * and last sync time.
 */
package com.priribex.android.tools.wifisyncr.persistence.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * This class describes a database table storing the share a profile syncs: the SMB url, its
 * wifi network, the credentials and the local folder. The old table "sync" is dropped by the
 * upgrade to version 6 after this table is created, so this one has its own name.
 */
@DatabaseTable(tableName = "syncs")
public class Sync {

	/**
	 * ORMLite assigns the id when the row is created, so it is 0 on an object built with the
	 * constructor until that object is stored.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * As a foreign field, only the profile's id is stored in this table. There is no getter or
	 * setter, so the link is set only through the constructor.
	 */
	@DatabaseField(foreign = true)
	private Profile profile;

	@DatabaseField
	private String ssid;

	@DatabaseField
	private String remotePath;

	@DatabaseField
	private String localPath;

	/**
	 * The constructor does not set this, so it stays null until setLastSynced is called.
	 */
	@DatabaseField
	private Date lastSynced;

	@DatabaseField
	private String username;

	@DatabaseField
	private String password;

	public Sync() {
		// needed by ormlite
	}

	public Sync(Profile profile, String ssid, String remotePath, String localPath, String username, String password) {
		this.profile = profile;
		this.ssid = ssid;
		this.remotePath = remotePath;
		this.localPath = localPath;
		this.username = username;
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Date getLastSynced() {
		return lastSynced;
	}

	public void setLastSynced(Date lastSynced) {
		this.lastSynced = lastSynced;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
