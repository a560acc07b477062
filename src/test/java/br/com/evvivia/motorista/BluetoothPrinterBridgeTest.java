/*
 * Checks under Robolectric that the bridge the page sees as Android lists the bonded devices and
 * writes exactly the encoder's bytes to the printer socket. It also checks that each failure case
 * gives its own message. Every test starts a fresh MainActivity with two bonded devices, Termica
 * at PRINTER and Outra, on an enabled adapter.
 */
package br.com.evvivia.motorista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterBridgeTest {

    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Written with single quotes, which the org.json parser accepts; the second item has no qtd or
     * unit.
     */
    private static final String CUPOM = "{'titulo':'LOJA','linhas':['Ana'],'itens':[{'desc':'Agua','qtd':'2','unit':'1,50',"
            + "'total':'3,00'},{'desc':'Pao','total':'0,80'}],'extras':['Pix'],'total':'3,80','rodape':['Obrigado']}";

    {
        // Instance initializers and field initializers run in source order, so the grant is in
        // place before the activity below is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private final MainActivity activity = MainActivityTest.start().get();
    private final BluetoothPrinterBridge android =
            (BluetoothPrinterBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Android");
    private final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    private final BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);

    {
        final BluetoothDevice outra = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(printer).setName("Termica");
        shadowOf(outra).setName("Outra");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, outra)));
        shadowOf(adapter).setEnabled(true);
    }

    /** What one print call, answered ok, wrote to the printer's socket. */
    private byte[] impresso(final Supplier<String> print) throws Exception {
        ShadowBluetoothDevice.reset();
        assertEquals("{\"ok\":true}", print.get());
        // Reads back the bytes held in the shadow socket's output sink, sizing the buffer by
        // available().
        final InputStream socket = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        final byte[] bytes = new byte[socket.available()];
        socket.read(bytes);
        return bytes;
    }

    @Test
    public void listsPairedPrintersAndPrintsEscPosBytes() throws Exception {
        final String impressoras = android.listPrinters();
        assertEquals(2, new JSONArray(impressoras).length());
        // These contains checks rely on each object keeping the name-then-address order in which
        // listPrinters puts the keys.
        assertTrue(impressoras.contains("{\"name\":\"Termica\",\"address\":\"" + PRINTER + "\"}"));
        assertTrue(impressoras.contains("{\"name\":\"Outra\",\"address\":\"66:77:88:99:AA:BB\"}"));

        assertArrayEquals(EscPosEncoder.fromPlainText("Entrega 12"), impresso(() -> android.printText(PRINTER, "Entrega 12")));
        assertArrayEquals(EscPosEncoder.fromCupomJson(CUPOM), impresso(() -> android.printCupom(PRINTER, CUPOM)));
    }

    @Test
    public void printFailuresAnswerNotOk() {
        // A truncated JSON array makes the encoder throw, which is answered as Cupom invalido
        // while Bluetooth is still fine.
        assertEquals("{\"ok\":false,\"msg\":\"Cupom invalido\"}", android.printCupom(PRINTER, "{\"itens\":[1"));
        assertEquals("{\"ok\":false,\"msg\":\"Impressora nao pareada\"}", android.printText("AA:BB:CC:DD:EE:FF", "x"));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // This failure shows the test runs on Android 12 or later, where BLUETOOTH_CONNECT is
        // checked, and the next assert shows the bridge asked for it.
        assertEquals("{\"ok\":false,\"msg\":\"Permita o uso do Bluetooth e tente novamente\"}", android.printText(PRINTER, "x"));
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The permission is still denied here, yet the message is the Bluetooth one, because
        // enviar checks the adapter before the permission.
        shadowOf(adapter).setEnabled(false);
        assertEquals("{\"ok\":false,\"msg\":\"Bluetooth desligado ou indisponivel\"}", android.printText(PRINTER, "x"));
    }
}
