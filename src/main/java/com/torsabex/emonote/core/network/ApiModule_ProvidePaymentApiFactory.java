package com.torsabex.emonote.core.network;

import com.torsabex.emonote.core.payment.PaymentApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Supplies PaymentApi from ApiModule using the shared Retrofit instance.
 */
public final class ApiModule_ProvidePaymentApiFactory implements Factory<PaymentApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvidePaymentApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PaymentApi get() {
    return providePaymentApi(retrofitProvider.get());
  }

  public static ApiModule_ProvidePaymentApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvidePaymentApiFactory(retrofitProvider);
  }

  /**
   * Throws if ApiModule.providePaymentApi returns null, so a PaymentApi is never injected as null.
   */
  public static PaymentApi providePaymentApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.providePaymentApi(retrofit));
  }
}
