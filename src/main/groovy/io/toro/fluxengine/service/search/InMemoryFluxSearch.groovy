/*
 * Walks every loader path on each call and turns each .flux file's relative path into a dotted
 * namespace. It loads each one and keeps those whose triggers include the event. Invalid
 * definitions are logged and skipped rather than failing the search.
 */
package io.toro.fluxengine.service.search

import io.toro.fluxengine.exception.InvalidFluxDefinitionException
import io.toro.fluxengine.model.Flux
import io.toro.fluxengine.service.loader.FluxLoader

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.stream.Collectors

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Searches the .flux files under the loader's paths.
 */
class InMemoryFluxSearch implements FluxSearch {

    private final Logger logger = LoggerFactory.getLogger(InMemoryFluxSearch)

    private final FluxLoader loader

    InMemoryFluxSearch(FluxLoader loader) {
        this.loader = loader
    }

    @Override
    List<Flux> getFluxByTrigger(String event) {
        loader.paths.collectMany { URL url ->
            Path root = Paths.get(url.toURI())
            List<Path> files = Files.walk(root).filter { it.toString().endsWith('.flux') }.collect(Collectors.toList())
            files.collect { Path file ->
                String namespace = root.relativize(file).toString().replace(File.separator, '.') - ~/\.flux$/
                try {
                    return loader.getFlux(namespace)
                } catch (InvalidFluxDefinitionException e) {
                    logger.warn("Skipping flux '$namespace'", e)
                    // The null is dropped by the safe-navigation filter below.
                    return null
                }
            }.findAll { it?.triggers?.contains(event) }
        }
    }
}
