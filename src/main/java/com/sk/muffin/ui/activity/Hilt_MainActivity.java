/*
 * Injects MainActivity before its base activity's onCreate. It also wraps the default ViewModel
 * factory so that ConfigViewModel is built with the component's singleton ConfigRepository. Any
 * other ViewModel class falls through to the factory the superclass supplies.
 */
package com.sk.muffin.ui.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import com.sk.muffin.DaggerMuffinApplication_HiltComponents_SingletonC;
import com.sk.muffin.MuffinApplication;
import com.sk.muffin.ui.MuffinBaseActivity;
import com.sk.muffin.ui.viewmodel.ConfigViewModel;

/**
 * A generated base class for MainActivity: injects it from the application's component in
 * onCreate, and gives its default ViewModel factory the component's bindings.
 */
public abstract class Hilt_MainActivity<VB extends ViewBinding> extends MuffinBaseActivity<VB> {
  private boolean injected = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    inject();
    super.onCreate(savedInstanceState);
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      component().injectMainActivity((MainActivity) this);
    }
  }

  private DaggerMuffinApplication_HiltComponents_SingletonC component() {
    return ((MuffinApplication) getApplicationContext()).getComponent();
  }

  @NonNull
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory delegate = super.getDefaultViewModelProviderFactory();
    return new ViewModelProvider.Factory() {
      @NonNull
      @Override
      public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This compares exact classes, so a subclass of ConfigViewModel would go to the delegate
        // instead.
        if (modelClass == ConfigViewModel.class) {
          // Each call builds a new ViewModel, but every one shares the single repository held by
          // the component.
          return modelClass.cast(new ConfigViewModel(component().configRepository()));
        }
        return delegate.create(modelClass);
      }
    };
  }
}
