/*
 * Gives one shared instance whose strCode XORs each character with a fixed key, cycling through
 * the key's bytes. Encoding XORs the text and then Base64-encodes its UTF-8 bytes. Decoding
 * Base64-decodes first and then applies the same XOR, which restores each character.
 */
package com.fentenia.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Both encrypt and decrypt functions of a string
 * use Base64 (UTF-8)
 */
public class SimpleEncrypt implements Serializable {

	public static final String ENCODE = "ENCODE";
	public static final String DECODE = "DECODE";
	private static final String key = "ENCRYPTION_KEY_PLACEHOLDER";
	private static SimpleEncrypt _instance;

	private SimpleEncrypt() {
	}

	public static SimpleEncrypt getInstance() {
		if (_instance == null) {
			_instance = new SimpleEncrypt();
		}
		return _instance;
	}

	public String strCode(String s) {
		return strCode(s, ENCODE);
	}

	public String strCode(String s, String cMode) {
		// A null mode counts as ENCODE, but any other unknown mode both Base64-decodes the input
		// and Base64-encodes the result.
		if (cMode == null)
			cMode = ENCODE;
		byte[] keys = key.getBytes();
		String str = (ENCODE.equals(cMode)) ? s : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		int len = key.length();
		String code = "";
		int n = str.length();
		for (int i = 0; i < n; i++) {
			int k = i % len;
			code += (char) (str.charAt(i) ^ keys[k]);
		}
		return DECODE.equals(cMode) ? code : Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8));
	}
	
}
