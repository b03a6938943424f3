/*
 * Sets the hostMethodChannels and clientMethodChannels fields of a FlutterContainerFragment from
 * two providers. injectMembers fetches each value and assigns it through a per-field static
 * helper, and the helpers can also be called directly with resolved values. Both fields are
 * assigned directly, so they must be visible in the package, and each injection overwrites them.
 */
package com.sk.muffin.ui.fragment;

import com.sk.muffin.flutter.ClientMethodChannels;
import com.sk.muffin.flutter.HostMethodChannels;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FlutterContainerFragment_MembersInjector implements MembersInjector<FlutterContainerFragment> {
  private final Provider<HostMethodChannels> hostMethodChannelsProvider;

  private final Provider<ClientMethodChannels> clientMethodChannelsProvider;

  public FlutterContainerFragment_MembersInjector(
      Provider<HostMethodChannels> hostMethodChannelsProvider,
      Provider<ClientMethodChannels> clientMethodChannelsProvider) {
    this.hostMethodChannelsProvider = hostMethodChannelsProvider;
    this.clientMethodChannelsProvider = clientMethodChannelsProvider;
  }

  public static MembersInjector<FlutterContainerFragment> create(
      Provider<HostMethodChannels> hostMethodChannelsProvider,
      Provider<ClientMethodChannels> clientMethodChannelsProvider) {
    return new FlutterContainerFragment_MembersInjector(hostMethodChannelsProvider, clientMethodChannelsProvider);
  }

  @Override
  public void injectMembers(FlutterContainerFragment instance) {
    // Host channels are fetched and set first. If the host provider throws, the client channels
    // are never fetched and that field keeps its prior value. Under this document's module wiring,
    // resolving client channels also needs a FlutterEngine, which in turn needs host channels.
    injectHostMethodChannels(instance, hostMethodChannelsProvider.get());
    injectClientMethodChannels(instance, clientMethodChannelsProvider.get());
  }

  public static void injectHostMethodChannels(FlutterContainerFragment instance,
      HostMethodChannels hostMethodChannels) {
    // This is a direct field write with no null check.
    instance.hostMethodChannels = hostMethodChannels;
  }

  public static void injectClientMethodChannels(FlutterContainerFragment instance,
      ClientMethodChannels clientMethodChannels) {
    // Any earlier value is replaced without checks.
    instance.clientMethodChannels = clientMethodChannels;
  }
}
