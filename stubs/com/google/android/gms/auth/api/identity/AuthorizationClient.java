// Stand-in for Google's sign-in service: nothing is granted at first; scopes granted on its consent
// screen are kept in the device's preferences with one token that it makes itself.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AuthorizationClient {
  static final String SCOPES = "scopes";
  static final String TOKEN = "token";
  private final Context context;

  AuthorizationClient(Context context) {
    this.context = context;
  }

  private static SharedPreferences grants(Context context) {
    return context.getSharedPreferences("google-grants", Context.MODE_PRIVATE);
  }

  /**
   * Answers at once from local preferences; the real client goes through Google Play services and
   * returns an access token issued by Google, not a UUID made on the device.
   */
  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    SharedPreferences grants = grants(context);
    if (grants.getStringSet(SCOPES, new HashSet<>()).containsAll(request.scopes)) {
      return Tasks.forResult(new AuthorizationResult(null, grants.getString(TOKEN, null), request.scopes));
    }
    Intent consent = new Intent(context, ConsentActivity.class)
      .putStringArrayListExtra(SCOPES, new ArrayList<>(request.scopes));
    return Tasks.forResult(new AuthorizationResult(
      PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
      null, null));
  }

  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
    return new AuthorizationResult(null, data.getStringExtra(TOKEN), data.getStringArrayListExtra(SCOPES));
  }

  /** The consent screen: "Разрешить" grants the asked scopes, "Отмена" or Back dismisses it. */
  public static class ConsentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ArrayList<String> scopes = getIntent().getStringArrayListExtra(SCOPES);
      TextView text = new TextView(this);
      text.setText("Доступ к:\n" + String.join("\n", scopes));
      Button allow = new Button(this);
      allow.setText("Разрешить");
      allow.setOnClickListener(v -> {
        SharedPreferences grants = grants(this);
        Set<String> granted = new HashSet<>(grants.getStringSet(SCOPES, new HashSet<>()));
        granted.addAll(scopes);
        String token = grants.getString(TOKEN, UUID.randomUUID().toString());
        grants.edit().putStringSet(SCOPES, granted).putString(TOKEN, token).apply();
        setResult(RESULT_OK, new Intent().putExtra(TOKEN, token).putStringArrayListExtra(SCOPES, scopes));
        finish();
      });
      Button cancel = new Button(this);
      cancel.setText("Отмена");
      cancel.setOnClickListener(v -> finish());
      LinearLayout screen = new LinearLayout(this);
      screen.setOrientation(LinearLayout.VERTICAL);
      screen.addView(text);
      screen.addView(allow);
      screen.addView(cancel);
      setContentView(screen);
    }
  }
}
