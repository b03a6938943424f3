/*
 * Binds ConfigRepositoryImpl as the ConfigRepository in the application-wide Hilt component, so
 * every injection of ConfigRepository, such as FlutterEngineModule's, gets one shared instance.
 */
package com.sk.muffin.di

import com.sk.muffin.repository.config.ConfigRepository
import com.sk.muffin.repository.config.ConfigRepositoryImpl

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    @Binds
    @Singleton
    abstract fun bindsConfigRepository(
        repository: ConfigRepositoryImpl
    ): ConfigRepository
}
