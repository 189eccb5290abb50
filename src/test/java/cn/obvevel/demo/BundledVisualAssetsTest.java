/*
 * Checks that BundledVisualAssets answers listed image requests from the APK's assets, both
 * through the activity's WebViewClient and through the service worker client registered during
 * setup. The first test feeds built requests to shouldInterceptRequest on an opened activity. The
 * second swaps the WebView factory provider by reflection, so setup hands its service worker
 * client to a capturing controller. assertServed compares type, status, headers and body bytes
 * with the asset file.
 */
package cn.obvevel.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Bundled images answered from the APK's assets, for the page and its service workers. */
@RunWith(RobolectricTestRunner.class)
public class BundledVisualAssetsTest {
    /**
     * The request path and the asset path are the same for this image.
     */
    private static final String ICON = "public/ui-icons/"
            + "f7af967fed9fd1b9123386d1a87f0f8dc10b70133cb0cb118b139258220bb689.webp";

    @Test public void theWebViewClientServesListedImagesAndPassesTheRest() throws Exception {
        MainActivity activity = Host.open(Host.ENTRY).get();
        Function<WebResourceRequest, WebResourceResponse> client = request ->
                shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request);
        // A hashed image gets a year-long immutable cache entry of 31536000 seconds.
        assertServed(client.apply(request("GET", "https://portal.example/" + ICON)), ICON,
                "image/webp", "public, max-age=31536000, immutable");
        // The root app icon is served from public/icons with no-store, and only with its version
        // query; an explicit 443 port still matches.
        assertServed(client.apply(request("GET",
                "https://portal.example:443/app-icon-192.png?v=portal-20261116-v1")),
                "public/icons/app-icon-192.png", "image/png", "no-store");
        // A query or fragment on a hashed image, another host, POST, or the app icon without its
        // version query all return null, so the WebView loads them itself.
        assertNull(client.apply(request("GET", "https://portal.example/" + ICON + "?v=1")));
        assertNull(client.apply(request("GET", "https://portal.example/" + ICON + "#top")));
        assertNull(client.apply(request("GET", "https://other.example/" + ICON)));
        assertNull(client.apply(request("POST", "https://portal.example/" + ICON)));
        assertNull(client.apply(request("GET", "https://portal.example/app-icon-192.png")));
    }

    @Test public void theServiceWorkerClientServesThemToo() throws Exception {
        // A one-slot array lets the anonymous controller hand back the client it receives.
        ServiceWorkerClient[] kept = new ServiceWorkerClient[1];
        ServiceWorkerController controller = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { kept[0] = client; }
        };
        // The proxy answers getServiceWorkerController with the capturing controller and returns
        // null for every other provider method.
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebViewFactoryProvider.class },
                (proxy, method, args) -> "getServiceWorkerController".equals(method.getName())
                        ? controller : null);
        // The finally block resets the static field so later tests don't get this proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            // The client is captured during setup, so no page load is needed.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertServed(kept[0].shouldInterceptRequest(request("GET", "https://portal.example/"
                    + "public/card-backgrounds/workbench-400ef174eb104efb.jpg")),
                    "public/card-backgrounds/workbench-400ef174eb104efb.jpg", "image/jpeg",
                    "public, max-age=31536000, immutable");
            // An unlisted name returns null.
            assertNull(kept[0].shouldInterceptRequest(request("GET", "https://portal.example/x.webp")));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    private static void assertServed(WebResourceResponse response, String asset, String type,
            String cacheControl) throws Exception {
        assertEquals(type, response.getMimeType());
        assertEquals(200, response.getStatusCode());
        Map<String, String> headers = response.getResponseHeaders();
        assertEquals(cacheControl, headers.get("Cache-Control"));
        assertEquals("nosniff", headers.get("X-Content-Type-Options"));
        assertEquals("apk", headers.get("X-JST-Asset-Source"));
        // The expected bytes come from the test application's assets, and both streams close at
        // the end.
        try (InputStream expected = RuntimeEnvironment.getApplication().getAssets().open(asset);
             InputStream body = response.getData()) {
            assertArrayEquals(expected.readAllBytes(), body.readAllBytes());
        }
    }

    private static WebResourceRequest request(String method, String url) {
        // Only the URL and method vary; the request is a sub-frame one with no gesture, redirect
        // or headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
