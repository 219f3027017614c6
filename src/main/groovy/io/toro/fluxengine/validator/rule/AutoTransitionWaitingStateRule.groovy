/*
 * Flags each waiting state whose auto-transition has no wait expression; states that don't wait,
 * or have no auto-transition, are not checked.
 */
package io.toro.fluxengine.validator.rule

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.validator.error.FluxDefinitionError

import java.util.function.Function

/**
 * The auto-transition of a waiting state says how long to wait.
 */
class AutoTransitionWaitingStateRule implements Function<Flux, List<FluxDefinitionError>> {

    @Override
    List<FluxDefinitionError> apply(Flux flux) {
        // For example, a waiting state whose auto-transition has wait '5m' passes, while one whose
        // wait is null is reported.
        flux.states.findAll { FluxState state ->
            state.waiting && state.hasAutoTransition() && !state.autoTransition.wait
        }.collect { new FluxDefinitionError(it.name, 'waits without a wait expression on its auto-transition') }
    }
}
