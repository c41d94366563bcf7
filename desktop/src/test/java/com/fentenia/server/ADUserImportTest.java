package com.fentenia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.common.server.StandIn;
import com.fentenia.data.User;
import com.fentenia.data.UserImportAD;

/**
 * "Import users from Active Directory" against the directory stand-in (stubs/ldap, UnboundID
 * in-memory LDAP on 127.0.0.1:389, the importer's fixed port): bind as DOMAIN\admin, search the
 * domain for objectClass=User and keep the entries under CN=Users.
 */
public class ADUserImportTest {
	private static Process directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		directory = StandIn.start("ldap/LdapStandIn.java", new File(StandIn.stubs(), "ldap/users.ldif").getPath(), "389");
	}

	@AfterClass
	public static void stopDirectory() {
		directory.destroy();
	}

	@Test
	public void importsUsersUnderCnUsers() {
		UserImportAD.UserImportAdOption option = new UserImportAD.UserImportAdOption();
		option.setServer("127.0.0.1");
		option.setDomain("example");
		option.setUserName("Administrator");
		option.setPassword("Passw0rd");
		StringBuffer errors = new StringBuffer();
		List<User> users = UserImporter.getInstance(7).doImport(option, errors);
		assertEquals("", errors.toString());

		Map<String, User> byName = new TreeMap<String, User>();
		for (User u : users)
			byName.put(u.getName(), u);
		// the group and the user outside CN=Users are left out
		assertEquals("[administrator, jsmith, mjones]", byName.keySet().toString());
		User john = byName.get("jsmith");
		assertEquals("john.smith@example.com", john.getEmails().get(0).getEmail());
		assertTrue(john.getDisplayName(), john.getDisplayName().contains("Smith") && john.getDisplayName().contains("John"));
		assertTrue(john.getPhone(), john.getPhone().contains("+1 555 0100") && john.getPhone().contains("+1 555 0101"));
		assertEquals(DigestUtils.md5Hex("jsmith"), john.getPassword());
		assertEquals(3, john.getRole());
		assertEquals(7, john.getCustomerID());
	}

	@Test
	public void wrongPasswordImportsNobodyAndReportsTheBindError() {
		UserImportAD.UserImportAdOption option = new UserImportAD.UserImportAdOption();
		option.setServer("127.0.0.1");
		option.setDomain("example");
		option.setUserName("Administrator");
		option.setPassword("wrong");
		StringBuffer errors = new StringBuffer();
		assertTrue(UserImporter.getInstance(7).doImport(option, errors).isEmpty());
		assertTrue(errors.toString(), errors.toString().contains("AuthenticationException"));
	}
}
