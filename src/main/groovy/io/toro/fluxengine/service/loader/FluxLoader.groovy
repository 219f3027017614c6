/*
 * Contract for finding flux definitions by name among registered URL paths and parsing them from a
 * name, context, stream or file. It also registers or removes flux contexts. The declarations
 * allow lookups to throw FluxNotFoundException, and allow parsing to throw
 * InvalidFluxDefinitionException for an unreadable definition.
 */
package io.toro.fluxengine.service.loader

import io.toro.fluxengine.exception.FluxNotFoundException
import io.toro.fluxengine.exception.InvalidFluxDefinitionException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.model.FluxContext

import java.nio.file.Path

interface FluxLoader {
    void addPath(URL url)
    void removePath(URL url)
    Set<URL> getPaths()
    ClassLoader getClassLoader()

    File getFluxFile(String name) throws FluxNotFoundException
    Path getFluxPath(String name) throws FluxNotFoundException

    Flux getFlux(String name) throws InvalidFluxDefinitionException, FluxNotFoundException
    Flux getFlux(FluxContext context) throws InvalidFluxDefinitionException, FluxNotFoundException
    Flux getFlux(InputStream stream) throws InvalidFluxDefinitionException, FluxNotFoundException
    Flux getFlux(File file) throws InvalidFluxDefinitionException, FluxNotFoundException

    void submitFluxContext(FluxContext context) throws InvalidFluxDefinitionException, FluxNotFoundException
    void removeFluxContext(FluxContext context)
}
