package com.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.Test;

/**
 * Stored passwords are encrypted as Dao.encryptPassword/decryptPassword do: keyed with the
 * FIRST_START_TIME property (epoch milliseconds as text).
 */
public class StringUtilsTest
{
    @Test
    public void aesRoundTripWithStartTimeKey() throws Exception
    {
        String key = "1765540000000";
        String password = "p\u00e4ss w0rd;\u5bc6";
        String encrypted = StringUtils.aesEncrypt(password, key);
        assertNotEquals(password, encrypted);
        assertEquals(password, StringUtils.aesDecrypt(encrypted, key));
        try
        {
            assertNotEquals(password, StringUtils.aesDecrypt(encrypted, "1765540000001"));
        }
        catch (GeneralSecurityException e)
        {
            // a wrong key is expected to fail
        }
    }

    @Test
    public void aesWithoutKeyFails()
    {
        try
        {
            StringUtils.aesEncrypt("secret", null);
            fail("encrypted without a key");
        }
        catch (GeneralSecurityException e)
        {
            // Dao then keeps the text as it is and logs the failure
        }
    }
}
