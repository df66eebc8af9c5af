/*
 * Builds MirrorQuotaViewModel from a DiaryRepository. get asks the provider for the repository on
 * each call and passes it to newInstance, which runs the constructor. create wraps the provider in
 * a new factory.
 */
package com.torsabex.emonote.feature.mirror;

import com.torsabex.emonote.feature.diary.data.DiaryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MirrorQuotaViewModel_Factory implements Factory<MirrorQuotaViewModel> {
  private final Provider<DiaryRepository> repoProvider;

  public MirrorQuotaViewModel_Factory(Provider<DiaryRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public MirrorQuotaViewModel get() {
    // The repository is fetched at the moment of construction, not when the factory is created.
    return newInstance(repoProvider.get());
  }

  public static MirrorQuotaViewModel_Factory create(Provider<DiaryRepository> repoProvider) {
    return new MirrorQuotaViewModel_Factory(repoProvider);
  }

  public static MirrorQuotaViewModel newInstance(DiaryRepository repo) {
    return new MirrorQuotaViewModel(repo);
  }
}
