/*
 * One phone entry; toString prints an indented, CRLF-prefixed id/number/primary line.
 */
package org.privedex.easysms;

public class PhoneNumber
{
    int phoneId;
    String number;
    boolean isPrimary;
    
    public String toString()
    {
        return "\r\n  "+phoneId+"/"+number+"/"+isPrimary;
    }
}
