package org.wellarel.melvatro.pdf;

import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.zip.Deflater;

/**
 * Lowest layer of the PDF writer: one ordered byte sink that counts every byte it is given, so
 * that currentOffset is always the file position the next byte lands at (the cross-reference
 * table records these positions). Text goes in through write(String) as ISO-8859-1 bytes, binary
 * data through writeBytes; both share one buffer, so they keep their order. flush() hands the
 * buffered bytes to the underlying stream.
 *
 * It also holds the helpers the object writers share: object framing, string, name and hex
 * encoding, stream compression, the standard security handler set up by setPassword, and the
 * text direction of the document.
 */
abstract public class PdfStreamWriter
{
  private OutputStream output;

  /** Number of bytes written so far; the offset of the next object. */
  protected int currentOffset = 0;
  /** Where a cross-reference section written now would start: kept equal to currentOffset. */
  protected int xrefOffset = 0;
  /** First (and second) element of the trailer's /ID; the security handler keys on it. */
  protected byte[] documentIdBytes;
  protected Properties properties;
  /** Deflate level of streams; 0 writes streams uncompressed and leaves encryption out. */
  protected int pdfCompressionLevel = 8;
  /** Set by setPassword; null writes an unencrypted document. */
  protected StandardSecurityHandler encryptor = null;
  protected boolean rtl = false;

  /**
   * Keys of the images of the on and off appearances of radio buttons and check boxes in PDF
   * forms; the stream registers the images under them when such a field is added.
   */
  protected String radioOnImage = "form:radio-on";
  protected String radioOffImage = "form:radio-off";
  protected String checkboxOnImage = "form:checkbox-on";
  protected String checkboxOffImage = "form:checkbox-off";
  /** Keys of the images registered for the left and right of the page header and footer. */
  protected String headerLeftImage = null;
  protected String headerRightImage = null;
  protected String footerLeftImage = null;
  protected String footerRightImage = null;

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  public PdfStreamWriter( OutputStream out )
  {
    output = new BufferedOutputStream( out, 65536 );
    documentIdBytes = createDocumentId();
  }

  /**
   * MD5 of the current time, a random number and the identity of this writer: unique per file.
   */
  private byte[] createDocumentId()
  {
    String seed = System.currentTimeMillis() + ":" + System.nanoTime() + ":" + new SecureRandom().nextLong()
      + ":" + System.identityHashCode( this );
    return md5( seed.getBytes() );
  }

  static byte[] md5( byte[] data )
  {
    try
    {
      return MessageDigest.getInstance( "MD5" ).digest( data );
    } catch( Exception e )
    {
      throw new IllegalStateException( "MD5 is not available: " + e );
    }
  }

  /**
   * Allocates a new object that starts at currentOffset; returns its number.
   */
  abstract protected int newObjectNumber();

  // ------------------------------------------------------------------ output

  /**
   * Writes the characters as ISO-8859-1 bytes; characters beyond that set become '?'. Callers
   * escape text before, so in practice only ASCII and Latin-1 bytes arrive here.
   */
  public void write( String str )
  {
    if( str == null || str.length() == 0 )
    {
      return;
    }
    byte[] data;
    try
    {
      data = str.getBytes( "ISO8859_1" );
    } catch( UnsupportedEncodingException e )
    {
      data = str.getBytes();
    }
    writeBytes( data, 0, data.length );
  }

  /**
   * Writes len bytes of data from off, counted like text. A failing stream is reported as an
   * unchecked exception, since the document cannot be finished anyway.
   */
  public void writeBytes( byte[] data, int off, int len )
  {
    try
    {
      output.write( data, off, len );
    } catch( IOException e )
    {
      throw new RuntimeException( "PDF output failed: " + e.getMessage(), e );
    }
    currentOffset += len;
    xrefOffset = currentOffset;
  }

  /** Same as writeBytes: data that is not text (file header, keys, encrypted strings). */
  public final void writeRaw( byte[] data, int off, int len )
  {
    writeBytes( data, off, len );
  }

  public void flush()
  {
    try
    {
      output.flush();
    } catch( IOException e )
    {
      throw new RuntimeException( "PDF output failed: " + e.getMessage(), e );
    }
  }

  /**
   * Writes text that is still pending (may be empty) and hands all buffered bytes on.
   */
  public void flushText( String text )
  {
    write( text );
    flush();
  }

  /**
   * Flushes the buffered bytes; the underlying stream stays open (its owner closes it).
   */
  public void close()
  {
    try
    {
      output.flush();
    } catch( IOException e )
    {
      throw new RuntimeException( "PDF output failed: " + e.getMessage(), e );
    }
  }

  // ------------------------------------------------------------------ object framing

  /** "12 0 obj\n<<\n": the start of an object whose body is a dictionary. */
  public static StringBuffer objectHeader( int number )
  {
    return new StringBuffer().append( number ).append( " 0 obj\n<<\n" );
  }

  /** Closes what objectHeader opened. */
  public static String objectTrailer()
  {
    return ">>\nendobj\n";
  }

  /**
   * Writes data as a stream object: deflated when pdfCompressionLevel is above 0, then encrypted
   * with the object's key when a password is set. A number below 0 allocates a new object and
   * writes it whole. Otherwise number is an object whose "n 0 obj" line is already written (a page
   * content stream starts with its page): only the dictionary and the stream follow, and the
   * recorded offset stays. Returns the object number.
   */
  public int writeStreamObject( byte[] data, int number )
  {
    int objectNumber = number < 0 ? newObjectNumber() : number;
    boolean compress = pdfCompressionLevel > 0;
    if( compress )
    {
      data = deflate( data, pdfCompressionLevel );
    }
    if( encryptor != null && pdfCompressionLevel > 0 )
    {
      byte[] encrypted = new byte[ data.length ];
      encryptor.prepareKey( objectNumber );
      encryptor.encrypt( data, encrypted );
      data = encrypted;
    }
    StringBuffer buf = number < 0 ? objectHeader( objectNumber ) : new StringBuffer( "<<\n" );
    buf.append( "/Length " ).append( data.length ).append( "\n" );
    if( compress )
    {
      buf.append( "/Filter /FlateDecode\n" );
    }
    buf.append( ">>\nstream\n" );
    write( buf.toString() );
    writeBytes( data, 0, data.length );
    write( "\nendstream\nendobj\n" );
    return objectNumber;
  }

  public final int writeStreamBytes( byte[] data, int number )
  {
    return writeStreamObject( data, number );
  }

  /** zlib (FlateDecode) form of data. */
  public static byte[] deflate( byte[] data, int level )
  {
    Deflater deflater = new Deflater( level );
    deflater.setInput( data );
    deflater.finish();
    byte[] buffer = new byte[ Math.max( 64, data.length / 2 + 64 ) ];
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream( buffer.length );
    while( !deflater.finished() )
    {
      int n = deflater.deflate( buffer );
      out.write( buffer, 0, n );
    }
    deflater.end();
    return out.toByteArray();
  }

  // ------------------------------------------------------------------ strings and names

  /**
   * A PDF string for str, encrypted with the key of objectNumber when a password is set. With
   * unicode true, text that holds characters beyond ISO-8859-1 is written as UTF-16BE with a
   * byte order mark; otherwise such characters become '?'. Unencrypted Latin-1 text is a literal
   * "(...)" with escapes, everything else hex "<...>".
   */
  public String toPdfText( String str, int objectNumber, boolean unicode )
  {
    if( str == null )
    {
      str = "";
    }
    boolean wide = false;
    if( unicode )
    {
      for( int i = 0; i < str.length(); i++ )
      {
        if( str.charAt( i ) > 255 )
        {
          wide = true;
          break;
        }
      }
    }
    byte[] data;
    try
    {
      if( wide )
      {
        byte[] chars = str.getBytes( "UTF-16BE" );
        data = new byte[ chars.length + 2 ];
        data[ 0 ] = (byte) 0xfe;
        data[ 1 ] = (byte) 0xff;
        System.arraycopy( chars, 0, data, 2, chars.length );
      } else
      {
        data = str.getBytes( "ISO8859_1" );
      }
    } catch( UnsupportedEncodingException e )
    {
      data = str.getBytes();
    }
    if( encryptor != null && pdfCompressionLevel > 0 )
    {
      encryptor.prepareKey( objectNumber );
      encryptor.encrypt( data, data );
      return "<" + bytesToHex( data ) + ">";
    }
    if( wide )
    {
      return "<" + bytesToHex( data ) + ">";
    }
    return "(" + escapeString( str ) + ")";
  }

  /**
   * Escapes the characters that end or escape a literal string: backslash and both parentheses,
   * so "a(b)\" becomes "a\(b\)\\". Carriage returns become "\r", since a reader would turn a raw
   * one into a line feed. Everything else is left as it is.
   */
  public static String escapeString( String str )
  {
    if( str == null )
    {
      return "";
    }
    StringBuffer out = null;
    for( int i = 0; i < str.length(); i++ )
    {
      char ch = str.charAt( i );
      String rep = null;
      switch( ch )
      {
        case '\\': rep = "\\\\"; break;
        case '(': rep = "\\("; break;
        case ')': rep = "\\)"; break;
        case '\r': rep = "\\r"; break;
        default: break;
      }
      if( rep != null && out == null )
      {
        out = new StringBuffer( str.length() + 8 );
        out.append( str, 0, i );
      }
      if( out != null )
      {
        if( rep != null )
        {
          out.append( rep );
        } else
        {
          out.append( ch );
        }
      }
    }
    return out == null ? str : out.toString();
  }

  public static String escapeText( String str )
  {
    return escapeString( str );
  }

  /**
   * The name without its leading slash: bytes outside '!'..'~' and the delimiters
   * ( ) < > [ ] { } / % # are written as #xx of their UTF-8 bytes, so "A B" becomes "A#20B".
   */
  public static String encodeName( String name )
  {
    byte[] data;
    try
    {
      data = name.getBytes( "UTF-8" );
    } catch( UnsupportedEncodingException e )
    {
      data = name.getBytes();
    }
    StringBuffer out = new StringBuffer( data.length );
    for( int i = 0; i < data.length; i++ )
    {
      int b = data[ i ] & 0xff;
      if( b < '!' || b > '~' || "()<>[]{}/%#".indexOf( b ) >= 0 )
      {
        out.append( '#' ).append( HEX[ b >> 4 ] ).append( HEX[ b & 0xf ] );
      } else
      {
        out.append( (char) b );
      }
    }
    return out.toString();
  }

  /** Two lower-case hex digits per byte: {0x0a, 0xff} gives "0aff". */
  public static String bytesToHex( byte[] data )
  {
    StringBuffer out = new StringBuffer( data.length * 2 );
    for( int i = 0; i < data.length; i++ )
    {
      out.append( HEX[ ( data[ i ] >> 4 ) & 0xf ] ).append( HEX[ data[ i ] & 0xf ] );
    }
    return out.toString();
  }

  public static String toHex( byte[] data )
  {
    return bytesToHex( data );
  }

  public static String byteToHex( byte b )
  {
    return new String( new char[] { HEX[ ( b >> 4 ) & 0xf ], HEX[ b & 0xf ] } );
  }

  /**
   * Replaces every occurrence of search in text, left to right; replaced text is not searched
   * again. A null or empty search, or a null text, gives text back unchanged; a null replacement
   * counts as empty.
   */
  public static String substitute( String text, String search, String replacement )
  {
    if( text == null || search == null || search.length() == 0 )
    {
      return text;
    }
    int pos = text.indexOf( search );
    if( pos < 0 )
    {
      return text;
    }
    if( replacement == null )
    {
      replacement = "";
    }
    StringBuffer out = new StringBuffer( text.length() + 16 );
    int start = 0;
    while( pos >= 0 )
    {
      out.append( text, start, pos ).append( replacement );
      start = pos + search.length();
      pos = text.indexOf( search, start );
    }
    out.append( text, start, text.length() );
    return out.toString();
  }

  /**
   * The standard Type 1 font for an AWT family name and style (Font.BOLD, Font.ITALIC): serif
   * families map to Times, monospaced ones to Courier, Symbol and Dingbats to themselves, all
   * others to Helvetica. ("Serif", BOLD) gives "Times-Bold".
   */
  public static String resolveFontName( String family, int style )
  {
    String name = family == null ? "" : family.toLowerCase();
    boolean bold = ( style & Font.BOLD ) != 0;
    boolean italic = ( style & Font.ITALIC ) != 0;
    if( name.indexOf( "symbol" ) >= 0 )
    {
      return "Symbol";
    }
    if( name.indexOf( "dingbat" ) >= 0 || name.indexOf( "zapf" ) >= 0 )
    {
      return "ZapfDingbats";
    }
    if( name.indexOf( "courier" ) >= 0 || name.indexOf( "mono" ) >= 0 )
    {
      return "Courier" + ( bold ? italic ? "-BoldOblique" : "-Bold" : italic ? "-Oblique" : "" );
    }
    if( name.indexOf( "sans" ) < 0 && ( name.indexOf( "serif" ) >= 0 || name.indexOf( "times" ) >= 0 ) )
    {
      return bold ? italic ? "Times-BoldItalic" : "Times-Bold" : italic ? "Times-Italic" : "Times-Roman";
    }
    return "Helvetica" + ( bold ? italic ? "-BoldOblique" : "-Bold" : italic ? "-Oblique" : "" );
  }

  // ------------------------------------------------------------------ direction

  public void setRtl( boolean rtl )
  {
    this.rtl = rtl;
  }

  public boolean isRtl()
  {
    return rtl;
  }

  /** Base direction of the document's text as java.text.Bidi flags: 1 right to left, 0 left to right. */
  public int textDirection()
  {
    return rtl ? java.text.Bidi.DIRECTION_RIGHT_TO_LEFT : java.text.Bidi.DIRECTION_LEFT_TO_RIGHT;
  }

  // ------------------------------------------------------------------ security

  /**
   * Encrypts the document with the PDF standard security handler. passwd opens the document
   * (the user password): null leaves the document unencrypted, and "empty" stands for the empty
   * password, so anyone can open it but only with the given permissions. The owner password is
   * random, so no one gets more than accessRights allows. isStrong selects 128-bit RC4
   * (revision 3) instead of 40-bit (revision 2).
   */
  public void setPassword( String passwd, int accessRights, boolean isStrong )
  {
    if( passwd == null )
    {
      encryptor = null;
      return;
    }
    String user = "empty".equals( passwd ) ? "" : passwd;
    byte[] ownerBytes = new byte[ 16 ];
    new SecureRandom().nextBytes( ownerBytes );
    encryptor = new StandardSecurityHandler( user, bytesToHex( ownerBytes ), accessRights, isStrong, documentIdBytes );
  }
}
