/*
 * Abstracts one entry of the remote network tree, so the explorer and its adapter can work with
 * paths, names and folder listings without jcifs. getSmbFile still exposes the underlying SmbFile.
 */
package com.priribex.android.tools.wifisyncr.network;

import java.io.IOException;
import java.util.List;

import jcifs.smb.SmbFile;

public interface RemoteFile {

  /**
   * Lists the folders below this remote file.
   */
  public abstract List<RemoteFile> listFolders() throws IOException;
  public abstract List<RemoteFile> listFiles() throws IOException;

  public abstract boolean isServer();

  public abstract boolean isShare();
  
  public abstract boolean exists();

  public abstract boolean isDirectory() throws IOException;

  public abstract boolean isFile() throws IOException;
  
  public abstract String getPath();

  /**
   * The explorer reads a null result as the top level.
   */
  public abstract String getParentPath();

  public abstract String getName();

  public abstract long lastModified() throws IOException;

  public long length() throws IOException;
  
  public SmbFile getSmbFile();

}
