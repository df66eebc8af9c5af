package com.torsabex.emonote;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of EmoNoteApplication. It owns the singleton component, built on first use from the
 * application context, and injects the application in onCreate before any other work.
 */
public abstract class Hilt_EmoNoteApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The supplier runs on the first generatedComponent call. The component then holds this
   * application as the context for every singleton.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerEmoNoteApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_EmoNoteApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before super.onCreate, so fields are set before EmoNoteApplication.onCreate
    // does its own setup.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag turns repeat calls into no-ops, so the application is never injected twice.
    if (!injected) {
      injected = true;
      // Safe only because EmoNoteApplication is the one subclass.
      ((EmoNoteApplication_GeneratedInjector) generatedComponent()).injectEmoNoteApplication(UnsafeCasts.<EmoNoteApplication>unsafeCast(this));
    }
  }
}
