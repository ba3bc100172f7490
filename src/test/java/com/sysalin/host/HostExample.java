/*
 * The example: plays the native host's part. It creates the project's classes as the host does,
 * runs each job once on input it makes, and prints what each call returned and what the host
 * received. Run it with: mvn -B test -Dtest=HostExample
 */
package com.sysalin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.sysalin.AndroidHttpDownloader;
import com.sysalin.androidserialport.AndroidSerialPort;
import com.sysalin.androidserialport.AndroidUsbPermissionReceiver;
import com.sysalin.extension.AndroidExtension;
import com.sysalin.extension.HandleControllerNative;
import com.sysalin.network.HttpDownloader;
import com.sysalin.network.NetworkRoutingHelper;
import com.sysalin.synscanapppro.QtAndroidService;
import com.sysalin.synscanapppro.QtServiceBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import pkg.appkeepalive.AppKeepAlive;
import pkg.appkeepalive.ForegroundService;

/**
 * Every shadow that any job needs is listed, so one run covers all twelve jobs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeHost.Downloader.class, NativeHost.UsbPermission.class, NativeHost.Controller.class,
        AndroidHost.NetworkNames.class, AndroidHost.Connectivity.class, SerialDevice.class, SerialDevice.Permissions.class})
public class HostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    // One activity is built in runJobs and shared by the jobs that need it, so its queues of
    // started activities and services carry over from job to job.
    private Activity activity;

    private static void print(String line) {
        // Every line starts with the same prefix, so the example's output can be picked out of the
        // build log.
        System.out.println("[host] " + line);
    }

    private static void printReceived() {
        // take() drains the record, so each print shows only the native calls made since the last
        // one.
        for (String call : NativeHost.take()) {
            print("  native host received " + call);
        }
    }

    private static String opened(Activity activity) {
        // Each call removes the next started activity from the queue, so repeated calls show what
        // each step opened. It returns "nothing" when no activity was started, and adds the data
        // URI when there is one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData());
    }

    private Intent startedService() {
        // Broadcasts are delivered on the main looper, so it is idled before the next started
        // service is taken from the queue.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void runJobs() throws Exception {
        // The jobs run in a fixed order in a single test, so they share the application, the
        // activity and the native record.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        download();
        downloadOverNetwork();
        wifiRouting();
        serialPort();
        usbPermission();
        location();
        bluetoothPermission();
        vibration();
        gameController();
        restartingService();
        keepAlive();
        keepAliveSettings();
    }

    private void download() throws Exception {
        print("Job 1: AndroidHttpDownloader");
        byte[] body = new byte[200 * 1024];
        new Random(7).nextBytes(body);
        HttpServer server = LocalWeb.serve(body);
        File dest = File.createTempFile("download", ".bin");
        AndroidHttpDownloader.Job job = new AndroidHttpDownloader().makeJob(LocalWeb.url(server, "/data"), dest.getPath());
        // 0x1001 is printed as 4097 in the native calls, which is why the pattern below looks for
        // that number.
        job.startAsync_c(0x1001);
        // The wait ends on state 1 or 2, so a failed download is printed as well as a finished
        // one. The result of await is not checked, so a timeout still prints whatever was
        // received.
        NativeHost.await(() -> NativeHost.received().stream().anyMatch(c -> c.matches("handleNativeEvent\\[4097, [12],.*")));
        printReceived();
        // Comparing the file length with the body length shows whether the whole body arrived.
        print("  job state " + job.jobState() + ", file " + dest.length() + " of " + body.length + " bytes");
        dest.delete();
        server.stop(0);
    }

    /** Tells every registered callback what the system tells it: a network came or went. */
    private void networkEvent(Network network, boolean available) {
        // The callbacks are called directly on this thread, standing in for the system's report.
        // Only callbacks registered at that moment are reached.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    private ConnectivityManager connectivity() {
        return app.getSystemService(ConnectivityManager.class);
    }

    private void downloadOverNetwork() throws Exception {
        print("Job 2: HttpDownloader");
        // The body is 18 bytes repeated 2000 times, 36000 bytes in all.
        HttpServer server = LocalWeb.serve("Star catalog line\n".repeat(2000).getBytes(StandardCharsets.US_ASCII));
        String url = LocalWeb.url(server, "/data");
        File dest = File.createTempFile("catalog", ".txt");
        // The first call comes before init, to show what download returns when it has no network
        // yet.
        print("  before init, download() = " + HttpDownloader.download(url, dest.getPath()));
        HttpDownloader.init(app);
        // The network event follows init, because networkEvent reaches only callbacks that exist
        // when it runs. NetworkNames lets host names resolve on this Network.
        Network network = ShadowNetwork.newInstance(100);
        networkEvent(network, true);
        print("  network " + network + " available, download() = " + HttpDownloader.download(url, dest.getPath())
                + ", file " + dest.length() + " bytes");
        // A missing path on the same server shows the return value for a failed request while the
        // network is still up.
        print("  download() of a missing file = " + HttpDownloader.download(LocalWeb.url(server, "/missing"), dest.getPath()));
        networkEvent(network, false);
        // After the loss, the same URL shows what download returns with no network.
        print("  network lost, download() = " + HttpDownloader.download(url, dest.getPath()));
        dest.delete();
        server.stop(0);
    }

    private void wifiRouting() {
        print("Job 3: NetworkRoutingHelper");
        NetworkRoutingHelper.init(app);
        // The request is read from the Connectivity shadow, which kept the one init made.
        print("  init asked for Wi-Fi: " + AndroidHost.Connectivity.lastRequest.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                + ", bound network " + connectivity().getBoundNetworkForProcess());
        Network wifi = ShadowNetwork.newInstance(7);
        networkEvent(wifi, true);
        // check() runs after the Wi-Fi network is reported available, so the bound network printed
        // next reflects that report.
        NetworkRoutingHelper.check();
        print("  Wi-Fi " + wifi + " available, bound network " + connectivity().getBoundNetworkForProcess());
        networkEvent(wifi, false);
        print("  Wi-Fi lost, bound network " + connectivity().getBoundNetworkForProcess());
        // The callback count before and after uninit shows whether uninit removed its callback.
        int before = shadowOf(connectivity()).getNetworkCallbacks().size();
        NetworkRoutingHelper.uninit();
        print("  uninit: callbacks " + before + " -> " + shadowOf(connectivity()).getNetworkCallbacks().size());
    }

    private void usbPermission() {
        print("Job 5: AndroidUsbPermissionReceiver");
        AndroidUsbPermissionReceiver receiver = new AndroidUsbPermissionReceiver(0x5005, app);
        // The denied answer comes first, then the granted one, and the native record is printed
        // after each.
        for (boolean granted : new boolean[] {false, true}) {
            Intent answer = new Intent(AndroidUsbPermissionReceiver.ACTION_USB_PERMISSION).setPackage(app.getPackageName());
            app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            // The main looper is idled so the receiver has handled the answer before the record is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            print("  system answered granted=" + granted);
            printReceived();
        }
        receiver.deinitialize();
    }

    private void serialPort() throws Exception {
        print("Job 4: AndroidSerialPort, with the permission round trip");
        // The device state is static and shared with the other jobs, so it is reset before use.
        SerialDevice.reset();
        SerialDevice.attach(app, SerialDevice.CP2102, false);
        // The receiver is created before the open that asks for permission, so the later grant
        // reaches the native host.
        AndroidUsbPermissionReceiver receiver = new AndroidUsbPermissionReceiver(0x4004, app);
        AndroidSerialPort port = new AndroidSerialPort();
        port.open(app);
        Intent request = shadowOf(SerialDevice.Permissions.request).getSavedIntent();
        print("  open() without permission: valid() = " + port.valid() + ", permission asked with " + request.getAction());
        SerialDevice.answerPermission(app, true);
        print("  the user granted it");
        printReceived();
        // A second open is needed once permission has been granted.
        port.open(app);
        print("  open() again: valid() = " + port.valid() + "; device at " + SerialDevice.baudRate
                + " baud, line control 0x" + Integer.toHexString(SerialDevice.lineControl));
        print("  write(\":e1\\r\") = " + port.write(":e1\r".getBytes(StandardCharsets.US_ASCII))
                + ", device received '" + SerialDevice.written.toString(StandardCharsets.US_ASCII).trim() + "'");
        // The device queues 8 bytes, and nine reads follow, so the last read finds nothing and
        // returns 256.
        SerialDevice.toHost.add("=020A1B\r".getBytes(StandardCharsets.US_ASCII));
        StringBuilder reads = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            reads.append(port.readByte(50)).append(' ');
        }
        print("  readByte() x9 = " + reads.toString().trim());
        // CTS is set before the line below asks for it, so isCTSSet() prints 1.
        SerialDevice.cts = true;
        print("  setBaudRate(115200) = " + port.setBaudRate(115200) + ", setRTS(true) = " + port.setRTS(true)
                + ", isCTSSet() = " + port.isCTSSet() + ", clearReadBuffer() = " + port.clearReadBuffer());
        print("  device: " + SerialDevice.baudRate + " baud, RTS " + SerialDevice.rts + ", purged 0x" + Integer.toHexString(SerialDevice.purged));
        port.close();
        // readByte after close returns 256, the same value as a timeout.
        print("  close(): valid() = " + port.valid() + ", readByte() = " + port.readByte(50));
        receiver.deinitialize();
    }

    private void location() {
        print("Job 6: AndroidExtension location");
        print("  IS_GPS_OPEN = " + AndroidExtension.IS_GPS_OPEN(activity));
        AndroidExtension.GPS_TURN_ON(activity);
        print("  GPS_TURN_ON with GPS on opened " + opened(activity));
        // GPS starts on, so the first GPS_TURN_ON shows the case where nothing is opened. It is
        // then switched off to show the settings screen being opened.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        print("  GPS switched off: IS_GPS_OPEN = " + AndroidExtension.IS_GPS_OPEN(activity));
        AndroidExtension.GPS_TURN_ON(activity);
        print("  GPS_TURN_ON without Play services opened " + opened(activity));
    }

    private void bluetoothPermission() {
        print("Job 7: AndroidExtension Bluetooth permission");
        print("  IS_BLUETOOTH_PERMISSION = " + AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
        AndroidExtension.BLUETOOTH_OPEN_PERMISSION(activity);
        // The request is taken from the activity's shadow, which kept the last permission request
        // made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        print("  BLUETOOTH_OPEN_PERMISSION requested " + Arrays.toString(request.requestedPermissions)
                + " with code " + request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // BLUETOOTH_CONNECT alone is granted, which is enough for IS_BLUETOOTH_PERMISSION to
        // report true.
        print("  BLUETOOTH_CONNECT granted: IS_BLUETOOTH_PERMISSION = " + AndroidExtension.IS_BLUETOOTH_PERMISSION(activity));
    }

    private void vibration() {
        print("Job 8: AndroidExtension vibration");
        AndroidExtension.TRIGGER_VIBRATE(activity, 300, 200);
        // The effect's first segment is read through the same private static field that
        // AndroidExtensionTest uses, and its text is printed.
        Object step = ReflectionHelpers.<List<Object>>getStaticField(ShadowVibrator.class, "vibrationEffectSegments").get(0);
        print("  TRIGGER_VIBRATE(300 ms, 200): vibrating = " + shadowOf(activity.getSystemService(Vibrator.class)).isVibrating()
                + ", effect " + step);
    }

    private void gameController() {
        print("Job 9: HandleControllerNative");
        HandleControllerNative controller = new HandleControllerNative(activity);
        // 0x9009 is printed in decimal as the first argument of every native call in this job.
        HandleControllerNative.setDelegateObject(0x9009);
        // register comes before attachGamepad so the new device is reported; unregister at the end
        // removes the listener.
        controller.register();
        AndroidHost.attachGamepad(activity, 3);
        printReceived();
        print("  getGameControllerIds() = " + controller.getGameControllerIds());
        print("  button A down consumed: " + controller.dispatchKeyEvent(AndroidHost.gamepadKey(3, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0)));
        print("  button A up consumed: " + controller.dispatchKeyEvent(AndroidHost.gamepadKey(3, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0)));
        print("  hat left consumed: " + controller.dispatchGenericMotionEvent(AndroidHost.gamepadMotion(3, -1, 0, 0, 0, 0, 0)));
        print("  hat centred consumed: " + controller.dispatchGenericMotionEvent(AndroidHost.gamepadMotion(3, 0, 0, 0, 0, 0, 0)));
        print("  left stick moved consumed: " + controller.dispatchGenericMotionEvent(AndroidHost.gamepadMotion(3, 0, 0, 0.5f, -1, 0, 0)));
        printReceived();
        controller.unregister();
    }

    private void restartingService() {
        print("Job 10: QtServiceBroadcastReceiver and QtAndroidService");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        print("  after boot completed, started " + startedService().getComponent().getClassName());
        // The service is created and destroyed at once to show which service is started again
        // after its destruction.
        Robolectric.buildService(QtAndroidService.class).create().destroy();
        print("  after the service was destroyed, started " + startedService().getComponent().getClassName());
        // A broadcast with the RESTART action is the third way shown to start the service.
        app.sendBroadcast(new Intent(QtServiceBroadcastReceiver.RESTART));
        print("  after RESTART, started " + startedService().getComponent().getClassName());
    }

    private void keepAlive() {
        print("Job 11: AppKeepAlive and ForegroundService");
        AppKeepAlive keepAlive = new AppKeepAlive(activity);
        keepAlive.setEnabled("Mount connection", "Mount is connected", true);
        // The service start is recorded on the activity, so the intent is taken from the
        // activity's queue.
        Intent started = shadowOf(activity).getNextStartedService();
        print("  setEnabled(true) started " + started.getComponent().getClassName());
        ServiceController<ForegroundService> service =
                Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The latest wake lock is the one the service has just acquired; it is checked again after
        // onDestroy.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        print("  foreground notification " + shadowOf(service.get()).getLastForegroundNotificationId()
                + " titled '" + notification.extras.getString(Notification.EXTRA_TITLE) + "' on channel '"
                + app.getSystemService(android.app.NotificationManager.class)
                        .getNotificationChannel(notification.getChannelId()).getName() + "'");
        print("  wake lock held: " + wakeLock.isHeld());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        // ActivityManager is made to list the service as running before enabled() is asked.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        print("  enabled() = " + keepAlive.enabled());
        service.destroy();
        print("  after onDestroy, wake lock held: " + wakeLock.isHeld());
        keepAlive.setEnabled(null, null, false);
        // Turning the feature off shows up as a stopped service on the activity.
        print("  setEnabled(false) stopped " + shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    private void keepAliveSettings() {
        print("Job 12: AppKeepAlive settings");
        AppKeepAlive keepAlive = new AppKeepAlive(activity);
        // Each setting is printed first, then its setter is called, and the activity that the
        // setter opened is printed.
        print("  enableNotification() = " + keepAlive.enableNotification());
        keepAlive.setEnableNotification(true);
        print("  setEnableNotification opened " + opened(activity));
        print("  ignoreBo() = " + keepAlive.ignoreBo());
        keepAlive.setIgnoreBo(true);
        print("  setIgnoreBo(true) opened " + opened(activity));
        print("  overlayEnabled() = " + keepAlive.overlayEnabled());
        keepAlive.setOverlayEnabled(true);
        print("  setOverlayEnabled(true) opened " + opened(activity));
    }
}
