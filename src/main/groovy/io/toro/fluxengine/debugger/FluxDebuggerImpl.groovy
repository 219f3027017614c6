/*
 * Keeps debug sessions for running flux executions in an in-memory list keyed by context id, and
 * decides at each state and transition the engine reaches whether execution should halt. Commands
 * given to step are stored as a StepType on the debug context. The two intercept methods read that
 * step, together with breakpoints and a one-shot skip flag, and then rewrite the context's status
 * and step. A StatusChangeEvent is published whenever the status flips. attach registers an
 * execution found in the context service, and sendDebugEvent forwards events to the manager only
 * for attached executions.
 */
package io.toro.fluxengine.debugger

import io.toro.fluxengine.event.FluxDebugExecutionEvents
import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.PostEventState
import io.toro.fluxengine.service.context.FluxDefaultContextService
import io.toro.fluxengine.service.manager.FluxManager

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher

/**
 * Implementation of the Flux debugger
 *
 */
class FluxDebuggerImpl implements FluxDebugger {

    private final Logger logger = LoggerFactory.getLogger(FluxDebuggerImpl)

    @Autowired
    FluxManager fluxManager

    @Autowired
    FluxDefaultContextService contextService

    @Autowired
    ApplicationEventPublisher publisher

    /**
     * Every lookup scans this list linearly by id; addContext keeps ids unique, so find returns at
     * most one match.
     */
    ArrayList<FluxDebugContext> contexts = []

    /**
     * Intercepts state debug method
     * @param stateContext
     * @param entry
     * @return
     */
    boolean intercept(final FluxStateContext stateContext, final FluxExecutionEntry entry) {
        FluxContext fluxContext = entry.context
        // A null result means the execution was never attached; the method then returns false and
        // execution runs without debugging.
        FluxDebugContext debugContext = this.getFluxContext(fluxContext.id)
        boolean stop = false

        if (!debugContext) return stop
        final StepType currentStep = debugContext.currentStep
        // Captured before any change so that an event is published only when this call actually
        // flips the status.
        final DebugStatus previousStatus = debugContext.debugStatus

        // Terminate clears the current state on both the engine context and the debug context,
        // then halts.
        if (currentStep == StepType.TERMINATE) {
            fluxContext.setCurrentState(null)
            debugContext.setCurrentState(null)
            stop = true
        } else if (currentStep == StepType.SUSPEND) {
            if (debugContext.debugStatus != DebugStatus.SUSPENDED) {
                logger.debug("State suspended state={} flux={}-{}", fluxContext.currentState, fluxContext.fluxName, fluxContext.id)
            }
            stop = true
        } else if (hasBreakpoint(fluxContext.id, debugContext.currentState) && !debugContext.skipNextBreakpoint) {
            if (debugContext.debugStatus != DebugStatus.SUSPENDED) {
                logger.debug("On breakpoint state={} flux={}-{}", fluxContext.currentState, fluxContext.fluxName, fluxContext.id)
            }
            stop = true
        } else if (currentStep == StepType.RESUME) {
            if (debugContext.debugStatus != DebugStatus.RESUMED) {
                logger.debug("State resumed state={} flux={}-{}", fluxContext.currentState, fluxContext.fluxName, fluxContext.id)
            }
        } else if (currentStep == StepType.OVER || currentStep == StepType.INTO) {
            // RESUMED here means an earlier intercept already let execution move after the step
            // command. Example: paused at A (SUSPENDED), step OVER; the first intercept continues
            // and sets RESUMED, and the next one halts.
            if (debugContext.debugStatus == DebugStatus.RESUMED) {
                stop = true
            } else {
                logger.debug("State step $currentStep state={} flux={}-{}", fluxContext.currentState, fluxContext.fluxName, fluxContext.id)
            }
        }

        // Halting resets the step to SUSPEND so later intercepts keep halting until a new command
        // arrives; continuing clears skipNextBreakpoint so the skip applies to one intercept only.
        if (stop) {
            debugContext.debugStatus = DebugStatus.SUSPENDED
            debugContext.currentStep = StepType.SUSPEND
        } else {
            debugContext.debugStatus = DebugStatus.RESUMED
            debugContext.skipNextBreakpoint = false
        }
        if (previousStatus != debugContext.debugStatus) {
            // Published only on a status flip, so repeated halts at the same point produce no
            // duplicate events.
            publisher.publishEvent(new FluxDebugExecutionEvents.StatusChangeEvent(entry))
        }
        return stop
    }

    /**
     * Intercepts transition debug method
     * @param transitionContext
     * @param entry
     * @return
     */
    boolean intercept(final FluxTransitionContext transitionContext, final FluxExecutionEntry entry) {
        FluxContext fluxContext = entry.context
        boolean stop = false
        FluxDebugContext debugContext = this.getFluxContext(fluxContext.id)

        if (!debugContext) return stop

        // Null-safe because these names are used only in log messages.
        String state = transitionContext?.fluxStateContext?.name
        String event = transitionContext?.event
        final StepType currentStep = debugContext.currentStep
        final DebugStatus previousStatus = debugContext.debugStatus

        if (StepType.TERMINATE == currentStep) {
            fluxContext.setCurrentState(null)
            debugContext.setCurrentState(null)
            stop = true
        } else if (StepType.SUSPEND == currentStep) {
            if (debugContext.debugStatus != DebugStatus.SUSPENDED) {
                logger.debug("Transition suspended transition={} state={} flux={}-{}", event, state, fluxContext.fluxName, fluxContext.id)
            }
            debugContext.debugStatus = DebugStatus.SUSPENDED
            stop = true
        } else if (StepType.RESUME == currentStep) {
            if (debugContext.debugStatus != DebugStatus.RESUMED) {
                logger.debug("Transition resumed transition={} state={} flux={}-{}", event, state, fluxContext.fluxName, fluxContext.id)
                debugContext.debugStatus = DebugStatus.RESUMED
            }
        } else if (StepType.OVER == currentStep) {
            logger.debug("Transition stepped over transition={} state={} flux={}-{}", event, state, fluxContext.fluxName, fluxContext.id)
        } else if (StepType.INTO == currentStep) {
            if (debugContext.debugStatus == DebugStatus.RESUMED) {
                stop = true
            } else {
                logger.debug("Transition stepped into transition={} state={} flux={}-{}", event, state, fluxContext.fluxName, fluxContext.id)
            }
        }

        if (stop) {
            debugContext.debugStatus = DebugStatus.SUSPENDED
            debugContext.currentStep = StepType.SUSPEND
        } else {
            debugContext.debugStatus = DebugStatus.RESUMED
            debugContext.skipNextBreakpoint = false
        }
        if (previousStatus != debugContext.debugStatus) {
            publisher.publishEvent(new FluxDebugExecutionEvents.StatusChangeEvent(entry))
        }
        return stop
    }

    /**
     * Adds a new context to debug
     * @param context
     * @return
     */
    FluxDebugContext addContext(FluxDebugContext context) {
        // If a context with the same id exists it is kept; the argument is still returned.
        def existingContext = contexts.find { it.id == context.id }
        if (!existingContext) {
            contexts << context
        }
        return context
    }

    /**
     * Retrieves a flux context
     * @param contextId
     * @return found context or null
     */
    FluxDebugContext getFluxContext(long contextId) {
        return contexts.find { it.id == contextId }
    }

    /**
     * Removes a flux context from debugger
     * @param contextId id of the context to remove
     * @return true if context removed, otherwise false
     */
    boolean deleteFluxContext(long contextId) {
        // removeAll returns true when at least one entry matched the id.
        return contexts.removeAll { it.id == contextId }
    }

    /**
     * Removes all context from debugger
     */
    void deleteAllContext() {
        contexts.clear()
    }


    /**
     * Sets a breakpoint
     * @param contextId id of the context
     * @param stateName name of the state
     * @param value whether to set or unset breakpoint
     */
    void setBreakpoint(long contextId, String stateName, boolean value) {
        // Null or empty state names are ignored; the breakpoints set stores state names, so adding
        // one twice has no effect.
        if (stateName) {
            if (!getFluxContext(contextId)) throw new FluxNotFoundException(contextId)
            Set breakpoints = getFluxContext(contextId).breakpoints
            if (value) {
                breakpoints.add(stateName)
            } else {
                breakpoints.remove(stateName)
            }
        }
    }

    /**
     * Whether a breakpoint is set at the given state of the context
     * @param contextId id of the context
     * @param stateName name of the state
     * @return true if a breakpoint is set at the given state, otherwise false
     */
    boolean hasBreakpoint(long contextId, String stateName) {
        // A missing context or breakpoint set yields null, which Groovy turns into false for the
        // boolean return.
        return getFluxContext(contextId)?.breakpoints?.contains(stateName)
    }

    /**
     * Resumes flux execution
     * @param contextId id of the context
     */
    private void resume(long contextId) {
        FluxDebugContext debugContext = getFluxContext(contextId)
        debugContext.currentStep = StepType.RESUME
        // step appends to stepHistory only after this runs, so a single SUSPEND entry means
        // suspend was the only earlier command. In that case a breakpoint on the current state may
        // still halt; otherwise the skip lets execution leave the state it is paused on.
        if (debugContext.stepHistory.size() == 1 && debugContext.stepHistory.first() == StepType.SUSPEND) {
            debugContext.skipNextBreakpoint = false
        } else {
            debugContext.skipNextBreakpoint = true
        }
    }

    /**
     * Runs flux execution by stepping over
     * @param contextId id of the context
     */
    private void stepOver(long contextId) {
        FluxDebugContext debugContext = getFluxContext(contextId)
        if (debugContext) {
            debugContext.currentStep = StepType.OVER
            // When the run is currently halted, the next breakpoint check is skipped so that the
            // step is not blocked at once by a breakpoint on the state it is paused at.
            debugContext.skipNextBreakpoint = debugContext.debugStatus == DebugStatus.BREAKPOINT || debugContext.debugStatus == DebugStatus.SUSPENDED
        }
    }

    /**
     * Runs flux execution by stepping into
     * @param contextId id of the context
     */
    private void stepInto(long contextId) {
        FluxDebugContext debugContext = getFluxContext(contextId)
        if (debugContext) {
            debugContext.currentStep = StepType.INTO
            debugContext.skipNextBreakpoint = (debugContext.debugStatus == DebugStatus.BREAKPOINT || debugContext.debugStatus == DebugStatus.SUSPENDED)
        }
    }

    /**
     * Suspends the active flux
     * @param contextId id of the context
     */
    private void suspend(long contextId) {
        FluxDebugContext context = this.getFluxContext(contextId)
        // Only the step is set; the status becomes SUSPENDED at the next intercept.
        if (context?.currentStep != StepType.SUSPEND) {
            context.currentStep = StepType.SUSPEND
        }
    }

    /**
     * Terminates the active flux
     * @param contextId id of the context
     */
    private void terminate(long contextId) {
        def context = this.getFluxContext(contextId)
        // Null-safe, so an unknown id does nothing; the halt and state clearing happen at the next
        // intercept.
        context?.currentStep = StepType.TERMINATE
    }

    /**
     * Advances the state so that flux can be debugged step by step
     * @param type step command type
     * @param contextId id of the context
     */
    @Override
    void step(StepType type, long contextId) {
        // Validation happens here, before dispatch, so the private helpers can assume the context
        // exists.
        FluxDebugContext debugContext = this.getFluxContext(contextId)
        if (null == type) {
            throw new IllegalArgumentException("Step type must be specified")
        }
        if (null == debugContext) throw new FluxNotFoundException(contextId)

        if (StepType.OVER == type) {
            stepOver(contextId)
        } else if (StepType.INTO == type) {
            stepInto(contextId)
        } else if (StepType.RESUME == type) {
            resume(contextId)
        } else if (StepType.SUSPEND == type) {
            suspend(contextId)
        } else if (StepType.TERMINATE == type) {
            terminate(contextId)
        }
        // Appended after dispatch so resume sees only earlier commands; a StepType not matched
        // above is still recorded.
        debugContext.stepHistory << type
    }

    /**
     * Sends an event to active flux for debugging
     * @param contextId id of the context
     * @param waitingStateEvent event to debug with
     * @return
     */
    @Override
    PostEventState sendDebugEvent(long contextId, FluxEvent waitingStateEvent) {
        // Events go to the manager only for executions attached to this debugger.
        if (!getFluxContext(contextId)) throw new FluxNotFoundException(contextId)
        return fluxManager.sendEvent(contextId, waitingStateEvent)
    }

    /**
     * Attaches an existing flux in the store for debugging
     * @param contextId
     * @return debug context of the flux if found in store as FluxDebugContext
     */
    FluxDebugContext attach(long contextId, boolean suspend) {
        FluxDebugContext debugContext = getFluxContext(contextId)
        // A new debug context is built only from an execution the context service knows about; an
        // attached one is reused as is.
        if (!debugContext) {
            FluxContext context = contextService.getFluxContext(contextId)
            if (!context) throw new FluxNotFoundException(contextId)
            debugContext = new FluxDebugContext(context.id)
        }
        // Setting SUSPEND here makes the next intercept halt, and it is not recorded in
        // stepHistory.
        if (suspend) {
            debugContext.currentStep = StepType.SUSPEND
        }
        return addContext(debugContext)
    }
}
