/*
 * Provides one shared Flutter engine and the method-channel objects around it. HostMethodChannels
 * is built from the application context and ConfigRepository and handed to the engine provider,
 * which registers its channels on a newly created engine. ClientMethodChannels then wraps that
 * same engine. Because the engine is also put in FlutterEngineCache, lookups by
 * Flutters.DEFAULT_ENGINE_CACHE_NAME reach the same instance.
 */
package com.sk.muffin.di

import android.content.Context

import com.sk.muffin.flutter.ClientMethodChannels
import com.sk.muffin.flutter.Flutters
import com.sk.muffin.flutter.HostMethodChannels
import com.sk.muffin.flutter.view.TmapViewFactory
import com.sk.muffin.repository.config.ConfigRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

import javax.inject.Singleton

@Module
object FlutterEngineModule {
    @Provides
    @Singleton
    fun provideHostMethodChannels(
        @ApplicationContext context: Context,
        configRepository: ConfigRepository
    ): HostMethodChannels {
        return HostMethodChannels(context, configRepository)
    }

    @Provides
    @Singleton
    fun provideFlutterEngine(
        @ApplicationContext context: Context,
        hostMethodChannels: HostMethodChannels
    ): FlutterEngine {
        // A cached engine is returned without the setup below.
        var engine = FlutterEngineCache.getInstance().get(Flutters.DEFAULT_ENGINE_CACHE_NAME)
        if (engine == null) {
            engine = FlutterEngine(context).also {
                // All setup happens before executeDartEntrypoint, so Dart code finds the TMap view
                // type, the host channels and the initial route already in place when it starts.
                it.platformViewsController.registry.registerViewFactory(
                    TmapViewFactory.VIEW_TYPE_TMAP,
                    TmapViewFactory(it)
                )
                hostMethodChannels.registerChannels(it)
                it.navigationChannel.setInitialRoute(Flutters.INITIAL_ROUTE)
                it.dartExecutor.executeDartEntrypoint(
                    DartExecutor.DartEntrypoint.createDefault()
                )
                FlutterEngineCache.getInstance().put(Flutters.DEFAULT_ENGINE_CACHE_NAME, it)
            }
        }
        return engine
    }

    @Provides
    @Singleton
    fun provideClientMethodChannels(engine: FlutterEngine): ClientMethodChannels {
        return ClientMethodChannels(engine)
    }
}
