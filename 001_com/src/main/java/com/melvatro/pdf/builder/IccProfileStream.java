/*
 * Builds an ICC-based colour space stream from a Java ICC profile. The profile's component count
 * becomes the N entry; a count of 1, 3 or 4 also sets the matching device colour space as
 * Alternate. The raw profile bytes become the stream data.
 */
package com.melvatro.pdf.builder;

import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfStream;

import java.awt.color.ICC_Profile;

public class IccProfileStream extends PdfStream {

    public IccProfileStream(PdfContext parent, ICC_Profile iccProfile) {
        super(parent);

        int profileComp = iccProfile.getNumComponents();
        switch (profileComp) {
            case 1:
                setEntry("Alternate", new PdfName("DeviceGray"));
                break;
            case 3:
                setEntry("Alternate", new PdfName("DeviceRGB"));
                break;
            case 4:
                setEntry("Alternate", new PdfName("DeviceCMYK"));
                break;
            // Any other component count gets N only, with no Alternate entry.
            default:
                break;
        }
        setEntry("N", new PdfNumber(profileComp));
        streamData = iccProfile.getData();
    }
}
