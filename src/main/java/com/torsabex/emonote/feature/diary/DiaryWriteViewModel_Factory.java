/*
 * Builds a DiaryWriteViewModel for Dagger from eight injected providers, one per constructor
 * argument. The constructor and create only store the providers without resolving them. Each get
 * call then resolves every provider and passes the results to newInstance, which calls the view
 * model constructor. A new view model is therefore made on every get, while whether its
 * dependencies are shared depends on how each provider is scoped.
 */
package com.torsabex.emonote.feature.diary;

import android.content.Context;

import com.torsabex.emonote.core.identity.IdentityRepository;
import com.torsabex.emonote.core.identity.MinorProtectionRepository;
import com.torsabex.emonote.core.network.UploadRepository;
import com.torsabex.emonote.feature.diary.data.DiaryCreateStore;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.service.data.CsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiaryWriteViewModel_Factory implements Factory<DiaryWriteViewModel> {
  /**
   * Providers stay unresolved until get, so building the factory itself creates none of the
   * dependencies.
   */
  private final Provider<Context> contextProvider;

  private final Provider<DiaryRepository> repoProvider;

  private final Provider<UploadRepository> uploadProvider;

  private final Provider<CsRepository> csRepoProvider;

  private final Provider<DiaryCreateStore> diaryCreateStoreProvider;

  private final Provider<MirrorSemanticService> semanticServiceProvider;

  private final Provider<IdentityRepository> identityRepoProvider;

  private final Provider<MinorProtectionRepository> minorProtectionRepoProvider;

  public DiaryWriteViewModel_Factory(Provider<Context> contextProvider,
      Provider<DiaryRepository> repoProvider, Provider<UploadRepository> uploadProvider,
      Provider<CsRepository> csRepoProvider, Provider<DiaryCreateStore> diaryCreateStoreProvider,
      Provider<MirrorSemanticService> semanticServiceProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<MinorProtectionRepository> minorProtectionRepoProvider) {
    this.contextProvider = contextProvider;
    this.repoProvider = repoProvider;
    this.uploadProvider = uploadProvider;
    this.csRepoProvider = csRepoProvider;
    this.diaryCreateStoreProvider = diaryCreateStoreProvider;
    this.semanticServiceProvider = semanticServiceProvider;
    this.identityRepoProvider = identityRepoProvider;
    this.minorProtectionRepoProvider = minorProtectionRepoProvider;
  }

  @Override
  public DiaryWriteViewModel get() {
    // Providers are resolved in the same order as the view model constructor's parameters, and an
    // exception from any of them stops construction before the view model exists.
    return newInstance(contextProvider.get(), repoProvider.get(), uploadProvider.get(), csRepoProvider.get(), diaryCreateStoreProvider.get(), semanticServiceProvider.get(), identityRepoProvider.get(), minorProtectionRepoProvider.get());
  }

  /**
   * Static entry point for wiring code that does the same as the constructor; it returns a new
   * factory on each call rather than a shared one.
   */
  public static DiaryWriteViewModel_Factory create(Provider<Context> contextProvider,
      Provider<DiaryRepository> repoProvider, Provider<UploadRepository> uploadProvider,
      Provider<CsRepository> csRepoProvider, Provider<DiaryCreateStore> diaryCreateStoreProvider,
      Provider<MirrorSemanticService> semanticServiceProvider,
      Provider<IdentityRepository> identityRepoProvider,
      Provider<MinorProtectionRepository> minorProtectionRepoProvider) {
    return new DiaryWriteViewModel_Factory(contextProvider, repoProvider, uploadProvider, csRepoProvider, diaryCreateStoreProvider, semanticServiceProvider, identityRepoProvider, minorProtectionRepoProvider);
  }

  /**
   * Constructs the view model directly from dependencies that are already resolved, so callers
   * holding instances can skip the providers; get delegates here so both paths share one
   * constructor call.
   */
  public static DiaryWriteViewModel newInstance(Context context, DiaryRepository repo,
      UploadRepository upload, CsRepository csRepo, DiaryCreateStore diaryCreateStore,
      MirrorSemanticService semanticService, IdentityRepository identityRepo,
      MinorProtectionRepository minorProtectionRepo) {
    return new DiaryWriteViewModel(context, repo, upload, csRepo, diaryCreateStore, semanticService, identityRepo, minorProtectionRepo);
  }
}
