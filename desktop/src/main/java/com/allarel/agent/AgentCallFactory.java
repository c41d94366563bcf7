/*
 * Sends the desktop agent's requests to its server through one shared commons-httpclient client
 * configured from AgentConfig. initialize must run before any request method, because it creates
 * the client and sets up https and proxy use; until then the client field is null. createCall
 * builds a call stamped with the agent's identity, and execute posts it as XML and turns the reply
 * back into a Response. upload and the two download methods move files as multipart or form posts.
 * Every request method is synchronized on the single instance, so requests run one at a time on
 * the shared client.
 */
package com.allarel.agent;

import com.allarel.common.AgentCall;
import com.allarel.common.CustomFilePart;
import com.allarel.common.HttpCall;
import com.fentenia.server.ObjectXMLConvertor;
import com.allarel.web.common.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class AgentCallFactory {
	private static Logger _logger = Logger.getLogger(AgentCallFactory.class.getName());
	private AgentConfig _agentConfig;
	private HttpClient _httpClient = null;
	private static AgentCallFactory _instance;
	
	public static synchronized AgentCallFactory getInstance() {
		if (_instance == null) {
			_instance = new AgentCallFactory(AgentConfig.getInstance());
		}
		return _instance;
	}
	
	private AgentCallFactory(AgentConfig config) {
		_agentConfig = config; 
	}
	
	public void initialize() {
		// https
		Protocol.unregisterProtocol("https");
		Protocol.registerProtocol("https", new Protocol("https", new SSLProtocolSocketFactory(), _agentConfig.getPort()));
		
		_httpClient = new HttpClient();
		
		// proxy
		if (_agentConfig.getProxyHost() != null) {
			// Proxy use is switched on only by a non-null proxy host; credentials are added only
			// when a proxy username is also set, and they are scoped to that proxy host and port
			// alone.
			_httpClient.getHostConfiguration().setProxy(_agentConfig.getProxyHost(), _agentConfig.getProxyPort());
			if (_agentConfig.getProxyUsername() != null) {
				AuthScope scope = new AuthScope(_agentConfig.getProxyHost(), _agentConfig.getProxyPort());
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(_agentConfig.getProxyUsername(), _agentConfig.getProxyPassword());
				_httpClient.getState().setProxyCredentials(scope, credentials);
			}
		}
	}

	public AgentCall createCall() {
		// The target is the main servlet URL from AgentConfig; the agent id is -1 while none is
		// stored.
		AgentCall call = new AgentCall(_agentConfig.getURL());
		call.setCustomerID(_agentConfig.getCustomerID());
		call.setAgentID(_agentConfig.getAgentID());
		return call;
	}
	
	public synchronized Response execute(HttpCall call) throws IOException {
		PostMethod method = null;
		try {
			method = new PostMethod(call.getURL());
			method.addRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
			method.addParameter("call", ObjectXMLConvertor.getInstance().toXML(call));
			// Provide custom retry handler is necessary
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
			int statusCode = _httpClient.executeMethod(method);
			// A non-200 status does not throw: the caller gets a Response whose message is the
			// status line, so only transport failures surface as IOException.
			if (statusCode != HttpStatus.SC_OK) {
				Response rs = new Response();
				rs.setMessage(method.getStatusLine().toString());
				_logger.log(Level.WARNING, "Method failed: " + method.getStatusLine() + "; URL=" + call.getURL());
				return rs;
			}
			// The body is read in full before the finally block releases the connection, which
			// would end the stream.
			InputStream is = method.getResponseBodyAsStream(); 
			String xml = convertStreamToString(is);
			// A non-empty body must be the XML of a Response; an empty one, such as a 200 with no
			// content, yields a Response carrying the status line instead.
			if (xml.length() > 0) {
				return (Response) ObjectXMLConvertor.getInstance().fromXML(xml);
			}
			Response rs = new Response();
			rs.setMessage(method.getStatusLine().toString());
			_logger.log(Level.WARNING, "Method failed. Response is empty");
			return rs;
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
    /**
     * Reads with the platform default charset and ends every line with \n, so a body a\r\nb
     * becomes a\nb\n. A read error is logged and the text read so far is returned, an empty stream
     * gives an empty string, and the stream is closed in every case.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
            String line = null;
            try {
            	while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
        	} catch (IOException e) {
        		_logger.log(Level.WARNING, "convert stream error", e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return sb.toString();
    }
	
	public synchronized void upload(String file, String url, String callID) throws IOException {
		File f = new File(file);
		PostMethod filePost = new PostMethod(url);

		try {
			Part[] parts;
			// An unreadable or missing file is still reported: the server gets the same action and
			// call id with msg can_not_read in place of the file part.
			if (!f.canRead()) {
				parts = new Part[] {
					new StringPart("action", "uploadFromAgent"),
					new StringPart("callID", callID),
					new StringPart("msg", "can_not_read")
				};
			}
			else
			{
				parts = new Part[] {
					new StringPart("action", "uploadFromAgent"),
					new StringPart("callID", callID),
					new CustomFilePart(f.getName(), f)
				};
			}
			filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
			int status = _httpClient.executeMethod(filePost);
			System.out.println("status: " + filePost.getStatusText());
			
			// Only a 200 counts as success; any other status becomes an IOException, unlike
			// execute, which returns a Response.
			if (status != HttpStatus.SC_OK) {
				throw new IOException("uploadFailed. ");
			}
		} finally {
			// release any connection resources used by the method
			filePost.releaseConnection();
		}
	}

    
	public synchronized void download(String path, String file, String url, String callID) throws IOException {
		_logger.info("downloading from: " + url);
		// Joins directory and name with a single slash: path /tmp or /tmp/ with file a.txt both
		// give /tmp/a.txt.
		File f = new File((path.endsWith("/") ? path : path + "/") + file);
		PostMethod method = new PostMethod(url);
		FileOutputStream out = null;
		try {
			method.addParameter("action", "upload");
			method.addParameter("callID", callID);
			method.addParameter("file", file);
			method.addRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Provide custom retry handler is necessary
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
			int statusCode = _httpClient.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + method.getStatusLine());
				throw new IOException("Method failed: " + method.getStatusLine());
			}
			// The target is opened only after a 200, so a failed request leaves any existing file
			// untouched; a successful one overwrites it.
			out = new FileOutputStream(f);
			InputStream is = method.getResponseBodyAsStream();
			byte[] buf = new byte[10240];
			int len;
			// Copies in 10 KB chunks until read returns -1 at end of stream.
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			// The file stream is closed before the connection is released, and both happen even
			// when copying throws.
			if (out != null) {
				out.close();
			}			
			method.releaseConnection();
		}
	}
	
	public synchronized void downloadUpdate(String url, String updateDir) throws IOException {
		System.out.println("url: " + url);
		PostMethod method = new PostMethod(url);
		FileOutputStream out = null;
		try {
			method.addParameter("version", "agentVersion");
			method.addRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Provide custom retry handler is necessary
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
			int statusCode = _httpClient.executeMethod(method);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + method.getStatusLine());
				throw new IOException("Method failed: " + method.getStatusLine());
			}

			// The update directory and any missing parents are created only after a 200 response;
			// each download overwrites update.zip there.
			File f = new File(updateDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			
			out = new FileOutputStream(updateDir + "/update.zip");
			InputStream is = method.getResponseBodyAsStream();
			byte[] buf = new byte[10240];
			int len;
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (out != null) {
				out.close();
			}			
			method.releaseConnection();
		}
	}

}
