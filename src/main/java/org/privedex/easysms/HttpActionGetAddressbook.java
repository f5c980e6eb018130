/*
 * Renders the address book as an HTML page of clickable rows, and also supplies a shuffled list of
 * phone numbers. process writes the page shell, pulls in the shared script through
 * Util.writeScript, and wraps the rows from writeAddressbook in one table. writeAddressbook first
 * reads phone rows into maps, and outside the backport path also reads contact groups and their
 * members. It then writes a filter row, an optional ad row, one row per group and one row per
 * contact. Clicking a row calls the page's addNumber script with a name and number; getAddressBook
 * reuses the same phone query but keeps only the numbers.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpActionGetAddressbook
{
	private static final String LOGTAG = "EasySMS."+HttpActionGetAddressbook.class.getSimpleName();

	/**
	 * No status line or headers are written here, only the HTML. The closing tags follow
	 * writeAddressbook, so an exception from it leaves the page unterminated.
	 */
	public static void process(Service parent, Map<String, String> params, BufferedWriter out) throws Exception
	{
		out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"\r\n"+
				  "http://www.w3.org/TR/html4/strict.dtd>\r\n"+
				  "<html><head>"+
			  	  "<link rel=\"stylesheet\" href=\"/style.css\" type=\"text/css\" media=\"screen\" />" +
				  "<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=utf-8\">" +
				  "</head>"+
				  "<body  bgcolor=\"#DDDDDD\">");
		
		Util.writeScript(parent, out, false);
		
		out.write("<table width=\"100%\">");
		writeAddressbook(parent, out);
		out.write("</table></body></html>");
	}
	
	/**
	 * Collects every phone row into Contact objects keyed by contact id, then streams the markup.
	 * It flushes after each group and contact row so earlier rows reach the browser while later
	 * ones are still being written. The show-pictures preference, default true, decides whether
	 * contact rows get a 48-pixel photo cell.
	 */
	private static void writeAddressbook(Service parent, BufferedWriter out) throws Exception
	{
		Log.d(LOGTAG, "Reading addressbook");
		
		SharedPreferences prefs = parent.getSharedPreferences("EasySMS", Context.MODE_PRIVATE);
		boolean showPictures = prefs.getBoolean("show-pictures", true);
		
		Cursor cursor;
		
		// contactsOrdered keeps first-seen order, which is the cursor's sort order. The contacts
		// map lets later rows of the same person find their existing Contact.
		List<Contact> contactsOrdered = new ArrayList<Contact>();
		Map<Integer, Contact> contacts = new HashMap<Integer, Contact>();
	
		// Group ids in title order; every id added here already has entries in gGroups and
		// gGroupNames because the puts come first, so the lookups in the group loop never miss.
		List<Integer> gGroupsOrdered = new ArrayList<Integer>();
		Map<Integer, List<Integer>> gGroups = new HashMap<Integer, List<Integer>>();
		Map<Integer, String> gGroupNames = new HashMap<Integer, String>();

		// Both branches project columns in the same positions: 0 contact id, 1 display name, 3
		// starred, 4 row id, 5 number, 6 primary flag. The loop below reads them only by index, so
		// either projection must keep this layout; column 2 is never read.
		if (AbstractBluetoothWrapper.USE_BACKPORT)
		{
			Log.d(LOGTAG, "Reading addressbook (backport)");

			cursor = parent.getContentResolver().query(MessageHelper.CONTACT_PHONE_URI, new String[] { "person", "display_name", "primary_phone", "starred", "_id", "number", "isprimary" }, "type=2", null, "starred desc, last_time_contacted desc, display_name asc, isprimary desc, number asc");
		}
		else
		{
			Log.d(LOGTAG, "Reading addressbook (eclair)");

			cursor = parent.getContentResolver().query(Uri.parse("content://com.android.contacts/data"), new String[] { "contact_id", "display_name", "is_primary", "starred", "_id", "data1", "is_primary" }, "data2=2 and mimetype='vnd.android.cursor.item/phone_v2'", null, "starred desc, display_name asc, is_primary desc");
			
			// Group loading is best effort: any failure is logged, and the page still renders the
			// contacts plus whatever groups were read before the failure.
			try
			{
				// Only groups whose system_id is null are listed.
				Cursor cGroups = parent.getContentResolver().query(Uri.parse("content://com.android.contacts/groups"), new String[] { "_id", "title" }, "system_id is null", null, "title ASC");
				
				while (cGroups.moveToNext())
				{
				  gGroups.put(cGroups.getInt(0), new ArrayList<Integer>());
				  gGroupNames.put(cGroups.getInt(0), cGroups.getString(1));
				  
				  gGroupsOrdered.add(cGroups.getInt(0));
				}
				
				cGroups.close();
				
				for (Integer groupId : gGroupsOrdered)
				{
					// Membership rows hold the group id in data1; groupId is an Integer taken from
					// the groups cursor, so the concatenation only ever inserts digits.
					Cursor cGroupContacts = parent.getContentResolver().query(Uri.parse("content://com.android.contacts/data"), new String[] { "display_name", "contact_id" }, "mimetype='vnd.android.cursor.item/group_membership' and data1="+groupId, null, "display_name ASC");
					
					while (cGroupContacts.moveToNext())
					{
						gGroups.get(groupId).add(cGroupContacts.getInt(1));
					}
					
					cGroupContacts.close();
				}
			}
			catch (Exception e)
			{
				Log.e(LOGTAG, "Could not read groups", e);
			}
		}

		// Each cursor row is one phone number. A person with three numbers yields three rows
		// sharing one contact id, and only the first of them sets the name and starred flag.
		while (cursor.moveToNext())
		{
			int contactId = cursor.getInt(0);

			Contact contact = contacts.get(contactId);
			
    		if (contact == null)
    		{
    			contact = new Contact();
    			contacts.put(contactId, contact);
    			contactsOrdered.add(contact);
    			
    			contact.contactId = contactId;
    			contact.displayName = cursor.getString(1);
    			
    			if (contact.displayName==null)
    			{
    				contact.displayName = "Unknown Name";
    			}
    			// The name later sits inside single-quoted script arguments and HTML attributes,
    			// so quotes become backticks and commas and ampersands become spaces before HTML
    			// encoding; O'Brien, A&B turns into O`Brien  A B.
    			contact.displayName = contact.displayName.replace("'", "`");
    			contact.displayName = contact.displayName.replace(",", " ");
    			contact.displayName = contact.displayName.replace("&", " ");
    			contact.displayName = TextUtils.htmlEncode(contact.displayName);
    			contact.isStarred = (cursor.getInt(3)==1);
    		}

			// Every row appends a number, so each Contact in contactsOrdered has at least one
			// entry and numbers.get(0) below always exists; the number itself may still be null.
			PhoneNumber number = new PhoneNumber();
			contact.numbers.add(number);
			
			number.phoneId = cursor.getInt(4);
			number.number = cursor.getString(5);
			
			if (number.number!=null)
			{
				// Spaces and dashes are stripped, so +49 170-123 becomes +49170123 both on the
				// page and in the addNumber call.
				number.number = number.number.replace(" ", "");
				number.number = number.number.replace("-", "");
			}
			number.isPrimary = (cursor.getInt(6)==1);
		}
		
		cursor.close();
		
		// Filter row: each key press calls filterAddressbook with the typed text, and the inline
		// script puts focus in the box when the page loads.
		out.write("<tr bgcolor=\"#EEEEEE\">");
		out.write("<td colspan=3 onClick=\"filterAddressbook()\">");
		out.write("    Filter (Name): <form name=\"searchform\"><input type=\"text\" name=\"searchit\" value=\"\" onkeyup=\"filterAddressbook(this.value);\"/></form>");
		out.write("<script type=\"text/javascript\"><!--");
		out.write("   document.searchform.searchit.focus();");
		out.write("</script>");
		out.write("</td>");
		out.write("</tr>");
		
		// Non-donate installs get an extra row holding an ad script.
		if (!MainActivity.isDonate(parent))
		{
			out.write("<tr><td colspan=3>");

			out.write("\r\n");
			out.write("<script type=\"text/javascript\"><!--");
			out.write("google_ad_client = \"YOUR_AD_CLIENT_ID\";");
			out.write("/* 234x60, Erstellt 02.11.10 */");
			out.write("google_ad_slot = \"YOUR_AD_SLOT_ID\";");
			out.write("google_ad_width = 234;");
			out.write("google_ad_height = 60;");
			out.write("    //-->");
			out.write("</script>");
			out.write("<script type=\"text/javascript\"");
			out.write("src=\"http://pagead2.googlesyndication.com/pagead/show_ads.js\">");
			out.write("</script>");

			out.write("</td></tr>");
			out.write("\r\n");
		}
		
		for (Integer groupId : gGroupsOrdered)
		{
			// String.valueOf turns a missing name into the text null instead of failing before
			// encoding.
			String groupName = TextUtils.htmlEncode(String.valueOf(gGroupNames.get(groupId)));
			int usedCount = 0;
			
			StringBuilder theMainNumber = new StringBuilder();
			theMainNumber.append("onClick=\"");
			
			// In the donate build one click adds every member that has a contact here, each with
			// its first number, by chaining addNumber calls in one handler. Members without a
			// phone row of the queried type are skipped.
			if (MainActivity.isDonate(parent))
			{
	  		    for (Integer contactInGroup : gGroups.get(groupId))
	  		    {
	  		    	Contact c = contacts.get(contactInGroup);
	  		    	
	  		    	if (c != null && c.numbers != null && !c.numbers.isEmpty())
	  		    	{
	  		  		    theMainNumber.append("addNumber('").append(TextUtils.htmlEncode(c.displayName)).append("','").append(c.numbers.get(0).number).append("');");
	  		  		    usedCount++;
	  		    	}
	  		    }
  			}
  			else
  			{
  				// Without donate the count is computed the same way, but the click only shows an
  				// alert and returns false.
  				for (Integer contactInGroup : gGroups.get(groupId))
  				{
  					Contact c = contacts.get(contactInGroup);
  				  
  					if (c != null && c.numbers != null && !c.numbers.isEmpty())
  					{
  						usedCount++;
  					}
  				}
  			  
  				theMainNumber.append("alert('Add group contacts available only in donate version'); return false;");
  			}

  			theMainNumber.append("\"");
  		      
  			// The same handler sits on the row and on the picture cell. The image asks for id
  			// group, which HttpActionGetPicture maps to a fixed group drawable.
  			out.write("<tr id=\""+groupName+"\" bgcolor=\""+"#EEEEEE"+"\" "+theMainNumber+" >");

  			out.write("<td width=\"3\" "+" bgcolor=\"#EEEEEE\"></td>");
  			out.write("<td "+theMainNumber+" width=48>");
  			out.write("<img width=48 height=48 src=\"/getpicture?id="+"group"+"\"/>");
			
  			out.write("</td><td valign=top><table width=\"100%\">");
  			// usedCount counts only members that resolved to a contact with numbers, so it can be
  			// smaller than the group's real membership.
  			out.write("<tr><td width=\"50%\" valign=top rowspan=3><b>"+"Group: "+groupName+"</b></td><td  ><b>"+usedCount+" Contacts</b></td></tr>");
  			out.write("<tr><td>&nbsp;</td></tr>");
  			out.write("<tr><td>&nbsp;</td></tr>");
  				    			
  			out.write("</table></td></tr>");

  			out.flush();
		}
		
		for (Contact c : contactsOrdered)
		{
			// A one-number contact gets the click handler on the whole row. With more numbers the
			// row has none; the name, picture and first-number cells each add the first number,
			// and the second and third rows add their own.
			boolean oneNumber = (c.numbers.size()==1);
			// addNumber writes the name into the page again, so the click handler gets it encoded once more
			String clickName = TextUtils.htmlEncode(c.displayName);
			
			String theMainNumber = "onClick=\"addNumber('"+clickName+"','"+c.numbers.get(0).number+"')\"";
			
			if (oneNumber)
				out.write("<tr id=\""+c.displayName+"\" bgcolor=\""+"#EEEEEE"+"\" "+theMainNumber+" >");
			else
				out.write("<tr id=\""+c.displayName+"\" bgcolor=\""+"#EEEEEE"+"\">");

			// Starred contacts get a yellow marker cell, and because the query sorts starred first
			// they head the contact rows.
			out.write("<td width=\"3\" "+(c.isStarred ? "bgcolor=\"#FFFF33\"" :"bgcolor=\"#EEEEEE\"")+">"+(c.isStarred ? "<b>T O P</b>" :"") +"</td>");
			
			if (showPictures)
			{
				out.write("<td "+(oneNumber ? "" : theMainNumber)+" width=48>");
				
				out.write("<img width=48 height=48 src=\"/getpicture?id="+c.contactId+"\"/>");
			}
			else
			{
				out.write("<td "+(oneNumber ? "" : theMainNumber)+" width=2>");
			}

			out.write("</td><td valign=top><table width=\"100%\">");
			// At most three numbers are shown, in cursor order; any further numbers are read but
			// never written.
			out.write("<tr><td "+(oneNumber ? "" : theMainNumber)+" width=\"50%\" valign=top rowspan=3><b>"+c.displayName+"</b></td><td "+(oneNumber ? "" : theMainNumber)+" ><b>"+c.numbers.get(0).number+"</b></td></tr>");
			out.write("<tr><td "+(c.numbers.size()>1 ? "onClick=\"addNumber('"+clickName+"','"+c.numbers.get(1).number+"')\" " : "")+">"+(c.numbers.size()>1 ? c.numbers.get(1).number : "&nbsp;")+"</td></tr>");
			out.write("<tr><td "+(c.numbers.size()>2 ? "onClick=\"addNumber('"+clickName+"','"+c.numbers.get(2).number+"')\" " : "")+">"+(c.numbers.size()>2 ? c.numbers.get(2).number : "&nbsp;")+"</td></tr>");
			out.write("</table></td></tr>");
			out.flush();
		}
		
		cursor.close();
	}
	
	/**
	 * Returns every distinct cleaned number from the same phone query, in random order. Rows
	 * without a number contribute a single null entry, since the HashSet keeps one null.
	 */
	static List<String> getAddressBook(Service parent)
	{
		Set<String> contacts = new HashSet<String>();		
		
		Cursor cursor;

		if (AbstractBluetoothWrapper.USE_BACKPORT)
		{
			Log.d(LOGTAG, "Reading addressbook (backport)");

			cursor = parent.getContentResolver().query(MessageHelper.CONTACT_PHONE_URI, new String[] { "person", "display_name", "primary_phone", "starred", "_id", "number", "isprimary" }, "type=2", null, "starred desc, last_time_contacted desc, display_name asc, isprimary desc, number asc");
		}
		else
		{
			Log.d(LOGTAG, "Reading addressbook (eclair)");

			cursor = parent.getContentResolver().query(Uri.parse("content://com.android.contacts/data"), new String[] { "contact_id", "display_name", "is_primary", "starred", "_id", "data1", "is_primary" }, "data2=2 and mimetype='vnd.android.cursor.item/phone_v2'", null, "starred desc, display_name asc, is_primary desc");
		}
		
		while (cursor.moveToNext())
		{
			String number = cursor.getString(5);
			
			if (number!=null)
			{
				number = number.replace(" ", "");
				number = number.replace("-", "");
			}
			contacts.add(number);
		}
		
		cursor.close();
		
		List<String> result = new ArrayList<String>(contacts);
		// The set has already merged numbers such as 0170 123 and 0170-123, which both clean to
		// 0170123; shuffling then discards the cursor's starred and name order.
		Collections.shuffle(result);
		
		return result;
	}
}
