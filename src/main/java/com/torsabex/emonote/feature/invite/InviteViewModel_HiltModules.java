/*
 * Registers InviteViewModel in two Dagger map multibindings, both keyed by its class through
 * LazyClassKey. BindsModule maps that class to the injected InviteViewModel, typed as ViewModel.
 * KeyModule maps the same class to true.
 */
package com.torsabex.emonote.feature.invite;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InviteViewModel_HiltModules {
  /**
   * The private constructor keeps this holder from being instantiated; only its nested modules are
   * used.
   */
  private InviteViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        InviteViewModel.class
    )
    public abstract ViewModel binds(InviteViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        InviteViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }
}
