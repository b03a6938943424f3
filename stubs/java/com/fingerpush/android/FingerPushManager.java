// Stand-in for com.fingerpush.android's FingerPushManager: registration with the push service,
// kept in this process. setDevice registers this device under a generated token (the same one for
// the life of the process); setIdentity attaches an identity to the registered device. Each
// request answers its listener before returning: onComplete with code "200" and a JSON object of
// what was stored, or onError with a code and a message.
package com.fingerpush.android;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FingerPushManager {
  private static FingerPushManager instance;

  private final String packageName;
  private String deviceToken;
  private String identity;

  private FingerPushManager(Context context) {
    this.packageName = context.getPackageName();
  }

  public static synchronized FingerPushManager getInstance(Context context) {
    if (instance == null) {
      if (context == null) {
        throw new IllegalArgumentException("context must not be null");
      }
      instance = new FingerPushManager(context);
    }
    return instance;
  }

  public void setDevice(NetworkUtility.ObjectListener listener) {
    JSONObject data = new JSONObject();
    synchronized (this) {
      if (deviceToken == null) {
        deviceToken = UUID.randomUUID().toString().replace("-", "")
            + UUID.randomUUID().toString().replace("-", "");
      }
      put(data, "deviceToken", deviceToken);
      put(data, "appPackage", packageName);
    }
    if (listener != null) {
      listener.onComplete("200", "device registered", data);
    }
  }

  public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
    String errorCode = null;
    String errorMessage = null;
    JSONObject data = new JSONObject();
    synchronized (this) {
      if (deviceToken == null) {
        errorCode = "403";
        errorMessage = "device not registered";
      } else if (identity == null || identity.isEmpty()) {
        errorCode = "400";
        errorMessage = "identity is empty";
      } else {
        this.identity = identity;
        put(data, "deviceToken", deviceToken);
        put(data, "identity", identity);
      }
    }
    if (listener == null) {
      return;
    }
    if (errorCode != null) {
      listener.onError(errorCode, errorMessage);
    } else {
      listener.onComplete("200", "identity registered", data);
    }
  }

  /** Test hook: the registered device token, or null before setDevice. */
  public synchronized String getDeviceToken() {
    return deviceToken;
  }

  /** Test hook: the identity set on the registered device, or null. */
  public synchronized String getIdentity() {
    return identity;
  }

  /**
   * Test hook: forgets this process's registration (device token and identity); the next
   * getInstance makes a new manager.
   */
  public static synchronized void reset() {
    instance = null;
  }

  private static void put(JSONObject data, String name, String value) {
    try {
      data.put(name, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
