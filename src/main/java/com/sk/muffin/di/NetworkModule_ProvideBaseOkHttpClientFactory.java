/*
 * Supplies the base OkHttpClient to Dagger with no inputs, so one shared factory instance serves
 * every caller of create.
 */
package com.sk.muffin.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideBaseOkHttpClientFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    // Each get calls the module again; this factory does no caching of its own.
    return provideBaseOkHttpClient();
  }

  public static NetworkModule_ProvideBaseOkHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient provideBaseOkHttpClient() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideBaseOkHttpClient());
  }

  /**
   * The holder is initialized by the JVM only when create first touches INSTANCE, which gives
   * lazy, thread-safe setup without locking.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_ProvideBaseOkHttpClientFactory INSTANCE = new NetworkModule_ProvideBaseOkHttpClientFactory();
  }
}
