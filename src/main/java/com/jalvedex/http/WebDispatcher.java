package com.jalvedex.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs URLRequests on threads of its own. The pool grows as needed, so a thread that a callback
 * keeps (a Looper that it runs) is never handed another request.
 */
public class WebDispatcher {

  private final ExecutorService pool = Executors.newCachedThreadPool();

  public void dispatch(Runnable request) {
    pool.execute(request);
  }

  public void onClose() {
    // Interrupts running requests; a dispatch afterwards throws RejectedExecutionException.
    pool.shutdownNow();
  }
}
