/*
 * Registers MirrorQuotaViewModel in two Dagger map multibindings keyed by its class through
 * LazyClassKey. BindsModule maps that key to the injected instance as a ViewModel. KeyModule maps
 * the same key to a true marker.
 */
package com.torsabex.emonote.feature.mirror;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MirrorQuotaViewModel_HiltModules {
  private MirrorQuotaViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        MirrorQuotaViewModel.class
    )
    public abstract ViewModel binds(MirrorQuotaViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        MirrorQuotaViewModel.class
    )
    public static boolean provide() {
      // Always true; the class key carries the meaning of the entry.
      return true;
    }
  }
}
