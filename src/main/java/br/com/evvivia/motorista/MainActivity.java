/*
 * Main screen of a Capacitor app that shows the web UI in a WebView and connects it to native
 * code. onCreate enables cookies, asks for camera permission and registers a
 * BluetoothPrinterBridge, given the shared CameraUploadHelper, as the JavaScript object "Android".
 * It then adjusts WebView settings, tags the user agent and starts a repeating task that injects a
 * camera script into the page. The script opens the camera through that object and uploads the
 * captured photo. Cookies are flushed on pause and stop, and the injection loop is cancelled on
 * destroy.
 */
package br.com.evvivia.motorista;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final int REQ_CAMERA = 2401;
    /**
     * The leading space lets it be appended directly; the contains check in onCreate keeps it from
     * being added twice.
     */
    private static final String APP_USER_AGENT_TOKEN = " EvviviaApp/1.0";

    private final CameraUploadHelper cameraHelper = new CameraUploadHelper(this);
    /**
     * Bound to the main looper so the injections run on the UI thread, where WebView calls must be
     * made.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Re-injects the camera shim periodically so it survives page navigations.
    private final Runnable cameraShimInjector = new Runnable() {
        @Override
        public void run() {
            injetarShimCameraNativa();
            // Reschedules itself after every run, so the loop continues until onDestroy removes
            // it.
            mainHandler.postDelayed(this, 2500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        ensureCameraPermission();

        // Without a WebView, onCreate returns here, so no bridge is registered and the injection
        // loop never starts.
        final WebView webView = getBridge().getWebView();
        if (webView == null) {
            return;
        }
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        final BluetoothPrinterBridge bridge = new BluetoothPrinterBridge(this);
        bridge.setCameraHelper(cameraHelper);
        // The script checks for window.Android, so this name and the script must stay in step.
        webView.addJavascriptInterface(bridge, "Android");

        final WebSettings settings = webView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        final String currentUa = settings.getUserAgentString();
        // A null user agent is left unchanged, and one that already carries the token is not
        // extended again.
        if (currentUa != null && !currentUa.contains("EvviviaApp/")) {
            settings.setUserAgentString(currentUa + APP_USER_AGENT_TOKEN);
        }

        // First injection 1500 ms after onCreate, then every 2500 ms.
        mainHandler.postDelayed(cameraShimInjector, 1500);
    }

    /**
     * Any exception is swallowed here, so the Runnable still reaches its postDelayed call and the
     * loop keeps running.
     */
    private void injetarShimCameraNativa() {
        try {
            final WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null) {
                return;
            }

            // Self-invoking script that does nothing if window.Android has no takePhoto function.
            // Otherwise it assigns a base64-to-Blob helper that strips a data-URL prefix, a
            // capture callback with an alias, and an opener that ignores empty or "0" ids and
            // calls takePhoto(id, ''). The callback parses a string payload and reads the photo
            // with getCapturedPhoto, then clears it. It POSTs the photo both as a file and as
            // base64, sending credentials. It rewrites returned URLs that carry an n= parameter
            // onto the current origin, and treats an HTML error body as an expired session.
            final String js =
                "(function(){"
                + "if(!window.Android||typeof window.Android.takePhoto!=='function'){return;}"
                + "window.evviviaBase64ParaBlob=function(base64,mime){"
                + "mime=mime||'image/jpeg';"
                + "var pure=String(base64||'');"
                + "var idx=pure.indexOf(',');"
                + "if(pure.indexOf('data:')===0&&idx>=0){pure=pure.substring(idx+1);}"
                + "var binary=atob(pure);"
                + "var len=binary.length;"
                + "var bytes=new Uint8Array(len);"
                + "for(var i=0;i<len;i++){bytes[i]=binary.charCodeAt(i);}"
                + "return new Blob([bytes],{type:mime});"
                + "};"
                + "window.onEvviviaCameraCapture=function(payload){"
                + "try{if(typeof payload==='string'){payload=JSON.parse(payload);}}catch(e){payload=null;}"
                + "if(!payload||!payload.ok){"
                + "var msg=(payload&&payload.msg)?payload.msg:'Falha ao capturar foto';"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista(msg,'danger');}else{alert(msg);}"
                + "return;"
                + "}"
                + "var idItem=String(payload.intIdItem||'');"
                + "if(!idItem){return;}"
                + "var base64='';"
                + "try{"
                + "base64=window.Android.getCapturedPhoto(idItem)||'';"
                + "if(window.Android.clearCapturedPhoto){window.Android.clearCapturedPhoto(idItem);}"
                + "}catch(e){}"
                + "if(!base64){"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Nao foi possivel ler a foto','danger');}"
                + "return;"
                + "}"
                + "var blob=window.evviviaBase64ParaBlob(base64,'image/jpeg');"
                + "if(!blob||!blob.size){"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Foto invalida','danger');}"
                + "return;"
                + "}"
                + "var formData=new FormData();"
                + "formData.append('intIdItem',idItem);"
                + "formData.append('fotoVisita',blob,'visita_'+idItem+'.jpg');"
                + "formData.append('fotoVisitaBase64',base64);"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Enviando foto...','warning');}"
                + "if(!window.jQuery){alert('jQuery indisponivel');return;}"
                + "window.jQuery.ajax({"
                + "url:'../tratamento/tratar.folha.rota.item.foto.salvar.php',"
                + "type:'POST',"
                + "data:formData,"
                + "processData:false,"
                + "contentType:false,"
                + "dataType:'json',"
                + "xhrFields:{withCredentials:true},"
                + "success:function(resp){"
                + "if(!resp||!resp.ok){"
                + "var erro=(resp&&resp.msg)?resp.msg:'Falha ao enviar foto';"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista(erro,'danger');}else{alert(erro);}"
                + "return;"
                + "}"
                + "var fotos=resp.fotos||[{url:resp.url}];"
                + "var norm=function(u){"
                + "u=String(u||'');"
                + "var m=u.match(/[?&]n=([^&]+)/);"
                + "if(!m)return u;"
                + "var path=String(window.location.pathname||'');"
                + "var base='/gerenciador/storage2/getm.php?n=';"
                + "var idx=path.indexOf('/gerenciador/');"
                + "if(idx>=0){base=path.substring(0,idx)+'/gerenciador/storage2/getm.php?n=';}"
                + "return window.location.origin+base+m[1];"
                + "};"
                + "for(var fi=0;fi<fotos.length;fi++){"
                + "if(typeof fotos[fi]==='string'){fotos[fi]=norm(fotos[fi]);}"
                + "else if(fotos[fi]&&fotos[fi].url){fotos[fi].url=norm(fotos[fi].url);}"
                + "}"
                + "if(typeof marcarFotoVisitaUi==='function'){marcarFotoVisitaUi(idItem,fotos);}"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Foto salva ('+(resp.qtdFotos||1)+')','success');}"
                + "},"
                + "error:function(xhr){"
                + "var erro='Erro de rede ao enviar foto';"
                + "var raw=(xhr&&xhr.responseText)?String(xhr.responseText):'';"
                + "if(raw.indexOf('<html')>=0||raw.indexOf('<!DOCTYPE')>=0){erro='Sessao expirada. Faca login novamente.';}"
                + "else{try{var p=JSON.parse(raw||'{}');if(p&&p.msg)erro=p.msg;}catch(e){}}"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista(erro,'danger');}else{alert(erro);}"
                + "}"
                + "});"
                + "};"
                + "window.onEvviviaCameraUpload=window.onEvviviaCameraCapture;"
                + "window.abrirCameraFotoVisitaFolha=function(idItem){"
                + "idItem=String(idItem||'');"
                + "if(!idItem||idItem==='0'){return;}"
                + "if(typeof toastFolhaMotorista==='function'){toastFolhaMotorista('Abrindo camera...','warning');}"
                + "window.Android.takePhoto(idItem,'');"
                + "};"
                + "})();";

            // The result callback is null; the script acts on whatever page is loaded, so after a
            // navigation the next tick defines the functions again.
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request and returns false at once, so false does not mean denied; onCreate
     * ignores the result.
     */
    public boolean ensureCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        return false;
    }

    @Override
    public void onDestroy() {
        // Stops the self-rescheduling injector, which would otherwise keep posting to the main
        // looper after the activity is destroyed.
        mainHandler.removeCallbacks(cameraShimInjector);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Writes in-memory cookies to storage so the web session survives if the process is killed
        // while in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }
}
