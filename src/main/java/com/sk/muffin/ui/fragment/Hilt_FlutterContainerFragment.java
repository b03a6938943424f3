/*
 * Injects the fragment's channel fields in onAttach, after super.onAttach, so they are set before
 * onCreate runs and before the view exists. The injected flag means a fragment that is detached
 * and attached again keeps its first injection.
 */
package com.sk.muffin.ui.fragment;

import android.content.Context;

import androidx.viewbinding.ViewBinding;

import com.sk.muffin.MuffinApplication;
import com.sk.muffin.ui.MuffinBaseFragment;

/**
 * A generated base class for FlutterContainerFragment: injects it from the application's component in
 * onAttach.
 */
public abstract class Hilt_FlutterContainerFragment<VB extends ViewBinding> extends MuffinBaseFragment<VB> {
  private boolean injected = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    inject();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((MuffinApplication) requireContext().getApplicationContext()).getComponent().injectFlutterContainerFragment((FlutterContainerFragment) this);
    }
  }
}
