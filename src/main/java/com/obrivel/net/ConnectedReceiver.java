/*
 * Keeps one process-wide object that asks the system for the mobile "wap" network feature and
 * forwards connectivity-change broadcasts to a single ConnectionListener. startUsingNetworkFeature
 * registers the broadcast receiver on its first call, releases any earlier feature request, then
 * requests the feature again. stopUsingNetworkFeature releases the feature only while a request is
 * recorded. destroy unregisters the receiver and releases the feature, after which a later start
 * registers the receiver afresh.
 */
package com.obrivel.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectedReceiver
{
  private BroadcastReceiver mNetworkStateIntentReceiver;
  private IntentFilter mNetworkStateChangedFilter;
  private ConnectivityManager mConnMgr;
  private Context mContext;
  /**
   * Shared instance; the context passed on the first getInstance call is the one kept, and later
   * contexts are ignored.
   */
  private static ConnectedReceiver mConnectedReceiver = null;
  private boolean isReceiverRun = false;

  private ConnectionListener mConnectionListener;
  /**
   * True between a feature request and its release, so stop calls the system at most once per
   * start.
   */
  private boolean isStartFeature = false;

  private ConnectedReceiver(Context context)
  {
    this.mContext = context;
    mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static ConnectedReceiver getInstance(Context context)
  {
    if (mConnectedReceiver == null)
    {
      mConnectedReceiver = new ConnectedReceiver(context);
    }
    return mConnectedReceiver;
  }

  /**
   * 设置网络状态回调接口
   */
  public void setConnectionListener(ConnectionListener connectionListener)
  {
    this.mConnectionListener = connectionListener;
  }

  public boolean isStartFeature()
  {
    return isStartFeature;
  }

  public ConnectivityManager getConnectivityManager()
  {
    return mConnMgr;
  }

  /**
   * 请求建立WAP连接
   */
  public void startUsingNetworkFeature()
  {
    if(!isReceiverRun)
    {
      isReceiverRun = true;
      registerReceiver();
    }

    // Releasing first means repeated starts never leave more than one recorded request;
    // isStartFeature is false afterwards, so the flag set next reflects only the new request.
    stopUsingNetworkFeature();

    isStartFeature = true;
    mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "wap");

  }


  /**
   * 关闭使用网络连接
   */
  public void stopUsingNetworkFeature()
  {
    if (isStartFeature)
    {
      isStartFeature = false;
      mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "wap");
    }
  }

  /**
   * 监听网络连接变化广播
   */
  private void registerReceiver()
  {
    if (mContext == null)
    {
      return;
    }
    this.mNetworkStateChangedFilter = new IntentFilter();
    this.mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

    this.mNetworkStateIntentReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Broadcasts arriving before a listener is set are dropped.
        if (mConnectionListener != null)
        {
          mConnectionListener.onReceive(context,intent);
        }        
      }
    };
    mContext.registerReceiver(this.mNetworkStateIntentReceiver, this.mNetworkStateChangedFilter);
  }
  
  
  public void destroy()
  {
    
    // Clearing isReceiverRun lets a later start register the receiver again.
    if (isReceiverRun)
    {
      isReceiverRun = false;
      try
      {
        if(mContext != null)
        {
          mContext.unregisterReceiver(mNetworkStateIntentReceiver);  
        }        
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    stopUsingNetworkFeature();
  }

}
