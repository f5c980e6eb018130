/*
 * Holds one address-book contact with its id, display name, primary phone, starred flag and phone
 * numbers; toString starts each contact on a new line.
 */
package org.privedex.easysms;

import java.util.ArrayList;
import java.util.List;

public class Contact {
	int contactId;
	String displayName;
	int primaryPhone;
	boolean isStarred;
	List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();

	@Override
	public String toString() {
		return "\r\n"+contactId+"/"+displayName+"/"+primaryPhone+"/"+isStarred+": "+numbers;
	}
}
