/*
 * Builds MirrorViewModel from a DiaryRepository. get pulls the repository from its provider on
 * every call and passes it to newInstance, which calls the constructor. create simply wraps the
 * provider in a new factory.
 */
package com.torsabex.emonote.feature.mirror;

import com.torsabex.emonote.feature.diary.data.DiaryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MirrorViewModel_Factory implements Factory<MirrorViewModel> {
  private final Provider<DiaryRepository> repoProvider;

  public MirrorViewModel_Factory(Provider<DiaryRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public MirrorViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static MirrorViewModel_Factory create(Provider<DiaryRepository> repoProvider) {
    return new MirrorViewModel_Factory(repoProvider);
  }

  public static MirrorViewModel newInstance(DiaryRepository repo) {
    return new MirrorViewModel(repo);
  }
}
