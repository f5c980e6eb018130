/*
 * Wraps a Bluetooth RFCOMM server socket that is reached only through reflection.
 * listenUsingRfcommOn opens the socket through a backport class or the default adapter, depending
 * on USE_BACKPORT, and hands the result to the private constructor. accept and close then look up
 * the same-named methods and invoke them on that object. Every reflective failure is logged and
 * rethrown as an unchecked RuntimeException.
 */
package org.privedex.easysms;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

public class BluetoothServerSocket extends AbstractBluetoothWrapper {
	
	private static final String LOGTAG = "EasySMS." + BluetoothServerSocket.class.getSimpleName();
	/**
	 * The server socket object that every call is forwarded to.
	 */
	Object underlying = null;
	
	
	private BluetoothServerSocket(Object serverSocket) {
		underlying = serverSocket;
		Log.d(LOGTAG, "created: "+serverSocket);
	}

	public static BluetoothServerSocket listenUsingRfcommOn(int channel) {
		Object serverSocket = null;
		try {
			Log.d(LOGTAG, "listenUsingRfcommOn() "+channel);
			// The backport path calls a static factory on the resolved class, while the platform
			// path first needs an adapter instance.
			if(USE_BACKPORT){
				Log.d(LOGTAG, "use backport");
				Class<?> CLAZZ = Class.forName(calcClassname(BluetoothServerSocket.class));
				Method m = CLAZZ.getDeclaredMethod("listenUsingRfcommOn", new Class[] { int.class });
				Log.d(LOGTAG, "Method: "+m);
				serverSocket = m.invoke(null, new Object[]{channel});
			}else{
				Log.d(LOGTAG, "use android bt");
				Class<?> CLAZZ = Class.forName(calcClassname("BluetoothAdapter"));
				Log.d(LOGTAG, "CLAZZ IS "+CLAZZ);
				Method m = CLAZZ.getDeclaredMethod("getDefaultAdapter", new Class[] {});
				Log.d(LOGTAG, "Method: "+m);
				Object adapter = m.invoke(null, new Object[]{});
				// getMethod searches the adapter's runtime class, so a public inherited method is
				// found too. A null default adapter fails here, and that failure is wrapped below.
				m = adapter.getClass().getMethod("listenUsingRfcommOn", new Class[] { int.class });
				Log.d(LOGTAG, "Method: "+m);
				serverSocket = m.invoke(adapter, new Object[]{channel});
			}
			return new BluetoothServerSocket(serverSocket);
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public BluetoothSocket accept() throws  IOException {
		try {
			Log.d(LOGTAG, "accept");
			Class<?> CLAZZ = Class.forName(calcClassname(BluetoothServerSocket.class));
			Method m = CLAZZ.getDeclaredMethod("accept", new Class[] { });
			Log.d(LOGTAG, "Method: "+m);
			// A failure inside the invoked accept reaches the caller as a RuntimeException
			// wrapping the reflection exception, not as an IOException.
			Object socket = m.invoke(underlying, new Object[]{});
			Log.d(LOGTAG, "accept called");
			return new BluetoothSocket(socket);
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	public void close() throws IOException {
		try {
			Log.d(LOGTAG, "close");
			Class<?> CLAZZ = Class.forName(calcClassname(BluetoothServerSocket.class));
			Method m = CLAZZ.getDeclaredMethod("close", new Class[] { });
			Log.d(LOGTAG, "Method: "+m);
			m.invoke(underlying, new Object[]{});
			Log.d(LOGTAG, "close called");
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

}
