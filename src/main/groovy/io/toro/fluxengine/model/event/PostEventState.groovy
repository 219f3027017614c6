package io.toro.fluxengine.model.event

import groovy.transform.ToString
import groovy.transform.TupleConstructor

/**
 * A flux context that an event moved or started, with the state it runs next.
 */
@ToString
@TupleConstructor
class PostEventState {
    long contextId
    String state
}
