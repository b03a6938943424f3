/*
 * Dagger qualifier for the Retrofit copy that uses the EmptyAuthOkHttp client.
 */
package com.sk.muffin.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class EmptyTokenRetrofit
