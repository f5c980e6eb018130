/*
 * MMS message: the inherited Message fields plus a subject and its parts; toString prints the
 * fields comma-separated, then the part list.
 */
package org.privedex.easysms;

import java.util.ArrayList;
import java.util.List;

public class MMSMessage extends Message {
    List<MMSMessagePart> parts = new ArrayList<MMSMessagePart>();
    String subject;

    @Override
    public String toString() {
        return "\r\n" + id + "," + threadId + "," + date + "," + isRead + "," + status + "," + type + "," + body + "\r\n" + parts;
    }
}
