package ru.valnonia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.android.externalstorage.ExternalStorageProvider;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.identity.AuthorizationClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The part that Android and the WebView play on a device, for the tests and the start command. */
class Host {

  /** Starts MainActivity as Android does, with a WebView and the device's document storage. */
  static MainActivity start(Intent intent) {
    // setup runs the activity from create to visible, so the bridge and its plugins exist on
    // return.
    return launch(intent).setup().get();
  }

  /**
   * Returns the controller before create, so callers can register plugins before the bridge is
   * built.
   */
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    // Gives the WebView an installed package and version for code that asks which WebView is
    // present.
    ShadowWebView.setCurrentWebViewPackage(webView);
    ProviderInfo storage = new ProviderInfo();
    storage.authority = ExternalStorageProvider.AUTHORITY;
    storage.exported = true;
    storage.grantUriPermissions = true;
    storage.readPermission = storage.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    // Registers the provider before the activity is built, so content URIs of this authority
    // resolve from the start.
    Robolectric.buildContentProvider(ExternalStorageProvider.class).create(storage);
    return Robolectric.buildActivity(MainActivity.class, intent);
  }

  /** Calls a plugin as the app's JS does, through androidBridge, and returns the last answer. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    send(activity, plugin, method, options);
    return answer(activity);
  }

  static void send(MainActivity activity, String plugin, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      new JSONObject().put("callbackId", String.valueOf(System.nanoTime())).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    // The bridge runs plugin calls on its own thread, so the answer exists only after settle.
    settle(activity);
  }

  /** The last answer that the bridge gave the app's JS. */
  static JSONObject answer(MainActivity activity) throws Exception {
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // For evaluated JS of the form f({...}), this keeps the text between the first '(' and the
    // last ')', which is the answer's JSON.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  /** The activity that a plugin started for a result: the system's folder picker or a screen. */
  static Intent started(MainActivity activity) {
    // Throws NullPointerException if nothing was started for a result.
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  /** Hands the activity the result of what it started, as Android does, and returns the answer. */
  static JSONObject finish(MainActivity activity, Intent started, int resultCode, Intent data) throws Exception {
    shadowOf(activity).receiveResult(started, resultCode, data);
    settle(activity);
    return answer(activity);
  }

  /** Plays the system's folder picker for Vault.pick: picks a folder of the storage, or null to cancel. */
  static JSONObject pick(MainActivity activity, String folder) throws Exception {
    send(activity, "Vault", "pick", "{}");
    Intent picker = started(activity);
    if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) throw new IllegalStateException("no folder picker");
    // "primary:" + folder is the document id form the storage provider reads. For example, "Notes"
    // gives primary:Notes.
    return folder == null ? finish(activity, picker, Activity.RESULT_CANCELED, null) : finish(activity, picker,
      Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + folder)));
  }

  /** Runs the consent screen that GoogleAuth started and accepts or dismisses it. */
  static JSONObject consent(MainActivity activity, boolean accept) throws Exception {
    Intent started = started(activity);
    Activity screen = Robolectric.buildActivity(AuthorizationClient.ConsentActivity.class, started).setup().get();
    ViewGroup content = screen.findViewById(android.R.id.content);
    ((ViewGroup) content.getChildAt(0)).getChildAt(accept ? 1 : 2).performClick();
    return finish(activity, started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  /** Lets the bridge's thread and then the main thread run what they have queued. */
  static void settle(MainActivity activity) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    // Tasks queued on the bridge before done run first. The wait gives up after ten seconds
    // without failing.
    done.await(10, TimeUnit.SECONDS);
    // The main thread runs second because the bridge thread posts answers to it.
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

  /** Robolectric hands a DocumentsProvider the query form that Android no longer sends it. */
  @Implements(DocumentsProvider.class)
  public static class ShadowDocumentsProvider {
    @RealObject DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Forwards to the Bundle form, which DocumentsProvider routes to queryDocument or
      // queryChildDocuments.
      return provider.query(uri, projection, (Bundle) null, null);
    }
  }
}
