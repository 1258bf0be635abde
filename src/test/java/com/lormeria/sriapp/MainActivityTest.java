/*
 * Robolectric tests of MainActivity as a WebView shell. They check which address it loads for the
 * current network and the JavaScript bridges it installs. They also cover its client handling of
 * page errors, SSL, permissions and file choosers, plus downloads, back navigation and focus on
 * resume. network fakes the device address by statically mocking NetworkInterface and fakes
 * connectivity through the shadow ConnectivityManager. It must run before open, since the activity
 * reads both while starting. The static mock is closed after each test.
 */
package com.lormeria.sriapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.bridge.JsDeviceBridge;
import app.bridge.WifiJsBridge;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * LAN_URL is expected on a private address with a network up; OFFLINE_URL, a bundled asset, is
     * expected when no network is up.
     */
    static final String LAN_URL = "https://10.32.2.5";
    static final String OFFLINE_URL = "file:///android_asset/offline.html";

    /**
     * The application context, used to reach system services and the content resolver that the
     * tests configure.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Mockito static mocks are tied to the creating thread, and only one may be active per class.
     * This one is therefore closed before a new one is made and after each test.
     */
    MockedStatic<NetworkInterface> interfaces;

    @After
    public void closeMocks() {
        // The isClosed check skips a mock that network has already closed.
        if (interfaces != null && !interfaces.isClosed()) interfaces.close();
    }

    /* This device's address as MainActivity reads it, and whether a network is up. */
    void network(String ip, boolean connected) throws Exception {
        // Closing first lets a test call network a second time to switch addresses or connectivity
        // in the middle of a test.
        closeMocks();
        NetworkInterface nic = mock(NetworkInterface.class);
        InetAddress address = InetAddress.getByName(ip);
        // ThenAnswer builds a fresh Enumeration per call, because an Enumeration can be walked
        // only once and the activity may read the interfaces repeatedly.
        when(nic.getInetAddresses()).thenAnswer(i -> Collections.enumeration(List.of(address)));
        interfaces = mockStatic(NetworkInterface.class);
        interfaces.when(NetworkInterface::getNetworkInterfaces).thenAnswer(i -> Collections.enumeration(List.of(nic)));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Capabilities without a transport read as no usable network; adding Wi-Fi marks the
        // device connected.
        if (connected) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void openSetsUpTheShellAndLoadsTheLanAddressOnAPrivateNetwork() throws Exception {
        network("10.1.2.3", true);
        MainActivity activity = open();
        ShadowWebView web = shadowOf(activity.webView);

        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(web.getJavascriptInterface("Android") instanceof WifiJsBridge);
        assertTrue(web.getJavascriptInterface("DeviceInfo") instanceof JsDeviceBridge);
        assertTrue(web.getJavascriptInterface("NativeScanner") != null);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(ShadowToast.showedToast("IP: 10.1.2.3\nMode: Datacenter (LAN)"));
        assertEquals(LAN_URL, web.getLastLoadedUrl());
    }

    @Test
    public void openLoadsTheInternetAddressOnAPublicNetworkAndTheOfflinePageWithout() throws Exception {
        network("203.0.113.7", true);
        assertEquals("https://webapp.example", shadowOf(open().webView).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("IP: 203.0.113.7\nMode: Internet"));

        network("10.1.2.3", false);
        assertEquals(OFFLINE_URL, shadowOf(open().webView).getLastLoadedUrl());
    }

    @Test
    public void retryReloadsByNetworkStateAndWifiButtonsReachSettingsAndThePage() throws Exception {
        network("10.1.2.3", false);
        MainActivity activity = open();
        WifiJsBridge bridge = (WifiJsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");

        // Loading a blank page first makes the offline page's reload show up again as the last
        // loaded URL.
        activity.webView.loadUrl("about:blank");
        // With no network, retryConnection only toasts and reloads the offline page. Once
        // connected it loads by address, here LAN_URL.
        bridge.retryConnection();
        assertEquals("Still offline", ShadowToast.getTextOfLatestToast());
        assertEquals(OFFLINE_URL, shadowOf(activity.webView).getLastLoadedUrl());

        network("10.1.2.3", true);
        bridge.retryConnection();
        assertEquals(LAN_URL, shadowOf(activity.webView).getLastLoadedUrl());

        bridge.openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        connectWifi("Plant Floor");
        // CheckWifiStatus hands the current SSID to the page as a javascript: call to
        // updateWifiInfo, with the SSID quoted as a string literal.
        bridge.checkWifiStatus();
        assertEquals("javascript:updateWifiInfo(\"Plant Floor\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /**
     * Turns Wi-Fi on in the shadow WifiManager and reports the given SSID as the current
     * connection.
     */
    static void connectWifi(String ssid) {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void mainFrameErrorShowsTheErrorPageWithTheWifiName() throws Exception {
        network("203.0.113.7", true);
        MainActivity activity = open();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceRequest request = mock(WebResourceRequest.class);
        // Only main-frame failures switch pages. The test passes no error object, so the client
        // has to decide from the request alone.
        when(request.isForMainFrame()).thenReturn(true);

        client.onReceivedError(activity.webView, request, null);
        assertEquals("file:///android_asset/no-internet.html", shadowOf(activity.webView).getLastLoadedUrl());

        connectWifi("Plant Floor");
        // When the no-internet page finishes loading, the client fills in the Wi-Fi name through
        // setWifiName.
        client.onPageFinished(activity.webView, "file:///android_asset/no-internet.html");
        assertEquals("setWifiName(\"Plant Floor\")", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void sslErrorsAreCancelledOnPrivateAndPublicNetworks() throws Exception {
        network("192.168.4.20", true);
        MainActivity activity = open();
        SslErrorHandler handler = mock(SslErrorHandler.class);
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, handler, null);
        // On a private network the handler is cancelled and never told to proceed.
        verify(handler, never()).proceed();
        verify(handler).cancel();

        network("203.0.113.7", true);
        // A fresh handler mock isolates the public-network call, so cancel is verified for that
        // call alone.
        handler = mock(SslErrorHandler.class);
        shadowOf(activity.webView).getWebViewClient().onReceivedSslError(activity.webView, handler, null);
        verify(handler).cancel();
    }

    @Test
    public void deviceInfoTellsIndustrialDevicesApart() throws Exception {
        network("203.0.113.7", true);
        // ANDROID_ID in secure settings becomes the device id the bridge reports.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        ShadowBuild.setManufacturer("Pixel Maker");
        ShadowBuild.setModel("P9");
        JsDeviceBridge device = (JsDeviceBridge) shadowOf(open().webView).getJavascriptInterface("DeviceInfo");

        assertEquals("Pixel Maker", device.getManufacturer());
        assertEquals("P9", device.getModel());
        assertEquals("device-42", device.getDeviceId());
        assertEquals("CONSUMER", device.getDeviceCategory());
        // Changing the manufacturer after the bridge exists still changes the result, so the
        // bridge reads Build on each call rather than once.
        ShadowBuild.setManufacturer("Honeywell");
        assertTrue(device.isIndustrialDevice());
        assertEquals("INDUSTRIAL", device.getDeviceCategory());
    }

    /**
     * A mocked page request for video capture from the given origin.
     */
    static PermissionRequest cameraRequestFrom(String origin) {
        PermissionRequest request = mock(PermissionRequest.class);
        when(request.getOrigin()).thenReturn(Uri.parse(origin));
        when(request.getResources()).thenReturn(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        return request;
    }

    @Test
    public void cameraAndMicrophoneGoOnlyToTheAppsOwnPages() throws Exception {
        network("203.0.113.7", true);
        WebChromeClient chrome = shadowOf(open().webView).getWebChromeClient();

        PermissionRequest own = cameraRequestFrom("https://webapp.example/");
        chrome.onPermissionRequest(own);
        // The grant carries exactly the resources that were requested.
        verify(own).grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});

        PermissionRequest other = cameraRequestFrom("https://elsewhere.example/");
        chrome.onPermissionRequest(other);
        // A foreign origin is denied and granted nothing.
        verify(other, never()).grant(any());
        verify(other).deny();
    }

    /**
     * Records both the value and whether the callback ran, since a null value also stands for a
     * cancelled pick.
     */
    static class Picked implements ValueCallback<Uri[]> {
        Uri[] value;
        boolean called;

        @Override
        public void onReceiveValue(Uri[] value) {
            this.value = value;
            called = true;
        }
    }

    /**
     * Mode 0 is the single-file mode; MODE_OPEN_MULTIPLE is passed where several files may be
     * picked.
     */
    static WebChromeClient.FileChooserParams accepting(String type, int mode) {
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.getAcceptTypes()).thenReturn(new String[]{type});
        when(params.getMode()).thenReturn(mode);
        return params;
    }

    @Test
    public void imageUploadAsksForCameraAndMediaFirstThenOffersGalleryAndCamera() throws Exception {
        network("203.0.113.7", true);
        MainActivity activity = open();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Picked picked = new Picked();

        // Without camera and media permissions no chooser is shown yet. Both permissions are
        // requested under code 1002, while returning true still claims the callback.
        assertTrue(chrome.onShowFileChooser(activity.webView, picked, accepting("image/*", 0)));
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // After the grant, a second request first answers the callback left pending by the first
        // one, then opens a chooser.
        chrome.onShowFileChooser(activity.webView, picked, accepting("image/*", 0));
        assertTrue("the earlier request is answered", picked.called);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's main intent is the image gallery and its first extra choice is camera
        // capture. The capture's output URI comes from the app's file provider authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", gallery.getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lormeria.sriapp.provider", photo.getAuthority());

        // Clearing the flag shows that the next value comes from the chooser result.
        picked.called = false;
        // RESULT_OK with no data intent is read as a camera capture, so the prepared photo URI is
        // returned.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals("the camera photo is handed back", new Uri[]{photo}, picked.value);
    }

    @Test
    public void pdfUploadOpensThePickerAndHandsBackOneSeveralOrNone() throws Exception {
        network("203.0.113.7", true);
        MainActivity activity = open();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.pdf");

        Picked single = new Picked();
        // An accept list naming PDF narrows the picker to application/pdf, and a single pick
        // returns the intent's data URI.
        chrome.onShowFileChooser(activity.webView, single, accepting(".pdf,application/pdf", 0));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, single.value);

        Picked several = new Picked();
        chrome.onShowFileChooser(activity.webView, several,
                accepting("text/csv", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{a, b}, several.value);

        Picked cancelled = new Picked();
        chrome.onShowFileChooser(activity.webView, cancelled, accepting("application/pdf", 0));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the callback, with a null value.
        assertTrue(cancelled.called);
        assertNull(cancelled.value);
    }

    @Test
    public void downloadIsQueuedWithCookieAndUserAgentUnderItsFileName() throws Exception {
        network("203.0.113.7", true);
        MainActivity activity = open();
        String url = "https://webapp.example/files/report.pdf";
        // The cookie stored for this URL has to travel with the download request.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The file name comes from the Content-Disposition value. The user agent and cookie go
        // into the request headers, and the file is saved in the public Downloads directory under
        // that name.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                url, "TestAgent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 100);

        DownloadManager dm = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent TestAgent/1"));
        assertTrue(request.getRequestHeaders().toString().contains("Cookie session=abc"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageElseAsksAndExits() throws Exception {
        network("203.0.113.7", true);
        MainActivity activity = open();
        shadowOf(activity.webView).setCanGoBack(true);
        // With history available, back calls goBack once and shows no dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // At the first page, back asks first; the activity keeps running until Yes is clicked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the Yes button queued before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeGivesTheWebViewItsFocusBack() throws Exception {
        network("203.0.113.7", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = spy(activity.webView);
        // The spy is put into the activity's field so that later focus calls can be verified on
        // it.
        activity.webView = webView;

        controller.pause().resume();
        // The focus request is posted during resume rather than made inside it, so it appears only
        // after the main looper idles.
        verify(webView, never()).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        verify(webView).requestFocus();
    }
}
