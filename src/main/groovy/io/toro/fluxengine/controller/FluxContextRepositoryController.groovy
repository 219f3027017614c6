/*
 * Serves the /flux-api endpoints that search persisted flux contexts, fetch one context or one
 * state within it, add or remove a context's tags, and return a flux definition as JSON. Each
 * handler passes its request parameters to the context service and maps a null or empty result to
 * a 404 or 400 response. The tag handlers look up the context first, so an unknown ID yields 404
 * before any tag change is attempted. The definition endpoint finds a flux through the loader,
 * either from a context or by name, and writes JSON straight to the servlet response instead of
 * returning a body. The one mapper instance is reused by every definition request.
 */
package io.toro.fluxengine.controller

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.serde.FluxDefinitionMapper
import io.toro.fluxengine.service.context.FluxContextService
import io.toro.fluxengine.service.loader.FluxLoader
import io.toro.fluxengine.util.FluxTagsUtils

import javax.servlet.http.HttpServletResponse

import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody

/**
 * Endpoint for searching and debugging persisted flux contexts.
 *
 */
@ResponseBody
@RequestMapping(value = '/flux-api', produces = 'application/json')
class FluxContextRepositoryController {

    private final FluxContextService contextService

    private final FluxLoader fluxLoader

    /**
     * Created here rather than injected, and shared by all requests the controller serves.
     */
    private final FluxDefinitionMapper definitionMapper = new FluxDefinitionMapper()

    /**
     * Constructor.
     *
     * @param contextService service for getting and persisting flux contexts.
     * @param fluxLoader read-only repository of all loaded flux classes
     */
    FluxContextRepositoryController(FluxContextService contextService, FluxLoader fluxLoader) {
        this.contextService = contextService
        this.fluxLoader = fluxLoader
    }

    /**
     * Get flux contexts according to the given search parameters.
     *
     * @param currentState state to be logged in the context's current state
     * @param startState state to be logged in the context's start state
     * @param tags set of tags that the context contains
     * @param nextRun future timestamp that the next run of a flux or state is scheduled for
     * @param status execution status of the flux
     * @param fluxName name of the flux to search contexts for
     * @param page results page
     * @param limit max results per page
     * @return page of contexts if there are any with the given search parameters
     */
    @RequestMapping(value = '/contexts', method = RequestMethod.GET)
    ResponseEntity getFluxContexts(
            @RequestParam(required = false) String currentState,
            @RequestParam(required = false) String startState,
            @RequestParam(name = 'tag', required = false) Set<String> tags,
            @RequestParam(required = false) Long nextRun,
            @RequestParam(required = false) FluxStatus status,
            @RequestParam(required = false) String fluxName,
            @RequestParam(required = false, defaultValue = '0') Integer page,
            @RequestParam(required = false, defaultValue = '30') Integer limit) {
        // Groovy truth skips the cleanup when tags is null or empty; the same set object is then
        // passed on to the service.
        if (tags) {
            FluxTagsUtils.removeBlanksAndTrimSpaces(tags)
        }
        // When page and limit are absent they default to 0 and 30; every other filter may be null
        // and is passed unchanged.
        return ResponseEntity.ok(contextService.getAllFluxContexts(
            currentState, startState, tags, nextRun, status, fluxName, null, page, limit))
    }

    /**
     * Get the flux context with the given ID.
     *
     * @param contextId ID of the context to get
     * @return context if there is one with the given ID
     */
    @RequestMapping(value = '/context', method = RequestMethod.GET)
    ResponseEntity getFluxContext(
            @RequestParam long contextId) {
        FluxContext context = contextService.getFluxContext(contextId)
        // Groovy truth sends a null context to a 404 with an empty body.
        return context ? ResponseEntity.ok(context) : ResponseEntity.notFound().build()
    }

    /**
     * Get the context of the given state within the flux context with the given ID.
     *
     * @param contextId ID of the flux context
     * @param stateName name of the state
     * @return state context if there is one
     */
    @RequestMapping(value = '/context/state', method = RequestMethod.GET)
    ResponseEntity getStateContext(
            @RequestParam long contextId,
            @RequestParam String stateName) {
        // The safe-navigation operator turns an unknown context ID into null instead of an
        // exception, so a missing context and a missing state both end as 404.
        FluxStateContext context = contextService.getFluxContext(contextId)?.getStateContext(stateName)
        return context ? ResponseEntity.ok(context) : ResponseEntity.notFound().build()
    }

    /**
     * Add the given set of tags to the flux context with the given ID.
     *
     * @param contextId ID of the flux context
     * @param tags set of tags to add
     * @return success response if there is a flux context with the given ID
     */
    @RequestMapping(value = '/context/tag', method = [ RequestMethod.POST, RequestMethod.PUT ])
    ResponseEntity addTags(
            @RequestParam long contextId,
            @RequestParam(name = 'tag', required = false) Set<String> tags) {
        FluxContext context = contextService.getFluxContext(contextId)
        // Checked before touching tags so that an unknown ID is reported as 404 rather than
        // reaching the service.
        if (!context) {
            return ResponseEntity.notFound().build()
        }

        // The tag parameter is optional and may arrive null; whatever the service returns, an
        // empty result is reported as a 400.
        def addedTags = contextService.addTags(contextId, tags)
        if (addedTags.empty) {
            return ResponseEntity.badRequest().body([ message: 'Tags cannot be empty' ])
        }

        // The collection the service returned is interpolated into the message, not the request's
        // tags.
        return ResponseEntity.ok(
            [ message: "Tags $addedTags successfully added to flux context with id '$contextId'".toString() ])
    }

    /**
     * Remove the given set of tags from the flux context with the given ID.
     *
     * @param contextId ID of the flux context
     * @param tags set of tags to remove
     * @return success response if there is a flux context with the given ID
     */
    @RequestMapping(value = '/context/tag', method = RequestMethod.DELETE)
    ResponseEntity removeTags(
            @RequestParam long contextId,
            @RequestParam(name = 'tag', required = false) Set<String> tags) {
        FluxContext context = contextService.getFluxContext(contextId)
        if (!context) {
            return ResponseEntity.notFound().build()
        }

        // Same flow as addTags: existence is checked first, then an empty result becomes a 400.
        def removedTags = contextService.removeTags(contextId, tags)
        if (removedTags.empty) {
            return ResponseEntity.badRequest().body([ message: 'Tags cannot be empty' ])
        }

        return ResponseEntity.ok(
            [ message: "Tags $removedTags successfully removed from flux context with id '$contextId'".toString() ])
    }

    /**
     * Get the flux definition in JSON format either for the given flux name or by finding the flux of the flux context
     * with the given context ID.
     *
     * @param contextId ID of the flux context
     * @param fluxName name of the flux to get the definition for
     * @param response auto-injected response
     * @return failure response if the given parameters are invalid
     */
    @RequestMapping('/definition')
    ResponseEntity getDefinitionForFlux(
            @RequestParam(required = false) Long contextId,
            @RequestParam(required = false) String fluxName,
            HttpServletResponse response) {
        Flux flux = null
        // Groovy truth treats both null and 0 as false, so contextId=0 with a fluxName present
        // falls through to the name lookup, and contextId=0 alone gets the 400 below.
        if (contextId) {
            FluxContext context = contextService.getFluxContext(contextId)
            // An unknown ID answers through FluxNotFoundException.
            if (!context) {
                throw new FluxNotFoundException(contextId)
            }
            flux = fluxLoader.getFlux(context)
        }
        else if (fluxName) {
            flux = fluxLoader.getFlux(fluxName)
        }
        else {
            // Reached only when neither a usable contextId nor a non-empty fluxName was given.
            return ResponseEntity.badRequest()
                .body([ message: 'Invalid parameters contextId or fluxName must be specified' ])
        }
        // The JSON is written directly into the servlet response writer, bypassing Spring's
        // message converters.
        definitionMapper.writeValue(response.writer, flux)
        // Returning null tells Spring MVC that the response is already handled, so the JSON
        // written above stays the body.
        return null
    }

}
