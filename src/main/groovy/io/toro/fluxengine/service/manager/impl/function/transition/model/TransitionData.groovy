package io.toro.fluxengine.service.manager.impl.function.transition.model

import groovy.transform.TupleConstructor

import io.toro.fluxengine.debugger.FluxExecutionEntry

/**
 * An event to apply to the current state of an entry.
 */
@TupleConstructor
class TransitionData {
    FluxExecutionEntry entry
    String event
}
