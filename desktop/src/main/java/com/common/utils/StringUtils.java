package com.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * String helpers of the server side: text replacement, HTML escaping and stripping, and the AES
 * encryption of stored passwords.
 */
public class StringUtils
{
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Replaces every occurrence of token; a null or empty token leaves the text as it is.
     */
    public static String replaceString(String text, String token, String repl)
    {
        return org.apache.commons.lang.StringUtils.replace(text, token, repl);
    }

    /**
     * True only for a non-empty string of digits, so the value can be given to Long.parseLong
     * (unless it is too long).
     */
    public static boolean isDigit(String s)
    {
        return s != null && s.length() > 0 && org.apache.commons.lang.StringUtils.isNumeric(s);
    }

    /**
     * Index of the first character at or after from that is one of chars, or -1.
     */
    public static int findOneOf(String s, String chars, int from)
    {
        for (int i = Math.max(from, 0); i < s.length(); i++)
        {
            if (chars.indexOf(s.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Escapes the characters with a meaning in HTML (&amp; &lt; &gt; &quot;); other characters stay
     * as they are.
     */
    public static String escapeHtmlSpecialChars(String s)
    {
        return org.apache.commons.lang.StringUtils.replaceEach(s,
                new String[] {"&", "<", ">", "\""},
                new String[] {"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    /**
     * Removes every tag (text between '&lt;' and the next '&gt;'); entities stay as they are. Null
     * gives an empty string.
     */
    public static String stripHtmlTags(String s)
    {
        if (s == null)
        {
            return "";
        }
        return s.replaceAll("<[^>]*>", "");
    }

    /**
     * Base64 of the UTF-8 bytes, on one line.
     */
    public static String encodeBase64(String s)
    {
        return Base64.encodeBase64String(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * AES-128/CBC of the UTF-8 text with a random IV; the key is taken from the SHA-256 digest of
     * the given key text. Returns Base64 of IV followed by cipher text.
     */
    public static String aesEncrypt(String text, String key) throws GeneralSecurityException
    {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeBase64String(out);
    }

    /**
     * Reverses aesEncrypt; a wrong key or damaged text throws.
     */
    public static String aesDecrypt(String text, String key) throws GeneralSecurityException
    {
        byte[] in = Base64.decodeBase64(text);
        if (in.length <= IV_LENGTH)
        {
            throw new GeneralSecurityException("Encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException
    {
        if (key == null)
        {
            throw new GeneralSecurityException("No key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
