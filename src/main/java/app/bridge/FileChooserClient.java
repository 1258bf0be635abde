/*
 * Chrome client for the main WebView that answers page requests for device resources and file
 * inputs. Permission requests are granted in full only to https pages from a fixed host list and
 * denied otherwise. For file inputs it stores the page's callback on the activity, then chooses by
 * accept types. Image-only inputs get a chooser with the gallery plus camera capture into a file
 * whose URI is kept in pendingCameraUri. PDF and all other inputs go to openFileChooser with a
 * MIME filter. The picker is started with request code 1001, so the activity's result handling
 * must answer filePathCallback.
 */
package app.bridge;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lormeria.sriapp.MainActivity;

import java.io.File;
import java.io.IOException;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Camera and microphone go only to the app's own pages (start-up, LAN and retry addresses).
        Uri origin = request.getOrigin();
        String host = origin.getHost();
        // Both the scheme and the exact host must match, so plain http or any other host is
        // denied. On a match, every requested resource is granted at once.
        if ("https".equals(origin.getScheme()) && ("webapp.example".equals(host)
                || "portal.example".equals(host) || "10.32.2.5".equals(host))) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Only one callback is kept. An earlier one is sent null, which WebView treats as a
        // cancelled chooser, before it is replaced.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        boolean multi = (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        boolean isImage = false;
        boolean isPdf = false;
        for (String type : acceptTypes) {
            if (type != null) {
                if (type.contains("image")) isImage = true;
                if (type.contains("pdf")) isPdf = true;
            }
        }
        if (isImage && !isPdf) {
            int sdk = Build.VERSION.SDK_INT;
            boolean noCam = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED;
            // The media permission checked depends on the API level: READ_MEDIA_IMAGES from API 33
            // (TIRAMISU) on, READ_EXTERNAL_STORAGE before that.
            boolean noMedia = (sdk >= Build.VERSION_CODES.TIRAMISU)
                    ? ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

            // If either permission is missing, both are requested with code 1002 and the method
            // returns true without launching a picker. filePathCallback stays set on the activity.
            if (noCam || noMedia) {
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, 1002);
                } else {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1002);
                }
                return true;
            }
            Intent cameraIntent = null;
            try {
                // If createImageFile throws an IOException, cameraIntent stays null and the
                // chooser offers only the gallery.
                File photoFile = activity.createImageFile();
                // The authority is the package name plus ".provider", which has to match a
                // FileProvider declared for the app for getUriForFile to succeed.
                activity.pendingCameraUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".provider", photoFile);
                cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.pendingCameraUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException ignored) {
                // Fallback to gallery
            }

            Intent galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");
            // Multiple selection follows the mode the page requested.
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // The gallery intent is the chooser's main target, and the camera capture is added as
            // an extra initial option when one was built.
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
            activity.startActivityForResult(chooser, 1001);
            return true;
        }
        if (isPdf) {
            // This branch also covers inputs that accept both images and PDFs.
            MainActivity.openFileChooser(activity, "application/pdf", multi);
            return true;
        }
        MainActivity.openFileChooser(activity, "*/*", multi);
        return true;
    }
}
