/*
 * Runs NetHttpHandler against an in-process HttpServer on a free loopback port. The server records
 * each request into requests and counts down arrived. It waits on release, then answers "hello"
 * with the current status, gzipped when Accept-Encoding mentions gzip. The handler reports on a
 * worker thread, so the listener pushes into the blocking calls queue and response() waits on it.
 * Singletons are cleared before each test so no state carries over.
 */
package com.obrivel.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import com.obrivel.net.HttpHandler.HttpRequestType;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest
{
  /** What the server saw of one request: uri, Accept-Encoding, Content-Type, body, Host. */
  private final List<String[]> requests = new CopyOnWriteArrayList<>();
  /**
   * Each entry holds code, status text, body bytes and data type, in the order the listener
   * received them.
   */
  private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
  /**
   * Volatile because the test thread sets it and the server thread reads it.
   */
  private volatile int status = 200;
  /**
   * A count of zero makes await return at once, and one test swaps in a latch of one to hold the
   * reply.
   */
  private volatile CountDownLatch release = new CountDownLatch(0);
  private final CountDownLatch arrived = new CountDownLatch(1);
  private HttpServer server;
  private String url;
  private Application app;

  /**
   * Sets a static field to null by reflection, and ConnectedReceiverTest uses it as well.
   */
  static void reset(Class<?> type, String field) throws Exception
  {
    Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null, null);
  }

  @Before
  public void setUp() throws Exception
  {
    reset(ConnectedReceiver.class, "mConnectedReceiver");
    reset(NetHttpHandler.class, "handler");
    app = RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port, and backlog 0 means the default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
      requests.add(new String[] {exchange.getRequestURI().toString(), encoding,
          exchange.getRequestHeaders().getFirst("Content-Type"),
          new String(exchange.getRequestBody().readAllBytes(), UTF_8),
          exchange.getRequestHeaders().getFirst("Host")});
      arrived.countDown();
      try
      {
        release.await();
      }
      catch (InterruptedException e)
      {
        // The exchange handler may only throw IOException, so the interrupt is wrapped.
        throw new RuntimeException(e);
      }
      byte[] body = "hello".getBytes(UTF_8);
      if (encoding != null && encoding.contains("gzip"))
      {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, which must happen before toByteArray.
        try (GZIPOutputStream out = new GZIPOutputStream(zipped))
        {
          out.write(body);
        }
        body = zipped.toByteArray();
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
      }
      // The length is fixed here from body.length, so the write that follows must supply exactly
      // that many bytes.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private void execute(HttpHandler handler, String target, HttpRequestType type,
      List<NameValuePair> params, boolean gzip)
  {
    handler.setHttpHandlerListener((code, state, body, dataType) ->
        calls.add(new Object[] {code, state, body, dataType}));
    // The 7 is an arbitrary data type that the listener must pass back unchanged.
    handler.execute(target, type, params, gzip, 7);
  }

  private Object[] response() throws Exception
  {
    // Returns null after 30 seconds if the listener never ran, and the assert turns that into a
    // failure.
    Object[] call = calls.poll(30, SECONDS);
    assertNotNull("the listener was not called", call);
    return call;
  }

  @Test
  public void getReportsTheAnswerAndDecodesGzip() throws Exception
  {
    for (boolean gzip : new boolean[] {false, true})
    {
      // The target has CR and LF inserted, and the server must still see the path "/p".
      execute(NetHttpHandler.getInstance(app), url.replace("/p", "/\r\np\n"), HttpRequestType.GET, null, gzip);
      Object[] call = response();
      assertEquals(200, call[0]);
      assertEquals("HTTP/1.1 200 OK", call[1]);
      assertArrayEquals("hello".getBytes(UTF_8), (byte[]) call[2]);
      assertEquals(7, call[3]);
    }
    assertEquals("/p", requests.get(0)[0]);
    // Without the gzip flag no Accept-Encoding is sent, and with it the value is "gzip, deflate".
    assertNull(requests.get(0)[1]);
    assertEquals("gzip, deflate", requests.get(1)[1]);

    String host = "127.0.0.1:" + server.getAddress().getPort();
    // A URL with no path still has to reach the server, and every request has to carry the host
    // with its port.
    execute(NetHttpHandler.getInstance(app), "http://" + host, HttpRequestType.GET, null, false);
    assertEquals(200, response()[0]);
    assertEquals(host, requests.get(0)[4]);
    assertEquals(host, requests.get(2)[4]);
  }

  @Test
  public void postSendsListAndAddedPairsAsAForm() throws Exception
  {
    NetHttpHandler both = new NetHttpHandler(app);
    // The expected body shows list pairs first and added pairs after. A space becomes "+", and ü
    // is percent-encoded as its two UTF-8 bytes.
    both.addPostParamete("c", "\u00fc");
    execute(both, url, HttpRequestType.POST,
        Arrays.asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y")), false);
    response();
    NetHttpHandler added = new NetHttpHandler(app);
    added.addPostParamete("k", "v");
    execute(added, url, HttpRequestType.POST, null, false);
    response();
    execute(new NetHttpHandler(app), url, HttpRequestType.POST, Collections.emptyList(), false);
    response();

    assertEquals("application/x-www-form-urlencoded;charset=UTF-8", requests.get(0)[2]);
    assertEquals("a=1&b=x+y&c=%C3%BC", requests.get(0)[3]);
    assertEquals("k=v", requests.get(1)[3]);
    // With an empty list and no added pairs, the request carries no Content-Type and an empty
    // body.
    assertNull(requests.get(2)[2]);
    assertEquals("", requests.get(2)[3]);
  }

  @Test
  public void failuresAreRetriedAndTheLastOneReported() throws Exception
  {
    // A 500 is expected to be tried three times in all. Only the last answer is reported, and the
    // 200 ms poll checks there is no second report.
    status = 500;
    execute(NetHttpHandler.getInstance(app), url, HttpRequestType.GET, null, false);
    Object[] call = response();
    assertEquals(500, call[0]);
    assertArrayEquals("hello".getBytes(UTF_8), (byte[]) call[2]);
    assertEquals(3, requests.size());
    assertNull(calls.poll(200, MILLISECONDS));

    int closed;
    // Binding and closing a socket yields a port with nothing listening, so the connection is
    // refused. The expected result is code 202 with the exception message as status and no body.
    try (ServerSocket socket = new ServerSocket(0))
    {
      closed = socket.getLocalPort();
    }
    execute(NetHttpHandler.getInstance(app), "http://127.0.0.1:" + closed + "/", HttpRequestType.GET,
        null, false);
    call = response();
    assertEquals(202, call[0]);
    assertTrue((String) call[1], ((String) call[1]).contains("Connection refused"));
    assertNull(call[2]);
  }

  @Test
  public void noNetworkReports503AndSendsNothing() throws Exception
  {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means no connection, so 503 is expected and the server must see no
    // request.
    shadowOf(manager).setActiveNetworkInfo(null);
    execute(NetHttpHandler.getInstance(app), url, HttpRequestType.GET, null, false);
    Object[] call = response();
    assertEquals(503, call[0]);
    assertEquals("Network Close", call[1]);
    assertNull(call[2]);
    assertTrue(requests.isEmpty());
  }

  @Test
  public void cancelledRequestNeverReports() throws Exception
  {
    release = new CountDownLatch(1);
    NetHttpHandler handler = new NetHttpHandler(app);
    execute(handler, url, HttpRequestType.GET, null, false);
    // The arrived latch proves the request is in flight while the latch of one holds the reply.
    // Cancelling then and releasing the server must produce no listener call within a second.
    assertTrue(arrived.await(30, SECONDS));
    assertTrue(handler.cancel(true));
    release.countDown();
    assertNull(calls.poll(1, SECONDS));
  }

  @Test
  public void mobileRequestsGoThroughThePlatformProxy() throws Exception
  {
    // The proxy properties point at the test server, so it receives the absolute URI of the
    // request.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    try
    {
      execute(NetHttpHandler.getInstance(app), "http://example.invalid/p", HttpRequestType.GET, null, false);
      assertEquals(200, response()[0]);
      assertEquals("http://example.invalid/p", requests.get(0)[0]);
    }
    finally
    {
      // Cleared in finally so later tests do not go through the proxy.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
    }
  }
}
