/*
 * Exercises the game's traffic with the server: the first download, offline reuse, the launch
 * counter's registration check, sending the hi-score, the stored version byte and a model-specific
 * empty request. Each test launches through Phone and then reads the scratchpad through its
 * address table. The server runs once for all tests and prints a line per request. A daemon thread
 * in Phone collects those lines into Phone.serverLines. Because they arrive on that thread, count
 * and awaitServer filter that shared list, and awaitServer waits for a line to show up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game and its server stand-in: the data download, the registration check, the hi-score and
 * the dummy connection, each started through the launcher.
 */
class ServerTest {

	/**
	 * Address-table entries; Phone.slot turns each into its offset in the file.
	 */
	private static final int HI_SCORE = 195, COUNTER = 197, END = 198;

	@TempDir
	Path dir;

	@Test
	void firstLaunchDownloadsThePackAndReachesTheTitle() throws Exception {
		Path scratchpad = dir.resolve("scratchpad.bin");
		Phone.Run run = Phone.launch(scratchpad, true, null, null, "ServerTest#redBarThenBlueBarThenTitle");
		assertTrue(run.passed(), run.toString());
		int end = Phone.slot(scratchpad, END);
		// After the first download, the marker's offset lies between 0xc800 and 0xf000.
		assertTrue(end >= 0xc800 && end <= 0xf000, "end offset " + end);
		assertEquals(0x4a414c45, Phone.readInt(scratchpad, end));
		// The launch counter is 1 after the first launch and 2 after the next.
		assertEquals(1, Phone.readInt(scratchpad, Phone.slot(scratchpad, COUNTER)));
	}

	static void redBarThenBlueBarThenTitle() {
		// The bar's left end, in screen pixels; white is "Now Loading..." above it.
		Phone.await("the red bar", () -> Phone.i("loadProgress") < 0 && Phone.pixel(22, 130) == 0xff0000);
		assertTrue(Phone.shows(0xffffff, 0, 60, 240, 90), "Now Loading...");
		Phone.await("the blue bar", () -> Phone.pixel(22, 130) == 0x0000ff);
		Phone.atTitle();
	}

	@Test
	void laterLaunchReachesTheTitleFromTheStoredPackOffline() throws Exception {
		Path scratchpad = Phone.installed(dir);
		Phone.Run run = Phone.launch(scratchpad, false, null, null, "Phone#atTitle");
		assertTrue(run.passed(), run.toString());
		assertEquals(2, Phone.readInt(scratchpad, Phone.slot(scratchpad, COUNTER)));
	}

	@Test
	void nineteenthLaunchIsRefusedByTheRegistrationCheck() throws Exception {
		Path scratchpad = Phone.installed(dir);
		// Makes the next launch the nineteenth, which the server's check refuses with /chk/ -> 0.
		Phone.writeInt(scratchpad, Phone.slot(scratchpad, COUNTER), 18);
		Phone.Run run = Phone.launch(scratchpad, true, null, null, null);
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.err.contains("登録してください"), run.toString());
		// The server's line arrives on another thread, so it is polled.
		awaitServer("/chk/ -> 0");
	}

	@Test
	void hiScoreIsSentFromTheSettings() throws Exception {
		Path scratchpad = Phone.installed(dir);
		Phone.writeInt(scratchpad, Phone.slot(scratchpad, HI_SCORE), 4321);
		Phone.Run run = Phone.launch(scratchpad, true, null, null, "ServerTest#sendSucceeds");
		assertTrue(run.passed(), run.toString());
		awaitServer("/sc/ -> 1, score 4321");
		// Offline, the send fails and message 1 is shown.
		run = Phone.launch(scratchpad, false, null, null, "ServerTest#sendFails");
		assertTrue(run.passed(), run.toString());
	}

	static void sendSucceeds() {
		send(3);
	}

	static void sendFails() {
		send(1);
	}

	/** Settings > ハイスコア送信; speedX then selects the message: 1 the error, 3 success. */
	private static void send(int message) {
		Phone.atTitle();
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.await("the message", () -> Phone.i("speedX") == message);
	}

	@Test
	void storedDataNewerThanTheGameAsksForAnUpdate() throws Exception {
		Path scratchpad = Phone.installed(dir);
		// A byte above 0x15 makes the game ask for an update and stop.
		markVersion(scratchpad, 0x16);
		Phone.Run run = Phone.launch(scratchpad, true, null, null, null);
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.err.contains("ﾊﾞｰｼﾞｮﾝupをお願いします"), run.toString());
	}

	@Test
	void storedDataOlderThanTheGameIsDownloadedAgain() throws Exception {
		Path scratchpad = Phone.installed(dir);
		markVersion(scratchpad, 0x14);
		int downloads = count("/t5.bin ->");
		Phone.Run run = Phone.launch(scratchpad, true, null, null, "Phone#atTitle");
		assertTrue(run.passed(), run.toString());
		// A byte below 0x15 brings exactly one more pack download, which rewrites the byte to
		// 0x15.
		assertEquals(downloads + 1, count("/t5.bin ->"));
		try(RandomAccessFile file = new RandomAccessFile(scratchpad.toFile(), "r")) {
			file.seek(Phone.slot(scratchpad, END) + 15);
			assertEquals(0x15, file.read());
		}
	}

	@Test
	void modelN900iMakesTheDummyConnection() throws Exception {
		Path scratchpad = Phone.installed(dir);
		int dummies = count("/ -> empty");
		Phone.Run run = Phone.launch(scratchpad, true, "N900i", null, "Phone#atTitle");
		assertTrue(run.passed(), run.toString());
		awaitServer("/ -> empty");
		assertEquals(dummies + 1, count("/ -> empty"));
		run = Phone.launch(scratchpad, true, "SH902i", null, "Phone#atTitle");
		assertTrue(run.passed(), run.toString());
		// On SH902i the empty request count stays unchanged.
		assertEquals(dummies + 1, count("/ -> empty"));
	}

	/** Sets the low version byte of the stored marker. */
	private static void markVersion(Path scratchpad, int version) throws Exception {
		try(RandomAccessFile file = new RandomAccessFile(scratchpad.toFile(), "rw")) {
			// The version byte sits 15 bytes past the end marker's offset.
			file.seek(Phone.slot(scratchpad, END) + 15);
			file.write(version);
		}
	}

	private static int count(String line) {
		// Streaming a synchronized list needs its lock held by hand.
		synchronized(Phone.serverLines) {
			return (int) Phone.serverLines.stream().filter(printed -> printed.startsWith(line)).count();
		}
	}

	private static void awaitServer(String line) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s in all.
		for(int i = 0; i < 100 && count(line) == 0; i++) Thread.sleep(50);
		assertFalse(count(line) == 0, "the server printed no " + line + ": " + Phone.serverLines);
	}
}
