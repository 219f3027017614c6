package io.toro.fluxengine.util

import io.toro.gloop.object.property.GloopModel

import java.util.concurrent.TimeUnit

/**
 * Wait expressions: a number with an optional unit, ms, s, m, h or d (milliseconds by default), or
 * a ${name} that the model turns into one.
 */
class WaitUtils {

    private static final Map<String, TimeUnit> UNITS = [
            ms: TimeUnit.MILLISECONDS, s: TimeUnit.SECONDS, m: TimeUnit.MINUTES, h: TimeUnit.HOURS, d: TimeUnit.DAYS]

    private static final String PATTERN = /\s*(\d+)\s*(ms|s|m|h|d)?\s*/

    static boolean isValid(String wait) {
        wait ==~ PATTERN || wait ==~ /.*\$\{[^}]+}.*/
    }

    /**
     * @return the time in milliseconds when the wait ends
     */
    static long computeForWait(GloopModel model, String wait) {
        String expression = GloopUtils.interpolate(model, wait)
        def matcher = expression =~ PATTERN
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid wait expression '$wait'")
        }
        TimeUnit unit = UNITS[matcher.group(2) ?: 'ms']
        System.currentTimeMillis() + unit.toMillis(matcher.group(1) as long)
    }
}
