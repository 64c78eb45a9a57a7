package com.jalvedex.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IOUtils {

  /** The AES key of the verification requests and answers, shared with the server. */
  private static final byte[] CIPHER_KEY = { 'j', 'a', 'l', 'v', 'e', 'd', 'e', 'x', '.', 'p', 'u', 'r', 'c', 'h', 'a', 's' };

  private IOUtils() {}

  /**
   * Reads key=value lines into a map; lines starting with '#' are skipped. The stream is closed.
   */
  public static Map<String, String> mapFromStream(InputStream in, String charset) throws IOException {
    Map<String, String> m = new HashMap<String, String>();
    try {
      // A null charset means UTF-8.
      BufferedReader r = new BufferedReader(new InputStreamReader(in, charset == null ? "UTF-8" : charset));
      String line;
      while ((line = r.readLine()) != null) {
        line = line.trim();
        int eq = line.indexOf('=');
        // The line is trimmed first, so an indented '#' line is skipped too. Only the first '='
        // splits, so values may hold '='. A later duplicate key wins.
        if (line.startsWith("#") || eq < 0) continue;
        m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
      }
    } finally {
      in.close();
    }
    return m;
  }

  public static String decodeData(byte[] data, String charset) {
    if (data == null) return null;
    try {
      return new String(data, charset);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset name falls back to the platform default.
      return new String(data);
    }
  }

  /**
   * 32 lowercase hex digits.
   */
  public static String md5(String s) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder(32);
      for (byte b : d) {
        // forDigit gives lowercase letters; the mask keeps the high nibble from sign extending.
        sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static String encrypt(String s) {
    try {
      // NO_WRAP keeps the text on one line, so it can go into a URL.
      return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes("UTF-8")), Base64.NO_WRAP);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Null for text that does not decrypt.
   */
  public static String decrypt(String s) {
    try {
      // A wrong key, bad padding or bad Base64 all end in null.
      return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(s, Base64.DEFAULT)), "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  private static Cipher cipher(int mode) throws Exception {
    // The other side must use the same mode and padding, or decrypt returns null.
    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
    c.init(mode, new SecretKeySpec(CIPHER_KEY, "AES"));
    return c;
  }
}
