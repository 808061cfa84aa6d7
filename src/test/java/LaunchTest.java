import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting the game through the launcher, with nothing listening at the source URL.
 */
class LaunchTest {

	@TempDir
	Path dir;

	@Test
	void seventeenthFailedDownloadEndsTheProgram() throws Exception {
		Phone.Run run = Phone.launch(dir.resolve("scratchpad.bin"), false, null, null, null);
		assertEquals(0, run.exit, run.toString());
		assertTrue(run.err.contains("接続に失敗しました"), run.toString());
	}
}
