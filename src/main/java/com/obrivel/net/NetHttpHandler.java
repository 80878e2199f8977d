/*
 * Concrete HttpHandler under a fixed task tag, with a lazily created shared instance whose first
 * context is the one kept.
 */
package com.obrivel.net;

import android.content.Context;

/**
 * 用于网络交互
 */
public class NetHttpHandler extends HttpHandler
{
  private static final String TASK_TAG = "HttpTaskAgain";

  private static NetHttpHandler handler;

  public NetHttpHandler(Context context)
  {
    super(TASK_TAG, context);
  }

  public static NetHttpHandler getInstance(Context context)
  {
    if (handler == null)
    {
      handler = new NetHttpHandler(context);
    }
    return handler;
  }

}
