/*
 * Builds the application's shared objects once and hands them to the screens and the push service
 * that ask for them. The constructor wires one provider per binding, and each provider is fed the
 * providers it depends on: context, then OkHttpClient, Retrofit, ConfigRepository, host channels,
 * FlutterEngine and client channels. DoubleCheck makes each provider create its object on the
 * first get() and return that same instance afterwards, so every class injected here shares one
 * FlutterEngine and one set of channels. The constructor itself builds nothing. The first
 * injection or configRepository() call pulls in the part of the chain it needs.
 */
package com.sk.muffin;

import android.content.Context;

import com.sk.muffin.di.FlutterEngineModule_ProvideClientMethodChannelsFactory;
import com.sk.muffin.di.FlutterEngineModule_ProvideFlutterEngineFactory;
import com.sk.muffin.di.FlutterEngineModule_ProvideHostMethodChannelsFactory;
import com.sk.muffin.di.NetworkModule_ProvideBaseOkHttpClientFactory;
import com.sk.muffin.di.NetworkModule_ProvideDefaultRetrofitFactory;
import com.sk.muffin.flutter.ClientMethodChannels;
import com.sk.muffin.flutter.HostMethodChannels;
import com.sk.muffin.repository.config.ConfigRepository;
import com.sk.muffin.repository.config.ConfigRepositoryImpl_Factory;
import com.sk.muffin.service.MuffinNotificationService;
import com.sk.muffin.service.MuffinNotificationService_GeneratedInjector;
import com.sk.muffin.service.MuffinNotificationService_MembersInjector;
import com.sk.muffin.ui.activity.DeepLinkActivity;
import com.sk.muffin.ui.activity.DeepLinkActivity_GeneratedInjector;
import com.sk.muffin.ui.activity.MainActivity;
import com.sk.muffin.ui.activity.MainActivity_GeneratedInjector;
import com.sk.muffin.ui.fragment.FlutterContainerFragment;
import com.sk.muffin.ui.fragment.FlutterContainerFragment_GeneratedInjector;
import com.sk.muffin.ui.fragment.FlutterContainerFragment_MembersInjector;
import com.sk.muffin.ui.fragment.SplashFragment;
import com.sk.muffin.ui.fragment.SplashFragment_GeneratedInjector;
import com.sk.muffin.ui.fragment.SplashFragment_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import io.flutter.embedding.engine.FlutterEngine;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The application's singleton component, in the form Hilt generates it: each @Singleton binding is
 * built once, on first use, over the modules' factories.
 */
public final class DaggerMuffinApplication_HiltComponents_SingletonC implements
    MainActivity_GeneratedInjector,
    DeepLinkActivity_GeneratedInjector,
    SplashFragment_GeneratedInjector,
    FlutterContainerFragment_GeneratedInjector,
    MuffinNotificationService_GeneratedInjector {
  private final Provider<Context> applicationContextProvider;

  private final Provider<OkHttpClient> provideBaseOkHttpClientProvider;

  private final Provider<Retrofit> provideDefaultRetrofitProvider;

  private final Provider<ConfigRepository> bindsConfigRepositoryProvider;

  private final Provider<HostMethodChannels> provideHostMethodChannelsProvider;

  private final Provider<FlutterEngine> provideFlutterEngineProvider;

  private final Provider<ClientMethodChannels> provideClientMethodChannelsProvider;

  public DaggerMuffinApplication_HiltComponents_SingletonC(Context applicationContext) {
    // The context already exists, so it is only wrapped and there is nothing to create or cache.
    this.applicationContextProvider = InstanceFactory.create(applicationContext);
    // Each factory receives provider fields already assigned above it, so reordering these lines
    // would hand a factory an unset provider.
    this.provideBaseOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideBaseOkHttpClientFactory.create());
    this.provideDefaultRetrofitProvider = DoubleCheck.provider(NetworkModule_ProvideDefaultRetrofitFactory.create(provideBaseOkHttpClientProvider));
    // The factory's type names the implementation, and the raw cast lets it stand as the interface
    // binding, built over both the context and Retrofit.
    this.bindsConfigRepositoryProvider = DoubleCheck.provider((Provider) ConfigRepositoryImpl_Factory.create(applicationContextProvider, provideDefaultRetrofitProvider));
    this.provideHostMethodChannelsProvider = DoubleCheck.provider(FlutterEngineModule_ProvideHostMethodChannelsFactory.create(applicationContextProvider, bindsConfigRepositoryProvider));
    // Creating the engine first creates the host channels and, through them, the config
    // repository, Retrofit and OkHttpClient.
    this.provideFlutterEngineProvider = DoubleCheck.provider(FlutterEngineModule_ProvideFlutterEngineFactory.create(applicationContextProvider, provideHostMethodChannelsProvider));
    // Client channels need the engine, so the first request for them starts the whole chain above.
    this.provideClientMethodChannelsProvider = DoubleCheck.provider(FlutterEngineModule_ProvideClientMethodChannelsFactory.create(provideFlutterEngineProvider));
  }

  /**
   * Called by Hilt_MainActivity's ViewModel factory; repeated calls return the same repository.
   */
  public ConfigRepository configRepository() {
    return bindsConfigRepositoryProvider.get();
  }

  /**
   * There are no fields to set, and MainActivity reaches the repository through
   * configRepository().
   */
  @Override
  public void injectMainActivity(MainActivity mainActivity) {
  }

  /**
   * Nothing to inject, but the call still runs from Hilt_DeepLinkActivity.onCreate.
   */
  @Override
  public void injectDeepLinkActivity(DeepLinkActivity deepLinkActivity) {
  }

  @Override
  public void injectSplashFragment(SplashFragment splashFragment) {
    // Both fragments and the service get the same channel instances from these providers.
    SplashFragment_MembersInjector.injectHostMethodChannels(splashFragment, provideHostMethodChannelsProvider.get());
    SplashFragment_MembersInjector.injectClientMethodChannels(splashFragment, provideClientMethodChannelsProvider.get());
  }

  @Override
  public void injectFlutterContainerFragment(FlutterContainerFragment flutterContainerFragment) {
    FlutterContainerFragment_MembersInjector.injectHostMethodChannels(flutterContainerFragment, provideHostMethodChannelsProvider.get());
    FlutterContainerFragment_MembersInjector.injectClientMethodChannels(flutterContainerFragment, provideClientMethodChannelsProvider.get());
  }

  @Override
  public void injectMuffinNotificationService(
      MuffinNotificationService muffinNotificationService) {
    // If no fragment has asked for client channels yet, this call is what creates the
    // FlutterEngine.
    MuffinNotificationService_MembersInjector.injectClientMethodChannels(muffinNotificationService, provideClientMethodChannelsProvider.get());
  }
}
