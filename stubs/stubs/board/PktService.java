/*
 * Stand-in for an embKernel board's packet service (part of the board stand-in, see Board):
 * it answers the packets (com.pelderen.lib.com.Pkt) its clients send.
 */
package stubs.board;

import com.pelderen.lib.com.Pkt;
import com.pelderen.lib.com.PktDissector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PktService extends Service {

	protected PktService(String name, int port) {
		super(name, port);
	}

	@Override
	public void serve(InputStream in, OutputStream out) throws IOException {
		PktDissector dissector = new PktDissector();
		while (true) {
			Pkt reply = onPkt(dissector.dissectPkt(in));
			if (reply != null) {
				synchronized (out) {
					out.write(reply.toByteArray());
				}
			}
		}
	}

	/** Returns the answer, or null. */
	protected abstract Pkt onPkt(Pkt pkt);
}
