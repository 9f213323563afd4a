/*
 * Plays role 1's ten levels through MidletRunner, with each test starting from a fresh role-1,
 * difficulty-0 session made in the @Before method. A test loads a slot, reads the level's fields
 * by name, and feeds it held keys or idle ticks until its state changes. It loses the level first,
 * by idling or by a deliberate mistake, and checks that one life goes and the score stays. It then
 * reloads the same slot and plays it to a win, checking that the score rises by one and the lives
 * stay. Every helper works on the shared stage field, so calls run in the order the test makes
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Role 1's ten levels (stageIndex 10-19), each loaded through GameStage's own loader as the
 * game does, lost once by a player's mistake or the hourglass (a life goes) and then won by
 * playing it (the score goes up).
 */
public class Role1LevelsTest {
	/**
	 * 53, 50 and 56 are the MIDP key codes of the number keys 5, 2 and 8, which equal their ASCII
	 * digits.
	 */
	private static final int FIRE = 53, KEY_2 = 50, KEY_8 = 56;
	private static final int UP = MidletRunner.UP, DOWN = MidletRunner.DOWN,
			LEFT = MidletRunner.LEFT, RIGHT = MidletRunner.RIGHT;
	private GameStage stage;

	@Before
	public void start() throws Exception {
		stage = MidletRunner.startSession(1, 0);
	}

	private Object open(int slot) throws Exception {
		Object level = MidletRunner.loadLevel(stage, slot);
		// stageIndex is a static on GameStage, and role 1's slots sit 10 above role 0's, so slot 0
		// loads stage 10.
		assertEquals(10 + slot, MidletRunner.getInt(GameStage.class, "stageIndex"));
		assertNotNull(level);
		return level;
	}

	private static int i(Object level, String field) throws Exception {
		return MidletRunner.getInt(level, field);
	}

	private void until(String what, MidletRunner.Condition condition) throws Exception {
		MidletRunner.tickUntil(stage, what, 400, condition);
	}

	private void assertLost() throws Exception {
		// Lives and score are read before finish, because finish plays the closing curtain (up to
		// 600 ticks) that applies onLose.
		int lives = i(stage, "lives"), score = i(stage, "score");
		MidletRunner.finish(stage, 600);
		assertEquals(MidletRunner.LOADING, MidletRunner.scene());
		assertEquals(lives - 1, i(stage, "lives"));
		assertEquals(score, i(stage, "score"));
	}

	private void assertWon() throws Exception {
		int lives = i(stage, "lives"), score = i(stage, "score");
		MidletRunner.finish(stage, 600);
		assertEquals(MidletRunner.LOADING, MidletRunner.scene());
		assertEquals(score + 1, i(stage, "score"));
		assertEquals(lives, i(stage, "lives"));
	}

	/** Holds the key that brings the value towards the target, or waits a tick when near. */
	private void steer(int value, int target, int near, int lessKey, int moreKey) {
		if (value > target + near) {
			MidletRunner.hold(stage, lessKey);
		} else if (value < target - near) {
			MidletRunner.hold(stage, moreKey);
		} else {
			// Inside the band a plain tick passes, so loops that call steer still move the game
			// on.
			MidletRunner.tick(stage, 1);
		}
	}

	@Test
	public void hurdleStageJumpsTheHurdles() throws Exception {
		open(0);
		assertLost();

		Object level = open(0);
		int speed = i(level, "gameScrollSpeed");
		for (int[] hurdle : (int[][]) MidletRunner.get(level, "targets")) {
			// The runner's box (x 55..65) meets a hurdle's bar from x 60 down; jump just before.
			until("a hurdle ahead", () -> hurdle[1] - speed <= 64);
			MidletRunner.hold(stage, FIRE);
			// State 1 right after the press shows the jump was accepted on that very tick.
			assertEquals(1, i(level, "state"));
		}
		assertWon();
	}

	/** BasketballStage: walks under the given x once the hoop has stopped, then shoots. */
	private void shoot(Object level, boolean atHoop) throws Exception {
		until("the hoop to stop", () -> ((Boolean) MidletRunner.get(level, "ballReady")).booleanValue());
		int hoop = i(level, "centerX");
		// For the miss, the player walks to the far side of the screen: a hoop at x 150 (> 120)
		// sends it to 30, and any hoop at 120 or less sends it to 210.
		int aim = atHoop ? hoop : hoop > 120 ? 30 : 210;
		for (int n = 0; Math.abs(i(level, "posX") - aim) > 4; n++) {
			assertTrue("walks to " + aim, n < 40);
			MidletRunner.hold(stage, i(level, "posX") < aim ? RIGHT : LEFT);
		}
		MidletRunner.hold(stage, FIRE);
		until("the ball to leave the hands", () -> i(level, "state") == 3);
		assertTrue("the ball shows in flight", i(level, "timer") >= 5);
	}

	/** After the shot is judged, the closing curtain waits its 30 ticks (once a tick). */
	private void countsDown(Object level) throws Exception {
		until("the shot judged", () -> i(level, "state") > 4);
		int ticks = 0;
		// Counts the idle ticks until the closing curtain starts, so a judged shot that skipped
		// the wait would fail the ≥ 29 check.
		for (; !stage.curtainRunning; ticks++) {
			MidletRunner.tick(stage, 1);
		}
		assertTrue("the curtain after " + ticks + " ticks", ticks >= 29);
	}

	@Test
	public void basketballStageShootsUnderTheStoppedHoop() throws Exception {
		Object level = open(1);
		shoot(level, false);
		countsDown(level);
		assertLost();

		shoot(level = open(1), true);
		countsDown(level);
		assertWon();
	}

	/** GolfStage: moves the aim marker (5 px a tick) to the given y, then shoots. */
	private void putt(Object level, int markerY) throws Exception {
		for (int n = 0; Math.abs(i(level, "markerY") - markerY) > 2; n++) {
			assertTrue("aims at " + markerY, n < 40);
			// UP lowers markerY and DOWN raises it, and the 2-px band matches the loop's own
			// tolerance.
			steer(i(level, "markerY"), markerY, 2, UP, DOWN);
		}
		MidletRunner.hold(stage, FIRE);
	}

	/** The middle of the hole GolfStage drew. */
	private static int holeY(Object level) throws Exception {
		// hoopY is the hole image's top, so half its height gives the middle.
		return i(level, "hoopY") + ((Image) MidletRunner.get(level, "holeImage")).getHeight() / 2;
	}

	@Test
	public void golfStageRollsTheBallIntoTheHole() throws Exception {
		Object golf = open(2);
		// The miss aims far from the hole: a hole below y 150 draws the marker to 70, otherwise to
		// 230.
		putt(golf, holeY(golf) > 150 ? 70 : 230);
		until("the ball at the line's end", () -> i(golf, "ballX") - 1 <= i(golf, "targetX"));
		assertLost();

		Object level = open(2);
		// The line runs from the ball (200,150) through the marker at x 120 and the hole's middle.
		putt(level, 150 + (holeY(level) - 150) * 80 / (200 - i(level, "hoopX")));
		assertWon();
	}

	@Test
	public void swimLevelStrokesWithEightThenTwo() throws Exception {
		open(3);
		assertLost();

		Object level = open(3);
		do {
			until("the cue to press 8", () -> i(level, "phase") == 1);
			MidletRunner.hold(stage, KEY_8);
			assertEquals(2, i(level, "phase"));
			MidletRunner.hold(stage, KEY_2);
			until("the stroke", () -> i(level, "phase") != 3);
		} while (i(level, "phase") == 1);
		assertWon();
	}

	@Test
	public void kickLevelKicksTheRollingBallAtTheSpot() throws Exception {
		Object level = open(4);
		// Kicking at once, before the ball reaches the spot, leaves phase 3, the miss.
		MidletRunner.hold(stage, FIRE);
		assertEquals(3, i(level, "phase"));
		assertLost();

		Object ball = open(4);
		int half = ((Image) MidletRunner.get(ball, "ballImage")).getWidth() / 2;
		// Predicts ballX after this tick's move (direction 0 adds speed, otherwise it subtracts)
		// and fires once that is within half the ball's width of x 120.
		until("the ball at the kick spot", () -> Math.abs(i(ball, "ballX")
				+ (i(ball, "direction") == 0 ? i(ball, "speed") : -i(ball, "speed")) - 120) <= half);
		MidletRunner.hold(stage, FIRE);
		assertEquals(1, i(ball, "phase"));
		assertWon();
	}

	/** TableTennisLevel: the ball's y where it reaches the right paddle, bouncing as the level does. */
	private static int arrivalY(Object level) throws Exception {
		int x = i(level, "ballX"), y = i(level, "ballY"), dx = i(level, "dx"), dy = i(level, "dy");
		// The playable band runs from the table image's top plus 13 down to y 225.
		int step = i(level, "speedStep"), top = 225 - ((Image) MidletRunner.get(level, "tableImage")).getHeight() + 13;
		while (x < 180) {
			// dy flips when the next y comes within 2·|dy| of either edge. Callers only use this
			// function while dx > 0, because x must grow to reach 180 and end the loop.
			if (y + step < top + 2 * Math.abs(dy) || y + step > 225 - 2 * Math.abs(dy)) {
				dy = -dy;
			}
			x += dx;
			y += dy;
		}
		return y;
	}

	@Test
	public void tableTennisLevelReturnsTheBallWithTheRightPaddle() throws Exception {
		Object level = open(5);
		// The mistake: when the ball comes, the paddle waits at the far end of the table (y 90..200).
		for (int n = 0; i(level, "phase") == 0; n++) {
			assertTrue(n < 300);
			if (i(level, "dx") > 0) {
				// The paddle waits opposite the arrival: a ball arriving above 145 finds it at
				// 200, and otherwise at 90.
				steer(i(level, "rightPaddleY"), arrivalY(level) < 145 ? 200 : 90, 5, KEY_2, KEY_8);
			} else {
				MidletRunner.tick(stage, 1);
			}
		}
		assertEquals(6, i(level, "phase"));
		assertLost();

		Object won = open(5);
		for (int n = 0; i(won, "phase") == 0; n++) {
			assertTrue(n < 300);
			steer(i(won, "rightPaddleY"), i(won, "ballY"), 5, KEY_2, KEY_8);
		}
		assertWon();
	}

	@Test
	public void whackMoleLevelStrikesTheMolesThatAreUp() throws Exception {
		open(6);
		assertLost();

		Object level = open(6);
		// Indexed by holeIndex: keys 2, 8, 4 (52) and 6 (54).
		int[] keys = { KEY_2, KEY_8, 52, 54 };
		int lifetime = i(level, "lifetime");
		do {
			// Strikes only while the mole has been up at least one tick and has three or more
			// ticks of its lifetime left.
			until("a mole up", () -> i(level, "phase") == 0 && i(level, "ticks") >= 1
					&& i(level, "ticks") <= lifetime - 3);
			MidletRunner.hold(stage, keys[i(level, "holeIndex")]);
			assertEquals(3, i(level, "phase"));
			until("the mallet", () -> i(level, "phase") != 3);
		} while (i(level, "phase") == 0);
		assertWon();
	}

	@Test
	public void rainUmbrellaSceneKeepsTheUmbrellaOverTheGirl() throws Exception {
		Object level = open(7);
		for (int n = 0; i(level, "state") == 0; n++) {
			assertTrue(n < 40);
			// Holding LEFT throughout drags the umbrella off the girl until the level ends in
			// state 6.
			MidletRunner.hold(stage, LEFT);
		}
		assertEquals(6, i(level, "state"));
		assertLost();

		Object dry = open(7);
		for (int n = 0; i(dry, "state") == 0; n++) {
			assertTrue(n < 300);
			steer(i(dry, "umbrellaX"), i(dry, "playerX"), 2, LEFT, RIGHT);
		}
		assertEquals(5, i(dry, "state"));
		assertWon();
	}

	@Test
	public void skipRopeSceneJumpsAsTheRopePasses() throws Exception {
		Object level = open(8);
		// Too early: she lands before the rope comes round.
		until("the rope to leave the feet", () -> i(level, "ropeStep") == 1);
		MidletRunner.hold(stage, FIRE);
		assertLost();

		Object won = open(8);
		int turn = i(won, "turnTicks");
		while (i(won, "state") == 0) {
			// The wait also ends if the level finishes, hence the recheck before jumping two ticks
			// ahead of the rope's turn.
			until("the rope to come round", () -> i(won, "state") != 0 || i(won, "ropeStep") == turn - 2);
			if (i(won, "state") == 0) {
				MidletRunner.hold(stage, FIRE);
				assertTrue(i(won, "jumpTimer") > 0);
			}
		}
		assertEquals(5, i(won, "state"));
		assertWon();
	}

	@Test
	public void skateboardSceneChangesLanePastTheObstacles() throws Exception {
		open(9);
		assertLost();

		Object level = open(9);
		int dodges = 0;
		while (i(level, "state") == 0) {
			until("an obstacle ahead", () -> i(level, "state") != 0
					|| (i(level, "blockLane") == i(level, "lane") && i(level, "blockX") < 120));
			if (i(level, "state") == 0) {
				// Switches to the other lane, DOWN from lane 0 and UP otherwise. Two or more
				// dodges show that the next obstacle followed onto the new lane.
				MidletRunner.hold(stage, i(level, "lane") == 0 ? DOWN : UP);
				dodges++;
			}
		}
		assertEquals(5, i(level, "state"));
		assertTrue("the next obstacle comes on the new lane", dodges >= 2);
		assertWon();
	}
}
