package io.toro.fluxengine.model.serde

/**
 * The mapper for runtime data such as flux contexts.
 */
class FluxRuntimeMapper extends FluxMapper {
    private static final FluxRuntimeMapper instance = new FluxRuntimeMapper()

    static FluxRuntimeMapper getInstance() {
        instance
    }
}
