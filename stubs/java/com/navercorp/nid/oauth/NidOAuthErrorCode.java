// Stand-in for com.navercorp.nid's NidOAuthErrorCode: the error of the last sign-in.
package com.navercorp.nid.oauth;

/**
 * Only two codes exist here; the Naver login SDK's enum defines many more, for client and server
 * errors.
 */
public enum NidOAuthErrorCode {
  /** No error: no sign-in has failed since the last success. */
  NONE("none"),
  /** The user did not sign in with an account. */
  CLIENT_USER_CANCEL("user_cancel");

  private final String code;

  NidOAuthErrorCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
