/*
 * Implements the context service by delegating each call to one FluxContextRepository, adding tag
 * cleaning and status merging on top. Tag sets used in filters, additions, removals and new
 * contexts go through FluxTagsUtils.removeBlanksAndTrimSpaces before reaching the repository;
 * getAllFluxContextsWithTags is the exception. Tag edits load a context, change its tag set in
 * memory and write the whole context back. The readiness and waiting queries run one repository
 * query per status and join the results into one list.
 */
package io.toro.fluxengine.service.context

import com.google.common.collect.ImmutableSet
import com.google.common.collect.Sets

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.database.FluxContextRepository
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.util.FluxTagsUtils

class FluxDefaultContextService implements FluxContextService {

    /**
     * Every method reads or writes through this repository; the service keeps no state of its own.
     */
    FluxContextRepository repository

    FluxDefaultContextService(FluxContextRepository repository) {
        this.repository = repository
    }

    @Override
    FluxContext getFluxContext(long contextId) {
        return repository.getContext(contextId)
    }

    @Override
    boolean exists(long contextId) {
        return repository.exists(contextId)
    }

    @Override
    FluxStateContext getStateContent(long contextId, String stateName) {
        // The safe-navigation operator returns null when no context exists for the id, rather than
        // throwing.
        return repository.getContext(contextId)?.getStateContext(stateName)
    }

    @Override
    List<FluxContext> getAllFluxContexts() {
        return repository.getAllFluxContexts()
    }

    @Override
    List<FluxContext> getAllFluxContexts(
            String currentState, String startState, Set<String> tags, Long nextRun, FluxStatus fluxStatus,
            String fluxName, Map<String, String> attributes, Integer page, Integer limit
    ) {
        // A null tag set stays null, so the repository receives no tag filter rather than an empty
        // one.
        def cleanedTags = tags != null ? FluxTagsUtils.removeBlanksAndTrimSpaces(tags) : null
        return repository.getAllFluxContexts(
                currentState, startState, cleanedTags, nextRun, fluxStatus, fluxName,
                attributes, page, limit
        )
    }

    @Override
    Set<String> addTags(long contextId, Set<String> tags) {
        def cleanedTags = tags != null ? FluxTagsUtils.removeBlanksAndTrimSpaces(tags) : null
        // Groovy truth makes a null or empty cleaned set return an empty set without reading or
        // writing the repository.
        if (!cleanedTags || cleanedTags.empty) {
            return Collections.emptySet()
        }
        def instance = repository.getContext(contextId)
        // The change is made to the loaded copy and only persists through the update call that
        // follows.
        instance.tags.addAll(cleanedTags)
        repository.updateFluxContext(instance)
        // Returns every cleaned tag that was requested, including tags the context already had.
        return cleanedTags
    }

    @Override
    Set<String> removeTags(long contextId, Set<String> tags) {
        def cleanedTags = tags != null ? FluxTagsUtils.removeBlanksAndTrimSpaces(tags) : null
        if (!cleanedTags || cleanedTags.empty) {
            return Collections.emptySet()
        }
        def instance = repository.getContext(contextId)
        // Removal is in memory and then persisted, like addTags; the result lists all requested
        // cleaned tags, whether or not the context had them.
        instance.tags.removeAll(cleanedTags)
        repository.updateFluxContext(instance)
        return cleanedTags
    }

    @Override
    List<FluxContext> getFluxContextsReadyForProcessing() {
        List<FluxContext> contexts = []
        // PENDING contexts come first in the returned list, and WAITING_UNTIL contexts are
        // appended after them.
        contexts.addAll(repository.getAllFluxContextsWithStatusOf(FluxStatus.PENDING))

        contexts.addAll(repository.getAllFluxContextsWithStatusOf(FluxStatus.WAITING_UNTIL))
        return contexts
    }

    @Override
    boolean noRunningFlux() {
        // Groovy truth turns an empty or null result into true, meaning no context is in
        // PROCESSING.
        return !repository.getAllFluxContextsWithStatusOf(FluxStatus.PROCESSING)
    }

    @Override
    void deleteFluxContext(long contextId) {
        repository.deleteContext(contextId)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithName(String fluxName) {
        return repository.getAllFluxContextsWithNameOf(fluxName)
    }

    @Override
    void updateFluxContext(FluxContext fluxContext) {
        repository.updateFluxContext(fluxContext)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithTags(Set<String> tags) {
        // Unlike the other tag methods, this passes the tags to the repository without cleaning
        // them.
        return repository.getFluxContextsByTags(tags)
    }

    @Override
    List<FluxContext> getAllWaitingFluxContextsWithTags(Set<String> tags) {
        def cleanedTags = tags != null ? FluxTagsUtils.removeBlanksAndTrimSpaces(tags) : null
        List<FluxContext> fluxes = []
        // The branch tests the raw tags, not the cleaned ones. For example, a set holding only
        // blank strings still takes this branch, but it passes the cleaned set to the repository.
        if (tags && !tags.empty) {
            // Two queries, WAITING and then WAITING_UNTIL, are concatenated in that order; no
            // other filters are applied.
            fluxes.addAll(repository.getAllFluxContexts(null,
                    null,
                    cleanedTags,
                    null,
                    FluxStatus.WAITING,
                    null,
                    null,
                    null,
                    null
            ))

            fluxes.addAll(repository.getAllFluxContexts(null,
                    null,
                    cleanedTags,
                    null,
                    FluxStatus.WAITING_UNTIL,
                    null,
                    null,
                    null,
                    null
            ))
        } else {
            // With no tags, an empty mutable set is passed in place of null for both status
            // queries.
            fluxes.addAll(repository.getAllFluxContexts(null,
                    null,
                    Sets.newHashSet(),
                    null,
                    FluxStatus.WAITING,
                    null,
                    null,
                    null,
                    null
            ))

            fluxes.addAll(repository.getAllFluxContexts(null,
                    null,
                    Sets.newHashSet(),
                    null,
                    FluxStatus.WAITING_UNTIL,
                    null,
                    null,
                    null,
                    null
            ))
        }

        return fluxes
    }

    @Override
    List<FluxContext> getAllWaitingUntilFluxContextsWithTags(Set<String> tags) {
        def cleanedTags = tags != null ? FluxTagsUtils.removeBlanksAndTrimSpaces(tags) : null
        // Same branch rule as the waiting query above, but with the single WAITING_UNTIL status;
        // the empty-tags case passes an immutable empty set.
        if (tags && !tags.empty) {
            return repository.getAllFluxContexts(
                    null,
                    null,
                    cleanedTags,
                    null,
                    FluxStatus.WAITING_UNTIL,
                    null,
                    null,
                    null,
                    null
            )
        } else {
            return repository.getAllFluxContexts(
                    null,
                    null,
                    ImmutableSet.of(),
                    null,
                    FluxStatus.WAITING_UNTIL,
                    null,
                    null,
                    null,
                    null
            )
        }
    }

    @Override
    FluxContext addContext(FluxContext context) {
        // Overwrites the context's own tag set with the cleaned one before storing, so the
        // caller's object is changed too.
        context.tags = FluxTagsUtils.removeBlanksAndTrimSpaces(context.tags)
        return repository.addContext(context)
    }

    @Override
    void deleteAllContexts() {
        // Removes every stored context in one repository call.
        this.repository.deleteAllContexts()
    }

    @Override
    void updateContextStatus(long id, FluxStatus fluxStatus) {
        // Changes only the status by id, without loading the context first.
        this.repository.updateContextStatus(id, fluxStatus)
    }

    @Override
    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus fluxStatus) {
        return repository.getAllFluxContextsWithStatusOf(fluxStatus)
    }

    @Override
    List<FluxContext> getContextsWithAttribute(String attributeKey, String attributeValue) {
        return repository.getAllFluxContextsWithAttribute(attributeKey, attributeValue)
    }

    @Override
    long getFluxNamesCount() {
        return repository.getFluxNamesCount()
    }

    @Override
    List<String> getAllFluxNames(int page, int limit) {
        return repository.getAllFluxNames(page, limit)
    }

    @Override
    long getFluxContextCount(String name) {
        return repository.getFluxContextCount(name)
    }
}
