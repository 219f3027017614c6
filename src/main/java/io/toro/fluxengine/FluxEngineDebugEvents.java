/*
 * Holds debugger-related engine events; StatusChangeEvent carries the flux and context plus a
 * debug status.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.debugger.DebugStatus;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;

public final class FluxEngineDebugEvents {

	/**
	 * Represents the current status of the debugger.
	 */
	public static class StatusChangeEvent extends FluxEngineEvent {

		/**
		 * Package-private, and the constructor does not set it, so it stays null unless code in
		 * this package assigns it.
		 */
		DebugStatus status;

		public StatusChangeEvent(Flux flux, FluxContext context) {
			super(flux, context);
		}

		public DebugStatus getStatus() {
			return status;
		}
	}

}
