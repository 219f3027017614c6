/*
 * Combines a list of flux loaders that is fetched from the supplier again on every call, so the
 * set of loaders can change between calls. Path and flux lookups return the first present result
 * in list order. The namespace list joins every loader's namespaces, and parsing returns the first
 * non-null result.
 */
package io.toro.fluxengine.service.loader;

import io.toro.fluxengine.exception.InvalidFluxDefinitionException;
import io.toro.fluxengine.model.Flux;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Composite flux loader that wraps other FluxLoaders.
 */
public final class CompositeFluxLoader implements FluxLoader {

    private final Supplier<List<FluxLoader>> fluxLoaders;

    public CompositeFluxLoader(Supplier<List<FluxLoader>> fluxLoaders) {
        this.fluxLoaders = fluxLoaders;
    }

    @Override
    public Optional<Path> getFluxPath(String namespace) {
        for (FluxLoader loader : fluxLoaders.get()) {
            Optional<Path> fluxPath = loader.getFluxPath(namespace);
            if (fluxPath.isPresent()) {
                return fluxPath;
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<Flux> getFlux(String namespace) throws InvalidFluxDefinitionException {
        // A loader that throws InvalidFluxDefinitionException ends the search, and later loaders
        // are not tried.
        for (FluxLoader loader : fluxLoaders.get()) {
            Optional<Flux> flux = loader.getFlux(namespace);
            if (flux.isPresent()) {
                return flux;
            }
        }
        return Optional.empty();
    }

    @Override
    public List<String> getNamespaces() {
        // Duplicates are kept, so a namespace offered by two loaders appears twice.
        return fluxLoaders.get().stream()
                .flatMap(loader -> loader.getNamespaces().stream())
                .collect(Collectors.toList());
    }

    @Override
    public Flux parse(InputStream inputStream) throws InvalidFluxDefinitionException {
        // Every loader reads from the same stream, so a later loader sees only what earlier
        // loaders left unread.
        for (FluxLoader loader : fluxLoaders.get()) {
            Flux flux = loader.parse(inputStream);
            if (flux != null) {
                return flux;
            }
        }
        // Reached when the loader list is empty or every loader returned null; it fails with an
        // unchecked exception.
        throw new RuntimeException("No available flux loader to parse flux");
    }
}
