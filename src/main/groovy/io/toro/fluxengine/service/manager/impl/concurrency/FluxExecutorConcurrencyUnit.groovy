/*
 * Wraps each entry's processor in a listenable task, records it by context id and runs it on the
 * shared executor. When the task ends, its record is dropped and the outcome goes to a fresh post
 * processor. The map is the only record of what is running, so isRunning and cancellation depend
 * on the callbacks removing entries. The constructor also points FluxRuntimeException at the
 * history of whichever context the current thread is processing.
 */
package io.toro.fluxengine.service.manager.impl.concurrency

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFutureTask
import com.google.common.util.concurrent.MoreExecutors

import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.exception.runtime.FluxRuntimeException
import io.toro.fluxengine.service.manager.impl.concurrency.executor.FluxExecutor
import io.toro.fluxengine.service.manager.impl.concurrency.postprocessor.FluxPostProcessorFactory
import io.toro.fluxengine.service.manager.impl.concurrency.processor.FluxStateProcessor
import io.toro.fluxengine.service.manager.impl.concurrency.processor.FluxStateProcessorFactory

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

import org.springframework.beans.factory.annotation.Autowired

/**
 * Runs each entry's state processor on the flux executor and hands the result to a post processor.
 */
class FluxExecutorConcurrencyUnit implements FluxConcurrencyUnit {

    @Autowired
    FluxExecutor executor

    @Autowired
    FluxStateProcessorFactory processorFactory

    @Autowired
    FluxPostProcessorFactory postProcessorFactory

    /**
     * Concurrent, because worker threads remove entries while callers add and query.
     */
    private final Map<Long, Future> running = new ConcurrentHashMap<>()

    FluxExecutorConcurrencyUnit() {
        // Uses a thread-local lookup, so the history belongs to the context processed on the
        // throwing thread, or is null when there is none.
        FluxRuntimeException.stackTraceProvider = { FluxStateProcessor.getThreadLocalContext()?.executionHistory }
    }

    @Override
    void submitFluxExecutionEntry(FluxExecutionEntry entry) {
        long contextId = entry.context.id
        ListenableFutureTask<FluxExecutionEntry> task = ListenableFutureTask.create(processorFactory.apply(entry))
        FutureCallback<FluxExecutionEntry> postProcessor = postProcessorFactory.get()
        // Recorded before the task is handed to the executor, so the callback's removal cannot
        // come first.
        running.put(contextId, task)
        Futures.addCallback(task, new FutureCallback<FluxExecutionEntry>() {
            @Override
            void onSuccess(FluxExecutionEntry result) {
                // The two-argument remove drops only this task, so a newer task for the same
                // context stays recorded.
                running.remove(contextId, task)
                postProcessor.onSuccess(result)
            }

            @Override
            void onFailure(Throwable throwable) {
                running.remove(contextId, task)
                postProcessor.onFailure(throwable)
            }
        }, MoreExecutors.directExecutor())
        executor.execute(task)
    }

    @Override
    boolean cancelFluxExecution(long contextId) {
        // Returns false when nothing is recorded; cancel(true) interrupts a running worker, and
        // the callback's later remove finds nothing.
        running.remove(contextId)?.cancel(true)
    }

    @Override
    boolean isRunning(long contextId) {
        running.containsKey(contextId)
    }
}
