package io.toro.fluxengine.service.search

import io.toro.fluxengine.model.Flux

interface FluxSearch {
    /**
     * @return the flux definitions that the event starts
     */
    List<Flux> getFluxByTrigger(String event)
}
