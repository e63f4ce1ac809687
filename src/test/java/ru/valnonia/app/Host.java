package ru.valnonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.android.externalstorage.ExternalStorageProvider;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The part that Android and the WebView play on a device, for the tests and the start command. */
class Host {

  /** Starts MainActivity as Android does, with a WebView and the device's document storage. */
  static MainActivity start(Intent intent) {
    return launch(intent).setup().get();
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ProviderInfo storage = new ProviderInfo();
    storage.authority = ExternalStorageProvider.AUTHORITY;
    storage.exported = true;
    storage.grantUriPermissions = true;
    storage.readPermission = storage.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(ExternalStorageProvider.class).create(storage);
    return Robolectric.buildActivity(MainActivity.class, intent);
  }

  /** Calls a plugin as the app's JS does, through androidBridge, and returns its answer. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String before = shadowOf(webView).getLastEvaluatedJavascript();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      new JSONObject().put("callbackId", String.valueOf(System.nanoTime())).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    settle(activity);
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    if (js == null || js.equals(before)) return null;
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** Lets the bridge's thread and then the main thread run what they have queued. */
  static void settle(MainActivity activity) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Robolectric has no WebView provider to give the service worker controller. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
