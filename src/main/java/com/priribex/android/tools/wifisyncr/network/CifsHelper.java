/*
 * Sets up the jcifs library once, when the enum is first initialized. It also gives the SMB file
 * wrapper its helpers: two filters that choose which entries of a listing to keep, and a
 * normalizer that turns user input into an smb url. The single constant holds no state, and each
 * helper relies on the static setup having run first.
 */
package com.priribex.android.tools.wifisyncr.network;

import android.util.Log;

import java.util.ArrayList;

import jcifs.Config;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Holds the jcifs configuration and helpers for filtering SMB listings and
 * normalizing SMB urls.
 * For non-windows credentials, please do not forget to set correct lmCompatibility properties.
 */
public enum CifsHelper {
  
  INSTANCE;
  
  public static final String SMB_ROOT = "smb://";

	
  static {
    
    // jcifs has to be configured before any SmbFile is created
    Config.setProperty("jcifs.encoding", "Cp1252");
    Config.setProperty("jcifs.smb.lmCompatibility", "3"); 
    Config.setProperty("jcifs.netbios.hostname", "AndroidWifiSyncrClient"); 
    
    Config.setProperty("jcifs.resolveOrder", "LMHOSTS,BCAST,DNS"); 
    
    // disable dfs referrals
    Config.setProperty("jcifs.smb.client.dfs.disabled", "true");
    
    // register the smb url handler
    Config.registerSmbURLHandler();
    
    Log.d("CifsHelper", "CIFS initialized and configured");
  }
  
  
  /**
   * Keeps directories that are shares, folders, servers or workgroups, and drops names ending in
   * "$/". An empty input gives an empty array. A failing directory or type query throws out of the
   * whole call.
   */
  public SmbFile[] filterOnlyDirectories(SmbFile[] filelist) throws SmbException {
    ArrayList<SmbFile> filteredFolderList = new ArrayList<SmbFile>();
    for (int i=0;i < filelist.length ;i++){
      if (   filelist[i].isDirectory() 
          && !filelist[i].getName().endsWith("$/") 
          && (filelist[i].getType() == SmbFile.TYPE_SHARE
              || filelist[i].getType() == SmbFile.TYPE_FILESYSTEM
              || filelist[i].getType() == SmbFile.TYPE_SERVER
              || filelist[i].getType() == SmbFile.TYPE_WORKGROUP) ){
        filteredFolderList.add(filelist[i]);
      }
    }
    
    return filteredFolderList.size() !=0 ? filteredFolderList.toArray(new SmbFile[filteredFolderList.size()]) : new SmbFile[0]; 
  }
  
  /**
   * Keeps only filesystem-type entries, files and folders alike, except names ending in "$/".
   */
  public SmbFile[] filterFilesAndDirectory(SmbFile[] filelist) throws SmbException {
    ArrayList<SmbFile> filteredFolderList = new ArrayList<SmbFile>();
    for (int i=0;i < filelist.length ;i++){
      if (   !filelist[i].getName().endsWith("$/") 
          && filelist[i].getType() == SmbFile.TYPE_FILESYSTEM ){
        filteredFolderList.add(filelist[i]);
      }
    }
    return filteredFolderList.size() !=0 ? filteredFolderList.toArray(new SmbFile[filteredFolderList.size()]) : new SmbFile[0]; 
  }
  
  public String verifyUrl(String url){
    if (!url.startsWith(SMB_ROOT.substring(0, SMB_ROOT.length() -1))){
      if(url.startsWith("/")){
        url = SMB_ROOT.substring(0, SMB_ROOT.length() -1 ) + url + '/';
      }else {
        url = SMB_ROOT + url + '/';
      }
    }
    return url;
  }

}
