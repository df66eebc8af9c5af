/*
 * Builds ServiceViewModel from four dependencies: CsRepository, DiaryRepository, CallController
 * and MainTabSelection. Each dependency has its own provider, and get() resolves all four in that
 * order and passes them to newInstance, which invokes the constructor.
 */
package com.torsabex.emonote.feature.service;

import com.torsabex.emonote.feature.diary.data.DiaryRepository;
import com.torsabex.emonote.feature.main.MainTabSelection;
import com.torsabex.emonote.feature.service.data.CsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceViewModel_Factory implements Factory<ServiceViewModel> {
  private final Provider<CsRepository> csProvider;

  private final Provider<DiaryRepository> diaryRepoProvider;

  /**
   * Because this is a provider and not a fixed instance, whether view models share one
   * CallController depends on how CallController is bound. CallController_Factory on its own
   * builds a new controller on every get().
   */
  private final Provider<CallController> callControllerProvider;

  private final Provider<MainTabSelection> mainTabSelectionProvider;

  public ServiceViewModel_Factory(Provider<CsRepository> csProvider,
      Provider<DiaryRepository> diaryRepoProvider,
      Provider<CallController> callControllerProvider,
      Provider<MainTabSelection> mainTabSelectionProvider) {
    this.csProvider = csProvider;
    this.diaryRepoProvider = diaryRepoProvider;
    this.callControllerProvider = callControllerProvider;
    this.mainTabSelectionProvider = mainTabSelectionProvider;
  }

  @Override
  public ServiceViewModel get() {
    return newInstance(csProvider.get(), diaryRepoProvider.get(), callControllerProvider.get(), mainTabSelectionProvider.get());
  }

  public static ServiceViewModel_Factory create(Provider<CsRepository> csProvider,
      Provider<DiaryRepository> diaryRepoProvider,
      Provider<CallController> callControllerProvider,
      Provider<MainTabSelection> mainTabSelectionProvider) {
    return new ServiceViewModel_Factory(csProvider, diaryRepoProvider, callControllerProvider, mainTabSelectionProvider);
  }

  /**
   * The argument order follows ServiceViewModel's constructor. A dependency added there needs a
   * field, a constructor parameter and matching arguments in get(), create() and here.
   */
  public static ServiceViewModel newInstance(CsRepository cs, DiaryRepository diaryRepo,
      CallController callController, MainTabSelection mainTabSelection) {
    return new ServiceViewModel(cs, diaryRepo, callController, mainTabSelection);
  }
}
