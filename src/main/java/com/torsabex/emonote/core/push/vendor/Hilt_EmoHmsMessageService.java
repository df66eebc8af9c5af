package com.torsabex.emonote.core.push.vendor;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of EmoHmsMessageService: injects its fields in onCreate, through the service
 * component's EmoHmsMessageService_GeneratedInjector.
 */
public abstract class Hilt_EmoHmsMessageService extends com.huawei.hms.push.HmsMessageService implements GeneratedComponentManagerHolder {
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
      ((EmoHmsMessageService_GeneratedInjector) this.generatedComponent()).injectEmoHmsMessageService(UnsafeCasts.<EmoHmsMessageService>unsafeCast(this));
    }
  }
}
