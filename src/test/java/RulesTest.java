import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.nttdocomo.ui.IApplication;

/**
 * The rules that the jobs rest on, through GameCanvas's own methods on a canvas that is not
 * running.
 */
class RulesTest {

	private static Object canvas;

	@BeforeAll
	static void canvas() throws Exception {
		System.setProperty("microedition.platform", "SH902i");
		Constructor<?> constructor = Class.forName("Ex$GameCanvas").getDeclaredConstructor(IApplication.class);
		constructor.setAccessible(true);
		canvas = constructor.newInstance(new Ex());
	}

	private static int call(String name, Object... args) {
		for(Method method : canvas.getClass().getDeclaredMethods()) {
			if(method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					Object result = method.invoke(canvas, args);
					return result instanceof Integer ? (Integer) result : 0;
				} catch(IllegalAccessException | InvocationTargetException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(name);
	}

	/** No enemies or shots, and a live enemy of the type in slot 0 at x, y. */
	private static void enemy(int type, int x, int y) {
		call("enemy_init");
		Phone.setAt("enemyType", 0, type);
		Phone.setAt("enemyStatus", 0, 0);
		Phone.setAt("enemyPosX", 0, x);
		Phone.setAt("enemyPosY", 0, y);
	}

	@Test
	void hitBoxes() {
		// The ship at x 50 with width 10 hits enemy x 41..59, a Zora (type 4) from x 31.
		int[] x = {40, 41, 59, 60};
		int[] hits = new int[4];
		for(int i = 0; i < 4; i++) {
			enemy(1, x[i], 100);
			hits[i] = call("enemy_isEnemy", 50, 100, 10, 10);
		}
		assertArrayEquals(new int[] {-1, 0, 0, -1}, hits);
		enemy(4, 31, 100);
		assertEquals(0, call("enemy_isEnemy", 50, 100, 10, 10));
		enemy(4, 30, 100);
		assertEquals(-1, call("enemy_isEnemy", 50, 100, 10, 10));
		enemy(1, 50, 100);
		Phone.setAt("enemyStatus", 0, 1);
		assertEquals(-1, call("enemy_isEnemy", 50, 100, 10, 10));

		// Shots: x strictly within (50, 60) and y within (96, 110) of the ship.
		call("enemy_init");
		Phone.setAt("weponType", 3, 1);
		int[][] shots = {{51, 97, 3}, {50, 97, -1}, {51, 96, -1}, {59, 109, 3}};
		for(int[] shot : shots) {
			Phone.setAt("weponPosX", 3, shot[0]);
			Phone.setAt("weponPosY", 3, shot[1]);
			assertEquals(shot[2], call("enemy_isWepon", 50, 100, 10, 10));
		}
		// A beam at x 60 reaches a Zora's shot from x 51.
		Phone.setAt("weponPosX", 3, 51);
		Phone.setAt("weponPosY", 3, 52);
		assertEquals(3, call("enemy_isWeponZora", 60, 52, 4, 10));
		Phone.setAt("weponPosX", 3, 50);
		assertEquals(-1, call("enemy_isWeponZora", 60, 52, 4, 10));
	}

	@Test
	void chainBonus() {
		Phone.set("stage", 1);
		Phone.set("enemyPhase", 1);
		Phone.set("roundCount", 1);
		Phone.set("hitCount", 0);
		assertArrayEquals(new int[] {0, 0, 0, 0, 400, 500, 600, 600}, popups(8));
		Phone.set("roundCount", 2);
		Phone.set("hitCount", 4);
		assertArrayEquals(new int[] {500, 600, 800}, popups(3));

		// A beam that leaves the top breaks the chain.
		Phone.setAt("dualBeam", 0, true);
		Phone.setAt("dualBeamY", 0, 4);
		call("moveBeam");
		assertEquals(0, Phone.i("hitCount"));

		// Bonus stages keep no chain.
		Phone.set("stage", 100);
		Phone.set("hitCount", 6);
		Phone.set("redScore", 0);
		popups(1);
		assertEquals(6, Phone.i("hitCount"));
		assertEquals(0, Phone.i("redScore"));
	}

	/** The popups of n hits in a row, and that each hit scored its popup beside the enemy's worth. */
	private static int[] popups(int n) {
		int[] popups = new int[n];
		for(int i = 0; i < n; i++) {
			enemy(1, 50, 50);
			int score = Phone.i("score");
			call("enemy_crashEnemy", 0);
			popups[i] = Phone.i("redScore");
			if(Phone.i("stage") == 1) assertEquals(score + 100 + popups[i], Phone.i("score"));
		}
		return popups;
	}

	@Test
	void extraLivesPast20000And50000OncePerGame() {
		for(String manager : new String[] {"gameManager", "bonusManager"}) {
			Phone.set("gameStatus", 1);
			Phone.set("manageCount", 10);
			Phone.set("flags", 0);
			Phone.set("remain", 2);
			Phone.set("score", 20000);
			call(manager);
			assertEquals(2, Phone.i("remain"));
			Phone.set("score", 20001);
			call(manager);
			call(manager);
			assertEquals(3, Phone.i("remain"));
			Phone.set("score", 50001);
			call(manager);
			call(manager);
			assertEquals(4, Phone.i("remain"), manager);
		}
	}

	@Test
	void specialFormationNeedsKillsWithNoLifeLost() {
		// Stage, kills, no life lost: the type in slot 0 of the wave that follows phase 6, and
		// whether it is the special formation.
		int[][] cases = {{1, 25, 1, 10, 1}, {1, 24, 1, 1, 0}, {1, 30, 0, 1, 0}, {4, 15, 1, 2, 1}, {4, 14, 1, 4, 0},
			{7, 25, 1, 11, 1}};
		for(int[] c : cases) {
			nextWave(c[0], 6);
			Phone.set("shotHitCount", c[1]);
			Phone.set("missCheck", c[2] == 1);
			call("gameManager");
			assertEquals(c[3], Phone.i("enemyType", 0), "stage " + c[0] + ", kills " + c[1]);
			// A skipped formation brings the last wave, and the boss with it.
			assertEquals(c[4] == 1 ? 7 : 8, Phone.i("enemyPhase"));
			assertEquals(c[4] == 1 ? 0 : 9, Phone.i("enemyType", 8));
		}
		// After a lost life the start demo skips it too.
		nextWave(1, 6);
		Phone.set("gameStatus", 1);
		Phone.set("manageCount", 49);
		Phone.set("shotHitCount", 25);
		Phone.set("missCheck", false);
		call("gameManager");
		assertEquals(1, Phone.i("enemyType", 0));
		assertEquals(8, Phone.i("enemyPhase"));
	}

	/** Play on the stage at the phase, with no enemy left. */
	private static void nextWave(int stage, int phase) {
		call("enemy_init");
		Phone.set("status", 1);
		Phone.set("gameStatus", 0);
		Phone.set("stage", stage);
		Phone.set("enemyPhase", phase);
		Phone.set("bgm", -1);
		Phone.set("flags", 3);
		Phone.set("crash", 0);
	}

	@Test
	void zoraTakesFourHits() {
		Phone.set("stage", 4);
		Phone.set("enemyPhase", 1);
		Phone.set("enemyMoveX", 0);
		enemy(4, 50, 20);
		Phone.setAt("enemyUni", 0, 0);
		Phone.setAt("enemyAnimBase", 0, 20);
		Phone.set("score", 0);
		Phone.set("shotHitCount", 0);
		Phone.set("singleAmount", 10);
		for(int hit = 1; hit <= 3; hit++) {
			Phone.set("hitCount", 0);
			call("enemy_crashEnemy", 0);
			assertEquals(0, Phone.i("enemyStatus", 0));
		}
		assertEquals(0, Phone.i("score"));
		assertEquals(0, Phone.i("shotHitCount"));
		Phone.set("hitCount", 0);
		call("enemy_crashEnemy", 0);
		assertEquals(1, Phone.i("enemyStatus", 0));
		assertEquals(500, Phone.i("score"));
		assertEquals(1, Phone.i("shotHitCount"));
		assertEquals(14, Phone.i("singleAmount"));
	}

	@Test
	void stageOrder() {
		// After phase 8: stages 1..8 in turn, with the bonus stage 100 after 4 and 101 after 8.
		int[] next = {0, 2, 3, 4, 100, 6, 7, 8, 101};
		for(int stage = 1; stage <= 8; stage++) {
			nextWave(stage, 8);
			call("gameManager");
			assertEquals(next[stage], Phone.i("stage"));
			assertEquals(stage % 4 == 0 ? 3 : 1, Phone.i("status"));
		}
		// After its fifth wave, bonus stage 100 leads to stage 5 and 101 to stage 1 of the next round.
		Phone.set("roundCount", 1);
		int[][] bonus = {{100, 5, 1}, {101, 1, 2}};
		for(int[] b : bonus) {
			nextWave(b[0], 5);
			call("bonusManager");
			assertEquals(b[1], Phone.i("stage"));
			assertEquals(b[2], Phone.i("roundCount"));
			assertEquals(2, Phone.i("gameStatus"));
		}
	}
}
