/*
 * One SMS row's fields. toString prints them as one CRLF-prefixed comma line, and compareTo sorts
 * later dates first.
 */
package org.privedex.easysms;

public class Message implements Comparable<Message>
{
    int id;
    int threadId;
    String address;
    int contactId;
    long date;
    boolean isRead;
    int status;
    int type;
    String name;
    String body="";
    
    public String toString()
    {
        return "\r\n"+id+","+threadId+","+address+","+contactId+","+date+","+isRead+","+status+","+type+","+body;   
    }

    // newest first
    public int compareTo(Message another)
    {
        return date>another.date ? -1 :(date==another.date?0:1);
    }
}
