/*
 * Dagger qualifier for the OkHttpClient that the EmptyTokenRetrofit binding is built on.
 */
package com.sk.muffin.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class EmptyAuthOkHttp
