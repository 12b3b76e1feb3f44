/*
 * Links a USB connection to a set of listeners. The request methods write single command packets
 * to the connection's output stream. connect starts a background thread named Comm that opens the
 * connection, reports success or failure, sends an initial LED status request and then reads reply
 * packets in a loop. Each reply's command code picks how its data is decoded and which listener
 * callback receives it. The request methods and disconnect use mCom, which is set only by that
 * thread, so they depend on connect having already run there; callbacks also run on that thread,
 * not the caller's.
 */
package com.pelderen.examples.stm32f3discovery.ctrl;

import com.pelderen.examples.stm32f3discovery.model.Cmd;
import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Comm;
import com.pelderen.lib.com.CommUsb;
import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ctrl
{
    /**
     * Callbacks are invoked from the Comm thread; onConnection gets false when opening fails, and
     * onDisconection fires when the reading loop hits an IOException.
     */
    public interface ICtrl
    {
        void onConnection(boolean result);
        void onDisconection();
        void onLedStatusReceived(boolean[] data);
        void onAccReceived(float xAxis, float yAxis, float zAxis);
        void onAdcReceived(int adc2, int adc3, int adc4, int vdd);
    }
    
    /**
     * A copy-on-write list lets the Comm thread iterate over listeners while other threads add or
     * remove them, without a ConcurrentModificationException.
     */
    CopyOnWriteArrayList<ICtrl> mListeners = new CopyOnWriteArrayList<ICtrl>();
    private Comm mCom;
      
    public void addListener(ICtrl listener)
    {
        // Registering the same listener twice is ignored, so each event reaches it once.
        if (mListeners.indexOf(listener) == -1)
        {
            mListeners.add(listener);
        }
    }
    
    public void removeListener(ICtrl listener)
    {
        mListeners.remove(listener);    
    }

    /**
     * Sends a packet with only a command code and no data; the reply arrives later through the
     * reading loop and its listener callback, not as a return value.
     */
    public void getLeds() throws IOException
    {
        mCom.getOutputStream().write(new Pkt(Cmd.GET_LEDS.getValue()).toByteArray());
    }

    public void getAccXyz() throws IOException
    {
        mCom.getOutputStream().write(new Pkt(Cmd.CMD_GET_ACC_XYZ.getValue()).toByteArray());
    }

    public void getAdc() throws IOException
    {
        mCom.getOutputStream().write(new Pkt(Cmd.CMD_GET_ADC.getValue()).toByteArray());
    }

    /**
     * Requires data to hold at least eight entries, otherwise an ArrayIndexOutOfBoundsException is
     * thrown before anything is sent; entries past the eighth are ignored.
     */
    public void setLeds(boolean[] data) throws IOException
    {
        byte[] buffer = new byte[8];
        // One Offset is shared by the eight calls, so the call order sets each LED's place in the
        // payload.
        Offset offset = new Offset();
        Converter.setBool(data[0], buffer, offset);
        Converter.setBool(data[1], buffer, offset);
        Converter.setBool(data[2], buffer, offset);
        Converter.setBool(data[3], buffer, offset);
        Converter.setBool(data[4], buffer, offset);
        Converter.setBool(data[5], buffer, offset);
        Converter.setBool(data[6], buffer, offset);
        Converter.setBool(data[7], buffer, offset);
        mCom.getOutputStream().write(new Pkt(Cmd.SET_LEDS.getValue(), buffer).toByteArray());
    }

    /**
     * Returns at once; the open, the notifications and all later reads happen on the new thread.
     */
    public void connect(final Object device)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A fresh CommUsb is made on every connect, replacing any earlier one held in
                // mCom.
                mCom = new CommUsb();
                try
                {
                    mCom.connect(device);

                    for (Ctrl.ICtrl listener : mListeners)
                    {
                        listener.onConnection(true);
                    }
                }
                catch (IOException e)
                {
                    for (Ctrl.ICtrl listener : mListeners)
                    {
                        listener.onConnection(false);
                    }
                    // Ends the thread after a failed open, so no read loop starts and no
                    // disconnection is reported.
                    return;
                }
                
                // After successful connection, ask for LED status.
                try
                {
                    mCom.getOutputStream().write(new Pkt(Cmd.GET_LEDS.getValue()).toByteArray());

                    PktDissector pktDissector = new PktDissector();
                    // Runs until a write or read throws IOException; there is no other exit from
                    // the loop.
                    while (true)
                    {
                        Pkt pkt = pktDissector.dissectPkt(mCom.getInputStream());
                        // Codes not in Cmd map to UNDEFINED, which, like SET_LEDS, reaches the
                        // default branch and is dropped.
                        Cmd cmd = Cmd.lookup(pkt.getCmd());
                        switch (cmd)
                        {
                            case GET_LEDS:
                            {
                                // Eight flags decoded in payload order with one shared Offset,
                                // mirroring the layout setLeds writes.
                                boolean[] s = new boolean[8];
                                Offset offset = new Offset();
                                s[0] = Converter.getBool(pkt.getData(), offset);
                                s[1] = Converter.getBool(pkt.getData(), offset);
                                s[2] = Converter.getBool(pkt.getData(), offset);
                                s[3] = Converter.getBool(pkt.getData(), offset);
                                s[4] = Converter.getBool(pkt.getData(), offset);
                                s[5] = Converter.getBool(pkt.getData(), offset);
                                s[6] = Converter.getBool(pkt.getData(), offset);
                                s[7] = Converter.getBool(pkt.getData(), offset);
                                for (ICtrl listener : mListeners)
                                {
                                    listener.onLedStatusReceived(s);
                                }
                            }
                            break;
                            case CMD_GET_ACC_XYZ:
                            {
                                Offset offset = new Offset();
                                float xAxis = Converter.getFloat(pkt.getData(),offset);
                                float yAxis = Converter.getFloat(pkt.getData(), offset);
                                float zAxis = Converter.getFloat(pkt.getData(), offset);
                                for (ICtrl listener : mListeners)
                                {
                                    listener.onAccReceived(xAxis, yAxis, zAxis);
                                }
                            }
                            break;
                            case CMD_GET_ADC:
                            {
                                Offset offset = new Offset();
                                // Four values read in order through one Offset, so the payload
                                // must place them as adc2, adc3, adc4, vdd.
                                int adc2 = Converter.getU16(pkt.getData(),offset);
                                int adc3 = Converter.getU16(pkt.getData(), offset);
                                int adc4 = Converter.getU16(pkt.getData(), offset);
                                int vdd = Converter.getU16(pkt.getData(), offset);

                                for (ICtrl listener : mListeners)
                                {
                                    listener.onAdcReceived(adc2, adc3, adc4, vdd);
                                }
                            }
                            break;
                            default:
                            break;
                        }
                    }
                }
                catch (IOException e)
                {
                    // Any IOException from the initial request or from reading packets is reported
                    // as a disconnection, and the thread then ends.
                    for (ICtrl listener : mListeners)
                    {
                        listener.onDisconection();
                    }
                }
            }
        }, "Comm");
        t.start();
    }
    
    /**
     * Assumes connect's thread has set mCom; a failure in close is only printed, not passed to the
     * caller.
     */
    public void disconnect()
    {
        try
        {
            mCom.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
