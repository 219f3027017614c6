package io.toro.fluxengine;

import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

/**
 * The root event class that all events in the FluxEngine inherit from.
 */
public abstract class FluxEngineEvent {

	/**
	 * Both fields are set once at construction; nothing here rejects null.
	 */
	private final Flux flux;
	private final FluxContext context;

	public FluxEngineEvent(final Flux flux,
						   final FluxContext context) {
		this.flux = flux;
		this.context = context;
	}

	public Flux getFlux() {
		return flux;
	}

	public FluxContext getContext() {
		return context;
	}
}
