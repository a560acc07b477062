/*
 * Lets the page's JavaScript list the bonded Bluetooth devices, print on one of them and take the
 * visit photo, and answers every print call with a small JSON string whose ok field says whether
 * it worked. Print calls first turn text or a receipt JSON into ESC/POS bytes with EscPosEncoder.
 * enviar then checks the adapter, the runtime permission and the pairing, in that order, before it
 * writes the bytes over an RFCOMM socket. Photo calls go straight to the CameraUploadHelper set
 * through setCameraHelper.
 */
package br.com.evvivia.motorista;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.util.UUID;

/** The page's window.Android: printing on a paired Bluetooth ESC/POS printer, and the visit photo. */
public class BluetoothPrinterBridge {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request code passed to requestPermissions when asking for BLUETOOTH_CONNECT.
     */
    private static final int REQ_BLUETOOTH = 2402;

    private final MainActivity activity;
    /**
     * Set after construction, and the three photo methods dereference it, so it must be set before
     * the page calls them.
     */
    private CameraUploadHelper cameraHelper;

    public BluetoothPrinterBridge(final MainActivity activity) {
        this.activity = activity;
    }

    public void setCameraHelper(final CameraUploadHelper cameraHelper) {
        this.cameraHelper = cameraHelper;
    }

    /**
     * Builds the failure answer; for example, falha("Cupom invalido") gives
     * {"ok":false,"msg":"Cupom invalido"}. quote escapes quotes and control characters, so any
     * message stays valid JSON, and CameraUploadHelper uses it for its callbacks too.
     */
    static String falha(final String msg) {
        return "{\"ok\":false,\"msg\":" + JSONObject.quote(msg) + "}";
    }

    @JavascriptInterface
    public void takePhoto(final String idItem, final String callback) {
        cameraHelper.takePhoto(idItem, callback);
    }

    @JavascriptInterface
    public String getCapturedPhoto(final String idItem) {
        return cameraHelper.getCapturedPhoto(idItem);
    }

    @JavascriptInterface
    public void clearCapturedPhoto(final String idItem) {
        cameraHelper.clearCapturedPhoto(idItem);
    }

    @JavascriptInterface
    public String listPrinters() {
        final JSONArray impressoras = new JSONArray();
        final BluetoothAdapter adapter = getAdapter();
        // If the adapter is missing or off, or the permission is not yet granted, the page gets an
        // empty array rather than an error; a missing grant also triggers the request dialog.
        if (adapter == null || !adapter.isEnabled() || !ensureBluetoothPermission()) {
            return impressoras.toString();
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                impressoras.put(new JSONObject().put("name", device.getName()).put("address", device.getAddress()));
            }
        } catch (Exception ignored) {}
        return impressoras.toString();
    }

    @JavascriptInterface
    public String printText(final String address, final String text) {
        try {
            return enviar(address, EscPosEncoder.fromPlainText(text));
        } catch (Exception e) {
            return falha("Texto invalido para impressao");
        }
    }

    @JavascriptInterface
    public String printCupom(final String address, final String json) {
        try {
            return enviar(address, EscPosEncoder.fromCupomJson(json));
        } catch (Exception e) {
            return falha("Cupom invalido");
        }
    }

    private String enviar(final String address, final byte[] dados) {
        final BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return falha("Bluetooth desligado ou indisponivel");
        }
        if (!ensureBluetoothPermission()) {
            return falha("Permita o uso do Bluetooth e tente novamente");
        }
        BluetoothDevice impressora = null;
        // Only bonded devices are searched, and addresses are compared without case, so an
        // unpaired address such as AA:BB:CC:DD:EE:FF ends as Impressora nao pareada.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                impressora = device;
            }
        }
        if (impressora == null) {
            return falha("Impressora nao pareada");
        }
        // try-with-resources closes the socket once the bytes are flushed or the write fails, so
        // each print opens and closes its own connection; on failure the exception text is passed
        // to the page.
        try (BluetoothSocket socket = impressora.createRfcommSocketToServiceRecord(SPP_UUID)) {
            socket.connect();
            final OutputStream out = socket.getOutputStream();
            out.write(dados);
            out.flush();
            return "{\"ok\":true}";
        } catch (Exception e) {
            return falha("Falha ao imprimir: " + e.getMessage());
        }
    }

    private BluetoothAdapter getAdapter() {
        final BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private boolean ensureBluetoothPermission() {
        // Below Android 12 no runtime grant is needed. Otherwise a missing grant posts the request
        // to the UI thread, because JavascriptInterface calls arrive on another thread, and
        // returns false at once, so the current call fails and the page must try again after the
        // user answers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQ_BLUETOOTH));
        return false;
    }
}
