/*
 * Registers ServiceViewModel in the view-model maps under its class key. BindsModule contributes
 * the injected instance as a ViewModel, and KeyModule contributes a true flag marking the key as
 * present.
 */
package com.torsabex.emonote.feature.service;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ServiceViewModel_HiltModules {
  private ServiceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ServiceViewModel.class)
    public abstract ViewModel binds(ServiceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The boolean carries no data of its own; only the key's presence matters.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ServiceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
