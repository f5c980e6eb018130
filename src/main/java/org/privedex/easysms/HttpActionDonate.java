/*
 * Writes a fixed HTML donation page to the given writer, filling its headings and text from the
 * app's string resources. It writes only the page markup and neither flushes nor closes the
 * writer, leaving that to the caller. No write call adds a line break, so the whole page arrives
 * as one long line.
 */
package org.privedex.easysms;

import android.content.Context;

import java.io.BufferedWriter;
import java.util.Map;

public class HttpActionDonate {
  public static void process(Context context , Map<String, String> values,
      BufferedWriter os) throws Exception {
    os.write("<html>");
    os.write("  <head>");
    // The title is the app name, a space, then the version name, both read from resources.
    os.write("    <title>" + context.getResources().getString(R.string.app_name) + " " + context.getResources().getString(R.string.version_name) + "" + "</title>");
    os.write("    <link rel=\"stylesheet\" href=\"/style.css\" type=\"text/css\" media=\"screen\" />");
    os.write("    <link href=\"/favicon.ico\" rel=\"shortcut icon\" />");
    os.write("  </head>");
    os.write("  <body bgcolor=\"#DDDDDD\">");
    os.write("    <center>");
    os.write("      <h2>" + context.getResources().getString(R.string.donate_greet) + "</h2>");
    os.write("      <h3>" + context.getResources().getString(R.string.donate_text) + "</h3>");
    os.write("      <h4><a target=\"blank\" href=\"http://www.androlib.com/android.application.org-privedex-easysmsdonate-pwBw.aspx\"/>" + context.getResources().getString(R.string.donate_link_market) + "</a></h4>");
    os.write("      <br/>");
    os.write("      " + context.getResources().getString(R.string.donate_getit) + ":");
    // The market search string is written as plain text inside the heading, not as a link.
    os.write("      <h4>" + context.getResources().getString(R.string.donate_use_market_link)
    +" \"market://search?q=pname:org.privedex.easysmsdonate\"</h4>");
    os.write("      " + context.getResources().getString(R.string.donate_or));
    os.write("      <h4>" + context.getResources().getString(R.string.donate_search) + "</h4>");
    os.write("      " + context.getResources().getString(R.string.donate_or));
    os.write("      <h4>" + context.getResources().getString(R.string.donate_scan) + "</h4>");
    os.write("      <img src=\"http://chart.apis.google.com/chart?cht=qr&chs=160x160&chl=market://search?q=pname:org.privedex.easysmsdonate\"/>");
    os.write("      <h2>" + context.getResources().getString(R.string.donate_thanks) + "</h2>");
    os.write("<br/>");
    os.write("<a href=\"http://www.project.example/EasySMS/\"><img src=\"https://www.paypal.com/en_US/i/btn/btn_donate_LG.gif\"></a>");
    os.write("    </center>");
    os.write("  </body>");
    os.write("</html>");
  }
}
