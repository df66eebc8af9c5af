/*
 * Registers ServiceReportsViewModel in the view-model maps under its class key. BindsModule adds
 * the injected instance as a ViewModel, and KeyModule adds a true flag under the same key to mark
 * the class as injectable.
 */
package com.torsabex.emonote.feature.service;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ServiceReportsViewModel_HiltModules {
  private ServiceReportsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ServiceReportsViewModel.class)
    public abstract ViewModel binds(ServiceReportsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The boolean carries no data of its own; only the presence of the key in the map matters.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ServiceReportsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
