// Stand-in for Google's sign-in service (play-services-auth), which can't be had here: only what
// GoogleAuthPlugin calls. The real service is not rebuilt.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
  private Identity() {}

  public static AuthorizationClient getAuthorizationClient(Activity activity) {
    return new AuthorizationClient(activity);
  }
}
