/*
 * Adds MinorProtectionSettingsViewModel to Hilt's view model multibindings. BindsModule exposes
 * the injected instance as a ViewModel under its class key, and KeyModule contributes a constant
 * true under the same lazily resolved class key.
 */
package com.torsabex.emonote.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MinorProtectionSettingsViewModel_HiltModules {
  private MinorProtectionSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MinorProtectionSettingsViewModel.class)
    public abstract ViewModel binds(MinorProtectionSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MinorProtectionSettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
