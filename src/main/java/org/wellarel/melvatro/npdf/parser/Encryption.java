package org.wellarel.melvatro.npdf.parser;

import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.wellarel.melvatro.npdf.parser.obj.PdfDictionary;
import org.wellarel.melvatro.npdf.parser.obj.PdfInteger;
import org.wellarel.melvatro.npdf.parser.obj.PdfName;
import org.wellarel.melvatro.npdf.parser.obj.PdfString;

/**
 * Encryption of the standard security handler for the document writer: {@link Handler} fills
 * the encryption dictionary and gives each object its {@link Cipher} (RC4 or AES-128 CBC).
 */
public class Encryption {

    /** The cipher of one object: RC4, or AES-128 CBC with the IV before the data. */
    public static class Cipher {
        private final byte[] key;
        private final boolean aes;

        public Cipher(byte[] key, boolean aes) {
            this.key = key;
            this.aes = aes;
        }

        public byte[] encrypt(byte[] data) {
            if (!aes) {
                return Crypto.rc4(key, data);
            }
            try {
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] body = c.doFinal(data);
                byte[] out = new byte[16 + body.length];
                System.arraycopy(iv, 0, out, 0, 16);
                System.arraycopy(body, 0, out, 16, body.length);
                return out;
            } catch (Exception e) {
                throw new IllegalStateException("AES encryption failed: " + e);
            }
        }

        /** Decrypted data; AES data too short or badly padded gives the bytes unchanged. */
        public byte[] decrypt(byte[] data) {
            if (!aes) {
                return Crypto.rc4(key, data);
            }
            if (data.length < 32 || data.length % 16 != 0) {
                return data.length == 16 ? new byte[0] : data;
            }
            try {
                javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
                return c.doFinal(data, 16, data.length - 16);
            } catch (Exception e) {
                return data;
            }
        }
    }

    /**
     * Sets up the encryption of a document being written. level 2 is AES with a 128-bit key
     * (V 4, R 4), level 1 RC4 with a 40-bit key (V 1, R 2). The password given opens the
     * document (none: it opens without one); the owner password is random, so the permissions
     * hold for every reader.
     */
    public static class Handler {
        public final PdfDictionary dictionary;
        private final byte[] fileKey;
        private final boolean aes;

        public Handler(PdfDictionary dictionary, byte[] documentId, String password, int permissions, int level, int keyBits) {
            this.dictionary = dictionary;
            this.aes = level >= 2;
            int revision = aes ? 4 : 2;
            int keyLength = aes ? 16 : 5;
            if (!aes && keyBits > 40) {
                revision = 3;
                keyLength = Math.min(16, keyBits / 8);
            }
            int p = (permissions | 0xFFFFF0C0) & ~3;
            byte[] ownerSeed = new byte[16];
            new SecureRandom().nextBytes(ownerSeed);
            String user = password == null ? "" : password;
            byte[] o = Crypto.computeOwnerKey(PdfUtil.toHex(ownerSeed), user, revision, keyLength);
            byte[] id = documentId == null ? new byte[0] : documentId;
            this.fileKey = Crypto.computeFileKey(user, o, p, id, revision, keyLength, true);
            byte[] u = Crypto.computeUserKey(fileKey, id, revision);

            dictionary.set("Filter", new PdfName("Standard"));
            dictionary.set("V", new PdfInteger(aes ? 4 : revision == 3 ? 2 : 1));
            dictionary.set("R", new PdfInteger(revision));
            dictionary.set("Length", new PdfInteger(keyLength * 8));
            dictionary.set("O", new PdfString(o));
            dictionary.set("U", new PdfString(u));
            dictionary.set("P", new PdfInteger(p));
            if (aes) {
                PdfDictionary filter = new PdfDictionary(dictionary.owner);
                filter.set("CFM", new PdfName("AESV2"));
                filter.set("AuthEvent", new PdfName("DocOpen"));
                filter.set("Length", new PdfInteger(16));
                PdfDictionary filters = new PdfDictionary(dictionary.owner);
                filters.set("StdCF", filter);
                dictionary.set("CF", filters);
                dictionary.set("StmF", new PdfName("StdCF"));
                dictionary.set("StrF", new PdfName("StdCF"));
            }
        }

        public Cipher forObject(int number, int generation) {
            return new Cipher(Crypto.objectKey(fileKey, number, generation, aes), aes);
        }
    }
}
