import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/**
 * The front end as a player goes through it, on one MIDlet start: the intro answered with music
 * off, the title, the main menu and its items, both role screens, records and pause. Each test
 * after the first starts on the main menu (menu() brings it there) and, but for the one that
 * starts a game, ends on it. What a screen draws is checked on a paint into an image: every
 * placeholder image is one colour of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	private static final int SELECT = MidletRunner.SELECT, LEFT_SOFT = MidletRunner.LEFT_SOFT,
			RIGHT_SOFT = MidletRunner.RIGHT_SOFT, LEFT = MidletRunner.LEFT,
			RIGHT = MidletRunner.RIGHT, UP = MidletRunner.UP, DOWN = MidletRunner.DOWN;

	/**
	 * Starts the MIDlet on first use (see MidletRunner.canvas).
	 */
	static MainCanvas canvas() {
		return MidletRunner.canvas();
	}

	/** Answers the intro's music prompt and leaves the title for the main menu. */
	static void start(int musicKey) throws Exception {
		MidletRunner.passIntro(musicKey);
		await("the intro to hand over", () -> MidletRunner.screen() != 0);
		// Screen 4, sub-state 0 is the title; it takes keys only once menuReady shows it has been
		// drawn.
		awaitState(4, 0);
		await("the title drawn", () -> ((Boolean) get(canvas(), "menuReady")).booleanValue());
		// DOWN leaves the title for the main menu (4/4).
		MidletRunner.press(DOWN);
		awaitState(4, 4);
	}

	static void await(String what, MidletRunner.Condition condition) throws Exception {
		MidletRunner.await(what, condition);
	}

	static void awaitState(int screen, int subState) throws Exception {
		await("screen " + screen + "/" + subState, () -> MidletRunner.screen() == screen
				&& MidletRunner.subState() == subState);
	}

	static Object get(Object target, String name) throws Exception {
		return MidletRunner.get(target, name);
	}

	private static int getInt(String name) throws Exception {
		return MidletRunner.getInt(canvas(), name);
	}

	private static boolean music() throws Exception {
		return get(MainCanvas.class, "bgmPlayer") != null;
	}

	/**
	 * To the main menu at item 0; from a game, or from what a failed test left, through the menu
	 * loader (screen 3).
	 */
	private static void menu() throws Exception {
		// Already on the main menu with no exit prompt open: only the cursor needs resetting.
		if (MidletRunner.screen() == 4 && MidletRunner.subState() == 4
				&& getInt("exitDialogState") == 0) {
			canvas().cursor = 0;
			return;
		}
		// 99 is a screen state the game thread has no case for, so it idles; the sleep lets it
		// reach that state before the loader is started from this thread.
		MidletRunner.set(MainCanvas.class, "screenState", Integer.valueOf(99));
		Thread.sleep(120);
		// Screen 3 is the menu loader, which ends on 4/4.
		MidletRunner.call(canvas(), "setScreen", 3);
		awaitState(4, 4);
	}

	/** The URLs the MIDlet asks the platform to open, from now on (Headless logs each one). */
	static List<String> requests() {
		// A Vector, because the appender adds from the emulator's threads while the test reads.
		List<String> urls = new Vector<String>();
		Logger.addAppender(event -> {
			String text = String.valueOf(event.getMessage());
			if (text.indexOf("http://") >= 0) {
				urls.add(text.substring(text.indexOf("http://")));
			}
		});
		return urls;
	}

	/** One paint of the canvas into an image, as its pixels (RGB). */
	private static int[] paint() throws Exception {
		// The same 240×320 size as the emulated device, which the index arithmetic in shows and
		// text relies on.
		Image image = Image.createImage(240, 320);
		// paint is looked up on MainCanvas itself and made accessible, so it can be called outside
		// the display's own repaint.
		Method paint = MainCanvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas(), image.getGraphics());
		return pixels(image);
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so pixels compare with placeholder colours as plain RGB.
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	private static int colour(Object image) {
		// Placeholder images are flat, so their first pixel is their colour.
		return pixels((Image) image)[0];
	}

	/** Whether the colour shows anywhere in the rectangle. */
	private static boolean shows(int[] rgb, int colour, int x, int y, int w, int h) {
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				// Rows are 240 pixels wide; the rectangle must lie inside the 240×320 paint.
				if (rgb[j * 240 + i] == colour) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether anything but the background colour is drawn in the profile panel's text row. */
	private static boolean text(int[] rgb, Image panel, int y) {
		// A text row is 18 pixels high and spans x 100 to 229 of the panel; any pixel that is not
		// the panel colour counts as text.
		for (int j = y; j < y + 18; j++) {
			for (int i = 100; i < 230; i++) {
				if (rgb[j * 240 + i] != colour(panel)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void a_startWithMusicOffGoesThroughTitleToMenu() throws Exception {
		// The right soft key answers the intro's music prompt with no.
		start(RIGHT_SOFT);
		assertFalse(canvas().musicOn);
		assertEquals(0, canvas().cursor);
		assertFalse(music());
	}

	@Test
	public void b_menuWrapsBothWays() throws Exception {
		menu();
		MidletRunner.press(LEFT);
		// Seven items, 0 to 6: LEFT from 0 wraps to 6, and RIGHT from 6 back to 0.
		assertEquals(6, canvas().cursor);
		MidletRunner.press(RIGHT);
		assertEquals(0, canvas().cursor);
		MidletRunner.press(RIGHT);
		assertEquals(1, canvas().cursor);
		MidletRunner.press(LEFT, LEFT);
		assertEquals(6, canvas().cursor);
	}

	/** Options, opened with the left soft key; the menu music follows the sound setting. */
	@Test
	public void c_optionsToggleSoundAndStepVolume() throws Exception {
		menu();
		// Two steps right reach item 2; the left soft key opens its options screen (4/3).
		MidletRunner.press(RIGHT, RIGHT, LEFT_SOFT);
		awaitState(4, 3);
		MidletRunner.press(SELECT);
		assertTrue(canvas().musicOn);
		await("menu music", () -> music() && getInt("currentMusic") == 0);
		MidletRunner.press(LEFT_SOFT);
		assertFalse(canvas().musicOn);
		await("the music to stop", () -> !music());
		assertEquals(100, getInt("volumeLevel"));
		MidletRunner.press(RIGHT);
		// Volume is capped at 100 and moves in steps of 5: 100 stays 100, LEFT gives 95.
		assertEquals(100, getInt("volumeLevel"));
		MidletRunner.press(LEFT);
		assertEquals(95, getInt("volumeLevel"));
		MidletRunner.set(canvas(), "volumeLevel", Integer.valueOf(5));
		MidletRunner.press(LEFT);
		// From 5, one step down reaches the floor of 0, which a further LEFT keeps.
		assertEquals(0, getInt("volumeLevel"));
		MidletRunner.press(LEFT);
		assertEquals(0, getInt("volumeLevel"));
		MidletRunner.press(RIGHT);
		assertEquals(5, getInt("volumeLevel"));
		MidletRunner.press(RIGHT_SOFT);
		awaitState(4, 4);
		assertEquals(2, canvas().cursor);
		// Restores full volume for the tests that follow.
		MidletRunner.set(canvas(), "volumeLevel", Integer.valueOf(100));
	}

	/** The shipped help text fits one page; 25 lines give the paging three pages to turn. */
	@Test
	public void d_helpAndAboutPageWithLeftSoft() throws Exception {
		menu();
		Object text = get(canvas(), "helpLines");
		// 25 lines make three pages, where the shipped text makes only one.
		String[] lines = new String[25];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "line " + i;
		}
		MidletRunner.set(canvas(), "helpLines", lines);
		// Three steps left from 0 reach item 4, help (4/1).
		MidletRunner.press(LEFT, LEFT, LEFT, SELECT);
		awaitState(4, 1);
		// Each page is painted before the left soft key turns it; the third turn wraps to page 0.
		for (int page : new int[] { 1, 2, 0 }) {
			paint();
			MidletRunner.press(LEFT_SOFT);
			assertEquals(page, getInt("helpPage"));
		}
		MidletRunner.press(RIGHT_SOFT);
		awaitState(4, 4);
		// Puts the shipped text back before the about screen and later tests.
		MidletRunner.set(canvas(), "helpLines", text);
		MidletRunner.press(RIGHT, SELECT);
		awaitState(4, 2);
		paint();
		// About has a single page, so the left soft key leaves it on page 0 and on the same
		// screen.
		MidletRunner.press(LEFT_SOFT);
		assertEquals(0, getInt("aboutPage"));
		assertEquals(2, MidletRunner.subState());
		MidletRunner.press(RIGHT_SOFT);
		awaitState(4, 4);
		// Back on the menu, the cursor stays on item 5, about.
		assertEquals(5, canvas().cursor);
	}

	/**
	 * Story mode: credits, then the three-role list and a locked role's profile, which shows the
	 * locked figure and the lines won so far; unlocked, the figure and the QQ line.
	 */
	@Test
	public void e_storyCreditsRoleListProfileAndBack() throws Exception {
		menu();
		canvas().roleUnlocked = new boolean[] { false, false, false };
		// Role 1 has won three lines, which the profile's first three text rows must show.
		canvas().roleLevels = new int[] { 0, 3, 0, 0 };
		MidletRunner.press(SELECT);
		awaitState(4, 5);
		assertEquals(0, canvas().menuMode);
		// Credits run on 4/5 before the role list (6/0) appears.
		await("the credits to scroll", () -> getInt("creditsOffset") > 20);
		paint();
		awaitState(6, 0);
		assertEquals(0, canvas().cursor);
		await("petals", () -> get(canvas(), "huaSprites") != null);
		int scroll = getInt("textScroll");
		await("the talk bubble to scroll", () -> getInt("textScroll") != scroll);
		int[] rgb = paint();
		Image digits = ((Image[]) get(canvas(), "wzImages"))[9];
		// The role cost's digits are drawn in this rectangle at the top of the list.
		assertTrue("cost", shows(rgb, colour(digits), 85, 3, 26, 14));
		assertTrue("bubble", shows(rgb, colour(get(canvas(), "talkImage")), 25, 225, 130, 40));
		MidletRunner.press(LEFT);
		// The role list has three entries and wraps: LEFT from 0 gives 2, two RIGHTs from 2 give
		// 1.
		assertEquals(2, canvas().cursor);
		MidletRunner.press(RIGHT, RIGHT);
		assertEquals(1, canvas().cursor);
		MidletRunner.press(SELECT);
		awaitState(6, 6);
		paint();
		MidletRunner.press(DOWN);
		// In the options (6/6) DOWN moves to the second entry, the profile.
		assertEquals(1, getInt("selection"));
		MidletRunner.press(SELECT);
		awaitState(6, 8);
		Image[] locked = (Image[]) get(canvas(), "xnImages");
		Image[] open = (Image[]) get(canvas(), "nImages");
		rgb = paint();
		// A locked role shows its xn figure at (50, 200).
		assertEquals(colour(locked[1]), rgb[200 * 240 + 50]);
		Image panel = ((Image[]) get(canvas(), "wzImages"))[8];
		for (int line = 0; line < 9; line++) {
			// Rows start at y 75, 23 pixels apart; only rows 0 to 2 carry text, for the three
			// lines won.
			assertEquals("line " + line, line < 3, text(rgb, panel, 75 + line * 23));
		}
		// The row at y 45 is the QQ line, shown only for an unlocked role.
		assertFalse(text(rgb, panel, 45));
		canvas().roleUnlocked[1] = true;
		rgb = paint();
		assertEquals(colour(open[1]), rgb[200 * 240 + 50]);
		assertTrue(text(rgb, panel, 45));
		MidletRunner.press(RIGHT_SOFT);
		awaitState(6, 6);
		MidletRunner.press(RIGHT_SOFT);
		awaitState(6, 0);
		MidletRunner.press(RIGHT_SOFT);
		awaitState(4, 4);
		assertEquals(0, canvas().cursor);
	}

	/** The role list's first option starts the game (screen 11, then GameStage) for the role. */
	@Test
	public void f_storyStartOptionLoadsTheGameForTheChosenRole() throws Exception {
		menu();
		MidletRunner.press(SELECT);
		awaitState(4, 5);
		await("the credits to scroll", () -> getInt("creditsOffset") > 20);
		awaitState(6, 0);
		MidletRunner.press(RIGHT, SELECT);
		awaitState(6, 6);
		MidletRunner.press(SELECT);
		// Screen 12 is play; this test ends inside a game, so the next test's menu() goes back
		// through the loader.
		await("the first level", () -> MidletRunner.screen() == 12 && MidletRunner.stage() != null
				&& MidletRunner.scene() == MidletRunner.DIALOG);
		assertEquals(1, canvas().cursor);
		assertEquals(0, canvas().menuMode);
	}

	/** Challenge grid: four roles, the unlock rule with its notice, a profile and back. */
	@Test
	public void g_challengeGridLocksProfileAndBack() throws Exception {
		menu();
		canvas().roleUnlocked = new boolean[] { true, false, false };
		canvas().roleLevels = new int[] { 0, 0, 0, 0 };
		// Item 1 is challenge mode; its grid is screen 8 with menuMode 1.
		MidletRunner.press(RIGHT, SELECT);
		awaitState(8, 0);
		assertEquals(1, canvas().menuMode);
		assertEquals(0, canvas().cursor);
		MidletRunner.press(LEFT);
		// The grid has four roles in two columns: LEFT from 0 wraps to 3, DOWN from 0 gives 2.
		assertEquals(3, canvas().cursor);
		MidletRunner.press(RIGHT);
		assertEquals(0, canvas().cursor);
		MidletRunner.press(DOWN);
		assertEquals(2, canvas().cursor);
		MidletRunner.press(UP, RIGHT);
		assertEquals(1, canvas().cursor);
		MidletRunner.press(SELECT);
		// Role 1 is locked, so select shows the unlock notice (8/9) instead of its options.
		awaitState(8, 9);
		MidletRunner.press(RIGHT_SOFT, LEFT, LEFT_SOFT);
		// On the notice the soft keys and LEFT change nothing; only select dismisses it.
		assertEquals(9, MidletRunner.subState());
		assertEquals(1, canvas().cursor);
		MidletRunner.press(SELECT);
		awaitState(8, 0);
		MidletRunner.press(LEFT, LEFT, SELECT);
		// From 1, two steps left give 0 and then 3, which is also locked.
		assertEquals(3, canvas().cursor);
		awaitState(8, 9);
		MidletRunner.press(SELECT);
		awaitState(8, 0);
		canvas().roleUnlocked = new boolean[] { true, true, true };
		MidletRunner.press(SELECT);
		awaitState(8, 6);
		paint();
		MidletRunner.press(UP, SELECT);
		awaitState(8, 8);
		int[] rgb = paint();
		// In challenge mode the profile's figure is the single nImage at (50, 300).
		assertEquals(colour(get(canvas(), "nImage")), rgb[300 * 240 + 50]);
		// With every role open, the ninth row (y 259) carries text.
		assertTrue(text(rgb, ((Image[]) get(canvas(), "wzSpriteImages"))[8], 75 + 8 * 23));
		MidletRunner.press(RIGHT_SOFT);
		awaitState(8, 6);
		MidletRunner.press(RIGHT_SOFT);
		awaitState(8, 0);
		MidletRunner.press(RIGHT_SOFT);
		awaitState(4, 4);
		assertEquals(1, canvas().cursor);
	}

	/**
	 * What GameStage saves (unlocks, best levels, challenge scores) is record 1 of "xiaoguo"; a
	 * new start reads it back with the constructor's loadRecords, and the grid shows it.
	 */
	@Test
	public void h_recordsSurviveANewStart() throws Exception {
		menu();
		MainCanvas canvas = canvas();
		// This first save is overwritten by the next one, which the single record shows.
		canvas.roleScores[1] = new int[] { 9, 9, 9 };
		canvas.saveRecords();
		canvas.roleUnlocked = new boolean[] { true, false, true };
		canvas.roleLevels = new int[] { 10, 4, 10, 0 };
		canvas.roleScores = new int[][] { { 0, 0, 0 }, { 120, 45, 7 }, { 0, 0, 0 }, { 1, 0, 0 } };
		canvas.saveRecords();
		RecordStore store = RecordStore.openRecordStore("xiaoguo", false);
		assertEquals(1, store.getNumRecords());
		// The record is 4 + 3 + 8 + 48 + 4 + 16 = 83 bytes.
		assertEquals(4 + 3 + 8 + 12 * 4 + 4 + 4 * 4, store.getRecord(1).length);
		store.closeRecordStore();

		canvas.roleUnlocked = new boolean[] { false, false, false };
		canvas.roleLevels = new int[] { 0, 0, 0, 0 };
		canvas.roleScores = new int[4][3];
		// loadRecords is private; it is called on cleared fields to show the values come from the
		// store.
		Method load = MainCanvas.class.getDeclaredMethod("loadRecords");
		load.setAccessible(true);
		load.invoke(canvas);
		assertArrayEquals(new boolean[] { true, false, true }, canvas.roleUnlocked);
		assertArrayEquals(new int[] { 10, 4, 10, 0 }, canvas.roleLevels);
		assertArrayEquals(new int[] { 120, 45, 7 }, canvas.roleScores[1]);
		assertArrayEquals(new int[] { 1, 0, 0 }, canvas.roleScores[3]);

		MidletRunner.press(RIGHT, SELECT);
		awaitState(8, 0);
		MidletRunner.press(RIGHT, SELECT);
		awaitState(8, 9);
		int[] rgb = paint();
		int digit = colour(((Image[]) get(canvas, "wzSpriteImages"))[9]);
		// On the notice the scores are left-aligned in 13-pixel digit columns, rows 30 apart from
		// y 210: 120 has a digit in column 2, 45 in column 1, and 7 none in column 1.
		assertEquals(digit, rgb[(210 + 5) * 240 + 160 + 2 * 13 + 5]);
		assertEquals(digit, rgb[(240 + 5) * 240 + 160 + 13 + 5]);
		assertFalse(digit == rgb[(270 + 5) * 240 + 160 + 13 + 5]);
		// Select dismisses the notice, RIGHT moves to role 2 and select opens its options, since
		// it is unlocked.
		MidletRunner.press(SELECT, RIGHT, SELECT);
		awaitState(8, 6);
		MidletRunner.press(RIGHT_SOFT, RIGHT_SOFT);
		awaitState(4, 4);
	}

	/**
	 * The phone pauses and resumes the MIDlet (pauseApp, then startApp, which hides the canvas
	 * again): the prompt shows, the music stops, and only select resumes, with the music as it
	 * was before the pause.
	 */
	@Test
	public void i_pauseStopsMusicAndOnlySelectResumes() throws Exception {
		menu();
		canvas().musicOn = true;
		// The music has to be playing for its stop on pause to be seen.
		await("menu music", () -> music());
		pauseAndResumeApp();
		assertTrue(((Boolean) get(canvas(), "paused")).booleanValue());
		await("the music to stop", () -> !music());
		boolean prompt = false;
		// The prompt may not show on every paint, so up to five paints are tried.
		for (int i = 0; i < 5 && !prompt; i++) {
			int[] rgb = paint();
			// The paused screen is black outside the prompt, which is drawn in rows 160 to 179.
			assertEquals(0, rgb[5 * 240 + 5]);
			for (int p = 160 * 240; p < 180 * 240; p++) {
				prompt |= rgb[p] != 0;
			}
		}
		assertTrue("中心键继续", prompt);
		// Keys other than select leave the game paused and silent.
		MidletRunner.press(LEFT_SOFT, RIGHT, DOWN);
		assertTrue(((Boolean) get(canvas(), "paused")).booleanValue());
		assertFalse(music());
		MidletRunner.press(SELECT);
		assertFalse(((Boolean) get(canvas(), "paused")).booleanValue());
		assertTrue(canvas().musicOn);
		await("the music back", () -> music());
		// Resuming keeps the screen and the cursor the pause interrupted.
		assertEquals(4, MidletRunner.subState());
		assertEquals(0, canvas().cursor);
		canvas().musicOn = false;
		pauseAndResumeApp();
		MidletRunner.press(SELECT);
		assertFalse(((Boolean) get(canvas(), "paused")).booleanValue());
		// Music that was off before the pause stays off after it.
		assertFalse(canvas().musicOn);
	}

	private static void pauseAndResumeApp() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// Gives the game thread time to see the pause and the resume.
		Thread.sleep(120);
	}
}
