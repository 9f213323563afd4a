/*
 * Static helpers for a 240x320 MIDP screen: random integers, logging, image loading, line wrapping
 * and drawing through clip rectangles. drawText, drawNumber and drawRegion share one scheme: clip
 * to a single cell, shift the whole image so that cell lands in the clip, then reset the clip.
 * Every one of them leaves the clip at the full screen, and drawTextEffect leaves the colour
 * black. wrapText reads MainCanvas.font, so that font must be set before it is called.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	/** 全局随机数生成器 */
	private static Random random = new Random(); 

	/** 为true时输出日志。 */
	private static boolean debugLog = true;

	
	public GameUtil() {
		Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	}
	public static int randomInt(int minInclusive, int maxInclusive) {
		// Shifting right by one clears the sign bit, so the remainder is never negative; for
		// randomInt(2, 6) the value mod 5 is 0..4, giving 2..6.
		return (random.nextInt() >>> 1) % (maxInclusive - minInclusive + 1) + minInclusive;
	}

	/**
	 * 图片分13格：0-9为数字，第10格为 "/" "+" "*"，第11格为 "%" "-" "#"
	 */
	public static void drawText(Graphics g, String text, Image img, int x,int y) {
		// 要画的图案id
		int id = 0;
		// 使用已有的图片创建字符串。图片必须按数字顺序存放
		// 块的高度
		int cellHeight = img.getHeight();
		// 块的宽度
		int cellWidth = img.getWidth() / 13;

		// Each char is cellWidth wide on screen; for "3" at i = 0 with 10-px cells the clip is
		// x..x+9 and the image is drawn at x-30, so pixels 30..39 show.
		for (int i = 0; i < text.length(); i++) {
			// 源字符串中的字符减去字符'0'，得数字或符号ascll
			if (text.charAt(i) == '/' || text.charAt(i) == '+' || text.charAt(i) == '*') {
				// The three symbols share one glyph cell, so they draw identically.
				id = 10;
			} else if (text.charAt(i) == '%' || text.charAt(i) == '-' || text.charAt(i) == '#') {
				id = 11;
			} else {
				id = text.charAt(i) - '0';
			}
			// 设置绘图区域
			g.setClip(x + i * cellWidth, y, cellWidth, cellHeight);
			// 平移图片，使对应的格落在绘图区域内
			g.drawImage(img, x + (i - id) * cellWidth, y, 0);
			// 在绘画数字或符号后，重置绘画区域
			resetClip(g);
		}
	}

	/**
	 * 图片分10格：0-9为数字，"/" "+" "*" 取第10格
	 */
	public static void drawNumber(Graphics g, String text, Image img, int x,
			int y) {
		// 要画的图案id
		int id = 0;
		// 使用已有的图片创建字符串。图片必须按数字顺序存放
		// 块的高度
		int cellHeight = img.getHeight();
		// 块的宽度
		int cellWidth = img.getWidth() / 10;

		// Same clip-and-shift scheme as drawText, with 10 cells per image.
		for (int i = 0; i < text.length(); i++) {
			// 源字符串中的字符减去字符'0'，得数字或符号ascll
			if (text.charAt(i) == '/' || text.charAt(i) == '+' || text.charAt(i) == '*') {
				id = 10;
			} else {
				id = text.charAt(i) - '0';
			}
			// 设置绘图区域
			g.setClip(x + i * cellWidth, y, cellWidth, cellHeight);
			// 平移图片，使对应的格落在绘图区域内
			g.drawImage(img, x + (i - id) * cellWidth, y, 0);
			// 在绘画数字或符号后，重置绘画区域
			resetClip(g);
		}

	}

	/**
	 * 打印日志。
	 */
	public static void log(String str) {
		// The flag is a compile-time constant here, so every call prints.
		if (debugLog)
			System.out.println(str);
	}

	/**
	 * 重设绘画区域为整个屏幕
	 */
	public static void resetClip(Graphics g) {
		// Fixed to the 240x320 screen; any clip set before a helper runs is lost afterwards.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 把长字符串按行宽分为多行显示。'*'和'#'按一个汉字宽度计算，'@'不占宽度。
	 */
	public static String[] wrapText(String source, int rowWidth) {
		// 子字符串的开始位置
		int startIndex = 0;
		// 首行可多容纳一个汉字宽度
		int currentWidth = -MainCanvas.font.charWidth('陶');
		// Holds the width of char i after the loop step, so a char that starts a new row is
		// counted there.
		int charWidth = 0;
		// 一个动态大小的数组来存放换行后的每行文字
		Vector rowToShow = new Vector();
		// 源字符串末尾加上换行符
		String str = source + '\n';

		// The appended '\n' guarantees the last partial row is flushed. Example: rowWidth 36 with
		// 12-px chars, start -12; the first row takes three chars, later rows two, since the
		// overflowing char opens the next row with width 12.
		for (int i = 0; i < str.length(); i++) {
			// 计算单字符宽度
			if (str.charAt(i) == '*' || str.charAt(i) == '#'
					|| str.charAt(i) == '@') {
				if (str.charAt(i) == '*' || str.charAt(i) == '#') {
					charWidth = MainCanvas.font.charWidth('陶');
				} else if (str.charAt(i) == '@') {
					charWidth = 0;
				}
			} else {
				charWidth = MainCanvas.font.charWidth(str.charAt(i));
			}

			// 加上字符的宽度
			currentWidth += charWidth;

			// 检查是否达到行宽或遇到换行符
			if (currentWidth >= rowWidth || str.charAt(i) == '\n') {
				// 上一个字符为'@'时，本行不含'@'
				if (i > 0 && str.charAt(i - 1) == '@') {
					// A row never ends on '@'; the marker is carried to the start of the next row,
					// where it adds no width.
					rowToShow.addElement(new String(str.substring(startIndex, i - 1)));

					startIndex = i - 1;
					// 跳过换行符
					if (str.charAt(i) == '\n') {
						startIndex += 1;
					}
				} else {
					rowToShow.addElement(new String(str.substring(startIndex, i)));

					startIndex = i;
					// 跳过换行符
					if (str.charAt(i) == '\n') {
						startIndex += 1;
					}
				}
				// 当前行的重置宽度，计入移到下一行的字符
				currentWidth = str.charAt(i) == '\n' ? 0 : charWidth;
			}
		}

		// 将vector转型为字符串类型
		String[] rows = new String[rowToShow.size()];

		for (int i = 0; i < rowToShow.size(); i++) {
			rows[i] = (String) rowToShow.elementAt(i);
		}

		return rows;
	}

	/**
	 * 按名称读取图片
	 */
	public static Image loadImage(String name) {
		// On IOException the error is printed and null is returned, so callers must handle null.
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (IOException e) {
			System.out.println("加不到   " + name);
			e.printStackTrace();
		}
		return image;
	}

	public static void drawTransformedFrame(Graphics g, Image imgSrc,
			byte transform, int x, int y) {
		int imgW = imgSrc.getWidth();
		int imgH = imgSrc.getHeight();
		// 超出0~7的变换值按0处理
		int trans = (transform >= 0 && transform <= 7) ? transform : 0;
		// Transform values 0..7 are the MIDP Sprite transforms, e.g. 2 mirrors horizontally;
		// anchor 0 places the image's top-left at (x, y).
		g.drawRegion(imgSrc, 0, 0, imgW, imgH, trans, x, y, 0);
	}

	/**
	 * 按锚点裁剪并绘制图片中的一帧：x, y 为目标位置，srcX, srcY 为帧在图片中的偏移，width, height 为帧的尺寸。
	 */
	public static void drawRegion(Graphics g, Image img, int x, int y,
			int srcX, int srcY, int width, int height, int anchor)
			throws IllegalArgumentException {
		// The clip is the frame rectangle placed by the anchor. The image is drawn with the same
		// anchor and offset so the frame at (srcX, srcY) fills the clip. For LEFT|BOTTOM with image
		// height 64, srcY 32, height 16 and y 100, the image bottom is at 116 and its top at 52. Rows
		// 32..47 then fall on 84..99.
		switch (anchor) {
		case Graphics.LEFT | Graphics.TOP:
			g.setClip(x, y, width, height);
			g.drawImage(img, x - srcX, y - srcY, anchor);
			break;
		case Graphics.LEFT | Graphics.BOTTOM:
			g.setClip(x, y - height, width, height);
			g.drawImage(img, x - srcX, y + (img.getHeight()) - srcY - height, anchor);
			break;
		case Graphics.HCENTER | Graphics.TOP:
			g.setClip(x - width / 2, y, width, height);
			g.drawImage(img, x + (img.getWidth()) / 2 - width / 2 - srcX, y - srcY, anchor);			
			break;
		case Graphics.HCENTER | Graphics.VCENTER:
			g.setClip(x - width / 2, y - height / 2, width, height);
			g.drawImage(img, x + (img.getWidth()) / 2 - width / 2 - srcX, y + (img.getHeight()) / 2 - height / 2 - srcY, anchor);
			break;
		case Graphics.HCENTER | Graphics.BOTTOM:
			g.setClip(x - width / 2, y - height, width, height);
			g.drawImage(img, x + (img.getWidth()) / 2 - width / 2 - srcX, y + (img.getHeight()) - srcY - height, anchor);
			break;
		case Graphics.RIGHT | Graphics.TOP:
			g.setClip(x - width, y, width, height);
			g.drawImage(img, x + (img.getWidth()) - width - srcX, y - srcY, anchor);
			break;
		case Graphics.RIGHT | Graphics.VCENTER:
			g.setClip(x - width, y - height / 2, width, height);
			g.drawImage(img, x + (img.getWidth()) - width - srcX, y + (img.getHeight()) / 2 - height / 2 - srcY, anchor);
			break;
		case Graphics.RIGHT | Graphics.BOTTOM:
			g.setClip(x - width, y - height, width, height);
			g.drawImage(img, x + (img.getWidth()) - width - srcX, y + (img.getHeight()) - srcY - height, anchor);
			break;
		// Only the eight listed anchor pairs are supported; LEFT|VCENTER and any other value
		// throws.
		default:
			log("此函数未支持其他对齐方式");
			throw new IllegalArgumentException();
		} // end of switch
		// Resets like resetClip so later drawing is not confined to the frame.
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Four 1-px offset copies in pink form an outline before the black centre copy; width and
	 * height take no part.
	 */
	public static void drawTextEffect(Graphics g, String s, int x, int y,
			int width, int height, int anchor) {
		// top
		g.setColor(0xffb5de);
		g.drawString(s, x, y - 1, anchor);
		// bottom
		g.setColor(0xffb5de);
		g.drawString(s, x, y + 1, anchor);
		// left
		g.setColor(0xffb5de);
		g.drawString(s, x - 1, y, anchor);
		// right
		g.setColor(0xffb5de);
		g.drawString(s, x + 1, y, anchor);
		// center
		g.setColor(0);
		g.drawString(s, x, y, anchor);
	}
}
