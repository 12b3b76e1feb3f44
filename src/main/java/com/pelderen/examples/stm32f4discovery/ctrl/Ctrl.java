/*
 * Drives a TCP link to a board with four LEDs. connect starts a thread named Comm that opens the
 * link and reports the outcome to every registered ICtrl. That thread then asks once for the LED
 * states and reads packets until an IOException, forwarding each GET_LEDS reply as a four-flag
 * array and finally reporting onDisconection. getLeds and setLeds write on the caller's thread
 * through the same mCom, so they need a prior connect to have created it. Listener callbacks run
 * on the Comm thread.
 */
package com.pelderen.examples.stm32f4discovery.ctrl;

import com.pelderen.examples.stm32f4discovery.model.Cmd;
import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Comm;
import com.pelderen.lib.com.CommTcp;
import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ctrl {

	/**
	 * Copy-on-write so the Comm thread can iterate while other threads add or remove listeners.
	 */
	CopyOnWriteArrayList<ICtrl> mListeners = new CopyOnWriteArrayList<ICtrl>();
	private Comm mCom;
	
	public Ctrl() {
		
	}
	
	public void addListener(ICtrl pListener) {
			  
		// Skips duplicates so a listener is notified once per event.
		if(mListeners.indexOf(pListener) == -1) {
  
			mListeners.add(pListener);
		}
	}

	
	public void removeListener(ICtrl pListener) {
		
    	mListeners.remove(pListener);
	}
	
	public void getLeds() throws IOException {
		
		mCom.getOutputStream().write(new Pkt(Cmd.GET_LEDS.getValue()).toByteArray());
	}
	
	public void setLeds(boolean[] leds) throws IOException {
		
		// One slot per LED in the order LED1 to LED4, and the same Offset is passed to all four
		// writes.
		byte[] data = new byte[4];
		Offset off = new Offset();
		
		Converter.setBool(leds[0], data, off);
		Converter.setBool(leds[1], data, off);
		Converter.setBool(leds[2], data, off);
		Converter.setBool(leds[3], data, off);
		
		mCom.getOutputStream().write(new Pkt(Cmd.SET_LEDS.getValue(), data).toByteArray());
	}
	
	public void connect(final Object device) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// A new CommTcp is built on every connect, and mCom is assigned only from this
				// thread.
				mCom = new CommTcp(54000);
				
				try {
					
					mCom.connect(device);
					
					for(ICtrl l : mListeners) {

						l.onConnection(true);
					}
					
				} catch (IOException e1) {
					
					for(ICtrl l : mListeners) {

						l.onConnection(false);
					}

					return;
				}
				
				PktDissector pktDissector = new PktDissector();
				Pkt recvPkt;
				
				try {
					// Requests the current states right away so listeners get an initial LED
					// reading.
					mCom.getOutputStream().write(new Pkt(Cmd.GET_LEDS.getValue()).toByteArray());
					
					for(;;) {
						
						recvPkt = pktDissector.dissectPkt(mCom.getInputStream());
						
						// Unknown codes map to UNDEFINED, which the default branch ignores, so cmd
						// is never null in the switch.
						Cmd cmd = Cmd.lookup(recvPkt.getCmd());
						
						switch(cmd) {
								
							case GET_LEDS:	{
								
								boolean[] leds = new boolean[4];
								Offset off = new Offset();
								
								leds[0] = Converter.getBool(recvPkt.getData(), off);
								leds[1] = Converter.getBool(recvPkt.getData(), off);
								leds[2] = Converter.getBool(recvPkt.getData(), off);
								leds[3] = Converter.getBool(recvPkt.getData(), off);
								
								for(ICtrl l : mListeners) {

									l.onLedStatusReceived(leds);
								}
							}
							break;
							
							default:
						}		
					}
					
				} catch (IOException e1) {
					
					for(ICtrl l : mListeners) {

						l.onDisconection();
					}
				}
			}
		}, "Comm").start();
	}
	
	public void disconnect() {
		
		try {
			mCom.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public interface ICtrl {
				
		public void onLedStatusReceived(boolean[] leds);
		public void onConnection(boolean result);
		public void onDisconection();
	}
}
