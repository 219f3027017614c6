package io.toro.fluxengine.model.serde

import com.fasterxml.jackson.databind.SerializationFeature

/**
 * Writes flux definitions for people to read.
 */
class FluxDefinitionMapper extends FluxMapper {
    FluxDefinitionMapper() {
        enable(SerializationFeature.INDENT_OUTPUT)
    }
}
