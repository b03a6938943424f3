package com.sk.muffin.ui.activity;

/**
 * Declares the hook a component uses to inject MainActivity.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
