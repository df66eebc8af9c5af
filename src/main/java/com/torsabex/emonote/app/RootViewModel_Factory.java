/*
 * Builds RootViewModel instances for dependency injection from ten providers held since
 * construction. Each get() takes one value from nine of the providers, in the order of
 * RootViewModel's constructor parameters. The tenth, for CallController, is passed wrapped in a
 * Lazy, so it is only resolved when the view model first asks for it. create() wires the providers
 * without resolving any of them, and newInstance() builds the view model directly from values that
 * are already resolved.
 */
package com.torsabex.emonote.app;

import android.content.Context;

import com.torsabex.emonote.core.auth.AuthStore;
import com.torsabex.emonote.core.events.AppEventsWsClient;
import com.torsabex.emonote.core.payment.PaymentRepository;
import com.torsabex.emonote.feature.auth.data.AuthRepository;
import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.invite.data.InviteRepository;
import com.torsabex.emonote.feature.mirror.MirrorReportResumeService;
import com.torsabex.emonote.feature.profile.data.ProfileRepository;
import com.torsabex.emonote.feature.service.CallController;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class RootViewModel_Factory implements Factory<RootViewModel> {
  /**
   * Providers are stored, not resolved, because the constructor only assigns fields and nothing is
   * fetched until get() runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AuthStore> authStoreProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<DiaryRepository> diaryRepoProvider;

  private final Provider<InviteRepository> inviteRepoProvider;

  private final Provider<ProfileRepository> profileRepoProvider;

  private final Provider<MirrorReportResumeService> mirrorResumeProvider;

  private final Provider<AppEventsWsClient> appEventsProvider;

  private final Provider<PaymentRepository> paymentRepositoryProvider;

  private final Provider<CallController> callControllerProvider;

  /**
   * Takes the providers in the same order that create() passes them positionally, and requests no
   * value from them here.
   */
  public RootViewModel_Factory(Provider<Context> contextProvider,
      Provider<AuthStore> authStoreProvider, Provider<AuthRepository> authRepoProvider,
      Provider<DiaryRepository> diaryRepoProvider, Provider<InviteRepository> inviteRepoProvider,
      Provider<ProfileRepository> profileRepoProvider,
      Provider<MirrorReportResumeService> mirrorResumeProvider,
      Provider<AppEventsWsClient> appEventsProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<CallController> callControllerProvider) {
    this.contextProvider = contextProvider;
    this.authStoreProvider = authStoreProvider;
    this.authRepoProvider = authRepoProvider;
    this.diaryRepoProvider = diaryRepoProvider;
    this.inviteRepoProvider = inviteRepoProvider;
    this.profileRepoProvider = profileRepoProvider;
    this.mirrorResumeProvider = mirrorResumeProvider;
    this.appEventsProvider = appEventsProvider;
    this.paymentRepositoryProvider = paymentRepositoryProvider;
    this.callControllerProvider = callControllerProvider;
  }

  @Override
  public RootViewModel get() {
    // Every call builds a new RootViewModel and calls get() on nine providers in argument order,
    // so their values are obtained right here. DoubleCheck.lazy instead wraps
    // callControllerProvider in a Lazy that calls get() at most once, on the first Lazy.get(), and
    // returns that cached value on later calls.
    return newInstance(contextProvider.get(), authStoreProvider.get(), authRepoProvider.get(), diaryRepoProvider.get(), inviteRepoProvider.get(), profileRepoProvider.get(), mirrorResumeProvider.get(), appEventsProvider.get(), paymentRepositoryProvider.get(), DoubleCheck.lazy(callControllerProvider));
  }

  /**
   * Only forwards to the constructor and resolves nothing.
   */
  public static RootViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AuthStore> authStoreProvider, Provider<AuthRepository> authRepoProvider,
      Provider<DiaryRepository> diaryRepoProvider, Provider<InviteRepository> inviteRepoProvider,
      Provider<ProfileRepository> profileRepoProvider,
      Provider<MirrorReportResumeService> mirrorResumeProvider,
      Provider<AppEventsWsClient> appEventsProvider,
      Provider<PaymentRepository> paymentRepositoryProvider,
      Provider<CallController> callControllerProvider) {
    return new RootViewModel_Factory(contextProvider, authStoreProvider, authRepoProvider, diaryRepoProvider, inviteRepoProvider, profileRepoProvider, mirrorResumeProvider, appEventsProvider, paymentRepositoryProvider, callControllerProvider);
  }

  /**
   * callControllerProvider here is a Lazy rather than a Provider, so the view model decides when,
   * or whether, CallController is created; the other arguments reach the constructor unchanged.
   */
  public static RootViewModel newInstance(Context context, AuthStore authStore,
      AuthRepository authRepo, DiaryRepository diaryRepo, InviteRepository inviteRepo,
      ProfileRepository profileRepo, MirrorReportResumeService mirrorResume,
      AppEventsWsClient appEvents, PaymentRepository paymentRepository,
      Lazy<CallController> callControllerProvider) {
    return new RootViewModel(context, authStore, authRepo, diaryRepo, inviteRepo, profileRepo, mirrorResume, appEvents, paymentRepository, callControllerProvider);
  }
}
