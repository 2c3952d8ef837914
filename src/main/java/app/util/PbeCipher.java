/*
 * Decrypts Base64 strings that were encrypted with PBEWithMD5AndDES under a password. The
 * constructor derives the key from the password with the fixed salt and iteration count and leaves
 * one Cipher in decrypt mode. Each decrypt call is then a single doFinal over the Base64-decoded
 * bytes, read back as UTF-8.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Desencriptado PBE (MD5 y DES) de cadenas en Base64.
 */
public class PbeCipher {

    private static final byte[] SALT = {(byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03};
    private static final int ITERATIONS = 19;

    private final Cipher cipher;

    public PbeCipher(final String password) throws GeneralSecurityException {
        this.cipher = Cipher.getInstance("PBEWithMD5AndDES");
        this.cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS)),
                new PBEParameterSpec(SALT, ITERATIONS));
    }

    public final String decrypt(final String text) throws GeneralSecurityException {
        // A wrong password or altered input makes doFinal throw a GeneralSecurityException, for
        // example BadPaddingException.
        return new String(this.cipher.doFinal(Base64.decodeBase64(text)), StandardCharsets.UTF_8);
    }
}
