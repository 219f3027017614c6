package io.toro.fluxengine.exception.handler

import io.toro.fluxengine.exception.runtime.FluxRuntimeException

import java.util.function.Consumer

/**
 * Base interface which {@link io.toro.fluxengine.exception.runtime.FluxRuntimeException}s are redirected to.
 */
@FunctionalInterface
interface FluxRuntimeExceptionHandler extends Consumer<FluxRuntimeException> {
}
