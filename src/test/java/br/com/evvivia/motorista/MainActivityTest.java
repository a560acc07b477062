/*
 * Starts MainActivity under Robolectric and checks what the page gets: the URL loaded, the Android
 * bridge, cookies, the camera permission request, the WebView settings and the user agent. It also
 * times the camera script the activity evaluates in the WebView, first 1500 ms after start and
 * then every 2500 ms, and checks that the repeats stop once the activity is destroyed. start() is
 * shared with the other test classes.
 */
package br.com.evvivia.motorista;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: Robolectric, standing in for the phone, launches MainActivity with an installed WebView. */
    static ActivityController<MainActivity> start() {
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0.0.0";
        // Gives Robolectric a WebView package to report, so the activity finds one installed.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // FileProvider keeps the folders of the first test's phone: each test is a new phone.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Marks the page's last script, then lets time pass until the camera script is evaluated again. */
    private static long proximaInjecao(final WebView webView) {
        // Works because each evaluateJavascript replaces the last recorded script: the loop idles
        // one millisecond at a time until something else is evaluated, then returns the clock at
        // that moment.
        webView.evaluateJavascript("marker", null);
        while ("marker".equals(shadowOf(webView).getLastEvaluatedJavascript())) {
            ShadowLooper.idleMainLooper(1, MILLISECONDS);
        }
        return SystemClock.uptimeMillis();
    }

    @Test
    public void startOpensTheWebAppWithTheBridgeAndInjectsTheCameraScript() {
        final long antes = SystemClock.uptimeMillis();
        final ActivityController<MainActivity> controller = start();
        final long depois = SystemClock.uptimeMillis();
        final MainActivity activity = controller.get();
        final WebView webView = activity.getBridge().getWebView();
        final ShadowWebView page = shadowOf(webView);

        assertEquals("http://localhost", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("Android") instanceof BluetoothPrinterBridge);
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        final WebSettings settings = webView.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        final String ua = settings.getUserAgentString();
        assertTrue(ua.endsWith(" EvviviaApp/1.0"));
        // The first and last index agree only if the tag appears once, so it was not appended
        // twice.
        assertEquals(ua.indexOf("EvviviaApp/"), ua.lastIndexOf("EvviviaApp/"));

        final long primeira = proximaInjecao(webView);
        // Setup itself moves the clock, so the first injection is bounded both ways: at least 1500
        // ms after the time taken before start, and at most 1500 ms after the time taken after it.
        assertTrue(primeira - antes >= 1500 && primeira - depois <= 1500);
        assertTrue(page.getLastEvaluatedJavascript().contains("window.abrirCameraFotoVisitaFolha="));
        // The next injection comes exactly 2500 ms after the first.
        assertEquals(primeira + 2500, proximaInjecao(webView));

        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        webView.evaluateJavascript("marker", null);
        // Five seconds covers two repeat intervals, so marker still being the last script shows no
        // injection runs after destroy.
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);
        assertEquals("marker", page.getLastEvaluatedJavascript());
    }
}
