/*
 * Wraps a connected Bluetooth socket object, such as the one returned by
 * BluetoothServerSocket.accept. Stream access and close are forwarded by reflection on the class
 * named by calcClassname. The stream getters turn any failure into a RuntimeException, while close
 * only logs its failure.
 */
package org.privedex.easysms;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class BluetoothSocket extends AbstractBluetoothWrapper {
	
	private static final String LOGTAG = "EasySMS." + BluetoothSocket.class.getSimpleName();
	/**
	 * The wrapped socket object. The constructor accepts any object, including null.
	 */
	Object underlying = null;
	
	public BluetoothSocket(Object socket){
		underlying = socket;
		Log.d(LOGTAG, "created: "+socket);
	}
	
	public InputStream getInputStream(){
		try {
			Log.d(LOGTAG, "getInputStream");
			Class<?> CLAZZ = Class.forName(calcClassname(BluetoothSocket.class));
			Method m = CLAZZ.getDeclaredMethod("getInputStream", new Class[] { });
			Log.d(LOGTAG, "Method: "+m);
			// The method is looked up again on each call. A result that is not an InputStream
			// fails the cast, and that failure is wrapped like any other.
			InputStream is = (InputStream) m.invoke(underlying, new Object[]{});
			Log.d(LOGTAG, "Result: "+is);
			return is;
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public OutputStream getOutputStream() {
		try {
			Log.d(LOGTAG, "getOutputStream");
			Class<?> CLAZZ = Class.forName(calcClassname(BluetoothSocket.class));
			Method m = CLAZZ.getDeclaredMethod("getOutputStream", new Class[] { });
			Log.d(LOGTAG, "Method: "+m);
			OutputStream os = (OutputStream) m.invoke(underlying, new Object[]{});
			Log.d(LOGTAG, "Result: "+os);
			return os;
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Ends the connection. A failure is only logged, as closing is the last thing done with it.
	 */
	public void close() {
		try {
			Log.d(LOGTAG, "close");
			Class<?> CLAZZ = Class.forName(calcClassname(BluetoothSocket.class));
			Method m = CLAZZ.getDeclaredMethod("close", new Class[] { });
			m.invoke(underlying, new Object[]{});
		} catch (Exception e) {
			Log.d(LOGTAG, "Could not close socket", e);
		}
	}
}
