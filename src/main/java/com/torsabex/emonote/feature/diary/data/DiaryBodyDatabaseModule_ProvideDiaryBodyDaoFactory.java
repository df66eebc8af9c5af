/*
 * Dagger factory that builds a DiaryBodyDao. get() takes a DiaryBodyDatabase from the injected
 * provider and passes it to the module's provideDiaryBodyDao, and checkNotNullFromProvides rejects
 * a null result. Nothing is cached here, so each get() asks the provider again. create and the
 * static method let callers build the factory or run the provision directly.
 */
package com.torsabex.emonote.feature.diary.data;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies DiaryBodyDao from DiaryBodyDatabaseModule, asking the shared database on each call.
 */
public final class DiaryBodyDatabaseModule_ProvideDiaryBodyDaoFactory implements Factory<DiaryBodyDao> {
  private final Provider<DiaryBodyDatabase> databaseProvider;

  public DiaryBodyDatabaseModule_ProvideDiaryBodyDaoFactory(
      Provider<DiaryBodyDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DiaryBodyDao get() {
    return provideDiaryBodyDao(databaseProvider.get());
  }

  public static DiaryBodyDatabaseModule_ProvideDiaryBodyDaoFactory create(
      Provider<DiaryBodyDatabase> databaseProvider) {
    return new DiaryBodyDatabaseModule_ProvideDiaryBodyDaoFactory(databaseProvider);
  }

  public static DiaryBodyDao provideDiaryBodyDao(DiaryBodyDatabase database) {
    return Preconditions.checkNotNullFromProvides(DiaryBodyDatabaseModule.INSTANCE.provideDiaryBodyDao(database));
  }
}
