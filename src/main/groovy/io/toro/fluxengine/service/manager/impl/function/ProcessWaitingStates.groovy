/*
 * Delivers an external event to flux contexts that are paused on a state defining that event,
 * either one context looked up by id or every waiting context found by the event's tags. Both
 * apply methods filter candidates through isWaitingForEvent, then hand each match to applyEvent.
 * applyEvent validates the input against the current state, copies the values into that state's
 * stored input, and marks the context PENDING. It then persists the context and publishes an
 * ExternalEventAccepted event. Each accepted context is reported as a PostEventState made from its
 * id and current state name.
 */
package io.toro.fluxengine.service.manager.impl.function

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.constant.ReservedEvent
import io.toro.fluxengine.constant.ReservedVariables
import io.toro.fluxengine.debugger.FluxDebugContext
import io.toro.fluxengine.debugger.FluxDebugger
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.event.FluxExecutionEvents
import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.PostEventState
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.util.GloopFactory
import io.toro.fluxengine.util.GloopUtils
import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.object.property.GloopObject
import io.toro.gloop.object.property.GloopString

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher

/**
 * Function to support external events for Flux
 */
class ProcessWaitingStates {

    private static final Logger logger = LoggerFactory.getLogger(ProcessWaitingStates)

    @Autowired
    FluxLoader fluxLoader

    @Autowired
    FluxContextService contextService

    @Autowired
    FluxDebugger debugger

    @Autowired
    ApplicationEventPublisher publisher

    /**
     * Apply external event to waiting Flux by context
     *
     * @param contextId Id of Flux context
     *        fluxEvent contains input and event
     * @return Next running state
     */
    PostEventState apply(long contextId, FluxEvent fluxEvent) {
        // An empty or null event name fails fast under Groovy truth, before any context lookup.
        if (!fluxEvent.event) {
            throw new IllegalArgumentException("Event must not be null")
        }

        FluxContext context = contextService.getFluxContext(contextId)
        if (!context) {
            throw new IllegalArgumentException("Flux with id '$contextId' is not found")
        }
        // A context that is not waiting, whose flux cannot be loaded, or whose current state does
        // not define this event is rejected with IllegalStateException rather than being skipped.
        if (!isWaitingForEvent(context, fluxEvent.event)) {
            throw new IllegalStateException("Flux with id '$context.id' is not currently waiting for event " +
                "'$fluxEvent.event'")
        }
        applyEvent(fluxEvent, context)
        // applyEvent does not change currentState, so the returned state is the one that accepted
        // the event and will now resume.
        PostEventState postEventState = new PostEventState(context.id, context.currentState)

        logger.debug('Applied external event to waiting state {}', postEventState)
        return postEventState
    }

    /**
     * Apply external event to waiting Flux contexts
     *
     * @param fluxEvent Event and Input of Flux
     * @return List of next running states
     */
    List<PostEventState> apply(FluxEvent fluxEvent) {
        // Unlike the single-context overload, a missing event yields an empty list instead of an
        // exception.
        List postEventStates = []
        if (!fluxEvent.event) {
            return postEventStates
        }
        List contexts = null
        // AUTO_TRANSITION is matched only against WAITING_UNTIL contexts, and every other event
        // only against WAITING contexts; both queries filter by the event's tags.
        if (fluxEvent.event == ReservedEvent.AUTO_TRANSITION) {
            contexts = contextService.getAllWaitingUntilFluxContextsWithTags(fluxEvent.tags)
        } else {
            contexts = contextService.getAllWaitingFluxContextsWithTags(fluxEvent.tags)
        }
        if (!contexts) {
            return postEventStates
        }
        for (FluxContext context : contexts) {
            // Contexts whose current state does not define this event are skipped silently, so the
            // result may hold fewer entries than contexts.
            if (!isWaitingForEvent(context, fluxEvent.event)) {
                continue
            }
            applyEvent(fluxEvent, context)
            postEventStates << new PostEventState(context.id, context.currentState)
        }

        logger.debug('Applied external event to waiting states {}', postEventStates)
        return postEventStates
    }

    private boolean isWaitingForEvent(FluxContext context, String event) {
        // Any other status returns false without loading the flux definition.
        if (context.status == FluxStatus.WAITING || context.status == FluxStatus.WAITING_UNTIL) {
            Flux flux = null
            try {
                // A missing flux definition is swallowed, and the null-safe calls below then make
                // the method return false.
                flux = fluxLoader.getFlux(context)
            } catch (FluxNotFoundException ignored) {}

            FluxState state = flux?.getStateByName(context.currentState)
            if (state?.definesEvent(event)) {
                return true
            }
        }
        return false
    }

    private void applyEvent(FluxEvent fluxEvent, FluxContext fluxContext) {
        GloopModel input = fluxEvent.input
        // This mutates the caller's input model, and in the tag-based loop the same model is
        // reused for every context.
        input.addChild(new GloopString(ReservedVariables.EVENT, fluxEvent.event))

        Flux flux = fluxLoader.getFlux(fluxContext)
        FluxState state = flux.getStateByName(fluxContext.currentState)
        try {
            // Assigning the input to the state's validation model is the validation step; a
            // failure is logged and rethrown before the context is touched or persisted.
            GloopModel validationModel = GloopFactory.buildStateValidationModel(flux, state)
            validationModel.value = input
        } catch (Exception e) {
            logger.warn("Invalid inputs for waiting flux: " + flux.name, e)
            throw e
        }

        FluxStateContext stateContext = fluxContext.getStateContext(fluxContext.currentState)
        // The EVENT entry is always put into the state input. Any other property only overwrites
        // an existing entry stored under its name plus '$Gloop' with a matching name, so inputs
        // the state does not declare are dropped.
        input.gloopProperties.each {
            if (it.name == ReservedVariables.EVENT) {
                GloopUtils.put(stateContext.input, it)
            } else {
                GloopObject stateInput = stateContext.input.get(it.name + '$Gloop')
                if (stateInput && stateInput.name == it.name) {
                    stateInput.value = it.value
                }
            }
        }

        // The context is marked PENDING and its nextRun is reset to 0.
        fluxContext.status = FluxStatus.PENDING
        fluxContext.nextRun = 0l

        FluxDebugContext debugContext = debugger?.getFluxContext(fluxContext.id)
        if (debugContext) {
            // When a debug session exists, it skips the next breakpoint, and its variables are
            // refreshed from the updated state input.
            debugContext.skipNextBreakpoint = true
            debugContext.setVariableContext(fluxContext, fluxContext.currentState)
        }
        // The context is saved before the acceptance event is published, so listeners see the
        // persisted PENDING state.
        contextService.updateFluxContext(fluxContext)
        publisher?.publishEvent(new FluxExecutionEvents.ExternalEventAccepted(new FluxExecutionEntry(flux,
            fluxContext), fluxEvent.event, fluxContext.currentState))
    }
}
