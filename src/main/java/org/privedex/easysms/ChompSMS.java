/*
 * Sends one SMS by writing a raw HTTP/1.1 POST over a plain socket on port 80. The XML body names
 * the recipient, a voucher token, a timestamp and the text. The reply is scanned line by line: a
 * credits-left element gives the returned count, and a user-message element becomes a
 * RuntimeException built from the type and message lines after it. The finally block closes the
 * socket, and main runs sendSMS once with fixed arguments.
 */
package org.privedex.easysms;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChompSMS {
	
	public static void main(String[] args) {
		String recipient = "++49";
		String token = "GN";
		String body = "Hallo wie geht's. Alles klärchen? Scheiß öäü";
		sendSMS(recipient, token, body);
	}
	
	public static int sendSMS(String recipient, String token, String body){
		byte[] LINE;
		try {
			// These CRLF bytes end each header line, and a doubled CRLF ends the header block.
			LINE = "\r\n".getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		SimpleDateFormat DATEFORMAT = new SimpleDateFormat();
		// The Z letter adds the numeric zone offset, such as +0100.
		DATEFORMAT.applyPattern("yyyy-MM-dd HH:mm:ss Z");
		Socket s = null;
		try {
			//generate xml
			String xml1 = "<?xml version='1.0' encoding='UTF-8'?>"+
							"<sms>"+
								"<timestamp>"+ DATEFORMAT.format(new Date()) +"</timestamp>"+
								"<recipients>"+
									"<to>"+ escapeXml(recipient) +"</to>"+
								"</recipients>"+
								"<vouchers>"+
									"<token>"+ escapeXml(token) +"</token>"+
								"</vouchers>"+
								"<message>";
			String xml2 = 			"</message>"+
							"</sms>";
			// The body is assembled as bytes so that its exact size can go into Content-Length.
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			{
				OutputStreamWriter osWriter = new OutputStreamWriter(bOut, "ISO-8859-1");
				osWriter.write(xml1);
				osWriter.flush();
				
				// Only the message text is encoded as UTF-8, so "ä" takes two bytes while the
				// markup around it is ISO-8859-1. Each writer is flushed before the next one
				// writes, which keeps the three parts in order.
				OutputStreamWriter osWriterBody = new OutputStreamWriter(bOut, "UTF-8");
				osWriterBody.write(escapeXml(body));
				osWriterBody.flush();

				OutputStreamWriter osWriterTail = new OutputStreamWriter(bOut, "ISO-8859-1");
				osWriterTail.write(xml2);
				osWriterTail.flush();
				osWriterTail.close();
			}
			//socket connection
			s = new Socket("smsgateway.bitesms.com", 80);
			BufferedOutputStream writer = new BufferedOutputStream(s.getOutputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader( s.getInputStream() ) );
			{
				writer.write(("POST http://smsgateway.bitesms.com/deliver HTTP/1.1").getBytes("ISO-8859-1"));
				writer.write(LINE);
				writer.write(("Host: smsgateway.bitesms.com").getBytes("ISO-8859-1"));
				writer.write(LINE);
				writer.write(("Content-Type: application/x-www-form-urlencoded").getBytes("ISO-8859-1"));
				writer.write(LINE);
				// The length counts bytes, not characters, so it matches the mixed encodings
				// above.
				writer.write(("Content-Length: "+bOut.toByteArray().length).getBytes("ISO-8859-1"));
				writer.write(LINE);
				writer.write(LINE);
				writer.write(bOut.toByteArray());
				writer.flush();
			}
			String line;
			int left=0;
			// The loop ends at the first credits-left or user-message line. If the stream ends
			// without either, 0 is returned.
			while((line=reader.readLine()) != null){
				if(line.contains("<credits-left>")){
					line = line.trim();
					// Stripping both tags from the trimmed line leaves only the number, so
					// "<credits-left>42</credits-left>" gives 42. Any other text on that line
					// makes parseInt throw.
					line = line.replace("<credits-left>", "");
					line = line.replace("</credits-left>", "");
					left = Integer.parseInt(line);
					break;
				}else if(line.contains("<user-message>")){
					// The two lines after the user-message tag are read as the type and message
					// elements, in that order.
					line = reader.readLine();
					String type = line.trim().replace("<type>", "").replace("</type>", "");
					line = reader.readLine();
					String mess = line.trim().replace("<message>", "").replace("</message>", "");
					throw new RuntimeException(type+": "+mess);
				}
			}
			return left;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The socket, and with it its streams, is closed on an error or a user message too
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					// nothing left to do with it
				}
			}
		}
	}
	
	// escapes text for use as XML element content
	private static String escapeXml(String value){
		if(value == null)
			return null;
		// "&" is replaced first so that the ampersands of the entities added afterwards are not
		// escaped again. A null value is returned as null.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
}
