/*
 * Runs the camera app to photograph a visit item, then keeps the picture as base64 text, keyed by
 * the item id, until the page reads or clears it. takePhoto prepares a temporary file in the cache
 * and records the item, the callback name and the file as the one pending capture. onFotoTirada
 * uses that pending state when the camera returns and reports to the page by evaluating
 * callbackName(json) in the WebView. Only one capture can be pending at a time, so a second
 * takePhoto before the result replaces the first one's item and callback.
 */
package br.com.evvivia.motorista;

import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Takes the visit photo with the camera app and keeps it, as base64, for the page to read. */
public class CameraUploadHelper {

    private static final String CALLBACK_PADRAO = "onEvviviaCameraCapture";

    private final MainActivity activity;
    private final ActivityResultLauncher<Uri> cameraLauncher;
    /**
     * A concurrent map, because the page reads it from the JavaScript bridge thread while results
     * are stored on the main thread.
     */
    private final Map<String, String> fotos = new ConcurrentHashMap<>();
    private String pendingIdItem;
    private String pendingCallback;
    private File pendingFile;

    public CameraUploadHelper(final MainActivity activity) {
        this.activity = activity;
        // AndroidX requires registering before the activity is started, so this helper must be
        // built while the activity is being created.
        this.cameraLauncher = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onFotoTirada);
    }

    public void takePhoto(final String idItem, final String callback) {
        activity.runOnUiThread(() -> {
            final String fn = callback == null || callback.isEmpty() ? CALLBACK_PADRAO : callback;
            if (!activity.ensureCameraPermission()) {
                chamarPagina(fn, BluetoothPrinterBridge.falha("Permita o uso da camera e tente novamente"));
                return;
            }
            try {
                final File dir = new File(activity.getCacheDir(), "fotos");
                dir.mkdirs();
                final File file = File.createTempFile("visita_", ".jpg", dir);
                // The camera app writes its picture into this content URI, which points at the
                // temp file just created.
                final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                pendingIdItem = idItem;
                pendingCallback = fn;
                pendingFile = file;
                cameraLauncher.launch(uri);
            } catch (Exception e) {
                chamarPagina(fn, BluetoothPrinterBridge.falha("Nao foi possivel abrir a camera"));
            }
        });
    }

    private void onFotoTirada(final Boolean ok) {
        final File file = pendingFile;
        // Cleared first, so a result arriving with nothing pending returns without calling the
        // page.
        pendingFile = null;
        if (file == null) {
            return;
        }
        try {
            if (ok == null || !ok) {
                chamarPagina(pendingCallback, BluetoothPrinterBridge.falha("Foto cancelada"));
                return;
            }
            // Reads the whole file into one buffer sized by its length; the finally below deletes
            // the temp file whether the photo was stored, cancelled or unreadable.
            final byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            fotos.put(pendingIdItem, Base64.encodeToString(bytes, Base64.NO_WRAP));
            chamarPagina(pendingCallback, "{\"ok\":true,\"intIdItem\":" + JSONObject.quote(pendingIdItem) + "}");
        } catch (Exception e) {
            chamarPagina(pendingCallback, BluetoothPrinterBridge.falha("Nao foi possivel ler a foto"));
        } finally {
            file.delete();
        }
    }

    private void chamarPagina(final String fn, final String payload) {
        // The payload is a JSON literal, so a success for item 7 runs as
        // onEvviviaCameraCapture({"ok":true,"intIdItem":"7"});.
        activity.getBridge().getWebView().evaluateJavascript(fn + "(" + payload + ");", null);
    }

    public String getCapturedPhoto(final String idItem) {
        final String foto = fotos.get(idItem);
        // An item with no photo, or one already cleared, reads as an empty string, never null.
        return foto == null ? "" : foto;
    }

    public void clearCapturedPhoto(final String idItem) {
        fotos.remove(idItem);
    }
}
