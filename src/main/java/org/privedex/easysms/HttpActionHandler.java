/*
 * Answers one HTTP request per call on a connection the caller has already accepted. handleClient
 * reads the request line and headers, checks HTTP Basic credentials against the "EasySMS" shared
 * preferences, then routes on substrings of the request line. Each route writes a complete
 * response, built from the fixed header constants or by the matching HttpAction* class, and hands
 * it the query parameters from parseGetRequest. Text pages go through a buffered writer and binary
 * ones through a buffered byte stream; both are flushed before returning.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpActionHandler {
	private final static String LOGTAG = "EasySMS." + HttpActionHandler.class.getSimpleName();

	/**
	 * Ends with the blank line that closes the header block, so anything written next is body;
	 * "Connection: close" means one response per connection.
	 */
	private static final String HTTP_200_HEADER = "HTTP/1.1 200 OK\r\n"
			+ "Server: EasySMS\r\n"
			+ "Connection: close\r\n"
			+ "Content-Type: text/html; charset=utf-8\r\n"
			+ "\r\n";

	/**
	 * Carries its own body text as well, so callers may append more body after writing it.
	 */
	private static final String HTTP_404_HEADER = "HTTP/1.1 404 NOT FOUND\r\n"
			+ "Server: EasySMS\r\n"
			+ "Connection: close\r\n"
			+ "Content-Type: text/html; charset=utf-8\r\n"
			+ "\r\n"
			+ "Sorry, not found :( - try here: <a href=\"/index.html\">Start</a>";

	/**
	 * A complete response, status line, caching header and CSS body together, written out
	 * unchanged.
	 */
	private static final String STYLE_SHEET = "HTTP/1.1 200 OK\r\n"
			+ "Cache-Control: max-age=10000000, public\r\n"
			+ "\r\n"
			+ "td{font-family:\"Arial\", \"Sans serif\";font-size:85%}\r\n"
			+ "li{font-family:\"Arial\", \"Sans serif\";font-size:75%}\r\n"
			+ "body { font-family:\"Arial\", \"Sans serif\";font-size:100%; margin:0; padding:0; cursor:default; }\r\n";

	/**
	 * Kept as bytes because it is written to a byte stream just ahead of the raw favicon resource;
	 * the fixed Content-Length has to match that resource's size.
	 */
	private static final byte[] FAVICON_HEADER = ("HTTP/1.1 200 OK\r\n"
			+ "Cache-Control: max-age=10000000, public\r\n"
			+ "Connection: close\r\n"
			+ "Content-Type: image/x-icon\r\n"
			+ "Content-Length: 2238\r\n"
			+ "\r\n").getBytes();

	/**
	 * Shared by every call and used only in log messages.
	 */
	private static int connectionCounter = 0;

	/**
	 * Returns false only when no request line could be read (stream at end or a read failure);
	 * every other path, including the 401 reply and caught errors, returns true.
	 */
	static boolean handleClient(BufferedInputStream in, OutputStream out, 
			Service service) {
		try {
			BufferedReader reader;
			String request;
			Log.d(LOGTAG, "Verbindung " + (++connectionCounter) + ": start");
			reader = new BufferedReader(new InputStreamReader(in), 256);
			// Stays empty when no Authorization header arrives, which the check below treats as
			// "no credentials".
			String aut = "";

			try {
				request = reader.readLine();
				// Null means the peer closed the stream before sending a request line.
				if(request == null) {
					return false;
				}
			} catch (IOException e) {
				Log.d(LOGTAG, "Connection closed: " + e);
				return false;
			}
			String req;

			// read headers up to the empty line, keeping only basic auth credentials
			while(true) {
				req = reader.readLine();
				if(req == null || req.equals("")) break;
				if(req.startsWith("Authorization: Basic ")) {
					// 21 is the length of the "Authorization: Basic " prefix. The match is
					// case-sensitive, and if the header repeats, the last one wins.
					req = req.substring(21);
					aut = new String(Base64.base64ToByteArray(req));
					Log.d(LOGTAG, "Auth header received");
				}
			}

			if(request != null) {
				Log.d(LOGTAG, "Request: " + request);
				SharedPreferences pref = service.getSharedPreferences("EasySMS", Context.MODE_PRIVATE);
				boolean authorized = false;

				// An empty stored login name turns authentication off for every request.
				if("".equals(pref.getString("loginname", ""))) {
					// login disabled
					authorized = true;
				} else if(aut != null && !"".equals(aut)) {
					// Split at the first colon only: "bob:a:b" yields user "bob" and password
					// "a:b", so passwords may contain colons but user names cannot.
					int i = aut.indexOf(':');
					if(-1 != i) {
						String reqUser = aut.substring(0, i);
						String reqPass = aut.substring(i+1);
						Log.d(LOGTAG, "Credentials: " + reqUser);
						if(reqUser.equals(pref.getString("loginname", ""))
								&& reqPass.equals(pref.getString("password", ""))) {
							authorized = true;
						}
					} else {
						Log.d(LOGTAG, "Invalid auth info");
					}
				} else {
					Log.d(LOGTAG, "No auth info");
				}

				// Sends a 401 whose realm is built from the app name and version, then reports the
				// request as handled.
				if(!authorized) {
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 4096);
					writer.write("HTTP/1.0 401 Authorization Required\r\n");
					writer.write("WWW-Authenticate: Basic realm=\""
							+ service.getResources().getString(R.string.app_name) + " " 
							+ service.getResources().getString(R.string.version_name) + " HTTP Server\"\r\n");
					writer.write("\r\n\r\n");
					writer.write("<HTML><HEAD><TITLE>"+service.getResources().getString(R.string.thread_state_error)+"</TITLE></HEAD><BODY><H1>Unauthorized.</H1></BODY></HTML>");
					writer.flush();
					return true;
				}

				// Parsed once and passed to whichever route matches.
				Map<String, String> requestParams = parseGetRequest(request);

				// The request line begins with the method, so a matching path always has an index
				// above 0, e.g. "GET /index.html HTTP/1.1" gives 4. "/ HTTP" matches only the bare
				// root path, and the first matching branch wins.
				if((request.indexOf("/ HTTP") > 0) || (request.indexOf("/index.html") > 0)) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					try {
						writer.write(HTTP_200_HEADER);
						HttpActionIndex.process(service, requestParams, writer);
						writer.flush();
					} catch (RuntimeException e) {
						writer.write("Exception: " + e);
						writer.write("\r\n");
						writer.flush();
						StackTraceElement[] el = e.getStackTrace();
						for(int i=0; i<el.length;i++) {
							writer.write(el[i].toString());
							writer.write("\r\n");
							writer.flush();
						}
						throw e;
					} finally {
						writer.flush();
					}
				} else if(request.indexOf("/checkUpdate") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					try {
						writer.write(HTTP_200_HEADER);
						HttpActionCheckUpdate.process(service, requestParams, writer);
						writer.flush();
					} catch (RuntimeException e) {
						writer.write("Exception: " + e);
						writer.write("\r\n");
						writer.flush();
						StackTraceElement[] el = e.getStackTrace();
						for(int i=0; i<el.length;i++) {
							writer.write(el[i].toString());
							writer.write("\r\n");
							writer.flush();
						}
						throw e;
					} finally {
						writer.flush();
					}
				} else if(request.indexOf("/donate.html") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					writer.write(HTTP_200_HEADER);
					HttpActionDonate.process(service, requestParams, writer);
					writer.flush();
				} else if(request.indexOf("/getpicture?") > 0) {
					BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 4096);
					HttpActionGetPicture.process(service, requestParams, bufferedOut);
					bufferedOut.flush();
				} else if(request.indexOf("/geticon?") > 0) {
					BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 4096);
					HttpActionGetIcon.process(service, requestParams, bufferedOut);
					bufferedOut.flush();
				} else if(request.indexOf("/getfile?") > 0) {
					BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 4096);
					HttpActionGetFile.process(service, requestParams, bufferedOut);
					bufferedOut.flush();
				} else if(request.indexOf("/getthreads?") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					try {
						writer.write(HTTP_200_HEADER);
						HttpActionGetThreads.process(service, requestParams, writer);
						writer.flush();
					} catch (RuntimeException e) {
						writer.write("Exception: " + e);
						writer.write("\r\n");
						writer.flush();
						StackTraceElement[] el = e.getStackTrace();
						for(int i=0; i<el.length;i++) {
							writer.write(el[i].toString());
							writer.write("\r\n");
							writer.flush();
						}
						throw e;
					} finally {
						writer.flush();
					}
				} else if(request.indexOf("/addressbook?") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					try {
						writer.write(HTTP_200_HEADER);
						HttpActionGetAddressbook.process(service, requestParams, writer);
						writer.flush();
					} catch (RuntimeException e) {
						writer.write("Exception: " + e);
						writer.write("\r\n");
						writer.flush();
						StackTraceElement[] el = e.getStackTrace();
						for(int i=0; i<el.length;i++) {
							writer.write(el[i].toString());
							writer.write("\r\n");
							writer.flush();
						}
						throw e;
					} finally {
						writer.flush();
					}
				} else if(request.indexOf("/newmessage?") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					try {
						writer.write(HTTP_200_HEADER);
						HttpActionNewMessage.process(service, requestParams, writer);
						writer.flush();
					} catch (RuntimeException e) {
						writer.write("Exception: " + e);
						writer.write("\r\n");
						writer.flush();
						StackTraceElement[] el = e.getStackTrace();
						for(int i=0; i<el.length;i++) {
							writer.write(el[i].toString());
							writer.write("\r\n");
							writer.flush();
						}
						throw e;
					} finally {
						writer.flush();
					}
				} else if(request.indexOf("/showthread?") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					try {
						writer.write(HTTP_200_HEADER);
						HttpActionShowThread.process(service, requestParams, writer);
						writer.flush();
					} catch (RuntimeException e) {
						writer.write("Exception: " + e);
						writer.write("\r\n");
						writer.flush();
						StackTraceElement[] el = e.getStackTrace();
						for(int i=0; i<el.length;i++) {
							writer.write(el[i].toString());
							writer.write("\r\n");
							writer.flush();
						}
						throw e;
					} finally {
						writer.flush();
					}
				} else if(request.indexOf("/style.css") > 0) {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 1024);
					writer.write(STYLE_SHEET);
					writer.flush();
				} else if(request.indexOf("favicon.ico") > 0) {
					// The raw resource is copied in 256-byte chunks after the fixed header until
					// read returns -1.
					InputStream pictureIn = service.getResources().openRawResource(R.raw.favicon);
					byte [] b = new byte[256];
					int i = 0;
					BufferedOutputStream bufferedOut = new BufferedOutputStream(out, 4096);
					bufferedOut.write(FAVICON_HEADER);
					while((i = pictureIn.read(b)) != -1) {
						bufferedOut.write(b, 0, i);
					}
					pictureIn.close();
					bufferedOut.flush();
				} else {
					BufferedWriter writer = new BufferedLineBreakWriter(new OutputStreamWriter(out), 4096);
					writer.write(HTTP_404_HEADER);
					// The request line is HTML-encoded before it is echoed into the page.
					writer.write("\r\n<br/>" + TextUtils.htmlEncode(request) + " not available.");
					writer.flush();
				}
				Log.d(LOGTAG, "Verbindung " + connectionCounter + ": ende");
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "Error: " + e, e);
		}
		return true;
	}

	/**
	 * Parse HTTP GET request and extract URL parameters
	 * @param request the HTTP request line
	 * @return map of name/value-parameters
	 */
	static Map<String, String> parseGetRequest(String request) {
		if(request.indexOf('?') < 0) {
			return Collections.<String,String>emptyMap();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// Traced for "GET /getthreads?id=5&x= HTTP/1.1": this leaves "id=5&x= HTTP/1.1", the
			// next line cuts at "HTTP/1." and trims to "id=5&x=", and only id=5 survives because x
			// has an empty value.
			request = request.substring(request.indexOf("?")+1);
			// Expects the line to carry an "HTTP/1." version after the '?'.
			request = request.substring(0, request.indexOf("HTTP/1.")).trim();
			if(request.equals("")) {
				return Collections.<String,String>emptyMap();
			}
			StringTokenizer t = new StringTokenizer(request, "&");
			while(t.hasMoreElements()) {
				String param = t.nextToken();
				int sep = param.indexOf("=");
				if(sep < 0) {
					continue; // a name without a value, like an empty value, is left out
				}
				String name = param.substring(0, sep);
				// Everything after the first '=' is the value, so "a=b=c" gives name "a" and value
				// "b=c".
				String value = param.substring(name.length()+1);
				// Only the value is URL-decoded; the name is kept raw.
				value = URLDecoder.decode(value).trim();
				if(!value.equals("")) {
					// A repeated name overwrites the earlier value.
					params.put(name, value);
				}
			}
			return params;
		}
	}
}
