/*
 * Builds the default Retrofit instance from an OkHttpClient obtained through a provider,
 * delegating to NetworkModule.INSTANCE.provideDefaultRetrofit. Which OkHttpClient arrives is fixed
 * by the component's wiring, not by this class.
 */
package com.sk.muffin.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideDefaultRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> httpClientProvider;

  public NetworkModule_ProvideDefaultRetrofitFactory(Provider<OkHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public Retrofit get() {
    // The client is fetched on every get, so a fresh Retrofit depends on both this call and the
    // client provider's scope.
    return provideDefaultRetrofit(httpClientProvider.get());
  }

  public static NetworkModule_ProvideDefaultRetrofitFactory create(
      Provider<OkHttpClient> httpClientProvider) {
    return new NetworkModule_ProvideDefaultRetrofitFactory(httpClientProvider);
  }

  public static Retrofit provideDefaultRetrofit(OkHttpClient httpClient) {
    // checkNotNullFromProvides throws if the module returns null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDefaultRetrofit(httpClient));
  }
}
