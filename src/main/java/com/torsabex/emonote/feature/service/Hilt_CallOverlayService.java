/*
 * Gives the overlay service its dependency injection. It lazily builds one
 * ServiceComponentManager, exposes the component that manager generates, and casts that component
 * to the service's injector to fill the @Inject fields.
 */
package com.torsabex.emonote.feature.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of CallOverlayService. It injects the service in onCreate, before the subclass body runs,
 * through the service component's CallOverlayService_GeneratedInjector.
 */
public abstract class Hilt_CallOverlayService extends Service implements GeneratedComponentManagerHolder {
  /**
   * volatile makes the double-checked initialisation in componentManager() publish a fully built
   * manager to other threads.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_CallOverlayService() {
    super();
  }

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // The first check skips the lock once a manager exists; the second check, under the lock,
    // stops two threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag turns any later call into a no-op, so the fields are injected at most once per
    // instance.
    if (!injected) {
      injected = true;
      ((CallOverlayService_GeneratedInjector) this.generatedComponent()).injectCallOverlayService(UnsafeCasts.<CallOverlayService>unsafeCast(this));
    }
  }
}
