/*
 * A Dagger factory that builds a DiaryDetailViewModel from three providers: a DiaryRepository, a
 * DiaryCreateStore and a MirrorReportResumeService. create stores them, and get resolves all three
 * in that order and passes them to newInstance, which runs the constructor. Each get call
 * therefore produces a new view model.
 */
package com.torsabex.emonote.feature.diary;

import com.torsabex.emonote.feature.diary.data.DiaryCreateStore;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.mirror.MirrorReportResumeService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiaryDetailViewModel_Factory implements Factory<DiaryDetailViewModel> {
  private final Provider<DiaryRepository> repoProvider;

  private final Provider<DiaryCreateStore> createStoreProvider;

  private final Provider<MirrorReportResumeService> mirrorResumeProvider;

  public DiaryDetailViewModel_Factory(Provider<DiaryRepository> repoProvider,
      Provider<DiaryCreateStore> createStoreProvider,
      Provider<MirrorReportResumeService> mirrorResumeProvider) {
    this.repoProvider = repoProvider;
    this.createStoreProvider = createStoreProvider;
    this.mirrorResumeProvider = mirrorResumeProvider;
  }

  @Override
  public DiaryDetailViewModel get() {
    // Resolution happens here and not when the factory is built, so an exception from any provider
    // surfaces from get.
    return newInstance(repoProvider.get(), createStoreProvider.get(), mirrorResumeProvider.get());
  }

  public static DiaryDetailViewModel_Factory create(Provider<DiaryRepository> repoProvider,
      Provider<DiaryCreateStore> createStoreProvider,
      Provider<MirrorReportResumeService> mirrorResumeProvider) {
    return new DiaryDetailViewModel_Factory(repoProvider, createStoreProvider, mirrorResumeProvider);
  }

  /**
   * This static variant is for callers with dependencies already resolved, and its parameter order
   * matches the constructor.
   */
  public static DiaryDetailViewModel newInstance(DiaryRepository repo, DiaryCreateStore createStore,
      MirrorReportResumeService mirrorResume) {
    return new DiaryDetailViewModel(repo, createStore, mirrorResume);
  }
}
