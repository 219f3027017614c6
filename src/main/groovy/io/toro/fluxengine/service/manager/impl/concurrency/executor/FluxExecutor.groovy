package io.toro.fluxengine.service.manager.impl.concurrency.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The worker pool that flux states run on.
 */
class FluxExecutor {
    @Delegate
    ExecutorService executorService = Executors.newCachedThreadPool()
}
