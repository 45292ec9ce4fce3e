/*
 * Holds an app's id and title together with its progress dialog; id and title start null.
 */
package com.evlalor.cashew.launcher;

import android.app.ProgressDialog;

final class LaunchDialogHolder
{
  public String appId;
  public String appTitle;
  public ProgressDialog dialog;
  
  public LaunchDialogHolder()
  {
    this.appId = null;
    this.appTitle = null;
  }
}
