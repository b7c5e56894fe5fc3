/*
 * Implements the PDF standard security handler for revisions 2 to 4, using MD5 and RC4. A file key
 * is derived from the padded password, the O and P entries and the file ID. The U entry computed
 * from that key is compared with the stored U to check the password. Decryptor runs this once per
 * document, falls back to reading the password as the owner password through O, and then hands out
 * a cipher for each object, keyed with its number and generation. Encryption calls the same static
 * helpers to do these steps when writing.
 */
package org.wellarel.melvatro.npdf.parser;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.wellarel.melvatro.npdf.parser.obj.PdfBoolean;
import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfName;
import org.wellarel.melvatro.npdf.parser.obj.PdfObject;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;

/**
 * The standard security handler of PDF (revisions 2 to 4: RC4 40 to 128 bit, AES-128): key
 * computation from passwords, and {@link Decryptor} for reading encrypted files.
 */
public class Crypto {

    /**
     * Fixed 32 bytes: pad() fills short passwords from its start, and computeUserKey encrypts or
     * hashes it.
     */
    private static final byte[] PADDING = {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
        (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
        (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    /**
     * The decryption of a file read by XrefTable. The password is tried as the user password,
     * then as the owner password; neither opening the file is a CriticalParseException.
     */
    public static class Decryptor {
        /**
         * Set once by the constructor, to the key that passed the U check.
         */
        private byte[] fileKey;
        private boolean aes;
        /**
         * True when V 4 names no crypt filter or the Identity one; forObject then returns null.
         */
        private boolean identity;
        /** The password given is the owner password. */
        public boolean owner;

        public Decryptor(PdfDictionary dict, byte[] fileId, String password) throws PdfParseException {
            PdfObject filter = dict.get("Filter");
            if (!new PdfName("Standard").equals(filter)) {
                throw new CriticalParseException("unsupported security handler: " + filter);
            }
            // Entries that are absent or not integers fall back to the defaults passed to
            // intValue: V 0 and R 2.
            int v = intValue(dict.get("V"), 0);
            int r = intValue(dict.get("R"), 2);
            if (v >= 5 || r >= 5 || r < 2) {
                throw new CriticalParseException("unsupported encryption (V " + v + ", R " + r + ")");
            }
            // R 2 always uses a 5-byte (40-bit) key; otherwise Length in bits is divided by 8, so
            // 128 gives 16.
            int keyLength = r == 2 ? 5 : intValue(dict.get("Length"), 40) / 8;
            // V 4 fixes the key at 16 bytes whatever Length says, and the stream filter decides
            // between AES and RC4.
            if (v == 4) {
                keyLength = 16;
                String method = cryptMethod(dict);
                aes = "AESV2".equals(method);
                identity = "None".equals(method) || "Identity".equals(method);
            }
            byte[] o = stringBytes(dict.get("O"));
            byte[] u = stringBytes(dict.get("U"));
            int p = intValue(dict.get("P"), 0);
            // EncryptMetadata counts as true unless it is present as a boolean false.
            boolean encryptMetadata = !(dict.get("EncryptMetadata") instanceof PdfBoolean)
                    || ((PdfBoolean) dict.get("EncryptMetadata")).value;
            byte[] id = fileId == null ? new byte[0] : fileId;
            String pw = password == null ? "" : password;

            byte[] key = computeFileKey(pw, o, p, id, r, keyLength, encryptMetadata);
            if (!userKeyMatches(key, u, id, r)) {
                // try the password as owner password: it unlocks the user password kept in O
                byte[] userPassword = ownerToUserPassword(pw, o, r, keyLength);
                // The bytes recovered from O go straight in as the user password; pad() cuts them
                // to 32 bytes.
                key = computeFileKey(userPassword, o, p, id, r, keyLength, encryptMetadata);
                if (!userKeyMatches(key, u, id, r)) {
                    throw new CriticalParseException("incorrect password for the encrypted document");
                }
                owner = true;
            } else {
                // the same password may be the owner password as well
                owner = Arrays.equals(pad(ownerToUserPassword(pw, o, r, keyLength)), pad(latin(pw)));
            }
            fileKey = key;
        }

        /** The cipher of the object's strings and streams. */
        public Encryption.Cipher forObject(int number, int generation) {
            if (identity) {
                return null;
            }
            return new Encryption.Cipher(objectKey(fileKey, number, generation, aes), aes);
        }

        /**
         * Returns the CFM of the crypt filter that StmF names in CF, e.g. StmF /StdCF with CF <<
         * /StdCF << /CFM /AESV2 >> >> gives AESV2. A missing or non-name StmF, or a filter without
         * a CFM name, gives None.
         */
        private static String cryptMethod(PdfDictionary dict) {
            PdfObject stmf = dict.get("StmF");
            PdfObject cf = dict.get("CF");
            if (!(stmf instanceof PdfName)) {
                return "None";
            }
            String name = ((PdfName) stmf).getName();
            if ("Identity".equals(name)) {
                return "Identity";
            }
            if (cf instanceof PdfDictionary && ((PdfDictionary) cf).get(name) instanceof PdfDictionary) {
                PdfObject cfm = ((PdfDictionary) ((PdfDictionary) cf).get(name)).get("CFM");
                if (cfm instanceof PdfName) {
                    return ((PdfName) cfm).getName();
                }
            }
            return "None";
        }
    }

    static int intValue(PdfObject v, int def) {
        return v instanceof PdfInteger ? ((PdfInteger) v).value : def;
    }

    /**
     * O and U are both required; if either is missing, parsing ends with a CriticalParseException.
     */
    static byte[] stringBytes(PdfObject v) throws PdfParseException {
        if (!(v instanceof PdfString)) {
            throw new CriticalParseException("encryption dictionary without O or U");
        }
        return ((PdfString) v).getBytes();
    }

    static byte[] latin(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** The password padded or cut to 32 bytes. */
    static byte[] pad(byte[] password) {
        // Example: a 3-byte password gives those 3 bytes followed by the first 29 bytes of
        // PADDING; a longer password is cut to its first 32 bytes.
        byte[] out = new byte[32];
        int n = Math.min(32, password.length);
        System.arraycopy(password, 0, out, 0, n);
        System.arraycopy(PADDING, 0, out, n, 32 - n);
        return out;
    }

    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available");
        }
    }

    /**
     * The key schedule permutes s using the key bytes, then each output byte is a data byte XORed
     * with one keystream byte, so the same call both encrypts and decrypts.
     */
    public static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // The key repeats through key[i % key.length]; the key must not be empty, because i %
            // 0 throws ArithmeticException.
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    static byte[] computeFileKey(String password, byte[] o, int p, byte[] id, int r, int keyLength, boolean encryptMetadata) {
        return computeFileKey(latin(password), o, p, id, r, keyLength, encryptMetadata);
    }

    /** The file key from the user password (algorithm 2 of the PDF reference). */
    static byte[] computeFileKey(byte[] password, byte[] o, int p, byte[] id, int r, int keyLength, boolean encryptMetadata) {
        MessageDigest md = md5();
        md.update(pad(password));
        md.update(o);
        // P goes in as four bytes, low byte first, e.g. -4 (0xFFFFFFFC) gives FC FF FF FF.
        md.update(new byte[] {(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
        md.update(id);
        // From R 4 on, leaving metadata unencrypted adds four 0xFF bytes, so the key differs from
        // the one used when metadata is encrypted.
        if (r >= 4 && !encryptMetadata) {
            md.update(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        }
        byte[] hash = md.digest();
        // R 3 and above hash only the first keyLength bytes again, 50 times; R 2 keeps the single
        // MD5 hash.
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                md.update(hash, 0, keyLength);
                hash = md.digest();
            }
        }
        return Arrays.copyOf(hash, keyLength);
    }

    /** The U entry for the file key (algorithms 4 and 5). */
    static byte[] computeUserKey(byte[] fileKey, byte[] id, int r) {
        // For R 2, U is PADDING encrypted with the file key, and all 32 of its bytes count.
        if (r == 2) {
            return rc4(fileKey, PADDING);
        }
        MessageDigest md = md5();
        md.update(PADDING);
        md.update(id);
        byte[] u = rc4(fileKey, md.digest());
        // Nineteen more RC4 passes follow, the i-th using each key byte XORed with i.
        for (int i = 1; i <= 19; i++) {
            u = rc4(xor(fileKey, i), u);
        }
        // The 16 encrypted bytes are extended with 16 zero bytes to the 32-byte length of U.
        return Arrays.copyOf(u, 32);
    }

    static boolean userKeyMatches(byte[] fileKey, byte[] u, byte[] id, int r) {
        byte[] expected = computeUserKey(fileKey, id, r);
        // For R 3 and up only 16 bytes are compared, because the last 16 bytes computed are just
        // zero filler.
        int n = r == 2 ? 32 : 16;
        // A U shorter than the compared length never matches, which also keeps the loop from
        // reading past its end.
        if (u.length < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (expected[i] != u[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] ownerRc4Key(String ownerPassword, int r, int keyLength) {
        MessageDigest md = md5();
        byte[] hash = md.digest(pad(latin(ownerPassword)));
        int n = r == 2 ? 5 : keyLength;
        if (r >= 3) {
            // the first n bytes are hashed again, as for the file key
            for (int i = 0; i < 50; i++) {
                md.update(hash, 0, n);
                hash = md.digest();
            }
        }
        return Arrays.copyOf(hash, n);
    }

    /** The O entry (algorithm 3). */
    static byte[] computeOwnerKey(String ownerPassword, String userPassword, int r, int keyLength) {
        byte[] key = ownerRc4Key(ownerPassword, r, keyLength);
        byte[] o = rc4(key, pad(latin(userPassword)));
        if (r >= 3) {
            for (int i = 1; i <= 19; i++) {
                o = rc4(xor(key, i), o);
            }
        }
        return o;
    }

    /** The padded user password kept in O, unlocked with the owner password (algorithm 7). */
    static byte[] ownerToUserPassword(String ownerPassword, byte[] o, int r, int keyLength) {
        byte[] key = ownerRc4Key(ownerPassword, r, keyLength);
        byte[] u = o;
        if (r == 2) {
            return rc4(key, u);
        }
        // Undoes computeOwnerKey by running the passes from 19 down to 0; key XOR 0 is the plain
        // key, the one used in the first pass of encryption.
        for (int i = 19; i >= 0; i--) {
            u = rc4(xor(key, i), u);
        }
        return u;
    }

    /** The key of one object: file key, object number and generation (and "sAlT" for AES). */
    static byte[] objectKey(byte[] fileKey, int number, int generation, boolean aes) {
        MessageDigest md = md5();
        md.update(fileKey);
        // Three low bytes of the object number and two of the generation, low byte first; object
        // 10, generation 0 adds 0A 00 00 00 00.
        md.update(new byte[] {(byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) generation, (byte) (generation >> 8)});
        if (aes) {
            md.update(new byte[] {0x73, 0x41, 0x6c, 0x54});
        }
        // The key is the file key's length plus 5, capped at 16: a 5-byte file key gives 10 bytes,
        // a 16-byte file key gives 16.
        return Arrays.copyOf(md.digest(), Math.min(fileKey.length + 5, 16));
    }

    private static byte[] xor(byte[] key, int value) {
        byte[] out = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            out[i] = (byte) (key[i] ^ value);
        }
        return out;
    }
}
