package com.sk.muffin.ui.fragment;

/**
 * Declares the hook a component uses to inject SplashFragment.
 */
public interface SplashFragment_GeneratedInjector {
  void injectSplashFragment(SplashFragment splashFragment);
}
