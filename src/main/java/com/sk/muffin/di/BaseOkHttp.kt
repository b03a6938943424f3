/*
 * Dagger qualifier marking the OkHttpClient built with the app's interceptors.
 */
package com.sk.muffin.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class BaseOkHttp
