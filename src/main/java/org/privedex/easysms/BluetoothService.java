/*
 * Runs a single-client Bluetooth server as an Android service. A start with no action or with
 * "manual-on" launches one background thread, which listens on RFCOMM channel 25, accepts one
 * client and answers its requests through HttpActionHandler. Any other action stops the server and
 * the service. The thread, the server socket and the client socket live in static fields shared by
 * startServer, stopServer, onDestroy and the thread, and a thread that is no longer in
 * serverThread leaves those fields to its successor. A partial wake lock is held from onCreate to
 * onDestroy.
 */
package org.privedex.easysms;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BluetoothService extends AbstractService {
	
	protected static final String LOGTAG = "EasySMS."+BluetoothService.class.getSimpleName();
	static PowerManager.WakeLock wakeLock;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGTAG, "onCreate");
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the screen is off, so the server
		// thread can keep serving.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasySMS Bluetooth Service");
		wakeLock.acquire();
		Log.d(LOGTAG, "Acquired wake lock.");
	}

	@Override
	protected int getNotificationId() {
		return 2;
	}
	
	@Override
	protected String getConnectionType(){
		return "Bluetooth";
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(LOGTAG, "onStart: "+intent);
		// A sticky restart after the process died brings no intent, and starts like an automatic start
		String action = intent == null ? null : intent.getStringExtra("action");
		Log.d(LOGTAG, "action="+action);
		// An empty action counts as no action, so it takes the automatic start path.
		action = "".equals(action)?null:action;
		boolean auto = action == null;
		//auto start
		if(auto){
			Log.d(LOGTAG, "Service start = auto");
			startServer();
		}else{
			Log.d(LOGTAG, "Service start or stop manual");
			if("manual-on".equals(action)){
				Log.d(LOGTAG, "Manual start");
				startServer();
			}else{
				Log.d(LOGTAG, "Manual stop");
				stopServer();
				this.stopSelf();
			}
		}
	}
	
	protected void stopServer(){
		if(serverThread != null){
			Log.d(LOGTAG, "Stopping server");
			// A thread that has not opened its socket yet finds serverThread cleared once it has,
			// and accepts no client.
			if(btServerSocket != null){
				try {
					btServerSocket.close();
				} catch (IOException e) {
					Log.d(LOGTAG, "Error while closing", e);
				}
				// Cleared so that onDestroy does not close the same socket a second time.
				btServerSocket = null;
			}else{
				Log.d(LOGTAG, "Server not runnning");
			}
			// Closing the connected client ends the thread's request loop.
			if(btClientSocket != null){
				btClientSocket.close();
				btClientSocket = null;
			}
			// Clearing this lets a later startServer create a new thread while the old one is
			// still winding down, and the old thread then sees that it is no longer current.
			serverThread = null;
		}else{
			Log.d(LOGTAG, "Server not runnning");
		}
	}
	
	/**
	 * Holds the one current server thread, or null. It is volatile because the thread compares
	 * itself with it while the service changes it from another thread.
	 */
	static volatile Thread serverThread = null;
	static BluetoothServerSocket btServerSocket = null;
	/**
	 * Holds the current thread's connected client. It is volatile because stopServer reads and
	 * closes it from outside that thread.
	 */
	static volatile BluetoothSocket btClientSocket = null;
	protected void startServer() {
		setForeground();
		SharedPreferences pref = this.getSharedPreferences("EasySMS", MODE_PRIVATE);
		// Resets the stored "maxUnreadId" to 0 on every start, even when the thread is already
		// running.
		pref.edit().putInt("maxUnreadId", 0).commit();
		if(serverThread == null){
			Log.d(LOGTAG, "Start receiving thread");
			final Service service = this;
			serverThread = new Thread(new Runnable() {
				public Handler mHandler;

				@Override
				public void run() {
					// The Handler created below requires a Looper prepared on the current thread.
					Looper.prepare();

					mHandler = new Handler() {
						public void handleMessage(Message msg) {
							Log.d(LOGTAG, "Looper: "+msg.toString());
						}
					};
					Log.d(LOGTAG, "Looper prepared");
					BluetoothServerSocket serverSocket = null;
					try{
						// The socket is published in the static field so that stopServer and
						// onDestroy can close it from another thread.
						btServerSocket = serverSocket = BluetoothServerSocket.listenUsingRfcommOn(25);
						
						// No client is accepted once stopped, even by a stop that came before the
						// socket was open
						btClientSocket = serverThread == Thread.currentThread() ? serverSocket.accept() : null;
						Log.d(LOGTAG, "CLIENT connected: "+btClientSocket);
						if(btClientSocket != null){
							BufferedInputStream btBufferedIn = new BufferedInputStream(btClientSocket.getInputStream(), 256);
							BufferedOutputStream btBufferedOut = new BufferedOutputStream(btClientSocket.getOutputStream(), 4096);
							
							// Each pass handles one request. handleClient writes the whole
							// response into baOut and returns false to end the session.
							while(true){
								Log.d(LOGTAG, "Wait for incoming data/request");
								ByteArrayOutputStream baOut = new ByteArrayOutputStream(4096);
								
								boolean result = HttpActionHandler.handleClient(btBufferedIn, baOut, service); //BLOCKING
								if(!result){
									Log.d(LOGTAG, "Handler could not handle client - break");
									break;
								}
								Log.d(LOGTAG, "Handler finished a client");
								byte[] content = baOut.toByteArray();
								int len = content.length;
								Log.d(LOGTAG, "Length of response: "+len);
								{ //write length to client
								    byte[] buffer = new byte[4];
								    buffer[0] = (byte) (len & 0xFF);
								    buffer[1] = (byte) ((len >> 8) & 0xFF);
								    buffer[2] = (byte) ((len >> 16) & 0xFF);
								    buffer[3] = (byte) ((len >> 24) & 0xFF);
								    btBufferedOut.write(buffer);
								}
								// The content is written in 256-byte chunks, each flushed. 600
								// bytes go out as 256, 256 and 88. 512 bytes end by the loop
								// condition after two full chunks, and an empty response writes
								// only its length.
								int size = 256;
								for(int i=0;size*i<len;i++){
									int chunkLength;
									if((i+1)*size > len){
										chunkLength = len - (size*i);
									}else{
										chunkLength = size;
									}
									btBufferedOut.write(content, size*i, chunkLength);
									btBufferedOut.flush();
									if(chunkLength < size)
										break;
								}
								Log.d(LOGTAG, "Response delivered to client");
							}
							Log.d(LOGTAG, "finished loop");
						}else{
							Log.d(LOGTAG, "Socket interrupted, no client. Abort.");
						}
					}catch(Exception e){
						Log.e(LOGTAG, "Could not handle bluetooth", e);
					}finally{
						// Closing the server socket here means each thread serves at most one
						// client, whether the session ended normally or by an error.
						if(serverSocket != null){
							try{
								serverSocket.close();
							}catch(IOException e){
								Log.d(LOGTAG, "Could not close socket", e);
							}
						}
						// A stopped thread leaves the fields, and the service, to a thread started
						// since; stopServer has closed its client. Only a socket it opened after the
						// stop is still its own to clear.
						if(serverThread == Thread.currentThread()){
							if(btClientSocket != null){
								btClientSocket.close();
							}
							btServerSocket = null;
							btClientSocket = null;
							serverThread = null;
							// The service stops itself when its current session ends, so a new
							// client needs a new start.
							service.stopSelf();
						}else if(btServerSocket == serverSocket){
							btServerSocket = null;
						}
					}
				}
			}, "Bluetooth_Server");
			serverThread.start();
		}else{
			Log.d(LOGTAG, "Thread is already running");
		}
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
		Log.d(LOGTAG, "onDestroy");
    	if(wakeLock != null){
    		wakeLock.release();
    		Log.d(LOGTAG, "Released wake lock");
    	}
    	if(btServerSocket != null){
    		try {
    			// Closing the server socket here ends a pending accept on the server thread.
    			btServerSocket.close();
    		} catch (IOException e) {
    			Log.d(LOGTAG, "Could not close socket", e);
    		}
    	}
    	if(serverThread != null){
    		serverThread.interrupt();
    	}
    }
}
