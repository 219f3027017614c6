package io.toro.fluxengine;

import io.toro.fluxengine.model.Flux;

import java.util.Map;
import java.util.Optional;

/**
 * Used to store and retrieve Fluxes in the system.
 */
public interface FluxRepository {

	Optional<Flux> findByName(String name);

	Map<String, Flux> findAll();

	/**
	 * The name is the storage key; EventListeningFluxRepository passes "<fluxName>-<id>".
	 */
	void save(String name, Flux flux);

	boolean deleteByName(String name);

	long size();
}
