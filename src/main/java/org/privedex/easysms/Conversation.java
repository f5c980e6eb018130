/*
 * Holds the summary of one message thread, such as its address, latest body, date and read counts,
 * and orders threads newest first.
 */
package org.privedex.easysms;

public class Conversation implements Comparable<Conversation> {
	String address;
	String body;
	long date;
	int lastMessageId;
	String name;
	boolean uniqueContact;
	int threadId;
	int contactId;
	boolean isRead;
	int count;
	int unreadCount;
	int type;
	int status;

	@Override
	public String toString() {
		return "<br/>"+contactId+","+isRead+","+date+","+threadId+","+address+","+type+","+lastMessageId+","+body;
	}
	@Override
	public int compareTo(Conversation another) {
		// A later date compares as smaller, so sorting puts the newest conversation first; equal
		// dates compare as 0.
		return (date<another.date ? 1 : (date==another.date ? 0 : -1));
	}
}
