/*
 * Registers DiaryHomeViewModel in two class-keyed Dagger map multibindings. BindsModule binds the
 * instance under ViewModel, and KeyModule puts true under the same lazy class key.
 */
package com.torsabex.emonote.feature.diary;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DiaryHomeViewModel_HiltModules {
  /**
   * The private constructor means the outer class only groups the two nested modules and is never
   * instantiated.
   */
  private DiaryHomeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DiaryHomeViewModel.class)
    public abstract ViewModel binds(DiaryHomeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiaryHomeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
