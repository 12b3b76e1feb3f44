package com.pelderen.lib.com;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts the packets out of a link's byte stream.
 */
public class PktDissector {

	public PktDissector() {
	}

	/**
	 * Blocks until one whole packet is read; IOException at the end of the stream.
	 */
	public Pkt dissectPkt(InputStream in) throws IOException {
		byte[] header = new byte[Pkt.HEADER_LEN];
		readFully(in, header);
		Offset offset = new Offset();
		int cmd = Converter.getU16(header, offset);
		int len = Converter.getU16(header, offset);
		byte[] data = new byte[len];
		readFully(in, data);
		return new Pkt(cmd, data);
	}

	private void readFully(InputStream in, byte[] buffer) throws IOException {
		int off = 0;
		while (off < buffer.length) {
			int read = in.read(buffer, off, buffer.length - off);
			if (read < 0) {
				throw new EOFException("End of stream");
			}
			off += read;
		}
	}
}
