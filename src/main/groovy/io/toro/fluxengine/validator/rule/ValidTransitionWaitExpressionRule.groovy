/*
 * Flags each state whose event transitions or auto-transition hold a wait expression that
 * WaitUtils.isValid rejects, with one error per state, keyed by the state's name.
 */
package io.toro.fluxengine.validator.rule

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.validator.error.FluxDefinitionError
import io.toro.fluxengine.util.WaitUtils
import java.util.function.Function

/**
 * Every wait expression of a transition can be read.
 */
class ValidTransitionWaitExpressionRule implements Function<Flux, List<FluxDefinitionError>> {

    @Override
    List<FluxDefinitionError> apply(Flux flux) {
        // The auto-transition may be null, hence it?; a transition without a wait is not checked.
        flux.states.findAll { FluxState state ->
            (state.transitions + [state.autoTransition]).any { it?.wait && !WaitUtils.isValid(it.wait) }
        }.collect { new FluxDefinitionError(it.name, 'has an invalid wait expression') }
    }
}
