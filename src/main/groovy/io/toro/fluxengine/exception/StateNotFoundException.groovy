/*
 * Unchecked exception for a missing state, with a free message or one naming the state and its
 * flux.
 */
package io.toro.fluxengine.exception

class StateNotFoundException extends RuntimeException {
    StateNotFoundException(String message) {
        super(message)
    }

    StateNotFoundException(String stateName, String fluxName) {
        super("Could not find state $stateName for flux $fluxName")
    }
}
