/*
 * Unchecked exception for an invalid flux definition, built from a causing throwable whose message
 * it reuses, or from validation errors that it keeps and formats into its message.
 */
package io.toro.fluxengine.exception

import io.toro.fluxengine.validator.error.FluxDefinitionError

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

/**
 * Thrown if the Flux definition is invalid
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
class InvalidFluxDefinitionException extends RuntimeException {

    String fluxName
    /**
     * Defaults to an empty list, so the cause-only constructors leave it non-null.
     */
    List<FluxDefinitionError> errors = []

    InvalidFluxDefinitionException(String fluxName, Throwable cause) {
        super("Invalid flux definition for flux '$fluxName': $cause.message", cause)
        this.fluxName = fluxName
    }

    /**
     * fluxName stays null here.
     */
    InvalidFluxDefinitionException(Throwable cause) {
        super("Invalid flux definition for flux: $cause.message", cause)
    }

    InvalidFluxDefinitionException(String fluxName, List<FluxDefinitionError> errors) {
        super("Invalid flux definition for flux '$fluxName': ${buildErrorMessage(errors)}")
        this.fluxName = fluxName
        this.errors = errors
    }

    /**
     * An empty list gives an empty suffix, and one error is used on its own; two errors a and b
     * give "\n(1) a\n(2) b".
     */
    private static String buildErrorMessage(List<FluxDefinitionError> errors) {
        if (errors.size() <= 0) {
            return ''
        }
        if (errors.size() == 1) {
            return errors.get(0)
        }

        String message = ''
        errors.eachWithIndex { error, index ->
            message += "\n(${index + 1}) $error"
        }
        return message
    }
}
