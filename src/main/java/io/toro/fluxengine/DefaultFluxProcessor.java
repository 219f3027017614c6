/*
 * Runs flux executions asynchronously and reacts to engine events that start, resume, pause or
 * terminate them. onEvent dispatches to process, which submits a task to the executor. The task
 * loads the start state on a first run and calls doProcess, which hands the current state to the
 * FluxStateProcessor and then either terminates the flux or publishes an execution-ended event.
 * Each submitted task is tracked in executions by context id so terminate and pause can cancel it.
 * FluxExecutionCallback removes that entry and persists the context when the task completes, and
 * on a FluxRuntimeException failure it also publishes an error and terminates the flux.
 */
package io.toro.fluxengine;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.toro.fluxengine.constant.FluxStatus;
import io.toro.fluxengine.debugger.DebugStatus;
import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.debugger.FluxDebugger;
import io.toro.fluxengine.debugger.FluxExecutionEntry;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.exception.runtime.FluxRuntimeException;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxState;
import io.toro.fluxengine.service.context.FluxContextService;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.persistence.PersistenceException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultFluxProcessor implements FluxProcessor, FluxEngineEventListener {

    private final static Logger logger = LoggerFactory.getLogger(DefaultFluxProcessor.class);
    /**
     * Static and inheritable: holds the context being processed on the current worker thread so
     * the stack trace provider installed in the constructor can read its execution history, and
     * threads spawned during processing inherit it.
     */
    private static InheritableThreadLocal<FluxContext> threadLocalContext = new InheritableThreadLocal<>();
    /**
     * Keyed by flux context id and concurrent because process runs on caller threads while
     * callbacks, terminate and pause run on worker threads. It holds one execution per id, so a
     * new process call for the same id replaces the entry.
     */
    private final Map<Long, FluxExecution> executions = new ConcurrentHashMap<>();
    private final FluxStateProcessor stateProcessor;
    private final FluxContextService contextService;
    private final FluxDebugger debugger;
    private FluxEngineEventPublisher eventPublisher;

    private ListeningExecutorService executor;

    @VisibleForTesting
    Map<Long, FluxExecution> getExecutions() {
        return executions;
    }

    public DefaultFluxProcessor(FluxStateProcessor stateProcessor,
                                FluxContextService contextService,
                                FluxDebugger debugger) {
        this.stateProcessor = stateProcessor;
        this.contextService = contextService;
        this.debugger = debugger;
        // These defaults keep the processor usable without calling the setters: a cached thread
        // pool and the no-op publisher.
        setExecutor(Executors.newCachedThreadPool());
        setEventPublisher(NoOpFluxEngineEventPublisher.getInstance());
        // Installed as a static hook, so any FluxRuntimeException built on a thread inside
        // doProcess captures that flux's execution history; on any other thread it gets an empty
        // deque.
        FluxRuntimeException.stackTraceProvider = () -> {
            FluxContext context = threadLocalContext.get();
            return context == null ? new ArrayDeque<>() : context.getExecutionHistory();
        };
    }

    public void setEventPublisher(FluxEngineEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setExecutor(ExecutorService executor) {
        // Wrapped so that submit returns a ListenableFuture that FluxExecutionCallback can attach
        // to.
        this.executor = MoreExecutors.listeningDecorator(executor);
    }

    @Override
    public void onEvent(FluxEngineEvent event) {
        FluxContext context = event.getContext();
        if (event instanceof FluxEngineEvents.ExecutionRequestedEvent) {
            ((FluxEngineEvents.ExecutionRequestedEvent) event).getDebugContext().ifPresent(debugger::addContext);
            process(event.getFlux(), context);
        } else if (event instanceof FluxEngineEvents.TerminationRequestedEvent) {
            terminate(event.getFlux(), event.getContext());
        } else if (event instanceof FluxEngineEvents.PauseRequestedEvent) {
            pause(event.getFlux(), event.getContext());
        } else if (event instanceof FluxEngineEvents.ExternalEventAcceptedEvent) {
            // When a debugger is attached, the next breakpoint is skipped and variables are
            // refreshed for the state being resumed; processing then continues from the context's
            // current state rather than the start state.
            FluxDebugContext debugContext = debugger.getFluxContext(context.getId());
            if (debugContext != null) {
                debugContext.setSkipNextBreakpoint(true);
                debugContext.setVariableContext(context, context.getCurrentState());
            }
            process(event.getFlux(), event.getContext());
        }
    }

    @Override
    public void process(final Flux flux, final FluxContext context) {
        ListenableFuture<Void> task = executor.submit(() -> {
            // A null current state means a fresh run: the event is flagged as a start (true) and
            // the start state is loaded. Otherwise the run resumes where the context stopped.
            if (context.getCurrentState() == null) {
                eventPublisher.publish(new FluxEngineEvents.ExecutionEvent(flux, context, true));
                context.setCurrentState(context.getStartState());
            } else {
                eventPublisher.publish(new FluxEngineEvents.ExecutionEvent(flux, context, false));
            }
            FluxDebugContext debugContext = debugger.getFluxContext(context.getId());
            if (debugContext != null) {
                debugContext.setCurrentState(context.getCurrentState());
            }
            logger.debug("Executing flux {}-{}", context.getFluxName(), context.getId());
            doProcess(flux, context);
            return null;
        });
        // Registration happens after submit, so the task may already be running. The callback is
        // added only after the put, and with a direct executor it runs on the completing thread
        // (or at once if the task is already done), so its remove always follows the put.
        FluxExecution execution = new FluxExecution(flux, context, task);
        executions.put(context.getId(), execution);
        Futures.addCallback(task, new FluxExecutionCallback(execution), MoreExecutors.directExecutor());
    }

    @VisibleForTesting
    void doProcess(Flux flux, FluxContext context) {
        try {
            // Set first so that FluxRuntimeExceptions raised below carry this flux's history; it
            // is cleared in finally because pool threads are reused by other fluxes.
            threadLocalContext.set(context);
            context.setStatus(FluxStatus.PROCESSING);
            // PROCESSING is persisted before the state runs; the second update stores whatever the
            // state processor changed.
            contextService.updateFluxContext(context);
            FluxState currentState = flux.getStateByName(context.getCurrentState());
            FluxStateContext currentStateContext = context.getStateContext(context.getCurrentState());
            // A pending transition alone also triggers processing, even when the state or its
            // context cannot be resolved.
            if ((currentState != null && currentStateContext != null) || context.getCurrentTransition() != null) {
                stateProcessor.process(currentState, currentStateContext);
            }
            // Re-read because processing may have advanced or cleared the current state. A null
            // result, such as after a terminal state clears it, ends the flux via terminate;
            // otherwise the run stops here and the context is kept.
            currentState = flux.getStateByName(context.getCurrentState());
            contextService.updateFluxContext(context);
            if (currentState == null) {
                terminate(flux, context);
            } else {
                eventPublisher.publish(new FluxEngineEvents.ExecutionEndedEvent(flux, context));
                logger.debug("Execution ended for flux {}-{}", context.getFluxName(), context.getId());
            }
        } catch (FluxRuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new FluxRuntimeException(e, new FluxExecutionEntry(flux, context));
        } finally {
            threadLocalContext.remove();
        }
    }

    /**
     * Unwraps to the root cause, or keeps the throwable when it has none, so a
     * CancellationException or an InterruptedException counts even when it arrives wrapped.
     */
    private static boolean causeIsCancellation(Throwable throwable) {
        Throwable rootCause = ExceptionUtils.getRootCause(throwable);
        if (rootCause != null) {
            throwable = rootCause;
        }
        return throwable instanceof InterruptedException ||
                throwable instanceof CancellationException;
    }

    private void cancelExecution(long id) {
        FluxExecution execution = executions.get(id);
        if (execution != null) {
            // cancel(true) interrupts the worker running the task; the state processor's debugger
            // polling returns on that interrupt.
            execution.task.cancel(true);
            executions.remove(id);
        }
    }

    /**
     * Tears down a run: the debug view is marked terminated and given the flux output, listeners
     * are told, the task is cancelled, and both the persisted and the debug contexts are deleted.
     * When doProcess calls this inside the task itself, cancelExecution cancels that same future,
     * so the callback sees a cancellation and skips its error handling.
     */
    private void terminate(Flux flux, FluxContext context) {
        long id = context.getId();
        FluxDebugContext debugContext = debugger.getFluxContext(id);
        if (debugContext != null) {
            debugContext.setDebugStatus(DebugStatus.TERMINATED);
        }
        if (debugContext != null) {
            debugContext.setVariableContext(context.getOutput());
        }
        eventPublisher.publish(new FluxEngineEvents.TerminationEvent(flux, context));
        cancelExecution(id);
        contextService.deleteFluxContext(id);
        debugger.deleteFluxContext(id);
        logger.debug("Successfully terminated flux={}-{}", context.getFluxName(), context.getId());
    }

    /**
     * Unlike terminate, this keeps the persisted context, saved with PENDING status and its
     * current state, so a later process call resumes rather than restarts it; the debug context is
     * still marked terminated and removed.
     */
    private void pause(Flux flux, FluxContext context) {
        long id = context.getId();
        FluxDebugContext debugContext = debugger.getFluxContext(id);
        if (debugContext != null) {
            debugContext.setDebugStatus(DebugStatus.TERMINATED);
        }
        context.setStatus(FluxStatus.PENDING);
        eventPublisher.publish(new FluxEngineEvents.ExecutionEndedEvent(flux, context));
        cancelExecution(id);
        contextService.updateFluxContext(context);
        debugger.deleteFluxContext(id);
        logger.debug("Successfully paused flux={}-{}", context.getFluxName(), context.getId());
    }

    /**
     * Ties a submitted task to its flux and context. equals is not overridden, so the callback's
     * removals match by identity and leave a newer execution under the same id in place.
     */
    private static class FluxExecution {
        Flux flux;
        FluxContext context;
        ListenableFuture task;

        private FluxExecution(Flux flux, FluxContext context, ListenableFuture task) {
            this.flux = Objects.requireNonNull(flux, "null flux");
            this.context = Objects.requireNonNull(context, "null context");
            this.task = Objects.requireNonNull(task, "null execution");
        }
    }

    private class FluxExecutionCallback implements FutureCallback<Void> {
        FluxExecution execution;

        private FluxExecutionCallback(FluxExecution execution) {
            this.execution = Objects.requireNonNull(execution, "null execution");
        }

        @Override
        public void onSuccess(@Nullable Void result) {
            // The two-argument remove deletes the entry only if it still maps to this execution;
            // after that, the context left by doProcess is persisted.
            executions.remove(execution.context.getId(), execution);
            contextService.updateFluxContext(execution.context);
        }

        @Override
        public void onFailure(Throwable throwable) {
            Flux flux = execution.flux;
            FluxContext context = execution.context;
            try {
                // Persisting first records the state the failed run reached, even for
                // cancellations.
                contextService.updateFluxContext(context);
                if (!causeIsCancellation(throwable)) {
                    if (throwable instanceof FluxRuntimeException) {
                        logger.error(throwable.getMessage(), throwable);
                        eventPublisher.publish(new FluxEngineEvents.ErrorEvent(flux, context, throwable));
                        // Only FluxRuntimeExceptions lead to an error event and termination; other
                        // failures are logged and the context is left in place.
                        terminate(flux, context);
                    } else {
                        logger.error("Unexpected exception during state processing, exception is not of type " +
                                FluxRuntimeException.class.getName(), throwable);
                    }
                }
            } catch (PersistenceException e) {
                // A persistence failure during this handling is logged rather than thrown, and the
                // finally block still drops the execution entry.
                logger.error("Failed to persist flux context " + context.getId() + " while handling its failure", e);
            } finally {
                executions.remove(context.getId(), execution);
            }
        }

    }
}
