// STAND-IN: not part of the product. Plays the Active Directory server of the help desk's "Import
// users from Active Directory" (com.fentenia.server.UserImporter.ADImporter): an UnboundID in-memory
// LDAP directory (com.unboundid:unboundid-ldapsdk from Maven Central) on 127.0.0.1, loaded from an
// LDIF file (users.ldif beside this file: domain "example", users under CN=Users).
// Like AD it accepts a simple bind as DOMAIN\account: the name is mapped to the entry whose
// sAMAccountName is the account, and that entry's userPassword is checked. No schema is enforced, so
// AD's object classes and attributes (user, sAMAccountName, ...) load as they are.
//
//   java -cp unboundid-ldapsdk.jar LdapStandIn.java [ldif] [port] [base DN]
//   defaults: users.ldif beside this file, port 389 (the importer's fixed port), DC=example,DC=com
// (stubs/ldap/start.sh fetches the jar and runs it.)

import java.io.File;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class LdapStandIn {
	public static void main(String[] args) throws Exception {
		String here = new File(LdapStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		String ldif = args.length > 0 ? args[0] : new File(here, "users.ldif").getPath();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 389;
		String base = args.length > 2 ? args[2] : "DC=example,DC=com";

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getByName("127.0.0.1"), port, null));
		final InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				String name = bind.getBindDN();
				int slash = name.indexOf('\\');
				if (slash < 0)
					return;
				String account = name.substring(slash + 1);
				SearchResultEntry entry = server[0].searchForEntry(base, SearchScope.SUB,
						Filter.createEqualityFilter("sAMAccountName", account));
				// an unknown account binds as a DN that does not exist: invalid credentials, as AD answers
				String dn = entry != null ? entry.getDN() : "CN=" + Filter.encodeValue(account) + ",CN=Users," + base;
				request.setRequest(new SimpleBindRequest(dn, bind.getPassword().getValue()));
			}
		});
		server[0] = new InMemoryDirectoryServer(config);
		int count = server[0].importFromLDIF(true, ldif);
		server[0].startListening();
		System.out.println("LDAP stand-in on ldap://127.0.0.1:" + server[0].getListenPort() + " base " + base + ", "
				+ count + " entries from " + ldif);
	}
}
