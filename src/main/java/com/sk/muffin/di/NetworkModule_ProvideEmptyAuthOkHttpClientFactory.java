/*
 * Derives an OkHttpClient from a base OkHttpClient supplied by a provider, using
 * NetworkModule.INSTANCE.provideEmptyAuthOkHttpClient. In this package, its result type matches
 * the first input of the empty-access-token Retrofit factory.
 */
package com.sk.muffin.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideEmptyAuthOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<OkHttpClient> baseHttpClientProvider;

  public NetworkModule_ProvideEmptyAuthOkHttpClientFactory(
      Provider<OkHttpClient> baseHttpClientProvider) {
    this.baseHttpClientProvider = baseHttpClientProvider;
  }

  @Override
  public OkHttpClient get() {
    // The base client is requested again on each get, and any reuse comes from that provider's
    // scope.
    return provideEmptyAuthOkHttpClient(baseHttpClientProvider.get());
  }

  public static NetworkModule_ProvideEmptyAuthOkHttpClientFactory create(
      Provider<OkHttpClient> baseHttpClientProvider) {
    return new NetworkModule_ProvideEmptyAuthOkHttpClientFactory(baseHttpClientProvider);
  }

  public static OkHttpClient provideEmptyAuthOkHttpClient(OkHttpClient baseHttpClient) {
    // The module's result is checked for null and throws if it is missing.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideEmptyAuthOkHttpClient(baseHttpClient));
  }
}
