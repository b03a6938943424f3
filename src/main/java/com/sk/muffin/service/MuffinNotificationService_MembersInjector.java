/*
 * Fills the clientMethodChannels field of a MuffinNotificationService from a provider.
 * injectMembers fetches the value and assigns it through the static helper, which can also be
 * called directly with a value in hand. The field is written from this class, so it must be
 * visible within the package.
 */
package com.sk.muffin.service;

import com.sk.muffin.flutter.ClientMethodChannels;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MuffinNotificationService_MembersInjector implements MembersInjector<MuffinNotificationService> {
  private final Provider<ClientMethodChannels> clientMethodChannelsProvider;

  public MuffinNotificationService_MembersInjector(
      Provider<ClientMethodChannels> clientMethodChannelsProvider) {
    this.clientMethodChannelsProvider = clientMethodChannelsProvider;
  }

  public static MembersInjector<MuffinNotificationService> create(
      Provider<ClientMethodChannels> clientMethodChannelsProvider) {
    return new MuffinNotificationService_MembersInjector(clientMethodChannelsProvider);
  }

  @Override
  public void injectMembers(MuffinNotificationService instance) {
    // The provider is asked on every injection, so each service instance receives whatever that
    // provider yields at that moment.
    injectClientMethodChannels(instance, clientMethodChannelsProvider.get());
  }

  public static void injectClientMethodChannels(MuffinNotificationService instance,
      ClientMethodChannels clientMethodChannels) {
    // This is a plain assignment with no null check, and it overwrites any earlier value.
    instance.clientMethodChannels = clientMethodChannels;
  }
}
