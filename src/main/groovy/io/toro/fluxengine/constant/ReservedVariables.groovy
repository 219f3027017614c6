/*
 * Variable names the engine reserves; VALUES lists all three and cannot be modified.
 */
package io.toro.fluxengine.constant

class ReservedVariables {
    static final String EVENT = '$fluxEvent'
    static final String EVENT_EXCEPTION = '$exception'
    static final String TRIGGER = '$triggerFluxEvent'
    static final List<String> VALUES = [EVENT, EVENT_EXCEPTION, TRIGGER].asImmutable()
}
