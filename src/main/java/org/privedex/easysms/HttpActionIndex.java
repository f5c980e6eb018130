/*
 * Writes the HTML frame page served for "/" and "/index.html". The page holds two iframes: the
 * left one starts on "/getthreads?", and the right one is later loaded with threads or the message
 * editor. Inline JavaScript switches both frames between conversation view and new-message view
 * and sizes them to the window. When the stored "updateInterval" is non-zero, it also polls
 * "/checkUpdate" through a hidden iframe and, when MainActivity.isDonate is true, refreshes the
 * status icons. getTitle builds the page title once and caches it in a static field.
 */
package org.privedex.easysms;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedWriter;
import java.util.Map;

public class HttpActionIndex {
	/**
	 * Filled on the first getTitle call and reused by every later call, even if isDonate would by
	 * then answer differently.
	 */
	static String theTitle;

	protected static String getTitle(Context context) {
		if(theTitle == null) {
			theTitle = context.getResources().getString(R.string.app_name);
			// The key suffix is added only when MainActivity's package name does not contain
			// "donate".
			if(!MainActivity.class.getPackage().toString().contains("donate")) {
				if(MainActivity.isDonate(context)) {
					theTitle += " (Key found)";
				} else {
					theTitle += " (no Key found)";
				}
			}
			theTitle += " " + context.getResources().getString(R.string.version_name);
		}
		return theTitle;
	}

	/**
	 * The header and body are not written here; HttpActionHandler has already sent
	 * HTTP_200_HEADER, and this method only writes the HTML.
	 */
	public static void process(Context context, Map<String, String> requestParams, BufferedWriter writer) throws Exception {
		
		writer.write("<html>");
		writer.write("  <head>");
		writer.write("    <title>" + getTitle(context) + "</title>");
		writer.write("    <link rel=\"stylesheet\" href=\"/style.css\" type=\"text/css\" media=\"screen\" />");
		writer.write("    <link href=\"/favicon.ico\" rel=\"shortcut icon\" />");
		writer.write("  </head>");
		
		writer.write("    <script language=\"javascript\" type=\"text/javascript\">");
		// The escaped \\\" become \" inside the JavaScript string. Clicking link1 stores link2 in
		// the options span and points the frames at "/addressbook?" and "/newmessage?"; link2 does
		// the reverse with "/getthreads?" and "/showthread?".
		writer.write("      var link1 = \"" + context.getResources().getString(R.string.index_conversations) + " - "
				+ "<a href=\\\"/index.html\\\" onClick=\\\"document.getElementById('options').innerHTML=link2;"
				+ "window.threads.location.href='/addressbook?';"
				+ "window.showthread.location.href='/newmessage?';"
				+ "return false;\\\">" 
				+ context.getResources().getString(R.string.index_createnewmessage) 
				+ "</a>\";");
		writer.write("      var link2 = \"" + context.getResources().getString(R.string.index_newmessage) + " - "
				+ "<a href=\\\"/index.html\\\" onClick=\\\"document.getElementById('options').innerHTML=link1;"
				+ "window.threads.location.href='/getthreads?';"
				+ "window.showthread.location.href='/showthread?';"
				+ "return false;\\\">" 
				+ context.getResources().getString(R.string.index_toconversations) 
				+ "</a>\";");
		writer.write("window.onresize = doResize;");
		
		// The height reserved below the frames is larger when isDonate is false, matching the
		// extra table written only in that case.
		int pixel = 80;
		if(MainActivity.isDonate(context)) {
			pixel = 45;
		}
		writer.write("function doResize() {");
		writer.write("  document.getElementById('threads').style.height = document.body.clientHeight-" + pixel + "; ");
		writer.write("  document.getElementById('showthread').style.height = document.body.clientHeight-" + pixel + ";  ");
		writer.write("}");
		writer.write("");
		
		writer.write("    </script>");

		// onLoad sizes the frames right away and puts link1 into the options span, so the page
		// starts in conversation view.
		writer.write("  <body onLoad=\"doResize(); document.getElementById('options').innerHTML=link1\" bgcolor=\"#DDDDDD\">");
		
		writer.write("    &nbsp;&nbsp;&nbsp;<b><span id=\"options\" name=\"options\"></span></b>");
		writer.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		writer.write("<a href=\"http://www.smsapp.example/EasySMS/\" target=\"_blank\">" + context.getResources().getString(R.string.index_help_link) + "</a>");
		writer.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		writer.write("<b><a target=\"_blank\" href=\"http://www.smsapp.example/EasySMS/relnotes.html\">Changelog</a></b>");
		writer.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		// The three status icons are loaded once here; only the donate branch further down reloads
		// them.
		writer.write("<img id=\"imgbat\" name=\"imgbat\" width=24 height=24 src=\"/geticon?id=batt\">");
		writer.write("<img id=\"imgdata\" name=\"imgdata\" width=24 height=24 src=\"/geticon?id=data\">");
		writer.write("<img id=\"imgsig\" name=\"imgsinal\" width=24 height=24 src=\"/geticon?id=signal\">");
		if(!MainActivity.isDonate(context)) {
			writer.write("<small>(Status autoupdate in donate version)</small>");
		}
		writer.write("    <br/>");
		
		writer.write("    <iframe src=\"/getthreads?\" width=\"30%\" height=\"500\" id=\"threads\" name=\"threads\" frameborder=0 style=\"border:1px solid black\">This should not be visible - use Mozilla Firefox!</iframe>");
		writer.write("    <iframe src=\"\" width=\"68%\" height=\"500\" id=\"showthread\" name=\"showthread\" frameborder=0 style=\"border:1px solid black\">This should not be visible - use Mozilla Firefox!</iframe>");

		// This footer table is written only when isDonate is false.
		if(!MainActivity.isDonate(context)) {
			writer.write("<table>");
			writer.write("<tr>");
			writer.write("<td width=\"5%\"><b><big><a target=\"_blank\" href=\"http://www.smsapp.example/EasySMS/relnotes.html\">Changelog</a></big></b></td>");
			writer.write("<td><center><b><big><marquee scrollamount=10 scrolldelay=10 direction=left><a href=\"http://www.smsapp.example/EasySMS/\" target=\"_blank\">" + context.getResources().getString(R.string.index_donate_link) + "</a></marquee></big></b></center></td>");
			writer.write("<td width=\"5%\">");
			writer.write("<a target=\"_blank\" href=\"http://www.smsapp.example/EasySMS/\"><img border=\"0\" src=\"https://www.paypal.com/en_US/i/btn/btn_donate_LG.gif\"/></a>");
			writer.write("</td></tr>");
			writer.write("</table>");
		}
		
		SharedPreferences pref = context.getSharedPreferences("EasySMS", Context.MODE_PRIVATE);
		// Read in seconds; the default of 0 leaves out both the poller iframe and its script.
		int updateInterval = pref.getInt("updateInterval", 0);
		if(updateInterval != 0) {
			writer.write("             <iframe src=\"\" width=\"1\" height=\"1\" id=\"updatepoller\" name=\"updatepoller\" frameborder=0 style=\"border:0px\">" 
					+ (updateInterval != 0 ? "Init Autoupdate" : "")
					+ "</iframe>");
		}
		if(updateInterval != 0) {
			writer.write("  <script language=\"javascript\" type=\"text/javascript\">");
			writer.write("");

			writer.write("    var stopped = false;");
			writer.write("    function checkUpdate() {");
			writer.write("      if (!stopped) {");
			writer.write("        window.updatepoller.location.href='/checkUpdate';");
			// Seconds become setTimeout milliseconds, e.g. 30 gives 30000. Each run schedules the
			// next one until stopped is set.
			writer.write("        setTimeout(\"checkUpdate()\", " + updateInterval*1000+ ");");
			writer.write("      }");
			writer.write("    }");
			writer.write("    setTimeout(\"checkUpdate()\", "+ updateInterval*1000 + ");");
			writer.write("");
			if(MainActivity.isDonate(context)) {
				writer.write("    function updateIcons() {");
				writer.write("      var date = new Date();");
				// Appending the current time makes each URL distinct, so the browser fetches the
				// icon again instead of using a cached copy.
				writer.write("      document.getElementById('imgbat').src = '/geticon?id=batt&time=' + date.getTime();");
				writer.write("      document.getElementById('imgdata').src = '/geticon?id=data&time=' + date.getTime();");
				writer.write("      document.getElementById('imgsig').src = '/geticon?id=signal&time=' + date.getTime();");
				// Refreshes the icons every 5000 ms, independent of updateInterval.
				writer.write("      setTimeout(\"updateIcons()\", 5000);");
				writer.write("    }");
				writer.write("    setTimeout(\"updateIcons()\", 5000);");
			}
			writer.write("");
			writer.write("document.getElementById('options').innerHTML=link1;");
			writer.write("");
			writer.write("  </script>");
		}
		writer.write("  </body>");
		writer.write("</html>");
	}
}
