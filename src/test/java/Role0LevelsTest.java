import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Role 0's ten levels (stageIndex 0-9): each is loaded through GameStage's loader, opens with the
 * curtain and the sliding tip, and is played with key presses once to onLose (a life less) and
 * once to onWin (score + 1). Story mode, difficulty 0.
 */
public class Role0LevelsTest {
	/**
	 * 53, 50 and 56 are the key codes of the '5', '2' and '8' number keys; FIRE stands for '5'.
	 */
	private static final int FIRE = 53, LEFT = MidletRunner.LEFT, RIGHT = MidletRunner.RIGHT,
			UP = MidletRunner.UP, DOWN = MidletRunner.DOWN;
	private GameStage stage;
	private int score, lives;

	@Before
	public void start() throws Exception {
		stage = MidletRunner.startSession(0, 0);
	}

	/**
	 * Keeps the score and lives at the level's start, so assertEnds can compare against them.
	 */
	private Object open(int slot) throws Exception {
		Object level = MidletRunner.loadLevel(stage, slot);
		// stageIndex is static on GameStage; for role 0 it equals the slot.
		assertEquals(slot, MidletRunner.getInt(GameStage.class, "stageIndex"));
		score = MidletRunner.getInt(stage, "score");
		lives = MidletRunner.getInt(stage, "lives");
		return level;
	}

	/** Plays out the level's closing curtain and checks which of onWin/onLose it called. */
	private void assertEnds(boolean won) throws Exception {
		MidletRunner.finish(stage, 400);
		assertEquals(MidletRunner.LOADING, MidletRunner.scene());
		assertEquals(won ? score + 1 : score, MidletRunner.getInt(stage, "score"));
		assertEquals(won ? lives : lives - 1, MidletRunner.getInt(stage, "lives"));
	}

	private static int i(Object level, String name) throws Exception {
		return MidletRunner.getInt(level, name);
	}

	/** Holds key (0: none) for one tick of the level still in play. */
	private void step(int key) throws Exception {
		assertEquals("the level is in play", MidletRunner.PLAYING, MidletRunner.scene());
		if (key == 0) {
			MidletRunner.tick(stage, 1);
		} else {
			MidletRunner.hold(stage, key);
		}
	}

	private void ticksUntil(String what, MidletRunner.Condition condition) throws Exception {
		MidletRunner.tickUntil(stage, what, 400, condition);
	}

	@Test
	public void stage1JumpsTheCar() throws Exception {
		open(0);
		assertEnds(false); // standing still, the car runs into the player
		Object level = open(0);
		ticksUntil("the car near", () -> i(level, "carX") <= 135);
		step(FIRE);
		ticksUntil("the landing", () -> i(level, "state") == 3);
		assertEnds(true);
	}

	/** Stage2: the lane move (0, LEFT, RIGHT) that keeps clear of the traffic in sight longest. */
	private static int dodge(Object level) throws Exception {
		// Row k runs from tick 0 to 40, and the column is x + 100, so x may range from -100 to
		// 299. A cell of 0 means not yet computed.
		int[][] memo = new int[41][400];
		int x = i(level, "playerX"), best = -1, bestKey = 0;
		for (int key : new int[] { 0, LEFT, RIGHT }) {
			int ticks = clearFor(level, drive(x, key), 0, memo);
			if (ticks > best) {
				best = ticks;
				bestKey = key;
			}
		}
		return bestKey;
	}

	private static int drive(int x, int key) {
		// Each press moves 10 px, and only inside the road: x 60 with LEFT gives 50, while x 55
		// with LEFT stays 55.
		return key == LEFT && x > 57 ? x - 10 : key == RIGHT && x < 183 ? x + 10 : x;
	}

	/** How many of the next 40 ticks the best lane changes from x at tick k keep clear. */
	private static int clearFor(Object level, int x, int k, int[][] memo) throws Exception {
		if (memo[k][x + 100] == 0) {
			// Stores the first tick at which the car crashes, or 41 when it stays clear through
			// tick 40. The best of the three next moves wins.
			memo[k][x + 100] = crashes(level, x, k) ? k : k == 40 ? 41
					: Math.max(clearFor(level, drive(x, 0), k + 1, memo), Math.max(
							clearFor(level, drive(x, LEFT), k + 1, memo), clearFor(level, drive(x, RIGHT), k + 1, memo)));
		}
		return memo[k][x + 100];
	}

	/** Whether the player's car at x meets a car k ticks from now (cars move after update). */
	private static boolean crashes(Object level, int x, int k) throws Exception {
		Image[] cars = (Image[]) MidletRunner.get(level, "carPicture");
		int w = cars[0].getWidth(), h = cars[0].getHeight(), y = i(level, "playerY");
		for (int[] car : (int[][]) MidletRunner.get(level, "traffic")) {
			// The image is picked by car[4], so the box sizes follow the picture drawn.
			Image c = cars[car[4] == 0 ? 1 : 2];
			// Projects the car's bottom edge ahead at its speed car[3]: bottom 100 at speed 4 is
			// 120 after k 5.
			int bottom = car[2] + car[3] * k;
			// Only cars with car[0] == 1 count. The player's box is centred on x and stands on
			// playerY.
			if (car[0] == 1 && MainCanvas.rectOverlap(x - w / 2, y - h, w, h, car[1] - c.getWidth() / 2,
					bottom - c.getHeight(), c.getWidth(), c.getHeight())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void stage2ChangesLanes() throws Exception {
		Object level = open(1);
		while (i(level, "state") == 0) { // steers into the nearest oncoming car
			int lane = 0, nearest = -1;
			for (int[] car : (int[][]) MidletRunner.get(level, "traffic")) {
				// The nearest car is the lowest one still above y 266.
				if (car[0] == 1 && car[2] > nearest && car[2] < 266) {
					nearest = car[2];
					lane = car[1];
				}
			}
			int x = i(level, "playerX");
			// Within 10 px of that car's lane the car holds still; otherwise it steers towards it.
			step(nearest < 0 || Math.abs(lane - x) < 10 ? 0 : lane < x ? LEFT : RIGHT);
		}
		assertEnds(false);
		for (int tries = 1;; tries++) { // the random traffic can box the car in: then start over
			Object next = open(1);
			// A level that ends while state is still 0 was not hit.
			while (!GameStage.transitioning) {
				step(dodge(next));
			}
			if (i(next, "state") == 0) {
				break;
			}
			assertTrue("a clean drive in 6 tries", tries < 6);
			// A fresh session, so the lost drives do not use up the lives.
			stage = MidletRunner.startSession(0, 0);
		}
		assertEnds(true); // the hourglass ends the drive as a win
	}

	/**
	 * Stage3: walks the row-2 corridor to the coin's column, then up or down until it is taken,
	 * or, short, until the next step would reach it; the hourglass running out stops the walk.
	 */
	private void collect(Object level, int row, int column, boolean shortOfIt) throws Exception {
		int[][] grid = (int[][]) MidletRunner.get(level, "grid");
		// Column 2 gives x 158.
		int x = 78 + 40 * column; // keeps the 24-px box inside the corridor between the dishes
		Sprite box = ((AnimatedActor) MidletRunner.get(level, "playerSprite")).sprite;
		// Stops once the coin is gone (its grid cell is 0) or the hourglass has run out.
		for (int n = 0; grid[row][column] != 0 && !GameStage.shakeReady; n++) {
			assertTrue("coin " + row + "," + column + " reached", n < 40);
			int dx = x - i(level, "offsetX"), dy = 170 - i(level, "offsetY");
			// Reaches the y-170 corridor first, then the column, and only then turns up or down
			// towards the coin's row.
			int key = dy != 0 && dx != 0 ? (dy > 0 ? DOWN : UP) : dx != 0 ? (dx > 0 ? RIGHT : LEFT)
					: row < 2 ? UP : row > 2 ? DOWN : 0;
			// Each key moves 8 px, and that step is added to the box to test the next position.
			int sx = key == LEFT ? -8 : key == RIGHT ? 8 : 0, sy = key == UP ? -8 : key == DOWN ? 8 : 0;
			// The coin's 15-px box against the player's part 1 after this step: it returns just
			// before taking the coin.
			if (shortOfIt && MainCanvas.rectOverlap(70 + column * 40, 62 + row * 40, 15, 15,
					box.getPartX(1) + i(level, "offsetX") + sx, box.getPartY(1) + i(level, "offsetY") + sy,
					box.getPartWidth(1), box.getPartHeight(1))) {
				return;
			}
			step(key);
		}
	}

	@Test
	public void stage3CollectsTheCoinsInTheMaze() throws Exception {
		open(2);
		assertEnds(false); // the hourglass runs out
		Object level = null;
		int[] last = null;
		// A round whose walk took the last coin on the way, or left no time to take it as the
		// hourglass runs out, is played out, and another is played.
		for (int round = 0; last == null; round++) {
			assertTrue("a round in time for the last grain", round < 4);
			// Lives go back to 3 so the rounds played out do not end the game.
			MidletRunner.set(stage, "lives", Integer.valueOf(3));
			level = open(2);
			int[][] grid = (int[][]) MidletRunner.get(level, "grid");
			// The coin kept for last lies off the row-2 corridor, so no other walk takes it.
			int[] coin = { 2, 3 };
			for (int column = 0; column < 4; column++) {
				for (int row = 0; row < 5; row++) {
					// Once an off-corridor coin has been chosen, only another off-corridor coin
					// replaces it.
					if (grid[row][column] == 1 && (row != 2 || coin[0] == 2)) {
						coin = new int[] { row, column };
					}
				}
			}
			for (int column = 0; column < 4; column++) {
				for (int row = 0; row < 5; row++) {
					if (grid[row][column] == 1 && (row != coin[0] || column != coin[1])) {
						collect(level, row, column, false);
					}
				}
			}
			collect(level, coin[0], coin[1], true);
			int grains = MidletRunner.getInt(GameStage.class, "hourglassFill");
			// Keeps the round only while the last coin is still there and hourglassFill has not
			// passed the moment the wait below looks for.
			if (grid[coin[0]][coin[1]] == 1 && (grains < 25 || grains == 25 && stage.tick % 4 == 2)) {
				last = coin;
			} else {
				MidletRunner.finish(stage, 400);
			}
		}
		Object won = level;
		// The last coin is taken so that the win is seen as the hourglass runs out. The win's
		// curtain still waits its 30 ticks, and the win is not also lost.
		ticksUntil("the last grain", () -> MidletRunner.getInt(GameStage.class, "hourglassFill") == 25
				&& stage.tick % 4 == 2);
		collect(won, last[0], last[1], false);
		ticksUntil("the win", () -> i(won, "state") == 5);
		assertTrue("the hourglass ran out", GameStage.shakeReady);
		int ticks = 0;
		for (; !stage.curtainRunning; ticks++) {
			step(0);
		}
		// 29 or more ticks counted means the curtain waited its 30 ticks after the win.
		assertTrue("the curtain after " + ticks + " ticks", ticks >= 29);
		assertEnds(true);
	}

	/** TransitionScene: presses 5 where this tick's step leaves angleStep % 12 at 'at'. */
	private void stopNeedle(Object level, int at) throws Exception {
		// This tick's update adds one to angleStep, so the press is made one step ahead.
		ticksUntil("the needle", () -> (i(level, "angleStep") + 1) % 12 == at);
		step(FIRE);
		MidletRunner.tick(stage, 1);
	}

	@Test
	public void transitionSceneStopsTheCompassNeedle() throws Exception {
		Object level = open(3);
		stopNeedle(level, 6);
		assertEquals(6, i(level, "stateIndex"));
		assertEnds(false);
		Object next = open(3);
		stopNeedle(next, 0);
		assertEquals(5, i(next, "stateIndex"));
		assertEnds(true);
	}

	/** TreasureScene: steers the falling player over the centre of a column until it lands. */
	private void fallInto(Object level, int column) throws Exception {
		// Column 2 with a 48-px image aims at x 120.
		int x = column * ((Image[]) MidletRunner.get(level, "images"))[2].getWidth() + 24;
		// The dead band is wider than one tick's move, so the player does not swing past the
		// centre and back.
		int speed = i(level, "speed") + 2;
		while (i(level, "state") == 0) {
			int d = x - i(level, "playerX");
			step(Math.abs(d) < speed ? 0 : d < 0 ? LEFT : RIGHT);
		}
	}

	@Test
	public void treasureSceneSteersIntoTheRightColumn() throws Exception {
		Object level = open(4);
		int column = i(level, "column");
		// Always a column other than the right one.
		fallInto(level, column == 1 ? 2 : column - 1);
		assertEnds(false);
		Object next = open(4);
		fallInto(next, i(next, "column"));
		assertEquals(5, i(next, "state"));
		assertEnds(true);
	}

	/** GoldBarCatchStage: presses 5 once the bar is past the given offset. */
	private void grab(Object level, int barY) throws Exception {
		ticksUntil("the bar falling", () -> i(level, "state") == 1 && i(level, "barY") >= barY);
		step(FIRE);
	}

	@Test
	public void goldBarCatchStageCatchesTheBar() throws Exception {
		// A barY of 0 presses as soon as the bar starts falling.
		grab(open(5), 0); // far too early
		assertEnds(false);
		Object level = open(5);
		grab(level, 108); // this tick's fall brings the bar to the hook
		MidletRunner.tick(stage, 1);
		assertEquals(5, i(level, "state"));
		assertEnds(true);
	}

	/** CoinCupStage: after the swaps, moves the cursor to the cup the coin went with (or not). */
	private void pick(Object level, boolean coin) throws Exception {
		ticksUntil("the choice", () -> ((Boolean) MidletRunner.get(level, "selecting")).booleanValue());
		int[][] cups = (int[][]) MidletRunner.get(level, "cupPositions");
		int target = 0;
		// cups[t][2] == 1 marks the cup holding the coin.
		while ((cups[target][2] == 1) != coin) {
			target++;
		}
		while (i(level, "selectedCup") != target) {
			step(RIGHT);
		}
		step(FIRE);
	}

	@Test
	public void coinCupStageFollowsTheCup() throws Exception {
		pick(open(6), false);
		assertEnds(false);
		pick(open(6), true);
		assertEnds(true);
	}

	@Test
	public void treeShakeSceneAlternatesLeftAndRight() throws Exception {
		open(7);
		assertEnds(false); // no shaking until the hourglass runs out
		Object level = open(7);
		int[][] fruits = (int[][]) MidletRunner.get(level, "fruits");
		// The last fruit's [2] turns nonzero once it drops.
		for (int n = 0; fruits[fruits.length - 1][2] == 0; n++) {
			assertTrue("the fruit drops", n < 60);
			step(n % 2 == 0 ? LEFT : RIGHT);
		}
		ticksUntil("the harvest", () -> i(level, "phase") == 5);
		assertEnds(true);
	}

	/** PinEntryScene: enters the shown code, the last digit off by one when wrong. */
	private void enter(Object level, boolean wrong) throws Exception {
		int[] answer = ((int[]) MidletRunner.get(level, "answer")).clone();
		if (wrong) {
			// A last digit of 9 becomes 0.
			answer[answer.length - 1] = (answer[answer.length - 1] + 1) % 10;
		}
		ticksUntil("the keypad", () -> i(level, "phase") == 1);
		for (int digit : answer) {
			// The keypad holds 1-9 at 0-8 and 0 at 9, so digit 3 is key 2 and digit 0 is key 9.
			int key = digit == 0 ? 9 : digit - 1;
			while (i(level, "selected") != key) {
				step(RIGHT);
			}
			step(FIRE);
			// Phase 2 lasts while a key press shows.
			ticksUntil("the key press", () -> i(level, "phase") != 2);
		}
	}

	@Test
	public void pinEntrySceneEntersTheCode() throws Exception {
		Object level = open(8);
		enter(level, true);
		assertEquals(6, i(level, "phase"));
		assertEnds(false);
		Object next = open(8);
		enter(next, false);
		assertEquals(5, i(next, "phase"));
		assertEnds(true);
	}

	@Test
	public void comfortScenePresses5ToComfort() throws Exception {
		open(9);
		assertEnds(false); // no comfort until the hourglass runs out
		Object level = open(9);
		for (int n = 0; i(level, "phase") == 0; n++) {
			assertTrue("she calms down", n < 40);
			step(FIRE);
		}
		assertEquals(7, i(level, "cryCount")); // the strip's frame 7 lies past the image: drawn clipped
		assertEnds(true);
	}
}
