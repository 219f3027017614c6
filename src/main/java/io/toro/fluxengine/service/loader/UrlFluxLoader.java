/*
 * Loads flux definition files from a directory given as a URL. A dotted namespace maps to a
 * relative path ending in .flux, and an optional parent loader is consulted when the file is
 * absent. getFlux resolves the path, parses the file through the Jackson FluxDefinitionMapper and
 * renames the result after the namespace. getNamespaces walks this loader's own directory only.
 */
package io.toro.fluxengine.service.loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.toro.fluxengine.exception.InvalidFluxDefinitionException;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.serde.FluxDefinitionMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UrlLoader loads flux from the url location.
 * <p>
 * Example:
 * file:///foo/bar/flux/
 * <p>
 * Given a location of /tmp/flux/classpath and a flux usage.timer,
 * the flux will reside at /tmp/flux/classpath/usage/timer.flux
 */
public class UrlFluxLoader implements FluxLoader {

    private final Logger logger = LoggerFactory.getLogger(UrlFluxLoader.class);

    private final ObjectMapper mapper;

    private final URL url;

    /**
     * Stays null unless the two-argument constructor supplies a parent; with no parent, a miss
     * ends in an empty result.
     */
    private FluxLoader parentLoader;


    /**
     * Initialize a Url Loader
     *
     * @param url URL to flux location
     */
    public UrlFluxLoader(URL url) {
        // Rejects null at once with a NullPointerException, so the later url.toURI calls never see
        // null.
        this.url = Preconditions.checkNotNull(url, "null url");
        this.mapper = new FluxDefinitionMapper();
    }

    /**
     * @param url URL to flux location
     * @param parent loader consulted when a flux is not found at the url
     */
    public UrlFluxLoader(URL url, @Nullable FluxLoader parent) {
        this(url);
        this.parentLoader = parent;
    }

    public URL getUrl() {
        return url;
    }

    FluxLoader getParent() {
        return parentLoader;
    }

    @Override
    public Optional<Path> getFluxPath(String namespace) {
        // Example: namespace usage.timer becomes usage/timer.flux where the separator is a slash.
        String resourcePath = namespace.replace(".", File.separator) + ".flux";
        try {
            // Paths.get on a URI works only for schemes with an installed file system, such as
            // file. A URL with bad syntax becomes an unchecked exception.
            Path fluxPath = Paths.get(url.toURI()).resolve(resourcePath);
            if (Files.exists(fluxPath)) {
                return Optional.of(fluxPath);
            }
            // The parent returns only a path, so getFlux then parses the parent's file with this
            // loader's mapper.
            return parentLoader != null ? parentLoader.getFluxPath(namespace) : Optional.empty();
        } catch (URISyntaxException e) {
            throw new RuntimeException("URL '" + url + " cannot be converted to URI");
        }
    }

    @Override
    public Optional<Flux> getFlux(String namespace) throws InvalidFluxDefinitionException {
        Optional<Path> path = getFluxPath(namespace);
        if (!path.isPresent()) {
            return Optional.empty();
        }
        try (InputStream inputStream = Files.newInputStream(path.get())) {
            Flux flux = parse(inputStream);
            // Change the flux name with namespace
            flux.setName(namespace);
            return Optional.of(flux);
        } catch (IOException e) {
            // Read failures surface as unchecked exceptions, while a malformed file surfaces from
            // parse as InvalidFluxDefinitionException.
            throw new RuntimeException("Cannot read flux path '" + path + "'", e);
        }
    }

    @Override
    public List<String> getNamespaces() {
        Path base;
        try {
            base = Paths.get(url.toURI());
            try (Stream<Path> stream = Files.walk(base)) {
                // The extension test ignores case, and the regular-file filter drops directories
                // whose names end in .flux.
                return stream
                        .filter(p -> p.toString().toLowerCase().endsWith(".flux"))
                        .filter(p -> Files.isRegularFile(p))
                        .map(p -> {
                            // Example: base /tmp/flux and file /tmp/flux/usage/Timer.FLUX give
                            // usage.Timer, because the case-insensitive regex strips the
                            // extension.
                            String namespace = base.relativize(p)
                                    .toString()
                                    .replaceAll("(?i)\\.flux$", "");
                            // Replace the file separator with dots
                            namespace = namespace.replace(File.separator, ".");
                            return namespace;
                        })
                        .collect(Collectors.toList());
            }
        } catch (URISyntaxException | IOException e) {
            // Recover
            logger.warn("Cannot retrieve all flux from the loader, " + e.getMessage());
            // A missing or unreadable directory yields an empty list instead of an exception, with
            // only a warning logged.
            return ImmutableList.of();
        }
    }

    @Override
    public Flux parse(InputStream inputStream) throws InvalidFluxDefinitionException {
        try {
            // A stream that is already a BufferedInputStream is used as given; any other stream is
            // wrapped.
            if (!(inputStream instanceof BufferedInputStream)) {
                inputStream = new BufferedInputStream(inputStream);
            }
            return mapper.readValue(inputStream, Flux.class);
        } catch (IOException e) {
            // Any read or mapping error, including a malformed definition, is rethrown as
            // InvalidFluxDefinitionException.
            throw new InvalidFluxDefinitionException(e);
        }
    }

    @VisibleForTesting
    String getKey(FluxContext context) {
        // Example: flux name billing and id 42 give billing-42, the same key format
        // FluxStartupService builds for repository lookups.
        return context.getFluxName() + "-" + context.getId();
    }
}
