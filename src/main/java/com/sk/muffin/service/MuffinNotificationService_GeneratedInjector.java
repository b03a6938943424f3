/*
 * Declares the hook a component uses to inject MuffinNotificationService.
 */
package com.sk.muffin.service;

public interface MuffinNotificationService_GeneratedInjector {
  void injectMuffinNotificationService(MuffinNotificationService muffinNotificationService);
}
