/*
 * Receives JSON results from requestData, plus a separate completion signal.
 */
package com.evlalor.cashew.item;

import org.json.JSONObject;

public abstract interface JsonCallback
{
  public abstract void onDone();

  public abstract void onResult(JSONObject json);
}
