import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出, then 是 and 确定, with music on (the branch that stops the player first): the portal is
 * asked for, then the MIDlet ends.
 */
public class FrontEndExitConfirmTest {

	@Test
	public void confirmRequestsThePortalAndEnds() throws Exception {
		// The left soft key answers the intro with music on, so the exit path has to stop the
		// player first.
		FrontEndTest.start(MidletRunner.LEFT_SOFT);
		MIDlet app = MIDletBridge.getCurrentMIDlet();
		List<String> urls = FrontEndTest.requests();
		// Wait for the player to exist; otherwise the branch that stops it is not the one
		// exercised.
		FrontEndTest.await("menu music",
				() -> MidletRunner.get(MainCanvas.class, "bgmPlayer") != null);
		// From item 0, LEFT wraps to item 6 (退出), SELECT opens the first prompt and the right soft
		// key (是) moves it to state 2.
		MidletRunner.press(MidletRunner.LEFT, MidletRunner.SELECT, MidletRunner.RIGHT_SOFT);
		assertEquals(2, MidletRunner.getInt(MidletRunner.canvas(), "exitDialogState"));
		// On the second prompt the left soft key is 确定.
		MidletRunner.press(MidletRunner.LEFT_SOFT);
		FrontEndTest.await("the portal request", () -> urls.size() == 1);
		assertEquals("http://portal.example/go/more", urls.get(0));
		FrontEndTest.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
