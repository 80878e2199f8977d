/*
 * Runs one HTTP GET or POST in the background and hands the status code, status line or error
 * text, and raw body to an HttpHandlerListener, along with a caller-chosen data type code.
 * doInBackground reads the URL, method, form pairs, gzip flag and type from its arguments and
 * stops early when there is no active network. It then makes up to three attempts, each with a
 * fresh client, mobile proxy settings and request headers. Form pairs passed in are merged with
 * those added through addPostParamete into a UTF-8 form body. The shared ConnectedReceiver
 * supplies the ConnectivityManager, and onReceive releases its wap feature when connectivity is
 * lost.
 */
package com.obrivel.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public abstract class HttpHandler extends AsyncTaskEx<Object, Integer, Object> implements ConnectionListener
{
  /** 最大请求次数 */
  private static final int NUM_RETRY = 3;

  private static final int CONNECT_TIMEOUT = 10000;

  private String URL;

  private String METHOD;

  private List<NameValuePair> PARAMS;
  
  private int DATATYPE;

  /** gzip 压缩 */
  private boolean USE_GZIP = true;

  /**
   * Set by onCancelled; once true, the listener is no longer called with a result.
   */
  private boolean bCancelled = false;

  private ConnectedReceiver mConnectedReceiver;

  private ConnectivityManager mConnMgr;

  private HttpHandlerListener httpHandlerListener;

  public static final int RECEIVE_DATA_MIME_STRING = 0;
  /** 获取图片 */
  public static final int RECEIVE_DATA_MIME_PICTURE = 1;
  /** 刷新数据 */
  public static final int RECEIVE_DATA_MIME_STRING_REFRESH = 5;
  public static final int RECEIVE_DATA_MIME_FRIEND_PICTURE = 6;
  /** 收藏相关请求 */
  public static final int RECEIVE_DATA_MIME_STRING_FAV = 7;
  /** 截图 */
  public static final int RECEIVE_DATA_MIME_SCREENSHOTS = 8;

  // 推荐
  public static final int RECEIVE_DATA_MIME_STRING_RECOMMENT = 11;
  // 添加关注
  public static final int RECEIVE_DATA_MIME_STRING_ADD_ATTENTION = 12;
  // 取消关注
  public static final int RECEIVE_DATA_MIME_STRING_CANCEL_ATTENTION = 13;
  // 应用详情
  public static final int RECEIVE_DATA_MIME_STRING_APP_DEATIL = 3;
  // 删除单条消息
  public static final int RECEIVE_DATA_MIME_STRING_DEL_ONE_MSG = 14;

  // main
  public static final int RECEIVE_DATA_MIME_STRING_MAIN = 15;

  // dynamic
  public static final int RECEIVE_DATA_MIME_STRING_DYN = 16;

  /** 我的粉丝 */
  public static final int RECEIVE_DATA_MIME_STRING_FANS = 9;
  /** 我的关注 */
  public static final int RECEIVE_DATA_MIME_STRING_ATTENTION = 10;

  // 注册
  public static final int RECEIVE_DATA_MIME_STRING_REGISTER = 17;

  /**
   * Extra POST fields added through addPostParamete; they stay in the map for later requests made
   * by this object, and a repeated key keeps its last value.
   */
  private HashMap<String, String> hmPostParam;

  public HttpHandler(String taskTag, Context context)
  {
    super(taskTag);

    mConnectedReceiver = ConnectedReceiver.getInstance(context);

    mConnMgr = mConnectedReceiver.getConnectivityManager();
  }

  /**
   * task 取消后要设置取消标志
   */
  @Override
  protected void onCancelled()
  {
    bCancelled = true;
    super.onCancelled();
  }

  /**
   * 网络交互
   */
  @Override
  public Object doInBackground(Object... params)
  {
    handleParams(params);

    // setRequest is named in this message but does not exist here; URL and METHOD come from
    // handleParams.
    if (URL == null || METHOD == null) throw new NullPointerException("Must call HttpHandler.setRequest(String url, HttpRequestType requestType). url=" + URL + "; HttpRequestType=" + METHOD);

    NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
    // With no active network and a listener set, the caller is told 503 with "Network Close" and
    // no request is made.
    if (ni == null && httpHandlerListener != null)
    {
      httpHandlerListener.onResponse(HttpStatus.SC_SERVICE_UNAVAILABLE, "Network Close", null, DATATYPE);
      return null;
    }

    // Each pass builds its own client and request; a 200 response, or any response on the third
    // pass, ends the loop after one listener call, so the listener hears at most one result.
    for (int i = 0; i < NUM_RETRY; i++)
    {

      HttpClient httpClient = new DefaultHttpClient();

      HttpRequestBase httpRequest = null;
      switch (HttpRequestType.valueOf(METHOD))
      {
        case GET:
          httpRequest = new HttpGet(URL);
          break;
        case POST:
          httpRequest = new HttpPost(URL);
          break;
      }

      // 设置代理
      setProxy(httpClient, ni);
      // 设置http参数
      setParameter(httpRequest);

      byte[] result = null;
      int statusCode = 0;
      String state = null;

      try
      {
        // 执行请求
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        statusCode = httpResponse.getStatusLine().getStatusCode();
        state = httpResponse.getStatusLine().toString();
        // Example: 500, then 500, then 404 gives two silent retries, and then the 404 body is read
        // and reported.
        if (statusCode == HttpStatus.SC_OK || i >= NUM_RETRY - 1)
        {

          // 取得返回的字符串
          int bufferCapacity = 0;
          String gzipHeaderValue = null;
          // 可能 Content-Length 头不存在 和 容量过大，总之就是失败
          try
          {
             // getContentLength is -1 when the length is unknown, and getContentEncoding returns
             // null with no Content-Encoding header, so getValue then throws and the catch keeps a
             // positive length. Example: length 500 with no encoding header gives capacity 500 and
             // no gzip; length -1 gives capacity 2048.
             bufferCapacity = (int) httpResponse.getEntity().getContentLength();
             gzipHeaderValue = httpResponse.getEntity().getContentEncoding().getValue();
          }
          catch (Exception e)
          {
            if (bufferCapacity <= 0)
            {
              bufferCapacity = 2048;
            }
          }
          finally
          {
            // Also covers the case with no exception, such as an unknown length with a gzip
            // header, so the buffer size is never negative.
            if (bufferCapacity < 0)
            {
              bufferCapacity = 2048;
            }
          }
          InputStream is = null;
          ByteArrayOutputStream out = null;

          // Matches any encoding value containing "gzip"; only then is the body stream unzipped.
          boolean isGzip = gzipHeaderValue != null && gzipHeaderValue.indexOf("gzip") > -1;

          out = new ByteArrayOutputStream();
          try
          {
            if (isGzip)
            {
              is = new GZIPInputStream(httpResponse.getEntity().getContent());
            }
            else
            {
              is = httpResponse.getEntity().getContent();
            }
            byte[] buffer = new byte[bufferCapacity];
            int len = is.read(buffer);

            // read returns -1 at end of stream, which ends the copy; the whole body collects in
            // out.
            while (len > 0)
            {
              out.write(buffer, 0, len);
              len = is.read(buffer);
            }
            result = out.toByteArray();
          }
          catch (Exception e)
          {
            // A read failure still reports the status code, with the exception text as state and a
            // null body.
            state = e.toString();
            e.printStackTrace();

          }
          finally
          {
            try
            {
              out.close();
            }
            catch (Exception exx)
            {
              // do nothing
            }
            try
            {
              is.close();
            }
            catch (Exception exx)
            {
              // do nothing
            }
          }
        }
        else
        {
          httpClient.getConnectionManager().shutdown();
          continue;
        }
      }
      catch (Exception err)
      {
        state = err.toString();
        // Errors before the last pass retry; on the last pass the reported status is 202, with the
        // exception text and a null body.
        if (i != NUM_RETRY - 1)
        {
          continue;
        }
        statusCode = 202;
        err.printStackTrace();
        httpRequest.abort();
      }
      finally
      {

        // Runs on every path, including continue, so each pass's client is shut down.
        httpClient.getConnectionManager().shutdown();
      }

      if(!bCancelled && httpHandlerListener != null) 
        httpHandlerListener.onResponse(statusCode, state, result, DATATYPE);
      return null;
    }

    return null;
  }

  /**
   * 初始化参数
   * @param params
   */
  private void handleParams(Object... params)
  {
    // Arguments must be, in order, the URL String, an HttpRequestType, a List of NameValuePair
    // (may be null), a Boolean gzip flag and an Integer data type; a missing or mistyped one
    // throws here.
    URL = (String) params[0];
    try {
      // Surrounding whitespace and all CR and LF characters are removed; a null URL is left null
      // by the catch.
      URL = URL.trim().replaceAll("\r\n", "").replaceAll("\r", "").replaceAll("\n", "");
    } catch (Exception e) {
    }
    
    METHOD = ((HttpRequestType) params[1]).name();
    PARAMS = (List<NameValuePair>) params[2];
    USE_GZIP = (Boolean) params[3];
    DATATYPE = (Integer) params[4];
  }
  
  /**
   * 设置网络连接相关的参数
   * @param request
   */
  private void setParameter(HttpRequestBase request)
  {
    HttpParams params = new BasicHttpParams();

    HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT); // 连接时间
    HttpConnectionParams.setSoTimeout(params, CONNECT_TIMEOUT); // 超时时间
    request.setParams(params);

    // 设置为gzip 减少网络传输量
    if (USE_GZIP)
    {
      request.setHeader("Accept-Encoding", "gzip, deflate");
    }

    // The Host header is what stands between the scheme and the first '/', '?' or '#'.
    String withoutScheme = URL.replaceFirst("^[^:/]*://", "");
    String host = withoutScheme.split("[/?#]", 2)[0];

    request.setHeader("Host", host);

    // 设置POST参数
    if (METHOD.equals(HttpRequestType.POST.name()))
    {
      HttpEntity postEntity = getPostEntity();
      if (postEntity != null)
      {
        request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        ((HttpPost) request).setEntity(postEntity);
      }

    }
  }

  private void setProxy(HttpClient httpClient, NetworkInfo netinfo)
  {
    try
    {
      // A null netinfo or any failure here is caught and printed, leaving the client's proxy
      // settings as they were.
      int type = netinfo.getType();

      if (type == ConnectivityManager.TYPE_MOBILE)
      {
        HttpHost proxy;
        String proxyhost = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // Proxy.getDefaultPort gives -1 when no port is set, so port 80 is used then.
        if (port == -1) port = 80;

        // With no system proxy host, any proxy parameter is cleared; non-mobile networks leave the
        // parameters untouched.
        if (proxyhost != null)
        {
          proxy = new HttpHost(proxyhost, port, "http");
          httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        else
        {
          httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void addPostParamete(String key, String parameter)
  {
    if (hmPostParam == null)
    {
      hmPostParam = new HashMap<String, String>();
    }
    hmPostParam.put(key, parameter);
  }

  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
    {
      // Only a broadcast marking connectivity as gone releases the wap feature; other changes are
      // ignored.
      boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      if (noConnectivity)
      {
        mConnectedReceiver.stopUsingNetworkFeature();
      }
    }
  }

  private UrlEncodedFormEntity getPostEntity()
  {
    // With no pair in PARAMS and none added by addPostParamete there is no body, and no
    // Content-Type is set.
    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    // Passed pairs come first, then the map entries in HashMap iteration order.
    if (PARAMS != null) pairs.addAll(PARAMS);
    if (hmPostParam != null)
    {
      for (Map.Entry<String, String> param : hmPostParam.entrySet())
      {
        pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
      }
    }
    if (pairs.size() > 0)
    {
      try
      {
        return new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
    }
    return null;
  }
  
  public void setHttpHandlerListener(HttpHandlerListener httpHandlerListener)
  {
    this.httpHandlerListener = httpHandlerListener;
  }
  
  public interface HttpHandlerListener
  {
    /**
     * Receives the status code, the status line or error text, the body bytes (null when none was
     * read) and the data type code passed in as the fifth argument.
     */
    void onResponse(int statusCode, String state, byte[] body, int DATATYPE);
  }
  
  public enum HttpRequestType
  {
    GET, POST
  }
}
