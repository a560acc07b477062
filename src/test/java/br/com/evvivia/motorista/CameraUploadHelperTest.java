/*
 * Drives a whole capture under Robolectric: the bridge starts the camera intent, the test writes
 * bytes where the camera app would, and then it delivers the result and checks the page callback
 * and the stored base64. It also checks that a cancelled capture and a refused camera permission
 * both call the page back with ok false.
 */
package br.com.evvivia.motorista;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraUploadHelperTest {

    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private final MainActivity activity = MainActivityTest.start().get();
    private final WebView webView = activity.getBridge().getWebView();
    private final BluetoothPrinterBridge android = (BluetoothPrinterBridge) shadowOf(webView).getJavascriptInterface("Android");

    @Test
    public void takePhotoKeepsEachItemsPhotoForThePage() throws Exception {
        for (String idItem : new String[]{"7", "8"}) {
            // An empty callback name makes the helper answer through onEvviviaCameraCapture.
            android.takePhoto(idItem, "");
            final Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            // Five bytes whose middle one is the id's digit, so the photos for 7 and 8 differ.
            final byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) idItem.charAt(0), (byte) 0xFF, (byte) 0xD9};
            // Writes through the content resolver to the URI the helper put in EXTRA_OUTPUT, so
            // the bytes land in its temp file.
            try (OutputStream out = activity.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                out.write(jpeg);
            }
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            assertEquals("onEvviviaCameraCapture({\"ok\":true,\"intIdItem\":\"" + idItem + "\"});",
                    shadowOf(webView).getLastEvaluatedJavascript());
            assertEquals(Base64.encodeToString(jpeg, Base64.NO_WRAP), android.getCapturedPhoto(idItem));
        }
        // Clearing 7 leaves 8 stored, and 7 then reads as empty.
        android.clearCapturedPhoto("7");
        assertEquals("", android.getCapturedPhoto("7"));
    }

    @Test
    public void cancelledCameraAndRefusedPermissionCallBackNotOk() {
        android.takePhoto("7", "fotoTirada");
        // RESULT_CANCELED gives the TakePicture contract false, so nothing is stored and the named
        // callback gets Foto cancelada.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("fotoTirada({\"ok\":false,\"msg\":\"Foto cancelada\"});", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("", android.getCapturedPhoto("7"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the camera refused no intent starts, and the default callback runs at once.
        android.takePhoto("7", "");
        assertEquals("onEvviviaCameraCapture({\"ok\":false,\"msg\":\"Permita o uso da camera e tente novamente\"});",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
