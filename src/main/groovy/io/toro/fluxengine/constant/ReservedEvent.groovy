/*
 * Event names the engine reserves, set apart by a '$' prefix.
 */
package io.toro.fluxengine.constant

class ReservedEvent {
    static final String AUTO_TRANSITION = '$fluxAutoTransition'
    static final String TERMINATE = '$fluxTerminate'
}
