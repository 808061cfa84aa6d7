/*
 * Stand-in for the game's own server, which can't be had: one small HTTP server on this machine,
 * its port the setting server.port (8080 when not given). It prints one line per request, the
 * path and its answer.
 * - .../tN.bin, N from 0 to 5: the six slices of the data pack built at start.
 * - .../chk/: the registration check, which always refuses ("0").
 * - .../sc/: the hi-score; "1" when hc1 and hc2 give the same score, else "0".
 * - anything else: an empty answer.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

	/** The marker that ends the pack: the values of SPFTR in Ex.java. */
	private static final byte[] MARKER = {
		0x4a, 0x41, 0x4c, 0x45, 0x43, 0x4f, 0x45, 0x58, 0x45, 0x52, 0x49, 0x4f, 0x4e, 0x05, 0x06, 0x15
	};
	private static final int IMAGES = 184;
	private static final int SOUNDS = 11;
	private static final int SLOTS = 3;
	private static final int TABLE = 4 * (IMAGES + SOUNDS + SLOTS + 1);
	private static final int SLICE = 10240;
	private static final Pattern SLICE_PATH = Pattern.compile(".*/t([0-5])\\.bin");

	private GameServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.getInteger("server.port", 8080));
		System.out.println("game server stand-in on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		byte[] pack = pack();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, pack));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, byte[] pack) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher slice = SLICE_PATH.matcher(path);
		byte[] body;
		String said;
		if(slice.matches()) {
			int n = Integer.parseInt(slice.group(1));
			body = Arrays.copyOfRange(pack, n * SLICE, n < 5 ? (n + 1) * SLICE : pack.length);
			said = body.length + " bytes";
		} else if(path.endsWith("/chk/")) {
			said = "0";
			body = said.getBytes(StandardCharsets.US_ASCII);
		} else if(path.endsWith("/sc/")) {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for(String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			String answer = "0";
			said = "0, no score";
			try {
				int score1 = (Integer.parseInt(query.get("hc1")) ^ 0x49ff) - 8378;
				int score2 = (Integer.parseInt(query.get("hc2")) ^ 0x29de) - 2094;
				answer = score1 == score2 ? "1" : "0";
				said = answer + ", score " + score1 + (score1 == score2 ? "" : " / " + score2);
			} catch(NumberFormatException e) {
				// A missing or malformed code is refused.
			}
			body = answer.getBytes(StandardCharsets.US_ASCII);
		} else {
			body = new byte[0];
			said = "empty";
		}
		System.out.println(path + " -> " + said);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The data pack as the game reads it: 199 big-endian ints (the offsets of the 184 images,
	 * the 11 sounds and the 3 slots, then the end offset), the resources, the slots (each 0), and
	 * the marker at the end offset, which lies between 0xc800 and 0xf000.
	 */
	static byte[] pack() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteBuffer table = ByteBuffer.allocate(TABLE);
		for(int i = 0; i < IMAGES; i++) {
			table.putInt(TABLE + body.size());
			body.write(image(i));
		}
		byte[] sound = sound();
		for(int i = 0; i < SOUNDS; i++) {
			table.putInt(TABLE + body.size());
			body.write(sound);
		}
		for(int i = 0; i < SLOTS; i++) {
			table.putInt(TABLE + body.size());
			body.write(new byte[4]);
		}
		int end = Math.max(0xc800, TABLE + body.size());
		table.putInt(end);
		ByteBuffer pack = ByteBuffer.allocate(end + MARKER.length);
		pack.put(table.array()).put(body.toByteArray());
		pack.position(end);
		pack.put(MARKER);
		return pack.array();
	}

	/**
	 * Art is missing: a blank 16x16 one-colour GIF, each slot its own colour.
	 */
	private static byte[] image(int n) throws IOException {
		Color colour = Color.getHSBColor(n / (float) IMAGES, 0.6f, 0.9f);
		byte[] r = {(byte) colour.getRed()};
		byte[] g = {(byte) colour.getGreen()};
		byte[] b = {(byte) colour.getBlue()};
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_BINARY,
			new IndexColorModel(1, 1, r, g, b));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}

	/**
	 * Sound is missing: 0.3 seconds of silence, 8-bit mono WAVE at 1000 Hz.
	 */
	private static byte[] sound() throws IOException {
		byte[] silence = new byte[300];
		Arrays.fill(silence, (byte) 128);
		AudioFormat format = new AudioFormat(1000f, 8, 1, false, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
			AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}
}
