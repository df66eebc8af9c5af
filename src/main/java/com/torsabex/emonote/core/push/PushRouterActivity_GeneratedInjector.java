/*
 * Declares the method through which the component injects a PushRouterActivity's fields.
 */
package com.torsabex.emonote.core.push;

public interface PushRouterActivity_GeneratedInjector {
  void injectPushRouterActivity(PushRouterActivity pushRouterActivity);
}
