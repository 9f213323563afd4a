import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Role 3's ten levels (stageIndex 30-39), each loaded through GameStage as the game does and
 * played with key presses once to onWin and once to onLose. The session is fresh per test, so the
 * levels run at difficulty 0.
 */
public class Role3LevelsTest {
	/**
	 * 53 is the MIDP key code for '5', the same code that hole 4 uses in the virus level.
	 */
	private static final int FIRE = 53;
	private static final int[] ARROWS = { MidletRunner.UP, MidletRunner.DOWN, MidletRunner.LEFT,
			MidletRunner.RIGHT };
	private GameStage stage;
	/**
	 * Recorded by open before play, so that ends can compare them with the values after the level.
	 */
	private int score;
	private int lives;

	@Before
	public void startRole3() throws Exception {
		stage = MidletRunner.startSession(3, 0);
	}

	@Test
	public void cameraWinsOnAShotInTheFrameAndLosesOnAShotTooEarly() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			CameraScene camera = (CameraScene) open(0, CameraScene.class);
			if (win) {
				// Fire on the tick that brings the subject to the viewfinder's centre column.
				MidletRunner.tickUntil(stage, "the subject at the centre", 60, () -> 2 * Math.abs(
						camera.subjectX + (camera.direction == 0 ? 1 : -1) * camera.stepX - 120)
						<= camera.stepX);
			}
			MidletRunner.hold(stage, FIRE);
			ends(win);
		}
	}

	@Test
	public void virusWinsWhenEveryVirusIsClearedAndLosesOnTheHourglass() throws Exception {
		// Keys 1-9, *, 0, # for holes 0-11.
		int[] keys = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };
		for (boolean win : new boolean[] { true, false }) {
			Object virus = open(1, VirusScene.class);
			// At most 20 hits, and only until state 5. Each pass presses the key of the first slot
			// whose second value is 2, then gives it two ticks.
			for (int i = 0; win && i < 20 && MidletRunner.getInt(virus, "state") != 5; i++) {
				int[][] slots = (int[][]) MidletRunner.get(virus, "slots");
				for (int[] slot : slots) {
					if (slot[1] == 2) {
						MidletRunner.hold(stage, keys[slot[0]]);
						MidletRunner.tick(stage, 2);
						break;
					}
				}
			}
			// The losing run presses nothing, so the hourglass has to be what ends it.
			ends(win, !win);
		}
	}

	@Test
	public void frogCountWinsOnTheRightCountAndLosesOnAMissedFrog() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			Object frogs = open(2, FrogCountScene.class);
			// The losing run presses once fewer than there are frogs.
			int count = ((int[][]) MidletRunner.get(frogs, "game_frogs")).length - (win ? 0 : 1);
			int pressed = 0;
			// One press for each frog that sets off.
			for (int i = 0; i < 400 && MidletRunner.getInt(frogs, "story_state") == 0; i++) {
				// A press is made only once readyIndex has reached the next frog. Otherwise the
				// level gets one tick.
				if (pressed < count && MidletRunner.getInt(frogs, "readyIndex") >= pressed) {
					MidletRunner.hold(stage, FIRE);
					pressed++;
				} else {
					MidletRunner.tick(stage, 1);
				}
			}
			ends(win);
		}
	}

	@Test
	public void caveWinsAtTheCaveMouthAndLosesOnTheHourglass() throws Exception {
		Object cave = open(3, CaveDodgeScene.class);
		// Up past the invisible block, right to the mouth, then up into it.
		holdWhile(MidletRunner.UP, () -> MidletRunner.getInt(cave, "camelHeroY") >= 180);
		holdWhile(MidletRunner.RIGHT, () -> MidletRunner.getInt(cave, "camelHeroX") < 190);
		holdWhile(MidletRunner.UP, () -> MidletRunner.getInt(cave, "story_state") == 0);
		ends(true);
		open(3, CaveDodgeScene.class);
		// Left idle, the freshly loaded cave can only end on the hourglass.
		ends(false, true);
	}

	@Test
	public void shootWinsOnHittingTheTargetAndLosesOnAMiss() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			Object shoot = open(4, ShootLevel.class);
			int[] target = ((int[][]) MidletRunner.get(shoot, "targets"))[0];
			Image look = ((Image[]) MidletRunner.get(shoot, "spriteImages"))[5];
			// Aim at the target's chest, or below every target for the miss.
			int x = win ? target[1] + look.getWidth() / 2 : 120;
			int y = win ? target[2] + look.getHeight() / 3 : 200;
			holdWhile(MidletRunner.LEFT, () -> MidletRunner.getInt(shoot, "playerX") > x + 2);
			holdWhile(MidletRunner.RIGHT, () -> MidletRunner.getInt(shoot, "playerX") < x - 2);
			holdWhile(MidletRunner.UP, () -> MidletRunner.getInt(shoot, "playerY") > y + 2);
			holdWhile(MidletRunner.DOWN, () -> MidletRunner.getInt(shoot, "playerY") < y - 2);
			MidletRunner.hold(stage, FIRE);
			ends(win);
		}
	}

	@Test
	public void hideCatWinsOnTheSamplesGroupAndLosesOnAnotherCat() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			Object cats = open(5, HideCatLevel.class);
			int[][] placed = (int[][]) MidletRunner.get(cats, "catSlots");
			int[][] spots = (int[][]) MidletRunner.get(cats, "slotPositions");
			Image[] looks = (Image[]) MidletRunner.get(cats, "catImages");
			int group = MidletRunner.getInt(cats, "selectedIndex");
			int[] cat = null;
			for (int[] c : placed) {
				// A cat's group is its image index / 4 + 1, so cat 5 is in group 2. The win takes
				// the first cat in the sample's group, the loss the first cat outside it.
				if ((c[0] / 4 + 1 == group) == win) {
					cat = c;
					break;
				}
			}
			// Centre the frame on the cat (drawn bottom-centre on its spot, shifted by 8, 62).
			int x = spots[cat[1]][0] + 8;
			int y = spots[cat[1]][1] + 62 - looks[cat[0]].getHeight() / 2;
			holdWhile(MidletRunner.LEFT, () -> MidletRunner.getInt(cats, "cursorX") > x + 4);
			holdWhile(MidletRunner.RIGHT, () -> MidletRunner.getInt(cats, "cursorX") < x - 4);
			holdWhile(MidletRunner.UP, () -> MidletRunner.getInt(cats, "cursorY") > y + 4);
			holdWhile(MidletRunner.DOWN, () -> MidletRunner.getInt(cats, "cursorY") < y - 4);
			MidletRunner.hold(stage, FIRE);
			ends(win);
		}
	}

	@Test
	public void commandWinsOnTheShownKeysAndLosesOnAWrongOne() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			Object command = open(6, CommandLevel.class);
			int[][] keys = (int[][]) MidletRunner.get(command, "keySequence");
			for (int[] key : keys) {
				// The losing run presses one wrong arrow and stops.
				MidletRunner.hold(stage, ARROWS[win ? key[0] : (key[0] + 1) % 4]);
				MidletRunner.tick(stage, 1);
				if (!win) {
					break;
				}
			}
			ends(win);
		}
	}

	@Test
	public void powerHitWinsOnAHighMeterAndLosesOnALowOne() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			Object power = open(7, PowerHitScene.class);
			int target = MidletRunner.getInt(power, "targetLevel");
			int step = MidletRunner.getInt(power, "powerStep");
			// The press is read after the meter's move of the same tick.
			MidletRunner.tickUntil(stage, "the meter in reach", 60, () -> (MidletRunner.getInt(
					power, "power") + (MidletRunner.getInt(power, "powerDirection") == 0 ? step
					: -step) >= target) == win);
			MidletRunner.hold(stage, FIRE);
			ends(win);
		}
	}

	@Test
	public void dodgeWinsBySurvivingTheHourglassAndLosesOnAHit() throws Exception {
		Object dodge = open(8, DodgeScene.class);
		// Capped at 400 steps; state leaves 0 once the level decides.
		for (int i = 0; i < 400 && MidletRunner.getInt(dodge, "state") == 0; i++) {
			int key = dodgeKey(dodge);
			if (key == 0) {
				MidletRunner.tick(stage, 1);
			} else {
				MidletRunner.hold(stage, key);
			}
		}
		// The win here comes from surviving until the hourglass runs out.
		ends(true, true);
		// Standing still at the left, an aimed bullet hits; the ship spins in its two frames
		// until the level ends.
		Object hit = open(8, DodgeScene.class);
		holdWhile(MidletRunner.LEFT, () -> MidletRunner.getInt(hit, "playerX") > 40);
		MidletRunner.tickUntil(stage, "the hit", 400, () -> MidletRunner.getInt(hit, "state") == 6);
		// Three more ticks so the spin frame is painted before the pixel beside the ship is
		// checked.
		MidletRunner.tick(stage, 3);
		assertEquals("the spinning ship", MidletRunner.pixel(GameUtil.loadImage("/game/4_5_4.png")),
				MidletRunner.painted(stage, MidletRunner.getInt(hit, "playerX") - 1,
						MidletRunner.getInt(hit, "playerY") + 3));
		ends(false);
	}

	@Test
	public void puzzleWinsOnTheRightPieceAndLosesOnAWrongOne() throws Exception {
		for (boolean win : new boolean[] { true, false }) {
			Object puzzle = open(9, PuzzleScene.class);
			int[] pieces = ((int[][]) MidletRunner.get(puzzle, "shuffledOrders"))[0];
			// The piece to fire on is the one whose shuffled order is 0. Each RIGHT moves on by
			// one, and one full turn is allowed.
			for (int i = 0; win && pieces[MidletRunner.getInt(puzzle, "choiceIndex")] != 0; i++) {
				assertTrue("the right piece comes round", i < pieces.length);
				MidletRunner.hold(stage, MidletRunner.RIGHT);
				// The next press waits until state is 0 again.
				MidletRunner.tickUntil(stage, "the next piece", 20,
						() -> MidletRunner.getInt(puzzle, "state") == 0);
			}
			MidletRunner.hold(stage, FIRE);
			ends(win);
		}
	}

	/** Loads stageIndex 30 + slot through GameStage and notes the score and lives before play. */
	private Object open(int slot, Class<?> type) throws Exception {
		Object level = MidletRunner.loadLevel(stage, slot);
		assertEquals(30 + slot, MidletRunner.getInt(GameStage.class, "stageIndex"));
		assertTrue(type.isInstance(level));
		score = MidletRunner.getInt(stage, "score");
		lives = MidletRunner.getInt(stage, "lives");
		return level;
	}

	/** Plays on until the level has ended, and checks it ended through onWin or onLose. */
	private void ends(boolean win) throws Exception {
		ends(win, false);
	}

	/** The same, and whether the hourglass (the fill past 25) decided it or the player did. */
	private void ends(boolean win, boolean hourglass) throws Exception {
		MidletRunner.finish(stage, 600);
		assertEquals("score", win ? score + 1 : score, MidletRunner.getInt(stage, "score"));
		assertEquals("lives", win ? lives : lives - 1, MidletRunner.getInt(stage, "lives"));
		// An end by the player must leave the fill at 25 or below. An end by the hourglass must
		// leave it past 25.
		assertEquals("hourglass", hourglass, MidletRunner.getInt(GameStage.class, "hourglassFill") > 25);
	}

	/** Holds the key a tick at a time while the condition holds, at most 60 ticks. */
	private void holdWhile(int key, MidletRunner.Condition condition) throws Exception {
		// The condition is checked before each press, so a condition that already fails presses
		// nothing.
		for (int i = 0; condition.holds(); i++) {
			assertTrue("moved into place", i < 60);
			MidletRunner.hold(stage, key);
		}
	}

	/**
	 * A dodging player's key (0 for none): stay, or else the shortest run of 1-4 steps one way,
	 * after which no bullet in flight meets the ship in the next 40 ticks.
	 */
	private static int dodgeKey(Object dodge) throws Exception {
		int[][] shells = (int[][]) MidletRunner.get(dodge, "shells");
		Image[] images = (Image[]) MidletRunner.get(dodge, "images");
		int w = images[0].getWidth(), h = images[0].getHeight(), border = images[3].getHeight();
		int speed = MidletRunner.getInt(dodge, "moveSpeed");
		int[][] moves = { { 0, 0, 0 }, { MidletRunner.LEFT, -speed, 0 },
				{ MidletRunner.RIGHT, speed, 0 }, { MidletRunner.UP, 0, -speed },
				{ MidletRunner.DOWN, 0, speed } };
		// Step count 0 tries only staying put, and counts 1-4 try only the four moves. The first
		// move that stays clear is returned.
		for (int steps = 0; steps <= 4; steps++) {
			for (int[] move : moves) {
				if ((steps == 0) != (move[0] == 0)) {
					continue;
				}
				int x = MidletRunner.getInt(dodge, "playerX");
				int y = MidletRunner.getInt(dodge, "playerY");
				boolean safe = true;
				// Bullets move and hit first in a tick; the ship moves after them.
				for (int t = 1; t <= 40 && safe; t++) {
					for (int[] s : shells) {
						// Only shells whose fifth value is 1 count. Each is a 6x6 box centred at
						// its start plus t times its velocity, tested against the ship's w x h box
						// centred on (x, y).
						safe &= s[4] != 1 || !MainCanvas.rectOverlap(s[5] + t * s[7] - 3,
								s[6] + t * s[8] - 3, 6, 6, x - w / 2, y - h / 2, w, h);
					}
					// A step that would leave these bounds is not taken, and the ship is treated
					// as staying where it is.
					if (t <= steps && x + move[1] > w / 2 + 8 - speed && x + move[1] < 240 - w - 8
							+ speed && y + move[2] > 62 + border + h - speed
							&& y + move[2] < 240 - border - h + speed) {
						x += move[1];
						y += move[2];
					}
				}
				if (safe) {
					return move[0];
				}
			}
		}
		return 0;
	}
}
