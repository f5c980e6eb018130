/*
 * Sends one SMS through an HTTPS gateway with a single GET request. The query carries the text,
 * the recipient, the login and the MD5-hashed password. The reply is read as three lines: status,
 * cost and remaining credits. A status other than 100 becomes a RuntimeException carrying the
 * status; otherwise the credit count is returned. main runs sendSMS once with fixed arguments.
 */
package org.privedex.easysms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CherrySMS {
	
	private static final String HOST = "https://gw.cherry-sms.com/?";

	public static void main(String[] args) {
		String recipient = "+491";
		String login = "+491";
		String password = "s";
		String body = "Hallo & wie geht's";
		CherrySMS.sendSMS(recipient, login, password, body);
	}
	
	public static int sendSMS(String recipient, String login, String password, String body){
		try {
			System.out.println("Recipient: "+recipient);
			// Every "+" becomes "00", so "+4930" is sent as "004930".
			recipient = recipient.replace("+", "00");
			System.out.println("Recipient: "+recipient);
			password = md5(password);
			System.out.println("Login: "+login);
			// Only a login that begins with "+" is rewritten, but then every "+" in it is
			// replaced.
			login = login.startsWith("+")?login.replace("+", "00"):login;
			System.out.println("Login: "+login);
			String sURL = HOST; 
			// Values are percent-encoded in ISO-8859-15, so a space becomes "+" and "&" becomes
			// "%26", which keeps the query fields apart.
			sURL += "message=" + URLEncoder.encode(body, "ISO-8859-15") + "&"; 
			sURL += "to=" + URLEncoder.encode(recipient, "ISO-8859-15") + "&"; 
			sURL += "xxx=xxx&";
			 
			sURL += "user=" + URLEncoder.encode(login, "ISO-8859-15") + "&";
			sURL += "password=" + URLEncoder.encode(password, "ISO-8859-15") + "&";
			
			sURL += "from=1";
			
			URL url = new URL(sURL);
			URLConnection conn = url.openConnection();
			 
			BufferedReader isr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			String status, cost, credits;
			// The finally block closes the reader even when a read fails.
			try {
				status = isr.readLine();
				cost = isr.readLine();
				credits = isr.readLine();
			} finally {
				isr.close();
			}
			System.out.println("Code/Cost/Left: "+status+"/"+cost+"/"+credits);
			
			// An empty reply leaves status null and is reported as a failure with the fixed text
			// "80".
			if(status==null)
				throw new RuntimeException("80");
			
			int statusCode = Integer.parseInt(status);
			if(100 != statusCode)
				throw new RuntimeException(status);
			
			// A missing third line yields 0. A non-numeric status or credit line throws
			// NumberFormatException, which the next clause passes on unchanged.
			return credits!=null?Integer.parseInt(credits):0;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	 
	
	private static String md5(String str){ 
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5"); 
			// getBytes uses the platform default charset.
			md5.update(str.getBytes()); 
			byte[] messageDigest = md5.digest(); 
			StringBuilder sb = new StringBuilder(32); 
			for (int i = 0; i < messageDigest.length; i++) { 
				// Masking with 0xff turns the signed byte into 0..255. Values below 0x10 get a
				// leading zero, so 0x0a becomes "0a" and a 16-byte digest gives 32 hex digits.
				int iVal = messageDigest[i] & 0xff; 
				if (iVal < 0x10) sb.append("0").append(Integer.toHexString(iVal)); 
				else sb.append(Integer.toHexString(iVal)); 
			} 
			return sb.toString(); 
		} catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return "";
	} 
	
}
