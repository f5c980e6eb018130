/*
 * Serves a status icon as an image. The id picks battery, data, signal or emoticon; the matching
 * drawable resource is decoded, recompressed and written after fixed no-cache headers.
 */
package org.privedex.easysms;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class HttpActionGetIcon
{
	private static final String LOGTAG = "EasySMS."+HttpActionGetIcon.class.getSimpleName();
	
	public static void process(Service parent, Map<String, String> params, OutputStream out) throws Exception
	{
		if (params.get("id")!=null)
		{
			out.write("HTTP/1.1 200 OK\r\n".getBytes());
			
		    out.write("Cache-Control: max-age=1, public\r\n".getBytes());
			out.write(("Cache-Control: no-cache\r\n").getBytes());
			out.write(("Last-Modified: Sat, 26 Dec 2009 15:25:10 GMT\r\n").getBytes());
			out.write(("Content-Type: image/png\r\n").getBytes());
			out.write(("\r\n").getBytes());
			
			String id = params.get("id");
			// Concatenating with an empty string turns a missing param into the text null rather
			// than a null reference.
			String data = ""+params.get("param");
			
			byte[] picture = getPicture(parent, id, data);
			
			if (picture != null)
				out.write(picture);
		}
	}
	
	private static byte[] getPicture(Service parent, String id, String data) throws Exception
	{
		Log.d(LOGTAG, "Get icon: "+id);
		
		Bitmap bm = null;
		
		// Each branch asks the named helper for a resource id for the current state. An
		// unrecognised id leaves bm null, and the response then has headers but an empty body.
		if (id.equals("batt"))
		{
			bm = BitmapFactory.decodeResource(parent.getResources(), BatteryListener.getLevel(), null);
		}
		else if (id.equals("data"))
		{
			bm = BitmapFactory.decodeResource(parent.getResources(), StateListener.getDataType(), null);
		}
		else if (id.equals("signal"))
		{
			bm = BitmapFactory.decodeResource(parent.getResources(), StateListener.getStrength(), null);
		}
		else if (id.equals("emo"))
		{
			bm = BitmapFactory.decodeResource(parent.getResources(), EmoIcons.getEmo(data), null);
		}
			
		byte[] out = null;
		
		if (bm != null)
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			// Backport builds encode as JPEG and all others as PNG, both at quality 100, the
			// maximum.
			if (AbstractBluetoothWrapper.USE_BACKPORT)
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bOut);
			else
				bm.compress(Bitmap.CompressFormat.PNG, 100, bOut);
			
			bOut.flush();
			bOut.close();
			out = bOut.toByteArray();
		}
		
		return out;
	}
}
