/*
 * Keeps flux in a plain HashMap keyed by name. findAll hands out an immutable copy, so later saves
 * or deletes do not show through a map already returned.
 */
package io.toro.fluxengine.service.loader;

import com.google.common.collect.ImmutableMap;

import io.toro.fluxengine.FluxRepository;
import io.toro.fluxengine.model.Flux;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Not threadsafe - use only for non-concurrent tests
 */
public class InMemoryFluxRepository implements FluxRepository {

    private Map<String, Flux> fluxMap = new HashMap<>();

    @Override
    public Optional<Flux> findByName(String name) {
        return Optional.ofNullable(fluxMap.get(name));
    }

    @Override
    public Map<String, Flux> findAll() {
        return ImmutableMap.copyOf(fluxMap);
    }

    @Override
    public void save(String name, Flux flux) {
        // Saving under an existing name replaces the previous flux.
        fluxMap.put(name, flux);
    }

    @Override
    public boolean deleteByName(String name) {
        // Returns true only when a flux was stored under that name.
        return fluxMap.remove(name) != null;
    }

    @Override
    public long size() {
        return fluxMap.size();
    }
}
