/*
 * Wraps another flux loader and keeps each flux found by namespace in a Guava cache. getFlux
 * checks the cache first and asks the delegate only on a miss, storing any flux it then finds.
 * Path lookup, namespace listing and parsing pass straight to the delegate unchanged.
 */
package io.toro.fluxengine.service.loader;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import io.toro.fluxengine.exception.InvalidFluxDefinitionException;
import io.toro.fluxengine.model.Flux;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flux loader that caches flux within itself
 */
public final class CachingFluxLoader extends DelegatingFluxLoader {

    private final Logger logger = LoggerFactory.getLogger(CachingFluxLoader.class);

    private Cache<String, Flux> cache;


    public CachingFluxLoader(FluxLoader delegate) {
        super(delegate);
        // Holds at most 1000 entries, evicts an entry left unread for five minutes, and logs every
        // removal with its cause at debug level.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .expireAfterAccess(5, TimeUnit.MINUTES)
                .removalListener((RemovalNotification<String, Flux> notification) ->
                        logger.debug("Flux with key '" + notification.getKey() + "' was removed from cache, " +
                                "cause=" + notification.getCause()))
                .build();
    }

    /**
     * Accepts a ready-made cache, so the size and expiry limits above do not apply to it.
     */
    CachingFluxLoader(FluxLoader delegate, Cache<String, Flux> cache) {
        super(delegate);
        this.cache = cache;
    }

    Cache<String, Flux> getCache() {
        return cache;
    }

    @Override
    public Optional<Flux> getFlux(String namespace) throws InvalidFluxDefinitionException {
        Flux flux = getCache().getIfPresent(namespace);
        if (flux != null) {
            return Optional.of(flux);
        }
        // A namespace the delegate cannot find is not cached, so each later lookup asks the
        // delegate again. An InvalidFluxDefinitionException from the delegate propagates without
        // touching the cache.
        flux = super.getFlux(namespace).orElse(null);
        if (flux != null) {
            // put to cache
            putToCache(namespace, flux);
        }
        return Optional.ofNullable(flux);
    }

    private void putToCache(String key, Flux flux) {
        getCache().put(key, flux);
        logger.debug("Added flux to cache key=" + key + ", flux name=" + flux.getName());
    }
}
