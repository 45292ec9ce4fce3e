/*
 * Signals whether a renderer became ready or failed.
 */
package com.evlalor.cashew.item;

public abstract interface RendererCallback
{
  public abstract void onFailed();

  public abstract void onReady();
}
