import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Role 2's ten levels (stageIndex 20-29), each loaded through GameStage's own loader and level
 * order, played with key presses to onWin and to onLose. The test reads what the player sees (the
 * sample, the animals, the labels, the prize, the gap) from the level's own state.
 */
public class Role2LevelsTest {
	private static final int UP = MidletRunner.UP, DOWN = MidletRunner.DOWN,
			LEFT = MidletRunner.LEFT, RIGHT = MidletRunner.RIGHT, FIRE = MidletRunner.SELECT;
	/** Direction keys by move value 0 up, 1 down, 2 left, 3 right (MemoryCard, Dance). */
	private static final int[] KEYS = { UP, DOWN, LEFT, RIGHT };
	/** The tick and cross marks: one colour each, as every placeholder image. */
	private static final String TICK = "/game/3_4_v.png", CROSS = "/game/3_4_x.png";
	private GameStage stage;

	@Before
	public void start() throws Exception {
		stage = MidletRunner.startSession(2, 0);
	}

	private Object load(int slot) throws Exception {
		Object level = MidletRunner.loadLevel(stage, slot);
		// stageIndex is read from the class, not the stage, so this checks that slot n of role 2
		// maps to level 20 + n in GameStage's order.
		assertEquals(20 + slot, MidletRunner.getInt(GameStage.class, "stageIndex"));
		return level;
	}

	private static int num(Object target, String field) throws Exception {
		return MidletRunner.getInt(target, field);
	}

	private void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			MidletRunner.hold(stage, key);
		}
	}

	private void until(String what, MidletRunner.Condition condition) throws Exception {
		MidletRunner.tickUntil(stage, what, 400, condition);
	}

	/** Plays out the level's end: onWin adds a point and keeps the lives, onLose takes a life. */
	private void ends(boolean won) throws Exception {
		int score = num(stage, "score"), lives = num(stage, "lives");
		MidletRunner.finish(stage, 600);
		// The message names the hook the outcome should have gone through: one more point for
		// onWin, the same score for onLose.
		assertEquals(won ? "onWin" : "onLose", won ? score + 1 : score, num(stage, "score"));
		assertEquals(won ? lives : lives - 1, num(stage, "lives"));
	}

	/** Paints the next frame and checks the colour at (x, y) against the mark's image. */
	private void assertMark(boolean right, int x, int y) {
		assertEquals(right ? "the tick" : "the cross",
				MidletRunner.pixel(GameUtil.loadImage(right ? TICK : CROSS)),
				MidletRunner.painted(stage, x, y));
	}

	@Test
	public void stage21FireOnEachSamplesSlot() throws Exception {
		Object level = load(0);
		int[][] cells = (int[][]) MidletRunner.get(level, "cells");
		for (int i = 0; i < cells.length; i++) {
			// Slots form a 3-wide grid, so row is index / 3 and column is index % 3. From cursor 4
			// to target 7: row 1 to 2 is one DOWN, and column 1 to 1 needs no sideways press.
			int target = cells[num(level, "cellIndex")][1], at = num(level, "cursorIndex");
			press(target / 3 < at / 3 ? UP : DOWN, Math.abs(target / 3 - at / 3));
			press(target % 3 < at % 3 ? LEFT : RIGHT, Math.abs(target % 3 - at % 3));
			press(FIRE, 1);
			// One tick after each fire, before cellIndex and cursorIndex are read again for the
			// next sample.
			MidletRunner.tick(stage, 1);
		}
		ends(true);

		level = load(0);
		int target = ((int[][]) MidletRunner.get(level, "cells"))[0][1];
		// From the centre slot, one step away from the target's column is a wrong slot.
		press(target % 3 == 2 ? LEFT : RIGHT, 1);
		press(FIRE, 1);
		ends(false);
	}

	@Test
	public void stage22ThreadsTheNeedleOrMissesIt() throws Exception {
		for (int round = 0; round < 2; round++) {
			Object level = load(1);
			Image needle = (Image) MidletRunner.get(level, "needleImage");
			int needleRight = num(level, "needleX") + needle.getWidth();
			int eye = num(level, "needleY") + 2 + num(level, "needleHeight") / 2 - 20;
			int off = eye - num(level, "handY");
			if (round == 0) {
				// Drift starts when the frames left to the needle cover the distance to the eye.
				until("the hand near the needle",
						() -> num(level, "handX") - needleRight == Math.abs(off) / 2);
				// When the offset is under 2 px, off / 2 is 0 and no key is pressed.
				press(off > 0 ? DOWN : UP, off / 2 == 0 ? 0 : 1);
			} else {
				press(off > 0 ? UP : DOWN, 1);
			}
			ends(round == 0);
		}
	}

	@Test
	public void rabbitDogChoosesTheSideWithMoreAnimals() throws Exception {
		for (int round = 0; round < 2; round++) {
			Object level = load(2);
			int[][] animals = (int[][]) MidletRunner.get(level, "layout");
			int rabbits = 0, all = animals.length;
			for (int[] animal : animals) {
				// Only animals whose first value is 1 count as rabbits.
				rabbits += animal[0] == 1 ? 1 : 0;
			}
			boolean rabbitsWin = rabbits > all - rabbits;
			// Round 0 picks the side with more animals and round 1 the side with fewer. The rabbit
			// side is LEFT.
			press(rabbitsWin == (round == 0) ? LEFT : RIGHT, 1);
			ends(round == 0);
		}
	}

	@Test
	public void memoryCardPicksTheCardThatPassed() throws Exception {
		for (int round = 0; round < 2; round++) {
			Object level = load(3);
			int target = num(level, "targetIndex");
			until("the cards to show", () -> num(level, "state") == 3);
			// (target + 1) % 4 is never the target, so round 1 always picks a wrong card.
			press(KEYS[round == 0 ? target : (target + 1) % 4], 1);
			until("the result", () -> num(level, "state") >= 5);
			int[] card = ((int[][]) MidletRunner.get(level, "cardOffsets"))[num(level, "selectedIndex")];
			// cardOffsets are relative to (120, 170), and the mark is checked at the chosen card.
			assertMark(round == 0, 120 + card[0], 170 + card[1]);
			ends(round == 0);
		}
	}

	@Test
	public void balancePicksTheHeavierSideOrRunsOutOfTime() throws Exception {
		for (int round = 0; round < 3; round++) {
			Object level = load(4);
			int left = 0, right = 0;
			for (int label : (int[]) MidletRunner.get(level, "leftSequence")) {
				// A label weighs one more than its value, so labels {0, 2} sum to 1 + 3 = 4.
				left += label + 1;
			}
			for (int label : (int[]) MidletRunner.get(level, "rightSequence")) {
				right += label + 1;
			}
			// The third round picks nothing and runs out of time.
			press(left > right == (round == 0) ? LEFT : RIGHT, round < 2 ? 1 : 0);
			if (round < 2) {
				Image[] panels = (Image[]) MidletRunner.get(level, "panelImages");
				assertMark(round == 0, num(level, "selected") == 0 ? 70 : 170,
						240 - panels[0].getHeight() / 2 - panels[1].getHeight() / 2);
			}
			ends(round == 0);
		}
	}

	@Test
	public void quizSelectsTheRightAnswer() throws Exception {
		for (int round = 0; round < 2; round++) {
			Object level = load(5);
			String[] answers = (String[]) MidletRunner.get(level, "answerSequence");
			List<String> right = Arrays.asList((String[]) MidletRunner.get(level, "correctAnswers"));
			int row = 0;
			// Round 0 stops on the first correct answer and round 1 on the first wrong one. There
			// is no bound, so a list with no such row runs past the end.
			while (right.contains(answers[row]) != (round == 0)) {
				row++;
			}
			press(DOWN, row);
			press(FIRE, 1);
			ends(round == 0);
		}
	}

	@Test
	public void clawDropsOnThePrizeOrMissesIt() throws Exception {
		Object level = load(6);
		int prize = num(level, "prizeX");
		// Fire once the claw's next swing step lands it within 10 px of the prize.
		until("the claw over the prize", () -> Math.abs(num(level, "baseX")
				+ (num(level, "swingDirection") == 0 ? -1 : 1) * num(level, "swingSpeed") - prize) <= 10);
		press(FIRE, 1);
		ends(true);

		load(6);
		press(FIRE, 1);
		ends(false);
	}

	@Test
	public void carTurnsTwiceThroughTheGap() throws Exception {
		Object level = load(7);
		Sprite blocks = ((AnimatedActor) MidletRunner.get(level, "obstacleSprite")).sprite;
		// The midpoint between part 0's right edge and part 1's left edge, plus 120. For part 0 at
		// x -50 with width 30 and part 1 at x 20, (-50 + 30 + 20) / 2 + 120 = 120.
		int gap = (blocks.getPartX(0) + blocks.getPartWidth(0) + blocks.getPartX(1)) / 2 + 120;
		// The first turn adds one straight step (3) and one diagonal step (2) before going down.
		until("the car before the gap", () -> num(level, "carX") + 5 >= gap - 1);
		press(DOWN, 2);
		ends(true);

		load(7);
		// The same two turns made at once, before the car reaches the gap, miss it.
		press(DOWN, 2);
		ends(false);
	}

	@Test
	public void danceRepeatsTheCoachsMoves() throws Exception {
		for (int round = 0; round < 2; round++) {
			Object level = load(8);
			List<Integer> shown = new ArrayList<Integer>();
			until("the demo to end", () -> {
				if (num(level, "state") != 0) {
					return true;
				}
				int move = ((int[]) MidletRunner.get(level, "sequence"))[num(level, "sequenceIndex")];
				// Each move is recorded when sequenceIndex moves on to it. Two equal moves in a
				// row are recorded only once.
				if (shown.isEmpty() || shown.get(shown.size() - 1) != move) {
					shown.add(move);
				}
				return false;
			});
			if (round == 0) {
				for (int move : shown) {
					press(KEYS[move], 1);
					// One tick between moves, so each press is taken as its own step.
					MidletRunner.tick(stage, 1);
				}
			} else {
				// Round 1 answers the first move with a different direction.
				press(KEYS[(shown.get(0) + 1) % 4], 1);
			}
			until("the result", () -> num(level, "state") >= 5);
			assertMark(round == 0, 120, 160);
			ends(round == 0);
		}
	}

	@Test
	public void gameScreenFiresOnTheOddTile() throws Exception {
		for (int round = 0; round < 2; round++) {
			Object level = load(9);
			int odd = num(level, "answerIndex");
			// RIGHT presses count tiles from 0. (odd + 1) % 4 lands on a tile other than the odd
			// one.
			press(RIGHT, round == 0 ? odd : (odd + 1) % 4);
			press(FIRE, 1);
			ends(round == 0);
		}
	}
}
