package io.toro.fluxengine.util

import io.toro.gloop.object.property.GloopModel

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

class WaitUtilsTest {

    @Test
    void expressionsAreReadInTheirUnitsAndFromTheModel() {
        GloopModel model = new GloopModel('input')
        model.put('delay', '2m')
        long now = System.currentTimeMillis()
        assertEquals(120000, WaitUtils.computeForWait(model, '${delay}') - now, 50)
        assertEquals(1500, WaitUtils.computeForWait(model, '1500') - now, 50)
        assertEquals(86400000, WaitUtils.computeForWait(model, ' 1 d ') - now, 50)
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
