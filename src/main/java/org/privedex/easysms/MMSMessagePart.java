/*
 * One MMS part: name, content type and the file holding its content, printed indented on one line.
 */
package org.privedex.easysms;

import java.io.File;

public class MMSMessagePart {
    String contentName;
    String contentType;
    File contentFile;

    @Override
    public String toString() {
        return "   " + contentName + "," + contentType + "," + contentFile + "\r\n";
    }
}
