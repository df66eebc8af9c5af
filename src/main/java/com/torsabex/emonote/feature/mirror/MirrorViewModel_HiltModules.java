/*
 * Registers MirrorViewModel in two Dagger map multibindings keyed by its class through
 * LazyClassKey. BindsModule maps that key to the injected MirrorViewModel as a ViewModel, and
 * KeyModule maps the same key to true.
 */
package com.torsabex.emonote.feature.mirror;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MirrorViewModel_HiltModules {
  private MirrorViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        MirrorViewModel.class
    )
    public abstract ViewModel binds(MirrorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        MirrorViewModel.class
    )
    public static boolean provide() {
      // This constant is a marker; only the presence of the key matters.
      return true;
    }
  }
}
