/*
 * Shuts an executor down and blocks until it has terminated, waiting in one-day slices. The common
 * ForkJoinPool is left untouched when SDK_INT is above M.
 */
package net.gartevan.lib.time;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class Weekz$$ExternalSyntheticBackport3 {
  public static void shutdownAndAwaitTermination(ExecutorService executorService) {
    if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || executorService != ForkJoinPool.commonPool()) {
      boolean terminated = executorService.isTerminated();
      if (!terminated) {
        executorService.shutdown();
        boolean interrupted = false;
        while (!terminated) {
          try {
            terminated = executorService.awaitTermination(1, TimeUnit.DAYS);
          } catch (InterruptedException e) {
            // Only the first interrupt escalates to shutdownNow and the wait then carries on; the
            // thread's interrupt flag is set again once termination is seen.
            if (!interrupted) {
              executorService.shutdownNow();
              interrupted = true;
            }
          }
        }
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
