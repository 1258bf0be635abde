/*
 * Checks the runtime permissions the app needs before MainActivity starts. onCreate builds the
 * permission list for the running API level; if every permission is already granted, it starts
 * MainActivity and finishes without showing any layout. Otherwise it shows one icon per permission
 * and a grant button handled by GrantClickListener. When request 9001 returns, icons for granted
 * permissions scale in, and if every required permission is now held, ActivityRunnable(2) runs on
 * the main thread 700 ms later.
 */
package com.lormeria.sriapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.bridge.ActivityRunnable;
import app.bridge.GrantClickListener;

public class PermissionActivity extends AppCompatActivity {
    public static final int DEFAULT_REQUEST = 0;
    public Button grantButton;
    public ImageView cameraIcon, storageIcon, locationIcon, microphoneIcon, notificationIcon, bluetoothIcon;
    /**
     * Filled in onCreate and read again after the 9001 result, so both checks use the same list.
     */
    public String[] requiredPermissions;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 12 the list adds BLUETOOTH_CONNECT. From Android 13, READ_MEDIA_IMAGES
        // replaces READ_EXTERNAL_STORAGE and POST_NOTIFICATIONS is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requiredPermissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.BLUETOOTH_CONNECT
                };
            } else {
                requiredPermissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.BLUETOOTH_CONNECT
                };
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requiredPermissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS
                };
            } else {
                requiredPermissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.RECORD_AUDIO
                };
            }
        }

        // A single missing permission is enough to show the screen, and the loop stops at the
        // first one.
        boolean allPermissionsGranted = true;
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        if (allPermissionsGranted) {

            // finish and return come before setContentView, so on this path the layout is never
            // inflated and the icon fields stay null.
            startActivity(new Intent(
                    PermissionActivity.this,
                    MainActivity.class
            ));

            finish();
            return;
        }

        setContentView(R.layout.activity_permission);

        cameraIcon = findViewById(R.id.icCamera);
        storageIcon = findViewById(R.id.icStorage);
        locationIcon = findViewById(R.id.icLocation);
        microphoneIcon = findViewById(R.id.icMicrophone);
        notificationIcon = findViewById(R.id.icNotification);

        grantButton = findViewById(R.id.btnGrant);
        bluetoothIcon = findViewById(R.id.icBluetooth);

        // Icons are bound before the listener is set, because onRequestPermissionsResult uses them
        // once the result arrives.
        grantButton.setOnClickListener(new GrantClickListener(this));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        if (requestCode == 9001) {

            // Each call reveals its icon only if that permission is now granted; icons for denied
            // permissions stay as they were.
            showPermissionState(
                    Manifest.permission.CAMERA,
                    cameraIcon
            );

            // Storage uses the same API split as the list: READ_MEDIA_IMAGES from Android 13,
            // READ_EXTERNAL_STORAGE before that.
            showPermissionState(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? Manifest.permission.READ_MEDIA_IMAGES
                            : Manifest.permission.READ_EXTERNAL_STORAGE,
                    storageIcon
            );

            showPermissionState(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    locationIcon
            );

            showPermissionState(
                    Manifest.permission.RECORD_AUDIO,
                    microphoneIcon
            );

            showPermissionState(Manifest.permission.BLUETOOTH_CONNECT, bluetoothIcon);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                showPermissionState(Manifest.permission.POST_NOTIFICATIONS, notificationIcon);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                showPermissionState(Manifest.permission.BLUETOOTH_CONNECT, bluetoothIcon);
            }


            boolean allGranted = true;
            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // The main-looper handler runs ActivityRunnable(2) 700 ms later, which outlasts the
            // 300 ms icon animation started above.
            if (allGranted) {
                android.os.Handler handler
                        = new android.os.Handler(
                        android.os.Looper.getMainLooper()
                );


                handler.postDelayed(
                        new ActivityRunnable(2, this),
                        700
                );
            }
        }
    }


    /**
     * Shows the icon with a scale from 0 to 1 over 300 ms the first time its permission is found
     * granted. An icon that is already visible is left alone, so repeated results do not replay
     * the animation, and nothing here hides an icon.
     */
    public final void showPermissionState(String permission, ImageView imageView) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            if (imageView.getVisibility() != View.VISIBLE) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setScaleX(0f);
                imageView.setScaleY(0f);

                imageView.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(300)
                        .start();
            }
        }
    }
}
