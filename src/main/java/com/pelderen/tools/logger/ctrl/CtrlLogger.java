/*
 * Opens a link of the chosen kind on a background thread, then reads it one byte at a time and
 * splits each newline-terminated line at its first two slashes into function, line and message.
 * Every registered listener receives each parsed line, the result of the connect attempt, and the
 * end of the stream. disconnect closes the same link the thread reads from.
 */
package com.pelderen.tools.logger.ctrl;

import com.pelderen.lib.com.Comm;
import com.pelderen.lib.com.CommTcp;
import com.pelderen.lib.com.CommUsb;
import com.pelderen.lib.com.CommWebsocket;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class CtrlLogger {
	
	public enum COM_TYPE { COM_TCP, COM_USB, COM_WEBSOCKET }
	
	/**
	 * Written by the thread that connect starts and used by disconnect; each connect call replaces
	 * it.
	 */
	private Comm mCom;
	
	public interface ICtrlLogger {

		void onLogReceived(String function, String line, String message);

		void onDisconection();

		void onConnection(boolean result);
	}
	
	/**
	 * Copy-on-write, so the reader thread can iterate over the listeners while other threads add
	 * or remove them.
	 */
	CopyOnWriteArrayList<ICtrlLogger> mListeners = new CopyOnWriteArrayList<ICtrlLogger>();
	
	public void addListener(ICtrlLogger listener)
	{
		// Adding the same listener a second time does nothing, so it gets each event once.
		if(mListeners.indexOf(listener) == -1)
		{
			mListeners.add(listener);
		}
	}

	public void removeListener(ICtrlLogger listener) {
		mListeners.remove(listener);
	}
	
	public void connect(final COM_TYPE comType, final Object device)
	{
		// Connecting and reading run on a thread named "Logger", so connect returns at once and
		// the outcome arrives later through onConnection, on that thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				switch(comType)
				{
					case COM_TCP:
						// TCP uses the fixed port 53001; the device argument goes unchanged to the
						// link's connect.
						mCom = new CommTcp(53001);
						break;
					case COM_USB:
						mCom = new CommUsb();
						break;
					case COM_WEBSOCKET:
						mCom = new CommWebsocket("embLog");
						break;
					default:
						break;
				}
				
				try {
					mCom.connect(device);
					for(ICtrlLogger listener:mListeners)
					{
						listener.onConnection(true);
					}
				} 
				catch (IOException e) {
					// On failure listeners get onConnection(false), and the thread ends without
					// reading.
					for(ICtrlLogger listener:mListeners)
					{
						listener.onConnection(false);
					}
					return;
				}
				

				while(true)
                {
                    try {
                        // A fresh buffer on each outer pass, so a delivered or dropped line never
                        // carries into the next one.
                        String tmp = new String();
                        while (true) {

                            int read = mCom.getInputStream().read();
                             
                            // read gives -1 at end of stream; turning that into an IOException
                            // sends it to the catch below, which reports the disconnection.
                            if(read < 0) throw new IOException("End of stream");
                            // Each byte becomes one char, so the text is taken as single-byte
                            // characters.
                            char c = (char)read;
                            tmp += c;

                            // Each log line is "function/line/message\n"
                            if ((c == '\n')) {
                                int i = tmp.indexOf('/');
                                // A line without two slashes is dropped: break leaves the inner
                                // loop without calling any listener, and the outer loop starts a
                                // new line.
                                if(i < 0) break;
                                int j = tmp.indexOf('/', i+1);
                                if(j < 0) break;
                                if(i > j) break;

                                String function = new String(tmp.substring(0, i));
                                String line = new String(tmp.substring(i + 1, j));
                                // Example: "main/42/boot ok\n" gives i=4 and j=7, so function
                                // "main", line "42" and message "boot ok", with the newline cut
                                // off by length()-1; slashes after the second stay in the message.
                                String msg = new String(tmp.substring(j + 1, tmp.length() - 1));

                                for (ICtrlLogger listener : mListeners) {
                                    listener.onLogReceived(function,line,msg);
                                }

                                break;
                            }
                        }
                        
                    } catch (IOException e) {
                    	// Any read error, end of stream included, tells every listener
                    	// onDisconection and ends the thread.
                    	for(ICtrlLogger listener:mListeners)
    					{
    						listener.onDisconection();
    					}
                        break;
                    }
                }
				System.out.println("CtrlLogger finished");
			}
			
		}, "Logger").start();
	}

	public void disconnect() {
		try {
			// An I/O error from close is only printed.
			mCom.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
