import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts into the intro's music prompt; the left soft key turns music on. */
public class StartTest {

	@Test
	public void introPromptsForMusicAndLeftSoftTurnsItOn() throws Exception {
		MidletRunner.passIntro(MidletRunner.LEFT_SOFT);
		// The intro hands over first, and only after that can the title, screen 4 with sub-state
		// 0, be awaited.
		MidletRunner.await("the intro to hand over", () -> MidletRunner.screen() != 0);
		assertTrue(MidletRunner.canvas().musicOn);
		MidletRunner.await("the title", () -> MidletRunner.screen() == 4);
		assertEquals(0, MidletRunner.subState());
	}
}
