/*
 * Streams a file from /sdcard/.easysms/ as a raw HTTP response, with Content-Type and file name
 * headers taken from the request parameters; resolveFile keeps the requested id inside that
 * directory.
 */
package org.privedex.easysms;

import android.app.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class HttpActionGetFile
{
	public static void process(Service parent, Map<String, String> params, OutputStream out) throws Exception
	{
		// Without an id nothing at all is written. The status line and headers go out before the
		// file is opened, so a missing or rejected file ends in an exception after a 200 header.
		if (params.get("id")!=null)
		{
			out.write("HTTP/1.1 200 OK\r\n".getBytes());
			
		    out.write("Cache-Control: max-age=7776000, public\r\n".getBytes());
			out.write(("Last-Modified: Sat, 26 Dec 2009 15:25:10 GMT\r\n").getBytes());
			
			if (params.get("contentType")!=null)
			{
				// Line breaks are removed so a parameter cannot add header lines, and %2F is
				// decoded so image%2Fjpeg becomes image/jpeg.
				out.write(("Content-Type: "+params.get("contentType").replace("%2F", "/").replaceAll("[\r\n]", "")+"\r\n").getBytes());
			}
			
			if (params.get("name")!=null)
			{
				out.write(("Content-Disposition: filename="+params.get("name").replaceAll("[\r\n]", "")+"\r\n").getBytes());
			}
			
			out.write(("\r\n").getBytes());
			
			String id = params.get("id");
		    InputStream in = new FileInputStream(resolveFile(id));
		
		    int len = 0;
		    byte[] buf = new byte[1024];
		    
		    try
		    {
			    while ((len = in.read(buf, 0, buf.length)) != -1)
			    {
			    	out.write(buf, 0, len);
			    }
		    }
		    finally
		    {
			    in.close();
		    }
		}
	}

	private static File resolveFile(String id) throws IOException
	{
		File base = new File("/sdcard/.easysms/").getCanonicalFile();
		File file = new File(base, id).getCanonicalFile();
		
		// Both paths are canonical, so the id ../foo resolves to /sdcard/foo and fails the prefix
		// test. The appended separator also rejects the base itself and siblings such as
		// /sdcard/.easysmsX.
		if (!file.getPath().startsWith(base.getPath() + File.separator))
		{
			throw new FileNotFoundException(id);
		}
		
		return file;
	}

}
