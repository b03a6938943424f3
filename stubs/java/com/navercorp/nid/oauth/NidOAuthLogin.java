// Stand-in for com.navercorp.nid's NidOAuthLogin: calls the profile API for the signed-in account.
// The profile is the one set with NaverIdLoginSDK.setTestAccount; without a sign-in the call fails
// with HTTP 401.
package com.navercorp.nid.oauth;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.profile.NidProfileCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

public class NidOAuthLogin {
  public NidOAuthLogin() {
  }

  public void callProfileApi(NidProfileCallback<NidProfileResponse> callback) {
    if (NaverIdLoginSDK.getAccessToken() == null) {
      callback.onFailure(401, "no access token: not signed in");
      return;
    }
    NidProfileResponse profile = NaverIdLoginSDK.getTestProfile();
    if (profile == null) {
      callback.onFailure(404, "the signed-in account has no profile");
      return;
    }
    callback.onSuccess(profile);
  }
}
