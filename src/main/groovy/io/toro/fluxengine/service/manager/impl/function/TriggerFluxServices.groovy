/*
 * Starts a new execution of every flux whose trigger matches the event name, passing the event
 * input with the trigger name added. FluxSearch supplies the matching fluxes, and each one is run
 * through FluxManager using a request built from its name and that input. Each started run is
 * reported as a PostEventState pairing the value executeFlux returns with the flux's start state.
 * A validation failure for one flux is logged and skipped, so the remaining fluxes still start.
 */
package io.toro.fluxengine.service.manager.impl.function

import io.toro.fluxengine.constant.ReservedVariables
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxExecutionRequest
import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.PostEventState
import io.toro.fluxengine.service.manager.FluxManager
import io.toro.fluxengine.service.search.FluxSearch
import io.toro.fluxengine.util.GloopUtils
import io.toro.gloop.exception.GloopValidationException
import io.toro.gloop.object.property.GloopString

import java.util.function.Function

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired

/**
 * Function to support trigger Flux by events
 */
class TriggerFluxServices implements Function<FluxEvent, List<PostEventState>> {

    private final Logger logger = LoggerFactory.getLogger(TriggerFluxServices)

    @Autowired
    FluxSearch search

    @Autowired
    FluxManager manager

    /**
     * Start execution of Fluxes with matching trigger to given event
     *
     * @param fluxEvent Event to match trigger of flux
     *        and input to be passed to Flux
     * @return List of states of the started Fluxes
     */
    List<PostEventState> apply(FluxEvent fluxEvent) {
        String event = fluxEvent.event
        List startedFluxes = []
        List fluxes = search.getFluxByTrigger(event)
        // When no flux matches, the input is returned unmodified and nothing runs.
        if (!fluxes) {
            return startedFluxes
        }

        // The TRIGGER variable is added to the caller's input in place, and that same input
        // instance is shared by every request below.
        GloopUtils.put(fluxEvent.input, new GloopString(ReservedVariables.TRIGGER, event))
        for (Flux flux : fluxes) {
            try {
                FluxExecutionRequest request = new FluxExecutionRequest.FluxExecutionRequestBuilder(flux.name)
                    .input(fluxEvent.input).build()
                // Only GloopValidationException is caught, so any other exception from executeFlux
                // aborts the loop and discards the fluxes already recorded.
                startedFluxes << new PostEventState(manager.executeFlux(request), flux.startState)
            } catch (GloopValidationException e) {
                logger.warn("Unable to trigger flux with name ${flux.name} due to validation error", e)
            }
        }

        logger.debug('Triggered flux services: {}', startedFluxes)
        return startedFluxes
    }
}
