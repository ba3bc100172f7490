/*
 * Drives HttpDownloader against the LocalWeb server on loopback. A download fails before init and
 * succeeds only while the callback that init registers holds a network reported as available;
 * losing that network makes it fail again. init is called twice to show that it registers a single
 * callback, and a URL without a scheme or a 404 path must give false rather than throw.
 * HttpDownloader's static fields are cleared after the test so later tests start uninitialised.
 */
package com.sysalin.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;
import com.sysalin.host.AndroidHost;
import com.sysalin.host.LocalWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.NetworkNames.class, AndroidHost.Connectivity.class})
public class HttpDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    // A 14-byte line repeated 500 times gives a 7000-byte body.
    private final byte[] body = "firmware 3.40\n".repeat(500).getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalWeb.serve(body);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The manager and network live in static fields that survive the per-test Robolectric
        // application, so without this reset a later test would see this test's network.
        ReflectionHelpers.setStaticField(HttpDownloader.class, "mConnectivityManager", null);
        ReflectionHelpers.setStaticField(HttpDownloader.class, "mInternetCapableNetwork", null);
    }

    @Test
    public void downloadsOverTheNetworkReportedByTheCallback() throws Exception {
        File dest = folder.newFile("catalog.txt");
        // The destination starts with 14000 zero bytes, twice the body, so the exact comparison
        // after the download shows the old content was replaced, not just overwritten at the
        // front.
        Files.write(dest.toPath(), new byte[body.length * 2]);
        String url = LocalWeb.url(server, "/data");
        // No network has been reported yet, so the download returns false.
        assertFalse(HttpDownloader.download(url, dest.getPath()));

        HttpDownloader.init(app);
        HttpDownloader.init(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        // lastRequest is the NetworkRequest that the Connectivity shadow recorded from init.
        assertTrue(AndroidHost.Connectivity.lastRequest.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(100);
        callback.onAvailable(network);

        assertTrue(HttpDownloader.download(url, dest.getPath()));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertFalse(HttpDownloader.download("no scheme", dest.getPath()));
        assertFalse(HttpDownloader.download(LocalWeb.url(server, "/missing"), dest.getPath()));

        // onLost clears the network, so the next download fails although the server is still up.
        callback.onLost(network);
        assertFalse(HttpDownloader.download(url, dest.getPath()));
    }
}
