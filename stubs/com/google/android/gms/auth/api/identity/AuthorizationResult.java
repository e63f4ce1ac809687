// Stand-in for Google's sign-in service: a token with its scopes, or the consent screen to open.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
  private final PendingIntent consent;
  private final String token;
  private final List<String> scopes;

  AuthorizationResult(PendingIntent consent, String token, List<String> scopes) {
    this.consent = consent;
    this.token = token;
    this.scopes = scopes;
  }

  public boolean hasResolution() {
    return consent != null;
  }

  public PendingIntent getPendingIntent() {
    return consent;
  }

  public String getAccessToken() {
    return token;
  }

  public List<String> getGrantedScopes() {
    return scopes;
  }
}
