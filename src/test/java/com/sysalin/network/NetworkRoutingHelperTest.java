/*
 * Checks that NetworkRoutingHelper requests a Wi-Fi network and binds the whole process to it
 * while its callback reports it available, unbinding on loss. uninit must unregister the callback
 * so that a later init again leaves exactly one; tearDown calls it so no callback leaks into the
 * next test.
 */
package com.sysalin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sysalin.host.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Connectivity.class)
public class NetworkRoutingHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    @After
    public void tearDown() {
        NetworkRoutingHelper.uninit();
    }

    @Test
    public void bindsTheProcessToWifiWhileAvailable() {
        NetworkRoutingHelper.init(app);
        assertTrue(AndroidHost.Connectivity.lastRequest.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        Network wifi = ShadowNetwork.newInstance(7);
        callback.onAvailable(wifi);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        // check() logs the bound network under TAG; only the end of its last message is compared,
        // "is " followed by the network's toString.
        NetworkRoutingHelper.check();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(NetworkRoutingHelper.TAG);
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("is " + wifi));
        callback.onLost(wifi);
        assertNull(cm.getBoundNetworkForProcess());

        NetworkRoutingHelper.uninit();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        NetworkRoutingHelper.init(app);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }
}
