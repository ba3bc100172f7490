/*
 * Keeps a static handle to the latest network that has internet capability and downloads a URL
 * over that network into a file. The first init call registers a NetworkCallback that writes the
 * handle when a network becomes available and clears it when that same network is lost. download
 * reads the handle, opens a connection bound to that network, and streams the body into the
 * destination file through writeToFile. init must run first: until a network is reported, download
 * returns false.
 */
package com.sysalin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
    static public final String TAG = "HttpDownloader";
    /**
     * Set only by the first init call; later calls see it non-null and return early, so only one
     * callback is ever registered.
     */
    private static ConnectivityManager mConnectivityManager = null;
    /**
     * Volatile because the callback thread writes it while download reads it on the caller's
     * thread.
     */
    private static volatile Network mInternetCapableNetwork;

    public static void init(Context context) {
        Log.i(TAG, "init() invoked: " + context.toString());
        if(mConnectivityManager != null) return;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "NetworkCallback.onAvailable(): " + network.toString());
                // The most recently available network replaces any earlier one.
                mInternetCapableNetwork = network;
            }

            @Override
            public void onLost(Network network) {
                Log.i(TAG, "NetworkCallback.onLost(): "  + network.toString());
                // Cleared only when the lost network is the one held, so losing an older network
                // keeps a newer handle.
                if(network.equals(mInternetCapableNetwork))
                    mInternetCapableNetwork = null;
            }

        };

        NetworkRequest networkRequest =
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();

        mConnectivityManager.requestNetwork(networkRequest, networkCallback);
    }

    /**
     * Returns false when there is no network, the URL is malformed, or any IOException occurs
     * while connecting or copying. It returns true only after the whole body has been written.
     */
    public static boolean download(String srcUrl, String destFile) {
        final Network network = getInternetCapableNetwork();
        if (network == null){
            Log.i(TAG, "No network available");
            return false;
        }

        final URL url;
        try {
            url = new URL(srcUrl);
        } catch (MalformedURLException e) {
            Log.i(TAG, "MalformedURLException");
            return false;
        }

        final HttpURLConnection urlConnection;
        try {
            // Opening through the Network object routes this connection over that network, not
            // over the process default.
            urlConnection = (HttpURLConnection) network.openConnection(url);
        } catch (IOException e) {
            Log.i(TAG, "IOException");
            return false;
        }

        // Both limits are 4000 ms; hitting either throws an IOException, so download returns
        // false.
        urlConnection.setConnectTimeout(4 * 1000);
        urlConnection.setReadTimeout(4 * 1000);

        try {
            urlConnection.connect();
            final InputStream inputStream = urlConnection.getInputStream();
            writeToFile(inputStream, destFile);
        } catch (IOException e) {
            Log.i(TAG, "IOException");
            return false;
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            urlConnection.disconnect();
        }

        return true;
    }

    private static Network getInternetCapableNetwork() {
        return mInternetCapableNetwork;
    }

    /**
     * FileOutputStream without append truncates any existing file at that path.
     */
    private static void writeToFile(InputStream io, String file) throws IOException {
        File newFile = new File(file);
        newFile.setWritable(true);

        byte[] bytes = new byte[1000];
        int len;
        int totalLen = 0;
        try (OutputStream os = new FileOutputStream(newFile)) {
            // read returns -1 at end of stream; with a 1000-byte buffer it never returns 0, so the
            // loop ends only at end of stream.
            while ((len = io.read(bytes)) > 0) {
                os.write(bytes, 0, len);
                totalLen += len;
            }
        }
        // For example, reads of 1000, 1000 and 345 bytes log 2345.
        Log.i(TAG, "totalLen = " + totalLen);
    }
}
