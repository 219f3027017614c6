/*
 * Ties an error to a state, printed as "State 'name': message".
 */
package io.toro.fluxengine.validator.error

import groovy.transform.TupleConstructor

@TupleConstructor
class FluxDefinitionError {
    String state
    String message

    @Override
    String toString() {
        "State '$state': $message"
    }
}
