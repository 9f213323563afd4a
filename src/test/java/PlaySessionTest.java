/*
 * Runs play sessions of the real MainCanvas and GameStage with MainCanvas's thread frozen,
 * stepping GameStage by hand through MidletRunner's tick and hold so that each update and paint
 * happens when the test says. The class setup answers the intro once; each test then calls
 * startSession, which sets the role and menuMode, runs the game loader and waits for the first
 * dialog screen. State is read and written by reflection, GameStage statics such as sceneState,
 * stageIndex and attempts included, and these carry over from one test to the next in the same VM.
 * Saved records are checked by reading them back through loadRecords.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A play session through the real MainCanvas and GameStage: the dialog screen, the level order,
 * wins and losses, the in-game menu, game over, the story ending and challenge mode. Where the
 * session and not the level is under test, the level's end is driven by calling onWin/onLose as
 * the level itself does.
 */
public class PlaySessionTest {
	/**
	 * Physical soft keys. RIGHT (-7) sets GameStage's leftSoftPressed: play, back, leave. LEFT
	 * (-6) sets rightSoftPressed: menu, next help page, restart.
	 */
	private static final int LEFT = MidletRunner.LEFT_SOFT, RIGHT = MidletRunner.RIGHT_SOFT;

	/** Boots the MIDlet to the title (music off), so the session is entered from the menu. */
	@BeforeClass
	public static void toTitle() throws Exception {
		// The physical right soft key answers the prompt with music off.
		MidletRunner.passIntro(RIGHT);
		MidletRunner.await("the title", () -> MidletRunner.screen() == 4);
	}

	@Test
	public void dialogScreenShowsFigureHeartsAndTextAndTakesTheSoftKeys() throws Exception {
		GameStage s = MidletRunner.startSession(0, 0);
		// Banner 0 is the first-level banner; the difficulty banner is 1 and the final-level
		// banner 2.
		assertEquals("first-level banner", 0, MidletRunner.getInt(s, "bannerIndex"));
		assertEquals(TextTables.dialogLines[0], GameStage.levelName);
		// A key before the banner has finished animating is ignored, so the scene stays DIALOG.
		MidletRunner.hold(s, LEFT);
		assertEquals("keys wait for the banner", MidletRunner.DIALOG, MidletRunner.scene());
		MidletRunner.tickUntil(s, "banner end", 100, () -> !flag(s, "animating")
				&& flag(GameStage.class, "inputReady"));
		Image cover = Image.createImage("/storymodo/xn0.png");
		int tenth = cover.getHeight() / 10;
		// The open figure shows up from y 285 by one tenth of its height per point. With score 3
		// and a 100-pixel image, the boundary is at 255: the pixel above it is the locked cover,
		// the pixel at it the open figure.
		MidletRunner.set(s, "score", Integer.valueOf(3));
		assertEquals(MidletRunner.pixel(cover), MidletRunner.painted(s, 50, 285 - 3 * tenth - 1));
		assertEquals(MidletRunner.pixel(Image.createImage("/storymodo/n0.png")),
				MidletRunner.painted(s, 50, 285 - 3 * tenth));
		// The third heart slot, 18 pixels apart from x 130, shows gameback6 while three lives
		// remain.
		assertEquals(MidletRunner.pixel(Image.createImage("/game/gameback6.png")),
				MidletRunner.painted(s, 130 + 2 * 18, 190));
		// Physical LEFT opens the in-game menu; RIGHT backs out to the dialog, and RIGHT again
		// starts play.
		MidletRunner.hold(s, LEFT);
		assertEquals(MidletRunner.MENU, MidletRunner.scene());
		MidletRunner.hold(s, RIGHT);
		assertEquals(MidletRunner.DIALOG, MidletRunner.scene());
		MidletRunner.hold(s, RIGHT);
		assertEquals(MidletRunner.PLAYING, MidletRunner.scene());
	}

	/** Stage1 (stageIndex 0) played for real: no key, so the hourglass loses it. */
	@Test
	public void levelOpensWithCurtainSlidesItsTipAndClosesBeforeTheResult() throws Exception {
		GameStage s = MidletRunner.startSession(0, 0);
		// Attempt 1 with a nonzero score makes the level order read randomSlots[1]; slot 0 for
		// role 0 is stageIndex 0.
		MidletRunner.set(GameStage.class, "attempts", Integer.valueOf(1));
		MidletRunner.set(s, "score", Integer.valueOf(1));
		((int[]) MidletRunner.get(s, "randomSlots"))[1] = 0;
		MidletRunner.set(GameStage.class, "sceneState", Integer.valueOf(MidletRunner.LOADING));
		// The LOADING tick builds the level and returns to the dialog screen.
		MidletRunner.tick(s, 1);
		toPlay(s);
		// Opaque black mid-screen means the opening curtain still covers the level.
		assertEquals("the curtain covers the level", 0xff000000, MidletRunner.painted(s, 60, 160));
		assertTrue(s.curtainRunning && s.curtainOpening);
		MidletRunner.tickUntil(s, "curtain open", 40, () -> !s.curtainRunning);
		assertNotEquals(0xff000000, MidletRunner.painted(s, 60, 160));
		// pressed stays false while the tip slides away and turns true when play starts.
		assertFalse("the tip slides first", GameStage.pressed);
		MidletRunner.tickUntil(s, "tip gone", 100, () -> GameStage.pressed);
		Graphics g = Image.createImage(240, 320).getGraphics();
		s.paint(g);
		// After paint the clip must be the full screen again, or later drawing would be cut off.
		assertEquals("the hourglass gives the clip back", 320, g.getClipHeight());
		// With no key the level runs out and closes its curtain while still PLAYING, before any
		// result.
		MidletRunner.tickUntil(s, "closing curtain", 400, () -> s.curtainRunning);
		assertFalse(s.curtainOpening);
		assertEquals(MidletRunner.PLAYING, MidletRunner.scene());
		assertEquals(3, MidletRunner.getInt(s, "lives"));
		// The loss lands only once the curtain has closed.
		MidletRunner.finish(s, 40);
		assertEquals(2, MidletRunner.getInt(s, "lives"));
	}

	/** Hidden in play (pauseApp, then startApp), the level stands still until select. */
	@Test
	public void pauseHoldsTheLevelUntilSelectResumesIt() throws Exception {
		GameStage s = MidletRunner.startSession(1, 0);
		Object hoop = MidletRunner.loadLevel(s, 1); // BasketballStage: the hoop moves 46 ticks
		// Screen 12 hands the level back to the canvas thread, so the pause acts on a running
		// level.
		MidletRunner.set(MainCanvas.class, "screenState", Integer.valueOf(12));
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(120);
		int timer = MidletRunner.getInt(hoop, "timer");
		// An unchanged timer over half a second shows the canvas thread is not updating the level.
		Thread.sleep(500);
		assertEquals("the paused level stands still", timer, MidletRunner.getInt(hoop, "timer"));
		MidletRunner.press(MidletRunner.SELECT);
		MidletRunner.await("the level to go on", () -> MidletRunner.getInt(hoop, "timer") != timer);
	}

	@Test
	public void winAddsAPointAndSavesANewBestLossTakesALifeAndBlinksIt() throws Exception {
		GameStage s = MidletRunner.startSession(1, 0);
		MainCanvas c = MidletRunner.canvas();
		// A saved best of 0 makes the first win a new best.
		c.roleLevels[1] = 0;
		c.saveRecords();
		toPlay(s);
		s.onWin();
		MidletRunner.tick(s, 1);
		assertEquals(1, MidletRunner.getInt(s, "score"));
		// reload reads the store, so this proves the best of 1 was saved, not just held in memory.
		assertEquals(1, reload(c).roleLevels[1]);
		assertTrue("the score rolls", flag(GameStage.class, "scoreRolling"));
		MidletRunner.tick(s, 12);
		assertEquals(1, MidletRunner.getInt(s, "countPhase"));
		assertEquals(0, MidletRunner.getInt(s, "countOffset"));
		// A saved best of 5 is above the score of 2 after the next win, so the record must keep 5.
		c.roleLevels[1] = 5;
		c.saveRecords();
		toPlay(s);
		s.onWin();
		MidletRunner.tick(s, 1);
		assertEquals(5, reload(c).roleLevels[1]);
		toPlay(s);
		s.onLose();
		MidletRunner.tick(s, 1);
		assertEquals(2, MidletRunner.getInt(s, "lives"));
		MidletRunner.hold(s, RIGHT);
		assertEquals("keys wait for the blink", MidletRunner.DIALOG, MidletRunner.scene());
		Set<Integer> heart = new HashSet<Integer>();
		// painted runs no update, so the blink and inputReady advance in paint itself; the third
		// slot alternates between two colours.
		for (int i = 0; i < 100 && !flag(GameStage.class, "inputReady"); i++) {
			heart.add(Integer.valueOf(MidletRunner.painted(s, 130 + 2 * 18, 190)));
		}
		assertEquals("the lost heart blinks", 2, heart.size());
		// With two lives left the third slot settles on gameback7, the lost heart.
		assertEquals(MidletRunner.pixel(Image.createImage("/game/gameback7.png")),
				MidletRunner.painted(s, 130 + 2 * 18, 190));
		MidletRunner.hold(s, RIGHT);
		assertEquals(MidletRunner.PLAYING, MidletRunner.scene());
	}

	/** Challenge mode, so exit goes back to the challenge grid. */
	@Test
	public void menuContinuesPagesHelpSetsOptionsAndExitsAfterConfirm() throws Exception {
		GameStage s = MidletRunner.startSession(2, 1);
		MainCanvas c = MidletRunner.canvas();
		String[] help = new String[12];
		// Twelve blank lines make two help pages, so the page key has somewhere to turn and wraps.
		Arrays.fill(help, ""); // the game's own help text fits one page
		MidletRunner.set(c, "helpLines", help);
		MidletRunner.tickUntil(s, "banner end", 100, () -> !flag(s, "animating"));
		// Physical LEFT opens the menu; DOWN then SELECT picks item 1, help.
		MidletRunner.hold(s, LEFT);
		MidletRunner.hold(s, MidletRunner.DOWN);
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertEquals("help", 1, MidletRunner.getInt(GameStage.class, "menuIndex"));
		MidletRunner.hold(s, LEFT);
		assertEquals("next help page", 1, MidletRunner.getInt(c, "helpPage"));
		MidletRunner.hold(s, LEFT);
		assertEquals("wraps to the first", 0, MidletRunner.getInt(c, "helpPage"));
		// RIGHT returns to the menu at help; DOWN and SELECT pick item 2, options.
		MidletRunner.hold(s, RIGHT);
		MidletRunner.hold(s, MidletRunner.DOWN);
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertEquals("options", 2, MidletRunner.getInt(GameStage.class, "menuIndex"));
		int volume = MidletRunner.getInt(c, "volumeLevel");
		// The LEFT arrow lowers the volume by 5, not below 0.
		MidletRunner.hold(s, MidletRunner.LEFT);
		assertEquals(Math.max(0, volume - 5), MidletRunner.getInt(c, "volumeLevel"));
		// SELECT flips the sound setting on each press.
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertTrue("sound on", c.musicOn);
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertFalse(c.musicOn);
		// Back to the menu at options; two UPs reach item 0, continue.
		MidletRunner.hold(s, RIGHT);
		MidletRunner.hold(s, MidletRunner.UP);
		MidletRunner.hold(s, MidletRunner.UP);
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertEquals("continue", MidletRunner.DIALOG, MidletRunner.scene());
		// From continue, UP wraps to exit, which first shows a confirmation, menuIndex 3.
		MidletRunner.hold(s, LEFT);
		MidletRunner.hold(s, MidletRunner.UP);
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertEquals("exit asks first", 3, MidletRunner.getInt(GameStage.class, "menuIndex"));
		MidletRunner.hold(s, RIGHT);
		assertEquals(0, MidletRunner.getInt(GameStage.class, "menuIndex"));
		MidletRunner.hold(s, MidletRunner.SELECT);
		// The confirming SELECT gets one update only; in challenge mode the canvas goes to screen
		// 8.
		leave(s, MidletRunner.SELECT);
		MidletRunner.await("the challenge grid", () -> MidletRunner.screen() == 8);
	}

	@Test
	public void gameOverRestartsOnRightSoftAndGoesBackOnLeftSoft() throws Exception {
		GameStage s = MidletRunner.startSession(0, 0);
		// A nonzero score shows that the restart clears it.
		MidletRunner.set(s, "score", Integer.valueOf(4));
		loseLastLife(s);
		// Physical LEFT on game over restarts with three lives, score 0, difficulty 0 and the
		// first level.
		MidletRunner.hold(s, LEFT);
		MidletRunner.tick(s, 1);
		assertEquals(MidletRunner.DIALOG, MidletRunner.scene());
		assertEquals(3, MidletRunner.getInt(s, "lives"));
		assertEquals(0, MidletRunner.getInt(s, "score"));
		assertEquals(0, GameStage.difficulty);
		assertEquals(TextTables.dialogLines[0], GameStage.levelName);
		loseLastLife(s);
		// Physical RIGHT leaves game over; story mode returns to screen 6.
		leave(s, RIGHT);
		MidletRunner.await("the role list", () -> MidletRunner.screen() == 6);
	}

	@Test
	public void storyFinalLevelWonUnlocksChallengeAndShowsTheEnding() throws Exception {
		GameStage s = MidletRunner.startSession(0, 0);
		MainCanvas c = MidletRunner.canvas();
		// Saved locked, so the unlock seen after reload comes from the final win.
		c.roleUnlocked[0] = false;
		c.saveRecords();
		// 13 plus this win is 14, role 0's cost, so the next level is the final, 40 + role.
		MidletRunner.set(s, "score", Integer.valueOf(13));
		toPlay(s);
		s.onWin();
		MidletRunner.tick(s, 1);
		assertEquals(40, MidletRunner.getInt(GameStage.class, "stageIndex"));
		assertEquals("final-level banner", 2, MidletRunner.getInt(s, "bannerIndex"));
		toPlay(s);
		s.onWin();
		// The final's win goes to ENDING at once, with no tick, and saves the unlock.
		assertEquals(MidletRunner.ENDING, MidletRunner.scene());
		assertTrue(reload(c).roleUnlocked[0]);
		assertEquals(TextTables.quoteLines[0], GameStage.levelName);
		int win = MidletRunner.pixel(Image.createImage("/storymodo/win.png"));
		// The win image shows only after SELECT turns the ending on.
		assertNotEquals(win, MidletRunner.painted(s, 30, 160));
		MidletRunner.hold(s, MidletRunner.SELECT);
		assertEquals(win, MidletRunner.painted(s, 30, 160));
		// SELECT from the win image leaves for the title, screen 4.
		leave(s, MidletRunner.SELECT);
		MidletRunner.await("the title", () -> MidletRunner.screen() == 4);
	}

	@Test
	public void challengeFinalLevelComesEleventhAndGameOverSavesTheScore() throws Exception {
		GameStage s = MidletRunner.startSession(1, 1);
		MainCanvas c = MidletRunner.canvas();
		c.roleUnlocked[1] = false;
		c.roleScores[1] = new int[] { 9, 5, 2 };
		c.saveRecords();
		// After this win attempts reaches 10, the eleventh, where challenge mode puts role 1's
		// final level at a score of only 7.
		MidletRunner.set(GameStage.class, "attempts", Integer.valueOf(9));
		MidletRunner.set(s, "score", Integer.valueOf(6));
		toPlay(s);
		s.onWin();
		MidletRunner.tick(s, 1);
		assertEquals(41, MidletRunner.getInt(GameStage.class, "stageIndex"));
		toPlay(s); // attempt 10 (the eleventh), the role's final level
		s.onWin();
		MidletRunner.tick(s, 1);
		// In challenge mode the final's win neither ends the run nor unlocks; the next level comes
		// from role 1's block, 10 to 19.
		assertEquals("the run goes on", MidletRunner.DIALOG, MidletRunner.scene());
		assertFalse(c.roleUnlocked[1]);
		int index = MidletRunner.getInt(GameStage.class, "stageIndex");
		assertTrue(index >= 10 && index < 20);
		loseLastLife(s);
		// Game over at 8, that is 6 plus two wins, merges into 9, 5, 2 as 9, 8, 5.
		assertArrayEquals(new int[] { 9, 8, 5 }, reload(c).roleScores[1]);
		leave(s, RIGHT);
		MidletRunner.await("the challenge grid", () -> MidletRunner.screen() == 8);
	}

	/** Ten wins play each level of the role's block once; the eleventh raises the difficulty. */
	@Test
	public void levelOrderIsAPermutationOfTheRoleBlockRedrawnEveryTenAttempts() throws Exception {
		// Role 2's block is stageIndex 20 to 29.
		GameStage s = MidletRunner.startSession(2, 0);
		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 10; i++) {
			played.add(Integer.valueOf(MidletRunner.getInt(GameStage.class, "stageIndex")));
			assertEquals(0, GameStage.difficulty);
			toPlay(s);
			s.onWin();
			MidletRunner.tick(s, 1);
		}
		// Ten distinct indices, each within 20 to 29, mean every level came once.
		assertEquals(10, played.size());
		for (int i = 20; i < 30; i++) {
			assertTrue(played.contains(Integer.valueOf(i)));
		}
		// After the tenth win the difficulty rises to 1, and the dialog shows the difficulty
		// banner.
		assertEquals(1, GameStage.difficulty);
		assertEquals("difficulty banner", 1, MidletRunner.getInt(s, "bannerIndex"));
	}

	/** Challenge mode keeps the three best (a new best leads, a low score drops out); story none. */
	@Test
	public void gameOverMergesTheScoreIntoTheTopThreeInChallengeOnly() throws Exception {
		GameStage s = MidletRunner.startSession(0, 1);
		MainCanvas c = MidletRunner.canvas();
		// Each row holds the saved top three, the game-over score and the expected top three: 12
		// over 9, 5, 2 leads; 1 under 12, 9, 5 changes nothing.
		int[][] cases = { { 9, 5, 2, 12, 12, 9, 5 }, { 12, 9, 5, 1, 12, 9, 5 } };
		for (int i = 0; i < cases.length; i++) {
			c.roleScores[0] = new int[] { cases[i][0], cases[i][1], cases[i][2] };
			MidletRunner.set(s, "score", Integer.valueOf(cases[i][3]));
			loseLastLife(s);
			assertArrayEquals(new int[] { cases[i][4], cases[i][5], cases[i][6] }, c.roleScores[0]);
			MidletRunner.hold(s, LEFT); // restart
			MidletRunner.tick(s, 1);
		}
		// Story mode: merged, 12 would give 12, 12, 9, so an unchanged list proves no merge.
		c.menuMode = 0;
		MidletRunner.set(s, "score", Integer.valueOf(12));
		loseLastLife(s);
		assertArrayEquals(new int[] { 12, 9, 5 }, c.roleScores[0]);
	}

	/** The final comes only at exactly 18 (role 1) or 22 (role 2); lost, it unlocks nothing. */
	@Test
	public void finalLevelComesAtTheRoleCostAndOnlyItsWinUnlocks() throws Exception {
		for (int role = 1; role <= 2; role++) {
			GameStage s = MidletRunner.startSession(role, 0);
			MainCanvas c = MidletRunner.canvas();
			c.roleUnlocked[role] = false;
			// Two below the cost of 18 or 22: the first win brings a normal level, the second the
			// final.
			MidletRunner.set(s, "score", Integer.valueOf(role == 1 ? 16 : 20));
			toPlay(s);
			s.onWin();
			MidletRunner.tick(s, 1);
			assertTrue(MidletRunner.getInt(GameStage.class, "stageIndex") < 40);
			toPlay(s);
			s.onWin();
			MidletRunner.tick(s, 1);
			assertEquals(40 + role, MidletRunner.getInt(GameStage.class, "stageIndex"));
			toPlay(s);
			s.onLose();
			MidletRunner.tick(s, 1);
			// The lost final stays at stageIndex 40 + role, so it is replayed, and the role stays
			// locked.
			assertEquals("lost, it comes again", 40 + role,
					MidletRunner.getInt(GameStage.class, "stageIndex"));
			assertFalse(c.roleUnlocked[role]);
		}
	}

	/** Leaves the dialog screen with the play key once it takes keys. */
	private static void toPlay(GameStage s) throws Exception {
		// animating covers the banner and inputReady gates keys; the play key is dropped unless
		// both allow it.
		MidletRunner.tickUntil(s, "dialog input", 400, () -> !flag(s, "animating")
				&& flag(GameStage.class, "inputReady"));
		// Physical RIGHT sets leftSoftPressed, the play key.
		MidletRunner.hold(s, RIGHT);
		assertEquals(MidletRunner.PLAYING, MidletRunner.scene());
	}

	/** With one life left, loses the level and waits out the heart's blink. */
	private static void loseLastLife(GameStage s) throws Exception {
		MidletRunner.set(s, "lives", Integer.valueOf(1));
		toPlay(s);
		s.onLose();
		// The loss empties the last life; GAME_OVER follows the heart's blink.
		MidletRunner.tickUntil(s, "game over", 200, () -> MidletRunner.scene() == MidletRunner.GAME_OVER);
		assertEquals(0, MidletRunner.getInt(s, "lives"));
	}

	/**
	 * A key for one update only: the step leaves the session, and MainCanvas then paints its own
	 * screen (a loader), not the released game.
	 */
	private static void leave(GameStage s, int key) {
		MidletRunner.canvas().keyPressed(key);
		s.update();
		MidletRunner.canvas().keyReleased(key);
	}

	private static boolean flag(Object target, String name) throws Exception {
		return ((Boolean) MidletRunner.get(target, name)).booleanValue();
	}

	/** Reads the saved records back, as the MIDlet does on start. */
	private static MainCanvas reload(MainCanvas c) throws Exception {
		// loadRecords is private; it overwrites the canvas's record fields from the store.
		Method load = MainCanvas.class.getDeclaredMethod("loadRecords");
		load.setAccessible(true);
		load.invoke(c);
		return c;
	}
}
