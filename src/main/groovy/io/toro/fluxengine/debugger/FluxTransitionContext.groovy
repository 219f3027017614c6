/*
 * Pairs a state's values with the event that leaves that state.
 */
package io.toro.fluxengine.debugger

import groovy.transform.TupleConstructor

@TupleConstructor
class FluxTransitionContext {
    FluxStateContext fluxStateContext
    String event
}
