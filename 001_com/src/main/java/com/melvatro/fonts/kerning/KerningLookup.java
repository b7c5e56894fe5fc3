/*
 * Looks up kerning values for pairs of codes from bundled text tables chosen by generic font
 * family and weight rank. selectTable maps SANS or SERIF with weight 1, 2 or 3 to a matching
 * static table, and any other weight to that family's default. Other families get no table, and
 * getKerning then returns 0. Each table resource loads its file lazily on the first
 * getKerningValue call, parsing lines of three semicolon-separated integers into entries, and
 * answers later calls by scanning those entries.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.cache.ClassResourceProvider;
import com.melvatro.fonts.FontCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

public class KerningLookup {

    // the simple name of each table class is the name of its resource file
    static KerningTableResource serifDefaultTable = new _g();
    /**
     * Instances are created when the class is initialised, but no file is read until a value is
     * requested.
     */
    static KerningTableResource serifRank2Table = new _b();
    static KerningTableResource serifRank1Table = new _f();
    static KerningTableResource serifRank3Table = new _i();
    static KerningTableResource sansDefaultTable = new _j();
    static KerningTableResource sansRank2Table = new _e();
    static KerningTableResource sansRank1Table = new _c();
    static KerningTableResource sansRank3Table = new _d();

    /**
     * Prints the value found for codes 65 and 268 in the sans table for weight 1.
     */
    public static void main(String[] args) {
        KerningLookup kl = new KerningLookup();
        System.out.println(kl.getKerning(FontCache.GenericFamily.SANS, 1, 65, 268));
    }

    /**
     * A code pair absent from the table also gives 0, so a caller cannot tell a missing table from
     * a missing entry.
     */
    public int getKerning(FontCache.GenericFamily base, int weight, int code0, int code1) {
        KerningTableResource table = selectTable(base, weight);
        if (table == null) {
            return 0;
        }
        return table.getKerningValue(code0, code1);
    }

    public static KerningTableResource selectTable(FontCache.GenericFamily base, int weight) {
        KerningTableResource table = null;
        if (base == FontCache.GenericFamily.SANS) {
            switch (weight) {
                case 1:
                    table = sansRank1Table;
                    break;
                case 2:
                    table = sansRank2Table;
                    break;
                case 3:
                    table = sansRank3Table;
                    break;
                default:
                    table = sansDefaultTable;
            }
        } else if (base == FontCache.GenericFamily.SERIF) {
            switch (weight) {
                case 1:
                    table = serifRank1Table;
                    break;
                case 2:
                    table = serifRank2Table;
                    break;
                case 3:
                    table = serifRank3Table;
                    break;
                default:
                    table = serifDefaultTable;
            }
        }
        return table;
    }

    public static class KerningTableResource {
        public String resourcePath;
        /**
         * Null until loadEntries assigns the parsed array; getKerningValue triggers that load on
         * first use.
         */
        public volatile int[][] entries; // using sorted array of int[] { c0, c1, kerning }

        public KerningTableResource() {
            // the resource file is named after the simple name of the concrete class
            String name = this.getClass().getName();
            int idx = name.lastIndexOf('$');
            // Example: a nested class named KerningLookup$_g yields a path ending in _g.txt.
            this.resourcePath = "java:com/melvatro/fonts/kerning/" + name.substring(idx + 1) + ".txt";
        }

        /**
         * Makes two passes over the resource: the first counts candidate lines to size the array,
         * and the second parses them from a freshly opened stream. On IOException the trace is
         * printed and entries keeps its previous value.
         */
        public synchronized void loadEntries() {
            try {
                InputStream in = ClassResourceProvider.getStream(this.resourcePath, KerningLookup.class);
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                int n = 0;
                String line;
                while ((line = br.readLine()) != null) {
                    int iof = line.indexOf(';');
                    int ios = line.lastIndexOf(';');
                    // A candidate line has its first semicolon after position 0 and a different
                    // last semicolon, as in 65;86;-80.
                    if (iof > 0 && ios > 0 && iof != ios) n++; // count valid entries
                }
                br.close();
                int[][] loaded = new int[n][];

                // need to reopen stream here
                in = ClassResourceProvider.getStream(this.resourcePath, KerningLookup.class);
                isr = new InputStreamReader(in);
                br = new BufferedReader(isr);

                n = 0;
                while ((line = br.readLine()) != null) {
                    int iof = line.indexOf(';');
                    int ios = line.lastIndexOf(';');
                    if (iof > 0 && ios > 0) {
                        int c0, c1, kv;
                        if (iof != ios) {
                            try {
                                // Text before the first semicolon, between the first and last, and
                                // after the last become c0, c1 and the value. So 65;86;-80 gives
                                // {65, 86, -80}, while 1;2;3;4 fails on its middle field and is
                                // dropped.
                                c0 = Integer.parseInt(line.substring(0, iof).trim());
                                c1 = Integer.parseInt(line.substring(iof + 1, ios).trim());
                                kv = Integer.parseInt(line.substring(ios + 1).trim());
                                int[] entry = new int[]{ c0, c1, kv };
                                loaded[n++] = entry;
                            } catch (NumberFormatException nfe) {
                                // ignore badly formatted numbers
                            }
                        }
                    }
                }
                br.close();
                // Dropped lines leave unused slots at the end, so the array is trimmed to the
                // parsed count before sorting, which keeps nulls out of the comparator.
                if (n < loaded.length) loaded = Arrays.copyOf(loaded, n);
                // sort the entries by the first code
                Arrays.sort(loaded, new Comparator<int[]>() {
                    @Override
                    public int compare(int[] o1, int[] o2) {
                        return Integer.compare(o1[0], o2[0]);
                    }
                });
                this.entries = loaded;

            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }

        public int getKerningValue(int code0, int code1) {
            // The lookup is a linear scan that returns the first entry with both codes equal.
            // Because the object sort is stable, among duplicates this is the one earliest in the
            // file.
            if (this.entries == null) loadEntries();
            for (int[] e: this.entries) {
                if (e[0] == code0 && e[1] == code1) {
                    return e[2];
                }
            }
            return 0;
        }
    }

    /**
     * Empty subclasses; the class name alone selects the resource file.
     */
    public static class _j extends KerningTableResource {}
    public static class _c extends KerningTableResource {}
    public static class _e extends KerningTableResource {}
    public static class _d extends KerningTableResource {}

    public static class _g extends KerningTableResource {}
    public static class _f extends KerningTableResource {}
    public static class _b extends KerningTableResource {}
    public static class _i extends KerningTableResource {}

}
