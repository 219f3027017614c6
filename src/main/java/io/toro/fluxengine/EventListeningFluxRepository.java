/*
 * Forwards every repository call to a delegate and also listens to engine events, keeping one copy
 * of a flux per running context. On an ExecutionEvent it saves the event's flux under the key
 * "fluxName-id", and on a TerminationEvent it deletes that key. All other events are ignored.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

import java.util.Map;
import java.util.Optional;

public final class EventListeningFluxRepository implements FluxRepository, FluxEngineEventListener {

	private final FluxRepository delegate;

	public EventListeningFluxRepository(final FluxRepository delegate) {
		this.delegate = delegate;
	}

	/**
	 * Example: a context of flux "order" with id 42 gives the key "order-42".
	 */
	private String getRepositoryName(FluxContext context) {
		return context.getFluxName() + "-" + context.getId();
	}

	@Override
	public void onEvent(FluxEngineEvent event) {
		if (event instanceof FluxEngineEvents.ExecutionEvent) {
			// Saved on each ExecutionEvent, so a later run overwrites the earlier copy under the
			// same key.
			save(getRepositoryName(event.getContext()), event.getFlux());
		} else if (event instanceof FluxEngineEvents.TerminationEvent) {
			deleteByName(getRepositoryName(event.getContext()));
		}
	}

	@Override
	public Optional<Flux> findByName(String fluxName) {
		return delegate.findByName(fluxName);
	}

	@Override
	public Map<String, Flux> findAll() {
		return delegate.findAll();
	}

	@Override
	public void save(String fluxName, Flux flux) {
		delegate.save(fluxName, flux);
	}

	@Override
	public boolean deleteByName(String fluxName) {
		return delegate.deleteByName(fluxName);
	}

	@Override
	public long size() {
		return delegate.size();
	}
}
