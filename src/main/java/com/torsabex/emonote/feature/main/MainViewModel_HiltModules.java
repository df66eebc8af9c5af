/*
 * Registers MainViewModel in two Dagger map multibindings keyed by its class through LazyClassKey.
 * BindsModule maps that key to the injected MainViewModel as a ViewModel, and KeyModule maps the
 * same key to true.
 */
package com.torsabex.emonote.feature.main;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        MainViewModel.class
    )
    public abstract ViewModel binds(MainViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        MainViewModel.class
    )
    public static boolean provide() {
      // The value is a constant true, so this map entry records only that the key is present.
      return true;
    }
  }
}
