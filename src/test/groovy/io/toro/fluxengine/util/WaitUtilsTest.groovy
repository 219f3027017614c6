/*
 * Checks WaitUtils: computeForWait turns a wait expression into an end time in epoch milliseconds,
 * reading the value from the model when the expression is ${name}, and isValid tells readable
 * expressions from unreadable ones.
 */
package io.toro.fluxengine.util

import io.toro.gloop.object.property.GloopModel

import org.junit.Test

import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

class WaitUtilsTest {

    @Test
    void expressionsAreReadInTheirUnitsAndFromTheModel() {
        GloopModel model = new GloopModel('input')
        model.put('delay', '2m')
        // 2m from the model gives 120000 ms, a bare number is taken as milliseconds, and 1 d with
        // spaces gives 86400000.
        assertWait(120000, model, '${delay}')
        assertWait(1500, model, '1500')
        assertWait(86400000, model, ' 1 d ')
    }

    static void assertWait(long millis, GloopModel model, String wait) {
        long before = System.currentTimeMillis()
        long end = WaitUtils.computeForWait(model, wait)
        // The end time must lie between the clock before and the clock after the call, each plus
        // the expected span.
        assertTrue(end >= before + millis && end <= System.currentTimeMillis() + millis)
    }

    @Test(expected = IllegalArgumentException)
    void aVariableHoldingNoTimeIsRefused() {
        GloopModel model = new GloopModel('input')
        model.put('delay', 'later')
        WaitUtils.computeForWait(model, '${delay}')
    }

    @Test
    void validityOfExpressions() {
        assertTrue(WaitUtils.isValid('5s') && WaitUtils.isValid('${delay}'))
        assertFalse(WaitUtils.isValid('5 weeks') || WaitUtils.isValid('soon'))
    }
}
