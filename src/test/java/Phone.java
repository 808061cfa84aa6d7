import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;

/**
 * Runs the game as the phone does, through the launcher, in a JVM of its own (terminate() ends
 * the process and GameCanvas keeps its state in static fields). A scenario is a static method of
 * a test class that runs in that JVM beside the game, giving keys to the current canvas from its
 * own thread as the window does.
 */
final class Phone {

	static final int SOFT1 = 21, SOFT2 = 22, SELECT = 20, LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SHARP = 11;
	static final String PASSED = "SCENARIO PASSED";

	private static Process server;
	private static int serverPort;
	static final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());

	/** What a run printed, and how it ended. */
	static final class Run {
		int exit;
		String out;
		String err;

		boolean passed() {
			return exit == 0 && out.contains(PASSED);
		}

		public String toString() {
			return "exit " + exit + "\n" + out + err;
		}
	}

	private Phone() {
	}

	/**
	 * The game server stand-in, started once by its README command on a free port.
	 */
	static synchronized int server() throws IOException {
		if(server == null) {
			serverPort = freePort();
			server = new ProcessBuilder(java(), "-cp", classPath(), "-Dserver.port=" + serverPort, "server.GameServer")
				.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			if(!lines.readLine().contains("on port " + serverPort)) throw new IllegalStateException("server did not start");
			Thread reader = new Thread(() -> {
				try {
					for(String line; (line = lines.readLine()) != null;) serverLines.add(line);
				} catch(IOException e) {
					// The server has ended.
				}
			});
			reader.setDaemon(true);
			reader.start();
		}
		return serverPort;
	}

	static int freePort() throws IOException {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Launches the game with the scratchpad file, reaching the game server stand-in when online
	 * (else a port where nothing listens), on the model and screen given (null for the launcher's
	 * own). With a scenario ("Class#method"), it runs beside the game and the run ends when it
	 * does; without, the run ends when the game does.
	 */
	static Run launch(Path scratchpad, boolean online, String model, String screen, String scenario) throws Exception {
		int port = online ? server() : freePort();
		List<String> command = new ArrayList<>(List.of(java(), "-cp", classPath(), "-Djava.awt.headless=true",
			"-Ddoja.scratchpad=" + scratchpad, "-Ddoja.sourceUrl=http://127.0.0.1:" + port + "/",
			"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port));
		if(model != null) command.add("-Dmicroedition.platform=" + model);
		if(screen != null) command.add("-Ddoja.screen=" + screen);
		command.add(scenario == null ? "Launcher" : "Phone");
		if(scenario != null) command.add(scenario);
		Path out = Files.createTempFile("phone", ".out");
		Path err = Files.createTempFile("phone", ".err");
		Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		Run run = new Run();
		if(!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
			run.exit = -1;
		} else {
			run.exit = process.exitValue();
		}
		run.out = Files.readString(out);
		run.err = Files.readString(err);
		return run;
	}

	/**
	 * A scratchpad file that one launch online has filled, so that the game reaches the title.
	 */
	static Path installed(Path dir) throws Exception {
		Path scratchpad = dir.resolve("scratchpad.bin");
		Run run = launch(scratchpad, true, null, null, "Phone#atTitle");
		if(!run.passed()) throw new AssertionError(run.toString());
		return scratchpad;
	}

	static void atTitle() {
		await("the title", () -> i("status") == 2);
	}

	/** The scratchpad's int at the offset, as the game reads it. */
	static int readInt(Path scratchpad, int at) throws IOException {
		try(RandomAccessFile file = new RandomAccessFile(scratchpad.toFile(), "r")) {
			file.seek(at);
			return file.readInt();
		}
	}

	static void writeInt(Path scratchpad, int at, int value) throws IOException {
		try(RandomAccessFile file = new RandomAccessFile(scratchpad.toFile(), "rw")) {
			file.seek(at);
			file.writeInt(value);
		}
	}

	/** The offset that entry n of the address table holds. */
	static int slot(Path scratchpad, int n) throws IOException {
		return readInt(scratchpad, 4 * n);
	}

	private static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	private static String classPath() {
		return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
	}

	// In the game's JVM.

	public static void main(String[] args) throws Exception {
		Thread phone = new Thread(() -> Launcher.main(new String[0]), "phone");
		phone.setDaemon(true);
		phone.start();
		String[] scenario = args[0].split("#");
		Method method = Class.forName(scenario[0]).getDeclaredMethod(scenario[1]);
		method.setAccessible(true);
		try {
			method.invoke(null);
		} catch(InvocationTargetException e) {
			e.getCause().printStackTrace();
			System.exit(1);
		}
		System.out.println(PASSED);
		System.exit(0);
	}

	private static Field field(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch(NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** The field of the object (null for a static field), private or not. */
	static Object read(Class<?> owner, String name, Object of) {
		try {
			return field(owner, name).get(of);
		} catch(IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Class<?> game() {
		try {
			return Class.forName("Ex$GameCanvas");
		} catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of GameCanvas. */
	static Object get(String name) {
		return read(game(), name, null);
	}

	static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	static int i(String name, int index) {
		return Array.getInt(get(name), index);
	}

	static void set(String name, Object value) {
		try {
			field(game(), name).set(null, value);
		} catch(IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static Canvas canvas() {
		return (Canvas) read(Display.class, "current", null);
	}

	/** The pixel that the screen shows, as 0xRRGGBB. */
	static int pixel(int x, int y) {
		BufferedImage screen = (BufferedImage) read(Canvas.class, "screen", canvas());
		synchronized(screen) {
			return screen.getRGB(x, y) & 0xffffff;
		}
	}

	/** Whether the screen shows the colour anywhere in the rectangle from x0, y0 up to x1, y1. */
	static boolean shows(int colour, int x0, int y0, int x1, int y1) {
		for(int x = x0; x < x1; x++) {
			for(int y = y0; y < y1; y++) {
				if(pixel(x, y) == colour) return true;
			}
		}
		return false;
	}

	/** The colour of image n, a one-colour placeholder. */
	static int colour(int n) {
		Object image = Array.get(get("images"), n);
		return ((BufferedImage) read(image.getClass(), "image", image)).getRGB(0, 0) & 0xffffff;
	}

	/** From the title: starts a game, ticking every 20 ms, and waits for the start demo. */
	static void start() {
		atTitle();
		set("sleepTime", 20);
		press(5);
		await("the start demo", () -> i("status") == 1 && i("gameStatus") == 1);
	}

	/** Starts a game and waits for the end of the start demo. */
	static void play() {
		start();
		await("play", () -> i("gameStatus") == 0);
	}

	/** Pauses the game, changes its state while the game thread waits in the pause loop, resumes. */
	static void whilePaused(Runnable change) {
		press(SOFT1);
		await("the pause", () -> (i("flags") & 4) != 0);
		change.run();
		press(SOFT1);
		await("the resume", () -> (i("flags") & 4) == 0);
	}

	static void setAt(String name, int index, Object value) {
		Array.set(get(name), index, value);
	}

	/** Presses and releases a key, each held for three ticks. */
	static void press(int code) {
		canvas().processEvent(0, code);
		ticks(3);
		canvas().processEvent(1, code);
		ticks(3);
	}

	static void ticks(int n) {
		try {
			Thread.sleep(n * (long) i("sleepTime"));
		} catch(InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while(true) {
			try {
				if(canvas() != null && condition.getAsBoolean()) return;
			} catch(NullPointerException e) {
				// The game has not built what the condition reads yet.
			}
			if(System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
			// The fields are the game thread's: read them anew each time round.
			VarHandle.fullFence();
		}
	}
}
