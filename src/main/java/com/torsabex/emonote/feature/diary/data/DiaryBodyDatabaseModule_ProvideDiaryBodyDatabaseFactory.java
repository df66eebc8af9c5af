/*
 * Dagger factory that builds the DiaryBodyDatabase. get() takes a Context from the injected
 * provider and passes it to the module's provideDiaryBodyDatabase, and checkNotNullFromProvides
 * rejects a null result. The factory itself holds no instance, so any sharing depends on the
 * module or the component's scoping. create and the static method build the factory or run the
 * provision directly.
 */
package com.torsabex.emonote.feature.diary.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the process-wide DiaryBodyDatabase from DiaryBodyDatabaseModule.
 */
public final class DiaryBodyDatabaseModule_ProvideDiaryBodyDatabaseFactory implements Factory<DiaryBodyDatabase> {
  private final Provider<Context> contextProvider;

  public DiaryBodyDatabaseModule_ProvideDiaryBodyDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DiaryBodyDatabase get() {
    return provideDiaryBodyDatabase(contextProvider.get());
  }

  public static DiaryBodyDatabaseModule_ProvideDiaryBodyDatabaseFactory create(
      Provider<Context> contextProvider) {
    return new DiaryBodyDatabaseModule_ProvideDiaryBodyDatabaseFactory(contextProvider);
  }

  public static DiaryBodyDatabase provideDiaryBodyDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DiaryBodyDatabaseModule.INSTANCE.provideDiaryBodyDatabase(context));
  }
}
