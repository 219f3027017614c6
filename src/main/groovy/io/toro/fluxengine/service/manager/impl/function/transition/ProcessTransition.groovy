/*
 * Applies one event to a running flux. It resolves the transition that the current state declares
 * for the event and lets an attached debugger hold it. It then runs the transition's mapping lines
 * from the current state's context into the next state's context, schedules the next run and moves
 * the flux to the next state. The injected publisher, manager and debugger are shared across
 * calls. A terminate event, a missing auto-transition or a debugger interception all return early
 * without changing the current state.
 */
package io.toro.fluxengine.service.manager.impl.function.transition

import io.toro.fluxengine.constant.ReservedEvent
import io.toro.fluxengine.debugger.FluxDebugContext
import io.toro.fluxengine.debugger.FluxDebugger
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.debugger.FluxStackTraceElement
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.debugger.FluxTransitionContext
import io.toro.fluxengine.event.FluxExecutionEvents
import io.toro.fluxengine.exception.runtime.UndefinedEventException
import io.toro.fluxengine.exception.runtime.UndefinedStateException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.model.FluxStateTransition
import io.toro.fluxengine.service.manager.FluxManager
import io.toro.fluxengine.service.manager.impl.function.transition.model.TransitionData
import io.toro.fluxengine.util.GloopFactory
import io.toro.fluxengine.util.WaitUtils
import io.toro.gloop.engine.GloopExecutionContext
import io.toro.gloop.object.property.GloopModel

import java.util.function.Consumer

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher

/**
 * The injected fields are filled only when Spring creates this consumer, so each call expects them
 * to be set.
 */
class ProcessTransition implements Consumer<TransitionData> {
    @Autowired
    ApplicationEventPublisher publisher

    @Autowired
    FluxManager manager

    @Autowired
    FluxDebugger debugger

    private Logger logger = LoggerFactory.getLogger(ProcessTransition.class)

    @Override
    void accept(TransitionData transition) {
        FluxExecutionEntry entry = transition.entry
        FluxContext fluxContext = entry.context
        String currentState = fluxContext.currentState

        Flux flux = entry.flux
        FluxState state = flux.getStateByName(currentState)
        // The reserved auto-transition event reads the state's single auto transition; any other
        // event is looked up by name and yields null when the state does not declare it.
        FluxStateTransition stateTransition = transition.event == ReservedEvent.AUTO_TRANSITION ? state.autoTransition : state.getFluxStateTransitionByEvent(transition.event)
        // When no transition matched, the current transition is cleared to null instead of holding
        // the requested event.
        String event = stateTransition?.event

        fluxContext.setCurrentTransition(event)

        // debugging applies only when the debugger tracks this flux
        FluxDebugContext debugContext = debugger?.getFluxContext(fluxContext.id)
        if (debugContext) {
            // The transition context is looked up under the debugger's current state rather than
            // the flux context's.
            FluxTransitionContext transitionContext = fluxContext.getStateContext(debugContext.currentState).getTransitionContext(event)

            // The debugger shows the reserved auto marker in place of the resolved event name.
            debugContext.setCurrentTransition(transition.event == ReservedEvent.AUTO_TRANSITION ? ReservedEvent.AUTO_TRANSITION : event)
            debugContext.setVariableContext(fluxContext, entry.flux.getStateByName(debugContext.currentState).getFluxStateTransitionByEvent(event)?.to)
            // An interception returns before any event is published, so the flux keeps its current
            // state and transition.
            if (this.debugger.intercept(transitionContext, entry)) {
                return
            }
        }

        publisher.publishEvent(new FluxExecutionEvents.TransitionExecuteEvent(entry))

        logger.debug("Processing transition event={} state={} flux={}-{}", transition.event, currentState, fluxContext.fluxName, fluxContext.id)

        // Terminate is checked before the undefined-event check, so it works on states that never
        // declare it; the executed event is not published on this path.
        if (transition.event == ReservedEvent.TERMINATE) {
            manager.terminateFlux(fluxContext.id)
            return
        }

        // Returns without an exception, leaving the current transition set to null.
        if (transition.event == ReservedEvent.AUTO_TRANSITION && !(stateTransition)) {
            logger.error("{} does not declare an auto-transition.", state)
            return
        }

        // The auto event is exempt because it is never declared as a named event.
        if (state.doesNotDefineEvent(transition.event) && transition.event != ReservedEvent.AUTO_TRANSITION) {
            throw new UndefinedEventException(transition.event, currentState, entry)
        }

        String nextState = stateTransition.to
        if (flux.doesNotDefineState(nextState)) {
            throw new UndefinedStateException(nextState, entry)
        }

        FluxStateContext stateContext = entry.context.getStateContext(currentState)
        GloopModel inputModel = GloopFactory.buildTransitionInputModel(fluxContext, stateContext)
        GloopModel outputModel = GloopFactory.buildTransitionOutputModel(fluxContext, fluxContext.getStateContext(nextState))
        GloopExecutionContext executionContext = new GloopExecutionContext()

        try {
            // The input is bound to the current state's validation model before mapping, and the
            // output to the next state's model afterwards.
            def inputValidation = GloopFactory.buildTransitionInputValidationModel(flux, state)
            inputValidation.setValue(inputModel)

            stateTransition.lines.each {
                it.invoke(executionContext, inputModel, outputModel)
            }

            def outputValidation = GloopFactory.buildTransitionOutputValidationModel(flux, flux.getStateByName(nextState))
            outputValidation.setValue(outputModel)
        } finally {
            // Runs even when mapping or validation throws, so the context is closed and the
            // attempted transition still lands in the execution history.
            executionContext.close()
            FluxStackTraceElement stackTraceElement = new FluxStackTraceElement(fluxContext.fluxName, state.name, transition.event, flux.getStateIndex(state.name))
            fluxContext.executionHistory.push(stackTraceElement)
        }

        // With no wait configured, or for an auto transition out of a waiting state, the next run
        // is 0; otherwise the delay is computed from the input model and the transition's wait.
        if ((transition.event == ReservedEvent.AUTO_TRANSITION && state.waiting) || !(stateTransition.wait)) {
            fluxContext.setNextRun(0)
        } else {
            fluxContext.setNextRun(WaitUtils.computeForWait(inputModel, stateTransition.wait))
        }

        // update the debug variables before the flux moves on to the next state
        if (debugContext != null) {
            debugContext.setVariableContext(fluxContext, nextState)
        }

        // The state advances only after mapping and both validations have completed without
        // throwing.
        fluxContext.setCurrentState(nextState)

        if (debugContext != null) {
            debugContext.setCurrentState(fluxContext.currentState)
        }

        fluxContext.setCurrentTransition(null)

        if (debugContext != null) {
            debugContext.setCurrentTransition(null)
        }

        // Signals completion only after the state, the transition and the debugger view have all
        // been updated.
        publisher.publishEvent(new FluxExecutionEvents.TransitionExecutedEvent(entry))
    }
}
