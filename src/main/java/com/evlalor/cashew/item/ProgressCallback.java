/*
 * Reports the start, numeric progress and stop of an operation.
 */
package com.evlalor.cashew.item;

public abstract interface ProgressCallback
{
  public abstract void onStart();

  public abstract void onProgress(long progress);

  public abstract void onStop();
}
