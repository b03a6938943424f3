/*
 * Supplies ClientMethodChannels to Dagger. It takes a FlutterEngine from the engine provider and
 * passes it to FlutterEngineModule.INSTANCE.provideClientMethodChannels, so the channels are bound
 * to whichever engine that provider yields.
 */
package com.sk.muffin.di;

import com.sk.muffin.flutter.ClientMethodChannels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.flutter.embedding.engine.FlutterEngine;

import javax.inject.Provider;

public final class FlutterEngineModule_ProvideClientMethodChannelsFactory implements Factory<ClientMethodChannels> {
  private final Provider<FlutterEngine> engineProvider;

  public FlutterEngineModule_ProvideClientMethodChannelsFactory(
      Provider<FlutterEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  @Override
  public ClientMethodChannels get() {
    // Each get asks the engine provider again and keeps nothing in this factory, so whether
    // callers share one engine depends on how that provider is scoped.
    return provideClientMethodChannels(engineProvider.get());
  }

  public static FlutterEngineModule_ProvideClientMethodChannelsFactory create(
      Provider<FlutterEngine> engineProvider) {
    return new FlutterEngineModule_ProvideClientMethodChannelsFactory(engineProvider);
  }

  public static ClientMethodChannels provideClientMethodChannels(FlutterEngine engine) {
    // checkNotNullFromProvides throws if the module method returns null, so a null never reaches
    // an injection site.
    return Preconditions.checkNotNullFromProvides(FlutterEngineModule.INSTANCE.provideClientMethodChannels(engine));
  }
}
