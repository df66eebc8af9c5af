/*
 * Builds MirrorReportResumeService from a DiaryRepository and an AuthStore. Each get call reads
 * both providers, repository first, and passes the values to newInstance, which invokes the
 * constructor. create wraps the two providers in a new factory. newInstance serves callers that
 * already hold both objects.
 */
package com.torsabex.emonote.feature.mirror;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MirrorReportResumeService_Factory implements Factory<MirrorReportResumeService> {
  private final Provider<DiaryRepository> repoProvider;

  private final Provider<AuthStore> authStoreProvider;

  public MirrorReportResumeService_Factory(Provider<DiaryRepository> repoProvider,
      Provider<AuthStore> authStoreProvider) {
    this.repoProvider = repoProvider;
    this.authStoreProvider = authStoreProvider;
  }

  @Override
  public MirrorReportResumeService get() {
    // Both providers are queried on each get call, so every call constructs a new service from
    // whatever the providers return at that moment.
    return newInstance(repoProvider.get(), authStoreProvider.get());
  }

  public static MirrorReportResumeService_Factory create(Provider<DiaryRepository> repoProvider,
      Provider<AuthStore> authStoreProvider) {
    return new MirrorReportResumeService_Factory(repoProvider, authStoreProvider);
  }

  public static MirrorReportResumeService newInstance(DiaryRepository repo, AuthStore authStore) {
    return new MirrorReportResumeService(repo, authStore);
  }
}
