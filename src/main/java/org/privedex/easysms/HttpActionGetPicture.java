/*
 * Serves contact photos as PNG for the address book page. getPicture picks the source: the app
 * icon for id 0, a group drawable for id group, and the legacy contacts API on backport builds.
 * Otherwise it uses a file cache under /sdcard/.easysms/, filled on first request through
 * ContactsContract loaded by reflection. HttpActionGetFile serves from the same directory, and
 * cacheFile applies the same containment rule as its resolveFile.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;

public class HttpActionGetPicture
{
	private static final String LOGTAG = "EasySMS."+HttpActionGetPicture.class.getSimpleName();
	
	/**
	 * Fallback image, decoded once from R.drawable.icon on the first request and then shared by
	 * all later ones.
	 */
	private static Bitmap DEFAULT = null;
	
	public static void process(Service parent, Map<String, String> params, OutputStream out) throws Exception
	{
		if (DEFAULT==null)
			DEFAULT = BitmapFactory.decodeResource(parent.getResources(), R.drawable.icon, null);
		
		if (params.get("id")!=null)
		{
			out.write("HTTP/1.1 200 OK\r\n".getBytes());
			
		    // 7776000 seconds is 90 days, during which a browser may reuse a photo without
		    // requesting it again.
		    out.write("Cache-Control: max-age=7776000, public\r\n".getBytes());
			out.write(("Last-Modified: Sat, 26 Dec 2009 15:25:10 GMT\r\n").getBytes());
			out.write(("Content-Type: image/png\r\n").getBytes());
			out.write(("\r\n").getBytes());
			
			String id = params.get("id");
			
			byte[] picture = getPicture(parent, id);
			
			if (picture != null)
				out.write(picture);
		}
	}
	
	private static byte[] getPicture(Service parent, String id) throws Exception
	{
		Bitmap bm;

		// Id 0 is answered from DEFAULT without touching the contacts provider.
		if (id.equals("0"))
		{
			bm = DEFAULT;
		}
		else if (id.equals("group"))
		{
			bm = BitmapFactory.decodeResource(parent.getResources(), R.drawable.group, null);
		}
		else if (AbstractBluetoothWrapper.USE_BACKPORT)
		{
			Log.d(LOGTAG, "EasySMS use backport image loading");
			
			bm = Contacts.People.loadContactPhoto(parent, Uri.parse("content://contacts/people/"+id), R.drawable.icon, null);
		}
		else
		{
			Log.d(LOGTAG, "EasySMS use eclair image loading");
			
			FileInputStream fIn;
			
			File pic = cacheFile(id);
			
			// The cache has three states: a non-empty file is a stored photo, an empty file means
			// the contact had no photo, and no file means it has not been looked up yet.
			if (pic.exists())
			{
				if (pic.length() > 0)
				{
					Log.d(LOGTAG, "Getting picture from cache");
					fIn = new FileInputStream(pic);
					bm = BitmapFactory.decodeStream(fIn);
					fIn.close();
				}
				else
				{
					Log.d(LOGTAG, "Getting default image from cache");
					bm = DEFAULT;
				}
			}
			else
			{
				Uri uri = Uri.parse("content://com.android.contacts/contacts/"+id);
				Log.d(LOGTAG, "URI: "+uri);
				
				// Loaded via reflection so the class also runs on platforms without ContactsContract
				Class<?> cccClass = Class.forName("android.provider.ContactsContract$Contacts");
				Log.d(LOGTAG, "class: "+cccClass);
				
				Method m = cccClass.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class);
				Log.d(LOGTAG, "method"+m);
				
				InputStream isInput = (InputStream) m.invoke(null, parent.getContentResolver(), uri);
				Log.d(LOGTAG, "stream: "+isInput);
				
				if (isInput != null)
				{
					File f = new File("/sdcard/.easysms/");
					f.mkdirs();
					
					FileOutputStream fOut = new FileOutputStream(pic);
					
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				    
				    int len = 0;
				    byte[] buf = new byte[65536];
				    
				    try
				    {
					    // Each chunk goes both to the cache file and to memory, so the photo is
					    // decoded from the memory copy without reading the file back.
					    while ((len = isInput.read(buf, 0, 1024)) != -1)
					    {
					    	bOut.write(buf, 0, len);
					    	fOut.write(buf, 0, len);
					    }
				    }
				    catch (IOException e)
				    {
				    	// A partial cache file would be served as the photo from now on
				    	fOut.close();
				    	isInput.close();
				    	pic.delete();
				    	throw e;
				    }

				    fOut.close();
				    bOut.close();
					
					try
					{
						isInput.close();
					
						// If closing or decoding fails, the stream is opened again and decoded
						// directly, while the cache file already written stays in place.
						bm = BitmapFactory.decodeStream(new ByteArrayInputStream(bOut.toByteArray()));
					}
					catch (Exception e)
					{
						Log.e(LOGTAG, "Failed image loadin "+id, e);
						
						isInput = (InputStream) m.invoke(null, parent.getContentResolver(), uri);
						bm = BitmapFactory.decodeStream(isInput);
						isInput.close();
					}
					
					Log.d(LOGTAG, "bm: "+bm);
				}
				else
				{
					// An empty cache file marks a contact without a photo
					bm = DEFAULT;
					File f = new File("/sdcard/.easysms/");
					f.mkdirs();
					
					FileOutputStream fOut = new FileOutputStream(pic);
					fOut.close();
				}
			}
		}
		
		byte[] out = null;
		
		if (bm != null)
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			// Every source, including cached bytes in other formats, is re-encoded as PNG to match
			// the Content-Type header.
			bm.compress(Bitmap.CompressFormat.PNG, 100, bOut);
			out = bOut.toByteArray();
		}
		
		return out;
	}

	private static File cacheFile(String id) throws IOException
	{
		File base = new File("/sdcard/.easysms/").getCanonicalFile();
		File file = new File(base, id).getCanonicalFile();
		
		// A contact id such as ../x, which would otherwise place the cache file outside the
		// directory, is rejected here before any file is read or created.
		if (!file.getPath().startsWith(base.getPath() + File.separator))
		{
			throw new FileNotFoundException(id);
		}
		
		return file;
	}
}
