package com.common.utils;

import java.util.Properties;

/**
 * Checks of the signed licence file. No public key ships with the product, so no signature can
 * be verified and no licence is accepted: the product runs as the unlicensed edition.
 */
public class VerSig
{
    /**
     * Would load the signed licence at path into props after checking its signature. Without a
     * key nothing can be verified, so it returns false and leaves props untouched.
     */
    public static boolean verify(String path, Properties props)
    {
        return false;
    }

    /**
     * Would check the licence's host names against this server. A licence never gets past
     * verify, so there is nothing to match: returns false.
     */
    public static boolean verifyProperties(Properties props, boolean checkHosts)
    {
        return false;
    }

    public static boolean isLinux()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }
}
