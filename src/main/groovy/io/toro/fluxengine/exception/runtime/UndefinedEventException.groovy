/*
 * Signals an event name that a state does not define, building its message from the event, the
 * state and the flux name read through the execution entry.
 */
package io.toro.fluxengine.exception.runtime

import io.toro.fluxengine.debugger.FluxExecutionEntry

class UndefinedEventException extends FluxRuntimeException {

    String undefinedEvent
    String state

    UndefinedEventException(String undefinedEvent, String state, FluxExecutionEntry entry) {
        super(entry)
        this.undefinedEvent = undefinedEvent
        this.state = state
    }

    @Override
    String getMessage() {
        "The event '${undefinedEvent}' is not defined for " + "state '${state}' in Flux " + "'${entry.flux.name}'."
    }
}
