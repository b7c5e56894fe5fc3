/*
 * Supplies built-in kerning pair lists for the SANS and SERIF families, with each style mapped to
 * one KerningData subclass whose resource file is named after that subclass. getKerningTable only
 * picks the shared static instance. The pairs are loaded lazily on the first getKerning call,
 * which then scans them linearly for an exact match of both character codes. The instances are
 * static, so every caller shares the loaded array.
 */
package org.wellarel.font.kerning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

import org.wellarel.cache.JavaResourceProvider;

/**
 * Defines a list of default kerning tables, one per font family and style.
 * The kerning pairs of each table are loaded from a resource file.
 *
 */
public class KerningSelector
{
    /**
     * Base for the per-style tables; the subclasses add nothing but their name, which picks the
     * resource file.
     */
    public static class KerningData
    {
        public String resourcePath;

        public int[][] kerningPairs;

        public KerningData()
        {
            // load from resource file named after the simple name of the data class
            String name = this.getClass().getName();
            // For the nested class _g the runtime name ends in $_g, so the path becomes
            // java:org/wellarel/font/kerning/_g.txt.
            name = name.substring(name.lastIndexOf('$') + 1);

            resourcePath = "java:org/wellarel/font/kerning/" + name + ".txt";
        }

        /**
         * Load kerning entries from this data
         *
         */
        public synchronized void load()
        {
            // Reads the resource twice: the first pass counts usable lines so the array can be
            // sized exactly, and the second pass fills it.
            try
            {
                // populate the allocated array
                int i = 0;

                // pre-scan
                InputStream is = JavaResourceProvider.getResourceAsStream(resourcePath, KerningSelector.class);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                int pairCount = 0;
                while ((line = br.readLine()) != null)
                {
                    int ix1 = line.indexOf(';');
                    int ix2 = line.lastIndexOf(';');

                    // A usable line has two different semicolons with at least one character
                    // before the first, e.g. 65;86;-80.
                    if (ix1 > 0 && ix2 > 0 && ix1 != ix2)
                        pairCount++;
                }
                br.close();

                kerningPairs = new int[pairCount][];

                is = JavaResourceProvider.getResourceAsStream(resourcePath, KerningSelector.class);
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                while ((line = br.readLine()) != null)
                {
                    int ix1 = line.indexOf(';');
                    int ix2 = line.lastIndexOf(';');

                    if (ix1 <= 0 || ix2 <= 0 || ix1 == ix2)
                        continue;

                    // Parses a line such as 65; 86; -80 into {65, 86, -80} with each field
                    // trimmed; a line that fails to parse is skipped without advancing i.
                    try
                    {
                        int code1 = Integer.parseInt(line.substring(0, ix1).trim());
                        int code2 = Integer.parseInt(line.substring(ix1 + 1, ix2).trim());
                        int amount = Integer.parseInt(line.substring(ix2 + 1).trim());
                        kerningPairs[i++] = new int[] {code1, code2, amount};
                    }
                    catch (NumberFormatException e)
                    {
                        // ignore
                    }
                }

                // clean up
                br.close();

                if (i < kerningPairs.length)
                    kerningPairs = Arrays.copyOf(kerningPairs, i);

                // sort array by first char code
                Arrays.sort(kerningPairs, new Comparator() {
                    // Orders by the first code only; Arrays.sort on objects is stable, so pairs
                    // sharing a first code keep their file order.
                    private int compareKeys(int i1, int i2)
                    {
                        return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
                    }

                    /**
                     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                     */
                    public int compare(Object o1, Object o2)
                    {
                        int[] ints1 = (int[])o1;
                        int[] ints2 = (int[])o2;

                        // look at the first value
                        return compareKeys(ints1[0], ints2[0]);
                    }
                });
            }
            catch (IOException e)
            {
                // Failures are only printed, and kerningPairs is left as an empty list.
                e.printStackTrace(System.err);
                kerningPairs = new int[0][];
            }
        }

        /**
         * Get the kerning amount for the given pair
         *
         * @param c1    Code for first char
         * @param c2    Code for second char
         * @return      The amount, or 0 if the pair is not listed
         */
        public synchronized int getKerning(int c1, int c2)
        {
            // Loads on first use only; later calls reuse the array.
            if (kerningPairs == null)
                load();

            int amount = 0;
            // A linear scan for an exact match of both codes; the sort by first code does not
            // shorten it, and the first matching entry wins.
            for (int i=0; i < kerningPairs.length; i++)
            {
                int[] pair = kerningPairs[i];
                if (pair[0] == c1 && pair[1] == c2)
                {
                    amount = pair[2];
                    break;
                }
            }
            return amount;
        }
    }

    // the names of these classes select their resource files
    public static class _b
        extends KerningData
    {
    }
    public static class _i
        extends KerningData
    {
    }
    public static class _f
        extends KerningData
    {
    }
    public static class _g
        extends KerningData
    {
    }
    public static class _e
        extends KerningData
    {
    }
    public static class _d
        extends KerningData
    {
    }
    public static class _c
        extends KerningData
    {
    }
    public static class _j
        extends KerningData
    {
    }


    /**
     * Style 0 maps to the Default field, and styles 1, 2 and 3 map to the Style field with the
     * same number.
     */
    static KerningData serifDefault = new _g();
    static KerningData serifStyle2 = new _b();
    static KerningData serifStyle1 = new _f();
    static KerningData serifStyle3 = new _i();
    static KerningData sansDefault = new _j();
    static KerningData sansStyle2 = new _e();
    static KerningData sansStyle1 = new _c();
    static KerningData sansStyle3 = new _d();

    public static KerningData getKerningTable(String fontFamily, int fontStyle)
    {
        KerningData retval = null;
        // Family names are compared by value, and any other family returns null.
        if ("SANS".equals(fontFamily))
        {
            switch (fontStyle)
            {
                // Unlisted style values fall back to the default table, the same as style 0.
                case 0:
                default:
                    retval = sansDefault;
                    break;
                case 1:
                    retval = sansStyle1;
                    break;
                case 2:
                    retval = sansStyle2;
                    break;
                case 3:
                    retval = sansStyle3;
                    break;
            }
        }
        else
        if ("SERIF".equals(fontFamily))
        {
            switch (fontStyle)
            {
                case 0:
                default:
                    retval = serifDefault;
                    break;
                case 1:
                    retval = serifStyle1;
                    break;
                case 2:
                    retval = serifStyle2;
                    break;
                case 3:
                    retval = serifStyle3;
                    break;
            }
        }
        return retval;
    }

}
