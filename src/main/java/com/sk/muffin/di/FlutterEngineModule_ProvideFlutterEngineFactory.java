/*
 * Builds the FlutterEngine for Dagger from a Context and a HostMethodChannels object. Both are
 * fetched from providers on each get and passed to
 * FlutterEngineModule.INSTANCE.provideFlutterEngine. The host channels are an input, so that
 * binding is resolved before the engine is created. The ClientMethodChannels factory in this
 * package in turn needs an engine.
 */
package com.sk.muffin.di;

import android.content.Context;

import com.sk.muffin.flutter.HostMethodChannels;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.flutter.embedding.engine.FlutterEngine;

import javax.inject.Provider;

public final class FlutterEngineModule_ProvideFlutterEngineFactory implements Factory<FlutterEngine> {
  private final Provider<Context> contextProvider;

  private final Provider<HostMethodChannels> hostMethodChannelsProvider;

  public FlutterEngineModule_ProvideFlutterEngineFactory(Provider<Context> contextProvider,
      Provider<HostMethodChannels> hostMethodChannelsProvider) {
    this.contextProvider = contextProvider;
    this.hostMethodChannelsProvider = hostMethodChannelsProvider;
  }

  @Override
  public FlutterEngine get() {
    // Providers are read left to right: the context first, then the host channels. If the context
    // provider throws, the host channels are never requested.
    return provideFlutterEngine(contextProvider.get(), hostMethodChannelsProvider.get());
  }

  public static FlutterEngineModule_ProvideFlutterEngineFactory create(
      Provider<Context> contextProvider, Provider<HostMethodChannels> hostMethodChannelsProvider) {
    return new FlutterEngineModule_ProvideFlutterEngineFactory(contextProvider, hostMethodChannelsProvider);
  }

  public static FlutterEngine provideFlutterEngine(Context context, HostMethodChannels hostMethodChannels) {
    // A null engine from the module fails here with an exception instead of being injected.
    return Preconditions.checkNotNullFromProvides(FlutterEngineModule.INSTANCE.provideFlutterEngine(context, hostMethodChannels));
  }
}
