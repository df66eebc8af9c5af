/*
 * Registers MirrorPurchaseViewModel in two Dagger map multibindings keyed by its class through
 * LazyClassKey. BindsModule maps that key to the injected instance, typed as ViewModel. KeyModule
 * maps the same key to true.
 */
package com.torsabex.emonote.feature.mirror;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MirrorPurchaseViewModel_HiltModules {
  private MirrorPurchaseViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        MirrorPurchaseViewModel.class
    )
    public abstract ViewModel binds(MirrorPurchaseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        MirrorPurchaseViewModel.class
    )
    public static boolean provide() {
      // The constant true carries no data; the entry matters only through its class key.
      return true;
    }
  }
}
