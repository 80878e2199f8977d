/*
 * Callback that receives connectivity broadcasts forwarded by ConnectedReceiver.
 */
package com.obrivel.net;

import android.content.Context;
import android.content.Intent;

/**
 * 接收网络状态广播，处理结果
 */
public interface ConnectionListener
{
  public void onReceive(Context context, Intent intent);
}
