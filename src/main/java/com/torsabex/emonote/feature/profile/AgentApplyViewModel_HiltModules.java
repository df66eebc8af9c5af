/*
 * Enters AgentApplyViewModel into two maps keyed by its class. BindsModule contributes the view
 * model itself, typed as ViewModel, and KeyModule contributes the constant true, so the key's
 * presence is all the second map records.
 */
package com.torsabex.emonote.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AgentApplyViewModel_HiltModules {
  private AgentApplyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AgentApplyViewModel.class)
    public abstract ViewModel binds(AgentApplyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AgentApplyViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
