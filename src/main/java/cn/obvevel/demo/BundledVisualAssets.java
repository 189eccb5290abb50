/*
 * Answers service worker fetches made by WebView with images packaged in the app's assets, for a
 * fixed list of GET URLs on one HTTPS host, and returns null for everything else so WebView loads
 * it from the network. install registers one instance with the process-wide
 * ServiceWorkerController, and WebView then calls shouldInterceptRequest, which hands each request
 * to the static intercept. intercept screens the request, maps an exact path (plus a query rule)
 * to an asset file, MIME type and Cache-Control value, then opens the asset and wraps it in a 200
 * response. Any exception along the way closes a stream that was already opened and yields null,
 * so a missing asset falls back to a normal load.
 */
package cn.obvevel.demo;

import android.content.Context;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only the context given at creation and keeps no per-request state; all matching lives in
 * the static intercept, so an instance does nothing beyond forwarding.
 */
public final class BundledVisualAssets extends ServiceWorkerClient {
  /**
   * The application context passed in by install, used only to reach the AssetManager; because it
   * is not an Activity, the registered client keeps no Activity alive after it is destroyed.
   */
  private final Context context;

  /**
   * Private so instances come only from install, which always passes the application context.
   */
  private BundledVisualAssets(Context context) {
    this.context = context;
  }

  /**
   * Each call builds a new client and sets it on the controller singleton, replacing whatever
   * client was set before; interception applies only to service worker requests WebView makes
   * after this runs. A RuntimeException from getting the controller or registering is swallowed,
   * which leaves requests unintercepted with no signal to the caller.
   */
  public static void install(Context context) {
    try {
      Context appContext = context.getApplicationContext();
      // If the application context is null, no client is registered and service worker requests go
      // out unchanged.
      if (appContext != null) {
        ServiceWorkerController.getInstance().setServiceWorkerClient(new BundledVisualAssets(appContext));
      }
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * WebView calls this for each service worker request; a null result tells it to perform the
   * request itself.
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(final WebResourceRequest request) {
    return intercept(context, request);
  }

  /**
   * Static and given the context explicitly, so the same path table can answer any
   * WebResourceRequest without an instance. It returns either a ready response or null, and never
   * throws, because every failure ends in the catch below.
   */
  public static WebResourceResponse intercept(Context context, WebResourceRequest request) {
    // Declared outside the try so the catch can close an asset that was opened before a later step
    // failed.
    InputStream stream = null;
    try {
      // Main-frame navigations and every method other than GET (HEAD, POST and others) pass
      // through. The comparison is case-sensitive, so a method reported as "get" would not be
      // served.
      if (context == null || request == null || request.isForMainFrame() || !"GET".equals(request.getMethod())) return null;
      Uri url = request.getUrl();
      // Only the exact scheme "https" qualifies; an http URL for the same path returns null.
      if (url == null || !"https".equals(url.getScheme())) return null;
      String authority = url.getEncodedAuthority();
      // The encoded authority is compared as a literal string, so only the bare host or the host
      // with an explicit :443 is accepted. Any userinfo, any other port or different letter case
      // falls through to null.
      if (!"portal.example".equals(authority) && !"portal.example:443".equals(authority)) return null;
      // Path and query stay encoded and are compared without decoding, so a percent-encoded
      // spelling of a listed path does not match.
      String path = url.getEncodedPath();
      String query = url.getEncodedQuery();
      // A URL carrying a fragment is never served, even when its path matches.
      if (url.getEncodedFragment() != null) return null;

      // Every branch below either sets all three values or returns, so they are always assigned
      // when the asset is opened.
      String assetPath;
      String contentType;
      String cacheControl;
      // Each image branch matches one full path exactly and reads the asset at the same path minus
      // the leading slash, relative to the assets root. max-age=31536000 is 365 × 86400 seconds,
      // and together with immutable it tells the cache to reuse the copy for a year without
      // revalidating.
      if ("/public/ui-icons/f7af967fed9fd1b9123386d1a87f0f8dc10b70133cb0cb118b139258220bb689.webp".equals(path)) {
        // A query string of any kind disqualifies these paths; for example, the same icon
        // requested with "?x=1" returns null and goes to the network.
        if (query != null) return null;
        assetPath = "public/ui-icons/f7af967fed9fd1b9123386d1a87f0f8dc10b70133cb0cb118b139258220bb689.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/d6fbb61f53dc8465b41b35185b7ece5135c50e321556d233cd3654dbf16ad3c6.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/d6fbb61f53dc8465b41b35185b7ece5135c50e321556d233cd3654dbf16ad3c6.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/d623928de3656caf6e70b4c6193adaf05771b0339ad5f88dc8f63ca33c330b42.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/d623928de3656caf6e70b4c6193adaf05771b0339ad5f88dc8f63ca33c330b42.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/1ba21218b0edfb165bf76dfbb1e01d82ee1866461494ba5b1bc31d43b3bc864a.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/1ba21218b0edfb165bf76dfbb1e01d82ee1866461494ba5b1bc31d43b3bc864a.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/dfc7217db57bea90b1c5e24e16faa7f03c6930a3d0dd5fa703330a73cae357dc.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/dfc7217db57bea90b1c5e24e16faa7f03c6930a3d0dd5fa703330a73cae357dc.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/6b1ce4f2147d364658ada70196175c6ff995052054f87598ae50272f132400b6.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/6b1ce4f2147d364658ada70196175c6ff995052054f87598ae50272f132400b6.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/d20cf278ff1001d6d5522887d63d74ae1c1267c2dde0aa880dfbfdcecdb3aa65.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/d20cf278ff1001d6d5522887d63d74ae1c1267c2dde0aa880dfbfdcecdb3aa65.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/a94ce0198f89034f0405ee79e02c54afada05b5f8eae70f8ec9a207798c78580.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/a94ce0198f89034f0405ee79e02c54afada05b5f8eae70f8ec9a207798c78580.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/4116fac6c6537a24ed894a3e3c88cd222ba91662f8a82e5298a9f4b392a4f084.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/4116fac6c6537a24ed894a3e3c88cd222ba91662f8a82e5298a9f4b392a4f084.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/f4e5c94cbade67d4c3abca10a0c7cc168f0bdc3ff9525c5ac6b9fe0a94996c48.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/f4e5c94cbade67d4c3abca10a0c7cc168f0bdc3ff9525c5ac6b9fe0a94996c48.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/2a50eb966d2c24146e650b5826267c14e289bf482245eb24347debb93edf9ce0.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/2a50eb966d2c24146e650b5826267c14e289bf482245eb24347debb93edf9ce0.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/d072851eae272910c6737b9da8a0de89b84293a2639014e7c347517aee915c2e.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/d072851eae272910c6737b9da8a0de89b84293a2639014e7c347517aee915c2e.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/5d156fb959fc05ba2476736bc787fc26114a672e3ab4d2b9b32d2f779d17d712.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/5d156fb959fc05ba2476736bc787fc26114a672e3ab4d2b9b32d2f779d17d712.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/64abc4062ddb5b15c568d332337f250455d8524164384bbf385b5b244e9054b9.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/64abc4062ddb5b15c568d332337f250455d8524164384bbf385b5b244e9054b9.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/2362fd9d10ada06fca447ece9881d66f32fb418b937693cd1bc6d09093afc27d.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/2362fd9d10ada06fca447ece9881d66f32fb418b937693cd1bc6d09093afc27d.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/0fdcf380c959e931f4e8c8fd11da6b249de74db9f5f8488108471a793ae19be3.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/0fdcf380c959e931f4e8c8fd11da6b249de74db9f5f8488108471a793ae19be3.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/e8c2488f657dcb68188b4b4209a816312cb2efcfa487554f71fd1c66dc234a12.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/e8c2488f657dcb68188b4b4209a816312cb2efcfa487554f71fd1c66dc234a12.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/2a4bb085ca1cb86c2ddc70a0bdd135b91a0ac7525d2a40d25a25449c3cc41df2.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/2a4bb085ca1cb86c2ddc70a0bdd135b91a0ac7525d2a40d25a25449c3cc41df2.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/80e5d2ac799f397e0d6de6e3e8bab69135051c36b99419a7caed9b02da539f17.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/80e5d2ac799f397e0d6de6e3e8bab69135051c36b99419a7caed9b02da539f17.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/85b485b3103ae35fed1dc87f762a97309cad14be4f69aaa28c7569603b1fe392.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/85b485b3103ae35fed1dc87f762a97309cad14be4f69aaa28c7569603b1fe392.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/6a1ceb9be1fd9aa8982d42e264ba92a221c9c73a9dd905eaa68019acf614d9a8.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/6a1ceb9be1fd9aa8982d42e264ba92a221c9c73a9dd905eaa68019acf614d9a8.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/5f279469730e318896ef50fb75a42d139826d90a2160441469ef7a010f21eaab.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/5f279469730e318896ef50fb75a42d139826d90a2160441469ef7a010f21eaab.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/770e663751dd37d4fd4d939ebea7a4db909bdde62edf57758c31c3569f21c7a8.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/770e663751dd37d4fd4d939ebea7a4db909bdde62edf57758c31c3569f21c7a8.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/521cd3bb50ce5133ed0cf0ff610b024a85f6efb246e39f391175aaa555bf6f87.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/521cd3bb50ce5133ed0cf0ff610b024a85f6efb246e39f391175aaa555bf6f87.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/7609cc6eaed6c42d3c8d3c24e4755a356e9fda4ec99d186dec437531cd44c218.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/7609cc6eaed6c42d3c8d3c24e4755a356e9fda4ec99d186dec437531cd44c218.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/0f547dee76bd12e0f26b7c256628f7f9dffbf3906253d57af14cb992009d27f5.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/0f547dee76bd12e0f26b7c256628f7f9dffbf3906253d57af14cb992009d27f5.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/73c9939b2371af4daa5f28a60f08c97a3c909fac92ca487136f1ff1f2e062857.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/73c9939b2371af4daa5f28a60f08c97a3c909fac92ca487136f1ff1f2e062857.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/6cca2026272f11a8eddaef8f4d2a503cfe8d8f00917dd24a67ea901d15d0b968.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/6cca2026272f11a8eddaef8f4d2a503cfe8d8f00917dd24a67ea901d15d0b968.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/b0eb9602f1ff1dadbe8cb0c907d24777ebdfd0e912f9d986796de3309f3b2172.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/b0eb9602f1ff1dadbe8cb0c907d24777ebdfd0e912f9d986796de3309f3b2172.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/615055f9f255c20438f984b9b83fb5462abb6f8aca30c1ff4ae625ecbce5a3d3.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/615055f9f255c20438f984b9b83fb5462abb6f8aca30c1ff4ae625ecbce5a3d3.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/5fe3e0d08f4b8ac3ac0078d369f0586e1217d3d36ac82ef020416021801b04af.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/5fe3e0d08f4b8ac3ac0078d369f0586e1217d3d36ac82ef020416021801b04af.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/39166ab76b6da5d1c0857f34325fd063d1e52e63064ef3f7f30401f0fbc11eb6.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/39166ab76b6da5d1c0857f34325fd063d1e52e63064ef3f7f30401f0fbc11eb6.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/f04ad0b9dbacdfda81b6bffd8efb69faac4dd01cff66db20119866b323d8f988.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/f04ad0b9dbacdfda81b6bffd8efb69faac4dd01cff66db20119866b323d8f988.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/ui-icons/d66e8358038023eb41cb35e862c23ae04ea806488dd0cace08858a542c8be80f.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/ui-icons/d66e8358038023eb41cb35e862c23ae04ea806488dd0cace08858a542c8be80f.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/card-backgrounds/profile-96eab926742142c6.webp".equals(path)) {
        if (query != null) return null;
        assetPath = "public/card-backgrounds/profile-96eab926742142c6.webp";
        contentType = "image/webp";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/public/card-backgrounds/workbench-400ef174eb104efb.jpg".equals(path)) {
        if (query != null) return null;
        assetPath = "public/card-backgrounds/workbench-400ef174eb104efb.jpg";
        contentType = "image/jpeg";
        cacheControl = "public, max-age=31536000, immutable";
      } else if ("/app-icon-192.png".equals(path) && "v=portal-20261116-v1".equals(query)) {
        assetPath = "public/icons/app-icon-192.png";
        contentType = "image/png";
        // no-store keeps the WebView from caching this response, so each request for the icon
        // comes back here.
        cacheControl = "no-store";
      } else {
        // Any path not listed is left to the network.
        return null;
      }

      // open throws an IOException when the file is not packaged, which the catch turns into null.
      // On success the stream is not closed here but handed to the response for WebView to read.
      stream = context.getAssets().open(assetPath);
      Map<String, String> headers = new HashMap<>();
      // The chosen cache policy travels as a response header, so a change to a branch's
      // cacheControl changes how long WebView keeps that asset.
      headers.put("Cache-Control", cacheControl);
      // nosniff tells the browser to use the declared content type as given instead of guessing
      // one from the bytes.
      headers.put("X-Content-Type-Options", "nosniff");
      // A marker header identifying responses produced from the APK, which lets them be told apart
      // from network responses when inspecting traffic.
      headers.put("X-JST-Asset-Source", "apk");
      // The encoding is null because every body is binary image data. Status 200 with reason
      // phrase "OK" presents the asset as an ordinary successful fetch.
      return new WebResourceResponse(contentType, null, 200, "OK", headers, stream);
    } catch (Exception ignored) {
      // stream is non-null only if open succeeded before a later step failed, so this is the one
      // case where this method must release the asset itself.
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception ignored2) {
        }
      }
      // Null here means the request is made normally, so a broken or missing asset costs a network
      // load, not an error page.
      return null;
    }
  }

}
