/*
 * Declares the storage-backed operations on flux contexts: lookup by id, filtered and paged
 * listing, tag editing, status changes, deletion, and counts of flux names and contexts. The
 * default implementation passes null for any filter it does not use, so
 * implementations of the long listing method must accept nulls as unset filters.
 */
package io.toro.fluxengine.service.context

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.model.FluxContext

/**
 * The Context Service is used to query data out of the data storage.
 */
interface FluxContextService {
    FluxContext getFluxContext(long contextId)
    boolean exists(long contextId)
    FluxStateContext getStateContent(long contextId, String stateName)
    List<FluxContext> getAllFluxContexts()
    /**
     * The default implementation cleans the tag set before querying and forwards the other filters
     * unchanged.
     */
    List<FluxContext> getAllFluxContexts(String currentState, String startState, Set<String> tags, Long nextRun,
                                         FluxStatus fluxStatus, String fluxName, Map<String, String> attributes,
                                         Integer page, Integer limit
    )
    Set<String> addTags(long contextId, Set<String> tags)
    Set<String> removeTags(long contextId, Set<String> tags)
    /**
     * In the default implementation this returns PENDING contexts followed by WAITING_UNTIL
     * contexts.
     */
    List<FluxContext> getFluxContextsReadyForProcessing()
    boolean noRunningFlux()
    void deleteFluxContext(long contextId)
    List<FluxContext> getAllFluxContextsWithName(String fluxName)
    void updateFluxContext(FluxContext fluxContext)
    List<FluxContext> getAllFluxContextsWithTags(Set<String> tags)
    List<FluxContext> getAllWaitingFluxContextsWithTags(Set<String> tags)
    List<FluxContext> getAllWaitingUntilFluxContextsWithTags(Set<String> tags)

    FluxContext addContext(FluxContext context)
    void deleteAllContexts()

    void updateContextStatus(long id, FluxStatus fluxStatus)
    /**
     * Get ALL contexts by status
     */
    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus fluxStatus)
    /**
     * Get ALL contexts where a key contains the value.
     */
    List<FluxContext> getContextsWithAttribute(String attributeKey, String attributeValue)
    long getFluxNamesCount()
    /**
     * Paged listing: pages count from zero and limit caps how many names are returned.
     */
    List<String> getAllFluxNames(int page, int limit)
    long getFluxContextCount(String name)
}
