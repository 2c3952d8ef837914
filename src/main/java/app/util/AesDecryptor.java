package app.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Desencriptado AES 128 (CBC) de cadenas en forma Hex.
 */

public class AesDecryptor {

  /**
   * Public Constructor.
   * @param secretKey String
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   */
  public AesDecryptor(final String secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Field initialisers run before this body even though the fields are declared below, so ivText
    // is already set here. A null secretKey throws NullPointerException at the length call.
    this.keyText = secretKey;
    // Asegura que la clave tiene 16 caracteres: rellena con espacios o recorta.
    int strLen = this.keyText.length();
    // Example: "abc" gets 13 spaces appended, while a 20-character key keeps only its first 16
    // characters.
    if (strLen < 16) {
      int charsToAdd = 16 - strLen;
      for (int i = 0; i  < charsToAdd; i++) {
        this.keyText = this.keyText + " ";
      }
    } else {
      this.keyText = this.keyText.substring(0, 16);
    }
    // getBytes uses the platform charset. A key with non-ASCII characters yields more than 16
    // bytes, and init then rejects any length other than 16, 24 or 32.
    this.secretKey = new SecretKeySpec(this.keyText.getBytes(), "AES");
    this.ivSpec = new IvParameterSpec(ivText.getBytes());
    // With NoPadding, the input to decrypt must be whole 16-byte blocks (32 hex digits each), or
    // doFinal throws IllegalBlockSizeException.
    cipher = Cipher.getInstance("AES/CBC/NoPadding");
  }

  private String ivText   = "5f_./G{-]0(32Fg!";
  private String keyText  = null;
  private Cipher cipher   = null;
  private SecretKeySpec secretKey   = null;
  private IvParameterSpec ivSpec    = null;


  /**
   * Convierte una cadena Hex en bytes[].
   * @param s String Hex
   * @return bytes[]
   */
  public final byte[] hexToBytes(final String s) {
    byte[] b = null;
    int len = 0;
    if(s == null) { return b; }
    // Check for a hex string smaller than 2 (since we divide by 2 to determine the size of the byte array)
    if (s.length() < 2) {
      return null;
    } else {
      // Two hex digits make one byte, and an odd trailing digit is dropped. Example: "0aff" gives
      // {10, -1}. Non-hex characters throw NumberFormatException.
      len = s.length() / 2;
      b = new byte[len];
      for (int i = 0; i < len; i++) {
        b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
      }
    }
    return b;
  }


  /**
   * Desencripta el texto recibido en Hex y lo devuelve como String.
   * @param encryptedCodeInHex String Hex
   * @return text String
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   */
  public final String decrypt(final String encryptedCodeInHex) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException  {
    byte[] dectyptedBytes = null;
    // Re-initialising on every call resets the CBC state, so one instance can decrypt several
    // strings in turn. The shared Cipher means calls must not overlap across threads.
    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
    dectyptedBytes = hexToBytes(encryptedCodeInHex);
    dectyptedBytes = cipher.doFinal(dectyptedBytes);
    String text = new String(dectyptedBytes);
    // trim drops leading and trailing characters up to the space character, including zero bytes
    // and spaces left in the last block.
    return text.trim();
  }

}
