/*
 * Builds PDF objects from rendered pages and writes them to an output stream through the
 * PdfStreamWriter it extends. Every indirect object gets its number from newObject, which records
 * the writer's current offset and adds it to the objects list. Tiling patterns, links,
 * destinations, outlines, graphics states, form fields and attachments allocate their object when
 * constructed and write it later, calling updateOffset before their own bytes reach the stream.
 * Pages register themselves in pages, and destinations and outlines look up page object numbers
 * there at write time. Strings and streams are encrypted with the shared encryptor, keyed by the
 * owning object's number, when one is set; some paths also require a positive compression level.
 * Static helpers turn PixelGrabber pixels into RGB bytes, hex samples, and alpha or bitmask masks
 * for image objects.
 */
package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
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
import org.wellarel.html.doc.HtmlText;
import org.wellarel.html.doc.InputElement;
import org.wellarel.html.doc.view.JpegInfo;
import org.wellarel.melvatro.PD4PageMark;
import org.wellarel.melvatro.pdf.parser.ParsedPages;

abstract public class PD4PdfBase extends PdfStreamWriter
{
  /**
   * Every PdfObject created through newObject, in creation order; findObject scans it linearly by
   * number.
   */
  protected List objects;
  /**
   * Registered PageInfo entries in registration order; each lookup over it skips any element that
   * is not a PageInfo.
   */
  protected List pages;
  /**
   * Type1Font instances stored under the key passed to addFont.
   */
  protected HashMap fonts;
  /**
   * ImageEntry values by image key. findImage looks here first by map key, then scans the entries'
   * own key fields.
   */
  protected HashMap docImages;
  protected HashMap docPatterns;
  /**
   * Outline items, including the placeholders findOrCreate adds; the constructor does not create
   * this list.
   */
  protected List outlines;
  protected List hyperlinks;
  /**
   * Destination values by name. findDestination tolerates a null map and returns -1 then.
   */
  protected HashMap destinations;
  protected List annotations;
  protected List formElements;
  protected List jsActions;
  protected List extGStates;
  /**
   * Next number for generated GraphicsState names, so the first unnamed state is /GState0.
   */
  protected int extStatesCounter;
  protected HashMap colorProfiles;
  // map from image key to colorspace object
  protected HashMap image2ColorProfileMap;
  protected HashMap userDefinedProperties;
  /**
   * Last object number handed out; PdfObject pre-increments it, so numbering starts at 1 and is
   * shared by all objects of this writer.
   */
  protected int objectCounter;
  /**
   * Count of registered pages and the index the next registered PageInfo receives; header and
   * footer templates also use it as the page total.
   */
  protected int pageCounter;
  protected int imageCounter;
  protected float scale;
  /**
   * Page that header and footer drawing targets; buildHeaderFooter points it at the registered
   * page with the matching index.
   */
  protected PageInfo currentPage;
  /**
   * True only while buildHeaderFooter is producing header and footer content.
   */
  protected boolean streamInitialized;
  /**
   * Source of font metrics and attachment bytes. buildHeaderFooter and writeParams use it without
   * a null test, so it must be set before either runs.
   */
  protected ResourceCache dataCache;
  /**
   * PDF/A switch: link annotations get /F 4 and no /C colour, and loadImage does not take its
   * 8-bit mask-alpha branch.
   */
  protected boolean pdfa;
  
  /** Property - author name */
  protected String authorName;
  /** Property - document description */
  protected String description;
  /** Property - keywords */
  protected String keywords;

  /** Property - document title */
  protected String documentTitle;
  protected boolean forcedDocumentTitle;
  /**
   * Created on the first formatDate call and reused afterwards, so every computed date of one
   * document reflects the same instant.
   */
  private GregorianCalendar calendar;
  /**
   * When non-null, collects each generated header/footer stream followed by a separator line.
   */
  protected StringBuffer diags;
  
  /**
   * Form field kinds stored in FormField.fieldType; writeField and writeAppearance branch on them,
   * and writeAppearance also compares its state argument with BUTTON_TYPE to pick the "on"
   * appearance.
   */
  public final static int TEXT_TYPE       =  0;
  public final static int BUTTON_TYPE     =  1;
  public final static int HIDDEN_TYPE     =  2;
  public final static int RADIO_TYPE      =  3;
  public final static int CHECKBOX_TYPE   =  4;
  public final static int PASSWORD_TYPE   =  5;
  public final static int SPACER_TYPE     =  6;
  public final static int TEXTAREA_TYPE   =  7;
  public final static int SELECT_TYPE     =  8;
  public final static int LISTBOX_TYPE    =  9;
  public final static int RADIO_OPTION_TYPE = 10;
  public final static int RESET_TYPE      = 12;
  public final static int SIGNATURE_TYPE  = 14;
  
  /**
   * Creates the object, page, font, image, pattern and hyperlink containers. Outlines,
   * destinations, annotations, form elements and the other lists stay null here, so readers must
   * test for null as findDestination does.
   */
  public PD4PdfBase( OutputStream out )
  {
    super( out );
    objects = new ArrayList();
    pages = new ArrayList();
    fonts = new HashMap();
    docImages = new HashMap();
    docPatterns = new HashMap();
    hyperlinks = new ArrayList();
    scale = 1f;
    calendar = null;
  }
  
  
  /**
   * Hooks buildHeaderFooter calls to select a font, set a colour and draw one string while
   * header/footer content is being produced.
   */
  abstract public void useFont(org.wellarel.font.FontFace font);
  abstract public void setColor(Color c, boolean alignRGBA);
  abstract public void drawText(int x, int y, String text, boolean aa);
  
  
  /**
   * Lookup first uses imgKey as a map key; if that finds nothing and imageURL is given, it falls
   * back to entries whose key field equals imageURL. Returns null when neither matches.
   */
  public final ImageEntry findImage( String imgKey, String imageURL, Image image )
  {
    if( imgKey != null )
    {
      ImageEntry ientry = (ImageEntry) docImages.get( imgKey );
      if( ientry != null )
      {
        return ientry;
      }
    }
    if( imageURL != null )
    {
       // The fallback is linear in the number of images and returns the first match in the map's
       // iteration order.
       for( Iterator it = docImages.keySet().iterator(); it.hasNext(); )
       {
         ImageEntry entry = (ImageEntry) docImages.get( it.next() );
         if( entry.key != null && entry.key.equals( imageURL ) )
         {
           return entry;
         }
       }
    }
    return null;
  }
  
  
  /**
   * Allocates the next object number, records the writer's current offset as its start and
   * registers it in objects.
   */
  public final PdfObject newObject()
  {
    PdfObject obj = new PdfObject();
    objects.add( obj );
    return obj;
  }

  /**
   * Same numbering and registration as above, but the offset starts at 0 and only becomes real
   * through updateOffset.
   */
  public final PdfObject newObject( String content )
  {
    PdfObject obj = new PdfObject( content );
    objects.add( obj );
    return obj;
  }

  
  /**
   * Linear scan over all registered objects; returns null when none has the number.
   */
  public final PdfObject findObject( int number )
  {
    for( Iterator iter = objects.iterator(); iter.hasNext(); )
    {
      PdfObject obj = (PdfObject) iter.next();
      if( obj.number == number )
      {
        return obj;
      }
    }
    return null;
  }


  /**
   * A new object that starts at the current position, where the caller writes it next.
   */
  protected int newObjectNumber()
  {
    return newObject().number;
  }


  /**
   * Attachment bytes taken from the data cache (cacheMode 1). When the cache holds nothing under
   * key, the resource is fetched once more the alternative way; if that fails too, the
   * attachment is written empty, since its size is always written.
   */
  protected byte[] processAttachmentData( String key, String description, byte[] data, boolean logging )
  {
    // The cache is consulted only when no bytes were passed in; non-null data comes back
    // unchanged.
    if( data == null && dataCache != null )
    {
      data = dataCache.getObjectAlternativeWay( key, false );
    }
    // Substituting a zero-length array means callers can always read data.length afterwards.
    if( data == null )
    {
      if( logging )
      {
        System.err.println( "attachment not loaded: " + key + ( description != null ? " (" + description + ")" : "" ) );
      }
      data = new byte[ 0 ];
    }
    return data;
  }

  
  public void addFont(String key, Type1Font font) {
    fonts.put(key, font);
  }
  
  
  /**
   * Takes a one-based page number: it matches the PageInfo whose zero-based pageIndex equals
   * pageIndex - 1, so 1 finds the first registered page. Returns that page's objectNumber, which
   * is -1 until setObjectNumber runs, or -1 when no page matches.
   */
  private int pageObjectNumber( int pageIndex )
  {
    for( Iterator iter = pages.iterator(); iter.hasNext();)
    {
      Object pg = iter.next();
      if( !( pg instanceof PageInfo) )
      {
        continue;
      }
      PageInfo pageInfo = (PageInfo) pg;
      if( pageInfo.pageIndex == pageIndex - 1 )
      {
        return pageInfo.objectNumber;
      }
    }
    return -1;
  }
  
  
  /**
   * Tries four keys in order: the name, the name with a leading '#', the lower-cased name, and the
   * lower-cased name with '#'. For "Intro" that is "Intro", "#Intro", "intro", "#intro". Returns
   * the matching destination's object number, or -1 when nothing matches or destinations or name
   * is null.
   */
  protected int findDestination(String name) {
    if (destinations == null || name == null) {
      return -1;
    }
    Destination dest = (Destination) destinations.get(name);
    if (dest != null) {
      return dest.object.number;
    }
    // let's find by '#name' id
    dest = (Destination) destinations.get("#" + name);
    if (dest != null) {
      return dest.object.number;
    }
    // lower case
    String lowCaseName = name.toLowerCase();
    dest = (Destination) destinations.get(lowCaseName);
    if (dest != null) {
      return dest.object.number;
    }
    // let's find by '#name' id
    dest = (Destination) destinations.get("#" + lowCaseName);
    if (dest != null) {
      return dest.object.number;
    }
    return -1;
  }

  
  /**
   * Produces a hex string token from the ISO-8859-1 bytes, so "AB" becomes "<4142>" without
   * encryption; characters outside that charset turn into '?' bytes. With a positive compression
   * level and an encryptor, the bytes are encrypted in place with objectNumber's key first. Null
   * input gives the empty literal "()".
   */
  private String encodeString( String str, int objectNumber )
  {
    if( str == null )
    {
      return "()";
    }
    try
    {
      byte data[] = str.getBytes("ISO8859_1");
      if( pdfCompressionLevel > 0 && encryptor != null )
      {
        encryptor.prepareKey( objectNumber );
        encryptor.encrypt( data, data );
      }
      return "<" + bytesToHex( data ) + ">";
    } catch( UnsupportedEncodingException ex )
    {
      return "()";
    }
  }
  
  
  /**
   * str must not be null. When encrypted, the result is a hex string of the platform-default
   * bytes. Otherwise it is a literal string in which parentheses and backslashes are escaped, so "a(b)"
   * becomes "(a\(b\))".
   */
  protected String toPdfString( String str, int objectNumber )
  {
    String out = "(";
    if( pdfCompressionLevel > 0 && encryptor != null )
    {
      byte[] chars = str.getBytes();
      encryptor.prepareKey( objectNumber );
      encryptor.encrypt( chars, chars );
      String outStr = bytesToHex( chars );
      out = "<" + outStr + ">";
    } else
    {
      StringBuffer outStr = new StringBuffer();
      outStr.append( '(' );
      for( int i = 0; i < str.length(); i++ )
      {
        char ch = str.charAt( i );
        if( ch == '(' || ch == ')' || ch == '\\' )
        {
          outStr.append( '\\' );
        }
        outStr.append( ch );
      }
      outStr.append( ')' );
      out = outStr.toString();
    }
    return out;
  }
  
  
  /**
   * Formats documentIdBytes as lowercase hex with two digits per byte (0x0a gives "0a") and
   * returns the same hex string twice inside brackets, the two-element shape of a PDF file
   * identifier.
   */
  protected String documentId()
  {
    StringBuffer outStr = new StringBuffer();
    for( int i = 0; i < documentIdBytes.length; i++ )
    {
      String str = Integer.toHexString( 0xff & documentIdBytes[i] );
      if( str.length() == 1 )
      {
        str = "0" + str;
      }
      outStr.append( str );
    }
    return "[" + "<" + outStr.toString() + ">" + "<" + outStr.toString() + ">" + "]";
  }

  
  /**
   * Object number plus byte offset of one indirect object. As an inner class it draws numbers from
   * the enclosing writer's objectCounter, so all objects of one writer share a single sequence.
   */
  public class PdfObject {
    protected int offset = 0;
    public int number = 0;

    /**
     * Starts with offset 0, so updateOffset must run before this object is written for its
     * recorded position to be right.
     */
    public PdfObject( String content ) {
      offset = 0;
      number = ++objectCounter;
    }

    public PdfObject() {
      offset = currentOffset;
      number = ++objectCounter;
    }
    
    /**
     * Must be called while the stream position is at the object's first byte, before its header
     * text is written; a later call would record a position inside or past the object.
     */
    public final void updateOffset() {
      offset = currentOffset;
    }
  }
  
  
  /**
   * A named script rendered as a PDF JavaScript action dictionary.
   */
  public class JavaScriptAction {
    private String name;
    private String script;

    public JavaScriptAction( String scriptName, String jsCode ) {
      name = scriptName;
      script = jsCode;
    }

    /**
     * Upper-cases the stored name on every call, so "init" yields "INIT"; the name must not be
     * null.
     */
    public String getName() {
      return name.toUpperCase();
    }

    public String getScript() {
      return script;
    }

    /**
     * The script goes through toPdfString, so it is hex-encrypted with objectNumber's key when
     * encryption applies and escaped as a literal string otherwise.
     */
    public String toJsObject( int objectNumber ) {
      return "<</JS" + toPdfString( script, objectNumber ) + "\n/S/JavaScript>>";
    }
    
    /**
     * Produces one key/value line for a name dictionary, for example "/INIT
     * <</JS(...)\n/S/JavaScript>>" followed by a newline.
     */
    public String toEntry( int objectNumber ) {
      return "/" + getName() + " " + toJsObject( objectNumber ) + "\n";
    }
    
  }

  
  /**
   * Grabs every pixel of the whole image (-1 width and height) as default-RGB ARGB ints, blocking
   * until done. Both an incomplete grab and an interrupt become the same IOException, so callers
   * handle a single failure type.
   */
  public static final PixelGrabber grabPixels( Image image) throws IOException
  {
    PixelGrabber pixelReader = new PixelGrabber( image, 0, 0, -1, -1, true );
    try
    {
      if( !pixelReader.grabPixels() )
      {
        throw new IOException( "can not extract pixels!" );
      }
    } catch( InterruptedException ex )
    {
      throw new IOException( "can not extract pixels!" );
    }
    return pixelReader;
  }
  
  
  /**
   * Writes each pixel as six hex digits of red, green and blue with alpha dropped: pixel
   * 0x80FF8000 gives "ff8000". A line break follows every 17th pixel (after i = 16, 33, ...), so
   * lines hold 102 digits, and ">" closes the data as the ASCIIHexDecode end marker.
   */
  public final static StringBuffer toHexPixels( PixelGrabber pixelReader ) throws IOException
  {
    StringBuffer out = new StringBuffer();
    int length = pixelReader.getHeight() * pixelReader.getWidth();
    int pixels[] = (int[]) pixelReader.getPixels();
    for( int i = 0; i < length; i++ )
    {
      out.append( byteToHex( (byte) ( ( pixels[i] >> 16 ) & 0xff ) ) );
      out.append( byteToHex( (byte) ( ( pixels[i] >> 8 ) & 0xff ) ) );
      out.append( byteToHex( (byte) ( pixels[i] & 0xff ) ) );
      if( i % 17 == 16 )
      {
        out.append( "\n" );
      }
    }
    out.append( ">" );
    return out;
  }

  
  /**
   * Packs pixels as three bytes each in red, green, blue order with alpha dropped; a 2×2 image
   * gives 12 bytes. The grabber must hold int pixels, as grabPixels produces.
   */
  public final static byte[] toRgbBytes( PixelGrabber pixelReader ) throws IOException
  {
    int length = pixelReader.getHeight() * pixelReader.getWidth();
    byte[] out = new byte[ length * 3 ];
    int pixels[] = (int[]) pixelReader.getPixels();
    for( int i = 0; i < length; i++ )
    {
      out[i * 3] = (byte) ( ( pixels[i] >> 16 ) & 0xff );
      out[i * 3 + 1] = (byte) ( ( pixels[i] >> 8 ) & 0xff );
      out[i * 3 + 2] = (byte) ( pixels[i] & 0xff );
    }
    return out;
  }

  
  /**
   * Builds a one-bit-per-pixel mask in hex: 1 for a pixel whose alpha byte is nonzero, 0 for a
   * fully transparent one, most significant bit first. Each row ends on a byte boundary, so a row
   * of 10 pixels takes two bytes, the second holding two bits and six zero pad bits. Returns null
   * when no pixel is fully transparent.
   */
  public final static StringBuffer toBitmaskHex( PixelGrabber pixelReader ) throws IOException
  {
    StringBuffer out = new StringBuffer();
    int length = pixelReader.getHeight() * pixelReader.getWidth();
    int pixels[] = (int[]) pixelReader.getPixels();
    boolean isOpaque = true;
    byte lastOut = 0;
    int line = pixelReader.getWidth();
    // lastLine is the column within the current row; it goes back to 0 each time it reaches the
    // row width.
    for( int i = 0, lastLine = 0, lastCorner = 0; i < length; i++, lastLine++ )
    {
      if( lastLine % line == 0 )
      {
        lastLine = 0;
      }
      // After the arithmetic shift only an alpha byte of 0 gives 0; alpha 255 gives -1, so opaque
      // pixels are never counted as transparent.
      int transparent = ( pixels[ i ] >> 24 == 0 ) ? 1 : 0;
      int bit = 1;
      if( transparent != 0 )  // fully transparent pixel
      {
        isOpaque = false;
        bit = 0;
      }
      // Bit position within the current byte: column 0 lands on 0x80, column 7 on 0x01, column 8
      // on 0x80 of the next byte.
      int shift = 7 - ( lastLine % 8 );
      int lastBit = bit << shift;
      lastOut = (byte) ( ( lastOut | lastBit  ) & 0xff );
      // The byte is emitted when it is full or the row ends, and the reset keeps one row's bits
      // from spilling into the next row's first byte.
      if( shift == 0 || (lastLine % line) == line - 1 )
      {
        out.append( byteToHex( lastOut ) );
        lastOut = (byte) 0;
      }
      // A newline after every 256 pixels bounds the line length; the hex decoder ignores
      // whitespace.
      if( i % 256 == 255 )
      {
        out.append( "\n" );
      }
    }
    if( isOpaque )
    {
      return null;
    }
    out.append( ">" );
    return out;
  }
  
  
  /**
   * Returns the alpha mask samples for an image of the given ColorModel transparency type, or null
   * for OPAQUE. Without a mask alpha (maskAlpha < 0) a BITMASK image gets the one-bit mask from
   * toBitmaskHex; otherwise every pixel becomes one 8-bit sample as two hex digits, with a line
   * break after each row and ">" at the end.
   */
  public final static StringBuffer toAlphaHex( PixelGrabber pixelReader, int type, int maskAlpha ) throws IOException
  {
    if( type == ColorModel.OPAQUE )
    {
      return null;
    }
    if( maskAlpha < 0  &&  type != ColorModel.TRANSLUCENT )
    {
      return toBitmaskHex( pixelReader );
    }
    
    StringBuffer out = new StringBuffer();
    int length = pixelReader.getHeight() * pixelReader.getWidth();
    int pixels[] = (int[]) pixelReader.getPixels();
    int line = pixelReader.getWidth();
    if ( type == ColorModel.TRANSLUCENT )
    {
      for( int i = 0; i < length; i++ )
      {
        // maskAlpha is a percentage that scales each alpha: alpha 200 with maskAlpha 50 gives 200
        // * 50 / 100 = 100.
        int alpha = pixels[ i ] >> 24 & 0xff;    // gets the alpha component
        if ( maskAlpha >= 0 )
        {
          alpha = ( 0xff & alpha *  maskAlpha / 100 );
        }
        byte lastOut = (byte) alpha;
        out.append( byteToHex( lastOut ) );
        if( i % line == line - 1 )
        {
          out.append( "\n" );
        }
      }
    } else  // SIMPLE_MASK
    {
      // Reached for non-translucent images with maskAlpha >= 0, since the negative case went to
      // toBitmaskHex; opaque pixels become 255 * maskAlpha / 100 and fully transparent ones stay
      // 0.
      for( int i=0; i < length; i++ )
      {
        int alpha = pixels[ i ] >> 24 & 0xff;    // gets the alpha component
        alpha = ( 0xff & alpha *  maskAlpha / 100 );
        byte lastOut = (byte) alpha;
        out.append( byteToHex( lastOut ) );
        if( i % line == line - 1 )
        {
          out.append( "\n" );
        }
      }
    }
    out.append( ">" );
    return out;
  }
  
  
  /**
   * A colour tiling pattern that repeats a named image XObject. Its object is allocated on
   * construction and written once the image and optional mask object numbers are known.
   */
  protected class TilingPattern
  {
    protected String name;
    protected String imageName;
    public int x, y, width, height;
    protected String label;
    protected PdfObject objectRef = null;
    
    public TilingPattern( String patternName, String imgName, int xp, int yp, int wd, int hg, String pageLabel )
    {
      name = patternName;
      imageName = imgName;
      x = xp;
      y = yp;
      width = wd;
      height = hg;
      label = pageLabel;
      objectRef = newObject();
    }
    
    /**
     * The content stream scales the unit image to width × height times scale and draws it. The
     * pattern matrix only translates: this.x 10, this.y 20, height 30, scale 1 and offsets x 0, y
     * 800 place the tile at 10, 800 - 50 = 750. XStep and YStep equal the scaled tile size, so
     * copies touch without gaps.
     */
    public final void writePattern( int imageObjectNumber, int maskObjectNumber, int x, int y, double scale )  throws IOException
    {
      StringBuffer content = new StringBuffer();
      content.append( "q\n" )
             .append( formatNumber( width * scale ) ).append( " 0 0 " )
             .append( formatNumber( height * scale ) ).append( " " ).append( 0 ).append( " " ).append( 0 ).append( " cm\n" )
             .append( imageName ).append( " Do\nQ\n" );
     
     StringBuffer buf = new StringBuffer();
     buf.append( objectHeader( objectRef.number ).toString() );
     // Recorded before any part of this object reaches the stream, so the offset is the start of
     // its header.
     objectRef.updateOffset();
     buf.append( "/PatternType 1 /TilingType 1 /PaintType 1 /Matrix [1 0 0 1 " )
        .append( formatNumber( this.x * scale + x ) ).append( " " )
        .append( formatNumber( - ( this.y + this.height ) * scale + y ) )
        .append( "] /Resources << /XObject <<" )
        .append( imageName ).append( " " ).append( imageObjectNumber ).append( " 0 R " );
     // The mask joins the pattern's resources under the image name plus "Mask" only when a mask
     // object exists.
     if( maskObjectNumber > 0 )
     {
       buf.append( imageName ).append( "Mask " ).append( maskObjectNumber ).append( " 0 R " );
     }
     buf.append( ">>>> " )
        .append( "/BBox [0 0 " ).append( width ).append( " " ).append( this.height ).append( "] " )
        .append( "/XStep " ).append( formatNumber( this.width * scale ) ).append( " " )
        .append( "/YStep " ).append( formatNumber( this.height * scale ) )
        .append( " /Length " ).append( content.length() ).append( "\n>>\nstream\n" );
     // With encryption the dictionary is written and flushed first so the encrypted content
     // follows it directly; the key is this pattern's object number.
     if( encryptor != null )
     {
       write( buf.toString() );
       flush();
       buf.setLength( 0 );
       byte[] data = content.toString().getBytes();
       encryptor.prepareKey( objectRef.number );
       encryptor.encrypt( data, data );
       writeBytes( data, 0, content.length() );
     } else
     {
       buf.append( content.toString() );
     }
     buf.append( "\nendstream\nendobj\n" );
     write( buf.toString() );
    }
   }

  
  /**
   * Must be set before header/footer building and before FileAttachment.writeParams, which both
   * read the cache.
   */
  public void setDataCache(ResourceCache dataCache) {
    this.dataCache = dataCache;
  }

  
  /**
   * Classifies the grabbed pixels: OPAQUE when every alpha is 255, BITMASK when all non-opaque
   * pixels are fully transparent, TRANSLUCENT when any alpha lies between 1 and 254. One alpha-0
   * pixel among opaque ones gives BITMASK; a single alpha of 128 anywhere gives TRANSLUCENT. An
   * image with no pixels counts as OPAQUE.
   */
  public static final int colorType( PixelGrabber pixelReader )
  {
    int length = pixelReader.getHeight() * pixelReader.getWidth();
    int pixels[] = (int[]) pixelReader.getPixels();
    int transparent = 0;
    int semitrans = 0;
    for( int i = 0; i < length; i++ )
    {
      int alpha = pixels[ i ] >> 24;             // gets the alpha component
      alpha = ( 0xff & alpha );
      if( alpha == 0 )          // transparent pixel
      {
        transparent++;
      } else if( alpha != 255 )   // semi-transparent pixel
      {
        semitrans++;
      }
    }
    if( 0 == transparent + semitrans )
    {
      return ColorModel.OPAQUE;
    }
    if( 0 == semitrans )
    {
      return ColorModel.BITMASK;
    }
    return ColorModel.TRANSLUCENT;
  }


  /**
   * Producer text for document metadata; a subclass can override it.
   */
  protected String getProducer()
  {
    return "MELVATRO. HTML to PDF Converter for Java (3115fx3)";
  }


  /**
   * Pads 0–9 with a leading zero: 7 gives "07" and 12 gives "12"; values of 100 or more pass
   * through unchanged.
   */
  private static String twoDigits( int value )
  {
    return value < 10 ? "0" + value : "" + value;
  }


  /**
   * Returns the document date in the PDF "D:" form or, with xmpFormat, the XMP form. An override
   * comes first from a system property, then from properties, under a separate key for each form;
   * only when neither is set is the date built from the shared calendar. The system property read
   * sits in a try because it can throw under a security manager, and a failure just falls through.
   */
  protected String formatDate( Properties properties, boolean xmpFormat )
  {
    if( calendar == null )
    {
      calendar = new GregorianCalendar();
    }
    GregorianCalendar cal = calendar;
    if( xmpFormat )
    {
      try
      {
        String date = System.getProperty( "melvatro.document.xmp.date" );
        if( date != null )
        {
          return date;
        }
      } catch( Throwable ex ) { }
      if( properties != null )
      {
        String date = properties.getProperty( "melvatro.document.xmp.date" );
        if( date != null )
        {
          return date;
        }
      }
    } else
    {
      try
      {
        String date = System.getProperty( "melvatro.document.date" );
        if( date != null )
        {
          return date;
        }
      } catch( Throwable ex ) { }
      if( properties != null )
      {
        String date = properties.getProperty( "melvatro.document.date" );
        if( date != null )
        {
          return date;
        }
      }
    }
    // The offset is the raw zone offset plus any daylight saving offset. For +05:30 the
    // offset is 19800000 ms, which gives 5 hours and 330 % 60 = 30 minutes, printed as "+05'30'"
    // in the PDF form and "+05:30" in the XMP form. An offset of 0 prints "Z". For -03:30 both
    // quotients are negative and Math.abs restores 3 and 30.
    int zoneOffset = cal.get( GregorianCalendar.ZONE_OFFSET ) + cal.get( GregorianCalendar.DST_OFFSET );
    int month = cal.get( GregorianCalendar.MONTH ) + 1;
    int day = cal.get( GregorianCalendar.DAY_OF_MONTH );
    int hour = cal.get( GregorianCalendar.HOUR_OF_DAY );
    int minute = cal.get( GregorianCalendar.MINUTE );
    int second = cal.get( GregorianCalendar.SECOND );
    String result;
    if( xmpFormat )
    {
      // XMP form: year-month-day, a 'T', then hours:minutes:seconds, followed by the zone suffix.
      String date = cal.get( GregorianCalendar.YEAR ) + "-" + twoDigits( month ) + "-" + twoDigits( day ) +
        "T" + twoDigits( hour ) + ":" + twoDigits( minute ) + ":" + twoDigits( second );
      int zoneHours = Math.abs( zoneOffset / 3600000 );
      int zoneMinutes = Math.abs( zoneOffset / 60000 % 60 );
      result = date + ( zoneOffset < 0 ? "-" : zoneOffset > 0 ? "+" : "Z" ) +
        ( zoneOffset == 0 ? "" : twoDigits( zoneHours ) + ":" + twoDigits( zoneMinutes ) );
    } else
    {
      // PDF form: "D:" then the year and two digits each for month, day, hour, minute and second,
      // with no separators.
      String date = "D:" + cal.get( GregorianCalendar.YEAR ) + twoDigits( month ) + twoDigits( day ) +
        twoDigits( hour ) + twoDigits( minute ) + twoDigits( second );
      int zoneHours = Math.abs( zoneOffset / 3600000 );
      int zoneMinutes = Math.abs( zoneOffset / 60000 % 60 );
      result = date + ( zoneOffset < 0 ? "-" : zoneOffset > 0 ? "+" : "Z" ) +
        ( zoneOffset == 0 ? "" : twoDigits( zoneHours ) + "'" + twoDigits( zoneMinutes ) + "'" );
    }
    return result;
  }


  /**
   * Formats with at most five fraction digits and no trailing zeros or grouping: 2.0 gives "2",
   * 1.25 gives "1.25", 0.123456 gives "0.12346". DecimalFormat follows the default locale, so a
   * comma decimal separator or a Unicode minus sign is mapped back to the plain characters PDF
   * syntax requires.
   */
  protected String formatNumber( double value )
  {
    return new DecimalFormat( "###.#####" ).format( value ).replace( ',', '.' ).replace( '\u2212', '-' );
  }
  

  /**
   * A link annotation over rect that points either at a named destination in this document or at a
   * URI.
   */
  protected class LinkAnnotation
  {
    protected String linkName = null;
    protected String target = null;
    protected URL base = null;
    protected int pageNumber = -1;
    protected Rectangle rect = null;
    protected PdfObject object = null;
    
    public LinkAnnotation( String name, String dest, URL hyperBase, int pageNumber, Rectangle rect)
    {
      object = newObject();
      linkName = name;
      this.pageNumber = pageNumber;
      this.rect = rect;
      target = dest;
      this.base = hyperBase;
    }
    
    
    /**
     * Writes the annotation without a border. A "#name" target becomes a GoTo action when
     * findDestination resolves it; any other target, including an anchor that does not resolve,
     * becomes a URI action. The Rect spans (x, y) to (x + width, y - height), so rect.y is the top
     * edge in page coordinates.
     */
    public void writeLink()
    {
      StringBuffer buf = new StringBuffer();
      buf.append( objectHeader( object.number ).toString() );
      object.updateOffset();
      buf.append( "/Border [0 0 0]\n" );
      buf.append( "/Subtype /Link\n" );
      // PDF/A output sets the print flag (4) and leaves out the /C colour; other output gets a
      // blue link colour instead.
      if ( pdfa )
      {
        buf.append( "/F 4\n" );
      }
      if ( !pdfa )
      {
        buf.append( "/C [0 0 1]\n" );
      }
      boolean wasDestinationSet = false;
      // resolving page anchors
      if ( target.startsWith( "#" ) && target.length() > 1 && destinations != null )
      {
        String anchor = target.substring( 1 );
        int destinationNumber = findDestination( anchor );
        if ( destinationNumber > 0 )
        {
          buf.append( "/A <<\n" );
          buf.append( "\t/D " );
          buf.append( destinationNumber + "" );
          buf.append( " 0 R" ).append( "\n\t/S /GoTo\n>>\n" );
          wasDestinationSet = true;
        }
      }
      
      if ( !wasDestinationSet )
      {
        byte[] data = null;
        String finalTarget = target;
        // Only http and https bases resolve relative targets; a base such as file: leaves the
        // target as given, and a malformed combination keeps the original text.
        if (base != null)
        {
          String baseStr = base.toString().toLowerCase();
          if (baseStr.startsWith("http:") || baseStr.startsWith("https:"))
          {
            try
            {
              URL resolvedUrl = new URL( base, target );
              finalTarget = resolvedUrl.toString();
            } catch( MalformedURLException e )
            {
              finalTarget = target;
            }
          }
        }
        
        boolean isContentNonAsciiUrl = false;
        try
        {
          // Detects targets whose platform-default bytes, read back as ISO-8859-1, do not
          // reproduce the string, which happens when a character encodes to several bytes; such
          // targets are written as hex of the default bytes instead of a literal.
          if (finalTarget != null && !new String(finalTarget.getBytes(), "ISO8859_1").equals(finalTarget))
          {
            isContentNonAsciiUrl = true;
          }  
        } catch( UnsupportedEncodingException e ) { }        
        
        // Encrypted targets are always written as hex, keyed by this annotation's object number.
        if ( encryptor != null )
        {
          data = finalTarget.getBytes();
          encryptor.prepareKey( object.number );
          encryptor.encrypt( data, data );
        } else if (isContentNonAsciiUrl)
        {
          data = finalTarget.getBytes();
        }
        buf.append( "/A <<\n\t/S /URI\n" );
        if ( data != null )
        {
          buf.append( "\t/URI <" );
          buf.append( bytesToHex( data ) );
          buf.append( ">\n" );
        } else
        {
          // For a literal URI the buffered text is written and flushed before the escaped target
          // goes out directly; buf then restarts so only the closing parenthesis follows.
          buf.append( "\t/URI (" );
          write(buf.toString());
          flush();
          write( escapeString(finalTarget) );
          buf = new StringBuffer();
          buf.append( ")\n" );
        }
        buf.append( ">>\n" );
      }
      buf.append( "/Rect [ " ).append( rect.getX() ).append( " " ).append( rect.getY() )
         .append( " " ).append( rect.getX() + rect.getWidth() ).append( " " )
         .append( rect.getY() - rect.getHeight() ).append( " ]\n" );
      buf.append( objectTrailer() );
      write( buf.toString() );
    }
   }

  
  /**
   * Per-page state: geometry, margins, header/footer marks, the content buffer for header/footer
   * drawing, and the sets of images, patterns, attachments and form fields the page uses. A normal
   * instance registers itself in pages; an overlay instance attaches to an already registered page
   * and shares its font map and image set.
   */
  protected class PageInfo
  {
    /**
     * Zero-based page index taken from pageCounter at registration.
     */
    protected int pageIndex = 0;
    protected int objectNumber = -1;
    protected PdfObject pageObject;
    /**
     * Object number of the header/footer stream; stays -1 until writeHeaderFooter writes non-empty
     * content.
     */
    protected int headerFooterObject = -1;
    /**
     * Object numbers, as decimal strings, of content attached to this page; only registered pages
     * have this list, so overlays find their target by testing it for null.
     */
    protected List pageRefs;
    protected List annotRefs;
    protected HashMap fontsByName = new HashMap();
    protected Type1Font font;
    protected int footerHeight = 0;
    protected int floatHeight = 0;
    protected int headerHeight = 0;
    protected boolean floatAreaFull = false;
    protected int pageWidth;
    protected int pageHeight;
    protected Insets margins;
    protected Insets pageMargins;
    protected int bodyHeight;
    protected int referenceWidth;
    protected float scaleFactor;
    protected PD4PageMark headerMark;
    protected PD4PageMark footerMark;
    /**
     * Registered page an overlay instance attached to; addPattern forwards patterns there.
     */
    protected PageInfo sourcePage;
    protected StringBuffer content = new StringBuffer();
    protected HashSet images = new HashSet();
    protected HashSet patterns = new HashSet();
    protected HashSet attachments = new HashSet();
    protected HashSet formFields;
    /**
     * When set, replaces the computed page number in every ${page} and $[page] substitution.
     */
    protected Integer pageNumberOverride;
    
    /**
     * bodyHeight is the printable height in unscaled units: height 842, top and bottom margins of
     * 36 and scale 0.5 give (842 - 72) / 0.5 = 1540, with the subtraction floored at 1 first. A
     * page that is not a copy takes the next pageIndex, joins pages and gets an empty pageRefs
     * list; more than 500000 registered pages raise an exception that stops a runaway layout loop.
     */
    public PageInfo( int width, int height, int initialHeight, Insets originalInsets, Insets insets,
      int referenceWidth, float scale, boolean pageCopy ) throws Exception {
      pageWidth = width;
      pageHeight = height;
      this.referenceWidth = referenceWidth;
      scaleFactor = scale;
      margins = insets;
      pageMargins = originalInsets;
      bodyHeight = (int) ( Math.max( 1, pageHeight - pageMargins.top - pageMargins.bottom ) / scaleFactor );
      if ( !pageCopy )
      {
         pageRefs = new ArrayList();
         pageIndex = pageCounter++;
         pages.add( this );
         if ( pages.size() > 500000 ) {
           throw new Exception( "Too many pages. Infinite loop?" );
         }
      }
    }

    /**
     * Finds the registered page with index pageIndx that has a pageRefs list, records objectRef on
     * it as a background or content reference, and copies its size, margins and body height while
     * sharing its font map and image set, so images added here are also seen by that page. When no
     * page matches, this instance keeps its defaults and nothing is recorded.
     */
    public PageInfo( int pageIndx, int objectRef, boolean background )
    {
      for ( Iterator iter = pages.iterator(); iter.hasNext(); )
      {
        Object pg = iter.next();
        if ( !( pg instanceof PageInfo ) )
        {
          continue;
        }
        PageInfo pageInfo = (PageInfo) pg;
        if ( pageInfo.pageIndex == pageIndx && pageInfo.getPageRefs() != null ) {
          pageInfo.addRef( objectRef, background );
          fontsByName = pageInfo.fontsByName;
          images = pageInfo.images;
          pageWidth = pageInfo.pageWidth;
          pageHeight = pageInfo.pageHeight;
          margins = pageInfo.pageMargins;
          bodyHeight = pageInfo.bodyHeight;
          sourcePage = pageInfo;
          break;
        }
      }
    }

    /**
     * References are stored as decimal strings. Background references go to a list created on
     * first use; all others go to pageRefs, which is non-null only for registered pages.
     */
    private void addRef( int ref, boolean background )
    {
      if ( background )
      {
        if ( annotRefs == null )
        {
          annotRefs = new ArrayList();
        }
        annotRefs.add( ref + "" );
      } else
      {
        pageRefs.add( ref + "" );
      }
    }

    public int getHeaderFooterObject() {
      return headerFooterObject;
    }

    public List getPageRefs() {
      return pageRefs;
    }

    public List getAnnotRefs() {
      return annotRefs;
    }

    /**
     * Builds the header/footer stream for this page and writes it as a stream object of its own,
     * keeping the returned object number. When the build yields nothing, no object is written and
     * headerFooterObject stays unchanged.
     */
    public void writeHeaderFooter( int width, int pageHeight, Insets insets, String title ) throws IOException
    {
      StringBuffer source =
        buildHeaderFooter( headerMark, footerMark, width, pageHeight, insets, title );
      if ( source.length() == 0 )
      {
        return;
      }
      if ( diags != null ) {        
        diags.append( source.toString().trim() );
        diags.append( "\n----------------------\n" );
      }
      byte[] data = source.toString().getBytes();
      headerFooterObject = PD4PdfBase.this.writeStreamObject( data, -1 );
    }

    /**
     * Produces the content-stream text for the plain-text header and footer of this page. Nothing
     * is drawn unless the header or the footer has no HTML template for this page and a
     * pagesToSkip of at most pageIndex; otherwise the buffer comes back empty. Drawing runs
     * through useFont, setColor and drawText with currentPage set to the registered page of the
     * same index, and everything sits between q and Q so the clip and matrix do not leak into the
     * page.
     */
    public final StringBuffer buildHeaderFooter(
      PD4PageMark header,
      PD4PageMark footer,
      int width,
      int height,
      Insets insets,
      String title )
    {
      // content is replaced rather than appended to, so each call starts a fresh stream.
      content = new StringBuffer();
      if ( !( header != null && header.getHtmlTemplate( pageIndex ) == null && header.getPagesToSkip() <= pageIndex
        || footer != null && footer.getHtmlTemplate( pageIndex ) == null && footer.getPagesToSkip() <= pageIndex ) ) {
        return content;
      }
      for ( Iterator iter = pages.iterator(); iter.hasNext(); )
      {
        Object pg = iter.next();
        if ( !( pg instanceof PageInfo ) )
        {
          continue;
        }
        PageInfo pageInfo = (PageInfo) pg;
        if ( pageInfo.pageIndex == pageIndex ) {
          currentPage = pageInfo;
          break;
        }
      }
      int headerAreaHeight = 0;
      if ( header != null &&
           ( header.getTitleTemplate( pageIndex + 1 ) != null ||
           header.getPageNumberTemplate( pageIndex + 1 ) != null ) )
      {
        headerAreaHeight = header.getAreaHeight();
      }
      int footerAreaHeight = 0;
      if ( footer != null &&
           ( footer.getTitleTemplate( pageIndex + 1 ) != null ||
           footer.getPageNumberTemplate( pageIndex + 1 ) != null ) )
      {
        footerAreaHeight = footer.getAreaHeight();
      }
      
      // The clip covers the body area extended by the header height above and the footer height
      // below. Example: height 842, top and bottom insets of 36, a header area of 20 and a footer
      // area of 15 give a clip starting at y 21 with height 805, so it reaches 826.
      int hgt = height - insets.top - insets.bottom + headerAreaHeight + footerAreaHeight;
      StringBuffer matrix = new StringBuffer();
      matrix.append( "q\n" ).append( insets.left ).append( " " )
               .append( insets.bottom - footerAreaHeight ).append( " " )
               .append( width - insets.left - insets.right ).append( " " ).
               append( hgt ).append( " re W n\n" );
      // modifyCTM
      matrix.append( "% modifyCTM for Header/Footer\n" );
      // Flips the y axis and moves the origin to the left margin at the top of the header area, so
      // the text positions below count downward from there.
      matrix.append( 1 ).append( " 0 0 " ).append( -1 ).append( " " )
              .append( insets.left ).append( " " ).append( height - insets.top + headerAreaHeight ).append( " cm\n" );
      content.append( matrix.toString() );
      streamInitialized = true;
      int availWidth = width - insets.right - insets.left;
      if ( header != null && header.getPagesToSkip() <= pageIndex )
      {
        Font font = header.getFont( pageIndex + 1 );
        // Sample text for getFontMetrics, so the metrics returned cover the characters the header
        // may draw.
        String headerText = header.getPageNumberTemplate( pageIndex + 1 ) + header.getTitleTemplate( pageIndex + 1 ) + title;
        org.wellarel.font.FontFace fontMetrics = dataCache.getFontMetrics( new String[]{ font.getName() }, font.getStyle(), font.getSize(), true, headerText );
        useFont(fontMetrics);
        setColor( header.getColor(), true );
        // Baseline two units above the font size, measured down from the top of the header area.
        int top = font.getSize() - 2;
        int pageNumberWidth = 0;
        String pageNumber = header.getPageNumberTemplate( pageIndex + 1 );
        if ( pageNumber != null )
        {
          int left = 1;
          // ${total} is the last printed page number: 10 registered pages with an initial number
          // of 1 give 10, with 5 give 14. ${page} is pageIndex plus the initial number, so index 2
          // with initial 1 shows 3 unless pageNumberOverride is set. The $[...] forms receive the
          // same values.
          pageNumber = PdfStreamWriter.substitute( pageNumber, "${total}", "" + ( pageCounter + header.getInitialPageNumber() - 1 ) );
          String ps = null;
          if ( pageNumberOverride == null )
          {
            ps = PdfStreamWriter.substitute( pageNumber, "${page}", "" + ( pageIndex + header.getInitialPageNumber() ) );
          } else
          {
            ps = PdfStreamWriter.substitute( pageNumber, "${page}", pageNumberOverride.toString() );
          }
          ps = PdfStreamWriter.substitute( ps, "$[total]", "" + ( pageCounter + header.getInitialPageNumber() - 1 ) );
          if ( pageNumberOverride == null )
          {
            ps = PdfStreamWriter.substitute( ps, "$[page]", "" + ( pageIndex + header.getInitialPageNumber() ) );
          } else
          {
            ps = PdfStreamWriter.substitute( ps, "$[page]", pageNumberOverride.toString() );
          }
          // Width is measured on the line with the most characters, so multi-line text is aligned
          // by that line.
          pageNumberWidth = fontMetrics.stringWidth( longestLine( ps ) );
          switch ( header.getPageNumberAlignment() )
          {
            case PD4PageMark.LEFT_ALIGN:
              left = 1;
              break;
            // Centering a 40-wide number in availWidth 500 puts it at 250 - 20 = 230; right
            // alignment puts it at 500 - 40 - 2 = 458.
            case PD4PageMark.CENTER_ALIGN:
              left = availWidth / 2 - pageNumberWidth / 2;
              break;
            case PD4PageMark.RIGHT_ALIGN:
              left = availWidth - pageNumberWidth - 2;
              break;
          }
          if ( ps != null && ps.length() > 0 )
          {
            // Reordering happens after measuring, so width and alignment are computed on the
            // logical text.
            ps = new org.wellarel.html.doc.bidi.BidiText( ps, textDirection() ).reorder();
          }
          drawText( left, top, ps, true );
        }
        String titleText = header.getTitleTemplate( pageIndex + 1 );
        if ( titleText != null )
        {
          int left = 1;
          setColor( header.getColor(), true );
          titleText = PdfStreamWriter.substitute( titleText, "${total}", "" + ( pageCounter + header.getInitialPageNumber() - 1 ) );
          titleText = PdfStreamWriter.substitute( titleText, "${title}", title );
          if ( pageNumberOverride == null )
          {
            titleText = PdfStreamWriter.substitute( titleText, "${page}", "" + ( pageIndex + header.getInitialPageNumber() ) );
          } else
          {
            titleText = PdfStreamWriter.substitute( titleText, "${page}", pageNumberOverride.toString() );
          }
          titleText = PdfStreamWriter.substitute( titleText, "$[total]", "" + ( pageCounter + header.getInitialPageNumber() - 1 ) );
          titleText = PdfStreamWriter.substitute( titleText, "$[title]", title );
          if ( pageNumberOverride == null )
          {
            titleText = PdfStreamWriter.substitute( titleText, "$[page]", "" + ( pageIndex + header.getInitialPageNumber() ) );
          } else
          {
            titleText = PdfStreamWriter.substitute( titleText, "$[page]", pageNumberOverride.toString() );
          }
          int titleWidth = fontMetrics.stringWidth( longestLine( titleText ) );
          
          // A single-line title that would overlap page numbers on both sides is shortened: each
          // pass cuts the last four characters and appends "...", a net loss of one. "Quarterly
          // Report" (16 characters) becomes "Quarterly Re..." (15), and so on until it fits within
          // availWidth - 2 × pageNumberWidth or drops below 4 characters. Multi-line titles are
          // left whole.
          int multinextIndex = titleText.indexOf( "\n" );
          if ( multinextIndex < 0 )
           {
            while ( titleWidth > availWidth - pageNumberWidth * 2 && titleText.length() >= 4 )
            {
              multinextIndex = titleText.length() - 4;
              titleText = titleText.substring( 0, multinextIndex ) + "...";
              titleWidth = fontMetrics.stringWidth( titleText );
            }
          }
          switch ( header.getTitleAlignment() )
          {
            case PD4PageMark.LEFT_ALIGN:
              left = 1;
              break;
            case PD4PageMark.CENTER_ALIGN:
              left = availWidth / 2 - titleWidth / 2;
              break;
            case PD4PageMark.RIGHT_ALIGN:
              left = availWidth - titleWidth - 2;
              break;
          }
          if ( titleText != null && titleText.length() > 0 )
          {
            titleText = new org.wellarel.html.doc.bidi.BidiText( titleText, textDirection() ).reorder();
          }
          drawText( left, top, titleText, true );
        }
      }
      if ( footer != null && footer.getPagesToSkip() <= pageIndex )
      {
        Font font = footer.getFont( pageIndex + 1 );
        String footerText = footer.getPageNumberTemplate( pageIndex + 1 ) + footer.getTitleTemplate( pageIndex + 1 ) + title;
        org.wellarel.font.FontFace fontMetrics = dataCache.getFontMetrics( new String[]{ font.getName() }, font.getStyle(), font.getSize(), true, footerText );
        useFont( fontMetrics );
        setColor( footer.getColor(), true );

        // Footer baseline: the body height plus the header area, then one font size further down,
        // measured from the same flipped origin as the header.
        int top = height - insets.top - insets.bottom + headerAreaHeight + font.getSize();
        int pageNumberWidth = 0;
        String pageNumber = footer.getPageNumberTemplate( pageIndex + 1 );
        if ( pageNumber != null )
        {
          int left = 1;
          // The footer uses the same substitutions, alignment and shortening as the header, with
          // its own initial page number, font and colour.
          pageNumber = PdfStreamWriter.substitute( pageNumber, "${total}", "" + ( pageCounter + footer.getInitialPageNumber() - 1 ) );
          if ( pageNumberOverride == null )
          {
            pageNumber = PdfStreamWriter.substitute( pageNumber, "${page}", "" + ( pageIndex + footer.getInitialPageNumber() ) );
          } else
          {
            pageNumber = PdfStreamWriter.substitute( pageNumber, "${page}", pageNumberOverride.toString() );
          }
          pageNumber = PdfStreamWriter.substitute( pageNumber, "$[total]", "" + ( pageCounter	+ footer.getInitialPageNumber() - 1 ) );
          if ( pageNumberOverride == null )
          {
            pageNumber = PdfStreamWriter.substitute( pageNumber, "$[page]", "" + ( pageIndex + footer.getInitialPageNumber() ) );
          } else
          {
            pageNumber = PdfStreamWriter.substitute( pageNumber, "$[page]", pageNumberOverride.toString() );
          }
          pageNumberWidth = fontMetrics.stringWidth( longestLine( pageNumber ) );
          switch ( footer.getPageNumberAlignment() )
          {
            case PD4PageMark.LEFT_ALIGN:
              left = 1;
              break;
            case PD4PageMark.CENTER_ALIGN:
              left = availWidth / 2 - pageNumberWidth / 2;
              break;
            case PD4PageMark.RIGHT_ALIGN:
              left = availWidth - pageNumberWidth - 2;
              break;
          }
          if ( pageNumber != null && pageNumber.length() > 0 )
          {
            pageNumber = new org.wellarel.html.doc.bidi.BidiText(pageNumber, textDirection()).reorder();
          }
          drawText( left, top, pageNumber, true );
        }
        String titleText = footer.getTitleTemplate( pageIndex + 1 );
        if ( titleText != null )
        {
          int left = 1;
          setColor( footer.getColor(), true );
          titleText = PdfStreamWriter.substitute( titleText, "${total}", "" + ( pageCounter + footer.getInitialPageNumber() - 1 ) );
          titleText = PdfStreamWriter.substitute( titleText, "${title}", title );
          if ( pageNumberOverride == null )
          {
            titleText = PdfStreamWriter.substitute( titleText, "${page}", "" + ( pageIndex + footer.getInitialPageNumber() ) );
          } else
          {
            titleText = PdfStreamWriter.substitute( titleText, "${page}", pageNumberOverride.toString() );
          }
          titleText = PdfStreamWriter.substitute( titleText, "$[total]", "" + ( pageCounter + footer.getInitialPageNumber() - 1 ) );
          titleText = PdfStreamWriter.substitute( titleText, "$[title]", title );
          if ( pageNumberOverride == null )
          {
            titleText = PdfStreamWriter.substitute( titleText, "$[page]", "" + ( pageIndex + footer.getInitialPageNumber() ) );
          } else
          {
            titleText = PdfStreamWriter.substitute( titleText, "$[page]", pageNumberOverride.toString() );
          }
          int titleWidth = fontMetrics.stringWidth( longestLine( titleText ) );
          int multiLineFlag = titleText.indexOf( "\n" );
          if ( multiLineFlag < 0 )   // single line: shorten to fit
          {
            while ( titleWidth > availWidth - pageNumberWidth * 2 && titleText.length() >= 4 )
            {
              multiLineFlag = titleText.length() - 4;
              titleText = titleText.substring( 0, multiLineFlag ) + "...";
              titleWidth = fontMetrics.stringWidth( titleText );
            }
          }
          switch ( footer.getTitleAlignment() )
          {
            case PD4PageMark.LEFT_ALIGN:
              left = 1;
              break;
            case PD4PageMark.CENTER_ALIGN:
              left = availWidth / 2 - titleWidth / 2;
              break;
            case PD4PageMark.RIGHT_ALIGN:
              left = availWidth - titleWidth - 2;
              break;
          }
          if ( titleText != null && titleText.length() > 0 )
          {
            titleText = new org.wellarel.html.doc.bidi.BidiText( titleText, textDirection() ).reorder();
          }
          drawText( left, top, titleText, true );
        }
      }
      // Restores the graphics state saved by the opening q; streamInitialized goes back to false
      // once the stream text is complete.
      content.append( "Q\n" );
      streamInitialized = false;
      return content;
    }

    /**
     * Returns the line with the most characters, the first one on ties; empty text or text of only
     * newlines gives "".
     */
    private String longestLine( String text )
    {
      String res = new String();
      for ( StringTokenizer t = new StringTokenizer( text, "\n" ); t.hasMoreTokens(); )
      {
        String s = t.nextToken();
        if ( s.length() > res.length() )
        {
          res = s;
        }
      }
      return res;
    }

    public final void setObjectNumber( int objectNumber )
    {
      this.objectNumber = objectNumber;
    }

    public final void setPageObject( PdfObject object )
    {
      pageObject = object;
    }

    /**
     * Records the font under its PostScript name in the font map, which an overlay shares with its
     * registered page, and makes it the current font.
     */
    protected final void setFont( String postScriptName, Type1Font ttfont )
    {
      fontsByName.put( postScriptName, ttfont );
      font = ttfont;
    }

    /**
     * The image set may be the registered page's own set when this is an overlay. Each add method
     * raises the flag to mark that the page picked up a resource.
     */
    public final void addImage( ImageEntry ientry )
    {
      images.add( ientry );
      setFlag( true );
    }

    /**
     * Also forwarded to the registered source page, so the pattern ends up among that page's
     * resources too.
     */
    public final void addPattern( TilingPattern pattern )
    {
      if( sourcePage != null )
      {
        sourcePage.addPattern( pattern );
      }
      patterns.add( pattern );
      setFlag( true );
    }

    public final void addFormField( FormField formField )
    {
      if( formFields == null )
      {
        formFields = new HashSet();
      }      
      formFields.add( formField );
      setFlag( true );
    }

    public final void addAttachment( FileAttachment attach )
    {
      attachments.add( attach );
      setFlag( true );
    }
    
    /**
     * Set to true by each add method; only setFlag clears it.
     */
    private boolean flag;
    public void setFlag(boolean flagIn){
    	flag=flagIn;
    }
    
    public boolean getFlag(){
    	return flag;
    }
    
  }
  
  
  /**
   * An image resource: an AWT Image converted by pixel grabbing (first constructor), or
   * pre-encoded bytes with a known size (second constructor). imageRef and smaskRef hold the
   * object numbers of the image and its mask and are -1 until assigned.
   */
  protected class ImageEntry
  {
    /**
     * Deflate level for pixel and alpha data; at 8 the hex paths are taken only for very short
     * data.
     */
    private int compressionLevel = 8;
    protected String name;
    public Image image;
    public String key;
    public boolean fixedColorSpace = false;
    private ImageObserver observer;
    protected int imageRef = -1;         // image object reference
    protected int smaskRef = -1;        // mask object reference
    public int width;
    public int height;
    public byte[] data = null;
    public byte[] rawData = null;
    /**
     * Mask alpha as a percentage applied on top of the image's own alpha; -1 means none.
     */
    private int maskType = -1;          // mask alpha
    private boolean released = false;

    public boolean isReleased()
    {
      return released;
    }

    /**
     * After release the entry keeps its name and object numbers, so references to it stay valid
     * while its image and byte data can be collected.
     */
    public void release()
    {
      released = true;
      image = null;
      data = null;
      rawData = null;
    }

    public ImageEntry( String name, Image image, String code, String key, Color pageColor,
      ImageObserver observer, int maskAlpha )
    {
      this.key = key;
      this.name = name;
      this.image = image;
      this.observer = observer;
      this.maskType = maskAlpha;
    }

    /**
     * fixedCS marks a colour space that writeStream must leave untouched under encryption.
     */
    public ImageEntry( String name, byte[] data, byte[] rawData, String code, String key, int w, int h, boolean fixedCS )
    {
      this.name = name;
      this.width = w;
      this.height = h;
      this.data = data;
      this.rawData = rawData;
      this.key = key;
      this.fixedColorSpace = fixedCS;
    }
    
    /**
     * Add image to the buffer.
     * @param objectNumber number of the image object, used for encryption
     * @param reader pre-loaded image pixels, can be null
     */
    public final void writeImage( int objectNumber, PixelGrabber reader,
      boolean interpolate )
    {
      // Only the dictionary and the stream are written here, ending at endstream; no object header
      // or endobj is produced. The size is polled every 10 ms until the image reports a height,
      // with no time limit.
      int height = image.getHeight( observer );
      int width = image.getWidth( observer );
      while ( height < 0 )
      {
         height = image.getHeight( observer );
         width = image.getWidth( observer );
         try
         {
            Thread.sleep( 10 );
         }
         catch ( InterruptedException e )
         {
         }
      }
      // map on RGB device color space or ICC matched
      StringBuffer buf = new StringBuffer();
      buf.append( "<<\n" )
         .append( "/Width " ).append( width ).append( "\n" )
         .append( "/Height " ).append( height ).append( "\n" );
      // A mask reference is added while smaskRef is set: a soft mask (/SMask) for a mask alpha or
      // translucent pixels, a stencil (/Mask) for on/off transparency. loadImage resets smaskRef
      // to -1 whenever it writes no mask, so it must run before this method.
      if ( reader != null && smaskRef > 0 )
      {
        if ( maskType >= 0 || colorType( reader ) == ColorModel.TRANSLUCENT )
        {
          buf.append( "/SMask " ).append( smaskRef ).append( " 0 R\n" );
        } else
        {
          buf.append( "/Mask " ).append( smaskRef ).append( " 0 R\n" );
        }
      }
      IccProfileEntry ipe;
      // An ICC profile registered for this image's key gives an ICCBased colour space pointing at
      // the shared profile object; otherwise DeviceRGB is used.
      if ( image2ColorProfileMap != null &&
           ( ipe = (IccProfileEntry) image2ColorProfileMap.get( key ) ) != null )
      {
        buf.append( "/ColorSpace [/ICCBased " ).append( ipe.objectRef.number )
           .append( " 0 R]\n" );
      } else
      {
        buf.append( "/ColorSpace /DeviceRGB\n" );
      }
      buf.append( "/BitsPerComponent 8\n" ).append( "/Subtype /Image\n" )
         .append( "/Type /XObject\n" );
	    if (interpolate)
      {
        buf.append( "/Interpolate true\n" );
      }
      try
      {
        byte[] buffer = null;
        // Without pre-grabbed pixels the image is grabbed here and the same mask choice is made
        // from the fresh pixels.
        if ( reader == null )
        {
          try
          {
            reader = grabPixels( image );
            if ( smaskRef > 0 )
            {
              if ( maskType >= 0 || colorType( reader ) == ColorModel.TRANSLUCENT )
              {
                buf.append( "/SMask " ).append( smaskRef ).append( " 0 R\n" );
              } else
              {
                buf.append( "/Mask " ).append( smaskRef ).append( " 0 R\n" );
              }
            }
            buffer = toRgbBytes( reader );
          } catch ( IOException ex )
          {
            // put small dummy image
            buf = new StringBuffer();
            // After a failed grab the dictionary is rebuilt from scratch for a 5×5 image of one
            // uniform colour, so the object stays well formed; no mask entry is kept.
            buf.append( "<<\n" )
               .append( "/Width 5\n" )
               .append( "/Height 5\n" )
               .append( "/ColorSpace /DeviceRGB\n" )
               .append( "/BitsPerComponent 8\n" )
               .append( "/Subtype /Image\n" )
               .append( "/Type /XObject\n" );
            buffer = new byte[5 * 5 * 3];
            for( int i = 0; i < buffer.length; i++ )
            {
              buffer[i] = (byte) 0xf9;
            }
          }
        } else
        {
          buffer = toRgbBytes( reader );
        }
        // The dictionary so far goes out before the filter and length are known; the remaining
        // entries follow from a fresh buffer.
        write( buf.toString() );
        flush();
        buf = new StringBuffer();
        // With level 8, Flate is used for anything over 20 bytes, which means images of more than
        // six pixels; a 2×3 image (18 bytes) takes the hex path. The output array is 40 bytes
        // larger than the input to leave room for data that does not shrink, and deflate is called
        // once.
        if ( compressionLevel > 0 && buffer.length > 20 )
        {
          Deflater compressor = new Deflater( compressionLevel );
          byte[] data = new byte[buffer.length + 40];
          compressor.setInput( buffer );
          compressor.finish();
          int len = compressor.deflate( data );
          compressor.end();
          buf.append( "/Filter /FlateDecode\n" ).append( "/Length " )
             .append( len ).append( "\n" ).append( ">>\n" ).append( "stream\n" );
          write( buf.toString() );
          flush();
          if( encryptor != null )
          {
            // The object number used for the encryption key arrives as objectNumber.
            encryptor.prepareKey( objectNumber );
            encryptor.encrypt( data, data );
          }
          writeBytes( data, 0, len );
          write( "\nendstream\n" );
        } else
        {
          // pad short streams to at least 17 characters
          StringBuffer data = toHexPixels( reader );
          // A 1×1 image yields 6 digits plus ">", 7 characters, so a newline and nine spaces bring
          // it to 17; /Length is taken after padding.
          if( data.length() < 17 )
          {
            data.append( "\n                ".substring( 0, 17 - data.length() ) );
          }
          buf.append( "/Filter /ASCIIHexDecode\n" ).append( "/Length " )
             .append( data.length() ).append( "\n" ).append( ">>\n" )
             .append( "stream\n" );
          write( buf.toString() );
          flush();
          byte[] out = data.toString().getBytes();
          if( encryptor != null )
          {
            encryptor.prepareKey( objectNumber );
            encryptor.encrypt( out, out );
          }
          writeBytes( out, 0, out.length );
          write( "\nendstream\n" );
        }
      } catch ( IOException ex )
      {
        // On an IOException from the helpers, the pending buffer is still written and the stack
        // trace goes to standard error.
        write( buf.toString() );
        flush();
        buf = new StringBuffer();
        ex.printStackTrace( System.err );
      }
    }

    /**
     * Grabs the pixels and writes the mask object's dictionary and stream, returning the grabber
     * so writeImage can reuse the pixels. It returns null when grabbing fails, and for opaque
     * images without a mask alpha writes only an "(opaque)" marker; in both cases smaskRef becomes
     * -1 so writeImage adds no mask reference. A data: image that has not reported its size, or a
     * failed load, becomes a transparent 1×1 image.
     */
    public final PixelGrabber loadImage( int objectNumber )
    {
      int h = image.getHeight( observer );
      int w = image.getWidth( observer );
      while ( h < 0 )
      {
        h = image.getHeight( observer );
        w = image.getWidth( observer );
        // An image with a data: key that has not yet reported its size is replaced by a 1×1 fully
        // transparent ARGB image instead of being waited for. The length test guarantees the five
        // characters that substring needs.
        // An image whose loading failed is replaced the same way.
        if ( key != null && key.length() > 4 && key.substring(0,5).toLowerCase().equals( "data:" )
          || ( java.awt.Toolkit.getDefaultToolkit().checkImage( image, -1, -1, observer ) & ImageObserver.ERROR ) != 0 )
        {
           h = 1;
           w = 1;
           image = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
           break;
        }
        try
        {
          Thread.sleep( 10 );
        } catch ( InterruptedException e )
        {
        }
      }

      PixelGrabber pixelReader = null;
      try
      {
        pixelReader = grabPixels( image );
      } catch ( IOException ex )
      {
        write( "(image reading aborted or errored)\n" );
        flush();
        smaskRef = -1;
        ex.printStackTrace( System.err );
        return null;
      }
      // The transparency class decides the form of the mask written below.
      int isTransparent = colorType( pixelReader );
      StringBuffer buf = new StringBuffer();
      // Outside PDF/A, a mask alpha yields an 8-bit DeviceGray soft mask with the plain [0 1]
      // decode.
      if ( !pdfa && maskType >= 0 )
      {
        buf.append( "<<\n" )
           .append( "/BitsPerComponent 8\n" )
           .append( "/ImageMask false\n" )
           .append( "/ColorSpace /DeviceGray\n" )
           .append( "/Decode [0 1]\n" )
           .append( "/Subtype /Image\n" )
           .append( "/Type /XObject\n" );
      } else if ( isTransparent == ColorModel.TRANSLUCENT )
      {
        // Translucent pixels give an 8-bit gray soft mask of their alpha values.
        buf.append( "<<\n" )
           .append( "/BitsPerComponent 8\n" )
           .append( "/ColorSpace /DeviceGray\n" )
           .append( "/Subtype /Image\n" )
           .append( "/Type /XObject\n" );
      } else
      {
        // Otherwise a 1-bit stencil; Decode [1 0] makes 1 bits paint, and toBitmaskHex sets 1 for
        // the non-transparent pixels.
        buf.append( "<<\n" )
           .append( "/BitsPerComponent 1\n" )
           .append( "/ImageMask true\n" )
           .append( "/Decode [1 0]\n" )
           .append( "/Subtype /Image\n" )
           .append( "/Type /XObject\n" );
      }

      // Stays true in this method, so alpha data is compressed whenever it is long enough.
      boolean compressAlpha = true;
      StringBuffer alphaOut = null;
      try
      {
        alphaOut = toAlphaHex( pixelReader, isTransparent, maskType );
        if ( alphaOut == null )
        {
          // An opaque image with a mask alpha gets a single gray sample holding maskType (a
          // percentage) scaled to 255, used as a 1×1 mask over the whole image; 50 gives 127.
          if ( maskType >= 0 )
          {
            alphaOut = new StringBuffer( PdfStreamWriter.byteToHex( (byte) ( 0xff & 255 * maskType / 100 ) ) );
            buf.append( "/Width 1\n" );
            buf.append( "/Height 1\n" );
          } else
          {
            write( "(opaque)\n" );
            flush();
            smaskRef = -1;
            return pixelReader;
          }
        } else
        {
          buf.append( "/Width " ).append( w ).append( "\n" );
          buf.append( "/Height " ).append( h ).append( "\n" );
        }

        // Same padding to 17 characters as the hex path of writeImage.
        if ( alphaOut.length() < 17 )
        {
          alphaOut.append( "\n                ".substring( 0, 17 - alphaOut.length() ) );
        }
        // Hex text longer than 56 characters is deflated as text, so the filter chain lists
        // FlateDecode first and ASCIIHexDecode second: a reader inflates, then decodes the hex.
        // The output array is the size of the hex text and deflate runs once.
        if ( alphaOut.length() > 56 && compressionLevel > 0 && compressAlpha )
        {
          buf.append( "/Filter [ /FlateDecode /ASCIIHexDecode ]\n" );
          byte[] chars = alphaOut.toString().getBytes();
          Deflater compressor = new Deflater( compressionLevel );
          byte[] data = new byte[chars.length];
          compressor.setInput( chars );
          compressor.finish();
          int len = compressor.deflate( data );
          compressor.end();
          buf.append( "/Length " ).append( len ).append( "\n" ).append( ">>\n" ).append( "stream\n" );
          write( buf.toString() );
          flush();
          if( encryptor != null )
          {
            encryptor.prepareKey( objectNumber );
            encryptor.encrypt( data, data );
          }
          writeBytes( data, 0, len );
          write( "\nendstream\n" );
        } else
        {
          buf.append( "/Filter /ASCIIHexDecode\n" )
             .append( "/Length " ).append( alphaOut.length() ).append( "\n" )
             .append( ">>\n" ).append( "stream\n" );
          write( buf.toString() );
          flush();
          byte[] out = alphaOut.toString().getBytes();
          if( encryptor != null )
          {
            encryptor.prepareKey( objectNumber );
            encryptor.encrypt( out, out );
          }
          writeBytes( out, 0, out.length );
          write( "\nendstream\n" );
        }
      } catch ( IOException ex )
      {
        write( "(image reading aborted or errored)\n" );
        flush();
        smaskRef = -1;
        ex.printStackTrace( System.err );
      }
      return pixelReader;
    }

    /**
     * Passes the JPEG bytes through unchanged under DCTDecode. JpegInfo's component count chooses
     * the colour space: 4 gives CMYK, 1 gives gray, anything else RGB.
     */
    public final void writeJpeg( int objectNumber, boolean interpolate ) throws IOException
    {
      JpegInfo jpegInfo = new JpegInfo( data );
      boolean cmyk = jpegInfo.componentCount == 4;
      boolean gray = jpegInfo.componentCount == 1;
      StringBuffer buf = new StringBuffer();
      buf.append( "<<\n" )
         .append( "/Width " ).append( width ).append( "\n" )
         .append( "/Height " ).append( height ).append( "\n" )
         .append( "/BitsPerComponent 8\n" )
         .append( "/Subtype /Image\n" )
         .append( "/Filter /DCTDecode\n" )
         .append( "/Type /XObject\n" );
      if ( cmyk )
      {
        buf.append( "/ColorSpace /DeviceCMYK\n" );
        // A CMYK JPEG with the Adobe marker gets a Decode array mapping each of the four
        // components from 1 down to 0, inverting them.
        if ( jpegInfo.hasAdobeMarker )
        {
          buf.append( "/Decode [1.0 0.0 1.0 0.0 1.0 0.0 1.0 0.0]\n" );
        }
      } else if ( gray )
      {
        buf.append( "/ColorSpace /DeviceGray\n" );
      } else
      {
        buf.append( "/ColorSpace /DeviceRGB\n" );
      }
      if ( interpolate )
      {
        buf.append( "/Interpolate true\n" );
      }
      buf.append( "/Length " ).append( data.length ).append( "\n" ).append(
        ">>\n" ).append( "stream\n" );
      write( buf.toString() );
      flush();
      // Encryption writes into a separate array keyed by this image's object number, so data keeps
      // the plain JPEG bytes.
      if ( encryptor != null && compressionLevel > 0 )
      {
        byte[] encrypted = new byte[ data.length ];
        encryptor.prepareKey( objectNumber );
        encryptor.encrypt( data, encrypted );
        writeBytes( encrypted, 0, data.length );
      }
      else
      {
        writeBytes( data, 0, data.length );
      }
      write( "\nendstream\n" );
    }
    
    /**
     * Writes a pre-encoded image: rawData holds the dictionary entries placed between << and >>,
     * and data the stream bytes. As with writeImage, no object header or endobj is produced.
     */
    public final void writeStream( int objectNumber ) throws IOException
    {
      write( "<<\n" );
      flush();
      // A hex string inside a /ColorSpace array in rawData (the palette of an indexed colour
      // space) is decoded, encrypted and written back in place as hex of the same length, two
      // digits per byte, so "<1a2b>" holds two bytes. An odd trailing digit is left untouched.
      // Because rawData is changed in place, a second call would encrypt those bytes again.
      if ( encryptor != null && compressionLevel > 0 && !fixedColorSpace )
      {
        String str = new String( rawData );
        int pos = str.indexOf( "/ColorSpace " );
        int beg = -1;
        int end = -1;
        if ( pos >= 0 && str.startsWith( "[", pos + 12 ) &&
             (beg = str.indexOf("<", pos )+1) > 0 && beg < str.indexOf( "]", pos ) &&
             ( end = str.indexOf( ">", beg ) ) > 0 )
        {
          byte[] chars = new byte[ end - beg ];
          System.arraycopy( rawData, beg, chars, 0, chars.length );
          byte[] hexData = new byte[ chars.length ];
          for ( int i = 0; i < chars.length / 2; i++)
          {
            byte [] n = { chars[ i * 2], chars[ i * 2 + 1] };
            String hex = new String( n );
            hexData[ i ] = (byte) Integer.parseInt( hex, 16 );
          }
          encryptor.prepareKey( objectNumber );
          encryptor.encrypt( hexData, hexData );
          for ( int i = 0 ; i < chars.length / 2; i++ )
          {
            String out = Integer.toHexString(0xff & hexData[ i ]);
            if ( out.length() == 1 )
            {
              rawData[ beg + i * 2 ] = (byte) '0';
              rawData[ beg + i * 2 + 1] = (byte) out.charAt( 0 );
            } else
            {
              rawData[ beg + i * 2 ] = (byte) out.charAt( 0 );
              rawData[ beg + i * 2 + 1] = (byte) out.charAt( 1 );
            }
          }
        }
      }
      writeBytes( rawData, 0, rawData.length );
      write( ">>\nstream\n" );
      flush();
      // The stream bytes are encrypted into a copy, so unlike rawData they stay unencrypted in
      // this entry.
      if ( encryptor != null && compressionLevel > 0 )
      {
        byte[] encrypted = new byte[ data.length ];
        encryptor.prepareKey( objectNumber );
        encryptor.encrypt( data, encrypted );
        writeBytes( encrypted, 0, data.length );
      }
      else
      {
        writeBytes( data, 0, data.length );
      }
      write( "\nendstream\n" );
    }


  }


  /**
   * Ties an image key to an ICC profile object, sharing one profile object among all images whose
   * profiles are equal.
   */
  protected class IccProfileEntry
  {
    public ICC_Profile profile;
    protected PdfObject objectRef = null;

    /**
     * The first entry creates image2ColorProfileMap. When an equal profile is already registered,
     * the key is mapped to that existing entry and this instance keeps a null profile and
     * objectRef, so only entries reached through the map are to be written.
     */
    public IccProfileEntry( ICC_Profile profile, String imageKey )
    {
      if ( image2ColorProfileMap != null )
      {
        boolean found = false;
        for ( Iterator iter = image2ColorProfileMap.values().iterator(); iter.hasNext(); )
        {
          IccProfileEntry entry = (IccProfileEntry) iter.next();
          if ( entry.profile.equals( profile ) )
          {
            // reuse the already registered profile object
            image2ColorProfileMap.put( imageKey, entry );
            found = true;
            break;
          }
        }
        if ( !found )
        {
          objectRef = newObject();
          this.profile = profile;
          image2ColorProfileMap.put( imageKey, this );
        }
        return;
      }
      image2ColorProfileMap = new HashMap();
      objectRef = newObject();
      this.profile = profile;
      image2ColorProfileMap.put( imageKey, this );
    }

    /**
     * Writes the ICC stream with /N set to the component count and an /Alternate device space for
     * 1, 3 or 4 components; other counts get no alternate.
     */
    public void writeProfile() throws IOException
    {
      StringBuffer buf = new StringBuffer();
      buf.append( objectHeader( objectRef.number ).toString() );
      objectRef.updateOffset();
      int components = profile.getNumComponents();
      switch ( components )
      {
        case 1:
          buf.append( "/Alternate /DeviceGray\n" );
          break;
        case 3:
          buf.append( "/Alternate /DeviceRGB\n" );
          break;
        case 4:
          buf.append( "/Alternate /DeviceCMYK\n" );
          break;
        default:
          break;
      }
      buf.append( "/N " + components + "\n" );
      byte[] data = profile.getData();
      // The deflate output array has the size of the raw profile and deflate is called once; the
      // result is encrypted with the profile object's key when an encryptor is set.
      if ( pdfCompressionLevel > 0 )
      {
        Deflater compressor = new Deflater( pdfCompressionLevel );
        byte[] out = new byte[ data.length ];
        compressor.setInput( data );
        compressor.finish();
        int len = compressor.deflate( out );
        compressor.end();
        buf.append( "/Filter /FlateDecode\n" ).append( "/Length " ).append( len ).append( "\n" )
           .append( ">>\n" ).append( "stream\n" );
        write( buf.toString() );
        flush();
        if ( encryptor != null )
        {
          encryptor.prepareKey( objectRef.number );
          encryptor.encrypt( out, out );
        }
        writeBytes( out, 0, len );
        write( "\nendstream\nendobj\n" );
      } else
      {
        write( buf.toString() );
        write( "/Length " + data.length + "\n>>\nstream\n" );
        flush();
        writeBytes( data, 0, data.length );
        write( "\nendstream\nendobj\n" );
      }
    }
  }


  /**
   * A named explicit destination written as an object of its own, so links, outlines and the names
   * tree can refer to it by object number.
   */
  protected class Destination
  {
    protected String name = null;
    protected int pageIndex = -1;
    protected int yPos = -1;
    protected PdfObject object = null;
    protected boolean xyzMode = true;

    public Destination( String name, int pageIndex, int yPos )
    {
      object = newObject();
      this.name = name;
      this.pageIndex = pageIndex;
      this.yPos = yPos;
    }

    /**
     * Writes [page 0 R /XYZ 0 y 0], which keeps the zoom and scrolls to left 0 and top y, or [page
     * 0 R /FitH y]. pageIndex is one-based here, as pageObjectNumber expects, and an unregistered
     * page gives -1 as the page reference.
     */
    public void writeDestination()
    {
      object.updateOffset();
      write( object.number + " 0 obj\n" );
      StringBuffer buf = new StringBuffer();
      buf.append( "[" ).append( pageObjectNumber( pageIndex ) ).append( " 0 R" );
      if ( xyzMode )
      {
        buf.append( "/XYZ 0 " ).append( yPos ).append( " 0" );
      } else
      {
        buf.append( "/FitH " ).append( yPos );
      }
      buf.append( "]" );
      buf.append( "\nendobj\n" );
      write( buf.toString() );
    }

    /**
     * Writes one pair of a names array: the name as a text string, encrypted with objectNumber's
     * key when applicable, then a reference to this destination's object.
     */
    public void writeName( int objectNumber )
    {
      write( "\n\t" );
      write( toPdfText( name, objectNumber, true ) );
      write( " " );
      write( "" + object.number );
      write( " 0 R " );
    }
  }

  
  /**
   * An outline item: generated from a heading, a placeholder for a missing intermediate level, or
   * a copy of an item parsed from an imported document. prev and next hold sibling object numbers
   * and are -1 when absent; level counts from 1 at the top.
   */
  protected class Outline
  {
    protected String title = null;
    protected String destName = null;
    protected int key = -1;
    protected int pageIndex = -1;
    protected int yPos = -1;
    protected int prev = -1;
    protected int next = -1;
    protected PdfObject object = null;;
    protected boolean placeholder = false;
    protected int level = -1;
    protected Outline parent = null;
    protected List children = null;
    /** Proxy to the pre-parsed object. */
    protected ParsedPages.PdfDictionary imported;

    protected boolean xyzMode = true;

    public Outline( String destName, String title, int key, int pageIndex,
      int yPos, int level )
    {
      object = newObject();
      this.title = title;
      this.key = key;
      this.pageIndex = pageIndex;
      this.yPos = yPos;
      this.level = level;
      this.destName = destName;
    }

    /**
     * Placeholder with an empty title at the same page position as the item that needed it.
     */
    public Outline( int pageIndex, int yPos, int level ) {
      object = newObject( "" );
      this.pageIndex = pageIndex;
      this.yPos = yPos;
      this.level = level;
      title = "";
      placeholder = true;
    }


    /**
     * Stores this object's number in the parsed dictionary so other imported items can refer to
     * it.
     */
    public Outline( ParsedPages.PdfDictionary ipe )
    {
      object = newObject( "" );
      imported = ipe;
      imported.objectNumber = object.number;
    }


    /**
     * Debug text, for example "outline [Intro] level: 2 (generated) [#12; next: 14]".
     */
    public String toString()
    {
      String str = "outline [" + ( ( title != null ) ? title : "" ) + "] " +
        "level: " + level + ( imported == null ? " (generated)" : " (imported)" ) +
        " [#" + object.number;
      if ( next > 0 ) str += "; next: " + next;
      if ( prev > 0 ) str += "; prev: " + prev;
      return str + "]";
    }


    /**
     * Returns the item that should parent a new item at targetLevel, walking down from level 1 and
     * taking the last item of each level along the current path; a missing level is filled with a
     * placeholder at this item's page and y position. With only a level-1 item A and targetLevel
     * 3, level 1 finds A, A has no children, so a placeholder is created, added to outlines and to
     * A, and returned. For targetLevel 1 or less the loop does not run and null comes back.
     */
    public Outline findOrCreate( int targetLevel )
    {
      Outline target = null;
      for ( int currentLevel = 1; currentLevel < targetLevel; currentLevel++ )
      {
        Outline current = null;
        Iterator li = null;
        if ( target == null )
        {
          li = outlines.iterator();
        } else if ( target.children != null )
        {
          li = target.children.iterator();
        }
        while ( li != null && li.hasNext() )
        {
          Outline ot = (Outline) li.next();
          if ( ot.level == currentLevel )
          {
            current = ot;
          }
        }
        if ( current == null )
        {
          current = new Outline( pageIndex, yPos, currentLevel );
          // A new placeholder joins the outlines list and adopts every parentless item one level
          // deeper there, so earlier orphans hang below it.
          outlines.add( current );
          for ( Iterator li2 = outlines.iterator(); li2.hasNext(); )
          {
            Outline o = (Outline) li2.next();
            if ( o.level == currentLevel + 1 && o.parent == null )
            {
              current.addChild( o );
            }
          }
          if ( target != null )
          {
            target.addChild( current );
          }
        }
        target = current;
      }
      return target;
    }


    /**
     * Appends child and links siblings by object number: the previous last child's next and the
     * new child's prev. The first child gets no sibling links.
     */
    public void addChild( Outline child )
    {
      if ( children == null )
      {
        children = new ArrayList();
      } else
      {
        Outline lastChild = (Outline) children.get( children.size() - 1 );
        lastChild.next = child.object.number;
        child.prev = lastChild.object.number;
      }
      child.parent = this;
      children.add( child );
    }


    /**
     * Writes this item and, before it, all of its children recursively. currentParents, indexed by
     * level up to 5, marks which levels are kept: unmarked levels below this item are skipped by
     * descending into first children, and the item takes over the children found there.
     */
    public void writeOutline( int parentNumber, boolean[] currentParents )
    {
      StringBuffer buf = new StringBuffer();
      // An imported item is written once; its dictionary is copied with /Parent re-pointed to this
      // writer's parent, and /Prev and /Next replaced when new sibling links exist.
      if ( imported != null )
      {
        if ( imported.written )
        {
          return;
        }
        imported.objectNumber = object.number;
        buf.append( object.number + " 0 obj\n" );
        object.updateOffset();
        String str = "<<\n";
        for ( Iterator iter = imported.entries.keySet().iterator(); iter.hasNext(); )
        {
          Object key = iter.next();
          if ( "/Parent".equals( key ) )
          {
            if ( parent != null )
            {
              str += key.toString() + " " + parent.object.number + " 0 R\n";
            } else
            {
              str += key.toString() + " " + parentNumber + " 0 R\n";
            }
          } else if ( "/Prev".equals( key ) && prev > 0 )
          {
            // skip it, should be re-written
          } else if ( "/Next".equals( key ) && next > 0 )
          {
            // skip it, should be re-written
          } else
          {
            Object link = imported.entries.get( key );
            if ( link instanceof ParsedPages.PdfString )
            {
              ParsedPages.PdfString ist = (ParsedPages.PdfString)link;
              // Strings are re-encoded for this object, so when encrypted they carry the new
              // object's key.
              str += key.toString() + " " + toPdfText( ist.getValue(), object.number, true ) + "\n";
            } else
            {
              str += key.toString() + " " + link.toString() + "\n";
            }
          }
        }
        if ( prev > 0 )
        {
          str += "/Prev " + prev + " 0 R\n";
        }
        if ( next > 0 )
        {
          str += "/Next " + next + " 0 R\n";
        }
        buf.append( str + ">>" );
        buf.append( "\nendobj\n" );
        write( buf.toString() );
        imported.written = true;
        return;
      }

      buf.append( objectHeader( object.number ).toString() );
      // skip levels that are not marked in currentParents
      Outline start = this;
      int nextLevel = level + 1;
      // For a level-1 item with currentParents[2] false and currentParents[3] true, the loop moves
      // to the first level-2 child and stops, so this item writes that child's level-3 children as
      // its own.
      while ( nextLevel < 6 && !currentParents[ nextLevel ]
        && start.children != null )
      {
        start = (Outline) start.children.get( 0 );
        nextLevel++;
      }

      if ( start != this )
      {
        children = start.children;
        if ( children != null )
        {
          for ( Iterator iter = children.iterator(); iter.hasNext(); )
          {
            Outline child = (Outline) iter.next();
            child.parent = this;
          }
        }
      }
      if ( children != null )
      {
        int firstId = -1;
        int lastId = -1;
        for ( Iterator iter = children.iterator(); iter.hasNext(); )
        {
          Outline child = (Outline) iter.next();
          // Children reach the stream before this object, which is why its offset is recorded only
          // after the loop.
          child.writeOutline( object.number, currentParents );
          if ( firstId < 0 )
          {
            firstId = child.object.number;
          }
          lastId = child.object.number;
        }
        // A negative count marks the item closed, with that many direct children.
        buf.append( "/Count " ).append( -children.size() ).append( "\n" );
        buf.append( "/First " ).append( firstId ).append( " 0 R\n" );
        buf.append( "/Last " ).append( lastId ).append( " 0 R\n" );
      }
      object.updateOffset();
      if ( prev > 0 )
      {
        buf.append( "/Prev " ).append( prev ).append( " 0 R\n" );
      }
      // A named destination is referenced only if it resolves; otherwise /Dest is left out.
      // Without a name an explicit destination array is written, with the one-based page index
      // pageObjectNumber expects.
      if ( destName != null )
      {
        int seq = findDestination(destName);
        if( seq > 0)
        {
          buf.append( "/Dest " ).append( seq + "" ).append( " 0 R\n" );
        }
      } else
      {
        buf.append( "/Dest [" ).append( pageObjectNumber( pageIndex ) ).append( " 0 R" );
        if ( xyzMode )
        {
          buf.append( "/XYZ 0 " ).append( yPos ).append( " 0" );
        } else
        {
          buf.append( "/FitH " ).append( yPos );
        }
        buf.append( "]\n" );
      }
      buf.append( "/Parent " ).append( parentNumber ).append( " 0 R\n" );
      buf.append( "/Title " );
      write( buf.toString() );
      // The title is written on its own so toPdfText can encode and encrypt it for this object.
      write( toPdfText( title, object.number, true ) );
      write( "\n" );
      StringBuffer tailBuf = new StringBuffer();
      if ( next > 0 ) tailBuf.append( "/Next " ).append( next ).append( " 0 R\n" );
      tailBuf.append( objectTrailer() );
      write( tailBuf.toString() );
    }

  }

  
  /**
   * An extended graphics state that sets stroke and fill opacity to the same value.
   */
  protected class GraphicsState
  {
    protected String name = null;
    protected int pageNumber = -1;
    protected int alpha = -1;
    protected PdfObject object = null;;

    /**
     * A null name gets a generated one from extStatesCounter: /GState0, /GState1 and so on.
     */
    public GraphicsState( String name, int pageNumberValue, int alphaValue ) {
      object = newObject();
      if ( name == null )
      {
        this.name = "/GState" + extStatesCounter++;
      } else
      {
        this.name = name;
      }
      pageNumber = pageNumberValue;
      this.alpha = alphaValue;
    }

    public String getName() {
      return name;
    }

    public int getAlpha() {
      return alpha;
    }

    public int getPageNumber() {
      return pageNumber;
    }

    public int getObjectNumber() {
      return object.number;
    }

    /**
     * Alpha on a 0–255 scale becomes a fraction: 128 gives 0.50196 and 255 gives 1.
     */
    public void writeGState() {
      object.updateOffset();
      write( object.number + " 0 obj\n" );
      StringBuffer buf = new StringBuffer();
      buf.append( "<< /CA " ).append( formatNumber( this.alpha / 255f ) )
         .append( "/ca " ).append( formatNumber( this.alpha / 255f ) )
         .append( ">>" );
      buf.append( "\nendobj\n" );
      write( buf.toString() );
    }
  }

  
  /**
   * An interactive form field: a radio group parent with option kids, or a widget annotation for
   * text, password, checkbox, push button, reset, list, select or signature fields.
   */
  protected class FormField
  {
    protected String name;
    protected int pageRef = -1;
    protected int fieldType = 0;
    protected Rectangle bounds;
    protected String value;
    protected PdfObject object = null;;
    protected List options;
    protected boolean multiSelect;
    protected int firstVisible;
    protected boolean checked;
    protected boolean readOnly;
    protected List kids;
    protected FormField parent;

    /**
     * Radio groups do not take value here; their value comes from the first checked kid in
     * addChild. A null name is replaced by the hash code in decimal.
     */
    public FormField(
      String name,
      int contentRef,
      int fieldType,
      String value,
      Rectangle bounds,
      boolean checked,
      List options,
      boolean multiSelect,
      boolean readOnly,
      int firstVisible)
    {
      object = newObject();
      this.name = name;
      this.pageRef = contentRef;
      this.bounds = bounds;
      this.fieldType = fieldType;
      this.options = options;
      this.multiSelect = multiSelect;
      this.firstVisible = firstVisible;
      this.checked = checked;
      this.readOnly = readOnly;
      if ( fieldType != PD4PdfBase.RADIO_TYPE )
      {
        this.value = value;
      }
      if ( this.name == null )
      {
        this.name = hashCode() + "";
      }
    }

    /**
     * Adds a radio option kid sharing this field's page, options and flags. value must not be
     * null; spaces and slashes become underscores because it is written as a PDF name, so "Yes
     * please" becomes /Yes_please. The first checked kid sets the group's value when the group has
     * none.
     */
    public FormField addChild( String name, String value, Rectangle rect, boolean checked )
    {
      if ( kids == null )
      {
        kids = new ArrayList();
      }
      value = value.replace( ' ', '_' ).replace( '/', '_' );
      if ( checked && this.value == null && value != null )
      {
        this.value = value;
      }
      FormField kid =
        new FormField( name, pageRef, RADIO_OPTION_TYPE, value, rect, checked, options, multiSelect, readOnly, firstVisible );
      kids.add( kid );
      kid.parent = this;
      return kid;
    }

    /**
     * Writes this field's object. reg, ovr and nml are appearance objects from writeAppearance
     * whose role depends on the field type, and pageObjectNumber becomes /P. Flags start at 1 for
     * read-only and add a type flag: 49152 radio, 65536 push button, 4096 multiline, 8192
     * password, 131072 combo, 2097152 multi-select.
     */
    public void writeField( PdfObject reg, PdfObject ovr, PdfObject nml, int pageObjectNumber )
    {
      int flagFF = 0;
      if ( readOnly )
      {
        flagFF += 1; // 1: ReadOnly.
      }
      String nameStr = encodeString( this.name, object.number );
      // A radio group is a field dictionary rather than a widget: it lists its kids and carries
      // the selected value as a name.
      if ( fieldType == PD4PdfBase.RADIO_TYPE )
      {
        flagFF += 49152; // Radio + NoToggleToOff.
        String buf = "";
        buf += objectHeader( object.number ).toString();
        object.updateOffset();
        buf += "/FT /Btn\n";
        buf += "/F 4\n" +
               "/P " + pageObjectNumber + " 0 R\n" +
               "/Ff " + flagFF + "\n" +
               "/T " + nameStr + "\n";
        if (value != null)
        {
          buf += "/V /" + value + "\n";
          buf += "/DV /" + value + "\n";
        }
        buf += "/Kids [";
        // kids is created by addChild, so a radio group needs at least one option before it is
        // written.
        for ( Iterator iter = kids.iterator(); iter.hasNext(); )
        {
          FormField field = (FormField) iter.next();
          buf += field.object.number + " 0 R ";
        }
        buf += "]\n";
        buf += objectTrailer();
        write( buf );
      } else
      {
        String buf = "";
        buf += objectHeader( object.number ).toString();
        object.updateOffset();
        // The Rect runs from the right edge at y to the left edge at y - height; a PDF rectangle
        // may list either pair of opposite corners.
        buf += "/Type /Annot\n" +
               "/Subtype /Widget\n" +
               "/P " + pageObjectNumber + " 0 R\n" +
               "/F 4\n" +
               "/Rect [" +
        ( (int) ( bounds.getX() + bounds.getWidth() ) )  + " " +
        ( (int) ( bounds.getY() ) ) + " " +
        ( (int) ( bounds.getX() ) ) + " " +
        ( (int) ( bounds.getY() - bounds.getHeight() ) ) + "]\n";
        // Option kids carry no /T; they name their parent and switch between the Off appearance
        // (reg) and the value appearance (ovr), with /AS choosing the current one.
        if ( fieldType != PD4PdfBase.RADIO_OPTION_TYPE )
        {
          buf += "/T " + nameStr + "\n";
          // Other non-checkbox widgets take down, rollover and normal appearances from reg, ovr
          // and nml when present.
          if ( fieldType != PD4PdfBase.CHECKBOX_TYPE )
          {
            buf += "/AP <<" +
              ( reg != null ? ( "/D " + reg.number + " 0 R " ) : "" ) +
              ( ovr != null ? ( "/R " + ovr.number + " 0 R " ) : "" ) +
              ( nml != null ? ( "/N " + nml.number + " 0 R " ) : "" ) +
            ">>\n";
          }
        } else
        {
          buf += "/Parent " + parent.object.number + " 0 R\n" +
                 "/AP<</N<</Off " + reg.number + " 0 R /" +
                  value + " " + ovr.number + " 0 R>>>>\n";
                  
          if ( checked )
          {
            buf += "/AS /" + value + "\n";
          } else
          {
            buf += "/AS /Off\n";
          }
        }
        // A checkbox exports its value with spaces and slashes turned into underscores, or "On"
        // when it has none; reg is the checked appearance and ovr the Off one, and /AS, /V and /DV
        // all follow the checked flag.
        if ( fieldType == PD4PdfBase.CHECKBOX_TYPE )
        {
          String checkedValue;
          if ( value != null )
          {
            checkedValue = value.replace( ' ', '_' ).replace( '/', '_' );
          } else
          {
            checkedValue = "On";
          }
          buf += "/DR <<>>\n"
               + "/FT /Btn\n"
               + "/AP <</N <<"
               + ( reg != null ? ( "/" + checkedValue + " " + reg.number + " 0 R ") : "" )
               + ( ovr != null ? ( "/Off " + ovr.number + " 0 R ") : "" )
               + ">> >>\n";

          if ( checked )
          {            buf += "/AS /" + checkedValue + "\n";
            buf += "/V /" + checkedValue + "\n";
            buf += "/DV /" + checkedValue + "\n";

          } else
          {            buf += "/AS /Off\n";
            buf += "/V /Off\n";
            buf += "/DV /Off\n";
          }
          buf += "/F 4\n" +            "/Ff " + flagFF + "\n";

        } else if ( fieldType == PD4PdfBase.BUTTON_TYPE )
        {
          flagFF += 65536; // Pushbutton.
          String actionName = "http://forms.example/fdf.htm";
          String enctype = "post";
          if ( options != null && !options.isEmpty() )
          {
            actionName = (String) options.get( 0 );
            if ( actionName == null )
            {
              actionName = "";
            }
            // A non-empty options list is read as the action URL at index 0 and the encoding at
            // index 1, so it needs at least two entries. GET sets 12, POST sets 4, FDF sets 0, XFDF
            // sets 32, and an unknown encoding gives 0.
            enctype = (String) options.get( 1 );
          }
          // Encoding names are compared case-insensitively, and the result becomes the submit
          // action's /Flags.
          int actionType =  0;
          if ( "get".equalsIgnoreCase( enctype ) )
          {
            actionType = 12;
          } else if ( "post".equalsIgnoreCase( enctype ) )
          {
            actionType = 4;
          } else if ( "fdf".equalsIgnoreCase( enctype ) )
          {
            actionType = 0;
          } else if ( "xfdf".equalsIgnoreCase( enctype ) )
          {
            actionType = 32;
          }
          // The target URL is written as a hex string, encrypted with this field's key when
          // applicable.
          String actionStr = encodeString( actionName, object.number );
          buf += "/H /P\n" +
                 "/DR <<>>\n" +
                 "/FT /Btn\n" +
                 "/Ff " + flagFF +
                 "/A << /Type /Action\n/S /SubmitForm\n" +
                 "/F << /FS /URL /F " + actionStr + ">>\n" +
                 "/Flags " + actionType + "\n" +
                 ">>\n";
        } else if ( fieldType == PD4PdfBase.RESET_TYPE )
        {
          flagFF += 65536; // Pushbutton.
          buf += "/H /P\n" +
                 "/DR <<>>\n" +
                 "/FT /Btn\n" +
                 "/Ff " + flagFF +
                 "/A << /Type /Action\n/S /ResetForm\n>>\n";
        } else if ( fieldType == PD4PdfBase.TEXT_TYPE || fieldType == PD4PdfBase.TEXTAREA_TYPE || fieldType == PD4PdfBase.PASSWORD_TYPE )
        {
          if ( fieldType == PD4PdfBase.TEXT_TYPE )
          {
            // Text field.
            flagFF += 0;
          } else if ( fieldType == PD4PdfBase.TEXTAREA_TYPE )
          {
            // Multiline.
            flagFF += 4096;
          } else
          {
            // Password.
            flagFF += 8192;
          }
          buf += "/FT /Tx\n" +
                 "/Ff " + flagFF + "\n" +
                 "/F 4\n" + 
                 "/MK <<\n" +
                 "/BG [1 1 1]\n" +
                 ">>\n" +
                 "/Subtype /Widget\n" +
                 "/DR <<>>\n";
                 
          // Value and default value are written as the same hex string.
          if ( this.value != null )
          {
            String fieldValue = encodeString( this.value, object.number );
            buf += "/V " + fieldValue + "\n" +
                   "/DV " + fieldValue + "\n"
                   + "";
          }
        } else if ( fieldType == PD4PdfBase.SIGNATURE_TYPE )
        {
          buf += "/FT /Sig\n"
          + "/MK <<\n/BG [1 1 1]\n>>\n"
          + "/Subtype /Widget\n"
          + "/DR <<>>\n"
          ;
        } else if ( fieldType == PD4PdfBase.LISTBOX_TYPE )
        {
          // Each option becomes a pair [display export]: export is the normalised option text,
          // display is the option's display text or the export value when it has none, both
          // hex-encoded. The first selected option's display text becomes /V and /DV; with none
          // selected they are the empty string "()".
          String exportList = "";
          String options2checked = null;
          for ( Iterator iter = this.options.iterator(); iter.hasNext(); )
          {
            InputElement.Option option = (InputElement.Option) iter.next();
            String exportValue = HtmlText.normalize( option.getText(), false, false, false );
            exportValue = encodeString( exportValue, object.number );
            String showValue = option.getDisplayText();
            if ( showValue == null )
            {
              showValue = exportValue;
            } else
            {
              showValue =  encodeString( showValue, object.number );
            }
            exportList += "[" + showValue + " " + exportValue + "]";
            if ( option.isSelected() && options2checked == null )
            {
              options2checked = option.getDisplayText();
            }
          }
          flagFF += 131072;  // Combo.
          String showOption = encodeString( options2checked, object.number );
          buf += "/MK <<\n" +
                 "/BG [1 1 1]\n" +
                 "/BC [0.496 0.613 0.723]\n" +
                 ">>\n" +
                 "/FT /Ch\n" +
                 "/Ff " + flagFF + "\n" +
                 "/Opt [" + exportList + "]\n" +
                 "/V " + showOption + "\n" +
                 "/DV " + showOption + "\n";
        } else if ( fieldType == PD4PdfBase.SELECT_TYPE )
        {
          // Like the list above, but selected indices are collected (" 0 2" for the first and
          // third options) for /I when multi-select is on, and /TI scrolls to the first selected
          // index when it is above 0 and at least firstVisible.
          String selected = "";
          String exportList = "";
          String options2checked = null;
          int indx = 0; // export index of checked field
          int indxx = 0;
          for ( Iterator iter = this.options.iterator(); iter.hasNext(); )
          {
            InputElement.Option option = (InputElement.Option) iter.next();
            String exportValue = HtmlText.normalize( option.getText(), false, false, false );
            exportValue = encodeString( exportValue, object.number );
            String showValue = option.getDisplayText();
            if ( showValue == null )
            {
              showValue = exportValue;
            } else
            {
              showValue =  encodeString( showValue, object.number );
            }
            exportList += "[" + showValue + " " + exportValue + "]";
            if ( option.isSelected() )
            {
              selected += " " + indx;
              if (options2checked == null)
              {
                options2checked = option.getDisplayText();
                indxx = indx;
              }
            }
            indx++;
          }
          // 2097152 - multiselect
          flagFF += ( multiSelect ? 2097152 : 0 );
          String showOption = encodeString( options2checked, object.number );
          buf +=
            "/MK <<\n" +
            "/BG [1 1 1]\n" +
            ">>\n" +
            "/FT /Ch\n" +
            "/Ff " + flagFF + "\n" +
            ( indxx > 0 && indxx >= this.firstVisible ? "/TI " + indxx + "\n" : "" ) +
            "/Opt [" + exportList + "]\n" +
            "/V " + showOption + "\n" +
            "/DV " + showOption + "\n" +
            ( multiSelect ? "/I [" + selected + "]\n" : "" ) +
            "";
        }
        buf += objectTrailer();
        write( buf );
      }
    }

    /**
     * Builds an appearance stream object for one state and returns it, or null when this field
     * type or state has none. Radio buttons and checkboxes draw a registered on or off image
     * scaled to width × height: a state equal to BUTTON_TYPE picks the on image and 3 gives no
     * appearance. Push and reset buttons have only a state-1 appearance, a rectangle filled in one
     * fixed colour.
     */
    public PdfObject writeAppearance( int width, int height, int state ) throws IOException
    {
      StringBuffer buf = new StringBuffer();
      String matrix = "/Matrix [1 0 0 1 0 0]\n";
      if ( fieldType == PD4PdfBase.RADIO_TYPE || fieldType == PD4PdfBase.CHECKBOX_TYPE )
      {
        if ( state == 3 )
        {
          return null;
        }
        PdfObject appearance = newObject();
        String code = null;
        ImageEntry ientry = null;
        // The on and off images are looked up by URL in docImages, so they must already be
        // registered there with imageRef assigned.
        if ( fieldType == PD4PdfBase.RADIO_TYPE )
        {
          if ( state == PD4PdfBase.BUTTON_TYPE )
          {
            ientry = findImage ( null, radioOnImage, null );
            code = ientry.name;
          } else
          {
            ientry = findImage ( null, radioOffImage, null );
            code = ientry.name;
          }
        } else // CHECKBOX_TYPE
        {
          if ( state == PD4PdfBase.BUTTON_TYPE )
          {
            ientry = findImage ( null, checkboxOnImage, null );
            code = ientry.name;
          } else
          {
            ientry = findImage ( null, checkboxOffImage, null );
            code = ientry.name;
          }
        }
        matrix = "/Matrix [" + width + " 0 0 " + height + " 10 10]\n";
        String str = "";
        str += "q\n";
        str += "" + width + " 0 0 " + height + " 0 0 cm\n" +
              code + " Do\n";
        str += "Q\n";
        String maskedImage =  "";
        if ( ientry.smaskRef > 0 )
        {
          // The image is referenced through imageRef, and its mask, when there is one, is
          // referenced under the image name plus "Mask".
          maskedImage = ientry.name + "Mask " + ientry.smaskRef + " 0 R ";
        }
          buf.append( objectHeader( appearance.number ).toString() );
          appearance.updateOffset();
          buf.append( matrix ).append( "/Subtype /Form\n" )
           .append( "/FormType 1\n" )
           .append( "/BBox [0 0 " )
           .append( width ).append( " " ).append( height ).append( "]\n" )
           .append( "/Type /XObject\n" )
           .append( "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] " )
           .append( "/XObject << " ).append( ientry.name ).append( " " ).append( ientry.imageRef ).append( " 0 R " )
           .append( maskedImage ).append( ">>>>\n" ).append( "/Length " )
           .append( str.length() ).append( "\n>>\n" ).append( "stream\n" );
          write( buf.toString() );
          flush();
          // Encrypted only when a compression level is set as well; /Length is the character
          // count, which equals the byte count for this ASCII content.
          if( encryptor != null && pdfCompressionLevel > 0 )
          {
             byte[] data = str.getBytes();
             encryptor.prepareKey( appearance.number );
             encryptor.encrypt( data, data );
             writeBytes( data, 0, data.length );
          } else
          {
             writeBytes( str.getBytes(), 0, str.length() );
          }
          write( "endstream\n" + "endobj\n" );
          return appearance;
      } else if ( fieldType == PD4PdfBase.BUTTON_TYPE || fieldType == PD4PdfBase.RESET_TYPE )
      {
        if ( state != PD4PdfBase.BUTTON_TYPE )
        {
          return null;
        }
        PdfObject appearance = newObject();
        String str = "0.496 0.613 0.723 RG\n" +
                     "0.496 0.613 0.723 rg\n" +
                     "0 0 " + width + " " + height + " re\nf\n";
        buf.append( objectHeader( appearance.number ).toString() );
        appearance.updateOffset();
        buf.append( matrix )
           .append( "/Subtype /Form\n" )
           .append( "/FormType 1\n" )
           .append( "/BBox [0 0 " ).append( width ).append( " " )
           .append( height ).append( "]\n" )
           .append( "/Type /XObject\n" )
           .append( "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] >>\n" )
           .append( "/Length " ).append( str.length() ).append( "\n>>\n" )
           .append( "stream\n" );
        write( buf.toString() );
        flush();
        if( encryptor != null && pdfCompressionLevel > 0 )
        {
           byte[] data = str.getBytes();
           encryptor.prepareKey( appearance.number );
           encryptor.encrypt( data, data );
           writeBytes( data, 0, data.length );
        } else
        {
           writeBytes( str.getBytes(), 0, str.length() );
        }
        write( "endstream\n" + "endobj\n" );
        return appearance;
      }
      return null;
    }

  }

  
  /**
   * An attachment annotation on a page. With bytes it becomes a file attachment backed by a file
   * specification, an embedded file stream and a parameters object; without bytes it becomes a
   * square annotation carrying only the description.
   */
  protected class FileAttachment {
    protected String title;
    protected int index = -1;
    protected Rectangle rect;
    protected String fileName;
    protected String description;
    protected String subtype;
    protected byte[] data;
    protected URL url;
    protected PdfObject object = null;
    protected int cacheMode;
    private boolean dataless = false;
    
    public boolean isDataless()
    {
      return dataless;
    }

    /**
     * description keeps only the first line of text and stays null for null or empty input.
     * An attachment with neither bytes nor a URL is dataless.
     */
    public FileAttachment(
      String title,
      int index,
      Rectangle rect,
      String fileName,
      String text,
      byte[] data,
      int cacheMode,
      URL url,
      String subtype) {
      object = newObject();
      this.title = title;
      this.index = index;
      this.rect = rect;
      this.fileName = fileName;
      this.data = data;
      this.subtype = subtype;
      this.url = url;
      this.cacheMode = cacheMode;
      if ( data == null && url == null ) {
        dataless = true;
      }
      // get the first string up to \n
      if ( text == null || text.length() == 0 ) {
        text = "";
      } else {
        int i;
        for ( i = 0; i < text.length(); i++ ) {
          if ( text.charAt( i ) == '\n' ) {
            break;
          }
        }
        description = text.substring( 0, i );
      }
    }

    /**
     * Run this after writeParams and writeEmbeddedFile: it clears data at the end, and both of
     * those read data.length. The branch depends on bytes being present at this point, so an
     * attachment loaded through writeParams is written as a file attachment.
     */
    public void writeAnnotation( int fileSpecNumber, int zeroDefNumber, int oneDefNumber )
    {
      try {
        String buf = "";
        buf += objectHeader( object.number ).toString();
        object.updateOffset();
        boolean asAttachment = data != null && data.length > 0;
        if ( asAttachment ) {
          // The description becomes /Contents as hex of its UTF-16 bytes with a byte order mark,
          // encrypted with this object's key when applicable; the /T title is written only
          // alongside a description.
          if ( description != null && description.length() != 0 ) {
            byte[] chars = description.getBytes( "UNICODE" );
            byte[] bytes = null;
            if( pdfCompressionLevel > 0 && encryptor != null )
            {
               encryptor.prepareKey( object.number );
               encryptor.encrypt( chars, chars );
               String outStr = bytesToHex( chars );
               buf += "/Contents <" + outStr + ">\n";
            } else
            {
               buf += "/Contents <" + bytesToHex( chars ) + ">\n";
            }
            
            if( pdfCompressionLevel > 0 && encryptor != null )
            {
               bytes = "Attachment".getBytes();
               encryptor.prepareKey( object.number );
               encryptor.encrypt( bytes, bytes );
               String outStr = bytesToHex( bytes );
               buf += "/T <" + outStr + ">\n";
            } else
            {
               buf += "/T (Attachment)\n";
            }
          }
          buf +=
            "/FS " +
            fileSpecNumber +
            " 0 R\n" +
            "/Subtype /FileAttachment\n";
          // Corners are x + width, y - height and x, y; the square variant below lists the same
          // corners in the other order.
          buf +=
            "/Rect[" +
            ( (int) ( rect.getX() + rect.getWidth() ) ) + " " +
            ( (int) ( rect.getY() - rect.getHeight() ) ) + " " +
            ( (int) ( rect.getX() ) ) + " " + ( (int) ( rect.getY() ) ) +
            "]\n";
          buf += "/AP <</D " + zeroDefNumber + " 0 R /N " + oneDefNumber + " 0 R>>\n";
        } else {
          if ( description != null && description.length() != 0 ) {
            byte[] chars = description.getBytes( "UNICODE" );
            if( pdfCompressionLevel > 0 && encryptor != null )
            {
               encryptor.prepareKey( object.number );
               encryptor.encrypt( chars, chars );
               String outStr = bytesToHex( chars );
               buf += "/Contents <" + outStr + ">\n";
            } else
            {
               buf += "/Contents <" + bytesToHex( chars ) + ">\n";
            }
          }
          // The square annotation's Rect spans the same area as the attachment's, from x, y -
          // height to x + width, y.
          buf +=
            "/Subtype /Square" +
            " /F 288\n";

          buf +=
            "/Rect[" +
            ( (int) ( rect.getX() ) ) + " " +
            ( (int) ( rect.getY() - rect.getHeight() ) ) + " " +
            ( (int) ( rect.getX() + rect.getWidth() ) ) + " " +
            ( (int) ( rect.getY() ) ) + " ]\n";
        }
        String buf2 = "" + buf + objectTrailer();
        write( buf2 );
      } catch ( UnsupportedEncodingException e ) {
      }
      data = null; // no more needed
    }

    /**
     * Writes the file specification: /F is the file name as a PDF text string, and /UF a UTF-16BE
     * copy prefixed with FE FF when the name does not survive ASCII encoding. /EF points at the
     * embedded file object cryptRefNumber.
     */
    public void writeFileSpec( PdfObject parent, int cryptRefNumber ) {
      String buf = "";
      buf += objectHeader( parent.number ).toString();
      parent.updateOffset();
      buf += "/Type /Filespec\n" +
        "/F ";
      write( buf );
      String name = toPdfText( fileName, parent.number, false );
      write( name );
      try {
        // Characters ASCII cannot encode come back as '?', so a '?' marks a non-ASCII name; a name
        // already containing '?' also gets /UF.
        String checkStr = new String( fileName.getBytes( "ASCII" ) );
        if ( checkStr.indexOf( '?' ) >= 0 )
        {
          write( "\n/UF " );
          byte[] chars = fileName.getBytes( "UTF-16BE" );
          String outStr;
          if( pdfCompressionLevel > 0 && encryptor != null )
          {
            // prefix with the UTF-16BE byte order marker FE FF
            byte[] cd = new byte[ chars.length + 2 ];
             System.arraycopy( chars, 0, cd, 2, chars.length );
            cd[ 0 ] = (byte)0xFE;
            cd[ 1 ] = (byte)0xFF;
            chars = cd;
            // The marker is placed in the array before encryption, since encryption covers every
            // byte of the string.
            encryptor.prepareKey( parent.number );
            encryptor.encrypt( chars, chars);
            outStr = bytesToHex( chars );
            write( "<" + outStr + ">" );
          } else
          {
            outStr = bytesToHex( chars );
            write( "<FEFF" + outStr + ">" );
          }
        }
      } catch ( UnsupportedEncodingException e ) { }
      String postStr = "\n" +
            "/EF <</F " + cryptRefNumber + " 0 R>>\n";
      postStr += PdfStreamWriter.objectTrailer();

      write( postStr );
    }
    
    /**
     * Writes the file bytes as an embedded-file stream whose /Params references the parameters
     * object. data must be non-null here, supplied by the constructor or by writeParams;
     * encryption writes a copy, leaving data plain.
     */
    public void writeEmbeddedFile( PdfObject parent, int zeroDefNumber ) throws IOException
    {
      String buf = "";
      buf += objectHeader( parent.number ).toString();
      parent.updateOffset();
      buf += "\t/Type /EmbeddedFile\n" +
        "/Length " + data.length + "\n" +
        "/Params " + zeroDefNumber + " 0 R\n" +
        ">>\n" +
        "stream\n";
      write( buf );
      flush();
      if( encryptor != null && pdfCompressionLevel > 0 )
      {
         byte[] encrypted = new byte[ data.length ];
         encryptor.prepareKey( parent.number );
         encryptor.encrypt( data, encrypted );
         writeBytes( encrypted, 0, data.length );
      } else
      {
         writeBytes( data, 0, data.length );
      }
      write( "endstream\nendobj\n" );
    }

    /**
     * Writes a form XObject with an empty content stream, so /Length is 0.
     */
    public void writeFormXObject( PdfObject parent, int xRef, int yRef )  throws IOException
    {
      String str = "";
      String buf = "";
      buf += objectHeader( parent.number ).toString();
      parent.updateOffset();
      buf += "\n" +
             "/Subtype /Form\n" +
             "/FormType 1\n" +
             "/Type /XObject\n" +
             "/Resources <</ProcSet [/PDF] >>\n" +
             "/Length " + str.length() + "\n" +
             ">>\n" +
             "stream\n";
      write( buf );
      flush();
      if( encryptor != null && pdfCompressionLevel > 0 )
      {
        byte[] bytes = str.getBytes();
        encryptor.prepareKey( parent.number );
        encryptor.encrypt( bytes, bytes );
        writeBytes( bytes, 0, bytes.length );
      } else
      {
        writeBytes( str.getBytes(), 0, str.length() );
      }
      write( "endstream\nendobj\n" );
    }

    /**
     * Writes the parameters dictionary holding /Size, the byte count. Bytes not yet present are
     * loaded from the data cache by the URL text; in cache mode 1 processAttachmentData then tries
     * the alternative fetch and falls back to an empty array, so the size becomes 0 instead of a
     * failure.
     */
    public void writeParams( PdfObject parent ) {
      if ( data == null && url != null ) {
        String key = url.toString();
        data = dataCache.getObject( key );
        if ( cacheMode == 1 ) {
          data = processAttachmentData( key, description, data, dataCache.logging );
        }
      }
      String buf = "";
      buf += objectHeader( parent.number ).toString();
      parent.updateOffset();
      buf += "/Size " + data.length + "\n";
      String buf2 = buf + PdfStreamWriter.objectTrailer();
      write( buf2 );
    }
    
  }

}
