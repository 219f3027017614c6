package io.toro.fluxengine.debugger

import groovy.transform.EqualsAndHashCode
import groovy.transform.TupleConstructor

/**
 * One state or transition that a flux context went through.
 */
@TupleConstructor
@EqualsAndHashCode
class FluxStackTraceElement {
    String fluxName
    String state
    String transition
    int index

    @Override
    String toString() {
        "${fluxName}.${state}${transition ? " -> $transition" : ''} (state ${index})"
    }
}
