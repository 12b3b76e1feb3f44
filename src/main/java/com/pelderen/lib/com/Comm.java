package com.pelderen.lib.com;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to an embKernel board (TCP, USB, WebSocket).
 * One input and one output stream per connection.
 */
public interface Comm {
	/**
	 * Connect to a device: its meaning depends on the link (host, USB interface, ws:// address).
	 */
	void connect(Object device) throws IOException;

	InputStream getInputStream();

	OutputStream getOutputStream();

	void close() throws IOException;
}
