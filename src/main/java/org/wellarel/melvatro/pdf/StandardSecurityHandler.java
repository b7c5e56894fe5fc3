package org.wellarel.melvatro.pdf;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * The PDF standard security handler (PDF 1.4, section 3.5): RC4 with a 40-bit key (revision 2)
 * or a 128-bit key (revision 3), keys derived with MD5 from the passwords, the permission bits
 * and the first element of the file identifier. It computes the /O and /U entries of the
 * encryption dictionary and encrypts strings and streams object by object: prepareKey (or
 * setObjectNumber) selects the object, encrypt does the work.
 */
public class StandardSecurityHandler
{
  private static final byte[] PADDING = {
    (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
    (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
    (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
    (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };

  private final boolean strong;
  private final int permissions;
  private final int keyLength;
  private final byte[] documentKey;
  private final byte[] ownerEntry;
  private final byte[] userEntry;
  private byte[] objectKey;

  /**
   * accessRights holds the permission bits (4 print, 8 modify, 16 copy, 32 annotate, and for
   * 128-bit keys 256 fill forms, 512 extract, 1024 assemble, 2048 print in high quality). Bits 1
   * and 2 are cleared and the reserved bits 7, 8 and 13-32 set, as the format requires, so -4
   * allows everything and 4 only printing.
   */
  public StandardSecurityHandler( String userPassword, String ownerPassword, int accessRights, boolean strong,
    byte[] fileId )
  {
    this.strong = strong;
    this.permissions = ( accessRights | 0xFFFFF0C0 ) & ~3;
    this.keyLength = strong ? 16 : 5;
    byte[] user = pad( userPassword );
    byte[] owner = pad( ownerPassword == null || ownerPassword.length() == 0 ? userPassword : ownerPassword );
    ownerEntry = computeOwnerEntry( owner, user );
    documentKey = computeDocumentKey( user, fileId );
    userEntry = computeUserEntry( fileId );
    objectKey = documentKey;
  }

  private static byte[] pad( String password )
  {
    byte[] pwd;
    try
    {
      pwd = ( password == null ? "" : password ).getBytes( "ISO8859_1" );
    } catch( UnsupportedEncodingException e )
    {
      pwd = password.getBytes();
    }
    byte[] out = new byte[ 32 ];
    int n = Math.min( 32, pwd.length );
    System.arraycopy( pwd, 0, out, 0, n );
    System.arraycopy( PADDING, 0, out, n, 32 - n );
    return out;
  }

  private static MessageDigest md5()
  {
    try
    {
      return MessageDigest.getInstance( "MD5" );
    } catch( Exception e )
    {
      throw new IllegalStateException( "MD5 is not available: " + e );
    }
  }

  /** Algorithm 3.3: the /O entry, the user password encrypted with a key from the owner password. */
  private byte[] computeOwnerEntry( byte[] owner, byte[] user )
  {
    MessageDigest md = md5();
    byte[] key = toKey( md, md.digest( owner ) );
    byte[] out = new byte[ 32 ];
    rc4( key, user, out );
    if( strong )
    {
      byte[] stepKey = new byte[ keyLength ];
      for( int i = 1; i <= 19; i++ )
      {
        for( int j = 0; j < keyLength; j++ )
        {
          stepKey[ j ] = (byte) ( key[ j ] ^ i );
        }
        rc4( stepKey, out, out );
      }
    }
    return out;
  }

  /** Algorithm 3.2: the document key from the user password, /O, /P and the file identifier. */
  private byte[] computeDocumentKey( byte[] user, byte[] fileId )
  {
    MessageDigest md = md5();
    md.update( user );
    md.update( ownerEntry );
    md.update( new byte[] { (byte) permissions, (byte) ( permissions >> 8 ), (byte) ( permissions >> 16 ),
      (byte) ( permissions >> 24 ) } );
    md.update( fileId );
    return toKey( md, md.digest() );
  }

  /** The key: the hash's first keyLength bytes, for 128-bit keys after 50 more MD5 rounds over them. */
  private byte[] toKey( MessageDigest md, byte[] hash )
  {
    if( strong )
    {
      for( int i = 0; i < 50; i++ )
      {
        md.update( hash, 0, keyLength );
        hash = md.digest();
      }
    }
    byte[] key = new byte[ keyLength ];
    System.arraycopy( hash, 0, key, 0, keyLength );
    return key;
  }

  /** Algorithms 3.4 (revision 2) and 3.5 (revision 3): the /U entry. */
  private byte[] computeUserEntry( byte[] fileId )
  {
    byte[] out = new byte[ 32 ];
    if( !strong )
    {
      rc4( documentKey, PADDING, out );
      return out;
    }
    MessageDigest md = md5();
    md.update( PADDING );
    md.update( fileId );
    byte[] hash = md.digest();
    rc4( documentKey, hash, hash );
    byte[] stepKey = new byte[ keyLength ];
    for( int i = 1; i <= 19; i++ )
    {
      for( int j = 0; j < keyLength; j++ )
      {
        stepKey[ j ] = (byte) ( documentKey[ j ] ^ i );
      }
      rc4( stepKey, hash, hash );
    }
    // the last 16 bytes are arbitrary padding
    System.arraycopy( hash, 0, out, 0, 16 );
    System.arraycopy( PADDING, 0, out, 16, 16 );
    return out;
  }

  /**
   * Selects the key of object number (generation 0): MD5 of the document key and the low three
   * bytes of the number and two zero bytes, cut to the key length plus 5 (at most 16).
   */
  public void prepareKey( int number )
  {
    MessageDigest md = md5();
    md.update( documentKey );
    md.update( new byte[] { (byte) number, (byte) ( number >> 8 ), (byte) ( number >> 16 ), 0, 0 } );
    byte[] hash = md.digest();
    objectKey = new byte[ Math.min( keyLength + 5, 16 ) ];
    System.arraycopy( hash, 0, objectKey, 0, objectKey.length );
  }

  public void setObjectNumber( int number )
  {
    prepareKey( number );
  }

  /**
   * RC4 of in with the key of the selected object, into out (which may be in). out must be at
   * least as long as in. RC4 is its own inverse, so this also decrypts.
   */
  public void encrypt( byte[] in, byte[] out )
  {
    rc4( objectKey, in, out );
  }

  /** RC4 (ARC4) stream cipher: key scheduling, then the keystream XORed over in. */
  static void rc4( byte[] key, byte[] in, byte[] out )
  {
    int[] s = new int[ 256 ];
    for( int i = 0; i < 256; i++ )
    {
      s[ i ] = i;
    }
    for( int i = 0, j = 0; i < 256; i++ )
    {
      j = ( j + s[ i ] + ( key[ i % key.length ] & 0xff ) ) & 0xff;
      int t = s[ i ];
      s[ i ] = s[ j ];
      s[ j ] = t;
    }
    for( int k = 0, i = 0, j = 0; k < in.length; k++ )
    {
      i = ( i + 1 ) & 0xff;
      j = ( j + s[ i ] ) & 0xff;
      int t = s[ i ];
      s[ i ] = s[ j ];
      s[ j ] = t;
      out[ k ] = (byte) ( in[ k ] ^ s[ ( s[ i ] + s[ j ] ) & 0xff ] );
    }
  }

  /** The /P value. */
  public int getPermissionFlags()
  {
    return permissions;
  }

  /** True for revision 3 with a 128-bit key, false for revision 2 with 40 bits. */
  public boolean isStrongEncryption()
  {
    return strong;
  }

  /**
   * The /U entry, escaped for a literal string: the bytes go between "(" and ")" as they are, so
   * backslash, parentheses and line ends are preceded by a backslash.
   */
  public byte[] getUserKey()
  {
    return escape( userEntry );
  }

  /** The /O entry, escaped like getUserKey. */
  public byte[] getOwnerKey()
  {
    return escape( ownerEntry );
  }

  private static byte[] escape( byte[] data )
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream( data.length + 8 );
    for( int i = 0; i < data.length; i++ )
    {
      byte b = data[ i ];
      if( b == '\\' || b == '(' || b == ')' )
      {
        out.write( '\\' );
        out.write( b );
      } else if( b == '\r' )
      {
        out.write( '\\' );
        out.write( 'r' );
      } else if( b == '\n' )
      {
        out.write( '\\' );
        out.write( 'n' );
      } else
      {
        out.write( b );
      }
    }
    return out.toByteArray();
  }
}
