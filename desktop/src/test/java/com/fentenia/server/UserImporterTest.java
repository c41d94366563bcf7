package com.fentenia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.fentenia.data.User;
import com.fentenia.data.UserImportCsv;

/**
 * CSV user import (Super CSV 2): empty optional cells, a chosen delimiter and the role check.
 */
public class UserImporterTest
{
    @Test
    public void rowWithEmptyOptionalCellsIsImportedWithChosenDelimiter()
    {
        UserImportCsv.UserImportCsvOption option = new UserImportCsv.UserImportCsvOption();
        option.setDelimiterChar(';');
        StringBuffer errors = new StringBuffer();
        List<User> users = UserImporter.getInstance(0).doImport(
                "name;password;role;email;phone\r\nbob;secret;enduser;bob@example.com;\r\n", errors, option);
        assertEquals(errors.toString(), 1, users.size());
        assertEquals("bob", users.get(0).getName());
        assertEquals(3, users.get(0).getRole());
    }

    @Test
    public void rowWithUnknownRoleIsRejected()
    {
        StringBuffer errors = new StringBuffer();
        List<User> users = UserImporter.getInstance(0).doImport(
                "name,password,role\r\nbob,secret,boss\r\nann,secret,agent\r\n", errors, null);
        assertEquals(1, users.size());
        assertEquals("ann", users.get(0).getName());
        assertTrue(errors.length() > 0);
    }
}
