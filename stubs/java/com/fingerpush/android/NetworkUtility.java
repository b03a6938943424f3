// Stand-in for com.fingerpush.android's NetworkUtility: holds the listener type of push-service
// requests.
package com.fingerpush.android;

import org.json.JSONObject;

public final class NetworkUtility {
  private NetworkUtility() {
  }

  public interface ObjectListener {
    void onComplete(String code, String message, JSONObject data);

    void onError(String code, String message);
  }
}
