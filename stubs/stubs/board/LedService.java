/*
 * Stand-in for the STM32F4 discovery board's LED service (part of the board stand-in, see Board):
 * TCP 54000, command 0x10 answers the 4 LED states, 0x11 sets them.
 */
package stubs.board;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.com.Pkt;

public class LedService extends PktService {
	private final boolean[] mLeds = new boolean[4];

	public LedService(int port) {
		super("Leds", port);
	}

	@Override
	protected synchronized Pkt onPkt(Pkt pkt) {
		switch (pkt.getCmd()) {
		case 0x10:
			return new Pkt(0x10, Leds.toArray(mLeds));
		case 0x11:
			Leds.fromArray(mLeds, pkt.getData());
			Log.log("LEDs set to " + Leds.toString(mLeds));
			return null;
		default:
			Log.log(String.format("unknown command 0x%04X", pkt.getCmd()));
			return null;
		}
	}

	/** LED states as the discovery boards carry them: one bool byte each. */
	static class Leds {
		static byte[] toArray(boolean[] leds) {
			byte[] data = new byte[leds.length];
			Offset off = new Offset();
			for (boolean led : leds)
				Converter.setBool(led, data, off);
			return data;
		}

		static void fromArray(boolean[] leds, byte[] data) {
			Offset off = new Offset();
			for (int i = 0; i < leds.length && i < data.length; i++)
				leds[i] = Converter.getBool(data, off);
		}

		static String toString(boolean[] leds) {
			String str = "";
			for (boolean led : leds)
				str += led ? "1" : "0";
			return str;
		}
	}
}
