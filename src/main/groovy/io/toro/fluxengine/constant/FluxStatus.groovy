/*
 * Context status values, stored by name, so renaming one breaks saved rows.
 */
package io.toro.fluxengine.constant

enum FluxStatus {
    PENDING, PROCESSING, WAITING, WAITING_UNTIL
}
