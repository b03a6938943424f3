// Stand-in for com.fingerpush.android's FingerPushFcmListener: the service that receives push
// messages. Nothing delivers messages by itself; a run or a test calls onMessage directly.
package com.fingerpush.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FingerPushFcmListener extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** A push message arrived; data holds its fields. */
  public abstract void onMessage(Context context, Bundle data);
}
