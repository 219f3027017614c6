/*
 * Captures a flux-level stack trace when the exception is built and prints it ahead of the
 * ordinary Java trace. Each constructor stores the execution entry, then asks the static
 * stackTraceProvider for a deque of flux frames. Printing wraps a PrintStream or PrintWriter in a
 * shared adapter and locks on the underlying object. It prints this exception's flux frames, then
 * walks any FluxRuntimeException causes, trimming frames shared with the enclosing trace and
 * tracking visited exceptions by identity to stop on cycles.
 */
package io.toro.fluxengine.exception.runtime

import groovy.transform.PackageScope
import io.toro.fluxengine.debugger.FluxExecutionEntry
import io.toro.fluxengine.debugger.FluxStackTraceElement

import java.util.function.Supplier

class FluxRuntimeException extends RuntimeException {

    /**
     * Snapshot of the flux stack trace elements, taken from the stackTraceProvider
     * when the exception is created.
     */
    Deque<FluxStackTraceElement> fluxStackTrace

    /**
     * Reference to the FluxExecutionEntry when the exception was recorded.
     */
    final FluxExecutionEntry entry

    /**
     * The default provider returns null, so unless it is replaced, every exception's
     * fluxStackTrace is null and enclosed causes print nothing.
     */
    static Supplier<Deque<FluxStackTraceElement>> stackTraceProvider = { null }

    private static final String CAUSE_CAPTION = "Caused by: "

    FluxRuntimeException(FluxExecutionEntry entry) {
        super()
        this.entry = entry
        // The snapshot is taken at construction, so it reflects the provider's state when the
        // exception is created, not when it is thrown or printed.
        fillInFluxStackTrace()
    }

    FluxRuntimeException(String message, FluxExecutionEntry entry) {
        super(message)
        this.entry = entry
        fillInFluxStackTrace()
    }

    FluxRuntimeException(String message, Throwable cause, FluxExecutionEntry entry) {
        super(message, cause)
        this.entry = entry
        fillInFluxStackTrace()
    }

    FluxRuntimeException(Throwable cause, FluxExecutionEntry entry) {
        super(cause)
        this.entry = entry
        fillInFluxStackTrace()
    }

    void printFluxStackTrace() {
        printFluxStackTrace(System.err)
    }

    void printFluxStackTrace(PrintStream s) {
        doPrint(new WrappedPrintStream(s))
    }

    void printFluxStackTrace(PrintWriter s) {
        doPrint(new WrappedPrintWriter(s))
    }

    @Override
    void printStackTrace() {
        printFluxStackTrace()
        // The flux trace goes to the destination first, followed by the usual JVM trace on the
        // same destination; the stream variant of the base class is called directly, since the
        // overridden one would print the flux trace again.
        super.printStackTrace(System.err)
    }

    @Override
    void printStackTrace(PrintStream s) {
        printFluxStackTrace(s)
        super.printStackTrace(s)
    }

    @Override
    void printStackTrace(PrintWriter s) {
        printFluxStackTrace(s)
        super.printStackTrace(s)
    }

    @Override
    StackTraceElement[] getStackTrace() {
        return super.getStackTrace()
    }

    private void fillInFluxStackTrace() {
        fluxStackTrace = stackTraceProvider.get()
    }

    private void doPrint(PrintStreamOrWriter s) {
        // The set compares by identity, so only the very same exception object seen again is
        // reported as circular, even if another instance would compare equal.
        Set dejaVu =
                Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>())
        dejaVu.add(this)
        synchronized (s.lock()) {
            // Print our flux stack trace
            s.println(this)
            // This trace is handed to the cause so the cause can drop the tail frames both traces
            // share.
            Collection trace = fluxStackTrace
            for (FluxStackTraceElement traceElement : fluxStackTrace)
                s.println("\tat " + traceElement)

            s.println(" ")

            // Print cause, if any
            Throwable ourCause = getCause()
            // Causes that are not FluxRuntimeException are skipped here; the following
            // super.printStackTrace call covers their Java frames.
            if (ourCause != null && ourCause instanceof FluxRuntimeException) {
                (ourCause as FluxRuntimeException).printEnclosedFluxStackTrace(s, trace, CAUSE_CAPTION, "", dejaVu)
            }
        }
    }

    private void printEnclosedFluxStackTrace(PrintStreamOrWriter s,
                                     Collection<FluxStackTraceElement> enclosingTrace,
                                     String caption,
                                     String prefix,
                                     Set<Throwable> dejaVu) {

        // Nothing to print without a flux stack trace
        if(this.fluxStackTrace == null) {
            return
        }

        // The caller must already hold the output's lock; the only callers are doPrint inside its
        // synchronized block and this method recursing.
        assert Thread.holdsLock(s.lock())
        if (dejaVu.contains(this)) {
            s.println("\t[CIRCULAR REFERENCE:" + this + "]")
        } else {
            dejaVu.add(this)
            // Compute number of frames in common between this and enclosing trace
            Collection trace = this.fluxStackTrace
            // m and n walk backwards from the last frames while the two traces match. Example:
            // trace size 5 and enclosing size 3 whose last two frames match gives m=2, so
            // framesInCommon is 5-1-2 = 2, frames 0 to 2 print, then "... 2 more".
            int m = trace.size() - 1
            int n = enclosingTrace.size() - 1
            while (m >= 0 && n >=0 && trace[m].equals(enclosingTrace[n])) {
                m--; n--
            }
            int framesInCommon = trace.size() - 1 - m

            // Print our flux stack trace
            s.println(prefix + caption + this)
            for (int i = 0; i <= m; i++)
                s.println(prefix + "\tat " + trace[i])
            if (framesInCommon != 0)
                s.println(prefix + "\t... " + framesInCommon + " more")

            s.println(" ")
            // Print cause, if any
            Throwable ourCause = getCause()
            if (ourCause != null && ourCause instanceof FluxRuntimeException) {
                (ourCause as FluxRuntimeException).printEnclosedFluxStackTrace(s, trace,
                        CAUSE_CAPTION, prefix, dejaVu)
            }
        }
    }

    @PackageScope
    static class WrappedPrintWriter extends PrintStreamOrWriter {
        private final PrintWriter printWriter
        WrappedPrintWriter(PrintWriter printWriter) {
            this.printWriter = printWriter
        }

        Object lock() {
            // Returning the wrapped writer itself means printing synchronizes on the same monitor
            // as other code that locks on that writer.
            printWriter
        }

        void println(Object o) {
            printWriter.println(o)
        }
    }

    @PackageScope
    static class WrappedPrintStream extends PrintStreamOrWriter {
        private final PrintStream printStream
        WrappedPrintStream(PrintStream printStream) {
            this.printStream = printStream
        }

        Object lock() {
            printStream
        }

        void println(Object o) {
            printStream.println(o)
        }
    }

    @PackageScope
    static abstract class PrintStreamOrWriter {
        abstract Object lock()

        /**
         * Prints the specified object and then terminates the line.
         */
        abstract void println(Object o)
    }
}
