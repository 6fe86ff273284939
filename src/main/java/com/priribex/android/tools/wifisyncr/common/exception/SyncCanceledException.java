package com.priribex.android.tools.wifisyncr.common.exception;

/**
 * Exception indicating that a sync job was canceled.
 */
public class SyncCanceledException extends Exception {

  /** serial UID. */
  private static final long serialVersionUID = 1L;

}
