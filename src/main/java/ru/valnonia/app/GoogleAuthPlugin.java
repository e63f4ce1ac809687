/*
 * Turns a JS list of scope strings into a Google authorization request and answers the JS call
 * with the access token and the granted scopes. authorize builds the request. If Google needs no
 * further step, it resolves at once through resolveWith. If consent is needed and the caller
 * allowed interaction, the call is parked in pending and the consent screen is shown through the
 * launcher registered in load. That launcher's callback takes the parked call back and finishes it
 * through resolveWith, so only one call can wait for the consent screen at a time.
 */
package ru.valnonia.app;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Авторизация Google через нативный Android Authorization API (Identity.getAuthorizationClient).
 *
 * JS вызывает: GoogleAuth.authorize({ scopes, interactive }) → { accessToken, scopes }.
 * interactive=true запускает диалог согласия (если нужен); иначе, когда нужен вход,
 * вызов отклоняется с кодом "login".
 */
@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {

  private ActivityResultLauncher<IntentSenderRequest> launcher;
  /**
   * The call waiting for the consent screen; authorize sets it and the launcher callback clears
   * it.
   */
  private PluginCall pending;

  @Override
  public void load() {
    launcher = getActivity().registerForActivityResult(
      new ActivityResultContracts.StartIntentSenderForResult(),
      result -> {
        // The parked call is taken and cleared before anything else, so it is settled once; if
        // nothing is parked, the result is dropped.
        PluginCall call = pending;
        pending = null;
        if (call == null) return;
        // Any result code other than RESULT_OK, or a missing data intent, is treated as the user
        // backing out and rejected with code "cancelled".
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
          call.reject("Вход в Google отменён", "cancelled");
          return;
        }
        try {
          AuthorizationResult r = Identity.getAuthorizationClient(getActivity())
            .getAuthorizationResultFromIntent(result.getData());
          resolveWith(call, r);
        } catch (Exception e) {
          call.reject("Google не выдал доступ: " + e.getMessage());
        }
      }
    );
  }

  @PluginMethod
  public void authorize(PluginCall call) {
    // A missing "scopes" key becomes an empty array, which is then rejected by the empty check
    // below.
    JSArray scopeArray = call.getArray("scopes", new JSArray());
    List<Scope> scopes = new ArrayList<>();
    // Any exception while reading an entry or building a Scope rejects the whole call; no partial
    // scope list is sent.
    try {
      for (int i = 0; i < scopeArray.length(); i++) {
        scopes.add(new Scope(scopeArray.getString(i)));
      }
    } catch (Exception e) {
      call.reject("Неверный список прав");
      return;
    }
    if (scopes.isEmpty()) {
      call.reject("Не указаны права");
      return;
    }
    // Defaults to false, so unless the caller opts in, a needed consent screen ends in the "login"
    // rejection instead of being shown.
    boolean interactive = call.getBoolean("interactive", false);

    AuthorizationRequest req = AuthorizationRequest.builder()
      .setRequestedScopes(scopes)
      .build();

    Identity.getAuthorizationClient(getActivity())
      .authorize(req)
      .addOnSuccessListener(r -> {
        // No resolution means access is already granted, so the token is in this result.
        if (!r.hasResolution()) {
          // уже авторизован — токен в ответе
          resolveWith(call, r);
        } else if (interactive && r.getPendingIntent() != null) {
          // A newer interactive call replaces the parked one; the older call is rejected as
          // cancelled so its JS promise does not hang.
          PluginCall prev = pending;
          if (prev != null) {
            prev.reject("Вход в Google отменён", "cancelled");
          }
          pending = call;
          launcher.launch(new IntentSenderRequest.Builder(r.getPendingIntent().getIntentSender()).build());
        } else {
          // Reached when interaction is off or Google supplied no pending intent.
          call.reject("Нужно войти в Google", "login");
        }
      })
      .addOnFailureListener(e -> call.reject("Google: " + e.getMessage(), "error"));
  }

  /**
   * Shared by the direct path and the consent path; a result without an access token is rejected,
   * otherwise the JS side gets an object with accessToken and the granted scope strings as an
   * array.
   */
  private void resolveWith(PluginCall call, AuthorizationResult r) {
    String token = r.getAccessToken();
    if (token == null) {
      call.reject("Google не выдал токен доступа");
      return;
    }
    JSObject out = new JSObject();
    out.put("accessToken", token);
    out.put("scopes", new JSArray(r.getGrantedScopes()));
    call.resolve(out);
  }
}
