/*
 * Declares one operation that processes a flux definition with one of its contexts.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

public interface FluxProcessor {

	void process(Flux flux, FluxContext context);

}
