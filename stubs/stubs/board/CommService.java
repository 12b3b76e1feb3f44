/*
 * Stand-in for the STM32F3 discovery board's comm service (part of the board stand-in, see Board):
 * TCP 53002, reached through the USB comm interface (subclass 0x66) of the libusb stand-in.
 * 0x10/0x11 get/set the 8 LEDs, 0x12 answers the accelerometer x, y, z (floats, g) of a board
 * slowly rocking, 0x13 the ADC inputs IN2, IN3, IN4 and VDD (U16, mV).
 */
package stubs.board;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Pkt;

import java.util.Random;

public class CommService extends PktService {
	private final boolean[] mLeds = new boolean[8];
	private final long mStart = System.currentTimeMillis();
	private final Random mRandom = new Random();

	public CommService(int port) {
		super("Comm", port);
	}

	@Override
	protected synchronized Pkt onPkt(Pkt pkt) {
		double t = (System.currentTimeMillis() - mStart) / 1000.0;
		switch (pkt.getCmd()) {
		case 0x10:
			return new Pkt(0x10, LedService.Leds.toArray(mLeds));
		case 0x11:
			LedService.Leds.fromArray(mLeds, pkt.getData());
			Log.log("LEDs set to " + LedService.Leds.toString(mLeds));
			return null;
		case 0x12: {
			// tilt of a board rocking about two axes, plus sensor noise
			double pitch = 0.6 * Math.sin(2 * Math.PI * t / 7);
			double roll = 0.4 * Math.sin(2 * Math.PI * t / 3);
			byte[] data = new byte[12];
			Offset off = new Offset();
			Converter.setFloat((float) (Math.sin(pitch) + noise(0.02)), data, off);
			Converter.setFloat((float) (Math.sin(roll) * Math.cos(pitch) + noise(0.02)), data, off);
			Converter.setFloat((float) (Math.cos(roll) * Math.cos(pitch) + noise(0.02)), data, off);
			return new Pkt(0x12, data);
		}
		case 0x13: {
			int vdd = (int) (2950 + 30 * Math.sin(2 * Math.PI * t / 20) + noise(5));
			byte[] data = new byte[8];
			Offset off = new Offset();
			// IN2 a potentiometer swept by hand, IN3 a slow ramp, IN4 half of VDD
			Converter.setU16((int) (vdd * (0.5 + 0.45 * Math.sin(2 * Math.PI * t / 11))), data, off);
			Converter.setU16((int) (vdd * ((t / 30) % 1.0)), data, off);
			Converter.setU16((int) (vdd / 2 + noise(3)), data, off);
			Converter.setU16(vdd, data, off);
			return new Pkt(0x13, data);
		}
		default:
			Log.log(String.format("unknown command 0x%04X", pkt.getCmd()));
			return null;
		}
	}

	private double noise(double amplitude) {
		return amplitude * (2 * mRandom.nextDouble() - 1);
	}
}
