/*
 * Builds ServiceReportsViewModel from one CsRepository: get() fetches the repository from the
 * stored provider on each call and passes it to newInstance, which invokes the constructor.
 */
package com.torsabex.emonote.feature.service;

import com.torsabex.emonote.feature.service.data.CsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceReportsViewModel_Factory implements Factory<ServiceReportsViewModel> {
  private final Provider<CsRepository> csProvider;

  public ServiceReportsViewModel_Factory(Provider<CsRepository> csProvider) {
    this.csProvider = csProvider;
  }

  @Override
  public ServiceReportsViewModel get() {
    return newInstance(csProvider.get());
  }

  public static ServiceReportsViewModel_Factory create(Provider<CsRepository> csProvider) {
    return new ServiceReportsViewModel_Factory(csProvider);
  }

  /**
   * Being static, it lets a caller that already holds a repository construct the view model
   * without any provider.
   */
  public static ServiceReportsViewModel newInstance(CsRepository cs) {
    return new ServiceReportsViewModel(cs);
  }
}
