package org.wellarel.melvatro.npdf.parser;

/** Messages of the PDF reader on standard error; info only with -Dmelvatro.npdf.verbose=true. */
public class Log {

    public static boolean verbose = Boolean.getBoolean("melvatro.npdf.verbose");

    public static void info(String message) {
        if (verbose) {
            System.err.println("npdf: " + message);
        }
    }

    public static void warn(String message) {
        System.err.println("npdf warning: " + message);
    }
}
