/*
 * Serves the /flux-api endpoints that start a flux, terminate a flux context, and deliver events
 * either to every flux matched by tags or to one context. Each handler hands its input to the
 * autowired FluxManager and wraps the manager's result in a Success response. Termination is the
 * only path that raises an error: a false result from the manager becomes a FluxNotFoundException
 * carrying the context ID.
 */
package io.toro.fluxengine.controller

import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.exception.InvalidFluxDefinitionException
import io.toro.fluxengine.model.FluxExecutionRequest
import io.toro.fluxengine.model.event.FluxEvent
import io.toro.fluxengine.model.event.FluxEventSummary
import io.toro.fluxengine.model.event.PostEventState
import io.toro.fluxengine.response.Success
import io.toro.fluxengine.service.manager.FluxManager

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.ResponseBody

/**
 * Endpoint for managing flux execution.
 *
 */
@ResponseBody
@RequestMapping(value = '/flux-api', produces = 'application/json')
class FluxManagerController {

    /**
     * Field injection: the manager is null until Spring wires it, so the controller only works
     * inside the container.
     */
    @Autowired
    FluxManager fluxManager

    /**
     * Execute a flux.
     *
     * @param fluxName name of the flux to execute
     * @param request body containing the context data and options for the flux to execute
     * @return response containing the flux context ID of the newly executing flux
     */
    @RequestMapping(method = RequestMethod.POST, value = '/execute/{fluxName:.+}')
    ResponseEntity executeFlux(
            @PathVariable String fluxName,
            @RequestBody FluxExecutionRequest request) {
        // The path value overwrites any fluxName sent in the body; the .+ pattern keeps dotted
        // names whole, so /execute/a.b.c gives "a.b.c" instead of Spring treating ".c" as a file
        // extension.
        request.fluxName = fluxName
        // The new context ID comes back as a String, while the other endpoints accept it as a
        // long.
        String contextId = fluxManager.executeFlux(request)
        return Success.fluxExecuting(request.fluxName, contextId)
    }

    /**
     * Terminate a flux.
     *
     * @param contextId ID of the flux context
     * @return success response if there is a flux context with the given ID
     * @throws FluxNotFoundException there is no flux context with the given ID
     */
    @RequestMapping(method = RequestMethod.DELETE, value = '/terminate/{contextId}')
    ResponseEntity terminateFlux(
            @PathVariable long contextId) {
        // A false result is the only signal that the context ID was not found.
        boolean success = fluxManager.terminateFlux(contextId)
        if (!success) {
            throw new FluxNotFoundException(contextId)
        }
        return Success.fluxTerminated()
    }

    /**
     * Send an event to all fluxes filtering only by tags.
     *
     * @param eventRequest body containing the event data
     * @return success response that the event was sent
     */
    @RequestMapping(method = RequestMethod.POST, value = '/event')
    ResponseEntity sendEventThroughTags(@RequestBody FluxEvent eventRequest) {
        // No context ID is given, so which fluxes receive the event is decided by the manager; its
        // summary goes into the response.
        FluxEventSummary eventSummary = fluxManager.sendEvent(eventRequest)
        return Success.eventSent(eventRequest.event, eventSummary)
    }

    /**
     * Send an event to a given flux context.
     *
     * @param eventRequest body containing the event data
     * @param contextId ID of the flux context to send the event to
     * @return success response that the event was sent
     */
    @RequestMapping(method = RequestMethod.POST, value = '/event/{contextId}')
    ResponseEntity sendEvent(
            @PathVariable long contextId,
            @RequestBody FluxEvent eventRequest) {
        // The state the targeted context reports after the event is echoed back to the caller.
        PostEventState transition = fluxManager.sendEvent(contextId, eventRequest)
        return Success.eventSentTo(contextId, eventRequest.event, transition)
    }

    /**
     * Answers 400 with the exception's message, which names the broken rules or the read error.
     */
    @ExceptionHandler(InvalidFluxDefinitionException)
    ResponseEntity invalidFluxDefinition(InvalidFluxDefinitionException exception) {
        return ResponseEntity.badRequest().body(message: exception.message)
    }

}
