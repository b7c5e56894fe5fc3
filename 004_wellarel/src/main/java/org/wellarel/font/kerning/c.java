/*
 * Maps a font family and size to one of eight shared kerning sets, each backed by a text resource
 * named after its nested subclass. A set reads its resource lazily on the first getKerning call.
 * load makes two passes over the file: the first counts usable lines, and the second parses them
 * into left, right, adjustment triples. It then sorts the triples by left code and publishes them
 * in pairs. Lookups scan the triples linearly and answer 0 for a pair that is not listed.
 */
package org.wellarel.font.kerning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

import org.wellarel.cache.JavaResourceProvider;

public class c
{
    /**
     * Each set is a single instance shared by all callers, so pairs loaded through one caller
     * serve every later caller.
     */
    static KerningData serifDefault = new _g();
    static KerningData serifSet2    = new _b();
    static KerningData serifSet1    = new _f();
    static KerningData serifSet3    = new _i();
    static KerningData sansDefault  = new _j();
    static KerningData sansSet2     = new _e();
    static KerningData sansSet1     = new _c();
    static KerningData sansSet3     = new _d();

    /**
     * Sizes 1, 2 and 3 pick their own set, and every other size, including 0 and negatives, picks
     * the default one; a family that passes neither comparison leaves the result null.
     */
    public static KerningData getKerningSet(String fontFamily, int fontSize)
    {
        KerningData set = null;
        switch (fontSize)
        {
            case 1:
                if (fontFamily == "SANS")
                {
                    set = sansSet1;
                }
                else if (fontFamily == "SERIF")
                {
                    set = serifSet1;
                }
                break;
            case 2:
                if (fontFamily == "SANS")
                {
                    set = sansSet2;
                }
                else if (fontFamily == "SERIF")
                {
                    set = serifSet2;
                }
                break;
            case 3:
                if (fontFamily == "SANS")
                {
                    set = sansSet3;
                }
                else if (fontFamily == "SERIF")
                {
                    set = serifSet3;
                }
                break;
            default:
                if (fontFamily == "SANS")
                {
                    set = sansDefault;
                }
                else if (fontFamily == "SERIF")
                {
                    set = serifDefault;
                }
                break;
        }
        return set;
    }

    /**
     * Cached lazily by load, which resolves it through classForName on first use and hands it to
     * the resource provider.
     */
    static Class kerningSetsClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Turned into an unchecked error, so the failure passes through load's IOException
            // handler and reaches the caller.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    public static class KerningData
    {
        public String resourcePath;
        /**
         * Null until load completes; volatile so a thread that sees the reference also sees the
         * sorted triples assigned before it.
         */
        public volatile int[][] pairs;


        public KerningData()
        {
            // the resource file is named after the nested subclass
            String className = getClass().getName();
            // For the nested class c$_g, the text after the last '$' is _g, giving
            // java:org/wellarel/font/kerning/_g.txt.
            resourcePath = "java:org/wellarel/font/kerning/"
                + className.substring(className.lastIndexOf('$') + 1)
                + ".txt";
        }

        /**
         * Synchronized so two threads calling it at once do not interleave their reads; a failed
         * read is only printed, leaving pairs as it was.
         */
        public synchronized void load()
        {
            int count = 0;
            int pos = 0;
            int first, last;
            int left, right, kern;
            String line;
            BufferedReader reader;
            try
            {
                InputStream in = JavaResourceProvider.getResourceAsStream(
                        resourcePath, 
                        kerningSetsClass == null
                            ? (kerningSetsClass = classForName(
                                "org.wellarel.font.kerning.c"))
                            : kerningSetsClass);


                InputStreamReader isr = new InputStreamReader(in);
                reader = new BufferedReader(isr);
                while ((line = reader.readLine()) != null)
                {
                    first = line.indexOf(';');
                    last = line.lastIndexOf(';');
                    // A usable line has two distinct semicolons and text before the first, such as
                    // 65; 86; -40, which later parses to left 65, right 86, kern -40.
                    if (first > 0 && last > 0 && first != last)
                    {
                        count++;
                    }
                }
                reader.close();
                // The first pass only sizes this array, since the number of triples is not known
                // before reading.
                int[][] loaded = new int[count][];
                in = JavaResourceProvider.getResourceAsStream(
                        resourcePath,
                        kerningSetsClass == null 
                            ? (kerningSetsClass = classForName(
                                "org.wellarel.font.kerning.c")) 
                            : kerningSetsClass);
                // The resource is opened a second time because the first reader was closed after
                // counting.
                isr = new InputStreamReader(in);
                reader = new BufferedReader(isr);
                while ((line = reader.readLine()) != null)
                {
                    first = line.indexOf(';');
                    last = line.lastIndexOf(';');
                    if (first > 0 && last > 0 && first != last)
                    {
                        try
                        {
                            left = Integer.parseInt(
                                    line.substring(0, first).trim());
                            right = Integer.parseInt(
                                    line.substring(first + 1, last).trim());
                            kern = Integer.parseInt(
                                    line.substring(last + 1).trim());
                            // A line whose fields are not all integers is skipped without
                            // advancing pos.
                            loaded[pos++] = new int[]{left,right,kern};
                        }
                        catch (NumberFormatException e)
                        { }
                    }
                }
                reader.close();
                // Orders triples by left code only; triples with equal left codes keep their file
                // order, since Arrays.sort on objects is stable.
                Arrays.sort(loaded, new Comparator() {
                    private int compareKeys(int a, int b)
                    {
                        return (a < b) ? -1 : (a == b) ? 0 : 1;
                    }
                    public int compare(Object o1, Object o2)
                    {
                        int k1 = ((int[])o1)[0];
                        int k2 = ((int[])o2)[0];
                        return compareKeys(k1, k2);
                    }
                });
                // Assigned last, so getKerning never sees an unsorted array through this field.
                pairs = loaded;
            }
            catch (IOException e)
            {
                e.printStackTrace(System.err);
            }
        }

        /**
         * Loads on first use, then returns the adjustment of the first triple matching both codes
         * in sorted order, or 0 when none matches.
         */
        public int getKerning(int left, int right)
        {
            if (pairs == null)
            {
                load();
            }
            for (int i = 0; i < pairs.length; i++)
            {
                int[] pair = pairs[i];
                if (pair[0] == left && pair[1] == right)
                {
                    return pair[2];
                }
            }
            return 0;
        }
    }

    /**
     * Each empty subclass differs only in its simple name, which the KerningData constructor turns
     * into its resource file name.
     */
    public static class _b extends KerningData
    { }
    public static class _j extends KerningData
    { }
    public static class _f extends KerningData
    { }
    public static class _e extends KerningData
    { }
    public static class _c extends KerningData
    { }
    public static class _d extends KerningData
    { }
    public static class _i extends KerningData
    { }
    public static class _g extends KerningData
    { }
}
