/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push.restructure.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The request queue: runs each request within its time limit and reports to its callback. */
public final class d {
  /** Error code of a request that ran over its time limit. */
  public static final int CODE_TIMEOUT = 1003;
  /** Error code of a request that failed. */
  public static final int CODE_FAILED = 1004;

  private static final d INSTANCE = new d();
  private final ExecutorService runner = Executors.newCachedThreadPool();

  private d() {}

  public static d a() {
    return INSTANCE;
  }

  public <T> void a(final b<T> task) {
    runner.execute(new Runnable() {
      @Override
      public void run() {
        Future<T> result = runner.submit(task.request);
        T value;
        try {
          value = result.get(task.timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          result.cancel(true);
          task.callback.onError(CODE_TIMEOUT);
          return;
        } catch (Exception e) {
          task.callback.onError(CODE_FAILED);
          return;
        }
        task.callback.onSuccess(value);
      }
    });
  }
}
