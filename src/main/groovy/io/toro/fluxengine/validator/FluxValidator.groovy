package io.toro.fluxengine.validator

import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.validator.error.FluxDefinitionError

interface FluxValidator {
    /**
     * @return the errors in the definition, empty when it is valid
     */
    List<FluxDefinitionError> validate(Flux flux)
}
