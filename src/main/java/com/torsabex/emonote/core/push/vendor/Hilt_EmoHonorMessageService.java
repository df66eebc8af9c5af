package com.torsabex.emonote.core.push.vendor;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of EmoHonorMessageService: injects its fields in onCreate, through the service
 * component's EmoHonorMessageService_GeneratedInjector.
 */
public abstract class Hilt_EmoHonorMessageService extends com.hihonor.push.sdk.HonorMessageService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((EmoHonorMessageService_GeneratedInjector) this.generatedComponent()).injectEmoHonorMessageService(UnsafeCasts.<EmoHonorMessageService>unsafeCast(this));
    }
  }
}
