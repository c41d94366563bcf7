package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The identities jobs rely on: the mail checker keys mailboxes being checked in a Hashtable,
 * organizations are matched by id, and an organization's domains skip duplicates through
 * Domain.equals.
 */
public class EqualityTest
{
    private static MailBox mailBox(String email, String password)
    {
        MailBox box = new MailBox();
        box.setEmail(email);
        box.setProtocol("POP3");
        box.setServer("mail.example.com");
        box.setPort(110);
        box.setUsername("support");
        box.setPassword(password);
        box.setFolder("INBOX");
        return box;
    }

    @Test
    public void mailBoxBeingCheckedIsFoundAgainWhenReadAfresh()
    {
        Hashtable<MailBox, Long> checking = new Hashtable<MailBox, Long>();
        checking.put(mailBox("support@example.com", "old"), 1L);

        // the same account read again from the database, after its password was changed
        assertEquals(Long.valueOf(1L), checking.get(mailBox("Support@Example.com", "new")));
        assertNull(checking.get(mailBox("sales@example.com", "old")));

        checking.remove(mailBox("support@example.com", "new"));
        assertTrue(checking.isEmpty());
    }

    @Test
    public void organizationsAreEqualByIdOnly()
    {
        Organization a = new Organization();
        a.setId(5);
        a.setName("Sales");
        Organization b = new Organization();
        b.setId(5);
        b.setName("Support");
        Organization c = new Organization();
        c.setId(6);
        c.setName("Sales");
        assertTrue(a.equals(b));
        assertFalse(a.equals(c));
    }

    @Test
    public void organizationDomainsSkipDuplicatesIgnoringCase()
    {
        Organization org = new Organization();
        org.setDomain("example.com, ,Example.COM,other.org");
        org.setDomain("other.org");
        assertEquals(2, org.getDomains().size());
        assertEquals("example.com,other.org", org.getDomain());

        Domain d = new Domain();
        d.setDomain("OTHER.org");
        d.setId(9);
        assertTrue(org.getDomains().contains(d));
    }
}
