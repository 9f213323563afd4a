/*
 * Moves the main menu to its more-games item and checks that selecting it asks the platform to
 * open one portal URL, after which the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 更多游戏 asks the platform for the portal page, then the MIDlet ends. */
public class FrontEndMoreGamesTest {

	@Test
	public void moreGamesRequestsThePortalAndEnds() throws Exception {
		FrontEndTest.start(MidletRunner.RIGHT_SOFT);
		MIDlet app = MIDletBridge.getCurrentMIDlet();
		assertTrue(app instanceof iApp);
		List<String> urls = FrontEndTest.requests();
		// Three RIGHT presses move the cursor from item 0 to item 3.
		MidletRunner.press(MidletRunner.RIGHT, MidletRunner.RIGHT, MidletRunner.RIGHT);
		assertEquals(3, MidletRunner.canvas().cursor);
		MidletRunner.press(MidletRunner.SELECT);
		FrontEndTest.await("the portal request", () -> urls.size() == 1);
		assertEquals("http://portal.example/go/more", urls.get(0));
		FrontEndTest.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
	}
}
