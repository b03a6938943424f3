/*
 * Sets the hostMethodChannels and clientMethodChannels fields of a SplashFragment from two
 * providers, in the same way as the container fragment's injector. injectMembers fetches each
 * value and assigns it through a static helper per field, and those helpers can be called directly
 * with resolved values. The fields are written directly, so they cannot be private.
 */
package com.sk.muffin.ui.fragment;

import com.sk.muffin.flutter.ClientMethodChannels;
import com.sk.muffin.flutter.HostMethodChannels;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashFragment_MembersInjector implements MembersInjector<SplashFragment> {
  private final Provider<HostMethodChannels> hostMethodChannelsProvider;

  private final Provider<ClientMethodChannels> clientMethodChannelsProvider;

  public SplashFragment_MembersInjector(
      Provider<HostMethodChannels> hostMethodChannelsProvider,
      Provider<ClientMethodChannels> clientMethodChannelsProvider) {
    this.hostMethodChannelsProvider = hostMethodChannelsProvider;
    this.clientMethodChannelsProvider = clientMethodChannelsProvider;
  }

  public static MembersInjector<SplashFragment> create(
      Provider<HostMethodChannels> hostMethodChannelsProvider,
      Provider<ClientMethodChannels> clientMethodChannelsProvider) {
    return new SplashFragment_MembersInjector(hostMethodChannelsProvider, clientMethodChannelsProvider);
  }

  @Override
  public void injectMembers(SplashFragment instance) {
    // Host channels are set before client channels. If either provider throws, the fields after it
    // stay unset and the fragment is left half-injected.
    injectHostMethodChannels(instance, hostMethodChannelsProvider.get());
    injectClientMethodChannels(instance, clientMethodChannelsProvider.get());
  }

  public static void injectHostMethodChannels(SplashFragment instance,
      HostMethodChannels hostMethodChannels) {
    // This is a direct assignment that accepts whatever value is passed, null included.
    instance.hostMethodChannels = hostMethodChannels;
  }

  public static void injectClientMethodChannels(SplashFragment instance,
      ClientMethodChannels clientMethodChannels) {
    // The field is overwritten on every injection, with no check of its previous value.
    instance.clientMethodChannels = clientMethodChannels;
  }
}
