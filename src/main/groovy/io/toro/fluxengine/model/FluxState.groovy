/*
 * Models one state; the lookup helpers find a transition by event name, where the first match wins
 * and an unknown event gives null.
 */
package io.toro.fluxengine.model

import com.fasterxml.jackson.annotation.JsonIgnore

import io.toro.gloop.object.property.GloopModel
import io.toro.gloop.service.step.Step

/**
 * A state of a flux definition: the step it runs, whether it waits, and where its events lead.
 */
class FluxState {
    String name
    Step action
    boolean waiting
    boolean terminalState
    GloopModel input = new GloopModel('input')
    GloopModel output = new GloopModel('output')
    List<FluxStateTransition> transitions = []
    /**
     * Kept apart from transitions, so definesEvent never finds the auto-transition.
     */
    FluxStateTransition autoTransition

    /**
     * Keeps this derived flag out of written definitions.
     */
    @JsonIgnore
    boolean isActionState() {
        action != null
    }

    boolean hasAutoTransition() {
        autoTransition != null
    }

    boolean definesEvent(String event) {
        getFluxStateTransitionByEvent(event) != null
    }

    boolean doesNotDefineEvent(String event) {
        !definesEvent(event)
    }

    FluxStateTransition getFluxStateTransitionByEvent(String event) {
        transitions.find { it.event == event }
    }

    @Override
    String toString() {
        "State '$name'"
    }
}
