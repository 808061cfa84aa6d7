/*
 * Drives the game's play, settings, sound and screen layout end to end. Each @Test launches the
 * game in a JVM of its own through Phone.launch, naming a static scenario method of this class.
 * Phone.main invokes that method beside the game. The scenario presses keys on the current canvas,
 * waits on GameCanvas's static fields read by reflection, and may change them while the game is
 * paused. Back in the test JVM, the test checks that the run printed its pass line, and some tests
 * also read or write the scratchpad file between launches.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game's jobs, each started through the launcher and driven by keys from another thread, as
 * the window gives them.
 */
class GameTest {

	/**
	 * Entry numbers in the scratchpad's address table; Phone.slot reads the int at byte 4 × n, so
	 * HI_SCORE's offset is read from byte 780.
	 */
	private static final int HI_SCORE = 195, SOUND = 196;

	@TempDir
	Path dir;

	/**
	 * Null until one online launch has filled the scratchpad in this test's temporary directory;
	 * JUnit builds a fresh instance and directory for each test by default.
	 */
	private Path installed;

	private void pass(String model, String screen, String scenario) throws Exception {
		// Installs lazily, so each test pays for the download launch once, before its first
		// scenario.
		if(installed == null) installed = Phone.installed(dir);
		// A scenario name of the form Class#method makes Phone.main run that method instead of the
		// plain launcher.
		Phone.Run run = Phone.launch(installed, true, model, screen, "GameTest#" + scenario);
		// Passing needs exit 0 and the pass line; the run's whole output becomes the failure
		// message.
		assertTrue(run.passed(), run.toString());
	}

	@Test
	void title() throws Exception {
		installed = Phone.installed(dir);
		// Written before launch, so the game reads 1234 as its stored hi-score at start.
		Phone.writeInt(installed, Phone.slot(installed, HI_SCORE), 1234);
		pass(null, null, "titleShowsHiScoreAndStarts");
		Phone.Run run = Phone.launch(installed, true, null, null, "GameTest#titleEndsBySoftKey2");
		assertEquals(0, run.exit, run.toString());
		// The game's own exit ends this run while the scenario still sleeps, so no pass line is
		// printed.
		assertFalse(run.out.contains(Phone.PASSED), run.toString());
	}

	static void titleShowsHiScoreAndStarts() {
		Phone.atTitle();
		assertEquals(1234, Phone.i("hiScore"));
		// Digits are drawn right-aligned from x 70, 7 field units (14 pixels) apart; each 16-pixel
		// image covers the left edge of the digit to its right.
		Phone.await("the hi-score drawn", () -> Phone.pixel(230, 1) == Phone.colour(99 + 4));
		// For 1234 the digits 3, 2 and 1 sit at x 216, 202 and 188 and use images 102, 101 and
		// 100; single-colour images let the pixel identify the digit.
		for(int i = 1; i < 4; i++) assertEquals(Phone.colour(99 + 4 - i), Phone.pixel(230 - 14 * i, 1));
		// Key 5 starts a game, as Phone.start also relies on; status 1 is play.
		Phone.press(5);
		Phone.await("a game", () -> Phone.i("status") == 1);
		// A new game begins with 50 one-way shots, stage 1 and remain 2.
		assertEquals(50, Phone.i("singleAmount"));
		assertEquals(1, Phone.i("stage"));
		assertEquals(2, Phone.i("remain"));
	}

	static void titleEndsBySoftKey2() throws InterruptedException {
		Phone.atTitle();
		Phone.press(Phone.SOFT2);
		// Outlasts the game's shutdown, so the process ends before this method can return.
		Thread.sleep(20000);
	}

	@Test
	void settingsSaveTheSoundSetting() throws Exception {
		pass(null, null, "soundOffBySoftKey1");
		// The stored sound setting is 1 when off and 0 when on, and it survives into the next
		// launch.
		assertEquals(1, Phone.readInt(installed, Phone.slot(installed, SOUND)));
		pass(null, null, "soundOnByBackToTitle");
		assertEquals(0, Phone.readInt(installed, Phone.slot(installed, SOUND)));
	}

	static void soundOffBySoftKey1() {
		Phone.atTitle();
		assertTrue((boolean) Phone.get("soundOn"));
		Phone.press(Phone.SOFT1);
		Phone.await("the settings", () -> Phone.i("status") == 4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// Three DOWN presses from item 0 stop at item 2 rather than going further.
		assertEquals(2, Phone.i("menuIndex"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.i("menuIndex"));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT);
		// Left and right on item 0 change the sound setting; this sequence leaves it off.
		assertFalse((boolean) Phone.get("soundOn"));
		Phone.press(Phone.SOFT1);
		Phone.await("the title", () -> Phone.i("status") == 2);
	}

	static void soundOnByBackToTitle() {
		Phone.atTitle();
		assertFalse((boolean) Phone.get("soundOn"));
		Phone.press(Phone.SOFT1);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// With item 2 chosen, SELECT returns to the title and keeps the setting just turned on.
		Phone.press(Phone.SELECT);
		Phone.await("the title", () -> Phone.i("status") == 2);
		assertTrue((boolean) Phone.get("soundOn"));
	}

	@Test
	void play() throws Exception {
		pass(null, null, "playMovesFiresAndScores");
	}

	static void playMovesFiresAndScores() {
		Phone.start();
		// Stage 3's wandering Mads leave the ship alone while it is tried.
		Phone.whilePaused(() -> Phone.set("stage", 3));
		Phone.await("play", () -> Phone.i("gameStatus") == 0);
		int x = Phone.i("posX");
		// Event 0 presses and 1 releases; RIGHT is held for six ticks so the ship moves.
		Phone.canvas().processEvent(0, Phone.RIGHT);
		Phone.ticks(6);
		Phone.canvas().processEvent(1, Phone.RIGHT);
		assertTrue(Phone.i("posX") > x);
		Phone.press(5);
		// Key 5 fires the two-way pair without spending a one-way shot; SHARP spends one.
		Phone.await("the two-way pair", () -> ((boolean[]) Phone.get("dualBeam"))[0]);
		assertEquals(50, Phone.i("singleAmount"));
		Phone.press(Phone.SHARP);
		Phone.await("the one-way beam", () -> Phone.i("singleAmount") == 49);
		// A one-element array lets the lambda hand the score back out.
		int[] before = new int[1];
		Phone.whilePaused(() -> {
			// A beam that reaches a Mad as the fifth hit in a row.
			Phone.set("hitCount", 4);
			Phone.setAt("dualBeam", 0, true);
			Phone.setAt("dualBeam", 1, false);
			Phone.setAt("dualBeamX", 0, 60);
			Phone.setAt("dualBeamY", 0, 60);
			Phone.setAt("enemyType", 0, 3);
			Phone.setAt("enemyStatus", 0, 0);
			Phone.setAt("enemyPosX", 0, 57);
			Phone.setAt("enemyPosY", 0, 52);
			Phone.setAt("enemyData", 0, (short) 0);
			Phone.setAt("enemyData", 10, (short) 0);
			before[0] = Phone.i("score");
		});
		// Popup 400 is the fifth hit's bonus in the first round.
		Phone.await("the chain bonus", () -> Phone.i("redScore") == 400 && Phone.i("redCount") > 0);
		// At least, because other hits may score in the meantime: 300 for the Mad plus the 400
		// popup.
		assertTrue(Phone.i("score") >= before[0] + 300 + 400);
	}

	@Test
	void bonusStage() throws Exception {
		pass(null, null, "bonusStageAfterStage4");
	}

	static void bonusStageAfterStage4() {
		Phone.play();
		Phone.whilePaused(() -> {
			Phone.set("stage", 4);
			Phone.set("enemyPhase", 8);
			// No enemy is left after the last phase, so the manager moves on; stage 4 leads to
			// bonus stage 100, status 3.
			for(int i = 0; i < 10; i++) Phone.setAt("enemyType", i, 0);
		});
		Phone.await("the bonus intro", () -> Phone.i("status") == 3 && Phone.i("stage") == 100);
		Phone.await("the first wave", () -> Phone.i("gameStatus") == 0 && Phone.i("enemyPhase") == 1);
		int shots = Phone.i("singleAmount");
		Phone.press(Phone.SHARP);
		boolean fired = false;
		for(boolean beam : (boolean[]) Phone.get("singleBeam")) fired |= beam;
		assertTrue(fired);
		// In the bonus stage the one-way beam fires without reducing singleAmount.
		assertEquals(shots, Phone.i("singleAmount"));
		Phone.whilePaused(() -> {
			// A live enemy on the ship; 40 hits make the result screen last 60 ticks.
			Phone.setAt("enemyType", 0, 12);
			Phone.setAt("enemyStatus", 0, 0);
			Phone.setAt("enemyPosX", 0, Phone.i("posX"));
			Phone.setAt("enemyPosY", 0, Phone.i("posY"));
			Phone.set("shotHitCount", 40);
		});
		Phone.ticks(5);
		// An enemy on the ship does not crash it in the bonus stage.
		assertEquals(0, Phone.i("crash"));
		// Shorter ticks bring the result screen sooner.
		Phone.set("sleepTime", 10);
		Phone.await("the result", () -> Phone.i("status") == 3 && Phone.i("gameStatus") == 2);
		int result = Phone.i("singleAmount");
		Phone.await("stage 5", () -> Phone.i("status") == 1 && Phone.i("stage") == 5);
		// The result screen adds at least 59 one-way shots by the time stage 5 starts.
		assertTrue(Phone.i("singleAmount") >= result + 59);
	}

	@Test
	void pause() throws Exception {
		pass(null, null, "pauseResumesAndLeaves");
	}

	static void pauseResumesAndLeaves() throws InterruptedException {
		Phone.play();
		Phone.press(Phone.SOFT1);
		// Bit 4 of flags marks the pause.
		Phone.await("the pause", () -> (Phone.i("flags") & 4) != 0);
		assertTrue(Phone.shows(0xffffff, 90, 50, 150, 70), "PAUSE");
		int time = Phone.i("fighterTime");
		Thread.sleep(2000);
		// fighterTime stays unchanged through 2 s of pause and advances again after resume.
		assertEquals(time, Phone.i("fighterTime"));
		Phone.press(Phone.SOFT1);
		Phone.await("the resume", () -> Phone.i("fighterTime") > time + 3);
		assertEquals(0, Phone.i("flags") & 4);
		Phone.press(Phone.SOFT1);
		Phone.await("the pause", () -> (Phone.i("flags") & 4) != 0);
		// Soft key 2 in the pause leaves for the title.
		Phone.press(Phone.SOFT2);
		Phone.await("the title", () -> Phone.i("status") == 2);
	}

	@Test
	void gameOver() throws Exception {
		pass(null, null, "lastLifeLost");
		assertEquals(777, Phone.readInt(installed, Phone.slot(installed, HI_SCORE)));
	}

	static void lastLifeLost() {
		Phone.play();
		Phone.whilePaused(() -> {
			Phone.set("remain", 0);
			Phone.set("score", 777);
			// A crash with no lives left leads to game over, gameStatus 2.
			Phone.set("crash", 4);
		});
		Phone.await("the game over", () -> Phone.i("gameStatus") == 2);
		Phone.ticks(2);
		assertEquals(Phone.colour(35), Phone.pixel(51, 81));
		assertEquals(Phone.colour(36), Phone.pixel(131, 81));
		Phone.await("the title", () -> Phone.i("status") == 2);
		// The game-over score becomes the hi-score, and the test then reads it from the
		// scratchpad.
		assertEquals(777, Phone.i("hiScore"));
	}

	@Test
	void sound() throws Exception {
		pass(null, null, "musicLoopsAndEffectsPlay");
		Phone.writeInt(installed, Phone.slot(installed, SOUND), 1);
		// With the stored setting off, launches on model F900i.
		pass("F900i", null, "soundOffPlaysNothing");
	}

	static void musicLoopsAndEffectsPlay() throws Exception {
		Phone.atTitle();
		assertEquals(8, Phone.i("playing"));
		// Title music is 8, and it plays once before falling back to -1.
		Phone.await("the end of the title music", () -> Phone.i("playing") == -1);
		Phone.play();
		Phone.await("the stage music", () -> Phone.i("playing") == 0);
		Object playback = playback("audioPresenter");
		// A different, non-null playback object means the stage music started again.
		Phone.await("the stage music again", () -> playback("audioPresenter") != playback
			&& playback("audioPresenter") != null);
		assertEquals(0, Phone.i("playing"));
		Phone.whilePaused(() -> {
			Phone.setAt("enemyType", 0, 1);
			Phone.setAt("enemyStatus", 0, 0);
			Phone.setAt("enemyUni", 0, 0);
			// An enemy of type 1 placed on the ship's position makes the crash effect, 4.
			Phone.setAt("enemyData", 0, (short) Phone.i("posX"));
			Phone.setAt("enemyData", 1, (short) Phone.i("posY"));
		});
		Phone.await("the crash effect", () -> Phone.i("playingSE") == 4);
		assertNotNull(playback("audioPresenterSE"));
	}

	static void soundOffPlaysNothing() {
		Phone.atTitle();
		// With sound off, no effect presenter is built.
		assertNull(Phone.get("audioPresenterSE"));
		Phone.play();
		Phone.ticks(5);
		assertEquals(-1, Phone.i("playing"));
		assertNull(playback("audioPresenter"));
	}

	/** What the presenter is playing, or null. */
	private static Object playback(String presenter) {
		Object audio = Phone.get(presenter);
		// The presenter itself must exist; a null one throws NullPointerException, which
		// Phone.await treats as not yet ready.
		return Phone.read(audio.getClass(), "playback", audio);
	}

	@Test
	void largeScreen() throws Exception {
		pass(null, "300x280", "fieldCentredWithBars");
	}

	static void fieldCentredWithBars() {
		Phone.atTitle();
		assertEquals(30, Phone.i("originX"));
		assertEquals(20, Phone.i("originY"));
		// The field's first pixel is at the origin, and the pixel left of it stays black.
		Phone.await("the title drawn", () -> Phone.pixel(30, 20) == Phone.colour(39));
		assertEquals(0, Phone.pixel(29, 20));
		Phone.play();
		Phone.ticks(2);
		// The ground reaches below the field; the bar under the field covers it.
		assertNotEquals(0, Phone.pixel(34, 250));
		// At y 265 the black bar under the field hides the ground seen at y 250.
		assertEquals(0, Phone.pixel(34, 265));
	}
}
