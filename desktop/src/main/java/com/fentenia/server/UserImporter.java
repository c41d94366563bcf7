/*
 * Turns user lists from CSV text or from an Active Directory search over LDAP into User objects.
 * Each user is stamped with one customer ID, and each password is replaced by its MD5 hex digest.
 * getInstance sets the customer ID that every import then copies onto each user. CSV imports first
 * read the whole input into a line list for error reports, then parse it with Super CSV against
 * the header row; bad rows are reported to the caller's error buffer and skipped. AD imports run
 * the inner ADImporter, which binds, searches and collects raw attribute values, and then convert
 * what it found.
 */
package com.fentenia.server;

import com.fentenia.data.User;
import com.fentenia.data.UserImportAD;
import com.fentenia.data.UserImportCsv;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.StrNotNullOrEmpty;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.prefs.CsvPreference;

public class UserImporter {

	private static UserImporter instance = new UserImporter();
	/**
	 * Customer ID copied onto every imported user; it stays -1 unless getInstance sets it.
	 */
	private long customerID = -1; 
	static Log _logger = LogFactory.getLog(UserImporter.class);
	private UserImporter()
	{

	}

	/**
	 * Each call returns a new importer bound to the given customer, so importers for different
	 * customers do not share an ID.
	 */
	public static UserImporter getInstance(long customerID){
		UserImporter importer = new UserImporter();
		importer.customerID = customerID;
		return importer;
	}

	/**
	 * Decodes the stream with the platform default charset before parsing.
	 */
	public List<User> doImport(InputStream in,StringBuffer errorBuffer,UserImportCsv.UserImportCsvOption csvImportOption){
		InputStreamReader r = new InputStreamReader(in);
		return doImport(r,errorBuffer,csvImportOption);
	}

	public List<User> doImport(String csvContent,StringBuffer errorBuffer,UserImportCsv.UserImportCsvOption csvImportOption){
		StringReader r = new StringReader(csvContent);
		return doImport(r,errorBuffer,csvImportOption);
	}

	/**
	 * Parses CSV whose first row names the columns and returns one User per valid row. It returns
	 * an empty list when the header is unreadable or has fewer than three columns, or on an I/O
	 * error. Row errors, with the text of the failing row, are appended to errorBuffer.
	 */
	private List<User> doImport(Reader r,StringBuffer errorBuffer,UserImportCsv.UserImportCsvOption csvImportOption){
		try{
			List<String> lines = new ArrayList<String>();
			InputStreamReader copyReader = null;
			ByteArrayOutputStream bos = null;
			ByteArrayInputStream bis = null;

			// a reader that cannot be reset is copied so the CSV parser gets its own stream
			if(!r.markSupported()){
				bos = new ByteArrayOutputStream();
				IOUtils.copy(r, bos);
				bis = new ByteArrayInputStream(bos.toByteArray());
				copyReader = new InputStreamReader(bis);
			}
			// Reads every line up front so that a row error can quote its source line; afterwards
			// the original reader is exhausted, which is why it is either copied above or reset
			// below.
			BufferedReader br = new BufferedReader(r);
			String line = null;
			while((line = br.readLine()) != null){
				lines.add(line);
			}

			// Rewinds the reader for the CSV parser; a StringReader with no mark set goes back to
			// its start.
			if(r.markSupported()){
				r.reset();
			}

			CsvPreference csvPreference = CsvPreference.STANDARD_PREFERENCE;
			// A positive delimiter from the options replaces the comma of the standard preference,
			// keeping double quotes and CRLF line ends; for example, a ';' delimiter parses a;b;c
			// as three cells.
			if(csvImportOption != null && csvImportOption.getDelimiterChar() > 0){
				csvPreference = new CsvPreference.Builder('"', csvImportOption.getDelimiterChar(), "\r\n").build();
			}

			CsvBeanReader csvBeanReader = new CsvBeanReader(copyReader == null ? r : copyReader,csvPreference);
			String[] csvHeader = null;
			boolean csvHeaderChecked = true;
			try{
				csvHeader = csvBeanReader.getHeader(true);
			}
			catch(IOException ioe){
				errorBuffer.append(ioe).append("\n");
				csvHeaderChecked = false;
			}			
			//헤더인 필드인지 검사
			if(csvHeader == null || csvHeader.length < 3){
				// With no header, or fewer than three header columns, parsing is skipped and the
				// method ends with an empty list.
				errorBuffer.append("invalid format of csv header").append("\n");
				csvHeaderChecked = false;
			}
			List<User> userList = new ArrayList<User>();
			if(csvHeaderChecked) {
				final CellProcessor[] cellProcessors = new CellProcessor[csvHeader.length];
				// Builds one processor per column, chosen by header name: password and name must
				// be non-empty, role must be one of UserImportCsv.PERMITTED_ROLES, and any other
				// column turns an empty cell into "".
				for(int i = 0,n = csvHeader.length; i < n; i++){
					if("password".equals(csvHeader[i]) 
							|| "name".equals(csvHeader[i])){
						cellProcessors[i] = new StrNotNullOrEmpty();
					}
					else if("role".equals(csvHeader[i])){
						cellProcessors[i] = new RequireStr(UserImportCsv.PERMITTED_ROLES);
					}
					else {
						// Super CSV 2 reads an empty cell as null; keep the 1.x result "" so optional columns may be empty
						cellProcessors[i] = new ConvertNullTo("");
					}
				}

				Object obj = null;
				// Reads rows until read returns null at end of input, which is the normal exit and
				// returns the collected users. A row that throws is reported and skipped, and the
				// loop goes on to the next row.
				while(true){
					try{
						obj = csvBeanReader.read(UserImportCsv.class, csvHeader, cellProcessors);
						if(obj == null) {
							return userList;
						}
						// Stamps the customer ID and stores the password as its 32-character MD5
						// hex digest, so the plain value from the file is not kept.
						User u = ((UserImportCsv)obj).getUser();
						u.setCustomerID(this.customerID);
						u.setPassword(DigestUtils.md5Hex(u.getPassword()));
						userList.add(u);
					}
					catch(Exception e){
						errorBuffer.append(e).append("\n");
						int lineNumber = csvBeanReader.getLineNumber();
						if(lineNumber < lines.size()){
							errorBuffer.append("Line:").append(lines.get(lineNumber -1)).append("\n");
						}
					}
				}
			}
			// Reached only when the header check fails, since the row loop leaves by returning.
			csvBeanReader.close();
			if(r != null){
				r.close();
			}
			if(copyReader != null){
				copyReader.close();
			}
			if(bos != null){
				bos.close();
			}
			if(bis != null){
				bis.close();
			}
			if(br != null){
				br.close();
			}
		}
		catch(IOException e){
			_logger.error("" ,e);
		}
		return new ArrayList<User>();
	}
	
	/**
	 * Runs an AD search with the given options and appends its messages to errBuffer. Each entry
	 * found becomes a User with the customer ID set and the password replaced by its MD5 hex
	 * digest. Returns an empty list when nothing was found.
	 */
	public List<User> doImport(UserImportAD.UserImportAdOption option,StringBuffer errBuffer){
		ADImporter importer = new ADImporter(option);
		importer.setReturningAttributes(UserImportAD.REQUIRED_ATTRIBUTES);
		importer.doImport();
		errBuffer.append(importer.getMessage());
		List<UserImportAD> userADList = importer.getADUsers();
		List<User> users = new ArrayList<User>();
		if(userADList != null && userADList.size() > 0){
			for(UserImportAD userAD : userADList){
				User u = userAD.getUser();
				u.setPassword(DigestUtils.md5Hex(u.getPassword()));
				u.setCustomerID(this.customerID);
				users.add(u);
			}
		}
		return users;
	}
	/**
	 * Binds to a directory server over LDAP and collects each user entry under CN=Users as a
	 * UserImportAD holding all returned attribute values. Problems go to its own error buffer,
	 * read through getMessage. Callers set the returning attributes before calling doImport.
	 */
	class ADImporter {

		private UserImportAD.UserImportAdOption _option;

		private static final String PROTOCOL = "ldap";
		private static final int LDAP_PORT = 389;

		private String _defaultSecurityAuthentication = "simple";

		private String[] _returningAttributes;
		private String _searchFilter = "objectClass=User";

		private StringBuffer _errorBuffer = new StringBuffer();
		private List<UserImportAD> _userList = new ArrayList<UserImportAD>();

		public ADImporter(UserImportAD.UserImportAdOption option){
			this._option = option;
		}
		public void setReturningAttributes(String[] returningAttributes){
			this._returningAttributes = returningAttributes;
		}
		public String getMessage(){
			return _errorBuffer.toString();
		}
		public List<UserImportAD> getADUsers(){
			return _userList;
		}

		public void doImport(){
			if(_option == null){
				throw new NullPointerException("Import options is null.");
			}
			Hashtable hashEnv = new Hashtable();
			hashEnv.put(Context.SECURITY_AUTHENTICATION, _defaultSecurityAuthentication);
			String adminName = _option.getDomain() + "\\" + _option.getUserName();
			hashEnv.put(Context.SECURITY_PRINCIPAL, adminName);
			hashEnv.put(Context.SECURITY_CREDENTIALS, _option.getPassword());
			hashEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

			hashEnv.put(Context.PROVIDER_URL, PROTOCOL + "://" + _option.getServer() + ":" + LDAP_PORT);

			try {
				LdapContext cxt = new InitialLdapContext(hashEnv, null);
				SearchControls searchControls = new SearchControls();
				searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				String searchBase = "DC=" + _option.getDomain() + ",DC=com";
				searchControls.setReturningAttributes(_returningAttributes);
				NamingEnumeration answer = cxt.search(searchBase, _searchFilter, searchControls);
				while(answer.hasMoreElements()){
					SearchResult sr = (SearchResult) answer.next();
					String srName = sr.getName();
					// Result names are relative to the search base, so only entries whose name
					// contains CN=Users are kept; for example, CN=u1,CN=Users passes and
					// CN=u2,OU=Staff is skipped.
					if(srName.indexOf("CN=Users") < 0){
						continue;
					}
					Attributes attributes = sr.getAttributes();
					if (attributes != null) {
						try {
							UserImportAD userAD = new UserImportAD();
							NamingEnumeration ne = attributes.getAll();
							while (ne.hasMore()) {
								Attribute attribute = (Attribute) ne.next();
								String attributeID = attribute.getID();
								NamingEnumeration e = attribute.getAll();
								// A multi-valued attribute calls addValue once per value under the
								// same attribute ID.
								while (e.hasMore()) {
									String attributeValue = e.next().toString();
									userAD.addValue(attributeID,attributeValue);
								}
							}
							_userList.add(userAD);
						}
						catch (NamingException e) {
							// An entry whose attributes cannot be read is dropped, and the search
							// continues with the next result.
							_errorBuffer.append(e).append("\n");
						}
					}
				}
			} 
			catch (NamingException e) {
				_logger.error("",e);
				_errorBuffer.append(e).append("\n");	
			}
		}
	}

}
