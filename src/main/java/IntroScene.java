import javax.microedition.lcdui.Graphics;

/**
 * 开场画面。MainCanvas.run 推进 phase 和 timer；phase 1 等待玩家选择是否开启音乐。
 */
final class IntroScene {
	MainCanvas canvas;
	int phase;
	int timer = 0;

	IntroScene(MainCanvas canvas, int phase) {
		this.canvas = canvas;
		this.phase = phase;
	}

	/**
	 * Black screen; in phase 1 the same music prompt that screen 1 draws.
	 */
	void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (phase == 1) {
			graphics.setColor(0xffffff);
			// Prompt lines centre on x 120, half the screen width.
			graphics.drawString("\u5F00\u542F\u97F3\u4E50\u5417\uFF1F", 120, 149,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("\uFF08\u5173\u95ED\u97F3\u4E50\u6E38\u620F\u66F4\u52A0"
					+ "\u6D41\u7545\uFF09", 120, 171, Graphics.TOP
					| Graphics.HCENTER);
			// Both answers sit on the bottom edge, one in each corner of the 240x320 screen.
			graphics.drawString("\u662F", 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
			graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}
}
