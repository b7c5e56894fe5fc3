/*
 * Page sizes as shared java.awt.Dimension objects, width first and height second, in points (A4 is
 * 595 by 842). Dimension is mutable, so assigning to the width or height of one of these fields
 * changes that size for every caller that uses it.
 */
package org.wellarel.melvatro;

import java.awt.Dimension;

/**
 * Predefined page formats in points (1/72 inch), portrait. MELVATRO recognizes these very
 * objects (by identity) as sizes given in points; the command line looks them up by field name.
 */
public class PD4Constants {

    /**
     * Each A size is about half the one before, cut across its longer side and rounded to whole
     * points, e.g. A3 842 by 1191 gives A4 595 by 842.
     */
    public static final Dimension A0 = new Dimension(2384, 3370);
    public static final Dimension A1 = new Dimension(1684, 2384);
    public static final Dimension A2 = new Dimension(1191, 1684);
    public static final Dimension A3 = new Dimension(842, 1191);
    public static final Dimension A4 = new Dimension(595, 842);
    public static final Dimension A5 = new Dimension(420, 595);
    public static final Dimension A6 = new Dimension(297, 420);
    public static final Dimension A7 = new Dimension(210, 297);
    public static final Dimension A8 = new Dimension(148, 210);
    public static final Dimension A9 = new Dimension(105, 148);
    public static final Dimension A10 = new Dimension(74, 105);

    public static final Dimension ISOB0 = new Dimension(2835, 4008);
    public static final Dimension ISOB1 = new Dimension(2004, 2835);
    public static final Dimension ISOB2 = new Dimension(1417, 2004);
    public static final Dimension ISOB3 = new Dimension(1001, 1417);
    public static final Dimension ISOB4 = new Dimension(709, 1001);
    public static final Dimension ISOB5 = new Dimension(499, 709);

    public static final Dimension LETTER = new Dimension(612, 792);
    public static final Dimension LEGAL = new Dimension(612, 1008);
    /**
     * LEDGER is TABLOID turned on its side, so it is wider than tall, unlike the other entries.
     */
    public static final Dimension LEDGER = new Dimension(1224, 792);
    public static final Dimension TABLOID = new Dimension(792, 1224);
    public static final Dimension HALFLETTER = new Dimension(396, 612);
    public static final Dimension NOTE = new Dimension(540, 720);
}
