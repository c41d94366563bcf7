/*
 * Serves a downloadable single sign-on authentication script customised for the signed-in user's
 * customer. It checks the session user and that user's customer, then picks a template file by the
 * "script" parameter. Before filling the template, it makes sure the customer has a shared secret,
 * creating and saving one if needed. It then returns the template, with the secret and the SSO
 * endpoint filled in, as an attachment.
 */
package com.fentenia.server.servlets;

import com.fentenia.data.Customer;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.SsoSetting;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerConfig;
import com.fentenia.server.ServerSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 生成Sso脚本文件
 */
public class SsoScriptServlet extends ServletBase {
	/**
	 * A missing or unknown script value, or a template file absent from disk, ends the request
	 * with nothing written to the response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		User user = getUser(request);
		if (user == null) {
			response.setContentType("text/html");
			response.getWriter().write("<error>You have no permission.</error>");
			response.flushBuffer();
			return;
		}
		Customer c = DaoManager.getInstance().getCustomerDao().getCustomer(user.getCustomerID());
		if (c == null) {
			response.setContentType("text/html");
			response.getWriter().write("<error>You have no permission.</error>");
			response.flushBuffer();
			return;
		}
		String script = request.getParameter("script");
		String basePath = ServerConfig.getInstance().getServerDataPath();
		String scriptFile = null;
		if ("jsp".equals(script)) {
			scriptFile = "ihelpdesk_sso_auth.jsp"; 
		} else if ("php".equals(script)) {
			scriptFile = "ihelpdesk_sso_auth.php";
		} else if ("asp".equals(script)) {
			scriptFile = "ihelpdesk_sso_auth.asp";
		}
		if (scriptFile != null) {
			// Templates are read from the sso folder under the server data path.
			File file = new File(basePath + "/sso/" +  scriptFile);
			if (file.exists()) {
				SsoSetting settings = DaoManager.getInstance().getPrefDao(c.getId()).getPrefCustomer().getSsoSetting();
				if (settings == null || settings.getSharedSecret() == null) {
					if (settings == null) settings = new SsoSetting();
					// A new secret is 32 random bytes hashed to a 40-character SHA-1 hex string,
					// stored so that later downloads reuse the same secret.
					byte[] seed = new byte[32];
					new SecureRandom().nextBytes(seed);
					String secret = DigestUtils.shaHex(seed);
					settings.setSharedSecret(secret);
					// The settings are saved back inside a fresh PrefGlobal under the SSO
					// preference key.
					PrefGlobal pref = new PrefGlobal();
					pref.setSsoSetting(settings);
					DaoManager.getInstance().getPrefDao(c.getId()).writePrefCustomer(PrefGlobal.PREF_SSO, pref);
				}
				BufferedReader bfr = new BufferedReader(new FileReader(file));
				StringBuilder builder = new StringBuilder();
				String line;
				while((line = bfr.readLine()) != null) {
					// Each line is checked separately, so a placeholder split across two lines
					// stays unreplaced.
					if(line.contains("{$SHARED_SECRET}")) line = line.replace("{$SHARED_SECRET}", settings.getSharedSecret());
					// The endpoint is the server home followed by SsoServlet.hd, with the
					// customer's URL tail as the c parameter.
					if(line.contains("{$SSO_URL}")) line = line.replace("{$SSO_URL}", ServerSettings.getInstance().getServerHome() +
							"SsoServlet.hd?c=" + c.getUrlTail());
					// Lines are rejoined with "\n" whatever line endings the template used.
					builder.append(line).append("\n");
				}
				bfr.close();
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachment; filename=" + scriptFile);
				response.getWriter().write(builder.toString());
				response.flushBuffer();
			}
		}
	}
}
