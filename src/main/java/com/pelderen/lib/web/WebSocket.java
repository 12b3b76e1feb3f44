package com.pelderen.lib.web;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One WebSocket connection as a listener of the WebServer holds it: the input
 * stream gives the data of the messages the client sends, what is written to
 * the output stream is sent to the client.
 */
public interface WebSocket {
	/**
	 * @return the subprotocol the client asked for, "" when none
	 */
	String getProtocol();

	InputStream getInputStream();

	OutputStream getOutputStream();

	/**
	 * Send a close frame and close the connection.
	 */
	void close();
}
