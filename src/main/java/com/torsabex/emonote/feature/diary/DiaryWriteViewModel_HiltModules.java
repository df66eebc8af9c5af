/*
 * Registers DiaryWriteViewModel with Hilt's ViewModel lookup through two map entries under the
 * same lazy class key: BindsModule exposes the view model as a ViewModel, and KeyModule adds a
 * constant true for that key.
 */
package com.torsabex.emonote.feature.diary;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DiaryWriteViewModel_HiltModules {
  private DiaryWriteViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DiaryWriteViewModel.class)
    public abstract ViewModel binds(DiaryWriteViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiaryWriteViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
