import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: runs the real iApp inside MicroEmulator with no window, presses keys through the
 * emulator's display and reads the game's own state. Level tests freeze MainCanvas's thread (it
 * idles on a screen state it has no case for) and run GameStage tick by tick: update, then paint.
 */
final class MidletRunner {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4;
	/** GameStage's sceneState values. */
	static final int LOADING = 0, DIALOG = 1, MENU = 2, PLAYING = 3, GAME_OVER = 4, ENDING = 5;
	/**
	 * A screenState MainCanvas has no case for: its thread idles there while tests drive GameStage
	 * themselves.
	 */
	private static final int FROZEN = 99;
	/**
	 * Target for the paints done by tick; created once with the MIDlet.
	 */
	private static Graphics graphics;

	static interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet once per test VM and returns its canvas. */
	static synchronized MainCanvas canvas() {
		// The MIDlet starts only once per VM; every later call returns the same canvas.
		if (iApp.canvas == null) {
			// Headless runs the emulator with no window on a resizable 240×320 device, loading
			// iApp from the test classpath.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
					"--resizableDevice", "240", "320", "iApp" });
			graphics = Image.createImage(240, 320).getGraphics();
		}
		return iApp.canvas;
	}

	/**
	 * Presses each key through the emulator's display and holds it until the game thread has
	 * ticked twice, as a player does: a key released before any tick has seen it is lost.
	 */
	static void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(keyCode);
			long end = System.currentTimeMillis() + 5000;
			// frameTick changes once per game-thread frame; two changes mean two ticks saw the
			// key.
			int last = getInt(MainCanvas.class, "frameTick");
			// Gives up after 5 seconds, so a frozen thread does not hang the test.
			for (int ticks = 0; ticks < 2 && System.currentTimeMillis() < end;) {
				Thread.sleep(5);
				int now = getInt(MainCanvas.class, "frameTick");
				ticks += now != last ? 1 : 0;
				last = now;
			}
			display.keyReleased(keyCode);
			// Lets the release be seen before the next key is pressed.
			Thread.sleep(20);
		}
	}

	static void await(String what, Condition condition) throws Exception {
		// 15 seconds, polled every 10 ms; past that the test fails, naming what it waited for.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static Object get(Object target, String name) throws Exception {
		// A Class target reads a static field, so no instance is passed.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	static int getInt(Object target, String name) throws Exception {
		return ((Integer) get(target, name)).intValue();
	}

	static Object call(Object target, String name, int arg) throws Exception {
		// Only a method declared on the target's own class with one int parameter is found.
		Method method = target.getClass().getDeclaredMethod(name, int.class);
		method.setAccessible(true);
		return method.invoke(target, Integer.valueOf(arg));
	}

	private static Field field(Object target, String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		// getDeclaredField finds only fields of that class itself, not of its superclasses.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int screen() throws Exception {
		return getInt(MainCanvas.class, "screenState");
	}

	static int subState() throws Exception {
		return getInt(MainCanvas.class, "subState");
	}

	static GameStage stage() throws Exception {
		return (GameStage) get(canvas(), "storyScene");
	}

	static int scene() throws Exception {
		return getInt(GameStage.class, "sceneState");
	}

	/** Waits for the intro's music prompt and answers it with the given soft key. */
	static void passIntro(int softKey) throws Exception {
		canvas();
		await("the music prompt", () -> screen() == 0
				&& getInt(get(canvas(), "introScene"), "phase") == 1);
		press(softKey);
	}

	/**
	 * Starts a play session for a role as the role screens do (setScreen(11) runs the game
	 * loader), then freezes the game thread once the session has loaded its first level.
	 */
	static GameStage startSession(int role, int menuMode) throws Exception {
		MainCanvas canvas = canvas();
		set(MainCanvas.class, "screenState", Integer.valueOf(FROZEN));
		// Lets the thread leave whatever case it was in before the session is set up from here.
		Thread.sleep(120);
		// The role and mode are set in the canvas fields the role screens use.
		canvas.cursor = role;
		canvas.menuMode = menuMode;
		call(canvas, "setScreen", 11);
		await("the first level to load", () -> screen() == 12 && stage() != null
				&& scene() == DIALOG);
		set(MainCanvas.class, "screenState", Integer.valueOf(FROZEN));
		// The second freeze stops the game thread so only tick drives GameStage from here on.
		Thread.sleep(120);
		return stage();
	}

	/** One game tick as MainCanvas runs it: update, then paint. */
	static void tick(GameStage stage, int ticks) {
		for (int i = 0; i < ticks; i++) {
			stage.update();
			stage.paint(graphics);
		}
	}

	/** Ticks until the condition holds, at most the given number of ticks. */
	static void tickUntil(GameStage stage, String what, int ticks, Condition condition)
			throws Exception {
		for (int i = 0; i < ticks; i++) {
			if (condition.holds()) {
				return;
			}
			tick(stage, 1);
		}
		assertTrue("no " + what + " within " + ticks + " ticks", condition.holds());
	}

	/** A key held for one tick of a frozen session. */
	static void hold(GameStage stage, int keyCode) {
		// The key goes straight to the canvas, since the frozen thread would never tick for press.
		canvas().keyPressed(keyCode);
		tick(stage, 1);
		canvas().keyReleased(keyCode);
	}

	/**
	 * Loads the level at stageIndex role*10 + slot through GameStage's own loader (the slot is
	 * put where the level order reads it, as the second attempt after a win), plays the dialog
	 * screen's left soft key and ticks until the level has opened its curtain and slid its tip
	 * away. Returns the level object.
	 */
	static Object loadLevel(GameStage stage, int slot) throws Exception {
		set(GameStage.class, "attempts", Integer.valueOf(1));
		// A score of at least 1 makes the load take the path after a win.
		if (getInt(stage, "score") == 0) {
			set(stage, "score", Integer.valueOf(1));
		}
		((int[]) get(stage, "randomSlots"))[1] = slot;
		set(GameStage.class, "sceneState", Integer.valueOf(LOADING));
		// The slot is read at index 1, the second attempt set just above.
		return openLevel(stage);
	}

	/** Runs the load tick, leaves the dialog screen and waits for the level's start gate. */
	static Object openLevel(GameStage stage) throws Exception {
		tick(stage, 1);
		// Read after the load tick, which is when stageIndex names the new level.
		int index = getInt(GameStage.class, "stageIndex");
		tickUntil(stage, "dialog input", 400, () -> !((Boolean) get(stage, "animating")).booleanValue()
				&& ((Boolean) get(GameStage.class, "inputReady")).booleanValue());
		// The right soft key sets GameStage's leftSoftPressed, which leaves the dialog screen to
		// play.
		hold(stage, RIGHT_SOFT);
		assertTrue("the level starts", scene() == PLAYING);
		// pressed turns true once the tip has slid away and play has begun.
		tickUntil(stage, "start of play", 400, () -> GameStage.pressed);
		// Level objects are fields numbered from 1: stageIndex 11 gives stage12.
		return get(stage, "stage" + (index + 1));
	}

	/** Paints one frame into an image of its own and reads one pixel. */
	static int painted(GameStage stage, int x, int y) {
		// A fresh image, so the shared graphics keeps its own clip and content.
		Image frame = Image.createImage(240, 320);
		stage.paint(frame.getGraphics());
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The colour comes back as ARGB, alpha included, as pixel returns it too.
		return rgb[0];
	}

	/** The flat colour of a placeholder image. */
	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	/** Plays until the level has called onWin or onLose, pressing nothing. */
	static void finish(GameStage stage, int ticks) throws Exception {
		tickUntil(stage, "end of the level", ticks, () -> scene() != PLAYING);
	}
}
