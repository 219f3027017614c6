/*
 * Checked exception naming a service that could not be found.
 */
package io.toro.fluxengine.exception

class ServiceNotFoundException extends Exception {
    ServiceNotFoundException(String service) {
        super("Service '$service' not found")
    }
}
