/*
 * Builds a MirrorSemanticService from a DiaryRepository provider, resolving the repository only
 * inside get, so each get makes a new service.
 */
package com.torsabex.emonote.feature.diary;

import com.torsabex.emonote.feature.diary.data.DiaryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MirrorSemanticService_Factory implements Factory<MirrorSemanticService> {
  private final Provider<DiaryRepository> repoProvider;

  public MirrorSemanticService_Factory(Provider<DiaryRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public MirrorSemanticService get() {
    return newInstance(repoProvider.get());
  }

  public static MirrorSemanticService_Factory create(Provider<DiaryRepository> repoProvider) {
    return new MirrorSemanticService_Factory(repoProvider);
  }

  /**
   * Direct construction path that get uses; a caller that already holds a repository can call it
   * without a provider.
   */
  public static MirrorSemanticService newInstance(DiaryRepository repo) {
    return new MirrorSemanticService(repo);
  }
}
