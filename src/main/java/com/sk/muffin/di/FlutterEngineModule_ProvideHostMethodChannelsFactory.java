/*
 * Produces HostMethodChannels for Dagger from a Context and a ConfigRepository. Both are fetched
 * from providers on each get and handed to FlutterEngineModule.INSTANCE.provideHostMethodChannels.
 * The result is the second input of the FlutterEngine factory in this package, so any
 * configuration the channels depend on is tied to the engine through this object.
 */
package com.sk.muffin.di;

import android.content.Context;

import com.sk.muffin.flutter.HostMethodChannels;
import com.sk.muffin.repository.config.ConfigRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FlutterEngineModule_ProvideHostMethodChannelsFactory implements Factory<HostMethodChannels> {
  private final Provider<Context> contextProvider;

  private final Provider<ConfigRepository> configRepositoryProvider;

  public FlutterEngineModule_ProvideHostMethodChannelsFactory(Provider<Context> contextProvider,
      Provider<ConfigRepository> configRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.configRepositoryProvider = configRepositoryProvider;
  }

  @Override
  public HostMethodChannels get() {
    // The context is fetched before the repository, and a failure in either provider stops the
    // build.
    return provideHostMethodChannels(contextProvider.get(), configRepositoryProvider.get());
  }

  /**
   * create only stores the providers and resolves nothing; no dependency is fetched until get
   * runs.
   */
  public static FlutterEngineModule_ProvideHostMethodChannelsFactory create(
      Provider<Context> contextProvider, Provider<ConfigRepository> configRepositoryProvider) {
    return new FlutterEngineModule_ProvideHostMethodChannelsFactory(contextProvider, configRepositoryProvider);
  }

  public static HostMethodChannels provideHostMethodChannels(Context context,
      ConfigRepository configRepository) {
    // A null result from the module throws here, so consumers never receive a null channel object.
    return Preconditions.checkNotNullFromProvides(FlutterEngineModule.INSTANCE.provideHostMethodChannels(context, configRepository));
  }
}
