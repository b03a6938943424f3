// Stand-in for com.navercorp.nid's OAuthLoginCallback: the outcome of a sign-in.
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {
  void onSuccess();

  void onFailure(int httpStatus, String message);

  void onError(int errorCode, String message);
}
