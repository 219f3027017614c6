/*
 * Handles a flux runtime exception in three steps: it logs the error, publishes an error event
 * naming the state the flux was in, and then asks the manager to terminate that flux by its
 * context id.
 */
package io.toro.fluxengine.exception.handler

import io.toro.fluxengine.event.FluxExecutionEvents
import io.toro.fluxengine.exception.runtime.FluxRuntimeException
import io.toro.fluxengine.service.manager.FluxManager

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationEventPublisher

/**
 * Base implementation of the {@link FluxRuntimeExceptionHandler} interface. All Flux Exceptions are redirected here.
 */
class FluxRuntimeExceptionHandlerImpl implements FluxRuntimeExceptionHandler {

    ApplicationEventPublisher publisher
    FluxManager manager
    Logger logger

    @Autowired
    FluxRuntimeExceptionHandlerImpl(final ApplicationEventPublisher publisher,
                                    final FluxManager manager) {
        // The .@ operator writes the fields directly, bypassing Groovy property setters.
        this.@publisher = publisher
        this.@manager = manager
        this.@logger = LoggerFactory.getLogger(this.class)
    }

    @Override
    void accept(FluxRuntimeException e) {
        logger.error(e.message, e)
        // The event is published before terminateFlux, so the current state it records is read
        // before termination.
        publisher.publishEvent(new FluxExecutionEvents.ErrorEvent(e.entry, e.entry.context.currentState, e))
        manager.terminateFlux(e.entry.context.id)
    }

}
