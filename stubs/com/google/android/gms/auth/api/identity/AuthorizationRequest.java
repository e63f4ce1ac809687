// Stand-in for Google's sign-in service: the scopes an authorize call asks for.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
  /**
   * Only scope URIs are kept; the real request also holds offline-access options.
   */
  final List<String> scopes = new ArrayList<>();

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private final AuthorizationRequest request = new AuthorizationRequest();

    public Builder setRequestedScopes(List<Scope> scopes) {
      for (Scope scope : scopes) request.scopes.add(scope.getScopeUri());
      return this;
    }

    public AuthorizationRequest build() {
      return request;
    }
  }
}
