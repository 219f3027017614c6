/*
 * Flags each waiting state that has neither event transitions nor an auto-transition, since
 * nothing could move a context out of it; one error per state, keyed by its name.
 */
package io.toro.fluxengine.validator.rule

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.validator.error.FluxDefinitionError

import java.util.function.Function

/**
 * A waiting state needs an event or an auto-transition to leave by.
 */
class WaitingStateShouldHaveTransitionRule implements Function<Flux, List<FluxDefinitionError>> {

    @Override
    List<FluxDefinitionError> apply(Flux flux) {
        // By Groovy truth, an empty transitions list counts as none.
        flux.states.findAll { FluxState state ->
            state.waiting && !state.transitions && !state.hasAutoTransition()
        }.collect { new FluxDefinitionError(it.name, 'waits but declares no transition') }
    }
}
