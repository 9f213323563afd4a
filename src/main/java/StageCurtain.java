import javax.microedition.lcdui.Graphics;

/**
 * 关卡开场/结束的遮罩效果。opening 为 true 时遮罩从全盖逐步打开，为 false 时逐步合上直到全盖。
 * 一次效果持续 steps 次调用，结束时返回 false；running 为 false 时不画任何东西。
 */
final class StageCurtain {
	/** 当前效果已进行的步数 */
	private static int step = 0;

	/**
	 * type 0..6 选择遮罩形状；x, y, w, h 为遮罩区域；color 为颜色；stripes 为条纹数；steps 为总步数。
	 * 返回效果是否仍在进行。
	 */
	static boolean draw(Graphics g, boolean running, boolean opening,
			int type, int x, int y, int w, int h, int color, int stripes, int steps) {
		if (!running) {
			// step is static, so only one curtain runs at a time, and a call with running false
			// resets it.
			step = 0;
			return false;
		}
		step++;
		// 被遮住的比例 = covered / steps
		int covered = opening ? steps - step : step;
		g.setClip(x, y, w, h);
		g.setColor(color);
		// steps must be non-zero; w 240 with 3 of 10 covered gives 72 px.
		int coverWidth = w * covered / steps;
		int coverHeight = h * covered / steps;
		switch (type) {
		case 0: // 从左
			g.fillRect(x, y, coverWidth, h);
			break;
		case 1: // 从右
			g.fillRect(x + w - coverWidth, y, coverWidth, h);
			break;
		case 2: // 从上
			g.fillRect(x, y, w, coverHeight);
			break;
		case 3: // 从下
			g.fillRect(x, y + h - coverHeight, w, coverHeight);
			break;
		case 4: // 两边向中间合拢
			g.fillRect(x, y, (coverWidth + 1) / 2, h);
			g.fillRect(x + w - (coverWidth + 1) / 2, y, (coverWidth + 1) / 2, h);
			break;
		case 5: // stripes 条横纹
			for (int i = 0; i < stripes; i++) {
				// Each stripe is coverHeight / stripes, rounded up.
				g.fillRect(x, y + h * i / stripes, w, (coverHeight + stripes - 1) / stripes);
			}
			break;
		default: // 方框向中间收缩
			g.fillRect(x, y, w, (coverHeight + 1) / 2);
			g.fillRect(x, y + h - (coverHeight + 1) / 2, w, (coverHeight + 1) / 2);
			g.fillRect(x, y, (coverWidth + 1) / 2, h);
			g.fillRect(x + w - (coverWidth + 1) / 2, y, (coverWidth + 1) / 2, h);
			break;
		}
		GameUtil.resetClip(g);
		if (step >= steps) {
			step = 0;
			return false;
		}
		return true;
	}
}
