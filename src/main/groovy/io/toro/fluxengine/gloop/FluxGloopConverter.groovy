/*
 * Marker type narrowing GloopObjectConverter for flux conversions, adding no methods.
 */
package io.toro.fluxengine.gloop

import io.toro.gloop.object.converter.GloopObjectConverter

interface FluxGloopConverter extends GloopObjectConverter {
}
