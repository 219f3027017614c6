/*
 * Runs one flux-manager processing pass, and returns at once if called while a pass is still
 * running.
 */
package io.toro.fluxengine.service

import io.toro.fluxengine.service.manager.FluxManager
import org.springframework.beans.factory.annotation.Autowired

class FluxProcessService {

    @Autowired
    FluxManager fluxManager

    private boolean processing = false

    public void process() {
        if (processing) return
        processing = true

        try {
            fluxManager.processFluxes()
        } finally {
            processing = false
        }
    }
}
