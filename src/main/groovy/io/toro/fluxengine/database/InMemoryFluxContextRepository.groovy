/*
 * Keeps flux contexts in a ConcurrentHashMap keyed by a long id that this class assigns, and answers every
 * query by streaming or filtering the map's values. Most readers return new objects made by a JSON
 * round trip through the shared mapper, with the status copied back from the stored entry. The
 * name, status and count queries return no contexts, so they make no copies. Writers are
 * synchronized, readers are not; the map lets them read while a writer changes it. Paged variants skip page * limit entries, so pages count from
 * zero, and they follow the map's iteration order.
 */
package io.toro.fluxengine.database

import com.fasterxml.jackson.core.type.TypeReference

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.model.FluxContext
import io.toro.fluxengine.model.serde.FluxRuntimeMapper

import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function
import java.util.function.Predicate
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * Implementation of a Flux Context Repository that stores all Flux Contexts in memory.
 */
class InMemoryFluxContextRepository implements FluxContextRepository {

    /**
     * Next id to hand out. It starts at zero, rises by one per added context and is not reused
     * after a delete.
     */
    private long internalCounter
    /**
     * A ConcurrentHashMap keeps no insertion order, so the order of query results and pages is the map's
     * iteration order.
     */
    private Map<Long, FluxContext> contexts = new ConcurrentHashMap<>()
    private FluxRuntimeMapper mapper = FluxRuntimeMapper.getInstance()

    @Override
    synchronized FluxContext addContext(FluxContext context) {

        // By Groovy truth a null context returns null without using up an id.
        if (!context) {
            return null
        }

        // The caller's instance is not stored or changed. The returned object is the same copy
        // that sits in the map.
        FluxContext contextCopy = deepCopy(context)
        // Post-increment, so the first context gets id 0 and the second gets id 1.
        contextCopy.id = internalCounter++
        contexts.put(contextCopy.id, contextCopy)
        return contextCopy
    }

    @Override
    FluxContext getContext(long contextId) {
        // For an unknown id the map gives null, and deepCopy passes that null straight back.
        return deepCopy(contexts.get(contextId))
    }

    @Override
    boolean exists(long id) {
        // Groovy truth of the stored value, so a missing id gives false.
        return contexts.get(id) as boolean
    }

    @Override
    List<FluxContext> getAllFluxContexts(String currentState, String startState, Set<String> tags, Long nextRun, FluxStatus status, String fluxName, Map<String, String> attributes, Integer page, Integer limit) {
        Stream stream = contexts.values().stream()

        // Each filter is added only when its argument is set. Null or empty strings, a null status
        // and a nextRun of 0 all count as unset by Groovy truth.
        if (currentState) {
            stream = stream.filter({it.currentState == currentState})
        }

        if (startState) {
            stream = stream.filter({it.startState == startState})
        }

        // A non-empty set keeps contexts whose tags include all of the given ones.
        if (tags) {
            stream = stream.filter({it.tags.containsAll(tags)})
        }

        // An empty but non-null set keeps only untagged contexts. A null set applies neither tag
        // filter.
        if (tags != null && tags.empty) {
            stream = stream.filter({it.tags.empty})
        }

        if (nextRun) {
            stream = stream.filter({it.nextRun == nextRun})
        }

        if (status) {
            stream = stream.filter({it.status == status})
        }

        if (fluxName) {
            stream = stream.filter({it.fluxName == fluxName})
        }

        if (attributes) {
            // Each map entry adds its own filter, so every given attribute must equal its value
            // exactly.
            attributes.each { key, value ->
                stream = stream.filter({it.attributes[key] == value})
            }
        }

        // A page of 0 is falsy and falls to the limit-only branch, which gives the same first
        // page. For example, page 2 and limit 10 skip 20 and return at most 10. A page without a
        // limit is ignored.
        if (page && limit) {
            stream = stream.skip(page * limit).limit(limit)
        } else if (limit) {
            stream = stream.limit(limit)
        }

        // Only the matches are serialised and copied.
        return deepCopyList(stream.collect(Collectors.toList()))
    }

    @Override
    List<FluxContext> getFluxContextsByTags(Set<String> tags) {
        // A null or empty set returns the untagged contexts.
        if (!tags || tags.empty) {
            return deepCopyList(contexts.values().stream()
                    .filter({it.tags.isEmpty()})
                    .collect(Collectors.toList()))
        }
        return deepCopyList(this.contexts.values().stream()
                .filter(isContextTaggedWith(tags))
                .collect(Collectors.toList()))
    }

    private static Predicate<FluxContext> isContextTaggedWith(Set<String> tags) {
        // An empty set is contained in any tag set, so an empty set matches every context here.
        return { context -> context.tags.containsAll(tags) } as Predicate
    }

    @Override
    List<FluxContext> getFluxContextsByTags(Set<String> tags, int page, int limit) {
        // The full match list is copied first and then paged, so the skip happens on the copies.
        return getFluxContextsByTags(tags)
                .stream()
                .skip(page * limit)
                .limit(limit)
                .collect(Collectors.toList())
    }

    @Override
    long getFluxContextCount(Set<String> tags) {
        // A null or empty set counts the untagged contexts, as getFluxContextsByTags returns them.
        if (!tags) {
            return contexts.values().stream().filter({it.tags.isEmpty()}).count()
        }
        return this.contexts.values().stream()
                .filter(isContextTaggedWith(tags))
                .count()
    }

    @Override
    List<FluxContext> getAllFluxContexts() {

        // Deep-copy list
        return deepCopyList(contexts.values().asList())
    }

    @Override
    List<FluxContext> getAllFluxContexts(int page, int limit) {
        return deepCopyList(contexts.values().stream()
                .skip(page * limit)
                .limit(limit)
                .collect(Collectors.toList()))
    }

    @Override
    long getFluxContextCount() {
        return contexts.values().size()
    }

    @Override
    FluxStatus getFluxStatus(long id) {
        // Reads the status from the stored entry directly, without copying it.
        return contexts.get(id).status
    }

    @Override
    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status) {

        // Deep-copy list
        return deepCopyList(contexts.values().findAll({it.status == status}).asList())
    }

    @Override
    List<FluxContext> getAllFluxContextsWithStatusOf(FluxStatus status, int page, int limit) {
        return deepCopyList(contexts.values().stream()
                .filter(isFluxStatus(status))
                .skip(page * limit)
                .limit(limit)
                .collect(Collectors.toList()))
    }

    private static Predicate<FluxContext> isFluxStatus(FluxStatus status) {
        return { context -> context.status == status } as Predicate
    }

    @Override
    long getFluxContextCount(FluxStatus status) {
        return this.contexts.values().stream()
                .filter(isFluxStatus(status))
                .count()
    }

    @Override
    List<String> getAllFluxNames() {
        // Names are plain strings, so no copy is needed. distinct keeps the first occurrence of
        // each name.
        return contexts.values().stream()
                .map(fluxToFluxNames())
                .distinct()
                .collect(Collectors.toList())
    }

    private static Function<FluxContext, String> fluxToFluxNames() {
        return { context -> context.fluxName } as Function
    }

    @Override
    List<String> getAllFluxNames(int page, int limit) {
        // Paging is applied to the distinct names, as getFluxNamesCount counts them.
        return contexts.values().stream()
                .map(fluxToFluxNames())
                .distinct()
                .skip(page * limit)
                .limit(limit)
                .collect(Collectors.toList())
    }

    @Override
    long getFluxNamesCount() {
        return this.contexts.values().stream()
                .map(fluxToFluxNames())
                .distinct()
                .count()
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameOf(String name) {

        // Deep-copy list
        return deepCopyList(contexts.values().stream()
                .filter(isFluxName(name))
                .collect(Collectors.toList()))
    }

    private static Predicate<FluxContext> isFluxName(String name) {
        return { context -> context.fluxName == name } as Predicate
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameOf(String name, int page, int limit) {
        return deepCopyList(contexts.values().stream()
                .filter(isFluxName(name))
                .skip(page * limit)
                .limit(limit)
                .collect(Collectors.toList()))
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags) {
        return deepCopyList(this.contexts.values().stream()
                .filter(isFluxName(name))
                .filter(isContextTaggedWith(tags))
                .collect(Collectors.toList()))
    }

    @Override
    List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags, int page, int limit) {
        return deepCopyList(this.contexts.values().stream()
                .filter(isFluxName(name))
                .filter(isContextTaggedWith(tags))
                .skip(page * limit)
                .limit(limit)
                .collect(Collectors.toList()))
    }

    @Override
    List<FluxContext> getAllFluxContextsWithAttribute(String attribute, String value) {
        return deepCopyList(contexts.values().stream()
                .filter({context -> context.getAttributes().get(attribute) == value})
                .collect(Collectors.toList()))
    }

    @Override
    long getFluxContextCount(String name) {
        return this.contexts.values().stream()
                .filter(isFluxName(name))
                .count()
    }

    @Override
    synchronized void updateFluxContext(FluxContext context) {
        if (context) {
            // A copy is stored under the context's id, replacing any entry with that id or adding
            // a new one, so a worker that goes on changing its instance is not read half-way.
            contexts.put(context.id, deepCopy(context))
        }
    }

    @Override
    synchronized void updateContextStatusAndNextRun(long id, FluxStatus status, long nextRun) {
        FluxContext context = contexts.get(id)
        // A null status leaves the current status as it is. nextRun is written in every case.
        if (status) {
            context.status = status
        }
        context.nextRun = nextRun
    }

    @Override
    synchronized void updateContextNextRun(long id, long nextRun) {
        // Changes the stored entry in place, so copies handed out earlier do not see the new
        // value.
        contexts.get(id).nextRun = nextRun
    }

    @Override
    synchronized void updateContextStatus(long id, FluxStatus status) {
        if (status) {
            contexts.get(id).status = status
        }
    }

    @Override
    synchronized void deleteContext(long id) {
        contexts.remove(id)
    }

    @Override
    synchronized void deleteAllContexts() {
        this.contexts.clear()
    }

    private FluxContext deepCopy(FluxContext obj) {
        if (!obj) {
            return null
        }
        String json = mapper.writeValueAsString(obj)
        FluxContext returnObject = mapper.readValue(json, FluxContext)
        // The status is set explicitly, so the copy's status always equals the original's.
        returnObject.status = obj.status
        return returnObject
    }

    private List<FluxContext> deepCopyList(List<FluxContext> obj) {
        String json = mapper.writerFor(new TypeReference<List<FluxContext>>() {}).writeValueAsString(obj)
        // Reading into an array keeps positions aligned, so element i of the copy matches element
        // i of obj.
        FluxContext[] returnObject = mapper.readValue(json, FluxContext[])
        // The status is not carried over by the serialised copy, so it is taken from the originals
        returnObject.eachWithIndex { FluxContext entry, int i ->
            entry.status = obj.get(i).status
        }
        // Groovy coerces the array into a List.
        return returnObject as List<FluxContext>
    }
}
