/*
 * Declares the persistence operations for FluxContext records: adding one, fetching it or its
 * status by id, checking that it exists, listing contexts by tags, name, status or attribute,
 * updating a whole context or only its status and next-run value, and deleting one or all. Most
 * list queries come in a full form and in a form taking a page and limit. Count methods exist
 * for the same filters (tags, name, status, none), so callers can size pages.
 */
package io.toro.fluxengine.database

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.model.FluxContext

interface FluxContextRepository {
    /**
     * save fluxContext.
     * @param fluxContext the flux context
     */
    FluxContext addContext(FluxContext fluxContext)

    /**
     * Gets Flux Context with providen ID.
     * @param id the id
     * @return the context
     */
    FluxContext getContext(long id)

    /**
     * Check if fluxContext exists
     * @param id
     * @return true if exists, false if not
     */
    boolean exists(long id)

    List<FluxContext> getFluxContextsByTags(Set<String> tags)
    
    List<FluxContext> getFluxContextsByTags(Set<String> tags, int page, int limit)

    long getFluxContextCount(Set<String> tags)

    List<FluxContext> getAllFluxContexts()

    List<FluxContext> getAllFluxContexts(int page, int limit)

    /**
     * The boxed Long and Integer parameters here, unlike the primitive ones in the other
     * overloads, can be passed as null.
     */
    List<FluxContext> getAllFluxContexts(String currentState,
                                         String startState,
                                         Set<String> tags,
                                         Long nextRun,
                                         FluxStatus status,
                                         String fluxName,
                                         Map<String, String> attributes,
                                         Integer page,
                                         Integer limit)

    long getFluxContextCount()

    FluxStatus getFluxStatus(long id)

    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status)

    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status, int page, int limit)

    long getFluxContextCount(FluxStatus status)

    List<String> getAllFluxNames()

    List<String> getAllFluxNames(int page, int limit)

    long getFluxNamesCount()

    List<FluxContext> getAllFluxContextsWithNameOf(String name)

    List<FluxContext> getAllFluxContextsWithNameOf(String name, int page, int limit)

    List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags)

    List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags, int page, int limit)

    /**
     * Unlike the other filtered lists, this one has no paged overload and no matching count
     * method.
     */
    List<FluxContext> getAllFluxContextsWithAttribute(String attributeName, String attributeValue)

    long getFluxContextCount(String name)

    void updateFluxContext(FluxContext context)

    /**
     * Sets status and next run together in one call, where updateContextNextRun and
     * updateContextStatus below each set only one of them.
     */
    void updateContextStatusAndNextRun(long id,
                                       FluxStatus status,
                                       long nextRun)

    void updateContextNextRun(long id, long nextRun)

    void updateContextStatus(long id, FluxStatus status)

    void deleteContext(long id)

    void deleteAllContexts()

}
