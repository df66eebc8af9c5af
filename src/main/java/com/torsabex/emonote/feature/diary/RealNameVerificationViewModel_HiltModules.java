/*
 * Makes RealNameVerificationViewModel available to Hilt as a ViewModel by adding two entries under
 * the same lazy class key: BindsModule maps the key to the view model itself, and KeyModule maps
 * it to a constant true.
 */
package com.torsabex.emonote.feature.diary;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RealNameVerificationViewModel_HiltModules {
  private RealNameVerificationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RealNameVerificationViewModel.class)
    public abstract ViewModel binds(RealNameVerificationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RealNameVerificationViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
