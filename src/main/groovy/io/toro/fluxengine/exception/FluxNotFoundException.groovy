/*
 * Unchecked exception for a flux that cannot be found: a running flux looked up by context id, or
 * a definition looked up by name.
 */
package io.toro.fluxengine.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.NOT_FOUND)
class FluxNotFoundException extends RuntimeException {
    FluxNotFoundException(long contextId) {
        super("No such a flux with id ${contextId} currently running")
    }

    FluxNotFoundException(String fluxName) {
        super("Could not find flux definition for flux ${fluxName}")
    }

    FluxNotFoundException(String message, Throwable throwable) {
        super(message, throwable)
    }
}
