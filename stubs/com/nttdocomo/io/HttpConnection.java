/*
 * Stand-in for the phone's DoJa runtime: an HTTP connection, as Connector.open returns it for an
 * http URL.
 */
package com.nttdocomo.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

public interface HttpConnection extends Connection {

	void setRequestMethod(String method) throws IOException;

	void connect() throws IOException;

	InputStream openInputStream() throws IOException;
}
