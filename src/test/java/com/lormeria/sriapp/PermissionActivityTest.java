/*
 * Robolectric tests for the permission screen the app launches into. When started through the
 * manifest's launcher intent, it shows a Grant button and one icon per permission. Pressing the
 * button asks for all six permissions in ALL under request code 9001. Each icon appears only once
 * the app actually holds that permission. MainActivity opens, and this screen finishes, only once
 * all permissions are held: at once if they already are, otherwise 700 ms after the answer that
 * completes the set.
 */
package com.lormeria.sriapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * Order matters: the request test compares the requested array element by element, so this
     * must list permissions in the order the activity asks for them.
     */
    static final String[] ALL = {
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Tests grant permissions through this application's shadow, and the activity then sees them
     * as held.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /* Starts the app as Android does: the manifest's launcher intent. */
    Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so any checks run on start
        // are done before it is returned; asSubclass fails the test if the launcher class is not
        // an Activity.
        return Robolectric.buildActivity(launcherClass, launcher).setup().get();
    }

    static void assertStartedMainAndFinished(Activity activity) {
        // Reads the first intent the activity started; if none was started this is null and the
        // next line throws, failing the test.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherStartShowsTheGrantScreenWhilePermissionsAreMissing() throws Exception {
        PermissionActivity activity = (PermissionActivity) launch();

        assertEquals(View.VISIBLE, activity.grantButton.getVisibility());
        assertEquals("Grant", activity.grantButton.getText().toString());
        assertEquals(View.INVISIBLE, activity.cameraIcon.getVisibility());
        // Nothing is requested at launch; the permission request happens only when the button is
        // pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void allPermissionsGrantedStartsMainAtOnce() throws Exception {
        // Granting before launch lets the activity hand over straight away, without any request or
        // answer.
        shadowOf(app).grantPermissions(ALL);
        assertStartedMainAndFinished(launch());
    }

    @Test
    public void grantButtonAsksForRequiredPermissionsWith9001() throws Exception {
        PermissionActivity activity = (PermissionActivity) launch();
        activity.grantButton.performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9001, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
    }

    @Test
    public void answerShowsGrantedIconsAndStartsMainOnlyWhenAllAreGranted() throws Exception {
        PermissionActivity activity = (PermissionActivity) launch();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // An all-zero results array reports every entry as PERMISSION_GRANTED, yet only the camera
        // and microphone icons show below, so the icons follow what the app really holds rather
        // than this array.
        activity.onRequestPermissionsResult(9001, ALL, new int[ALL.length]);
        // Idling the full 700 ms shows that no delayed start is queued while permissions are still
        // missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        assertEquals(View.VISIBLE, activity.cameraIcon.getVisibility());
        assertEquals(View.VISIBLE, activity.microphoneIcon.getVisibility());
        assertEquals(View.INVISIBLE, activity.locationIcon.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(app).grantPermissions(ALL);
        activity.onRequestPermissionsResult(9001, ALL, new int[ALL.length]);
        // Icons update as soon as the answer arrives; only the start of MainActivity waits.
        assertEquals(View.VISIBLE, activity.bluetoothIcon.getVisibility());
        // Idling 699 ms and then 1 ms pins the delay at exactly 700 ms after the completing
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertStartedMainAndFinished(activity);
    }
}
