package io.toro.fluxengine.validator.rule

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.validator.error.FluxDefinitionError

import java.util.function.Function

/**
 * A state that does not wait and has no auto-transition leaves by the event its action sets, so it needs an action.
 */
class NonWaitingStateShouldMapFluxEventRule implements Function<Flux, List<FluxDefinitionError>> {

    @Override
    List<FluxDefinitionError> apply(Flux flux) {
        flux.states.findAll { FluxState state ->
            !state.waiting && !state.terminalState && state.transitions && !state.hasAutoTransition() && !state.actionState
        }.collect { new FluxDefinitionError(it.name, 'needs an action to set the event of its transitions') }
    }
}
