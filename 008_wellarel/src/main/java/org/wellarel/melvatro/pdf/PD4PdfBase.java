/*
 * Builds PDF objects for a rendered document on top of PdfStreamWriter, which supplies the output
 * stream, the current byte offset and the optional encryptor. Every object is an inner class:
 * images, soft masks, tiling patterns, ICC profiles, form fields, attachments, links, graphics
 * states, outlines, pages and named destinations. Each one takes a number from the shared
 * objectCounter through newObject when it is constructed, and later writes its own "N 0 obj" text.
 * It calls ObjectRef.updateOffset just before its bytes reach the stream. When an encryptor is
 * set, strings and stream bytes are encrypted under the number of the object they are written in,
 * so every write must pass that object's number. Subclasses supply font, colour and text output,
 * and page header and footer rendering calls back into them.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;

import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.SelectElement;
import org.wellarel.html.doc.TextUtils;
import org.wellarel.html.doc.view.JpegHeaderReader;
import org.wellarel.melvatro.PD4PageMark;

public abstract class PD4PdfBase extends PdfStreamWriter
{
  /**
   * Values stored in FormField.fieldType. writeWidget and writeAppearance branch on the matching
   * literal numbers. The value 10 (RADIO_OPTION_TYPE) is also what addKid gives every radio option
   * it creates.
   */
  public static final int TEXT_TYPE = 0;
  public static final int BUTTON_TYPE = 1;
  public static final int HIDDEN_TYPE = 2;
  public static final int RADIO_TYPE = 3;
  public static final int CHECKBOX_TYPE = 4;
  public static final int PASSWORD_TYPE = 5;
  public static final int SPACER_TYPE = 6;
  public static final int TEXTAREA_TYPE = 7;
  public static final int SELECT_TYPE = 8;
  public static final int LISTBOX_TYPE = 9;
  public static final int RADIO_OPTION_TYPE = 10;
  public static final int RESET_TYPE = 12;
  public static final int SIGNATURE_TYPE = 14;
  /**
   * Every ObjectRef ever allocated, in allocation order, including ones whose objects are never
   * written. findObjectById scans this list linearly.
   */
  protected List objects = new ArrayList();
  /**
   * Registered pages in creation order. The lookups below skip any entry that is not a Page
   * instance, so the list must not be assumed to be homogeneous.
   */
  protected List pages = new ArrayList();
  /**
   * Fonts keyed by their font-number string; registerFont replaces an earlier font registered
   * under the same key.
   */
  protected HashMap fonts = new HashMap();
  /**
   * Images keyed by resource name. findImage also scans the values by their ImageResource.key when
   * the name lookup fails.
   */
  protected HashMap docImages = new HashMap();
  protected HashMap docPatterns = new HashMap();
  /**
   * Outline entries, including generated placeholders that ensureLevel appends; parent links, not
   * list position, give the tree shape.
   */
  protected List outlines; protected List hyperlinks = new ArrayList();
  /**
   * Destinations keyed by anchor name. findDestinationPage tries the name with and without a
   * leading "#", and also in lower case, so keys may be stored in any of those forms.
   */
  protected HashMap destinations;
  protected List annotations;
  protected List formElements;
  protected List jsActions;
  protected List extGStates;
  /**
   * extStatesCounter numbers automatically named graphics states. image2ColorProfileMap maps image
   * keys to a shared ColorProfile and is created by the first ColorProfile constructed.
   * objectCounter is the last number handed out, so the first object gets 1.
   */
  protected int extStatesCounter; protected HashMap colorProfiles, image2ColorProfileMap, userDefinedProperties; protected int objectCounter;
  /**
   * Next zero-based page index to assign. Header and footer templates also use it as the total
   * page count.
   */
  protected int pageCounter;
  protected int imageCounter;
  /**
   * Scale factor held for use by other members; nothing in this class reads it.
   */
  protected float scale = 1.0F;
  protected Page currentPage;
  /**
   * Set to true only while buildHeaderFooter is emitting header and footer text, and reset to
   * false afterwards.
   */
  protected boolean streamInitialized;
  protected ResourceCache dataCache;
  /**
   * When true, image alpha is blended onto white before RGB output. Link annotations get /F 4 and
   * no /C colour. A percentage alpha no longer selects the 8-bit gray mask dictionary in
   * writeSoftMask.
   */
  protected boolean pdfa;
  protected String authorName;
  protected String description;
  protected String keywords;
  protected String documentTitle;
  protected boolean forcedDocumentTitle;
  /**
   * Created on the first formatDate call and then reused, so every date string from one writer
   * describes the same instant.
   */
  private GregorianCalendar calendar = null;
  /**
   * When non-null, the text of each header and footer stream is appended here, followed by a
   * separator line.
   */
  protected StringBuffer diags;

  /**
   * Called by buildHeaderFooter before writeText, with metrics obtained from dataCache for the
   * header or footer font.
   */
  public abstract void setFont(org.wellarel.font.FontStatistics paramStatistics);

  public abstract void setColor(Color paramColor, boolean paramBoolean);

  /**
   * Receives coordinates in the flipped header/footer space set up by buildHeaderFooter.
   */
  public abstract void writeText(int paramInt1, int paramInt2, String paramString, boolean paramBoolean);

  public PD4PdfBase(OutputStream stream)
  {
    super(stream);

    // The calendar is created lazily by formatDate rather than at construction.
    this.calendar = null;
  }

  /**
   * An exact lookup by name wins. Otherwise the values are scanned and the first one whose key
   * equals the given key is returned, in the map's iteration order. It returns null when both
   * arguments are null or nothing matches. writeAppearance depends on the key path, passing a null
   * name.
   */
  public final ImageResource findImage(String name, String key, Image image)
  {
    if (name != null)
    {
      ImageResource ir = (ImageResource)this.docImages.get(name);
      if (ir != null) {
        return ir;
      }
    }
    if (key != null) {
      Iterator it = this.docImages.keySet().iterator();
      while (it.hasNext()) {
        ImageResource ir = (ImageResource)this.docImages.get(it.next());
        if ((ir.key != null) && (ir.key.equals(key))) return ir;
      }
    }
    return null;
  }

  @Override
  public final ObjectRef newObject() {
    ObjectRef objectRef = new ObjectRef();
    this.objects.add(objectRef);
    return objectRef;
  }

  /**
   * The name is not stored anywhere. The offset starts at 0 instead of the current position, so
   * updateOffset must run before this object is written.
   */
  public final ObjectRef newNamedObject(String name) {
    ObjectRef objectRef = new ObjectRef(name);
    this.objects.add(objectRef);
    return objectRef;
  }

  /**
   * Linear scan over all allocated objects; returns null for an unknown id.
   */
  public final ObjectRef findObjectById(int id) {
    Iterator it = this.objects.iterator();
    while (it.hasNext()) {
      ObjectRef objectRef = (ObjectRef)it.next();
      if (objectRef.number == id) return objectRef;
    }
    return null;
  }

  public void registerFont(String fontNumberStr, PdfFont font) {
    this.fonts.put(fontNumberStr, font);
  }

  /**
   * pageIndex is one-based here, while Page.pageIndex is zero-based. For example, an argument of 1
   * matches the first page. It returns -1 when no page matches, and callers then write "-1 0 R" as
   * it stands.
   */
  private int findPageObjectId(int pageIndex) {
    Iterator it = this.pages.iterator();
    while (it.hasNext()) {
      Object p = it.next();
      if (!(p instanceof Page))
        continue;
      if (((Page)p).pageIndex == (pageIndex - 1))
        return ((Page)p).pageObjectId;
    }
    return -1;
  }

  /**
   * Returns the object number of the Destination, not a page number. Callers write it as an
   * indirect reference. For "Intro" it tries "Intro", "#Intro", "intro" and "#intro" in that
   * order. It returns -1 when the map or the name is null, or when no variant is found.
   */
  protected int findDestinationPage(String name) {
    if ((this.destinations != null) && (name != null)) {
      Destination dd = (Destination)this.destinations.get(name);
      if (dd != null) {
        return dd.objectRef.number;
      }
      dd = (Destination)this.destinations.get("#" + name);
      if (dd != null) {
        return dd.objectRef.number;
      }
      name = name.toLowerCase();
      dd = (Destination)this.destinations.get(name);
      if (dd != null) {
        return dd.objectRef.number;
      }
      dd = (Destination)this.destinations.get("#" + name);
      if (dd != null) {
        return dd.objectRef.number;
      }
      return -1;
    }

    return -1;
  }

  /**
   * Always produces a hex string. The value's ISO-8859-1 bytes (unmappable characters become '?')
   * are encrypted under objectNumber only when the compression level is positive and an encryptor
   * exists. Unencrypted "AB" gives "<4142>". A null value gives the empty literal "()".
   */
  private String encrypt1(String value, int objectNumber) {
    if (value == null) {
      return "()";
    }
    try {
      byte[] bb = value.getBytes("ISO8859_1");
      if ((this.pdfCompressionLevel > 0) && (this.encryptor != null)) {
        this.encryptor.setupKey(objectNumber);
        // Encrypts in place, so bb then holds the ciphertext that is hex encoded below.
        this.encryptor.encrypt(bb, bb);
      }
      String text = bytesToHex(bb);

      return "<" + text + ">";
    }
    catch (UnsupportedEncodingException ex) {
    }
    return "()";
  }

  /**
   * With encryption active, the default-charset bytes are encrypted under objectNumber and written
   * as hex. Otherwise a literal string is built with each parenthesis escaped, so "a(b)" becomes
   * "(a\(b\))". The value must not be null.
   */
  protected String formatString(String value, int objectNumber)
  {
    String result = "(";
    if ((this.pdfCompressionLevel > 0) && (this.encryptor != null)) {
      byte[] bb = value.getBytes();

      this.encryptor.setupKey(objectNumber);
      this.encryptor.encrypt(bb, bb);
      String text = bytesToHex(bb);
      result = "<" + text + ">";
    }
    else {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      for (int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if ((c == '(') || (c == ')') || (c == '\\')) sb.append('\\');
        sb.append(c);
      }
      sb.append(')');
      result = sb.toString();
    }
    return result;
  }

  /**
   * Each fileId byte becomes two lowercase hex digits, and the same string is used for both array
   * entries. For example, bytes 0x0A,0xFF give "[<0aff><0aff>]".
   */
  protected String buildFileId() {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < this.fileId.length; i++) {
      int b = this.fileId[i] & 0xFF;
      String s = Integer.toHexString(b);
      if (s.length() == 1)
        s = "0" + s;
      sb.append(s);
    }

    return "[<" + sb.toString() + "><" + sb.toString() + ">]";
  }

  public static final PixelGrabber grabPixels(Image image) throws IOException {
    // Width and height of -1 grab the whole image. forceRGB true yields ARGB ints, which every
    // pixel helper below casts to int[].
    PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
    try {
      pg.grabPixels();
    } catch (InterruptedException ex) {
      // An interrupted grab is reported as an IOException, which the image writers catch.
      throw new IOException("can not extract pixels!");
    }
    return pg;
  }

  // blends semi-transparent pixels over a white background
  private static final void flattenAlpha(PixelGrabber pg)
  {
    Object o = pg.getPixels();
    if (!(o instanceof int[])) return;

    int[] pixels = (int[])o;

    // Bounded by both the array length and width×height, so a short pixel array cannot be overrun.
    int len = Math.min(pixels.length, pg.getHeight() * pg.getWidth());

    for (int i = 0; i < len; i++) {
      int alpha = pixels[i] >> 24 & 0xFF;

      // Fully opaque pixels are left as they are; every other pixel is blended.
      if (alpha == 255)
        continue;
      // Each channel c becomes (c·a + 255·(255−a) + 127) / 255, rounded to nearest, and the alpha
      // byte itself is kept. For example, red 0 at alpha 128 gives (0 + 32385 + 127) / 255 = 127,
      // and alpha 0 gives 255 (white).
      pixels[i] = (alpha << 24 | (((pixels[i] >> 16 & 0xFF) * alpha + 255 * (255 - alpha) + 127) / 255 << 16) | (((pixels[i] >> 8 & 0xFF) * alpha + 255 * (255 - alpha) + 127) / 255 << 8) | (((pixels[i] & 0xFF) * alpha + 255 * (255 - alpha) + 127) / 255));
    }
  }

  /**
   * Writes two hex digits per channel and drops alpha, so pixel 0xFF102030 gives "102030". A
   * newline follows every 17 pixels. The closing ">" ends the ASCIIHex data.
   */
  public static final StringBuffer toHexRgb(PixelGrabber pg)
    throws IOException
  {
    StringBuffer result = new StringBuffer();
    int len = pg.getHeight() * pg.getWidth();
    int[] pixels = (int[])pg.getPixels();
    for (int i = 0; i < len; i++) {
      result.append(byteToHex((byte)(pixels[i] >> 16 & 0xFF)));
      result.append(byteToHex((byte)(pixels[i] >> 8 & 0xFF)));
      result.append(byteToHex((byte)(pixels[i] & 0xFF)));
      if (i % 17 == 16)
        result.append("\n");
    }
    result.append(">");
    return result;
  }

  /**
   * Three bytes per pixel in R,G,B order with alpha dropped, so a 2×2 image gives 12 bytes.
   */
  public static final byte[] toRgbBytes(PixelGrabber pg) throws IOException {
    int len = pg.getHeight() * pg.getWidth();
    byte[] result = new byte[len * 3];
    int[] pixels = (int[])pg.getPixels();
    for (int i = 0; i < len; i++) {
      result[(i * 3)] = (byte)(pixels[i] >> 16 & 0xFF);
      result[(i * 3 + 1)] = (byte)(pixels[i] >> 8 & 0xFF);
      result[(i * 3 + 2)] = (byte)(pixels[i] & 0xFF);
    }
    return result;
  }

  // 1-bit mask; returns null when no pixel is fully transparent
  public static final StringBuffer toHexAlphaMask(PixelGrabber pg) throws IOException {
    StringBuffer result = new StringBuffer();
    int len = pg.getHeight() * pg.getWidth();
    int[] pixels = (int[])pg.getPixels();
    boolean opaque = true;
    byte bb = 0;
    int width = pg.getWidth();
    int x = 0;
    // One bit per pixel, most significant bit first: 1 keeps the pixel and 0 marks alpha exactly
    // 0. Each row is padded to a whole byte. With width 10, pixels 0–7 fill one byte, and pixels
    // 8–9 are flushed at the row end with the low six bits zero.
    for (int i = 0; i < len; i++)
    {
      if (x % width == 0) x = 0;
      int maskBit = 1;
      // The arithmetic shift leaves 0 only for an alpha byte of exactly 0. Any translucent pixel
      // therefore keeps mask bit 1.
      if ((pixels[i] >> 24) == 0) {
        opaque = false;
        maskBit = 0;
      }
      int bitNum = 7 - x % 8;
      bb = (byte)(bb | (byte)(maskBit << bitNum & 0xFF));

      if ((bitNum == 0) || (x % width == width - 1))
      {
        result.append(byteToHex(bb));
        bb = 0;
      }

      // The line break every 256 pixels is independent of row boundaries and only splits the hex
      // text.
      if (i % 256 == 255) result.append("\n");
      x++;
    }

    // Returns null when no pixel is fully transparent, which writeSoftMask treats as needing no
    // mask.
    if (opaque) {
      return null;
    }

    result.append(">");
    return result;
  }

  /**
   * imageAlpha is a percentage, or negative for none. Type 1 needs no mask. Without a percentage,
   * type 2 falls back to the 1-bit mask. Every remaining case emits one 8-bit gray byte per pixel
   * with a newline per row.
   */
  public static final StringBuffer toHexSoftMask(PixelGrabber pg, int alphaMaskType, int imageAlpha) throws IOException
  {
    if (alphaMaskType == 1)
      return null;
    if ((imageAlpha < 0) && (alphaMaskType != 3)) {
      return toHexAlphaMask(pg);
    }

    StringBuffer result = new StringBuffer();
    int len = pg.getHeight() * pg.getWidth();
    int[] pixels = (int[])pg.getPixels();
    int x = 0;
    int width = pg.getWidth();

    if (alphaMaskType == 3)
    {
      for (int i = 0; i < len; i++) {
        byte alpha = (byte)(pixels[i] >> 24 & 0xFF);
        // Partial transparency with a percentage scales each alpha. For example, alpha 200 at 50 %
        // gives 100.
        if (imageAlpha >= 0)
          alpha = (byte)(0xFF & (0xFF & alpha) * imageAlpha / 100);
        result.append(byteToHex(alpha));
        if (i % width == width - 1)
          result.append("\n");
      }
    }
    else {
      for (int i = 0; i < len; i++) {
        // Reached only for type 2 with a percentage. Opaque pixels become 255×p/100, so 50 % gives
        // 127, and transparent pixels stay 0.
        result.append(byteToHex((byte)(0xFF & (0xFF & (byte)(pixels[i] >> 24 & 0xFF)) * imageAlpha / 100)));
        if (i % width == width - 1) {
          result.append("\n");
        }
      }
    }
    result.append(">");
    return result;
  }

  public void setDataCache(ResourceCache resourceCache) {
    this.dataCache = resourceCache;
  }

  // 1: fully opaque, 2: only fully transparent or opaque pixels, 3: partial transparency
  public static final int classifyAlpha(PixelGrabber pg) {
    int len = pg.getHeight() * pg.getWidth();
    int[] pixels = (int[])pg.getPixels();
    int transparentCount = 0;
    int translucentCount = 0;

    // Pixels with alphas {255, 0, 255} give 2. {255, 128} gives 3. All 255 gives 1.
    for (int i = 0; i < len; i++) {
      short alpha = (short)(0xFF & pixels[i] >> 24);
      if (alpha == 0) {
        transparentCount++;
      }
      else if (alpha != 255) {
        translucentCount++;
      }
    }
    if (transparentCount + translucentCount == 0)
      return 1;
    if (translucentCount == 0)
      return 2;
    return 3;
  }

  protected String getProducerName()
  {
    return "MELVATRO. HTML to PDF Converter for Java (3120-SNAPSHOT)";
  }

  /**
   * For XMP output the XMP date property is consulted; otherwise the plain date property is. The
   * system property is checked first, then the preferences, and a found value is returned verbatim
   * without validation. A failure reading the system property, such as a SecurityException, is
   * ignored.
   */
  protected String formatDate(Properties preferences, boolean forXMP)
  {
    if (this.calendar == null) {
      this.calendar = new GregorianCalendar();
    }
    GregorianCalendar cal = this.calendar;

    if (forXMP) {
      try {
        String xmpDate = System.getProperty("melvatro.document.xmp.date");
        if (xmpDate != null) return xmpDate;
      }
      catch (Throwable th) {
      }
      if (preferences != null) {
        String xmpDate = preferences.getProperty("melvatro.document.xmp.date");
        if (xmpDate != null) return xmpDate;
      }
    }
    else {
      try
      {
        String date = System.getProperty("melvatro.document.date");
        if (date != null) return date;
      }
      catch (Throwable th) {
      }
      if (preferences != null) {
        String date = preferences.getProperty("melvatro.document.date");
        if (date != null) return date;
      }
    }

    // Calendar field constants: 15 ZONE_OFFSET in milliseconds (without daylight saving), 2 MONTH
    // (zero-based, hence +1), 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND. Later, 1 is
    // YEAR.
    int mSec = cal.get(15) + cal.get(16);
    int month = cal.get(2) + 1;
    int day = cal.get(5);
    int hour = cal.get(11);
    int min = cal.get(12);
    int sec = cal.get(13);

    if (forXMP) {
      // XMP form YYYY-MM-DDThh:mm:ss, with each component below 10 zero-padded.
      String dateStr = cal.get(1) + "-" + (month < 10 ? "0" + month : new StringBuilder().append("").append(month).toString()) + "-" + (day < 10 ? "0" + day : new StringBuilder().append("").append(day).toString()) + "T" + (hour < 10 ? "0" + hour : new StringBuilder().append("").append(hour).toString()) + ":" + (min < 10 ? "0" + min : new StringBuilder().append("").append(min).toString()) + ":" + (sec < 10 ? "0" + sec : new StringBuilder().append("").append(sec).toString());

      // The offset is split into hours and minutes. An offset of +3600000 ms gives "+01:00", and
      // −18000000 ms gives "-05:00". A zero offset gives "Z" with no digits.
      int mHr = Math.abs(mSec / 3600000);
      int mMin = Math.abs(mSec / 60000 % 60);

      dateStr = dateStr + (mSec < 0 ? "-" : mSec > 0 ? "+" : "Z") + (mSec == 0 ? "" : new StringBuilder().append(mHr < 10 ? "0" + mHr : new StringBuilder().append("").append(mHr).toString()).append(":").append(mMin < 10 ? "0" + mMin : new StringBuilder().append("").append(mMin).toString()).toString());
      return dateStr;
    }

    // Info-dictionary form D:YYYYMMDDhhmmss, followed by the same offset with apostrophes, for
    // example +01'00'.
    String dateStr = "D:" + cal.get(1) + (month < 10 ? "0" + month : new StringBuilder().append("").append(month).toString()) + (day < 10 ? "0" + day : new StringBuilder().append("").append(day).toString()) + (hour < 10 ? "0" + hour : new StringBuilder().append("").append(hour).toString()) + (min < 10 ? "0" + min : new StringBuilder().append("").append(min).toString()) + (sec < 10 ? "0" + sec : new StringBuilder().append("").append(sec).toString());

    int mHr = Math.abs(mSec / 3600000);
    int mMin = Math.abs(mSec / 60000 % 60);

    dateStr = dateStr + (mSec < 0 ? "-" : mSec > 0 ? "+" : "Z") + (mSec == 0 ? "" : new StringBuilder().append(mHr < 10 ? "0" + mHr : new StringBuilder().append("").append(mHr).toString()).append("\'").append(mMin < 10 ? "0" + mMin : new StringBuilder().append("").append(mMin).toString()).append("\'").toString());
    return dateStr;
  }

  /**
   * Gives up to five fraction digits with no grouping and trailing zeros dropped. 1.234567 gives
   * "1.23457", 2.0 gives "2", and 1234.5 gives "1234.5". Locale decimal commas and the Unicode
   * minus sign are replaced, so the text always uses '.' and '-'.
   */
  protected String formatNumber(double d)
  {
    return new DecimalFormat("###.#####").format(d).replace(',', '.').replace('\u2212', '-');
  }

  /**
   * Named document-level script. toPdfEntry turns it into one dictionary entry keyed by the
   * upper-cased name.
   */
  public class JsAction
  {
    private String name;
    private String script;

    public JsAction(String name, String script)
    {
      this.name = name;
      this.script = script;
    }

    public String getUpperName() {
      return this.name.toUpperCase();
    }

    public String getScript() {
      return this.script;
    }

    /**
     * The script goes through formatString under objNumber. The caller must pass the number of the
     * object this dictionary is written in, or encrypted scripts will not decrypt.
     */
    public String toJsObject(int objNumber) {
      return "<</JS" + PD4PdfBase.this.formatString(this.script, objNumber) + "\n" + "/S/JavaScript>>";
    }

    /**
     * For example, name "open" gives "/OPEN <</JS(...)\n/S/JavaScript>>" followed by a newline.
     */
    public String toPdfEntry(int objNumber)
    {
      return "/" + getUpperName() + " " + toJsObject(objNumber) + "\n";
    }
  }

  /**
   * Pairs a unique object number with the stream position at which that object's bytes start.
   */
  public class ObjectRef
  {
    protected int offset = 0;
    public int number = 0;

    public ObjectRef()
    {
      // Position at allocation time; objects written later must refresh it with updateOffset.
      this.offset = PD4PdfBase.this.currentOffset;

      this.number = (++PD4PdfBase.this.objectCounter);
    }

    /**
     * The name is ignored, and the offset stays 0 until updateOffset is called.
     */
    public ObjectRef(String name) {
      this.offset = 0;

      this.number = (++PD4PdfBase.this.objectCounter);
    }

    /**
     * Must be called right before the object's first bytes are written. The writers below call it
     * after building header text in a buffer but before handing that text to the stream.
     */
    public final void updateOffset()
    {
      this.offset = PD4PdfBase.this.currentOffset;
    }
  }

  /**
   * Two modes. Either an AWT image is encoded by writeSoftMask and writeImage, or pre-encoded
   * bytes (pixels and dictBytes) are copied by writeJpeg or writeRawImage. The caller writes the
   * object header and trailer around each of these bodies.
   */
  protected class ImageResource
  {
    /**
     * Fixed at 8, so the Flate paths below are taken except for very small data.
     */
    private int compressionLevel = 8;
    protected String resourceName;
    public Image image;
    public String key;
    public boolean raw = false;
    private ImageObserver observer;
    /**
     * Both numbers stay -1 until assigned by other code. A positive maskObjectNumber makes
     * writeImage reference the mask, and writeSoftMask resets it to -1 when no mask is written.
     */
    protected int objectNumber = -1;
    protected int maskObjectNumber = -1;
    public int width;
    public int height;
    public byte[] pixels = null;
    public byte[] dictBytes = null;
    /**
     * Opacity percentage applied to the mask, or -1 for none. When set, writeImage always chooses
     * /SMask.
     */
    private int alphaPercent = -1;
    private boolean released = false;

    /**
     * imageName and transparentColor are accepted but not stored. Width and height stay 0 in this
     * mode and are read from the image when writing.
     */
    public ImageResource(String resourceName, Image image, String imageName, String key, Color transparentColor, ImageObserver observer, int alphaPercent)
    {
      this.key = key;
      this.resourceName = resourceName;

      this.image = image;
      this.observer = observer;
      this.alphaPercent = alphaPercent;
    }

    /**
     * When raw is true, writeRawImage leaves the colour-space hex data in dictBytes unencrypted.
     */
    public ImageResource(String resourceName, byte[] pixels, byte[] dictBytes, String imageName, String key, int width, int height, boolean raw)
    {
      this.resourceName = resourceName;

      this.width = width;
      this.height = height;
      this.pixels = pixels;
      this.dictBytes = dictBytes;

      this.key = key;
      this.raw = raw;
    }

    public boolean isReleased()
    {
      return this.released;
    }

    /**
     * Drops the image and byte arrays so they can be collected; afterwards none of the write
     * methods can be used.
     */
    public void release() {
      this.released = true;
      this.image = null;
      this.pixels = null;
      this.dictBytes = null;
    }

    /**
     * Writes the image dictionary and stream of an AWT image. pg may be the grabber returned by
     * writeSoftMask, which avoids grabbing the pixels twice. If it is null, the pixels are grabbed
     * here.
     */
    public final void writeImage(int objectNumber, PixelGrabber pg, boolean forceInterpolate)
    {
      int height = this.image.getHeight(this.observer);
      int width = this.image.getWidth(this.observer);

      // Polls every 10 ms until the image reports its size.
      while (height < 0) {
        height = this.image.getHeight(this.observer);
        width = this.image.getWidth(this.observer);
        try {
          Thread.sleep(10L);
        } catch (InterruptedException ex) {
        }
      }
      StringBuffer result = new StringBuffer();

      result.append("<<\n").append("/Width ").append(width).append("\n").append("/Height ").append(height).append("\n");

      // Chooses /SMask when a percentage is set or the alpha is partial, and /Mask otherwise. This
      // mirrors the dictionary choice writeSoftMask made for the same image.
      if ((pg != null) && (this.maskObjectNumber > 0)) {
        if ((this.alphaPercent >= 0) || (PD4PdfBase.classifyAlpha(pg) == 3))
          result.append("/SMask ").append(this.maskObjectNumber).append(" 0 R\n");
        else {
          result.append("/Mask ").append(this.maskObjectNumber).append(" 0 R\n");
        }
      }
      ColorProfile profile = null;
      // Uses an ICC-based colour space when a ColorProfile is registered for this image's key, and
      // DeviceRGB otherwise.
      if ((PD4PdfBase.this.image2ColorProfileMap != null) && ((profile = (ColorProfile)PD4PdfBase.this.image2ColorProfileMap.get(this.key)) != null))
      {
        result.append("/ColorSpace [/ICCBased " + profile.objectRef.number + " 0 R]\n");
      }
      else
        result.append("/ColorSpace /DeviceRGB\n");
      result.append("/BitsPerComponent 8\n").append("/Subtype /Image\n").append("/Type /XObject\n");

      if (forceInterpolate) {
        result.append("/Interpolate true\n");
      }
      try
      {
        int l = -1;
        byte[] v = (byte[])null;

        if (pg == null)
          try {
            pg = PD4PdfBase.grabPixels(this.image);

            // Same mask choice as above, made now because the pixels were only just grabbed.
            if (this.maskObjectNumber > 0) {
              if ((this.alphaPercent >= 0) || (PD4PdfBase.classifyAlpha(pg) == 3))
                result.append("/SMask ").append(this.maskObjectNumber).append(" 0 R\n");
              else {
                result.append("/Mask ").append(this.maskObjectNumber).append(" 0 R\n");
              }
            }
            // toRgbBytes drops alpha. Under PDF/A, pixels are blended onto white first, so
            // translucent pixels do not appear at full colour.
            if (PD4PdfBase.this.pdfa) {
              PD4PdfBase.flattenAlpha(pg);
            }

            v = PD4PdfBase.toRgbBytes(pg);
          } catch (IOException ex) {
            // placeholder 5x5 image when the pixels cannot be read
            result = new StringBuffer();
            result.append("<<\n").append("/Width 5\n").append("/Height 5\n").append("/ColorSpace /DeviceRGB\n").append("/BitsPerComponent 8\n").append("/Subtype /Image\n").append("/Type /XObject\n");

            v = new byte[75];
            for (int i = 0; i < v.length; i++) v[i] = -7;
          }
        else {
          if (PD4PdfBase.this.pdfa) {
            PD4PdfBase.flattenAlpha(pg);
          }
          v = PD4PdfBase.toRgbBytes(pg);
        }

        // The dictionary so far is written now; /Filter and /Length follow once the data is
        // encoded.
        PD4PdfBase.this.write(result.toString());
        PD4PdfBase.this.flush();

        result = new StringBuffer();

        // Flate is used when there are more than 20 bytes, that is, at least 7 pixels. Smaller
        // images go out as ASCIIHex.
        if ((this.compressionLevel > 0) && (v.length > 20)) {
          Deflater df = new Deflater(this.compressionLevel);
          // The output buffer is 40 bytes larger than the input. Only the l bytes produced are
          // written, and /Length reports l.
          byte[] vv = new byte[v.length + 40];
          df.setInput(v);
          df.finish();
          l = df.deflate(vv);
          df.end();

          result.append("/Filter /FlateDecode\n").append("/Length ").append(l).append("\n").append(">>\n").append("stream\n");

          PD4PdfBase.this.write(result.toString());
          PD4PdfBase.this.flush();
          // Encryption runs after compression, under this image's object number.
          if (PD4PdfBase.this.encryptor != null) {
            PD4PdfBase.this.encryptor.setupKey(objectNumber);
            PD4PdfBase.this.encryptor.encrypt(vv, vv);
          }
          PD4PdfBase.this.writeBytes(vv, 0, l);
          PD4PdfBase.this.write("\nendstream\n");
        }
        else {
          // The hex path reads pg directly, so it relies on the grab above having succeeded.
          StringBuffer imageData = PD4PdfBase.toHexRgb(pg);

          // Pads the hex text to at least 17 characters with a newline and spaces. A single pixel,
          // "rrggbb>" (7 characters), gets 10 more.
          if (imageData.length() < 17)
            imageData.append("\n                ".substring(0, 17 - imageData.length()));
          result.append("/Filter /ASCIIHexDecode\n").append("/Length ").append(imageData.length()).append("\n").append(">>\n").append("stream\n");

          PD4PdfBase.this.write(result.toString());
          PD4PdfBase.this.flush();
          byte[] bb = imageData.toString().getBytes();
          if (PD4PdfBase.this.encryptor != null) {
            PD4PdfBase.this.encryptor.setupKey(objectNumber);
            PD4PdfBase.this.encryptor.encrypt(bb, bb);
          }
          PD4PdfBase.this.writeBytes(bb, 0, bb.length);
          PD4PdfBase.this.write("\nendstream\n");
        }
      } catch (IOException io) {
        // On an I/O failure, any pending dictionary text is still written and the stack trace is
        // printed. The stream body may be incomplete.
        PD4PdfBase.this.write(result.toString());
        PD4PdfBase.this.flush();
        result = new StringBuffer();
        io.printStackTrace(System.err);
      }
    }

    /**
     * Writes the mask object's body and returns the grabber for writeImage. It must run before
     * writeImage for the same image, because it may set maskObjectNumber to -1, which tells
     * writeImage to leave out the mask reference.
     */
    public final PixelGrabber writeSoftMask(int objectNumber)
    {
      int height = this.image.getHeight(this.observer);
      int width = this.image.getWidth(this.observer);

      while (height < 0)
      {
        height = this.image.getHeight(this.observer);
        width = this.image.getWidth(this.observer);

        // A data: URI image that never reports a size is replaced with a 1×1 image of type 2
        // (TYPE_INT_ARGB). Its single pixel is fully transparent, which ends the loop.
        if ((this.key != null) && (this.key.length() > 4) && (this.key.substring(0, 5).toLowerCase().equals("data:")))
        {
          width = 1;
          height = 1;
          BufferedImage bi = new BufferedImage(width, height, 2);
          this.image = bi;
          break;
        }
        try {
          Thread.sleep(10L);
        } catch (InterruptedException ex) {
        }
      }
      PixelGrabber pg = null;
      try { pg = PD4PdfBase.grabPixels(this.image);
      } catch (IOException ex) {
        // A failed grab writes a marker string instead of a stream, drops the mask number and
        // returns null, so writeImage will try grabbing itself.
        PD4PdfBase.this.write("(image reading aborted or errored)\n");
        PD4PdfBase.this.flush();
        this.maskObjectNumber = -1;
        ex.printStackTrace(System.err);
        return null;
      }
      int maskFlag = PD4PdfBase.classifyAlpha(pg);

      StringBuffer result = new StringBuffer();

      // Three dictionary forms. A percentage outside PDF/A gets 8-bit gray with Decode [0 1].
      // Partial alpha gets 8-bit gray. Everything else gets a 1-bit stencil with Decode [1 0].
      if (!PD4PdfBase.this.pdfa && this.alphaPercent >= 0) {
        result.append("<<\n").append("/BitsPerComponent 8\n").append("/ImageMask false\n").append("/ColorSpace /DeviceGray\n").append("/Decode [0 1]\n").append("/Subtype /Image\n").append("/Type /XObject\n");
      }
      else {
        if (maskFlag == 3) {
          result.append("<<\n").append("/BitsPerComponent 8\n").append("/ColorSpace /DeviceGray\n").append("/Subtype /Image\n").append("/Type /XObject\n");
        }
        else {
          result.append("<<\n").append("/BitsPerComponent 1\n").append("/ImageMask true\n").append("/Decode [1 0]\n").append("/Subtype /Image\n").append("/Type /XObject\n");
        }
      }
      StringBuffer imageData = null;
      boolean flate = true;
      try {
        imageData = PD4PdfBase.toHexSoftMask(pg, maskFlag, this.alphaPercent);
        // Null means no mask data: either the image is fully opaque (type 1), or it is type 2 with
        // no pixel that is exactly transparent.
        if (imageData == null) {
          if (this.alphaPercent < 0) {
            // With no percentage, a marker replaces the stream and the mask number is cleared, so
            // writeImage will not reference this object.
            PD4PdfBase.this.write("(opaque)\n");
            PD4PdfBase.this.flush();
            this.maskObjectNumber = -1;

            return pg;
          }
          // With a percentage but no per-pixel alpha, a single 1×1 pixel holds the percentage
          // scaled to 255 as its gray byte; 50 gives 127.
          imageData = new StringBuffer(PdfStreamWriter.byteToHex((byte)(0xFF & 255 * this.alphaPercent / 100)));

          result.append("/Width 1\n").append("/Height 1\n");
        } else {
          result.append("/Width ").append(width).append("\n").append("/Height ").append(height).append("\n");
        }

        // Same 17-character minimum as in writeImage.
        if (imageData.length() < 17)
          imageData.append("\n                ".substring(0, 17 - imageData.length()));
        // Hex text longer than 56 characters is deflated. The filter array lists FlateDecode first
        // because readers undo the filters in that order. flate is always true.
        if ((imageData.length() > 56) && (this.compressionLevel > 0) && (flate)) {
          result.append("/Filter [ /FlateDecode /ASCIIHexDecode ]\n");
          byte[] vv = null;
          byte[] img = imageData.toString().getBytes();
          Deflater df = new Deflater(this.compressionLevel);
          // The deflate buffer is the same size as the hex text. Only the l bytes produced are
          // written and reported.
          vv = new byte[img.length];
          df.setInput(img);
          df.finish();
          int l = df.deflate(vv);
          df.end();

          result.append("/Length ").append(l).append("\n").append(">>\n").append("stream\n");

          PD4PdfBase.this.write(result.toString());
          PD4PdfBase.this.flush();
          if (PD4PdfBase.this.encryptor != null) {
            PD4PdfBase.this.encryptor.setupKey(objectNumber);
            PD4PdfBase.this.encryptor.encrypt(vv, vv);
          }
          PD4PdfBase.this.writeBytes(vv, 0, l);
          PD4PdfBase.this.write("\nendstream\n");
        }
        else {
          result.append("/Filter /ASCIIHexDecode\n").append("/Length ").append(imageData.length()).append("\n").append(">>\n").append("stream\n");

          PD4PdfBase.this.write(result.toString());
          PD4PdfBase.this.flush();
          byte[] vv = imageData.toString().getBytes();
          if (PD4PdfBase.this.encryptor != null) {
            PD4PdfBase.this.encryptor.setupKey(objectNumber);
            PD4PdfBase.this.encryptor.encrypt(vv, vv);
          }
          PD4PdfBase.this.writeBytes(vv, 0, vv.length);
          PD4PdfBase.this.write("\nendstream\n");
        }
      } catch (IOException io) {
        // An encoding failure writes a marker, clears the mask number and prints the trace, but
        // still returns the grabber.
        PD4PdfBase.this.write("(image reading aborted or errored)\n");
        PD4PdfBase.this.flush();
        this.maskObjectNumber = -1;
        io.printStackTrace(System.err);
      }

      return pg;
    }

    /**
     * pixels holds complete JPEG bytes, which are copied unchanged under DCTDecode. The header's
     * component count picks the colour space: 4 means CMYK, 1 means gray, and anything else means
     * RGB. Inverted CMYK data gets a Decode array that flips every component.
     */
    public final void writeJpeg(int objectNumber, boolean forceInterpolate)
      throws IOException
    {
      JpegHeaderReader reader = new JpegHeaderReader(this.pixels);
      boolean cmyk = reader.componentCount == 4;
      boolean gray = reader.componentCount == 1;

      StringBuffer result = new StringBuffer();

      result.append("<<\n").append("/Width ").append(this.width).append("\n").append("/Height ").append(this.height).append("\n").append("/BitsPerComponent 8\n").append("/Subtype /Image\n").append("/Filter /DCTDecode\n").append("/Type /XObject\n");

      if (cmyk) {
        result.append("/ColorSpace /DeviceCMYK\n");
        if (reader.invertedCmyk)
          result.append("/Decode [1.0 0.0 1.0 0.0 1.0 0.0 1.0 0.0]\n");
      }
      else if (gray) {
        result.append("/ColorSpace /DeviceGray\n");
      } else {
        result.append("/ColorSpace /DeviceRGB\n");
      }

      if (forceInterpolate) {
        result.append("/Interpolate true\n");
      }

      // /Length is the input length, which stays valid because encryption writes a same-sized
      // copy.
      result.append("/Length ").append(this.pixels.length).append("\n").append(">>\n").append("stream\n");

      PD4PdfBase.this.write(result.toString());
      PD4PdfBase.this.flush();

      // Encrypts into a fresh array, so pixels keeps the plain JPEG bytes.
      if ((PD4PdfBase.this.encryptor != null) && (this.compressionLevel > 0)) {
        byte[] ss = new byte[this.pixels.length];
        PD4PdfBase.this.encryptor.setupKey(objectNumber);
        PD4PdfBase.this.encryptor.encrypt(this.pixels, ss);
        PD4PdfBase.this.writeBytes(ss, 0, this.pixels.length);
      }
      else {
        PD4PdfBase.this.writeBytes(this.pixels, 0, this.pixels.length);
      }
      PD4PdfBase.this.write("\nendstream\n");
    }

    /**
     * dictBytes is written unchanged as the dictionary body and pixels as the stream. Only the
     * colour-space hex string and the stream bytes are encrypted.
     */
    public final void writeRawImage(int objectNumber) throws IOException
    {
      PD4PdfBase.this.write("<<\n");
      PD4PdfBase.this.flush();

      if ((PD4PdfBase.this.encryptor != null) && (this.compressionLevel > 0) && (!this.raw))
      {
        // encrypts the hex-encoded color space lookup data in place
        int p = -1;
        int p2 = -1;
        // Finds the first "<...>" after "/ColorSpace ", decodes its hex pairs, encrypts them and
        // writes the hex back over the same bytes, so the length never changes. For example,
        // "<00ff>" covers two bytes. Because dictBytes is changed in place, a second call would
        // encrypt the data again. With an odd digit count, the last digit is left as it is.
        String dictStr = new String(this.dictBytes);
        p = dictStr.indexOf("/ColorSpace ");
        if (p >= 0) {
          p = dictStr.indexOf("<", p) + 1;
          p2 = dictStr.indexOf(">", p);

          // p is at least 0 after the +1, so it is 0 only when no "<" follows, and then nothing is
          // changed.
          if ((p > 0) && (p2 > 0)) {
            int l = p2 - p;
            byte[] v = new byte[l];
            System.arraycopy(this.dictBytes, p, v, 0, l);

            byte[] ss = new byte[l];

            for (int i = 0; i < l / 2; i++) {
              byte[] b = { v[(i * 2)], v[(i * 2 + 1)] };
              String string = new String(b);
              ss[i] = (byte)Integer.parseInt(string, 16);
            }
            PD4PdfBase.this.encryptor.setupKey(objectNumber);
            PD4PdfBase.this.encryptor.encrypt(ss, ss);

            for (int i = 0; i < l / 2; i++) {
              String value = Integer.toHexString(ss[i] & 0xFF);
              if (value.length() == 1) {
                // 48 is the character '0', which pads single-digit values so every byte keeps
                // exactly two hex digits.
                this.dictBytes[(p + i * 2)] = 48;
                this.dictBytes[(p + i * 2 + 1)] = (byte)value.charAt(0);
              } else {
                this.dictBytes[(p + i * 2)] = (byte)value.charAt(0);
                this.dictBytes[(p + i * 2 + 1)] = (byte)value.charAt(1);
              }
            }
          }
        }
      }
      PD4PdfBase.this.writeBytes(this.dictBytes, 0, this.dictBytes.length);
      PD4PdfBase.this.write(">>\nstream\n");
      PD4PdfBase.this.flush();

      if ((PD4PdfBase.this.encryptor != null) && (this.compressionLevel > 0)) {
        byte[] ss = new byte[this.pixels.length];
        PD4PdfBase.this.encryptor.setupKey(objectNumber);
        PD4PdfBase.this.encryptor.encrypt(this.pixels, ss);
        PD4PdfBase.this.writeBytes(ss, 0, this.pixels.length);
      }
      else {
        PD4PdfBase.this.writeBytes(this.pixels, 0, this.pixels.length);
      }
      PD4PdfBase.this.write("\nendstream\n");
    }
  }

  /**
   * Allocates its object number at construction. writePattern later emits a pattern whose single
   * tile draws the named image XObject.
   */
  protected class TilingPattern
  {
    protected String name;
    protected String resourceName;
    public int x;
    public int y;
    public int width;
    public int height;
    protected String imageName;
    protected PD4PdfBase.ObjectRef objectRef = null;

    public TilingPattern(String name, String resourceName, int x, int y, int width, int height, String imageName) { this.name = name;
      this.resourceName = resourceName;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.imageName = imageName;

      this.objectRef = PD4PdfBase.this.newObject();
    }

    public final void writePattern(int imageObjectNumber, int maskObjectNumber, int delta_x, int delta_y, double scale)
      throws IOException
    {
      StringBuffer content = new StringBuffer();

      // The content scales the unit image space to the tile size (width×scale by height×scale) and
      // draws the image resource inside a q/Q pair.
      content.append("q\n").append(PD4PdfBase.this.formatNumber(this.width * scale)).append(" 0 0 ").append(PD4PdfBase.this.formatNumber(this.height * scale)).append(" ").append(0).append(" ").append(0).append(" cm\n").append(this.resourceName).append(" Do\n").append("Q\n");

      StringBuffer result = new StringBuffer();
      result.append(PdfStreamWriter.objectHeader(this.objectRef.number).toString());
      // The offset is taken before any of this object's bytes are written.
      this.objectRef.updateOffset();

      // The translation flips y. For example, x=10, y=20, height=30, scale 0.5 and delta_y 800
      // give a matrix origin of (5 + delta_x, −25 + 800 = 775).
      result.append("/PatternType 1 /TilingType 1 /PaintType 1 /Matrix [1 0 0 1 ")
        .append(PD4PdfBase.this.formatNumber(this.x * scale + delta_x))
        .append(" ")
        .append(PD4PdfBase.this.formatNumber(-(this.y + this.height) * scale + delta_y))
        .append("] /Resources << /XObject <<")
        .append(this.resourceName).append(" ").append(imageObjectNumber).append(" 0 R ");

      // The mask resource is named after the image resource with "Mask" appended; writeAppearance
      // uses the same convention.
      if (maskObjectNumber > 0) {
        result.append(this.resourceName).append("Mask ").append(maskObjectNumber).append(" 0 R ");
      }
      result.append(">>>>").append(
        " /BBox [0 0 ").append(this.width).append(" ").append(this.height).append("] ").append(
        "/XStep ").append(PD4PdfBase.this.formatNumber(this.width * scale)).append(" ").append(
        "/YStep ").append(PD4PdfBase.this.formatNumber(this.height * scale)).append(
        " /Length ").append(content.length()).append("\n>>\n").append("stream\n");

      // With encryption, the dictionary is written first, then the encrypted content.
      // content.length() serves as the byte count because the content text is ASCII.
      if (PD4PdfBase.this.encryptor != null) {
        PD4PdfBase.this.write(result.toString());
        PD4PdfBase.this.flush();
        result.setLength(0);
        byte[] v = content.toString().getBytes();
        PD4PdfBase.this.encryptor.setupKey(this.objectRef.number);
        PD4PdfBase.this.encryptor.encrypt(v, v);
        PD4PdfBase.this.writeBytes(v, 0, content.length());
      } else {
        result.append(content.toString());
      }
      result.append("\nendstream\nendobj\n");
      PD4PdfBase.this.write(result.toString());
    }
  }

  /**
   * One PDF object per distinct ICC profile. Every image key that shares a profile maps to the
   * same instance in image2ColorProfileMap.
   */
  protected class ColorProfile
  {
    public ICC_Profile profile;
    protected PD4PdfBase.ObjectRef objectRef = null;

    public ColorProfile(ICC_Profile profile, String key)
    {
      if (PD4PdfBase.this.image2ColorProfileMap != null) {
        Iterator it = PD4PdfBase.this.image2ColorProfileMap.values().iterator();
        boolean found = false;
        while (it.hasNext()) {
          ColorProfile pp = (ColorProfile)it.next();
          // When an equal profile already exists, the key is mapped to it. This new instance then
          // keeps a null profile and objectRef and must never be written.
          if (pp.profile.equals(profile)) {
            PD4PdfBase.this.image2ColorProfileMap.put(key, pp);
            found = true;
            break;
          }
        }
        if (!found)
        {
          this.objectRef = PD4PdfBase.this.newObject();
          this.profile = profile;
          PD4PdfBase.this.image2ColorProfileMap.put(key, this);
        }
      } else {
        PD4PdfBase.this.image2ColorProfileMap = new HashMap();

        this.objectRef = PD4PdfBase.this.newObject();
        this.profile = profile;
        PD4PdfBase.this.image2ColorProfileMap.put(key, this);
      }
    }

    /**
     * The /Alternate entry depends on the component count: 1 means gray, 3 means RGB, 4 means
     * CMYK. Any other count gets only /N.
     */
    public void writeProfile()
      throws IOException
    {
      StringBuffer sb = new StringBuffer();
      sb.append(PdfStreamWriter.objectHeader(this.objectRef.number).toString());
      this.objectRef.updateOffset();
      int n = this.profile.getNumComponents();
      switch (n) {
      case 1:
        sb.append("/Alternate /DeviceGray\n");
        break;
      case 3:
        sb.append("/Alternate /DeviceRGB\n");
        break;
      case 4:
        sb.append("/Alternate /DeviceCMYK\n");
      }
      sb.append("/N " + n + "\n");

      byte[] bytes = this.profile.getData();

      // The profile data is deflated when compression is enabled. The output buffer is the same
      // size as the data, and only l bytes are written.
      if (PD4PdfBase.this.pdfCompressionLevel > 0) {
        Deflater df = new Deflater(PD4PdfBase.this.pdfCompressionLevel);
        byte[] vv = new byte[bytes.length];
        df.setInput(bytes);
        df.finish();
        int l = df.deflate(vv);
        df.end();
        sb.append("/Filter /FlateDecode\n").append("/Length ").append(l).append("\n").append(">>\n").append("stream\n");

        PD4PdfBase.this.write(sb.toString());
        PD4PdfBase.this.flush();
        if (PD4PdfBase.this.encryptor != null) {
          PD4PdfBase.this.encryptor.setupKey(this.objectRef.number);
          PD4PdfBase.this.encryptor.encrypt(vv, vv);
        }
        PD4PdfBase.this.writeBytes(vv, 0, l);
        PD4PdfBase.this.write("\nendstream\nendobj\n");
      } else {
        // The uncompressed branch writes the profile bytes without encryption.
        PD4PdfBase.this.write(sb.toString());
        PD4PdfBase.this.write("/Length " + bytes.length + "\n>>\nstream\n");
        PD4PdfBase.this.flush();
        PD4PdfBase.this.writeBytes(bytes, 0, bytes.length);
        PD4PdfBase.this.write("\nendstream\nendobj\n");
      }
    }
  }

  /**
   * A form field and, for radio groups, the group parent of option widgets created with addKid.
   * Each instance owns one object number.
   */
  protected class FormField
  {
    protected String name;
    protected int pageNumber = -1;
    protected int fieldType = 0;
    protected Rectangle rect;
    protected String value;
    protected PD4PdfBase.ObjectRef objectRef = null;
    protected List options;
    protected boolean multiSelect;
    protected int topIndex;
    protected boolean checked;
    protected boolean readOnly;
    protected List kids;
    protected FormField parent;

    public FormField(String name, int pageNumber, int fieldType, String value, Rectangle rect, boolean checked, List options, boolean multiSelect, boolean readOnly, int topIndex)
    {
      // The object is allocated first, so a group's number is lower than the numbers of all its
      // kids.
      this.objectRef = PD4PdfBase.this.newObject();

      this.name = name;
      this.pageNumber = pageNumber;
      this.rect = rect;
      this.fieldType = fieldType;
      this.options = options;
      this.multiSelect = multiSelect;
      this.topIndex = topIndex;
      this.checked = checked;
      this.readOnly = readOnly;
      // Radio groups never take a value here; addKid sets it from the first checked option.
      if (fieldType != 3) {
        this.value = value;
      }
      if (this.name == null)
      {
        // A null name falls back to the identity hash code as a decimal string.
        this.name = ("" + hashCode());
      }
    }

    public FormField addKid(String name, String value, Rectangle rect, boolean checked)
    {
      if (this.kids == null)
      {
        this.kids = new ArrayList();
      }
      // The value must not be null. Spaces and slashes become underscores because the value is
      // later written as a PDF name, so "Yes Please/No" becomes "Yes_Please_No".
      String safeValue = value.replace(' ', '_').replace('/', '_');

      // Only the first checked kid sets the group value; later checked kids leave it unchanged.
      if ((checked) && (this.value == null) && (safeValue != null)) {
        this.value = safeValue;
      }
      FormField kid = new FormField(name, this.pageNumber, 10, safeValue, rect, checked, this.options, this.multiSelect, this.readOnly, this.topIndex);

      this.kids.add(kid);
      kid.parent = this;

      return kid;
    }

    /**
     * objID is the page object written as /P. The three refs are appearance streams from
     * writeAppearance. f_attrib accumulates the /Ff bits, and read-only adds 1.
     */
    public void writeWidget(PD4PdfBase.ObjectRef objectRef_down, PD4PdfBase.ObjectRef objectRef_roll, PD4PdfBase.ObjectRef objectRef_normal, int objID)
    {
      int f_attrib = 0;

      if (this.readOnly) {
        f_attrib++;
      }
      // The name is always written as hex, encrypted under this field's own object number when
      // encryption is on.
      String v = PD4PdfBase.this.encrypt1(this.name, this.objectRef.number);

      // A radio group is written only as a field dictionary, with no rectangle or appearance. Its
      // kids are written separately as widgets that point back through /Parent. kids is iterated
      // without a null check, so addKid must have been called at least once.
      if (this.fieldType == 3) {
        // 49152 is 32768 + 16384.
        f_attrib += 49152;

        String fld = "" + PdfStreamWriter.objectHeader(this.objectRef.number).toString();
        this.objectRef.updateOffset();
        fld = fld + "/FT /Btn\n";
        fld = fld + "/F 4\n";
        fld = fld + "/P " + objID + " 0 R\n";
        fld = fld + "/Ff " + f_attrib + "\n";
        fld = fld + "/T " + v + "\n";
        if (this.value != null) {
          fld = fld + "/V /" + this.value + "\n";
          fld = fld + "/DV /" + this.value + "\n";
        }

        fld = fld + "/Kids [";

        Iterator it = this.kids.iterator();
        while (it.hasNext()) {
          FormField kid = (FormField)it.next();
          fld = fld + kid.objectRef.number + " 0 R ";
        }
        fld = fld + "]\n";
        fld = fld + PdfStreamWriter.objectTrailer();

        PD4PdfBase.this.write(fld);
        return;
      }

      String annot = "" + PdfStreamWriter.objectHeader(this.objectRef.number).toString();
      this.objectRef.updateOffset();
      annot = annot + "/Type /Annot\n";
      annot = annot + "/Subtype /Widget\n";
      annot = annot + "/P " + objID + " 0 R\n";
      annot = annot + "/F 4\n";
      // Corners are written as x+width, y, x, y−height.
      annot = annot + "/Rect [" + (int)(this.rect.getX() + this.rect.getWidth()) + " " + (int)this.rect.getY() + " " + (int)this.rect.getX() + " " + (int)(this.rect.getY() - this.rect.getHeight()) + "]\n";

      // Option widgets take their name from the parent, so only other fields write /T.
      if (this.fieldType != 10) {
        annot = annot + "/T " + v + "\n";
        if (this.fieldType != 4) {
          annot = annot + "/AP <<" + (objectRef_down != null ? new StringBuilder("/D ").append(objectRef_down.number).append(" 0 R ").toString() : "") + (objectRef_roll != null ? new StringBuilder("/R ").append(objectRef_roll.number).append(" 0 R ").toString() : "") + (objectRef_normal != null ? new StringBuilder("/N ").append(objectRef_normal.number).append(" 0 R ").toString() : "") + ">>\n";
        }
      }
      else {
        annot = annot + "/Parent " + this.parent.objectRef.number + " 0 R\n";

        // Both objectRef_down and objectRef_roll are required here. /Off maps to the first and the
        // cleaned value to the second. /AS selects the value when the option is checked and Off
        // otherwise.
        annot = annot + "/AP<</N<</Off " + objectRef_down.number + " 0 R" + " /" + this.value + " " + objectRef_roll.number + " 0 R>>>>\n";

        annot = this.checked ? annot + "/AS /" + this.value + "\n" : new StringBuilder(String.valueOf(annot)).append("/AS /Off\n").toString();
      }

      if (this.fieldType == 4) {
        f_attrib += 0;
        // The on-state name is cleaned the same way addKid cleans values, and defaults to "On"
        // when the box has no value.
        String OnState = this.value != null ? this.value.replace(' ', '_').replace('/', '_') : "On";
        annot = annot + "/DR <<>>\n";
        annot = annot + "/FT /Btn\n";
        annot = annot + "/AP <</N <<" + (objectRef_down != null ? "/" + OnState + " " + objectRef_down.number + " 0 R " : "") + (objectRef_roll != null ? "/Off " + objectRef_roll.number + " 0 R " : "") + ">> >>\n";

        if (this.checked) {
          annot = annot + "/AS /" + OnState + "\n";
          annot = annot + "/V /" + OnState + "\n";
          annot = annot + "/DV /" + OnState + "\n";
        }
        else {
          annot = annot + "/AS /Off\n";
          annot = annot + "/V /Off\n";
          annot = annot + "/DV /Off\n";
        }

        annot = annot + "/F 4\n";
        annot = annot + "/Ff " + f_attrib + "\n";
      }
      else if (this.fieldType == 1) {
        f_attrib += 65536;

        // Used when options is empty. Otherwise options[0] is the target and options[1] the
        // method, so a non-empty list needs two entries. "get" and "post" give flags 4, "fdf"
        // gives 0, "xfdf" gives 32, and any other method gives 0.
        String url = "http://submit.example/fdf.htm";
        String method = "post";

        if ((this.options != null) && (!this.options.isEmpty())) {
          url = (String)this.options.get(0);
          if (url == null) url = "";
          method = (String)this.options.get(1);
        }

        int dataSetFlags = 0;

        if ("get".equalsIgnoreCase(method))
          dataSetFlags = 4;
        else if ("post".equalsIgnoreCase(method))
          dataSetFlags = 4;
        else if ("fdf".equalsIgnoreCase(method))
          dataSetFlags = 0;
        else if ("xfdf".equalsIgnoreCase(method)) {
          dataSetFlags = 32;
        }
        // The submit target is hex encoded like other strings, encrypted under this field's
        // number.
        url = PD4PdfBase.this.encrypt1(url, this.objectRef.number);

        annot = annot + "/H /P\n/DR <<>>\n" + "/FT /Btn\n" + "/Ff " + f_attrib + "/A << " + "/Type /Action\n" + "/S /SubmitForm\n" + "/F << " + "/FS /URL " + "/F " + url + ">>\n" + "/Flags " + dataSetFlags + "\n" + ">>\n";
      }
      else if (this.fieldType == 12) {
        f_attrib += 65536;
        annot = annot + "/H /P\n/DR <<>>\n" + "/FT /Btn\n" + "/Ff " + f_attrib + "/A << " + "/Type /Action\n" + "/S /ResetForm\n" + ">>\n";
      }
      else if ((this.fieldType == 0) || (this.fieldType == 7) || (this.fieldType == 5))
      {
        // A plain text field adds nothing, a textarea adds 4096 and a password field adds 8192.
        if (this.fieldType == 0)
          f_attrib += 0;
        else if (this.fieldType == 7)
          f_attrib += 4096;
        else {
          f_attrib += 8192;
        }
        annot = annot + "/FT /Tx\n";
        annot = annot + "/Ff " + f_attrib + "\n";
        annot = annot + "/F 4\n";
        annot = annot + "/MK <<\n/BG [1 1 1]\n>>\n";
        annot = annot + "/Subtype /Widget\n";
        annot = annot + "/DR <<>>\n";
        if (this.value != null) {
          String txt = PD4PdfBase.this.encrypt1(this.value, this.objectRef.number);

          annot = annot + "/V " + txt + "\n";
          annot = annot + "/DV " + txt + "\n";
        }
      }
      else if (this.fieldType == 14) {
        annot = annot + "/FT /Sig\n";
        annot = annot + "/MK <<\n/BG [1 1 1]\n>>\n";
        annot = annot + "/Subtype /Widget\n";
        annot = annot + "/DR <<>>\n";
      }
      else if (this.fieldType == 8) {
        // Builds /Opt as [export display] pairs, using the display text as the export value when
        // an option has none. The first selected option gives /V and the index t, and selOpts
        // lists the indexes of all selected options.
        String opts = "";
        String selOpts = "";
        String fValue = null;
        int t = 0;
        int i = 0;

        Iterator oIt = this.options.iterator();

        while (oIt.hasNext()) {
          SelectElement.Option o = (SelectElement.Option)oIt.next();

          String text = TextUtils.normalizeText(o.getText(), false, false, false);
          text = PD4PdfBase.this.encrypt1(text, this.objectRef.number);

          String value = o.getValue();
          String v2;
          if (value == null) {
            v2 = text;
          } else {
            v2 = PD4PdfBase.this.encrypt1(value, this.objectRef.number);
          }
          opts = opts + "[" + v2 + " " + text + "]";

          if (o.isSelected()) {
            if (fValue == null) {
              fValue = o.getValue();
              t = i;
            }
            selOpts = selOpts + " " + i;
          }
          i++;
        }

        f_attrib += (this.multiSelect ? 2097152 : 0);
        fValue = PD4PdfBase.this.encrypt1(fValue, this.objectRef.number);

        // For options A, B*, C* with multi-select, t is 1, selOpts is " 1 2" and /I is [ 1 2]. /TI
        // is written only when t > 0 and t ≥ topIndex. With nothing selected, /V is "()".
        annot = annot + "/MK <<\n/BG [1 1 1]\n>>\n/FT /Ch\n/Ff " + f_attrib + "\n" + (
          (t > 0) && (t >= this.topIndex) ? "/TI " + t + "\n" : "") + "/Opt [" + opts + "]\n" + "/V " + fValue + "\n" + "/DV " + fValue + "\n" + (this.multiSelect ? "/I [" + selOpts + "]\n" : "") + "";
      }
      else if (this.fieldType == 9) {
        // A list box keeps only the first selected value and adds 131072 to the flags.
        String opts = "";
        String fSelectedValue = null;

        Iterator oIt = this.options.iterator();
        while (oIt.hasNext())
        {
          SelectElement.Option b = (SelectElement.Option)oIt.next();
          String text = TextUtils.normalizeText(b.getText(), false, false, false);
          text = PD4PdfBase.this.encrypt1(text, this.objectRef.number);
          String value = b.getValue();
          String v2;
          if (value == null) {
            v2 = text;
          } else {
            v2 = PD4PdfBase.this.encrypt1(value, this.objectRef.number);
          }
          opts = opts + "[" + v2 + " " + text + "]";
          if ((b.isSelected()) && (fSelectedValue == null))
          {
            fSelectedValue = b.getValue();
          }
        }
        f_attrib += 131072;
        fSelectedValue = PD4PdfBase.this.encrypt1(fSelectedValue, this.objectRef.number);
        annot = annot + "/MK <<\n/BG [1 1 1]\n/BC [0.496 0.613 0.723]\n>>\n/FT /Ch\n/Ff " + f_attrib + "\n/Opt [" + opts + "]\n" + "/V " + fSelectedValue + "\n" + "/DV " + fSelectedValue + "\n";
      }

      annot = annot + PdfStreamWriter.objectTrailer();
      PD4PdfBase.this.write(annot);
    }

    /**
     * Returns a new appearance object, or null when none is needed. For radio buttons and
     * checkboxes, state 1 uses the "on" image, state 3 gives no appearance, and any other state
     * uses the "off" image. Submit and reset buttons get an appearance only for state 1. Other
     * field types get none.
     */
    public ObjectRef writeAppearance(int rectWidth, int rectHeight, int state) throws IOException {
      String matrix = "/Matrix [1 0 0 1 0 0]\n";
      if ((this.fieldType == 3) || (this.fieldType == 4))
      {
        if (state == 3) return null;

        PD4PdfBase.ObjectRef appearanceRef = PD4PdfBase.this.newObject();

        String invalidName = "/Invalid";
        PD4PdfBase.ImageResource br = null;
        String imgName;
        if (this.fieldType == 3)
        {
          if (state == 1) {
            // The images are looked up by key through findImage. They must already be registered
            // under those keys, because br is used without a null check.
            br = PD4PdfBase.this.findImage(null, PD4PdfBase.this.radioOnImageKey, null);
            imgName = br.resourceName;
          }
          else {
            br = PD4PdfBase.this.findImage(null, PD4PdfBase.this.radioOffImageKey, null);
            imgName = br.resourceName;
          }
        }
        else
        {
          if (state == 1) {
            br = PD4PdfBase.this.findImage(null, PD4PdfBase.this.checkboxOnImageKey, null);
            imgName = br.resourceName;
          }
          else {
            br = PD4PdfBase.this.findImage(null, PD4PdfBase.this.checkboxOffImageKey, null);
            imgName = br.resourceName;
          }
        }
        // Although named BBox, this text is a /Matrix that scales by the rectangle size and shifts
        // by 10,10. It is written ahead of the separate /BBox entry.
        String BBox = "/Matrix [" + rectWidth + " 0 0 " + rectHeight + " 10 10]\n";
        String stream = "";
        stream = stream + "q\n" + rectWidth + " 0" +
          " 0 " + rectHeight + " 0 0 cm\n" + imgName + " Do\n" + "Q\n";

        String addRes = "";
        // Adds the image's mask resource, using the resourceName + "Mask" convention, when the
        // image has a mask.
        if (br.maskObjectNumber > 0) {
          addRes = br.resourceName + "Mask " + br.maskObjectNumber + " 0 R ";
        }
        String dicStream = PdfStreamWriter.objectHeader(appearanceRef.number).toString();
        appearanceRef.updateOffset();
        dicStream = dicStream + BBox +
          "/Subtype /Form\n" +
          "/FormType 1\n" +
          "/BBox [0 0 " + rectWidth + " " + rectHeight + "]\n" +
          "/Type /XObject\n" +
          "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] /XObject << " +
          br.resourceName + " " + br.objectNumber + " 0 R " + addRes + ">>>>\n" +
          "/Length " + stream.length() + "\n" +
          ">>\n" +
          "stream\n";
        PD4PdfBase.this.write(dicStream);
        PD4PdfBase.this.flush();
        // The stream is encrypted only when an encryptor exists and compression is enabled.
        if ((PD4PdfBase.this.encryptor != null) && (PD4PdfBase.this.pdfCompressionLevel > 0)) {
          byte[] vv = stream.getBytes();
          PD4PdfBase.this.encryptor.setupKey(appearanceRef.number);
          PD4PdfBase.this.encryptor.encrypt(vv, vv);
          PD4PdfBase.this.writeBytes(vv, 0, vv.length);
        } else {
          PD4PdfBase.this.writeBytes(stream.getBytes(), 0, stream.length());
        }
        PD4PdfBase.this.write("endstream\nendobj\n");
        return appearanceRef;
      }
      if ((this.fieldType == 1) || (this.fieldType == 12)) {
        if (state != 1) return null;
        PD4PdfBase.ObjectRef appearanceRef = PD4PdfBase.this.newObject();

        String shape = "";
        // Fill and stroke colour components for the pressed-button rectangle.
        String gray = "0.496 0.613 0.723";

        shape = shape + gray + " RG\n";
        shape = shape + gray + " rg\n";
        shape = shape + "0 0 " + rectWidth + " " + rectHeight + " re\n";
        shape = shape + "f\n";

        String dStream = PdfStreamWriter.objectHeader(appearanceRef.number).toString();
        appearanceRef.updateOffset();
        dStream = dStream + "/Matrix [1 0 0 1 0 0]\n" + "/Subtype /Form\n" + "/FormType 1\n" + "/BBox [0 0 " + rectWidth + " " + rectHeight + "]\n" + "/Type /XObject\n" + "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] >>\n" + "/Length " + shape.length() + "\n" + ">>\n" + "stream\n";

        PD4PdfBase.this.write(dStream);
        PD4PdfBase.this.flush();
        if ((PD4PdfBase.this.encryptor != null) && (PD4PdfBase.this.pdfCompressionLevel > 0)) {
          byte[] vv = shape.getBytes();
          PD4PdfBase.this.encryptor.setupKey(appearanceRef.number);
          PD4PdfBase.this.encryptor.encrypt(vv, vv);
          PD4PdfBase.this.writeBytes(vv, 0, vv.length);
        }
        else {
          PD4PdfBase.this.writeBytes(shape.getBytes(), 0, shape.length());
        }
        PD4PdfBase.this.write("endstream\nendobj\n");
        return appearanceRef;
      }
      return null;
    }
  }

  /**
   * A file attachment annotation. It has three companion objects, written by writeFileSpec,
   * writeEmbeddedStream and writeParamsDict, and the annotation refers to them by number.
   */
  protected class FileAttachment
  {
    protected String fileName;
    protected int flags = -1;
    protected Rectangle rect;
    protected String filePath, title; protected String mimeType;
    protected byte[] content; protected URL sourceUrl; protected PD4PdfBase.ObjectRef objectRef = null;
    protected int kind;
    private boolean empty = false;

    public boolean isEmpty() {
      return this.empty;
    }

    public FileAttachment(String name, int flags, Rectangle rect, String filePath, String title, byte[] contents, int dataKind, URL sourceUrl, String mimeType)
    {
      this.objectRef = PD4PdfBase.this.newObject();

      this.fileName = name;
      this.flags = flags;
      this.rect = rect;
      this.filePath = filePath;
      this.content = contents;
      this.mimeType = mimeType;
      this.sourceUrl = sourceUrl;
      this.kind = dataKind;
      // Marked empty when there are neither bytes nor a source URL.
      if ((contents == null) && (sourceUrl == null)) {
        this.empty = true;
      }
      if ((title != null) && (title.length() != 0)) {
        // only the first line of the title is kept
        int j = 0;
        // Only the text up to the first newline is kept as the title.
        while ((j < title.length()) && (title.charAt(j) != '\n'))
        {
          j++;
        }
        this.title = title.substring(0, j);
      }
      else {
        String emptyTitle = "";
      }
    }

    /**
     * fsNo is the file specification object, and imageNo and stream are appearance objects.
     * Non-empty content gives a file attachment annotation; otherwise a square annotation carrying
     * only the title is written. content is cleared at the end, so writeParamsDict (which loads
     * URL content) and writeEmbeddedStream must run before this method.
     */
    public void writeAnnotation(int fsNo, int imageNo, int stream)
    {
      try
      {
        String annot = "" + PdfStreamWriter.objectHeader(this.objectRef.number).toString();
        this.objectRef.updateOffset();

        if ((this.content != null) && (this.content.length > 0))
        {
          if ((this.title != null) && (this.title.length() != 0))
          {
            // Java's "UNICODE" encoding gives UTF-16 with a leading byte-order mark.
            byte[] bb = this.title.getBytes("UNICODE");

            if ((PD4PdfBase.this.pdfCompressionLevel > 0) && (PD4PdfBase.this.encryptor != null)) {
              PD4PdfBase.this.encryptor.setupKey(this.objectRef.number);
              PD4PdfBase.this.encryptor.encrypt(bb, bb);
              String text = PdfStreamWriter.bytesToHex(bb);
              annot = annot + "/Contents <" + text + ">\n";
            }
            else {
              String text = PdfStreamWriter.bytesToHex(bb);
              annot = annot + "/Contents <" + text + ">\n";
            }

            // The fixed "Attachment" label is encrypted too, so that all strings in this object
            // are encrypted under the same key.
            if ((PD4PdfBase.this.pdfCompressionLevel > 0) && (PD4PdfBase.this.encryptor != null)) {
              bb = "Attachment".getBytes();
              PD4PdfBase.this.encryptor.setupKey(this.objectRef.number);
              PD4PdfBase.this.encryptor.encrypt(bb, bb);
              String text = PdfStreamWriter.bytesToHex(bb);
              annot = annot + "/T <" + text + ">\n";
            }
            else {
              annot = annot + "/T (Attachment)\n";
            }
          }
          annot = annot + "/FS " + fsNo + " 0 R\n";
          annot = annot + "/Subtype /FileAttachment\n";
          // Corners are written as x+width, y−height, x, y.
          annot = annot + "/Rect[" + (int)(this.rect.getX() + this.rect.getWidth()) + " " + (int)
            (this.rect.getY() - this.rect.getHeight()) + " " + (int)
            this.rect.getX() + " " + (int)
            this.rect.getY() + "]\n";

          if (imageNo >= 0) annot = annot + "/AP <</D " + imageNo + " 0 R /N " + stream + " 0 R>>\n";
        }
        else {
          if ((this.title != null) && (this.title.length() != 0))
          {
            byte[] bb = this.title.getBytes("UNICODE");

            if ((PD4PdfBase.this.pdfCompressionLevel > 0) && (PD4PdfBase.this.encryptor != null)) {
              PD4PdfBase.this.encryptor.setupKey(this.objectRef.number);
              PD4PdfBase.this.encryptor.encrypt(bb, bb);
              String text = PdfStreamWriter.bytesToHex(bb);
              annot = annot + "/Contents <" + text + ">\n";
            }
            else {
              String text = PdfStreamWriter.bytesToHex(bb);
              annot = annot + "/Contents <" + text + ">\n";
            }
          }
          // The content-less case uses a square annotation and writes its corners in x, y−height,
          // x+width, y order.
          annot = annot + "/Subtype /Square /F 288\n";
          annot = annot + "/Rect[" + (int)
            this.rect.getX() + " " + (int)
            (this.rect.getY() - this.rect.getHeight()) + " " + (int)
            (this.rect.getX() + this.rect.getWidth()) + " " + (int)
            this.rect.getY() + " ]\n";
        }

        annot = annot + PdfStreamWriter.objectTrailer();
        PD4PdfBase.this.write(annot);
      } catch (UnsupportedEncodingException ex) {
      }

      this.content = null;
    }

    public void writeFileSpec(PD4PdfBase.ObjectRef objectRef_fs, int portableRef)
    {
      String fs = "" + PdfStreamWriter.objectHeader(objectRef_fs.number).toString();
      objectRef_fs.updateOffset();
      fs = fs + "/Type /Filespec\n";
      fs = fs + "/F ";

      PD4PdfBase.this.write(fs);
      // /F takes the path through formatPdfString under the file-spec object's number.
      PD4PdfBase.this.write(PD4PdfBase.this.formatPdfString(this.filePath, objectRef_fs.number, false));
      try
      {
        // non-ASCII file names additionally get a UTF-16 /UF entry
        if (new String(this.filePath.getBytes("ASCII")).indexOf(63) >= 0) {
          // ASCII encoding turns each non-ASCII character into '?' (63), so finding one adds a
          // UTF-16 /UF entry. A path that already contains '?' adds it as well.
          PD4PdfBase.this.write("\n/UF ");
          byte[] bb = this.filePath.getBytes("UTF-16BE");
          if ((PD4PdfBase.this.pdfCompressionLevel > 0) && (PD4PdfBase.this.encryptor != null)) {
            // The FE FF byte-order mark (-2, -1) is prepended before encryption, so it is
            // encrypted along with the name. Without encryption, "FEFF" is written directly in the
            // hex string.
            byte[] ss = new byte[bb.length + 2];
            System.arraycopy(bb, 0, ss, 2, bb.length);

            ss[0] = -2;
            ss[1] = -1;
            bb = ss;

            PD4PdfBase.this.encryptor.setupKey(objectRef_fs.number);
            PD4PdfBase.this.encryptor.encrypt(bb, bb);
            String text = PdfStreamWriter.bytesToHex(bb);
            PD4PdfBase.this.write("<" + text + ">");
          } else {
            String text = PdfStreamWriter.bytesToHex(bb);
            PD4PdfBase.this.write("<FEFF" + text + ">");
          }
        }
      } catch (UnsupportedEncodingException ex) {
      }
      // /EF points at the embedded stream object written by writeEmbeddedStream.
      fs = "\n/EF <</F " + portableRef + " 0 R>>\n";
      fs = fs + PdfStreamWriter.objectTrailer();
      PD4PdfBase.this.write(fs);
    }

    /**
     * content must be non-null, so writeParamsDict (for URL sources) and this method must run
     * before writeAnnotation clears it. dl is the params object number.
     */
    public void writeEmbeddedStream(PD4PdfBase.ObjectRef objectRef_ip, int dl) throws IOException {
      String stream = "" + PdfStreamWriter.objectHeader(objectRef_ip.number).toString();
      objectRef_ip.updateOffset();
      stream = stream + "\t/Type /EmbeddedFile\n";
      stream = stream + "/Length " + this.content.length + "\n";
      stream = stream + "/Params " + dl + " 0 R\n>>\n";
      stream = stream + "stream\n";

      PD4PdfBase.this.write(stream);
      PD4PdfBase.this.flush();

      // Encrypts into a copy, leaving content usable after the call.
      if ((PD4PdfBase.this.encryptor != null) && (PD4PdfBase.this.pdfCompressionLevel > 0)) {
        byte[] bb = new byte[this.content.length];
        PD4PdfBase.this.encryptor.setupKey(objectRef_ip.number);
        PD4PdfBase.this.encryptor.encrypt(this.content, bb);
        PD4PdfBase.this.writeBytes(bb, 0, this.content.length);
      }
      else {
        PD4PdfBase.this.writeBytes(this.content, 0, this.content.length);
      }
      PD4PdfBase.this.write("endstream\nendobj\n");
    }

    /**
     * Writes a form XObject with an empty content stream. btnId and txtId are not written.
     */
    public void writeEmptyStream(PD4PdfBase.ObjectRef objectRef_ip, int btnId, int txtId) throws IOException
    {
      String stream = "";

      String dicStream = PdfStreamWriter.objectHeader(objectRef_ip.number).toString();
      objectRef_ip.updateOffset();
      dicStream = dicStream + "\n" + "/Subtype /Form\n" + "/FormType 1\n" + "/Type /XObject\n" + "/Resources <</ProcSet [/PDF] >>\n" + "/Length " + stream.length() + "\n" + ">>\n" + "stream\n";

      PD4PdfBase.this.write(dicStream);
      PD4PdfBase.this.flush();
      if ((PD4PdfBase.this.encryptor != null) && (PD4PdfBase.this.pdfCompressionLevel > 0)) {
        byte[] vv = stream.getBytes();
        PD4PdfBase.this.encryptor.setupKey(objectRef_ip.number);
        PD4PdfBase.this.encryptor.encrypt(vv, vv);
        PD4PdfBase.this.writeBytes(vv, 0, vv.length);
      } else {
        PD4PdfBase.this.writeBytes(stream.getBytes(), 0, stream.length());
      }
      PD4PdfBase.this.write("endstream\nendobj\n");
    }

    public void writeParamsDict(PD4PdfBase.ObjectRef objectRef_ip) {
      // URL-sourced content is fetched from dataCache on first use. For kind 1, it is then passed
      // through convertAttachment with the title and the cache configuration.
      if ((this.content == null) && (this.sourceUrl != null)) {
        this.content = PD4PdfBase.this.dataCache.getObject(this.sourceUrl.toString());
        if (this.kind == 1) {
          this.content = PD4PdfBase.convertAttachment(this.sourceUrl.toString(), this.title, this.content, PD4PdfBase.this.dataCache.config);
        }
      }

      String params = "" + PdfStreamWriter.objectHeader(objectRef_ip.number).toString();
      objectRef_ip.updateOffset();
      // /Size is the final byte count, after any conversion.
      params = params + "/Size " + this.content.length + "\n";
      params = params + PdfStreamWriter.objectTrailer();

      PD4PdfBase.this.write(params);
    }
  }

  /**
   * A link annotation. writeAnnotation turns href into either an internal GoTo action or a URI
   * action.
   */
  protected class LinkAnnotation
  {
    protected String title = null;
    protected String href = null;
    protected URL baseUrl = null;
    protected int flags = -1;
    protected Rectangle rect = null;

    protected PD4PdfBase.ObjectRef objectRef = null;

    public LinkAnnotation(String paramString1, String paramString2, URL paramURL, int paramInt, Rectangle paramRectangle) { this.objectRef = PD4PdfBase.this.newObject();

      this.title = paramString1;
      this.flags = paramInt;
      this.rect = paramRectangle;
      this.href = paramString2;
      this.baseUrl = paramURL; }

    public void writeAnnotation()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(PdfStreamWriter.objectHeader(this.objectRef.number).toString());
      this.objectRef.updateOffset();
      buf.append("/Border [0 0 0]\n");
      buf.append("/Subtype /Link\n");

      // Under PDF/A, /F 4 is written and /C is omitted. Otherwise the border colour is [0 0 1],
      // while the border itself has zero width.
      if (PD4PdfBase.this.pdfa) {
        buf.append("/F 4\n");
      }

      if (!PD4PdfBase.this.pdfa) {
        buf.append("/C [0 0 1]\n");
      }

      boolean doWrite = true;

      // "#name" is resolved through findDestinationPage into a GoTo that references the
      // Destination object. An unresolved anchor falls through to a URI action carrying "#name".
      if ((this.href.startsWith("#")) && (this.href.length() > 1) && (PD4PdfBase.this.destinations != null))
      {
        String declaredName = this.href.substring(1);
        int pageNum = PD4PdfBase.this.findDestinationPage(declaredName);

        if (pageNum > 0) {
          buf.append("/A <<\n");
          buf.append("\t/D ");

          buf.append("" + pageNum);

          buf.append(" 0 R\n\t/S /GoTo\n>>\n");
          doWrite = false;
        }
      }

      if (doWrite) {
        byte[] bb = null;

        String adr = this.href;
        // A relative href is resolved only against an http or https base. A malformed combination
        // keeps the raw href.
        if (this.baseUrl != null) {
          String base = this.baseUrl.toString().toLowerCase();
          if ((base.startsWith("http:")) || (base.startsWith("https:"))) {
            try {
              adr = new URL(this.baseUrl, this.href).toString();
            } catch (MalformedURLException mx) {
              adr = this.href;
            }
          }
        }

        boolean outOfRange = false;
        try {
          // The address is out of range when its default-charset bytes, read back as ISO-8859-1,
          // do not match it. That happens for non-ASCII text under a multibyte default charset.
          if ((adr != null) && (!new String(adr.getBytes(), "ISO8859_1").equals(adr))) {
            outOfRange = true;
          }
        } catch (UnsupportedEncodingException ex) {
        }

        // Encrypted addresses are always hex. Out-of-range ones are hex but unencrypted. All
        // others become an escaped literal.
        if (PD4PdfBase.this.encryptor != null) {
          bb = adr.getBytes();
          PD4PdfBase.this.encryptor.setupKey(this.objectRef.number);
          PD4PdfBase.this.encryptor.encrypt(bb, bb);
        }
        else if (outOfRange) {
          bb = adr.getBytes();
        }

        buf.append("/A <<\n\t/S /URI\n");

        if (bb != null) {
          buf.append("\t/URI <");
          buf.append(PdfStreamWriter.bytesToHex(bb));
          buf.append(">\n");
        }
        else {
          buf.append("\t/URI (");
          // The literal is written straight to the stream, and the buffer restarts with the
          // closing parenthesis.
          PD4PdfBase.this.write(buf.toString());
          PD4PdfBase.this.flush();
          PD4PdfBase.this.write(PdfStreamWriter.escapeString(adr));
          buf = new StringBuffer();
          buf.append(")\n");
        }

        buf.append(">>\n");
      }

      // Corners are written as x, y, x+width, y−height, using the Rectangle's double values.
      buf.append("/Rect [ ").append(this.rect.getX()).append(" ").append(this.rect.getY()).append(" ").append(this.rect.getX() + this.rect.getWidth()).append(" ").append(this.rect.getY() - this.rect.getHeight()).append(" ]\n");

      buf.append(PdfStreamWriter.objectTrailer());
      PD4PdfBase.this.write(buf.toString());
    }
  }

  /**
   * An ExtGState object carrying transparency, identified by a resource name and its object
   * number.
   */
  protected class GraphicsState
  {
    protected String name = null;
    protected int strokeAlpha = -1; protected int fillAlpha = -1;
    protected PD4PdfBase.ObjectRef objectRef = null;

    public GraphicsState(String name, int strokeAlpha, int fillAlpha) {
      this.objectRef = PD4PdfBase.this.newObject();

      if (name == null)
        this.name = ("/GState" + PD4PdfBase.this.extStatesCounter++);
      else {
        this.name = name;
      }

      this.strokeAlpha = strokeAlpha;
      this.fillAlpha = fillAlpha;
    }

    public String getName() {
      return this.name;
    }

    public int getFillAlpha() {
      return this.fillAlpha;
    }

    public int getStrokeAlpha() {
      return this.strokeAlpha;
    }

    public int getObjectId() {
      return this.objectRef.number;
    }

    public void writeState()
    {
      // The offset is taken before the header is written.
      this.objectRef.updateOffset();
      PD4PdfBase.this.write("" + this.objectRef.number + " 0 obj\n");
      StringBuffer res = new StringBuffer();
      // Alpha values from 0 to 255 become fractions through formatNumber; 128 gives 0.50196.
      res.append("<< /CA ").append(PD4PdfBase.this.formatNumber(this.fillAlpha / 255.0F)).append("/ca ").append(PD4PdfBase.this.formatNumber(this.fillAlpha / 255.0F)).append(">>");

      res.append("\nendobj\n");
      PD4PdfBase.this.write(res.toString());
    }
  }

  /**
   * One bookmark node. It can be authored, generated as a placeholder by ensureLevel, or imported
   * from a parsed PDF. prevId and nextId hold sibling object numbers set by addChild.
   */
  protected class Outline
  {
    protected String title = null;
    protected String destName = null;
    protected int pageIndex = -1;
    protected int destPageNumber = -1;
    protected int destTop = -1;
    protected PD4PdfBase.ObjectRef objectRef = null;
    protected boolean generated = false;
    protected int prevId = -1;
    protected int nextId = -1;
    protected int level = -1;
    protected Outline parent = null;
    protected List children = null;
    protected org.wellarel.melvatro.pdf.parser.PdfParser.OutlineItem importedOutline;
    /**
     * Chooses /XYZ (true) or /FitH destinations.
     */
    protected boolean xyzMode = true;

    public Outline(String destName, String title, int pageIndex, int destPageNumber, int destTop, int level)
    {
      this.objectRef = PD4PdfBase.this.newObject();

      this.title = title;
      this.pageIndex = pageIndex;
      this.destPageNumber = destPageNumber;
      this.destTop = destTop;
      this.level = level;
      this.destName = destName;
    }

    public Outline(int destPageNumber, int destTop, int level) {
      // A placeholder with an empty title, flagged as generated and pointing at the same place as
      // the outline that caused it.
      this.objectRef = PD4PdfBase.this.newNamedObject("");
      this.destPageNumber = destPageNumber;
      this.destTop = destTop;
      this.level = level;
      this.title = "";

      this.generated = true;
    }

    public Outline(org.wellarel.melvatro.pdf.parser.PdfParser.OutlineItem outline) {
      this.objectRef = PD4PdfBase.this.newNamedObject("");
      this.importedOutline = outline;

      // The parsed item records this object number, so references to it resolve to the rewritten
      // object.
      outline.objectNumber = this.objectRef.number;
    }

    @Override
    public String toString() {
      String str = "outline [" + (this.title != null ? this.title : "") + "] level: " + this.level + (this.importedOutline == null ? " (generated)" : " (imported)");

      str = str + " [#" + this.objectRef.number;
      if (this.nextId > 0) str = str + "; next: " + this.nextId;
      if (this.prevId > 0) str = str + "; prev: " + this.prevId;
      str = str + "]";

      return str;
    }

    // creates the missing intermediate outline entries above the given level
    public Outline ensureLevel(int level) {
      Outline lastCreated = null;

      // For each level L from 1 to level−1, looks for an existing level-L entry: at L=1 among all
      // outlines, and below that among the previous level's children.
      for (int L = 1; L < level; L++) {
        Outline relCreated = null;
        Iterator oIt = null;

        if (lastCreated == null) {
          oIt = PD4PdfBase.this.outlines.iterator();
        } else if (lastCreated.children != null) {
          oIt = lastCreated.children.iterator();
        }

        while ((oIt != null) && (oIt.hasNext())) {
          Outline o = (Outline)oIt.next();
          // There is no break, so the last matching entry wins.
          if (o.level == L)
            relCreated = o;
        }
        if (relCreated == null) {
          // A missing level gets a placeholder. It joins the global list, adopts every parentless
          // outline of level L+1 in that list, and is attached under the level above it.
          relCreated = new Outline(this.destPageNumber, this.destTop, L);

          PD4PdfBase.this.outlines.add(relCreated);

          oIt = PD4PdfBase.this.outlines.iterator();

          while (oIt.hasNext()) {
            Outline o = (Outline)oIt.next();
            if ((o.level == L + 1) && (o.parent == null)) {
              relCreated.addChild(o);
            }
          }
          if (lastCreated != null)
            lastCreated.addChild(relCreated);
        }
        lastCreated = relCreated;
      }

      // Returns the deepest ancestor at level−1, or null when level ≤ 1. For level 3 with no
      // outlines, it creates an L1 placeholder and an L2 placeholder under it, and returns the L2
      // placeholder.
      return lastCreated;
    }

    /**
     * Links siblings by number. Adding C after B sets B.nextId to C's number and C.prevId to B's
     * number.
     */
    public void addChild(Outline o) {
      if (this.children == null) {
        this.children = new ArrayList();
      } else {
        Outline last = (Outline)this.children.get(this.children.size() - 1);

        last.nextId = o.objectRef.number;
        o.prevId = last.objectRef.number;
      }
      o.parent = this;
      this.children.add(o);
    }

    /**
     * Writes this outline and, recursively, its children. parentId is the number used when there
     * is no parent. levelFlags must have at least 6 entries and marks which levels appear in the
     * output.
     */
    public void writeOutline(int parentId, boolean[] levelFlags)
    {
      StringBuffer result = new StringBuffer();

      if (this.importedOutline != null)
      {
        // The written flag ensures an imported item is emitted only once, even if it is reached
        // twice.
        if (this.importedOutline.written) {
          return;
        }
        this.importedOutline.objectNumber = this.objectRef.number;

        result.append(this.objectRef.number + " 0 obj\n");
        this.objectRef.updateOffset();

        String d = "<<\n";

        Iterator k = this.importedOutline.entries.keySet().iterator();

        while (k.hasNext()) {
          Object key = k.next();

          // The parsed /Parent entry is always replaced with the current parent's number.
          if ("/Parent".equals(key)) {
            if (this.parent != null)
              d = d + key.toString() + " " + this.parent.objectRef.number + " 0 R\n";
            else
              d = d + key.toString() + " " + parentId + " 0 R\n";
            continue;
          }
          // Locally linked /Prev and /Next replace the parsed ones and are appended after the
          // loop.
          if ((("/Prev".equals(key)) && (this.prevId > 0)) || (("/Next".equals(key)) && (this.nextId > 0))) {
            continue;
          }
          Object name = this.importedOutline.entries.get(key);

          if ((name instanceof org.wellarel.melvatro.pdf.parser.PdfParser.PdfString)) {
            // Parsed strings are re-encoded under this object number, so encryption keys match the
            // new object.
            d = d + key.toString() + " " + PD4PdfBase.this.formatPdfString(((org.wellarel.melvatro.pdf.parser.PdfParser.PdfString)name).getValue(), this.objectRef.number, true) + "\n";
            continue;
          }
          d = d + key.toString() + " " + name.toString() + "\n";
        }
        if (this.prevId > 0) {
          d = d + "/Prev " + this.prevId + " 0 R\n";
        }
        if (this.nextId > 0) {
          d = d + "/Next " + this.nextId + " 0 R\n";
        }
        result.append(d + ">>");

        result.append("\nendobj\n");

        PD4PdfBase.this.write(result.toString());

        this.importedOutline.written = true;

        return;
      }

      result.append(PdfStreamWriter.objectHeader(this.objectRef.number).toString());

      Iterator it = null;

      // skips levels not flagged for output by taking over the first descendant's children
      Outline o = this;
      // Descends through first children while the next level is not flagged. For a level-1 outline
      // where flags[2] is false and flags[3] is true, o becomes the first level-2 child.
      for (int l = this.level + 1; (l < 6) && (!levelFlags[l]) && (o.children != null); l++)
      {
        o = (Outline)o.children.get(0);
      }
      if (o != this) {
        // This outline takes over the children of the node reached, and they are re-parented here.
        // The children of any other skipped siblings are not carried over.
        this.children = o.children;

        if (this.children != null) {
          it = this.children.iterator();
          while (it.hasNext()) {
            o = (Outline)it.next();
            o.parent = this;
          }
        }
      }

      if (this.children != null) {
        int firstId = -1;
        int lastId = -1;

        it = this.children.iterator();

        // Children are written first, depth-first, so their objects precede this one in the
        // stream.
        while (it.hasNext()) {
          o = (Outline)it.next();
          o.writeOutline(this.objectRef.number, levelFlags);
          if (firstId < 0) {
            firstId = o.objectRef.number;
          }
          lastId = o.objectRef.number;
        }

        // /Count is the negated number of direct children.
        result.append("/Count ").append(-this.children.size()).append("\n");

        result.append("/First ").append(firstId).append(" 0 R\n");
        result.append("/Last ").append(lastId).append(" 0 R\n");
      }

      // The offset is taken only now, after the children's objects have been written, because this
      // object's header text has so far only been buffered.
      this.objectRef.updateOffset();

      if (this.prevId > 0) {
        result.append("/Prev ").append(this.prevId).append(" 0 R\n");
      }
      if (this.destName != null) {
        // A named destination becomes a reference to the Destination object; when it cannot be
        // found, /Dest is omitted.
        int pageId = PD4PdfBase.this.findDestinationPage(this.destName);
        if (pageId > 0)
          result.append("/Dest ").append("" + pageId).append(" 0 R\n");
      }
      else {
        // An explicit destination array. destPageNumber is one-based when passed to
        // findPageObjectId.
        result.append("/Dest [").append(PD4PdfBase.this.findPageObjectId(this.destPageNumber)).append(" 0 R");

        if (this.xyzMode) {
          result.append("/XYZ 0 ").append(this.destTop).append(" 0");
        } else {
          result.append("/FitH ").append(this.destTop);
        }
        result.append("]\n");
      }
      result.append("/Parent ").append(parentId).append(" 0 R\n");
      result.append("/Title ");
      PD4PdfBase.this.write(result.toString());
      // The title is written through formatPdfString under this outline's number.
      PD4PdfBase.this.write(PD4PdfBase.this.formatPdfString(this.title, this.objectRef.number, true));
      PD4PdfBase.this.write("\n");
      result = new StringBuffer();

      if (this.nextId > 0) {
        result.append("/Next ").append(this.nextId).append(" 0 R\n");
      }
      result.append(PdfStreamWriter.objectTrailer());
      PD4PdfBase.this.write(result.toString());
    }
  }

  /**
   * One output page. Detached instances hold geometry only, while attached instances share font
   * and image state with a registered page.
   */
  protected class Page
  {
    protected int pageIndex = 0;
    protected int pageObjectId = -1;
    protected PD4PdfBase.ObjectRef contentRef;
    protected int streamObjectId = -1;
    protected List contentRefs;
    protected List formRefs;
    /**
     * Shared by reference with pages constructed through the second constructor.
     */
    protected HashMap fontMap = new HashMap();
    protected PdfFont currentFont;
    protected int zoom = 0;
    protected int columnCount = 0;
    protected int unusedCount = 0;
    protected boolean headerWritten = false;
    protected int pageWidth;
    protected int pageHeight;
    protected Insets padding;
    protected Insets margin;
    protected int rowsPerPage;
    protected int pageBreakIndex;
    protected float scaleFactor;
    protected PD4PageMark headerMark;
    protected PD4PageMark footerMark;
    protected Page previousPage;
    protected boolean unusedFlag;
    protected StringBuffer content = new StringBuffer();
    protected HashSet imageSet = new HashSet();
    protected HashSet linkSet = new HashSet();
    protected HashSet formSet = new HashSet();
    /**
     * Created on the first addField call.
     */
    protected HashSet fieldSet;
    /**
     * When set, replaces the computed page number in ${page} and $[page].
     */
    protected Integer pageNumberOverride;
    private boolean dirty;

    public Page(int pageWidth, int pageHeight, int imageIndex, Insets margin, Insets padding, int pageBreakIndex, float scaleFactor, boolean detached)
      throws Exception
    {
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      this.pageBreakIndex = pageBreakIndex;

      this.scaleFactor = scaleFactor;

      this.padding = padding;
      this.margin = margin;

      // Height available between margins, never less than 1. With height 842, margins 36 and 36,
      // and scale 0.5, rowsPerPage is 770 / 0.5 = 1540.
      int w = Math.max(1, pageHeight - margin.top - margin.bottom);

      this.rowsPerPage = ((int)(w / this.scaleFactor));

      // Detached pages get no index, no contentRefs and no list entry, so the second constructor
      // can never attach to them.
      if (!detached) {
        this.contentRefs = new ArrayList();

        this.pageIndex = (PD4PdfBase.this.pageCounter++);

        PD4PdfBase.this.pages.add(this);

        // Creating page 500001 throws an exception.
        if (PD4PdfBase.this.pages.size() > 500000)
          throw new Exception("Too many pages. Infinite loop?");
      }
    }

    // attaches to the already registered page with the given index and shares its resources
    public Page(int pageIndex, int objectNumber, boolean isForm)
    {
      // Looks for the registered page with this index and records objectNumber in it as a content
      // or form reference. If none matches, this instance keeps its defaults.
      Iterator it = PD4PdfBase.this.pages.iterator();
      while (it.hasNext()) {
        Object p = it.next();
        if (!(p instanceof Page)) continue;
        Page page = (Page)p;
        if ((page.pageIndex != pageIndex) || (page.getContentRefs() == null)) continue;
        page.addRef(objectNumber, isForm);
        // fontMap and imageSet are the same objects as the matched page's, so additions through
        // either page are visible in both.
        this.fontMap = page.fontMap;
        this.imageSet = page.imageSet;
        this.pageWidth = page.pageWidth;
        this.pageHeight = page.pageHeight;
        this.padding = page.margin;
        this.rowsPerPage = page.rowsPerPage;
        this.previousPage = page;
        break;
      }
    }

    /**
     * Object numbers are stored as decimal strings.
     */
    private void addRef(int objectNumber, boolean isForm)
    {
      if (isForm) {
        if (this.formRefs == null) {
          this.formRefs = new ArrayList();
        }
        this.formRefs.add("" + objectNumber);
      } else {
        this.contentRefs.add("" + objectNumber);
      }
    }

    public int getStreamObjectId()
    {
      return this.streamObjectId;
    }

    public List getContentRefs() {
      return this.contentRefs;
    }

    public List getFormRefs() {
      return this.formRefs;
    }

    public void writeHeaderFooter(int paramPageWidth, int paramPageHeight, Insets insets, String title)
      throws IOException
    {
      StringBuffer xObject = buildHeaderFooter(this.headerMark, this.footerMark, paramPageWidth, paramPageHeight, insets, title);

      // An empty result means no header or footer applies, and then no stream is written.
      if (xObject.length() == 0) return;

      if (PD4PdfBase.this.diags != null) {
        PD4PdfBase.this.diags.append(xObject.toString().trim());
        PD4PdfBase.this.diags.append("\n----------------------\n");
      }

      byte[] b = xObject.toString().getBytes();
      // -1 is passed through to writeContentStream unchanged, and the resulting object number is
      // kept in streamObjectId.
      this.streamObjectId = PD4PdfBase.this.writeContentStream(b, -1);
    }

    public final StringBuffer buildHeaderFooter(PD4PageMark paramHeaderMark, PD4PageMark paramFooterMark, int paramPageWidth, int paramPageHeight, Insets paramInsets, String paramTitle)
    {
      // Replaces any previous content, so only the header/footer text is returned.
      this.content = new StringBuffer();

      // Proceeds only when the header or footer has no HTML template for this page and this page
      // index is at least getPagesToSkip().
      if (((paramHeaderMark != null) && (paramHeaderMark.getHtmlTemplate(this.pageIndex) == null) && (paramHeaderMark.getPagesToSkip() <= this.pageIndex))
        || ((paramFooterMark != null) && (paramFooterMark.getHtmlTemplate(this.pageIndex) == null) && (paramFooterMark.getPagesToSkip() <= this.pageIndex)))
      {
        Iterator pt = PD4PdfBase.this.pages.iterator();
        while (pt.hasNext()) {
          Object p = pt.next();
          if (!(p instanceof Page))
            continue;
          Page pg = (Page)p;

          if (pg.pageIndex != this.pageIndex) continue;
          // Makes the registered page with this index current before the font, colour and text
          // calls below.
          PD4PdfBase.this.currentPage = pg;
          break;
        }

        int headerHeight = 0;
        // Page numbers passed to the marks are one-based (pageIndex+1). An area counts only when
        // it has a title or page-number template.
        if ((paramHeaderMark != null) && ((paramHeaderMark.getTitleTemplate(this.pageIndex + 1) != null) || (paramHeaderMark.getPageNumberTemplate(this.pageIndex + 1) != null)))
        {
          headerHeight = paramHeaderMark.getAreaHeight();
        }
        int footerHeight = 0;
        if ((paramFooterMark != null) && ((paramFooterMark.getTitleTemplate(this.pageIndex + 1) != null) || (paramFooterMark.getPageNumberTemplate(this.pageIndex + 1) != null)))
        {
          footerHeight = paramFooterMark.getAreaHeight();
        }

        int clipHeight = paramPageHeight - paramInsets.top - paramInsets.bottom + headerHeight + footerHeight;

        StringBuffer buf = new StringBuffer();
        // Clips to the body plus the header and footer areas. With a 595×842 page, insets of 36
        // and areas of 20 each, the rectangle is 36 16 523 810.
        buf.append("q\n").append(paramInsets.left).append(" ").append(paramInsets.bottom - footerHeight).append(" ").append(paramPageWidth - paramInsets.left - paramInsets.right).append(" ").append(clipHeight).append(" re W n\n");

        buf.append("% modifyCTM for Header/Footer\n");
        // Flips y and moves the origin to (left, pageHeight − top + headerHeight), so text y grows
        // downward from the top of the header.
        buf.append(1).append(" 0 0 ").append(-1).append(" ").append(paramInsets.left).append(" ").append(paramPageHeight - paramInsets.top + headerHeight).append(" cm\n");

        this.content.append(buf.toString());
        PD4PdfBase.this.streamInitialized = true;

        // Despite its name, this is the full usable width; alignment halves it for centring.
        int middleX = paramPageWidth - paramInsets.right - paramInsets.left;

        if ((paramHeaderMark != null) && (paramHeaderMark.getPagesToSkip() <= this.pageIndex)) {
          Font markFont = paramHeaderMark.getFont(this.pageIndex + 1);

          String text = paramHeaderMark.getPageNumberTemplate(this.pageIndex + 1) + paramHeaderMark.getTitleTemplate(this.pageIndex + 1) + paramTitle;

          org.wellarel.font.FontStatistics stats = PD4PdfBase.this.dataCache.getFontMetrics(new String[] { markFont.getName() }, markFont.getStyle(), markFont.getSize(), true, text);

          PD4PdfBase.this.setFont(stats);
          PD4PdfBase.this.setColor(paramHeaderMark.getColor(), true);

          // Header baseline: the font size minus 2.
          int headerLineY = markFont.getSize() - 2;

          int pWidth = 0;
          String twin = paramHeaderMark.getPageNumberTemplate(this.pageIndex + 1);

          if (twin != null) {
            int headerAlign = 1;

            // ${total} is pageCounter + initial − 1 and ${page} is pageIndex + initial. With 10
            // pages, an initial number of 1 and index 2, these give 10 and 3. The $[...] forms
            // receive the same values.
            twin = PdfStreamWriter.replaceText(twin, "${total}", "" + (PD4PdfBase.this.pageCounter + paramHeaderMark.getInitialPageNumber() - 1));

            twin = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(twin, "${page}", "" + (this.pageIndex + paramHeaderMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(twin, "${page}", this.pageNumberOverride.toString());

            twin = PdfStreamWriter.replaceText(twin, "$[total]", "" + (PD4PdfBase.this.pageCounter + paramHeaderMark.getInitialPageNumber() - 1));

            twin = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(twin, "$[page]", "" + (this.pageIndex + paramHeaderMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(twin, "$[page]", this.pageNumberOverride.toString());

            pWidth = stats.stringWidth(longestLine(twin));

            // Alignment 0 puts text at x=1, 1 centres it, and 2 right-aligns it with a 2-unit gap.
            switch (paramHeaderMark.getPageNumberAlignment()) {
            case 0:
              headerAlign = 1;
              break;
            case 1:
              headerAlign = middleX / 2 - pWidth / 2;
              break;
            case 2:
              headerAlign = middleX - pWidth - 2;
            }

            if ((twin != null) && (twin.length() > 0)) {
              // Bidirectional reordering happens after measuring, so width and alignment use the
              // logical text.
              twin = new org.wellarel.html.doc.bidi.BidiText(twin, PD4PdfBase.this.getDirection()).reorder();
            }
            PD4PdfBase.this.writeText(headerAlign, headerLineY, twin, true);
          }

          String headerText = paramHeaderMark.getTitleTemplate(this.pageIndex + 1);
          if (headerText != null) {
            int headerTitleX = 1;

            PD4PdfBase.this.setColor(paramHeaderMark.getColor(), true);
            headerText = PdfStreamWriter.replaceText(PdfStreamWriter.replaceText(headerText, "${total}", "" + (PD4PdfBase.this.pageCounter + paramHeaderMark.getInitialPageNumber() - 1)), "${title}", paramTitle);

            headerText = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(headerText, "${page}", "" + (this.pageIndex + paramHeaderMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(headerText, "${page}", this.pageNumberOverride.toString());

            headerText = PdfStreamWriter.replaceText(PdfStreamWriter.replaceText(headerText, "$[total]", "" + (PD4PdfBase.this.pageCounter + paramHeaderMark.getInitialPageNumber() - 1)), "$[title]", paramTitle);

            headerText = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(headerText, "$[page]", "" + (this.pageIndex + paramHeaderMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(headerText, "$[page]", this.pageNumberOverride.toString());

            int headerTextWidth = stats.stringWidth(headerText);

            // single-line titles are shortened with "..." to fit beside the page number
            if (headerText.indexOf("\n") < 0)
            {
              // Each pass cuts four characters and appends "...", so the text shrinks by one
              // character per pass. "Annual Report" becomes "Annual Re...". Passes stop at length
              // 3 or when the text fits within the usable width minus twice the page-number width.
              while ((headerTextWidth > middleX - pWidth * 2) && (headerText.length() >= 4)) {
                headerText = headerText.substring(0, headerText.length() - 4) + "...";
                headerTextWidth = stats.stringWidth(headerText);
              }
            }

            switch (paramHeaderMark.getTitleAlignment()) {
            case 0:
              headerTitleX = 1;
              break;
            case 1:
              headerTitleX = middleX / 2 - headerTextWidth / 2;
              break;
            case 2:
              headerTitleX = middleX - headerTextWidth - 2;
            }
            if ((headerText != null) && (headerText.length() > 0)) {
              headerText = new org.wellarel.html.doc.bidi.BidiText(headerText, PD4PdfBase.this.getDirection()).reorder();
            }
            PD4PdfBase.this.writeText(headerTitleX, headerLineY, headerText, true);
          }
        }

        if ((paramFooterMark != null) && (paramFooterMark.getPagesToSkip() <= this.pageIndex)) {
          Font markFont = paramFooterMark.getFont(this.pageIndex + 1);

          String text = paramFooterMark.getPageNumberTemplate(this.pageIndex + 1) + paramFooterMark.getTitleTemplate(this.pageIndex + 1) + paramTitle;

          org.wellarel.font.FontStatistics stats = PD4PdfBase.this.dataCache.getFontMetrics(new String[] { markFont.getName() }, markFont.getStyle(), markFont.getSize(), true, text);

          PD4PdfBase.this.setFont(stats);
          PD4PdfBase.this.setColor(paramFooterMark.getColor(), true);

          // The footer baseline sits below the body. With a 842 page, insets of 36, a 20 header
          // and size 10, it is 842 − 72 + 20 + 10 = 800 in flipped space.
          int footerLineY = paramPageHeight - paramInsets.top - paramInsets.bottom + headerHeight + markFont.getSize();

          int pWidth = 0;
          String twin = paramFooterMark.getPageNumberTemplate(this.pageIndex + 1);

          if (twin != null) {
            int footerAlign = 1;

            twin = PdfStreamWriter.replaceText(twin, "${total}", "" + (PD4PdfBase.this.pageCounter + paramFooterMark.getInitialPageNumber() - 1));

            twin = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(twin, "${page}", "" + (this.pageIndex + paramFooterMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(twin, "${page}", this.pageNumberOverride.toString());

            twin = PdfStreamWriter.replaceText(twin, "$[total]", "" + (PD4PdfBase.this.pageCounter + paramFooterMark.getInitialPageNumber() - 1));

            twin = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(twin, "$[page]", "" + (this.pageIndex + paramFooterMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(twin, "$[page]", this.pageNumberOverride.toString());

            pWidth = stats.stringWidth(longestLine(twin));
            switch (paramFooterMark.getPageNumberAlignment()) {
            case 0:
              footerAlign = 1;
              break;
            case 1:
              footerAlign = middleX / 2 - pWidth / 2;
              break;
            case 2:
              footerAlign = middleX - pWidth - 2;
            }
            if ((twin != null) && (twin.length() > 0)) {
              twin = new org.wellarel.html.doc.bidi.BidiText(twin, PD4PdfBase.this.getDirection()).reorder();
            }
            PD4PdfBase.this.writeText(footerAlign, footerLineY, twin, true);
          }

          String footerText = paramFooterMark.getTitleTemplate(this.pageIndex + 1);
          if (footerText != null) {
            int footerTitleAlign = 1;

            PD4PdfBase.this.setColor(paramFooterMark.getColor(), true);

            footerText = PdfStreamWriter.replaceText(PdfStreamWriter.replaceText(footerText, "${total}", "" + (PD4PdfBase.this.pageCounter + paramFooterMark.getInitialPageNumber() - 1)), "${title}", paramTitle);

            footerText = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(footerText, "${page}", "" + (this.pageIndex + paramFooterMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(footerText, "${page}", this.pageNumberOverride.toString());

            footerText = PdfStreamWriter.replaceText(PdfStreamWriter.replaceText(footerText, "$[total]", "" + (PD4PdfBase.this.pageCounter + paramFooterMark.getInitialPageNumber() - 1)), "$[title]", paramTitle);

            footerText = this.pageNumberOverride == null ? PdfStreamWriter.replaceText(footerText, "$[page]", "" + (this.pageIndex + paramFooterMark.getInitialPageNumber())) : PdfStreamWriter.replaceText(footerText, "$[page]", this.pageNumberOverride.toString());

            // A multi-line footer is measured by its longest line; only single-line text is
            // truncated.
            int footerTextWidth = stats.stringWidth(longestLine(footerText));

            if (footerText.indexOf("\n") < 0)
            {
              while ((footerTextWidth > middleX - pWidth * 2) && (footerText.length() >= 4)) {
                footerText = footerText.substring(0, footerText.length() - 4) + "...";
                footerTextWidth = stats.stringWidth(footerText);
              }
            }

            switch (paramFooterMark.getTitleAlignment()) {
            case 0:
              footerTitleAlign = 1;
              break;
            case 1:
              footerTitleAlign = middleX / 2 - footerTextWidth / 2;
              break;
            case 2:
              footerTitleAlign = middleX - footerTextWidth - 2;
            }
            if ((footerText != null) && (footerText.length() > 0)) {
              footerText = new org.wellarel.html.doc.bidi.BidiText(footerText, PD4PdfBase.this.getDirection()).reorder();
            }
            PD4PdfBase.this.writeText(footerTitleAlign, footerLineY, footerText, true);
          }
        }

        // Closes the q opened with the clip and flip, restoring the graphics state for page
        // content.
        this.content.append("Q\n");

        PD4PdfBase.this.streamInitialized = false;
      }

      return this.content;
    }

    /**
     * Returns the longest newline-separated piece; ties keep the earlier one. An empty string or
     * only newlines gives "".
     */
    private String longestLine(String paramString) {
      String str1 = new String();
      StringTokenizer st = new StringTokenizer(paramString, "\n");

      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        if (token.length() > str1.length())
          str1 = token;
      }
      return str1;
    }

    public final void setObjectNumber(int paramObjectNumber)
    {
      this.pageObjectId = paramObjectNumber;
    }

    public final void setContentRef(PD4PdfBase.ObjectRef paramObjectRef)
    {
      this.contentRef = paramObjectRef;
    }

    /**
     * The stored font also becomes the page's current font.
     */
    protected final void putFont(String paramString, PdfFont paramFont)
    {
      this.fontMap.put(paramString, paramFont);
      this.currentFont = paramFont;
    }

    public final void addImage(PD4PdfBase.ImageResource paramImageResource)
    {
      this.imageSet.add(paramImageResource);
      setDirty(true);
    }

    /**
     * The pattern is also recorded on the page this one is attached to, so the registered page
     * lists it too.
     */
    public final void addPattern(PD4PdfBase.TilingPattern paramTilingPattern)
    {
      if (this.previousPage != null)
        this.previousPage.addPattern(paramTilingPattern);
      this.linkSet.add(paramTilingPattern);
      setDirty(true);
    }

    public final void addField(PD4PdfBase.FormField paramFormField)
    {
      if (this.fieldSet == null) {
        this.fieldSet = new HashSet();
      }
      this.fieldSet.add(paramFormField);
      setDirty(true);
    }

    public final void addAttachment(PD4PdfBase.FileAttachment paramFileAttachment) {
      // Attachments are kept in formSet.
      this.formSet.add(paramFileAttachment);
      setDirty(true);
    }

    /**
     * Set by each add method; it is never cleared inside this class.
     */
    public void setDirty(boolean dirty)
    {
      this.dirty = dirty;
    }

    public boolean isDirty() {
      return this.dirty;
    }
  }

  /**
   * A named jump target. Its object holds an explicit destination array that links and outlines
   * reference through findDestinationPage.
   */
  protected class Destination
  {
    protected String name = null;
    protected int pageIndex = -1;
    protected int top = -1;
    protected PD4PdfBase.ObjectRef objectRef = null;
    protected boolean xyzMode = true;

    public Destination(String name, int pageIndex, int top) {
      this.objectRef = PD4PdfBase.this.newObject();

      this.name = name;
      this.pageIndex = pageIndex;
      this.top = top;
    }

    public void writeDestination() {
      // The offset is taken before the header is written.
      this.objectRef.updateOffset();
      PD4PdfBase.this.write("" + this.objectRef.number + " 0 obj\n");
      StringBuffer result = new StringBuffer();
      // pageIndex goes to findPageObjectId, which treats it as one-based.
      result.append("[").append(PD4PdfBase.this.findPageObjectId(this.pageIndex)).append(" 0 R");

      if (this.xyzMode) {
        result.append("/XYZ 0 ").append(this.top).append(" 0");
      } else {
        result.append("/FitH ").append(this.top);
      }
      result.append("]");
      result.append("\nendobj\n");
      PD4PdfBase.this.write(result.toString());
    }

    /**
     * Writes one "(name) N 0 R" pair. The name string is encrypted under fieldObjectId, the object
     * the pair is written in, not this destination's number.
     */
    public void writeReference(int fieldObjectId) {
      PD4PdfBase.this.write("\n\t");
      PD4PdfBase.this.write(PD4PdfBase.this.formatPdfString(this.name, fieldObjectId, true));
      PD4PdfBase.this.write(" ");
      PD4PdfBase.this.write("" + this.objectRef.number);
      PD4PdfBase.this.write(" 0 R ");
    }
  }
}
