/*
 * Looks up localized server messages from properties files in the server home's conf folder. Each
 * bundle is loaded once per class loader and per name, branding and locale key, then cached in a
 * map keyed weakly by class loader. getMessage with a Locale turns spaces in a key into
 * underscores and falls back to the key text when a message is missing. The class-based getters
 * instead throw MissingResourceException and can fill MessageFormat placeholders.
 */
package com.common.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ServerBundle {
    static Log _logger = LogFactory.getLog(ServerBundle.class);

    /**
     * Optional branding part of the cache key; while it is null, the key holds a '-' in its place.
     */
    private static String brandingToken = null;

    public static void main(String[] args) {
        String text = ServerBundle.getMessage(Locale.getDefault(), "test1");
        text = ServerBundle.getMessage(Locale.getDefault(), "test2");
        text = ServerBundle.getMessage(new Locale("zh", "CN"), "test1");
        text = ServerBundle.getMessage(Locale.getDefault(), "test2");
    }

    /**
     * Read once at class initialization, so later changes to the JVM default locale do not reach
     * it.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    public static String getMessage(String resName) {
        return(getMessage(DEFAULT_LOCALE, resName));
    }

    /**
     * Always uses the server bundle from this class's loader. The lookup key is the untrimmed name
     * with spaces turned into underscores, so "No Data" looks up No_Data. A missing key makes
     * getString throw; the trimmed name is then returned with underscores turned back into spaces,
     * so "No_Data" comes back as "No Data". Only a null bundle, which loadBundle returns on an
     * IOException, raises MissingResourceException.
     */
    public static String getMessage(Locale locale, String resName) {
        ClassLoader loader = ServerBundle.class.getClassLoader();
        ResourceBundle b = getBundleFast("server", locale, loader);

        if (b != null) {
            try {
                String k = resName;
                resName = k.trim();
                // indexOf > 0 ignores a space at index 0, so a name whose only space is leading
                // keeps it in the key.
                if (k.indexOf(" ") > 0) {
                    k = k.replaceAll(" ", "_");
                }
                String val = b.getString(k);
                if (val == null) {
                    val = resName;
                }

                return val;
            }
            catch (Exception e) {
                if (resName.indexOf("_") > 0 ) {
                    resName = resName.replaceAll("_", " ");
                }

                return resName;
            }
        }

        throw new MissingResourceException("No bundle ", "No bundle", null);
    }

    public static String getBranding() {
        return(brandingToken);
    }

    /**
     * The bundle name comes from the class's package, and the lookup uses the JVM default locale
     * of this moment, not DEFAULT_LOCALE.
     */
    public static ResourceBundle getBundle(Class clazz)
     throws MissingResourceException {
        String name = findName(clazz);
        return(getBundle(name, Locale.getDefault(), clazz.getClassLoader()));
    }

    /**
     * a.b.C gives a.b.Bundle, which loadBundle reads as conf/a/b/Bundle.properties; a class
     * without a package gives Bundle.
     */
    private static String findName(Class clazz) {
        String pref = clazz.getName();
        int last = pref.lastIndexOf('.');
        if (last >= 0) {
            pref = pref.substring(0, last + 1);
            return(pref + "Bundle");
        } else {
            return("Bundle");
        }
    }

    /**
     * Read-only bundle over loaded properties. handleGetObject returns null for a missing key, and
     * ResourceBundle turns that into MissingResourceException.
     */
    private static final class PBundle
     extends ResourceBundle {
        private final Map m;
        private final Locale locale;
        public PBundle(Map m, Locale locale) {
            this.m = m;
            this.locale = locale;
        }
        public Enumeration getKeys() { return(Collections.enumeration(m.keySet())); }
        protected Object handleGetObject(String key) { return(m.get(key)); }
        public Locale getLocale() { return(locale); }
    }


    public static final ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader)
     throws MissingResourceException {
        ResourceBundle b = getBundleFast(baseName, locale, loader);
        if (b != null) {
            return(b);
        }
        throw(new MissingResourceException("No such bundle " + baseName, baseName, null));
    }

    /**
     * Maps each class loader to a map from name/branding/locale key to bundle. WeakHashMap lets an
     * entry go once its loader is no longer strongly reachable.
     */
    private static final Map bundleCache = new WeakHashMap();

    /**
     * The outer map is locked only to find or create the loader's map; that map is then locked for
     * the lookup and load, so one key is loaded once per loader. Null results are not cached, so a
     * failed load is retried on each call.
     */
    private static ResourceBundle getBundleFast(String name, Locale locale, ClassLoader loader) {
        Map m;
        synchronized (bundleCache) {
            m = (Map)bundleCache.get(loader);
            if (m == null) {
                bundleCache.put(loader, m = new HashMap());
            }
        }
        String localeStr = locale.toString();
        // Sized exactly for the name, the branding (or one '-'), two slashes and the locale. For
        // example, server with locale zh_CN and no branding gives server/-/zh_CN, 14 characters.
        char[] k = new char[name.length() + ((brandingToken != null)?brandingToken.length():1) + 2 + localeStr.length()];
        /* concatenate the key: name/branding/locale */
        int pos = 0;
        name.getChars(0, name.length(), k, pos);
        pos += name.length();
        k[pos++] = '/';

        if (brandingToken == null) {
            k[pos++] = '-';
        } else {
            brandingToken.getChars(0, brandingToken.length(), k, pos);
            pos += brandingToken.length();
        }
        k[pos++] = '/';
        localeStr.getChars(0, localeStr.length(), k, pos);
        String key = new String(k);

        synchronized (m) {
            ResourceBundle b = (ResourceBundle)m.get(key);
            if (b != null) {
                return(b);
            } else {
                b = loadBundle(name, locale, loader);
                if (b != null) {
                    m.put(key, b);
                }
                return(b);
            }
        }
    }

    /**
     * Reads conf/<name>_<lang>_<COUNTRY>.properties under the server home, falling back to
     * conf/<name>.properties; English locales go straight to the plain file. For zh_CN the server
     * bundle tries server_zh_CN.properties first. A missing file is logged and gives an empty
     * bundle, so every key then falls back; only an IOException while reading yields null.
     */
    private static ResourceBundle loadBundle(String name, Locale locale, ClassLoader loader) {
        String sname = name.replace('.', '/');

        Properties p = new Properties();

        String localeSuffix = "_" + locale.getLanguage() + "_" + locale.getCountry();
        // A language with no country still gets a trailing underscore, so zh gives _zh_; this is
        // why startsWith("_en_") catches plain en as well as en_US.
        if (localeSuffix.startsWith("_en_")) {
            localeSuffix = "";
        }

        String res = sname + localeSuffix + ".properties";
        String fileName = CommonServlet.getConfig().getServerHome() + "/conf/"+res;
        File rFile = new File(fileName);
        if (!rFile.exists()) {
            fileName = CommonServlet.getConfig().getServerHome() + "/conf/"+sname + ".properties";
        }
        rFile = new File(fileName);
        _logger.info("Resource File: " + rFile.getAbsolutePath());
        if (rFile.exists()) {
            try
            {
                InputStream is = new FileInputStream(fileName);
                try
                {
                    p.load(is);
                }
                finally
                {
                    is.close();
                }
            }
            catch(IOException e)
            {
                return(null);
            }
        }
        else
        {
            _logger.error("Resource file doesn't exist:" + rFile.getAbsolutePath());
        }

        return(new PBundle(p, locale));
    }

    /**
     * Unlike the Locale variant, a missing bundle or key throws MissingResourceException here.
     */
    public static String getMessage(Class clazz, String resName)
     throws MissingResourceException {
        return(getBundle(clazz).getString(resName));
    }

    public static boolean isChiniese(HttpServletRequest request) {
        return "zh".equals(request.getLocale().getLanguage());
    }

    public static String getMessage(HttpServletRequest request, String resName) {
        return ServerBundle.getMessage(request.getLocale(), resName);
    }

    public static String getMessage(Class clazz, String resName, Object param1) throws MissingResourceException {
        return getMessage(clazz, resName, new Object[] {param1});
    }

    public static String getMessage(Class clazz, String resName, Object param1, Object param2) throws MissingResourceException {
        return getMessage(clazz, resName, new Object[] {param1, param2});
    }

    public static String getMessage(Class clazz, String resName, Object param1, Object param2, Object param3) throws MissingResourceException {
        return getMessage(clazz, resName, new Object[] {param1, param2, param3});
    }

    /**
     * Fills {0}, {1} and so on in the message; "Saved {0}" with x gives "Saved x".
     */
    public static String getMessage(Class clazz, String resName, Object[] arr) throws MissingResourceException {
        return MessageFormat.format(getMessage(clazz, resName), arr);
    }
}
