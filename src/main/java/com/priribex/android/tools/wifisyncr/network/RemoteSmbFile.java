/*
 * Wraps a jcifs SmbFile behind RemoteFile. The string constructors normalize the url through
 * CifsHelper and can attach NTLM credentials. The listing methods pass the raw listing through one
 * of CifsHelper's filters and wrap each kept entry. Type checks and exists turn SMB errors into
 * false, while listings, attributes and length let them propagate.
 */
package com.priribex.android.tools.wifisyncr.network;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class RemoteSmbFile implements RemoteFile {
  
  /**
   * Reading INSTANCE initializes CifsHelper, and field initializers run before the constructor
   * body, so jcifs is set up before the first SmbFile below is created.
   */
  private CifsHelper mCifsConnector = CifsHelper.INSTANCE;
  private SmbFile smbFile;
  
  /**
   * Leaves smbFile null; of the methods here, only listFiles checks for that, giving an empty
   * list.
   */
  public RemoteSmbFile(){
    
  }
  
  
  public RemoteSmbFile(String  url) throws MalformedURLException {
    smbFile = new SmbFile(mCifsConnector.verifyUrl(url));
  }
  
  public RemoteSmbFile(String  url, NtlmPasswordAuthentication auth) throws MalformedURLException {
    smbFile = new SmbFile(mCifsConnector.verifyUrl(url), auth);
  }
  
  /**
   * Wraps an entry from a listing as it is, without normalizing.
   */
  public RemoteSmbFile(SmbFile smbFileInput) {
    smbFile = smbFileInput;
  }
  
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#listFolders()
   */
  @Override
  public List<RemoteFile> listFolders() throws SmbException {
    ArrayList<RemoteFile> listedFiles = new ArrayList<RemoteFile>();
    // A failing listing throws SmbException out of this method; an empty or fully filtered listing
    // gives an empty list.
    SmbFile[] smbFiles = mCifsConnector.filterOnlyDirectories(smbFile.listFiles());
    
    if (smbFiles != null && smbFiles.length != 0){
      for (SmbFile singleSmbFile : smbFiles){
        listedFiles.add(new RemoteSmbFile(singleSmbFile));
      }
    }
    return listedFiles;
  }
  

  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#listFiles()
   */
  @Override
  public List<RemoteFile> listFiles() throws SmbException {
    // Unlike listFolders, keeps filesystem files as well as folders.
    ArrayList<RemoteFile> listedFiles = new ArrayList<RemoteFile>();
    
    if (smbFile != null) {
      SmbFile[] smbFiles = mCifsConnector.filterFilesAndDirectory(smbFile.listFiles());
      
      if (smbFiles != null && smbFiles.length != 0){
        for (SmbFile singleSmbFile : smbFiles){
          listedFiles.add(new RemoteSmbFile(singleSmbFile));
        }
      }
    }
    return listedFiles;
  }
  

  /**
   * @return true if the smb file is a server, false otherwise or on error
   */
  @Override
  public boolean isServer() {
    boolean result = false;
    try {
      result = smbFile.getType() == SmbFile.TYPE_SERVER;
    } catch (SmbException e) {
      //OK
    }
    return result;
  }

  /**
   * @return true if the smb file is a share, false otherwise or on error
   */
  @Override
  public boolean isShare() {
    boolean result = false;
    try {
      result = smbFile.getType() == SmbFile.TYPE_SHARE;
    } catch (SmbException e) {
      //OK
    }
    return result;
  }

  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#isDirectory()
   */
  @Override
  public boolean isDirectory() throws IOException {
    return smbFile.isDirectory();
  }
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#isFile()
   */
  @Override
  public boolean isFile() throws IOException {
    return smbFile.isFile();
  }
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#exists()
   */
  @Override
  public boolean exists(){
    boolean result = false;
    try {
      result = smbFile.exists();
    } catch (SmbException e) {
      //OK
    }
    return result;
  }
 
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#getPath()
   */
  @Override
  public String getPath(){
    return smbFile.getCanonicalPath();
  }
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#getParentPath()
   */
  @Override
  public String getParentPath(){
    String path = smbFile.getParent(); 
    return CifsHelper.SMB_ROOT.equals(path) ? null : path;
  }
  
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#getName()
   */
  @Override
  public String getName() {
    return smbFile.getName();
  }


  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#lastModified()
   */
  @Override
  public long lastModified() throws IOException{
    return smbFile.lastModified();
  }
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.network.RemoteFile#length()
   */
  @Override
  public long length() throws IOException{
    return smbFile.length();
  }


  /**
   * @return the smbFile
   */
  @Override
  public SmbFile getSmbFile() {
    return smbFile;
  }
  

}
