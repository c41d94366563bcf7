package com.fentenia.server;

import java.io.Serializable;

/**
 * An object that maintains a serializable state of an email.
 * The two email objects are equal when the from, to, subject , body hashes are the same
 *  
 */
@SuppressWarnings("serial")
class EmailObject implements Serializable {
	private String _value;
	
	/**
	 * Null subject or body become empty strings; a null from or to is concatenated as the text
	 * "null".
	 */
	public EmailObject(String from, String to, String subject, String body) {
		if (subject == null) {
			subject = "";
		}

		if (body == null) {
			body = "";
		}

		// concatenate the strings together are compute the subject, body hash
		String text = from + ";" + to + "@" + subject + "~" + body;
		// The separators keep field boundaries apart, so "ab"+"c" and "a"+"bc" give different
		// texts.
		int len = text.length();
		// Key joins the string hash, length, middle char and last char; for "a;b@c~d" (length 7)
		// it ends ".7.@.d". The text is always at least 3 characters long, so len/2 - 1 never goes
		// negative.
		_value = text.hashCode() + "." + text.length() + "." + text.charAt(len/2 - 1) + "." + text.charAt(len -1);
	}

	@Override
	public int hashCode() {
		return _value.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Casts without a type check, so comparing with another type throws ClassCastException.
		EmailObject e = (EmailObject) o;
		return _value.equals(e._value);
	}
}
