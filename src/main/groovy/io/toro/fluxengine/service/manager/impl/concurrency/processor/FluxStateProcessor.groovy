/*
 * Runs one step of a flux execution as a Callable, typically submitted to a worker pool, and
 * returns the same entry after mutating its context. call() binds the context to a static
 * inheritable thread-local, starts the flux when it has no current state, then either resumes a
 * pending transition or processes the current state. processState resolves the state, lets the
 * debugger intercept, parks waiting states, runs the state's action through a Gloop service,
 * records history and derives the outgoing event. processTransition hands that event to the
 * transition processor and re-enters processState while the new top of history carries a
 * transition that is already due, so a chain of immediate states runs within one call.
 */
package io.toro.fluxengine.service.manager.impl.concurrency.processor

import groovy.transform.builder.Builder

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.constant.ReservedEvent
import io.toro.fluxengine.constant.ReservedVariables
import io.toro.fluxengine.debugger.DebugStatus
import io.toro.fluxengine.debugger.FluxDebugContext
import io.toro.fluxengine.debugger.FluxDebugger
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.debugger.FluxStackTraceElement
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.event.FluxExecutionEvents
import io.toro.fluxengine.exception.runtime.FluxRuntimeException
import io.toro.fluxengine.exception.runtime.UndefinedEventException
import io.toro.fluxengine.exception.runtime.UndefinedStateException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.service.FluxGloopService
import io.toro.fluxengine.service.manager.impl.concurrency.FluxConcurrencyUnit
import io.toro.fluxengine.service.manager.impl.function.transition.ProcessTransition
import io.toro.fluxengine.service.manager.impl.function.transition.model.TransitionData
import io.toro.fluxengine.util.GloopFactory
import io.toro.fluxengine.util.GloopUtils
import io.toro.fluxengine.util.WaitUtils
import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.object.property.GloopString

import java.util.Optional
import java.util.concurrent.Callable
import java.util.function.Supplier

import org.slf4j.Logger
import org.springframework.context.ApplicationEventPublisher

/**
 * The builder supplies every collaborator; the paths through call() dereference the debugger,
 * publisher, logger, concurrency unit, entry and transition processor without null checks, so each
 * must be set before call() runs.
 */
@Builder
class FluxStateProcessor implements Callable<FluxExecutionEntry> {

    FluxDebugger debugger
    ApplicationEventPublisher publisher
    Logger logger
    FluxConcurrencyUnit concurrencyUnit
    FluxExecutionEntry entry
    ProcessTransition transitionProcessor

    /**
     * Static, so all instances share one holder; being inheritable, threads created while the
     * action runs also see the context.
     */
    private static final InheritableThreadLocal<FluxContext> threadLocalContext = new InheritableThreadLocal<>()

    FluxStateProcessor() {
        // The shared thread-local is created once with the class, so a new processor does not
        // replace the holder that a running one uses
    }

    /**
     * Returns null when nothing is bound on this thread, for example outside call() or after its
     * finally block.
     */
    public static FluxContext getThreadLocalContext() {
        return threadLocalContext.get()
    }

    @Override
    FluxExecutionEntry call() {
        try {
            FluxContext context = entry.context
            // Bound before any work so code reached from the state's action can read it, and
            // removed in the finally block so a pooled thread does not carry this context into the
            // next entry.
            threadLocalContext.set(context)

            // A context with no current state has not started yet: it publishes StartedEvent,
            // moves to the start state and mirrors that into the debug context if one exists.
            if (!context.currentState) {
                publisher.publishEvent(new FluxExecutionEvents.StartedEvent(entry))
                context.currentState = context.startState
                FluxDebugContext debugContext = debugger.getFluxContext(context.id)
                if (debugContext != null) {
                    debugContext.currentState = context.currentState
                }
                logger.debug("Started flux ${context.fluxName}-${context.id}")
            }
            // Resume a pending transition, otherwise process the current state
            if (context.currentTransition) {
                processTransition(entry, context.currentTransition)
            } else if (context.currentState) {
                processState(entry)
            }
        } catch (UndefinedStateException e) {
            throw e
        } catch (UndefinedEventException e) {
            throw e
        } catch (Throwable e) {
            throw new FluxRuntimeException(e, entry)
        } finally {
            threadLocalContext.remove()
        }
        entry
    }

    private void processState(FluxExecutionEntry entry) {
        FluxContext context = entry.context
        FluxDebugContext debugContext = debugger.getFluxContext(context.id)
        Flux flux = entry.flux
        // If the concurrency unit no longer reports this id as running, the state and debug
        // mirrors are cleared and nothing further runs.
        if (!concurrencyUnit.isRunning(context.id)) {
            context.currentState = null
            if (debugContext != null) debugContext.currentState = null
            if (debugContext != null) debugContext.currentTransition = null
            return
        }

        // An unknown state name raises UndefinedStateException, which call() rethrows without
        // wrapping.
        FluxState state = Optional.ofNullable(flux.getStateByName(context.currentState))
                .orElseThrow({ -> new UndefinedStateException(context.currentState, entry) } as Supplier)

        FluxStateContext stateContext = context.getStateContext(state.name)
        GloopModel contextModel = GloopFactory.buildStateContentModel(context, stateContext)
        debugContext?.setVariableContext(context, state.name)

        // When a debug context exists and the debugger intercepts, processing stops before the
        // waiting logic or the action runs.
        if (debugContext && debugger.intercept(stateContext, entry)) {
            return
        }

        logger.debug("Processing state state={} flux={}-{}", state.name, context.fluxName, context.id)
        // Arriving at a waiting state only flags the context and sets its status; the action runs
        // on a later call, when waiting is already true and the flag is reset below. Example:
        // first call sets waiting and returns, the next call skips this block and executes the
        // action.
        if (state.waiting && !context.waiting) {
            context.waiting = true

            if (state.hasAutoTransition()) {
                logger.debug("Waiting until={} state={} flux={}-{}", state.autoTransition.wait, state.name, context.fluxName, context.id)

                context.status = FluxStatus.WAITING_UNTIL
                // The wake-up time is computed from the auto-transition's wait expression
                // evaluated against the state's context model.
                context.nextRun = WaitUtils.computeForWait(contextModel, state.autoTransition.wait)
            } else {
                logger.debug("Waiting for event state={} flux={}-{}", state.name, context.fluxName, context.id)
                context.status = FluxStatus.WAITING
            }

            if (debugContext) {
                DebugStatus previousStatus = debugContext.debugStatus
                debugContext.debugStatus = DebugStatus.SUSPENDED
                debugContext.debugStatus = previousStatus
            }
            return
        }
        context.waiting = false
        publisher.publishEvent(new FluxExecutionEvents.StateExecuteEvent(entry))
        logger.debug("Invoking action for state={} flux={}-{} action={}", state.name, context.fluxName, context.id, state.action)
        String event
        // Kept null until constructed so the finally block closes only a context that exists.
        GloopExecutionContext executionContext = null
        Throwable throwable = null
        try {
            GloopModel validationModel = GloopFactory.buildStateValidationModel(flux, state)
            validationModel.setValue(contextModel)
            executionContext = new GloopExecutionContext(contextModel)
            FluxGloopService fluxGloopService = new FluxGloopService("flux:${context.fluxName}:${state.name}")
            fluxGloopService.addChild(state.action)
            fluxGloopService.invokeService(executionContext)
            // Because this runs inside the try, a failure here is handled like a failure of the
            // action itself.
            validationModel.setValue(contextModel)
        } catch (Throwable e) {
            throwable = e
        } finally {
            if (executionContext != null) {
                executionContext.close()
            }
            // History is pushed even when the action failed, so the exception model built below
            // includes the failing state.
            FluxStackTraceElement stackTraceElement = new FluxStackTraceElement(context.fluxName, context.currentState, null, flux.getStateIndex(entry.context.currentState))
            context.executionHistory.push(stackTraceElement)
            if (throwable) {
                // A failed action is only recoverable when the state defines an exception transition
                if (state.transitions.find { it.event == ReservedVariables.EVENT_EXCEPTION }) {
                    // Writing the reserved exception event into the context model makes the later
                    // event lookup pick the exception transition, while the exception details go
                    // to the state's output.
                    GloopString exceptionEvent = new GloopString(ReservedVariables.EVENT, ReservedVariables.EVENT_EXCEPTION)
                    GloopUtils.put(contextModel, exceptionEvent)
                    GloopModel exception = GloopFactory.buildExceptionModel(throwable, context.executionHistory)
                    GloopUtils.put(stateContext.output, exception)
                } else {
                    // Rethrown from the finally block, this reaches call(), which wraps it unless
                    // it is an undefined state or event exception.
                    throw throwable
                }
            }
        }
        event = contextModel.get(ReservedVariables.EVENT)
        // With no event set by the action, action states and waiting states with an
        // auto-transition fall back to the auto-transition event; any other state passes a null
        // event on.
        if ((!event && state.actionState) || (!event && state.waiting && state.autoTransition)) event = ReservedEvent.AUTO_TRANSITION

        if (debugContext != null) debugContext.setVariableContext(context, state.name)
        publisher.publishEvent(new FluxExecutionEvents.StateExecutedEvent(entry, event))

        // A terminal state ends the flux by clearing the current state, and no transition is
        // processed.
        if (state.terminalState) {
            entry.context.currentState = null
            if (debugContext != null) debugContext.currentState = null
            return
        }
        processTransition(entry, event)
    }

    private void processTransition(FluxExecutionEntry entry, String event) {
        transitionProcessor.accept(new TransitionData(entry, event))

        // Recursion if history stack is not empty and the next transition is not future dated(not time to run yet)
        if (entry.context.executionHistory.peek()?.transition) {
            // Example: if the transition set nextRun five seconds ahead, this returns and a later
            // scheduled run picks the state up.
            if (entry.context.nextRun > System.currentTimeMillis()) {
                // future-dated transition, do not process current state
                return
            }

            // Process next state without waiting for the next job execution to kick off
            processState(entry)
        }
    }
}
