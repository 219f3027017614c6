/*
 * Wraps a throwable together with the Flux execution entry in which it was raised.
 */
package io.toro.fluxengine.exception.runtime

import io.toro.fluxengine.debugger.FluxExecutionEntry

class StateActivityException extends FluxRuntimeException {

    StateActivityException(Throwable exception, FluxExecutionEntry entry) {
        super(exception, entry)
    }
}
