/*
 * Declares one callback that handles a single flux state together with its debugger state context.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.model.FluxState;

public interface FluxStateProcessor {

    void process(FluxState state, FluxStateContext currentFluxContext);
}
