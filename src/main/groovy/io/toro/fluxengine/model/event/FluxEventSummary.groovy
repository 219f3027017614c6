package io.toro.fluxengine.model.event

import groovy.transform.TupleConstructor

/**
 * The waiting contexts an event moved on and the fluxes it started.
 */
@TupleConstructor
class FluxEventSummary {
    List<PostEventState> transitions
    List<PostEventState> executions
}
