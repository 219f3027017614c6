package io.toro.fluxengine.validator.rule

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.validator.error.FluxDefinitionError

import java.util.function.Function

/**
 * A state that neither waits, ends the flux nor declares an event moves on by its auto-transition.
 */
class AutoTransitionNonWaitingStateRule implements Function<Flux, List<FluxDefinitionError>> {

    @Override
    List<FluxDefinitionError> apply(Flux flux) {
        flux.states.findAll { FluxState state ->
            !state.waiting && !state.terminalState && !state.transitions && !state.hasAutoTransition()
        }.collect { new FluxDefinitionError(it.name, 'must declare an auto-transition') }
    }
}
