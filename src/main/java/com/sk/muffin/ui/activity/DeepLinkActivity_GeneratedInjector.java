package com.sk.muffin.ui.activity;

/**
 * Declares the hook a component uses to inject DeepLinkActivity.
 */
public interface DeepLinkActivity_GeneratedInjector {
  void injectDeepLinkActivity(DeepLinkActivity deepLinkActivity);
}
