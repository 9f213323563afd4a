import javax.microedition.lcdui.Graphics;

/**
 * 关卡开场/结束的遮罩效果。flagE 为 true 时遮罩从全盖逐步打开，为 false 时逐步合上直到全盖。
 * 一次效果持续 p7 次调用，结束时返回 false；active 为 false 时不画任何东西。
 */
final class DialogRenderer {
	/** 当前效果已进行的步数 */
	private static int step = 0;

	/**
	 * type 0..6 选择遮罩形状；x, y, w, h 为遮罩区域；color 为颜色；p6 为条纹数；p7 为总步数。
	 * 返回效果是否仍在进行。
	 */
	static boolean drawDialog(Graphics g, boolean active, boolean opening,
			int type, int x, int y, int w, int h, int color, int p6, int p7) {
		if (!active) {
			step = 0;
			return false;
		}
		step++;
		// 被遮住的比例 = covered / p7
		int covered = opening ? p7 - step : step;
		g.setClip(x, y, w, h);
		g.setColor(color);
		int cw = w * covered / p7;
		int ch = h * covered / p7;
		switch (type) {
		case 0: // 从左
			g.fillRect(x, y, cw, h);
			break;
		case 1: // 从右
			g.fillRect(x + w - cw, y, cw, h);
			break;
		case 2: // 从上
			g.fillRect(x, y, w, ch);
			break;
		case 3: // 从下
			g.fillRect(x, y + h - ch, w, ch);
			break;
		case 4: // 两边向中间合拢
			g.fillRect(x, y, (cw + 1) / 2, h);
			g.fillRect(x + w - (cw + 1) / 2, y, (cw + 1) / 2, h);
			break;
		case 5: // p6 条横纹
			for (int i = 0; i < p6; i++) {
				g.fillRect(x, y + h * i / p6, w, (ch + p6 - 1) / p6);
			}
			break;
		default: // 方框向中间收缩
			g.fillRect(x, y, w, (ch + 1) / 2);
			g.fillRect(x, y + h - (ch + 1) / 2, w, (ch + 1) / 2);
			g.fillRect(x, y, (cw + 1) / 2, h);
			g.fillRect(x + w - (cw + 1) / 2, y, (cw + 1) / 2, h);
			break;
		}
		GameUtil.resetClip(g);
		if (step >= p7) {
			step = 0;
			return false;
		}
		return true;
	}
}
