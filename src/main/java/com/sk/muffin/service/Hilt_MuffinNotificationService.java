/*
 * Injects the notification service before its FingerPushFcmListener parent's onCreate runs, so the
 * client channels are set from the start. The application must be a MuffinApplication, or the cast
 * throws.
 */
package com.sk.muffin.service;

import com.fingerpush.android.FingerPushFcmListener;
import com.sk.muffin.MuffinApplication;

/**
 * A generated base class for MuffinNotificationService: injects it from the application's
 * component in onCreate.
 */
public abstract class Hilt_MuffinNotificationService extends FingerPushFcmListener {
  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((MuffinApplication) getApplicationContext()).getComponent().injectMuffinNotificationService((MuffinNotificationService) this);
    }
  }
}
