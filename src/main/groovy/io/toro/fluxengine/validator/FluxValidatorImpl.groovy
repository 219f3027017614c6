/*
 * Runs every rule on the flux and joins their errors in rule order; with no rules, the result is
 * an empty list.
 */
package io.toro.fluxengine.validator

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.validator.error.FluxDefinitionError

import java.util.function.Function

/**
 * Gathers the errors of all its rules.
 */
class FluxValidatorImpl implements FluxValidator {

    private final List<Function<Flux, List<FluxDefinitionError>>> rules

    /**
     * Keeps the list as passed, without copying it.
     */
    FluxValidatorImpl(List<Function<Flux, List<FluxDefinitionError>>> rules) {
        this.rules = rules
    }

    @Override
    List<FluxDefinitionError> validate(Flux flux) {
        rules.collectMany { it.apply(flux) }
    }
}
