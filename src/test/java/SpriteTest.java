import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Sprite reads the .sprite format (regions, frames with parts and rects, animations with timed
 * steps); AnimatedActor steps a timed animation and reports it finished.
 */
public class SpriteTest {

	/** Writes a .sprite file onto the test class path and returns its resource path. */
	static String write(String name, int animations, int timedSteps, int header) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The signature: with any other value Sprite leaves loaded false.
		out.writeInt(header);
		out.writeByte(33);
		out.writeByte(1);
		out.writeInt(1); // one region
		out.writeInt(0); out.writeInt(0); out.writeInt(16); out.writeInt(16);
		out.writeInt(3); // three frames: one part, two rects, no points
		for (int f = 0; f < 3; f++) {
			// Counts of parts, rects and points for this frame: 1, 2, 0.
			out.writeInt(1); out.writeInt(2); out.writeInt(0);
			out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0);
			out.writeInt(0); out.writeInt(-8); out.writeInt(-16); out.writeInt(0);
			out.writeInt(-8); out.writeInt(-16); out.writeInt(16); out.writeInt(16); // rect 0
			// Rect 1 changes per frame. Frame 2 gives x 20, y -40, width 6 and height 6, the
			// values the first test reads back.
			out.writeInt(f * 10); out.writeInt(-f * 20); out.writeInt(4 + f); out.writeInt(6); // rect 1
		}
		out.writeInt(animations);
		// Animation 0 has a single step with flag 0, so it is already finished.
		out.writeInt(1); out.writeByte(0); out.writeInt(0); out.writeInt(0); // 0: one plain step
		for (int a = 1; a < animations; a++) { // timed steps through frames 0, 1, 2
			out.writeInt(timedSteps); out.writeByte(1); out.writeInt(0);
			for (int s = 0; s < timedSteps; s++) {
				// Step s shows frame s % 3. With three steps, that is frames 0, 1, 2.
				out.writeInt(s % 3); out.writeInt(0);
			}
		}
		return save(name, bytes);
	}

	/** Puts the bytes onto the test class path as a file and returns its resource path. */
	private static String save(String name, ByteArrayOutputStream bytes) throws Exception {
		// Written into the class path root so that the returned "/" + name resolves as a resource.
		File file = new File(new File(SpriteTest.class.getResource("/").toURI()), name);
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(bytes.toByteArray());
		stream.close();
		return "/" + name;
	}

	@Test
	public void readsRegionsFramesAndRectsOfTheCurrentStep() throws Exception {
		Sprite sprite = new Sprite(write("rects.sprite", 2, 3, 0x53505258), new Image());
		assertTrue(sprite.loaded);
		assertEquals(-8, sprite.getPartX(0));
		assertEquals(0, sprite.getPartY(1));
		sprite.setAnimation(1);
		sprite.setFrame(2);
		// In animation 1, step 2 shows frame 2, so these values come from rect 1 of that frame.
		assertEquals(20, sprite.getPartX(1));
		assertEquals(-40, sprite.getPartY(1));
		assertEquals(6, sprite.getPartWidth(1)); // the rect's width and height
		assertEquals(6, sprite.getPartHeight(1));
		try {
			sprite.getPartX(2);
			fail("only two rects");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		try {
			sprite.setFrame(3);
			fail("only three steps");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void rejectsAFileWithAnotherSignature() throws Exception {
		assertFalse(new Sprite(write("bad.sprite", 2, 3, 0x12345678), new Image()).loaded);
	}

	@Test
	public void actorStepsATimedAnimationUntilItIsFinished() throws Exception {
		AnimatedActor actor = new AnimatedActor(new Sprite(write("timed.sprite", 2, 3, 0x53505258),
				new Image()), 0, 5, 7);
		assertTrue(actor.isAnimationFinished()); // one plain step
		actor.setAction(1);
		assertFalse(actor.isAnimationFinished());
		actor.update(); // the first update starts the step's timer and, with delay 0, moves on
		assertEquals(1, actor.sprite.currentFrame);
		actor.update();
		assertTrue(actor.isAnimationFinished());
		actor.update(); // a timed animation loops
		assertEquals(0, actor.sprite.currentFrame);
		actor.setAction(2); // past the last animation: the actor stops drawing
		assertFalse(actor.sprite.loaded);
	}

	/**
	 * Transform 5 turns a 16x4 part to 4 wide and 16 high. A clip that only the turned part
	 * reaches still gets it drawn.
	 */
	@Test
	public void drawsATurnedPartThatOnlyItsTurnedSizeBringsIntoTheClip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x53505258);
		out.writeByte(33);
		out.writeByte(1);
		out.writeInt(1); // one region, 16x4
		out.writeInt(0); out.writeInt(0); out.writeInt(16); out.writeInt(4);
		out.writeInt(1); // one frame: one part at the origin, no rects, no points
		out.writeInt(1); out.writeInt(0); out.writeInt(0);
		out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0);
		out.writeInt(0); out.writeInt(0); out.writeInt(0); out.writeInt(0);
		out.writeInt(1); // one animation: one plain step, transform 5
		out.writeInt(1); out.writeByte(0); out.writeInt(5); out.writeInt(0);
		String path = save("turned.sprite", bytes);
		MidletRunner.canvas(); // images need the emulator's device
		Image part = Image.createImage(16, 4);
		Graphics g = part.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 16, 4);
		// Image.createImage(Image) gives an immutable copy of the red part for the sprite to draw.
		Sprite sprite = new Sprite(path, Image.createImage(part));
		Image screen = Image.createImage(40, 40);
		g = screen.getGraphics();
		g.setClip(16, 28, 4, 8); // the turned part spans x 16..20, y 20..36
		sprite.draw(g, 20, 20);
		int[] rgb = new int[1];
		// (18, 30) lies inside the clip and inside the turned part. It lies outside the unturned
		// 16x4 part at y 20..24.
		screen.getRGB(rgb, 0, 1, 18, 30, 1, 1);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
	}
}
