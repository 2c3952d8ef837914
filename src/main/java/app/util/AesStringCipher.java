package app.util;

import jakarta.xml.bind.DatatypeConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encrypt and decrypt strings
 * 
 */
public class AesStringCipher {

    private static String transformation = "AES/CBC/PKCS5PADDING";
    /**
     * AES accepts 16-, 24- or 32-byte keys. Both methods force the key to exactly this length, so
     * AES-128 is always used.
     */
    private static int blockSize = 16;
    private static String ivValue = "fdsr5LoPP785-g.f"; // Debe ser de 16 caracteres
    private static String keyValue = "AES_KEY_PLACEHOLDER";

    /**
     * Encrypt the string
     */
    public static final String encrypt(String value) {

        // Any failure, including a null value, returns null instead of throwing.
        try {
            // Verificar largo de clave (key)
            if (keyValue.length() < blockSize) {

                // Short keys are padded with '0', so a 10-char key gets 6 zeros. The result is
                // stored back in the static field, so later calls find it already 16 long and
                // change nothing.
                int toAdd = blockSize - keyValue.length();

                for (int i = 0; i < toAdd; i++) {
                    keyValue += "0";
                }

            } else if (keyValue.length() > blockSize) {
                // Si la clave es más larga que el Block Size, quedarse
                // sólamente con los caracteres que caben en el Block Size
                keyValue = keyValue.substring(0, blockSize);
            }

            // ISO-8859-1 maps each char to one byte, so 16 chars give the 16-byte IV that CBC
            // requires.
            IvParameterSpec iv = new IvParameterSpec(ivValue
                    .getBytes("ISO-8859-1"));
            SecretKeySpec skeySpec = new SecretKeySpec(keyValue
                    .getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // This uses the platform default charset. Decrypt must run under the same default for
            // non-ASCII text to round-trip.
            byte[] encrypted = cipher.doFinal(value.getBytes());

            // PKCS5 pads to whole blocks: a 5-byte input becomes 16 bytes, or 24 Base64 chars, and
            // a 16-byte input becomes 32 bytes.
            String encString = DatatypeConverter.printBase64Binary(encrypted);
            return encString;
        } catch (Exception e) {
        	return null;
        } 

    }

    /**
     * Decrypt the string
     */
    public static final String decrypt(String encrypted) {

        // Bad padding or a null argument makes this return null.
        try {

            // Verificar largo de clave (key)
            if (keyValue.length() < blockSize) {

                int toAdd = blockSize - keyValue.length();

                for (int i = 0; i < toAdd; i++) {
                    keyValue += "0";
                }

            } else if (keyValue.length() > blockSize) {
                // Si la clave es más larga que el Block Size, quedarse
                // sólamente con los caracteres que caben en el Block Size
                keyValue = keyValue.substring(0, blockSize);
            }

            // The Base64 round trip yields the same IV bytes that encrypt uses, and both sides
            // must agree on them.
            String iVString = DatatypeConverter.printBase64Binary(ivValue
                    .getBytes("ISO-8859-1"));
            IvParameterSpec iv = new IvParameterSpec(DatatypeConverter
                    .parseBase64Binary(iVString));
            SecretKeySpec skeySpec = new SecretKeySpec(keyValue
                    .getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // The decoded ciphertext must be a multiple of 16 bytes, otherwise doFinal throws and
            // null is returned.
            byte[] original = cipher.doFinal(DatatypeConverter
                    .parseBase64Binary(encrypted));

            // Decoded with the platform default charset, matching value.getBytes() in encrypt.
            String origString = new String(original);
            return origString;

        } catch (Exception ex) {
        	return null;
        } 

    }

}
