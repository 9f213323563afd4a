import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The final levels (stageIndex 40-42) load the way GameStage picks them in story mode (score ==
 * stageCosts[role]), are lost once (a life goes, the next level loads) and then won, which ends
 * the story (score + 1, the role unlocked, the ending screen).
 */
public class FinalLevelsTest {
	/**
	 * Key code of the 5 key, as MIDP numbers it.
	 */
	private static final int FIRE = 53;

	/** Starts a story session for the role and opens the final level as GameStage picks it. */
	private static Object openFinal(GameStage stage, int role) throws Exception {
		// A score equal to the role's stage cost makes GameStage pick the final level.
		MidletRunner.set(stage, "score", Integer.valueOf(MidletRunner.canvas().stageCosts[role]));
		// Set to LOADING so the next level gets picked.
		MidletRunner.set(GameStage.class, "sceneState", Integer.valueOf(MidletRunner.LOADING));
		Object level = MidletRunner.openLevel(stage);
		assertEquals(40 + role, MidletRunner.getInt(GameStage.class, "stageIndex"));
		assertTrue(((Boolean) MidletRunner.get(GameStage.class, "finalLevel")).booleanValue());
		return level;
	}

	private static void assertLost(GameStage stage) throws Exception {
		MidletRunner.finish(stage, 400);
		assertEquals(MidletRunner.LOADING, MidletRunner.scene());
		// One life gone; the next level is already loading.
		assertEquals(2, MidletRunner.getInt(stage, "lives"));
	}

	private static void assertStoryEnds(GameStage stage, int role) throws Exception {
		MidletRunner.finish(stage, 400);
		assertEquals(MidletRunner.ENDING, MidletRunner.scene());
		assertEquals(MidletRunner.canvas().stageCosts[role] + 1, MidletRunner.getInt(stage, "score"));
		assertTrue(MidletRunner.canvas().roleUnlocked[role]);
	}

	private static GameStage startStory(int role) throws Exception {
		GameStage stage = MidletRunner.startSession(role, 0);
		// Cleared so assertStoryEnds shows that the final win unlocked the role.
		MidletRunner.canvas().roleUnlocked[role] = false;
		return stage;
	}

	/** Stage41: presses 5 where the pointer will stand after this tick's step. */
	private static void pressPointer(GameStage stage, Object level, boolean inZone) throws Exception {
		// update moves the pointer before reading the press, so the check uses the position after
		// this tick's step.
		MidletRunner.tickUntil(stage, "pointer " + (inZone ? "in" : "outside") + " the gold zone", 200, () -> {
			int step = MidletRunner.getInt(level, "speed");
			int next = MidletRunner.getInt(level, "pointerX") + (MidletRunner.getInt(level, "dir") == 0 ? -step : step);
			int zone = MidletRunner.getInt(level, "zoneX"), half = MidletRunner.getInt(level, "zoneHalf");
			return (next >= zone - half && next <= zone + half) == inZone;
		});
		// The held key is read on the following tick, after that step.
		MidletRunner.hold(stage, FIRE);
	}

	@Test
	public void stage41SweepsAPointerIntoTheGoldZoneFiveTimes() throws Exception {
		GameStage stage = startStory(0);
		pressPointer(stage, openFinal(stage, 0), false);
		assertLost(stage);

		Object level = openFinal(stage, 0);
		for (int i = 0; i < 4; i++) {
			pressPointer(stage, level, true);
		}
		// Four good bids leave the stage still in play.
		assertEquals(0, MidletRunner.getInt(level, "state"));
		pressPointer(stage, level, true);
		assertStoryEnds(stage, 0);
	}

	@Test
	public void stage42RaisesTheBarbellBeforeTheHourglassRunsOut() throws Exception {
		GameStage stage = startStory(1);
		// No press at all: the empty hourglass loses.
		openFinal(stage, 1);
		assertLost(stage);

		Object level = openFinal(stage, 1);
		for (int i = 0; i < 10; i++) {
			MidletRunner.hold(stage, FIRE);
			// Two ticks between presses so each one is read and cleared separately.
			MidletRunner.tick(stage, 2);
		}
		assertEquals(100, MidletRunner.getInt(level, "lift"));
		assertStoryEnds(stage, 1);
	}

	/** NailHammerStage: presses 5 where the swinging head will be after this tick's step. */
	private static void strike(GameStage stage, Object level, int from, int to) throws Exception {
		MidletRunner.tickUntil(stage, "a swing over " + from + ".." + to, 400, () -> {
			// Only swings in state 4 are waited for.
			if (MidletRunner.getInt(level, "state") != 4) {
				return false;
			}
			int step = MidletRunner.getInt(level, "swingSpeed");
			int next = MidletRunner.getInt(level, "headX") + (MidletRunner.getInt(level, "swingDir") == 0 ? -step : step);
			return next >= from && next <= to;
		});
		MidletRunner.hold(stage, FIRE);
	}

	@Test
	public void nailHammerDrivesTheNailWithStraightHits() throws Exception {
		GameStage stage = startStory(2);
		// The 20-px head no longer touches the 16-px strip centred on the nail (x 70) from 89 on.
		strike(stage, openFinal(stage, 2), 89, 200);
		assertLost(stage);

		Object level = openFinal(stage, 2);
		int nailX = MidletRunner.getInt(level, "nailX");
		int half = ((Image[]) MidletRunner.get(level, "images"))[7].getWidth() / 2;
		for (int i = 0; i < 30 && MidletRunner.getInt(level, "state") != 10; i++) {
			strike(stage, level, nailX - 1 - half, nailX + 1 + half);
			MidletRunner.tickUntil(stage, "the strike to end", 50, () -> MidletRunner.getInt(level, "state") != 5);
			// tilt 1 is upright: a centred strike keeps it straight.
			assertEquals(1, MidletRunner.getInt(level, "tilt"));
		}
		assertStoryEnds(stage, 2);
	}

	@Test
	public void nailHammerStraightensATiltedNailAndLosesWhenBentTooFar() throws Exception {
		GameStage stage = startStory(2);
		Object level = openFinal(stage, 2);
		int nailX = MidletRunner.getInt(level, "nailX");
		int half = ((Image[]) MidletRunner.get(level, "images"))[7].getWidth() / 2;
		// Left of the strip's middle the head still touches the nail but tilts it.
		strike(stage, level, nailX - 8 - half, nailX - 2 - half);
		MidletRunner.tickUntil(stage, "the tilt", 50, () -> MidletRunner.getInt(level, "tilt") == 0);
		int nail = MidletRunner.getInt(level, "nailHeight");
		strike(stage, level, nailX - 1 - half, nailX + 1 + half);
		MidletRunner.tickUntil(stage, "the nail upright", 50, () -> MidletRunner.getInt(level, "tilt") == 1);
		// Straightening the nail does not drive it further.
		assertEquals(nail, MidletRunner.getInt(level, "nailHeight"));
		strike(stage, level, nailX + 2 + half, nailX + 8 + half);
		MidletRunner.tickUntil(stage, "the tilt", 50, () -> MidletRunner.getInt(level, "tilt") == 2);
		// A second strike on the right side, with the nail already tilted, loses.
		strike(stage, level, nailX + 2 + half, nailX + 8 + half);
		assertLost(stage);
	}
}
