/*
 * Holds a loaded flux together with the set of context IDs tied to it.
 */
package io.toro.fluxengine.service.loader

import io.toro.fluxengine.model.Flux

class FluxCacheValue {
    final Flux flux
    final Set<Long> contextIds

    FluxCacheValue(Flux flux, Set<Long> contextIds) {
        this.flux = flux
        this.contextIds = contextIds
    }
}
