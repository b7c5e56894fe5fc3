/*
 * Captures standard-error output into a StringBuilder while a chosen thread works. install
 * replaces System.err with a RedirectPrintStream over a new collector, unless redirects are
 * disabled or System.err is already redirected. restore puts back the saved stream and returns the
 * captured text. Calls must be paired with the value install returned; a null one yields a shared
 * static buffer. Bytes from other threads go to the saved stream.
 */
package com.melvatro.css.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class CssWarningCollector extends OutputStream {

    private static final StringBuilder fallbackBuffer = new StringBuilder();

    private final static String PROPERTY_NAME = "melvatro.enable.stderr.redirects";

    private StringBuilder buffer;
    private Thread owner;
    private PrintStream original;

    private static boolean disabled;

    static {
        try {
            // Redirects stay on unless the property holds something other than true; if reading it
            // throws, disabled stays false.
            disabled = !"true".equalsIgnoreCase(System.getProperty(PROPERTY_NAME, "true"));
        } catch (Throwable thr) {
        }
    }

    public CssWarningCollector(final Thread owner0, final PrintStream original0, final StringBuilder buffer0) {
        this.buffer = buffer0;
        this.owner = owner0;
        this.original = original0;
    }

    @Override
    public void write(final int b) throws IOException {
        final Thread callerthread = Thread.currentThread();
        // collect output of the owner thread and of threads whose name contains "mage" past its first character
        if (callerthread == owner || callerthread.getName() != null && callerthread.getName().indexOf("mage") > 0) {
            // Each byte becomes one char, so a character encoded as two bytes shows up as two
            // chars.
            buffer.append((char) b);
        } else {
            original.write(b);
        }
    }

    public static CssWarningCollector install(Thread owner) {
        // Checking the type of System.err stops nested installs from stacking; the inner call
        // returns null.
        if (!disabled && !(System.err instanceof RedirectPrintStream)) {
            final StringBuilder tmp = new StringBuilder();
            final PrintStream tmpStream = System.err;
            final CssWarningCollector redirectPrintStream = new CssWarningCollector(owner, tmpStream, tmp);
            System.setErr(new RedirectPrintStream(redirectPrintStream));
            return redirectPrintStream;
        } else {
            return null;
        }
    }

    public static StringBuilder restore(final CssWarningCollector redirectPrintStream) {
        if (redirectPrintStream == null) {
            // Nothing was installed, so System.err is left alone and the shared fallback buffer is
            // returned.
            return fallbackBuffer;
        } else {
            System.setErr(redirectPrintStream.original);
            return redirectPrintStream.buffer;
        }
    }

    /**
     * While System.err is an instance of this class, install does not redirect.
     */
    public static class RedirectPrintStream extends PrintStream {
        public RedirectPrintStream(final OutputStream out) {
            super(out);
        }
    }
}
