package com.sk.muffin.ui.fragment;

/**
 * Declares the hook a component uses to inject FlutterContainerFragment.
 */
public interface FlutterContainerFragment_GeneratedInjector {
  void injectFlutterContainerFragment(FlutterContainerFragment flutterContainerFragment);
}
