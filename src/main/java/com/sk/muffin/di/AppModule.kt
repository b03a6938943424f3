/*
 * Declares a Dagger module object with no provider or binding methods.
 */
package com.sk.muffin.di

import dagger.Module

@Module
object AppModule
