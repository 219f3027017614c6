package io.toro.fluxengine.validator.rule

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxState
import io.toro.fluxengine.validator.error.FluxDefinitionError

import java.util.function.Function

/**
 * Every mapping line of a transition names where it maps from and to.
 */
class ValidMappingInTransitionRule implements Function<Flux, List<FluxDefinitionError>> {

    @Override
    List<FluxDefinitionError> apply(Flux flux) {
        flux.states.findAll { FluxState state ->
            (state.transitions + [state.autoTransition]).any { it?.lines?.any { !it.from || !it.to } }
        }.collect { new FluxDefinitionError(it.name, 'has a mapping line without from or to') }
    }
}
