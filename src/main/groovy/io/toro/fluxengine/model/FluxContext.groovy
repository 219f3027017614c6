/*
 * Persists one run as an entity. Scalar fields map to columns, and tags and attributes map to
 * collection tables. Input, output, state contexts and history are @Transient and travel together
 * through the runtimeData property as one JSON column. Hibernate calls getRuntimeData when writing
 * and setRuntimeData when loading, which replaces those four fields. The state-list constructor
 * seeds one state context per declared state.
 */
package io.toro.fluxengine.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.type.TypeReference

import io.toro.fluxengine.constant.FluxStatus
import io.toro.fluxengine.debugger.FluxStackTraceElement
import io.toro.fluxengine.debugger.FluxStateContext
import io.toro.fluxengine.model.serde.FluxRuntimeMapper
import io.toro.gloop.object.property.GloopModel

import javax.persistence.Access
import javax.persistence.AccessType
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Transient

/**
 * One run of a flux: where it is, its status and the values of its input, output and states. The
 * values and the execution history are stored as one JSON column.
 */
@Entity
class FluxContext {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id
    String fluxName
    String currentState
    String startState
    String currentTransition
    @Enumerated(EnumType.STRING)
    FluxStatus status
    long nextRun
    boolean waiting
    boolean debugged
    /**
     * Eager, so tags are loaded together with the entity.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> tags = new HashSet<>()
    @ElementCollection(fetch = FetchType.EAGER)
    Map<String, String> attributes = [:]

    /**
     * Not mapped directly; saved and restored through runtimeData, as are the fields below.
     */
    @Transient
    GloopModel input = new GloopModel('input')
    @Transient
    GloopModel output = new GloopModel('output')
    @Transient
    Map<String, FluxStateContext> stateContexts = [:]
    @Transient
    Deque<FluxStackTraceElement> executionHistory = new ArrayDeque<>()

    FluxContext() {}

    FluxContext(String fluxName, List<FluxState> states) {
        this.fluxName = fluxName
        // If two states share a name, the later one replaces the earlier in the map.
        states.each { stateContexts.put(it.name, new FluxStateContext(it)) }
    }

    /**
     * Null for a state the constructor did not seed.
     */
    FluxStateContext getStateContext(String stateName) {
        stateContexts.get(stateName)
    }

    Set<String> getTags() {
        tags
    }

    void setTags(Collection<String> tags) {
        // Copies into a new set, so later changes to the caller's collection do not reach the
        // entity, and duplicates collapse.
        this.tags = new HashSet<>(tags)
    }

    /**
     * Property access makes Hibernate use this getter and setter pair for the column. JsonIgnore
     * keeps the mapper from writing this property into its own output. The column holds up to a
     * million characters.
     */
    @JsonIgnore
    @Access(AccessType.PROPERTY)
    @Column(length = 1000000)
    String getRuntimeData() {
        FluxRuntimeMapper.instance.writeValueAsString(
                [input: input, output: output, stateContexts: stateContexts, executionHistory: executionHistory])
    }

    void setRuntimeData(String json) {
        // Parses into a throwaway FluxContext and copies only the four runtime fields, leaving id,
        // status and the other columns as Hibernate set them.
        FluxContext values = FluxRuntimeMapper.instance.readValue(json, new TypeReference<FluxContext>() {})
        input = values.input
        output = values.output
        stateContexts = values.stateContexts
        executionHistory = values.executionHistory
    }
}
