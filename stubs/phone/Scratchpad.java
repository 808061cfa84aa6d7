/*
 * Stand-in for the phone's DoJa runtime: the scratchpad, the phone's storage, as Connector opens
 * "scratchpad:///0;pos=P,length=L". It is one file, the setting doja.scratchpad (scratchpad.bin
 * in the working folder when not given). Reads start at byte P and stop after L bytes or at the
 * end of the file; writes go at P and grow the file.
 */
package phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.microemu.microedition.io.ConnectorAdapter;

public final class Scratchpad extends ConnectorAdapter {

	private final File file = new File(System.getProperty("doja.scratchpad", "scratchpad.bin"));

	public Connection open(String name, int mode, boolean timeouts) {
		long pos = 0;
		long length = Long.MAX_VALUE;
		int params = name.indexOf(';');
		if(params >= 0) {
			for(String param : name.substring(params + 1).split(",")) {
				String[] pair = param.split("=", 2);
				if(pair[0].trim().equals("pos")) pos = Long.parseLong(pair[1].trim());
				if(pair[0].trim().equals("length")) length = Long.parseLong(pair[1].trim());
			}
		}
		return new Area(pos, length);
	}

	private final class Area implements InputConnection, OutputConnection {

		private final long pos;
		private final long length;

		Area(long pos, long length) {
			this.pos = pos;
			this.length = length;
		}

		public InputStream openInputStream() throws IOException {
			synchronized(Scratchpad.this) {
				if(!file.exists()) return new ByteArrayInputStream(new byte[0]);
				try(RandomAccessFile raf = new RandomAccessFile(file, "r")) {
					byte[] bytes = new byte[(int) Math.max(0, Math.min(length, raf.length() - pos))];
					raf.seek(pos);
					raf.readFully(bytes);
					return new ByteArrayInputStream(bytes);
				}
			}
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		/**
		 * What is written reaches the file when the stream is closed.
		 */
		public OutputStream openOutputStream() {
			return new ByteArrayOutputStream() {
				public void close() throws IOException {
					synchronized(Scratchpad.this) {
						try(RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
							raf.seek(pos);
							raf.write(buf, 0, count);
						}
					}
				}
			};
		}

		public DataOutputStream openDataOutputStream() {
			return new DataOutputStream(openOutputStream());
		}

		public void close() {
		}
	}
}
