/*
 * Checks the ConnectedReceiver singleton against connectivity broadcasts sent inside Robolectric.
 * Each test first clears the static instance, so getInstance builds a new receiver for the current
 * application. The tests then register a listener, start the feature and drive broadcasts through
 * the main looper. They check single registration, listener swapping, release on lost connectivity
 * and cleanup on destroy.
 */
package com.obrivel.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectedReceiverTest
{
  private final List<String> received = new ArrayList<>();
  private Application app;
  private ConnectedReceiver receiver;

  @Before
  public void setUp() throws Exception
  {
    // Without this, getInstance would return the receiver left by an earlier test, with its
    // registration and state still in place.
    HttpHandlerTest.reset(ConnectedReceiver.class, "mConnectedReceiver");
    app = RuntimeEnvironment.getApplication();
    receiver = ConnectedReceiver.getInstance(app);
  }

  private void broadcast(Intent intent)
  {
    app.sendBroadcast(intent);
    // sendBroadcast only queues delivery on the main looper, and idle runs it so the listener has
    // fired before the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void broadcastsReachTheListenerSetAtDelivery()
  {
    receiver.setConnectionListener((context, intent) -> received.add("first"));
    receiver.startUsingNetworkFeature();
    receiver.startUsingNetworkFeature();
    assertTrue(receiver.isStartFeature());
    // Two start calls must leave exactly one registered receiver for the action.
    assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());

    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // The swap happens between deliveries, so the expected list proves the listener is read when
    // each broadcast arrives.
    receiver.setConnectionListener((context, intent) -> received.add("second"));
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertEquals(Arrays.asList("first", "second"), received);

    receiver.stopUsingNetworkFeature();
    assertFalse(receiver.isStartFeature());
  }

  @Test
  public void handlerReleasesTheFeatureWhenConnectivityIsLost()
  {
    receiver.setConnectionListener(new NetHttpHandler(app));
    receiver.startUsingNetworkFeature();
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(receiver.isStartFeature());
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    assertFalse(receiver.isStartFeature());
  }

  @Test
  public void destroyReleasesAndUnregisters()
  {
    receiver.setConnectionListener((context, intent) -> received.add("late"));
    receiver.startUsingNetworkFeature();
    receiver.destroy();
    assertFalse(receiver.isStartFeature());
    // After destroy, a broadcast must reach no listener at all.
    broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertTrue(received.isEmpty());
  }
}
