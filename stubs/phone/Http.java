/*
 * Stand-in for the phone's DoJa runtime: the http scheme of Connector, real HTTP through
 * java.net, so that the JVM's http.proxyHost and http.proxyPort settings apply.
 */
package phone;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

import com.nttdocomo.io.HttpConnection;

public final class Http extends ConnectorAdapter {

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(name).openConnection();
		return new HttpConnection() {
			private boolean connected;

			public void setRequestMethod(String method) throws IOException {
				http.setRequestMethod(method);
			}

			public void connect() throws IOException {
				connected = true;
				http.connect();
			}

			public InputStream openInputStream() throws IOException {
				return http.getInputStream();
			}

			/**
			 * On the phone, opening a connection reaches the server: one that was opened and
			 * never connected makes its request here. Safe to call twice.
			 */
			public void close() throws IOException {
				if(!connected) {
					connected = true;
					http.getResponseCode();
				}
				http.disconnect();
			}
		};
	}
}
