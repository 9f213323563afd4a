/*
 * Drives the main menu's exit item through its two-step prompt with music off, and checks that
 * plain exit ends the MIDlet without asking the platform to open any URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出: 否 cancels the first prompt, 是 leads to the second, whose 退出 ends the MIDlet. */
public class FrontEndExitTest {

	@Test
	public void exitConfirmsInTwoStepsAndQuits() throws Exception {
		FrontEndTest.start(MidletRunner.RIGHT_SOFT);
		MIDlet app = MIDletBridge.getCurrentMIDlet();
		List<String> urls = FrontEndTest.requests();
		MainCanvas canvas = MidletRunner.canvas();
		MidletRunner.press(MidletRunner.LEFT);
		// LEFT from item 0 wraps to the last item, 6, the exit entry.
		assertEquals(6, canvas.cursor);
		MidletRunner.press(MidletRunner.SELECT);
		assertEquals(1, MidletRunner.getInt(canvas, "exitDialogState"));
		MidletRunner.press(MidletRunner.LEFT_SOFT);
		assertEquals(0, MidletRunner.getInt(canvas, "exitDialogState"));
		MidletRunner.press(MidletRunner.SELECT, MidletRunner.RIGHT_SOFT);
		assertEquals(2, MidletRunner.getInt(canvas, "exitDialogState"));
		assertTrue(MIDletBridge.getCurrentMIDlet() == app);
		MidletRunner.press(MidletRunner.RIGHT_SOFT);
		FrontEndTest.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
		// The pause gives a late request time to reach the log appender before the list is checked
		// empty.
		Thread.sleep(300);
		assertTrue(urls.isEmpty());
	}
}
