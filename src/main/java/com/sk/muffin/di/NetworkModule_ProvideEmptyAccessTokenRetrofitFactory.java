/*
 * Produces a further Retrofit binding from two inputs: an OkHttpClient named for empty auth and an
 * existing Retrofit. Both are fetched afresh on each get and passed to
 * NetworkModule.INSTANCE.provideEmptyAccessTokenRetrofit, which decides how they are combined. The
 * client input has the type produced by the empty-auth OkHttpClient factory in this package.
 */
package com.sk.muffin.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideEmptyAccessTokenRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> emptyAuthHttpClientProvider;

  /**
   * The input and the output both have the type Retrofit, so which Retrofit arrives here is set by
   * the component wiring, not by this class.
   */
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideEmptyAccessTokenRetrofitFactory(
      Provider<OkHttpClient> emptyAuthHttpClientProvider, Provider<Retrofit> retrofitProvider) {
    this.emptyAuthHttpClientProvider = emptyAuthHttpClientProvider;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public Retrofit get() {
    // The client is resolved before the Retrofit, and the module receives both together.
    return provideEmptyAccessTokenRetrofit(emptyAuthHttpClientProvider.get(), retrofitProvider.get());
  }

  public static NetworkModule_ProvideEmptyAccessTokenRetrofitFactory create(
      Provider<OkHttpClient> emptyAuthHttpClientProvider, Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideEmptyAccessTokenRetrofitFactory(emptyAuthHttpClientProvider, retrofitProvider);
  }

  public static Retrofit provideEmptyAccessTokenRetrofit(OkHttpClient emptyAuthHttpClient,
      Retrofit retrofit) {
    // A null from the module throws here rather than being injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideEmptyAccessTokenRetrofit(emptyAuthHttpClient, retrofit));
  }
}
