/*
 * Signals a state name missing from a flux, building its message from that name and the flux name
 * read through the execution entry.
 */
package io.toro.fluxengine.exception.runtime

import io.toro.fluxengine.debugger.FluxExecutionEntry

class UndefinedStateException extends FluxRuntimeException {

    String undefinedState

    UndefinedStateException(String undefinedState, FluxExecutionEntry entry) {
        super(entry)
        this.undefinedState = undefinedState
    }

    @Override
    String getMessage() {
        "The state '${undefinedState}' does not exist for Flux '${entry.flux.name}'."
    }
}
