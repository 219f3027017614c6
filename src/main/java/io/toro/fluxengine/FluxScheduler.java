package io.toro.fluxengine;

import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

/**
 * Responsible for scheduling {@link Flux}.
 */
public interface FluxScheduler {

	/**
	 * Schedules the flux to be processed.
	 *
	 * @param flux    flux definition
	 * @param context flux context
	 */
	void schedule(Flux flux, FluxContext context);
}
