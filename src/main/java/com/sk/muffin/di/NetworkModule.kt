/*
 * Builds the app's HTTP stack: a base OkHttpClient with shared interceptors, a default Retrofit on
 * that client using Gson, and a second Retrofit qualified as EmptyTokenRetrofit. The
 * EmptyAuthOkHttp client is the base client instance itself, so both Retrofits send requests
 * through the same client.
 */
package com.sk.muffin.di

import com.sk.muffin.BuildConfig
import com.sk.muffin.dataStore
import com.sk.muffin.datastore.PrefKey
import com.sk.muffin.ext.blockingGet
import com.sk.muffin.network.interceptors.ContentTypeInterceptor
import com.sk.muffin.network.interceptors.DeviceInfoHeaderInterceptor
import com.sk.muffin.network.interceptors.NetworkExceptionInterceptor

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
object NetworkModule {

    /**
     * Application interceptors run in the order added: NetworkExceptionInterceptor first, then the
     * content-type and device-info interceptors.
     */
    @Provides
    @Singleton
    @BaseOkHttp
    fun provideBaseOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(NetworkExceptionInterceptor())
            .addInterceptor(ContentTypeInterceptor("application/json;charset=UTF-8"))
            .addInterceptor(DeviceInfoHeaderInterceptor())
            .apply {
                // The flavor match ignores case, so "dev" or "DEV" both enable body logging; as a
                // network interceptor it sees requests as sent.
                if (BuildConfig.FLAVOR.equals("dev", true)) {
                    addNetworkInterceptor(HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    })
                }
            }
            .build()

    @Singleton
    @Provides
    fun provideDefaultRetrofit(@BaseOkHttp httpClient: OkHttpClient): Retrofit {
        // Read once, when this singleton is first provided; a base URL stored afterward does not
        // change this Retrofit, and a missing value falls back to the default host.
        val baseUrl = dataStore.blockingGet(PrefKey.BASE_URL) ?: "https://cdn.skmuffin.com"
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Singleton
    @Provides
    @EmptyTokenRetrofit
    fun provideEmptyAccessTokenRetrofit(
        @EmptyAuthOkHttp emptyAuthHttpClient: OkHttpClient,
        retrofit: Retrofit
    ): Retrofit {
        return retrofit.newBuilder().client(emptyAuthHttpClient).build()
    }

    @Provides
    @Singleton
    @EmptyAuthOkHttp
    fun provideEmptyAuthOkHttpClient(@BaseOkHttp baseHttpClient: OkHttpClient): OkHttpClient {
        return baseHttpClient
    }
}
