/*
 * Static helpers an Activity calls for device features: checking and turning on GPS, checking and
 * requesting Bluetooth scan and connect permissions, and one-shot vibration. GPS_TURN_ON first
 * checks IS_GPS_OPEN, then asks Google Play services to check the location settings and show its
 * resolution dialog. When Play services is unavailable, it opens the system location settings
 * screen instead. Dialog results reach the Activity under the request codes declared here,
 * PERMISSION_REQUEST_BLUETOOTH and CHECK_LOCATION_SETTING.
 */
package com.sysalin.extension;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AndroidExtension {
   public static final int PERMISSION_REQUEST_BLUETOOTH = 1;
   public static final int CHECK_LOCATION_SETTING = 0x1000;
   /**
    * These intervals only describe the location request used for the settings check; no location
    * updates are requested here.
    */
   private static final int LOCATION_UPDATE_INTERVAL = 15000; //Unit: ms
   private static final int LOCATION_UPDATE_FASTEST_INTERVAL= 10000; //Unit: ms

   public static boolean IS_GPS_OPEN(final Activity activity)
   {
      LocationManager locationManager
              = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
      // Looks only at the GPS provider; a null LocationManager counts as off.
      return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
   }

   public static void GPS_TURN_ON(final Activity activity)
   {
      if (IS_GPS_OPEN(activity)) {
         return;
      }

      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
              == ConnectionResult.SUCCESS) {
         final SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
         LocationRequest locationRequest = LocationRequest.create();
         if (locationRequest != null) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
            locationRequest.setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            // The check runs asynchronously; listeners registered with the activity are removed
            // when it stops.
            final Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
               @Override
               public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                  // PASS.
               }
            });
            task.addOnFailureListener(activity, new OnFailureListener() {
               @Override
               public void onFailure(Exception e) {
                  // Turn on GPS
                  final int statusCode = ((ApiException) e).getStatusCode();
                  // Only RESOLUTION_REQUIRED leads to the dialog; other failures, and a failure to
                  // launch it, leave GPS off without any notice.
                  if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                     ResolvableApiException resolvable = (ResolvableApiException) e;
                     try {
                        // The user's choice arrives in the activity's onActivityResult with
                        // request code CHECK_LOCATION_SETTING.
                        resolvable.startResolutionForResult(activity, CHECK_LOCATION_SETTING);
                     } catch (IntentSender.SendIntentException sendEx) {
                        // ignore.
                     }
                  }
               }
            });
         }

      } else {
         // Open Location Setting
         Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         activity.startActivity(intent);
      }
   }
   /**
    * Returns true below Android 12, and on one device brand whose firmware skips the check.
    * Otherwise it returns true if either BLUETOOTH_SCAN or BLUETOOTH_CONNECT is granted.
    */
   public static boolean IS_BLUETOOTH_PERMISSION(final Activity activity)
   {
      // Hinova 的执行关闭了权限检查
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         if(!Build.BRAND.equals("Hinova")) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
         }
      }
      return true;
   }
   public static void BLUETOOTH_OPEN_PERMISSION(final Activity activity)
   {
      // Because either grant makes the check pass, both permissions are requested only when
      // neither is held; the result arrives under PERMISSION_REQUEST_BLUETOOTH.
      if (!IS_BLUETOOTH_PERMISSION(activity)) {
         String[] permissions = new String[2];
         permissions[0] = Manifest.permission.BLUETOOTH_SCAN;
         permissions[1] = Manifest.permission.BLUETOOTH_CONNECT;
         activity.requestPermissions(permissions, PERMISSION_REQUEST_BLUETOOTH);
      }
   }

   /**
    * Does nothing on devices without a vibrator. From Android 8, amplitude goes to
    * VibrationEffect.createOneShot, which accepts 1 to 255 or DEFAULT_AMPLITUDE. Older versions
    * ignore amplitude and only use the duration.
    */
   public static void TRIGGER_VIBRATE(final Activity activity, long milliseconds, int amplitude) {
      Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      if ( (v != null) && v.hasVibrator() ) {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, amplitude);
            v.vibrate(effect);
         }
         else {
            v.vibrate(milliseconds);
         }
      }
   }
}
