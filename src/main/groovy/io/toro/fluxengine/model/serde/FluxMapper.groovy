/*
 * Base Jackson mapper shared by the definition and runtime mappers.
 */
package io.toro.fluxengine.model.serde

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.jsontype.NamedType

import io.toro.fluxengine.gloop.InvokeFluxStep

/**
 * Reads and writes flux definitions and contexts as JSON.
 */
class FluxMapper extends ObjectMapper {
    FluxMapper() {
        // Unknown JSON properties are ignored, so extra fields in files or stored data do not fail
        // a read.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        // Lets the type name 'invokeFlux' resolve to InvokeFluxStep when steps are read
        // polymorphically.
        registerSubtypes(new NamedType(InvokeFluxStep, 'invokeFlux'))
    }
}
