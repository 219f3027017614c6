/*
 * Forwards each FluxLoader method unchanged to one wrapped loader. A subclass overrides only the
 * calls it changes and inherits plain delegation for the rest.
 */
package io.toro.fluxengine.service.loader;

import io.toro.fluxengine.exception.InvalidFluxDefinitionException;
import io.toro.fluxengine.model.Flux;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** Base delegating class for the more complex flux loaders */
class DelegatingFluxLoader implements FluxLoader {

    /**
     * Set once at construction. It is private, so subclasses reach it only through the inherited
     * forwarding methods.
     */
    private final FluxLoader delegate;

    DelegatingFluxLoader(FluxLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public Optional<Path> getFluxPath(String namespace) {
        return delegate.getFluxPath(namespace);
    }

    @Override
    public Optional<Flux> getFlux(String namespace) throws InvalidFluxDefinitionException {
        return delegate.getFlux(namespace);
    }

    @Override
    public List<String> getNamespaces() {
        return delegate.getNamespaces();
    }

    @Override
    public Flux parse(InputStream inputStream) throws InvalidFluxDefinitionException {
        return delegate.parse(inputStream);
    }
}
