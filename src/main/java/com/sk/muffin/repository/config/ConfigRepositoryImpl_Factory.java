/*
 * Creates ConfigRepositoryImpl instances for Dagger by calling its constructor with a Context and
 * a Retrofit, each fetched from a provider on every get. No module is involved and no null check
 * is applied, because a constructor cannot return null.
 */
package com.sk.muffin.repository.config;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ConfigRepositoryImpl_Factory implements Factory<ConfigRepositoryImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<Retrofit> retrofitProvider;

  public ConfigRepositoryImpl_Factory(Provider<Context> contextProvider,
      Provider<Retrofit> retrofitProvider) {
    this.contextProvider = contextProvider;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ConfigRepositoryImpl get() {
    return newInstance(contextProvider.get(), retrofitProvider.get());
  }

  public static ConfigRepositoryImpl_Factory create(Provider<Context> contextProvider,
      Provider<Retrofit> retrofitProvider) {
    return new ConfigRepositoryImpl_Factory(contextProvider, retrofitProvider);
  }

  /**
   * newInstance builds from values that are already resolved, skipping the providers entirely.
   */
  public static ConfigRepositoryImpl newInstance(Context context, Retrofit retrofit) {
    return new ConfigRepositoryImpl(context, retrofit);
  }
}
