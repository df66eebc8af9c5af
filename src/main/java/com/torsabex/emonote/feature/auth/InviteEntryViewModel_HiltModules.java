/*
 * Adds InviteEntryViewModel to two class-keyed Dagger map multibindings. BindsModule binds the
 * instance under ViewModel, and KeyModule puts true under the same lazy class key.
 */
package com.torsabex.emonote.feature.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InviteEntryViewModel_HiltModules {
  /**
   * The private constructor means the outer class only groups the two nested modules and is never
   * instantiated.
   */
  private InviteEntryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(InviteEntryViewModel.class)
    public abstract ViewModel binds(InviteEntryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InviteEntryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
