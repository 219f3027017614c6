/*
 * Runs one flux-manager processing pass, and returns at once if called while a pass is still
 * running.
 */
package io.toro.fluxengine.service

import io.toro.fluxengine.service.manager.FluxManager
import org.springframework.beans.factory.annotation.Autowired

import java.util.concurrent.atomic.AtomicBoolean

class FluxProcessService {

    @Autowired
    FluxManager fluxManager

    private final AtomicBoolean processing = new AtomicBoolean(false)

    public void process() {
        if (!processing.compareAndSet(false, true)) return

        try {
            fluxManager.processFluxes()
        } finally {
            processing.set(false)
        }
    }
}
