/*
 * Builds the two contexts an execution needs: the run's context from a request and a flux, and a
 * debug context tied to it.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;

public interface ContextFactory {

    FluxContext execution(FluxExecutionRequest request, Flux flux);

    FluxDebugContext debug(FluxContext executionContext, FluxExecutionRequest request);

}
