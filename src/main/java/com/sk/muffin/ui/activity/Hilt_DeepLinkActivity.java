/*
 * Runs injection before AppCompatActivity's onCreate, so members are set before saved state or
 * fragments are restored. The injected flag makes later inject() calls do nothing, and the
 * application must be a MuffinApplication.
 */
package com.sk.muffin.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sk.muffin.MuffinApplication;

/**
 * A generated base class for DeepLinkActivity: injects it from the application's component in
 * onCreate.
 */
public abstract class Hilt_DeepLinkActivity extends AppCompatActivity {
  private boolean injected = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    inject();
    super.onCreate(savedInstanceState);
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((MuffinApplication) getApplicationContext()).getComponent().injectDeepLinkActivity((DeepLinkActivity) this);
    }
  }
}
