/*
 * Static helpers that read, write and remove browser cookies through GWT's Cookies class, with
 * overloads that fall back to one fixed default cookie name.
 */
package com.fentenia.web.client;

import com.google.gwt.user.client.Cookies;
import com.fentenia.web.common.CommonConstant;

import java.util.Date;

public class AppCookie implements CommonConstant {

	private AppCookie() {

	}

	public static String getCookie() {
		return getCookie("_HeLPdEsK_");
	}

	public static String getCookie(String ckName) {
		return Cookies.getCookie(ckName);
	}

	public static void setCookie(String ckValue) {
		setCookie("_HeLPdEsK_", ckValue);
	}

	public static void setCookie(String ckName, String ckValue) {
		Cookies.setCookie(ckName, ckValue);
	}

	/**
	 * The date sets when the cookie expires; the other setters leave expiry to Cookies' default.
	 */
	public static void setCookie(String ckName, String ckValue, Date date) {
		Cookies.setCookie(ckName, ckValue, date);
	}

	public static void removeCookie() {
		removeCookie("_HeLPdEsK_");
	}

	public static void removeCookie(String ckName) {
		Cookies.removeCookie(ckName);
	}

}
