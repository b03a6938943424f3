// Stand-in for com.navercorp.nid's NaverIdLoginSDK: sign-in. No login screen is shown: the account
// a test set beforehand with setTestAccount signs in at once; with none set, sign-in fails as if
// the user had cancelled, and getLastErrorCode/getLastErrorDescription report that.
package com.navercorp.nid;

import android.content.Context;

import com.navercorp.nid.oauth.NidOAuthErrorCode;
import com.navercorp.nid.oauth.OAuthLoginCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

public final class NaverIdLoginSDK {
  private static String accountToken;
  private static NidProfileResponse accountProfile;
  private static String accessToken;
  private static NidOAuthErrorCode lastErrorCode = NidOAuthErrorCode.NONE;
  private static String lastErrorDescription = "";

  private NaverIdLoginSDK() {
  }

  /** Signs in and answers the callback before returning. */
  public static void authenticate(Context context, OAuthLoginCallback callback) {
    boolean signedIn;
    String description;
    synchronized (NaverIdLoginSDK.class) {
      signedIn = accountToken != null;
      if (signedIn) {
        accessToken = accountToken;
        lastErrorCode = NidOAuthErrorCode.NONE;
        lastErrorDescription = "";
      } else {
        accessToken = null;
        lastErrorCode = NidOAuthErrorCode.CLIENT_USER_CANCEL;
        lastErrorDescription = "no account signed in";
      }
      description = lastErrorDescription;
    }
    if (signedIn) {
      callback.onSuccess();
    } else {
      callback.onFailure(-1, description);
    }
  }

  /** The access token of the signed-in account, or null when not signed in. */
  public static synchronized String getAccessToken() {
    return accessToken;
  }

  public static synchronized NidOAuthErrorCode getLastErrorCode() {
    return lastErrorCode;
  }

  public static synchronized String getLastErrorDescription() {
    return lastErrorDescription;
  }

  /**
   * Test hook: the account that the next sign-in uses (a null token means none). Signs out any
   * account signed in before.
   */
  public static synchronized void setTestAccount(String accessToken, NidProfileResponse profile) {
    accountToken = accessToken;
    accountProfile = accessToken == null ? null : profile;
    NaverIdLoginSDK.accessToken = null;
  }

  /** Used by NidOAuthLogin: the profile of the account set with setTestAccount. */
  public static synchronized NidProfileResponse getTestProfile() {
    return accountProfile;
  }
}
