/*
 * Cache key pairing a flux name with a modification time; the generated equals and hashCode
 * compare both fields.
 */
package io.toro.fluxengine.service.loader

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode
class FluxCacheKey {
    final String fluxName
    final long lastModified

    FluxCacheKey(String fluxName, long lastModified) {
        this.fluxName = fluxName
        this.lastModified = lastModified
    }
}
