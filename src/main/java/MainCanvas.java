/*
 * Runs a whole phone game on one full-screen canvas. A thread started in the constructor ticks
 * every 50 ms: it reads key flags that keyPressed and keyReleased set, advances screenState and
 * subState, and asks for a repaint, while paint draws whatever those two fields select. Loader
 * states 2, 3, 5, 7 and 11 free the previous screen's images, step a progress bar, and move on to
 * states 4, 4, 6, 8 and 12. Input handlers act on a key and then call clearKeys, so one press acts
 * once. playMusic owns a single static Player, and saveRecords and loadRecords keep unlock flags,
 * scores and levels in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so this object is also the loop thread's body: run changes state and loads
 * images, while paint and the key callbacks are invoked by the system.
 */
public final class MainCanvas extends Canvas implements Runnable {

	// 游戏主控制流程
	private static int frameTick = 0;
	/**
	 * Values used: 0 intro, 1 music prompt, 2/3/5/7/11 loaders, 4 main menu, 6 role list, 8 role
	 * select, 12 game stage. The static field starts at 1 until the constructor calls
	 * setScreen(0).
	 */
	private static int screenState = 1;// 当前游戏状态
	/**
	 * Meaning depends on screenState. In the menu: 0 title, 1 help, 2 about, 3 options, 4 item
	 * strip, 5 scrolling intro text. In states 6 and 8: 0 browsing, 6 confirm dialog, 8 profile,
	 * and 9 (state 8 only) locked notice.
	 */
	private static int subState = -1; // 子状态
	/**
	 * Highlighted button of the two-option dialog in subState 6: 0 starts the game, 1 opens the
	 * profile. paint indexes a two-entry position table with it, so it must stay 0 or 1.
	 */
	private int selection = -1;
	/**
	 * Shared across screens: it is the menu item in state 4 and the role slot in states 6 and 8.
	 * loadGameImages also uses it to pick per-role files, so it must keep the chosen role through
	 * setScreen(11).
	 */
	public int cursor = 0;// 菜单游标
	/**
	 * Set to 0 when the menu's first item starts the scrolling text and to 1 when its second item
	 * opens role select; the constructor starts it at 1.
	 */
	public int menuMode;
	private static boolean titleLeft = false; // 是否已离开标题画面
	/**
	 * Key flags are set by keyPressed and cleared by keyReleased or clearKeys. The loop polls them
	 * every tick, so a handler that did not clear them would fire again on each tick while the key
	 * is held.
	 */
	static boolean rightSoftPressed = false;
	// 按键码
	static boolean leftSoftPressed = false;
	static boolean firePressed = false;
	static boolean upPressed = false;
	static boolean downPressed = false;
	static boolean leftPressed = false;
	static boolean rightPressed = false;
	static boolean starPressed = false;
	static boolean hashPressed = false;
	/**
	 * Set by any press, mapped or not, and cleared by any release; with two keys held, releasing
	 * one clears it.
	 */
	static boolean anyKeyDown = false;

	static boolean zeroPressed = false;
	static boolean onePressed = false;
	static boolean threePressed = false;
	static boolean sevenPressed = false;
	static boolean ninePressed = false;

	public static Font font; // 字体

	private iApp app = null;// 主程序类
	/**
	 * Static soft-key images. Each loader replaces the array (three entries, four in the game
	 * loader), and drawSoftKeys reads entries 1 and 0.
	 */
	static Image[] keyImages = null;// menu
	private Image arrowImage = null;
	private Image xkImage = null;
	private Image txtImage = null;
	private Image menuBackImage = null;
	private Image j11Image = null;
	/**
	 * paint sets this once the title background has been drawn, and setScreen(2) clears it. run
	 * ignores the title's any-key check until it is true, so a press cannot skip a title that was
	 * never shown.
	 */
	private boolean menuReady = false;

	private Image txtBackImage = null;// roleselect

	private Image[] txImages = null;
	private Image headBackImage = null;
	private Image[] nImages = null;
	private Image[] xnImages = null;// 角色头像
	private Image[] nameImages = null;
	private Image[] wzImages = null;

	private Image talkImage = null;
	private Image infoImage = null;
	private Image starImage = null;
	private Image huaImage = null;
	/**
	 * Bottom-centre anchor of each of the three portraits in the role list, built in
	 * loadRoleImages from the width of xnImages[1].
	 */
	private int headPositions[][] = null;
	/**
	 * Top-left corner of the speech bubble for each of the three roles, indexed by cursor.
	 */
	private int talkPositions[][] = null;
	private AnimatedActor starSprite = null;// 星星动画
	private Sprite starSpriteData = null;
	private AnimatedActor huaSprites[] = null;// 花瓣动画
	private Sprite huaSpriteData = null;

	/**
	 * Profile lines of the role under the cursor, chosen from TextTables when a profile opens.
	 * Entry 10 is drawn as a separate header line.
	 */
	private String[] dialogLines = null;
	private Image storyBackImage = null;
	private Image wzSpriteImages[] = null;
	private Image infoBackImage = null;
	private Image nImage = null;
	private Image txImage = null;
	private Image biaoqingImages[] = null;
	private Image haoImages[] = null;
	private Image starImageTmp = null;
	private Image huaImageTmp = null;
	private AnimatedActor[] emoteSprites = null; // 表情动画
	private Sprite emoteSpriteData[] = null;

	Image[] gameBackImages = null; // 游戏背景图
	Image[] shalouImages = null; // 沙漏图
	Image talkerPortrait = null; // 说话者人物头像
	Image textBoxBack = null; // 文本框背景
	Image nameImage = null;
	Image roleFillImage = null;
	private Image emoteImage = null; // 表情图
	Image gameOverImage = null; // 游戏失败图
	Image endingImages[] = null;
	Image[] tishiImages = null; // 提示图
	AnimatedActor emoteSprite = null; // 表情动画
	private Sprite emoteSpriteData2 = null; // 表情动画数据

	private GameStage storyScene = null; // 游戏舞台主控

	/**
	 * Per role, how many profile lines the role list reveals. loadRecords replaces the array with
	 * one of the stored length.
	 */
	public int[] roleLevels = { 0, 0, 0, 0};
	/**
	 * One flag per role. An unlocked role shows its full portrait and profile header, and
	 * role-select slot 3 opens only when every flag is true.
	 */
	public boolean[] roleUnlocked = { false, false, false };

	/**
	 * Three score values per role-select slot, drawn in rows under the grid for the slot under the
	 * cursor. The row count must cover the largest slot index, 3.
	 */
	public int[][] roleScores = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
			{ 0, 0, 0 } };

	/**
	 * Number drawn at the top of the role list for the role under the cursor; indexed by cursor 0
	 * to 2.
	 */
	public int[] stageCosts = { 14, 18, 22};
	private String helpLines[] = null;
	private String aboutLines[] = null;
	private String introLines[] = null;
	private IntroScene introScene = null;// 开场动画
	private int pauseTick = 0;
	private int infoScroll = 0;
	private int textScroll = 0;
	private int creditsOffset = 0;
	private int linesPerPage = 11; // 帮助每页行数
	private boolean helpHasNextPage = false;
	private boolean aboutHasNextPage = false;
	private int aboutPage = 0;
	private int helpPage = 0;

	private int introTicks = 0;
	/**
	 * 0 closed, 1 text prompt, 2 second page; paint draws page exitDialogState - 1 over the whole
	 * menu.
	 */
	private int exitDialogState = 0; // 退出对话框状态

	private VolumeControl volumeControl = null;
	public boolean musicOn = false;
	/**
	 * One static player shared by every playMusic call; currentMusic holds the track it plays, or
	 * -1 when none.
	 */
	private static Player bgmPlayer;
	private static int currentMusic = -1;
	/**
	 * Ranges 0 to 100 in steps of 5. It is applied through VolumeControl on each playMusic call
	 * and drawn as a bar that is 78 pixels wide at 100.
	 */
	private int volumeLevel = 100;

	/**
	 * Advanced every 100 ms by run and wrapped after 999, independent of the 50 ms frame tick.
	 */
	private int animTick = 0;
	private Thread gameThread = null;
	/**
	 * Progress bar steps out of 20. setScreen resets it, and each advanceProgress call adds one
	 * step of 12 pixels on the 240-pixel bar.
	 */
	private int loadProgress = 0;
	private boolean dialogShown = false;
	private boolean wasMusicOn = false;
	/**
	 * Set by hideNotify and cleared by keyPressed. While true, paint draws only the resume prompt
	 * and run only releases the music.
	 */
	private boolean paused = false;
	private boolean musicBeforePause = false;

	/**
	 * Sets up the canvas and font, starts the loop thread, and creates the intro scene. It then
	 * loads saved progress and switches to state 0, so the loop begins with the intro.
	 */
	public MainCanvas(iApp app) {
		// Every paint routine uses fixed 240x320 coordinates with soft-key labels on the bottom
		// edge, which relies on the canvas filling the screen.
		this.setFullScreenMode(true);
		this.app = app;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.gameThread = new Thread(this);
		this.gameThread.start();
		titleLeft = false;
		this.introScene = new IntroScene(this, 0);
		this.loadRecords();
		this.setScreen(0);
		this.menuMode = 1;
	}

	/**
	 * Draws only from screenState and subState. run changes those on the loop thread and also
	 * forces synchronous paints through setScreen and advanceProgress.
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		// The pause screen replaces everything else. pauseTick advances once per paint, and the
		// prompt shows while pauseTick % 15 is 0 to 10, so it is visible in 11 of every 15 paints.
		if (paused) {
			pauseTick++;
			if (pauseTick > 999) {
				pauseTick = 0;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			if (pauseTick % 15 <= 10) {
				graphics.drawString("\u4E2D\u5FC3\u952E\u7EE7\u7EED", 120, 160,
						Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		switch (screenState) {
		case 0:
			this.introScene.paint(graphics);
			break;
		// Music prompt with a label in each bottom corner; run's case 1 turns music on for the
		// right soft key and off for the left.
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.drawString("\u5F00\u542F\u97F3\u4E50\u5417\uFF1F", 120, 149,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("\uFF08\u5173\u95ED\u97F3\u4E50\u6E38\u620F\u66F4\u52A0"
					+ "\u6D41\u7545\uFF09", 120, 171, Graphics.TOP
					| Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString("\u662F", 0, 320, Graphics.BOTTOM
					| Graphics.LEFT);
			graphics.drawString("\u5426", 240, 320, Graphics.BOTTOM
					| Graphics.RIGHT);
			break;
		// All loading states share this screen. The clip limits the blue line to 240 *
		// loadProgress / 20 pixels, so 5 steps show 60 blue pixels over the white base line.
		case 2:
		case 3:
		case 5:
		case 7:
		case 11:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.drawString("\u52A0\u8F7D\u4E2D", 120, 285, Graphics.TOP
					| Graphics.HCENTER);
			// 加载进度条
			graphics.fillRect(0, 305, 240, 1);
			graphics.setClip(0, 305, 240 * this.loadProgress / 20, 1);
			graphics.setColor(0x0066ee);
			graphics.fillRect(0, 305, 240, 1);
			GameUtil.resetClip(graphics);
			break;
		case 4:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			GameUtil.resetClip(graphics);
			// Title: the background plus a prompt that blinks with frameTick % 10, visible on 6 of
			// every 10 ticks. menuReady is set here so run accepts the any-key press only after
			// this has been drawn.
			if (MainCanvas.subState == 0) {
				graphics.drawImage(this.menuBackImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);
				this.menuReady = true;
				if (frameTick % 10 <= 5) {
					graphics.setColor(0xffffff);
					graphics.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120,
							300, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			if (MainCanvas.subState == 4) {
				graphics.drawImage(this.menuBackImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);
				// txtImage stacks 7 item labels vertically, and the row for cursor is cut out:
				// cursor 2 of a 210-pixel image starts at source y 60 with height 30. The arrow
				// image holds both arrows side by side; the left half goes left of the frame and
				// the right half right of it, each pushed out by frameTick % 4 pixels.
				graphics.drawImage(this.xkImage, 120, 290, Graphics.BOTTOM
						| Graphics.HCENTER);
				// 先居中,然后通过cursor计算出正确的偏移
				GameUtil.drawRegion(graphics, this.txtImage, 120
						- this.txtImage.getWidth() / 2, 273, 0, this.cursor
						* this.txtImage.getHeight() / 7, this.txtImage
						.getWidth(), this.txtImage.getHeight() / 7,
						Graphics.BOTTOM | Graphics.LEFT);

				// 左边的箭头
				GameUtil.drawRegion(graphics, this.arrowImage, 120
						- this.xkImage.getWidth()
						/ 2
						- frameTick % 4, 273, 0, 0, this.arrowImage.getWidth() / 2,
						this.arrowImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
				// 右边的箭头
				GameUtil.drawRegion(graphics, this.arrowImage, 120
						+ this.xkImage.getWidth()
						/ 2
						+ frameTick % 4, 273, this.arrowImage.getWidth() / 2, 0,
						this.arrowImage.getWidth() / 2, this.arrowImage
								.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

			}
			if (MainCanvas.subState == 1) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("\u5E2E\u52A9", 120, 10, Graphics.TOP
						| Graphics.HCENTER);
				graphics.drawString("\u8FD4\u56DE", 240, 298,
						Graphics.TOP | Graphics.RIGHT);// 右键返回
				if (this.helpLines != null) {
					if (this.helpPage < this.helpLines.length / this.linesPerPage) {
						for (int i = 0 + this.helpPage * this.linesPerPage; i < 0
								+ this.helpPage * this.linesPerPage
								+ this.linesPerPage; i++) {
							graphics.drawString(this.helpLines[i], 120, 32
									+ (i - this.helpPage * this.linesPerPage)
									* 22, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						for (int i = 0 + this.helpPage * this.linesPerPage; i < 0
								+ this.helpPage * this.linesPerPage
								+ this.helpLines.length % this.linesPerPage; i++) {
							graphics.drawString(this.helpLines[i], 120, 32
									+ (i - this.helpPage * this.linesPerPage)
									* 22, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
				// The paging label shows only for 12 or more lines, as worked out when help was
				// opened.
				if (this.helpHasNextPage) {
					graphics.setColor(0xffffff);
					graphics.drawString("\u7FFB\u9875", 0, 298, 0);
				}
			}
			// Same paging as help, driven by aboutPage and aboutHasNextPage.
			if (MainCanvas.subState == 2) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("\u5173\u4E8E", 120, 10, Graphics.TOP
						| Graphics.HCENTER);
				graphics.drawString("\u8FD4\u56DE", 240, 298,
						Graphics.TOP | Graphics.RIGHT);// 右键返回
				if (this.aboutLines != null) {
					if (this.aboutPage < this.aboutLines.length
							/ this.linesPerPage) {
						for (int i = 0 + this.aboutPage * this.linesPerPage; i < 0
								+ this.aboutPage * this.linesPerPage
								+ this.linesPerPage; i++) {
							graphics.drawString(this.aboutLines[i], 120, 32
									+ (i - this.aboutPage * this.linesPerPage)
									* 22, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						for (int i = 0 + this.aboutPage * this.linesPerPage; i < 0
								+ this.aboutPage * this.linesPerPage
								+ this.aboutLines.length % this.linesPerPage; i++) {
							graphics.drawString(this.aboutLines[i], 120, 32
									+ (i - this.aboutPage * this.linesPerPage)
									* 22, Graphics.TOP | Graphics.HCENTER);
						}
					}
				}
				if (this.aboutHasNextPage) {
					graphics.setColor(0xffffff);
					graphics.drawString("\u7FFB\u9875", 0, 298, 0);
				}

			}
			if (MainCanvas.subState == 3) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(0xffffff);
				graphics.drawString("\u8FD4\u56DE", 240, 298,
						Graphics.TOP | Graphics.RIGHT);// 右键返回
				// The music line is TextTables.hintLabels[0] followed by one of two suffixes
				// chosen by musicOn.
				if (this.musicOn) {
					graphics.drawString(TextTables.hintLabels[0] + "\u5F00",
							120, 60, Graphics.TOP | Graphics.HCENTER);
				} else {
					graphics.drawString(TextTables.hintLabels[0] + "\u5173",
							120, 60, Graphics.TOP | Graphics.HCENTER);
				}
				graphics.setColor(0xffffff);
				graphics.drawString("\u97F3\u91CF", 120, 138, Graphics.TOP
						| Graphics.HCENTER);
				graphics.drawRect(80, 160, 80, 20);
				graphics.setColor(0xff0000);
				// The clip trims the red fill to 78 * volumeLevel / 100 pixels, e.g. 39 pixels at
				// level 50.
				graphics.setClip(81, 161, 78 * this.volumeLevel / 100, 18);
				graphics.fillRect(81, 161, 78, 18);
			}
			if (MainCanvas.subState == 5) {
				this.drawCredits(graphics);
			}
			// The exit dialog covers the menu whatever the sub-state. Page 1 is a text prompt with
			// two coloured soft-key labels; page 2 draws j11Image centred vertically with its own
			// labels.
			if (this.exitDialogState > 0) {
				int option = this.exitDialogState - 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (option == 0) {
					graphics.setColor(0xffffff);
					graphics.drawString("\u786E\u5B9A\u9000\u51FA", 120, 149,
							Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(0xff0000);
					graphics.drawString("\u5426", 0, 298, 0);
					graphics.setColor(0x00ff00);
					graphics.drawString("\u662F", 220, 298, 0);
				}
				if (option == 1) {
					graphics.drawImage(this.j11Image, 120, 160 - this.j11Image.getHeight() / 2,
							Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(0x00ff00);
					graphics.drawString("\u786E\u5B9A", 0, 298, 0);
					graphics.setColor(0xff0000);
					graphics.drawString("\u9000\u51FA", 200, 298, 0);
				}
			}
			break;
		case 6:
			this.drawRoleList(graphics);
			break;
		case 8:
			this.drawStory(graphics);
			break;
		case 12:
			this.storyScene.paint(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks only whether each label is non-null, then draws a fixed key image: index 1 anchored
	 * bottom-left and index 0 anchored bottom-right (anchors 36 and 40). The label text and the
	 * center argument are never drawn.
	 */
	private static void drawSoftKeys(Graphics graphics, String left,
			String right, String center) {
		if (left != null) {
			graphics.drawImage(keyImages[1], 0, 320, 36);
		}
		if (right != null) {
			graphics.drawImage(keyImages[0], 240, 320, 40);
		}
	}

	/**
	 * Static version of the loading screen without the progress bar, callable without a MainCanvas
	 * instance.
	 */
	public static void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawString("\u52A0\u8F7D\u4E2D", 120, 285, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Role-select grid. Four emote slots sit at x 70 + (slot % 2) * 105 and y 85 + (slot / 2) *
	 * 90, so slot 3 is at (175, 175). The selected slot plays action 1 and the others action 0.
	 */
	private void drawMenu(Graphics graphics, int selected) {
		graphics.drawImage(this.storyBackImage, 0, 0, 0);

		for (int slot = 0; slot < 4; slot++) {
			if (this.emoteSpriteData[slot] != null) {
				if (selected == slot) {
					this.emoteSprites[slot].setAction(1);
				} else {
					this.emoteSprites[slot].setAction(0);
				}
				this.emoteSprites[slot].draw(graphics, 70 + slot % 2 * 105,
						85 + slot / 2 * 90);
				// Animation stops while the locked notice (subState 9) is open, but the grid is
				// still drawn behind it.
				if (MainCanvas.subState != 9) {
					this.emoteSprites[slot].update();
				}
			}
		}
		graphics.drawImage(this.wzSpriteImages[7], 120, 295, Graphics.BOTTOM
				| Graphics.HCENTER);
		// Three score rows for the selected slot, 30 pixels apart. Each row has a label from
		// haoImages and a number drawn with the digit image wzSpriteImages[9], so selected must be
		// below roleScores.length.
		for (int slot = 0; slot < 3; slot++) {
			graphics.drawImage(this.haoImages[slot], 100, 305
					- this.wzSpriteImages[7].getHeight() + slot * 30,
					Graphics.TOP | Graphics.HCENTER);
			GameUtil.drawNumber(graphics, new StringBuffer().append("")
					.append(this.roleScores[selected][slot]).toString(),
					this.wzSpriteImages[9], 160, 310
							- this.wzSpriteImages[7].getHeight() + slot
							* 30);
		}
		// The star marks the selected slot at the same grid position and animates only while
		// browsing (subState 0).
		if (this.starSprite != null) {
			this.starSprite.draw(graphics, 70 + selected % 2 * 105, 85
					+ selected / 2 * 90);
			if (MainCanvas.subState == 0) {
				this.starSprite.update();
			}
		}
		drawSoftKeys(graphics, "ok", "back", null);
	}

	/**
	 * Role-list background: the cost for role index at the top, then each of the three roles'
	 * portrait, frame, head and name stacked on headPositions, then the star. index must be 0 to 2
	 * for stageCosts and headPositions.
	 */
	private void drawHeadSelect(Graphics graphics, int index) {
		graphics.drawImage(this.txtBackImage, 0, 0, 0);
		graphics.drawImage(this.wzImages[10], 0, 0, 0);
		GameUtil.drawNumber(graphics, new StringBuffer().append("").append(
				this.stageCosts[index]).toString(), this.wzImages[9],
				this.wzImages[10].getWidth() + 5, 3);
		for (int j = 0; j < this.xnImages.length; j++) {
			graphics.drawImage(this.xnImages[j], this.headPositions[j][0],
					this.headPositions[j][1], Graphics.BOTTOM
							| Graphics.HCENTER);
			graphics.drawImage(this.headBackImage, this.headPositions[j][0],
					this.headPositions[j][1], Graphics.BOTTOM
							| Graphics.HCENTER);
			// Heads sit 36 pixels (46 - 10) above the portrait anchor. The star below uses the
			// same offset, so it lands on the selected head.
			graphics.drawImage(this.txImages[j], this.headPositions[j][0],
					this.headPositions[j][1] - (46 - 10), Graphics.BOTTOM
							| Graphics.HCENTER);
			graphics
					.drawImage(this.nameImages[j], this.headPositions[j][0],
							this.headPositions[j][1]
									- this.headBackImage.getHeight() + 13,
							Graphics.TOP | Graphics.HCENTER);
		}
		if (this.starSprite != null) {
			this.starSprite.draw(graphics, this.headPositions[index][0],
					this.headPositions[index][1] - (46 - 10));
			if (MainCanvas.subState == 0) {
				this.starSprite.update();
			}
		}
	}

	/**
	 * Paints state 8 (role select) for subStates 0 grid, 6 confirm dialog, 8 profile and 9 locked
	 * notice.
	 */
	private void drawStory(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		GameUtil.resetClip(graphics);
		if (MainCanvas.subState == 0) {
			this.drawMenu(graphics, this.cursor);
			// 花瓣
			this.drawPetalsB(graphics);
		}
		if (MainCanvas.subState == 6) {
			this.drawMenu(graphics, this.cursor);
			// 花瓣
			this.drawPetalsB(graphics);

			graphics.drawImage(this.wzSpriteImages[7], 120, 160,
					Graphics.VCENTER | Graphics.HCENTER);

			// Button bottoms: option 0 at y 152, and option 1 at y 168 plus the height of
			// wzSpriteImages[4].
			int optionPos[][] = { { 120, 152 },
					{ 120, 168 + this.wzSpriteImages[4].getHeight() } };

			// Both buttons are drawn plain first with their normal labels (images 2 and 3). The
			// selected one is then overdrawn with images 6 and 4 and its highlighted label, image
			// 0 or 1.
			for (int ox = 0; ox < 2; ox++) {
				graphics.drawImage(this.wzSpriteImages[5], optionPos[ox][0],
						optionPos[ox][1], Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(this.wzSpriteImages[ox + 2], optionPos[ox][0],
						optionPos[ox][1] - 6, Graphics.BOTTOM
								| Graphics.HCENTER);
			}

			graphics.drawImage(this.wzSpriteImages[6], optionPos[selection][0],
					optionPos[selection][1], Graphics.BOTTOM
							| Graphics.HCENTER);
			graphics.drawImage(this.wzSpriteImages[4], optionPos[selection][0],
					optionPos[selection][1], Graphics.BOTTOM
							| Graphics.HCENTER);
			graphics.drawImage(this.wzSpriteImages[selection],
					optionPos[selection][0], optionPos[selection][1] - 6,
					Graphics.BOTTOM | Graphics.HCENTER);

			drawSoftKeys(graphics, "\u786E\u8BA4", "\u8FD4\u56DE", null);
		}
		// Profile for a role-select slot. The portrait is anchored at y 320 for slot 3 and at 285
		// otherwise, and every line is shown, unlike the level-gated view in the role list.
		if (MainCanvas.subState == 8) {
			graphics.drawImage(this.infoBackImage, 0, 0, 0);
			if (this.cursor == 3) {
				graphics.drawImage(this.nImage, 50, 320, Graphics.BOTTOM
						| Graphics.HCENTER);
			} else {
				graphics.drawImage(this.nImage, 50, 285, Graphics.BOTTOM
						| Graphics.HCENTER);
			}
			graphics.drawImage(this.wzSpriteImages[8], 230, 40, Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawImage(this.txImage, 230, 5, Graphics.TOP
					| Graphics.RIGHT);
			graphics.setColor(0x662370);
			graphics.drawString(new StringBuffer()
					.append("\u59D3\u540D\uFF1A").append(
							TextTables.nameList[this.cursor]).toString(), 120,
					15, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(this.dialogLines[10], 240
					- this.wzSpriteImages[8].getWidth() / 2 + 5, 45,
					Graphics.TOP | Graphics.HCENTER);
			for (int i1 = 0; i1 < this.dialogLines.length - 1; i1++) {
				graphics.drawString(this.dialogLines[i1], 240
						- this.wzSpriteImages[8].getWidth() / 2 + 8, 75 + i1
						* 23, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.setColor(0x662370);
			graphics.drawString("\u8FD4\u56DE", 240, 320,
					Graphics.BOTTOM | Graphics.RIGHT);

		}
		// Locked notice over the frozen grid. Slot 3 gets a fixed three-line message and returns
		// early; other slots put nameList[cursor] in the middle line.
		if (MainCanvas.subState == 9) {
			this.drawMenu(graphics, this.cursor);
			graphics.drawImage(this.wzSpriteImages[7], 120, 160, 3);
			graphics.setColor(0x370e9e);
			if (this.cursor == 3) {
				graphics.drawString("\u524D\u4E09\u4F4D\u6311\u6218\u6A21\u5F0F", 120, 125,
						Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u5168\u90E8\u5F00\u542F\u540E", 120, 150,
						Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("\u6B64\u4EBA\u7269\u81EA\u52A8\u5F00\u542F", 120, 175,
						Graphics.TOP | Graphics.HCENTER);
				return;
			}
			graphics.drawString("\u9700\u8981\u901A\u8FC7", 120, 125,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(TextTables.nameList[this.cursor], 120, 150,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("\u6C42\u7231\u8003\u9A8C\u540E\u5F00\u542F", 120, 175,
					Graphics.TOP | Graphics.HCENTER);

		}
	}

	/**
	 * Paints state 6 (role list) for subStates 0 browsing, 6 confirm dialog and 8 profile.
	 */
	private void drawRoleList(Graphics graphics) {

		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		GameUtil.resetClip(graphics);

		if (MainCanvas.subState == 0) {
			this.drawHeadSelect(graphics, this.cursor);
			// Role 2's bubble is drawn through drawTransformedFrame with transform 2 instead of a
			// plain drawImage, at the same position table.
			if (this.cursor == 2) {
				GameUtil.drawTransformedFrame(graphics, this.talkImage, (byte) 2,
						this.talkPositions[this.cursor][0],
						this.talkPositions[this.cursor][1]);
			} else {
				graphics.drawImage(this.talkImage, this.talkPositions[this.cursor][0],
						this.talkPositions[this.cursor][1], 0);
			}
			// 文字超出对话框宽度时滚动显示
			if (TextTables.answerTexts[this.cursor].length() * 23 > this.talkImage
					.getWidth()) {
				// Text wider than the bubble (23 pixels per character) scrolls left 3 pixels per
				// frame and restarts at half the bubble width once textScroll passes text width
				// plus half the bubble. Example: 10 characters in a 100-pixel bubble scroll from
				// 50 until past 280, then restart at 50.
				this.textScroll += 3;
				if (this.textScroll > TextTables.answerTexts[this.cursor]
						.length()
						* 23 + this.talkImage.getWidth() / 2) {
					this.textScroll = this.talkImage.getWidth() / 2;
				}

				// The clip keeps the scrolling text 3 pixels inside each bubble edge. It is reset
				// right after drawing so the petals are not clipped.
				graphics.setClip(this.talkPositions[this.cursor][0] + 3,
						this.talkPositions[this.cursor][1],
						this.talkImage.getWidth() - 6, this.talkImage
								.getHeight());
				GameUtil.drawTextEffect(graphics,
						TextTables.answerTexts[this.cursor], this.talkPositions[this.cursor][0]
								+ this.talkImage.getWidth() - this.textScroll,
						this.talkPositions[this.cursor][1]
								+ this.talkImage.getHeight()
								- 7, 0xffb5de, 0x0,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {
				// Text that fits starts at the bubble's left edge and does not move.
				GameUtil.drawTextEffect(graphics,
						TextTables.answerTexts[this.cursor],
						this.talkPositions[this.cursor][0],
						this.talkPositions[this.cursor][1]
								+ this.talkImage.getHeight()
								- 7, 0xffb5de, 0x0,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			GameUtil.resetClip(graphics);
			this.drawPetalsA(graphics);
			drawSoftKeys(graphics, "\u786E\u8BA4", "\u8FD4\u56DE", null);
		}
		// Confirm dialog over the role list, laid out like the role-select one but using the
		// wzImages set.
		if (MainCanvas.subState == 6) {
			this.drawHeadSelect(graphics, this.cursor);

			this.drawPetalsA(graphics);

			graphics.drawImage(this.wzImages[7], 120, 160,
					Graphics.VCENTER | Graphics.HCENTER);

			int optionPos[][] = { { 120, 152 },
					{ 120, 168 + this.wzImages[4].getHeight() } };

			for (int ox = 0; ox < 2; ox++) {
				graphics.drawImage(this.wzImages[5], optionPos[ox][0],
						optionPos[ox][1], Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawImage(this.wzImages[ox + 2], optionPos[ox][0],
						optionPos[ox][1] - 6, Graphics.BOTTOM
								| Graphics.HCENTER);
			}

			graphics.drawImage(this.wzImages[6], optionPos[selection][0],
					optionPos[selection][1], Graphics.BOTTOM
							| Graphics.HCENTER);
			graphics.drawImage(this.wzImages[4], optionPos[selection][0],
					optionPos[selection][1], Graphics.BOTTOM
							| Graphics.HCENTER);
			graphics.drawImage(this.wzImages[selection], optionPos[selection][0],
					optionPos[selection][1] - 6, Graphics.BOTTOM
							| Graphics.HCENTER);

			drawSoftKeys(graphics, "\u786E\u8BA4", "\u8FD4\u56DE", null);

		}
		// Locked roles show the xnImages portrait and no header; unlocked roles show the nImages
		// portrait and entry 10.
		if (MainCanvas.subState == 8) {
			graphics.drawImage(this.infoImage, 0, 0, 0);
			if (this.roleUnlocked[this.cursor]) {
				graphics.drawImage(this.nImages[this.cursor], 50, 285,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				graphics.drawImage(this.xnImages[this.cursor], 50, 285,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			graphics.drawImage(this.wzImages[8], 230, 40, Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawImage(this.txImages[this.cursor], 230, 5, Graphics.TOP
					| Graphics.RIGHT);
			graphics.setColor(0x662370);
			graphics.drawString(new StringBuffer()
					.append("\u59D3\u540D\uFF1A").append(
							TextTables.nameList[this.cursor]).toString(), 120,
					15, Graphics.TOP | Graphics.HCENTER);
			if (this.roleUnlocked[this.cursor]) {
				graphics.drawString(this.dialogLines[10], 240
						- this.wzImages[8].getWidth() / 2 + 5, 45,
						Graphics.TOP | Graphics.HCENTER);
			}
			for (int i1 = 0; i1 < this.dialogLines.length - 1; i1++) {
				if (i1 < this.roleLevels[this.cursor]) {
					graphics.drawString(this.dialogLines[i1], 240
							- this.wzImages[8].getWidth() / 2 + 8,
							75 + i1 * 23, Graphics.TOP | Graphics.HCENTER);
				}
			}
			graphics.setColor(0x662370);
			graphics.drawString("\u8FD4\u56DE", 240, 320,
					Graphics.BOTTOM | Graphics.RIGHT);

		}
	}

	/**
	 * Falling petals, built on the first call from huaImage. Thirty actors start just above the
	 * top at random x, each with a random action and a sideways drift of -5 to 5; only actor 0
	 * gets a fall speed at first.
	 */
	private void drawPetalsA(Graphics graphics) {
		if (this.huaSpriteData == null) {
			this.huaSpriteData = new Sprite("/storymodo/hua.sprite",
					this.huaImage);

			this.huaSprites = new AnimatedActor[30];
			for (int i = 0; i < 30; i++) {
				int startX = Math
						.abs(GameUtil.randomInt(0, 240));
				this.huaSprites[i] = new AnimatedActor(this.huaSpriteData,
						0, startX, -10);
				this.huaSprites[i].setAction(Math.abs(GameUtil.randomInt(0,
						3)));
				this.huaSprites[i].spanX = GameUtil.randomInt(-5, 5);
				this.huaSprites[i].spanY = 0;
			}
			this.huaSprites[0].spanY = Math.abs(GameUtil.randomInt(1, 5));
		}
		for (int i = 0; i < 30; i++) {
			this.huaSprites[i].draw(graphics, 0, 0);
		}
		// frameTimer is rerolled from 0 to 16 each frame. On a roll above 15 the petal gets a new
		// drift and passes a fall speed of 1 to 5 to the next actor (29 wraps to 0), so petals
		// start falling one after another.
		for (int i = 0; i < 30; i++) {
			this.huaSprites[i].offsetX += this.huaSprites[i].spanX;
			this.huaSprites[i].offsetY += this.huaSprites[i].spanY;
			this.huaSprites[i].frameTimer = Math
					.abs(GameUtil.randomInt(0, 16));
			if (this.huaSprites[i].frameTimer > 15) {
				this.huaSprites[i].spanX = GameUtil.randomInt(-5, 5);
				this.huaSprites[i].frameTimer = 0;
				if (i < 29) {
					this.huaSprites[i + 1].spanY = Math
							.abs(GameUtil.randomInt(1, 5));
				} else if (i == 29) {
					this.huaSprites[0].spanY = Math
							.abs(GameUtil.randomInt(1, 5));
				}
			}
			// A petal below the bottom edge returns to y 0 at a new random x with fresh drift,
			// keeping its fall speed.
			if (this.huaSprites[i].offsetY > 320) {
				this.huaSprites[i].offsetY = 0;
				this.huaSprites[i].offsetX = Math.abs(GameUtil.randomInt(
						0, 240));
				this.huaSprites[i].spanX = GameUtil.randomInt(-5, 5);
				this.huaSprites[i].frameTimer = 0;
			}
			this.huaSprites[i].update();
		}
	}

	/**
	 * Same petal effect for the role-select screen, built from huaImageTmp. Both petal methods
	 * share huaSprites and huaSpriteData and build them only while huaSpriteData is null.
	 */
	private void drawPetalsB(Graphics graphics) {
		if (this.huaSpriteData == null) {
			this.huaSpriteData = new Sprite("/storymodo/hua.sprite",
					this.huaImageTmp);

			this.huaSprites = new AnimatedActor[30];
			for (int i = 0; i < 30; i++) {
				int startX = Math
						.abs(GameUtil.randomInt(0, 240));
				this.huaSprites[i] = new AnimatedActor(this.huaSpriteData,
						0, startX, -10);
				this.huaSprites[i].setAction(Math.abs(GameUtil.randomInt(0,
						3)));
				this.huaSprites[i].spanX = GameUtil.randomInt(-5, 5);
				this.huaSprites[i].spanY = 0;
			}
			this.huaSprites[0].spanY = Math.abs(GameUtil.randomInt(1, 5));
		}
		for (int i = 0; i < 30; i++) {
			this.huaSprites[i].draw(graphics, 0, 0);
		}
		for (int i = 0; i < 30; i++) {
			this.huaSprites[i].offsetX += this.huaSprites[i].spanX;
			this.huaSprites[i].offsetY += this.huaSprites[i].spanY;
			this.huaSprites[i].frameTimer = Math
					.abs(GameUtil.randomInt(0, 16));
			if (this.huaSprites[i].frameTimer > 15) {
				this.huaSprites[i].spanX = GameUtil.randomInt(-5, 5);
				this.huaSprites[i].frameTimer = 0;
				if (i < 29) {
					this.huaSprites[i + 1].spanY = Math
							.abs(GameUtil.randomInt(1, 5));
				} else if (i == 29) {
					this.huaSprites[0].spanY = Math
							.abs(GameUtil.randomInt(1, 5));
				}
			}
			if (this.huaSprites[i].offsetY > 320) {
				this.huaSprites[i].offsetY = 0;
				this.huaSprites[i].offsetX = Math.abs(GameUtil.randomInt(
						0, 240));
				this.huaSprites[i].spanX = GameUtil.randomInt(-5, 5);
				this.huaSprites[i].frameTimer = 0;
			}
			this.huaSprites[i].update();
		}
	}

	/**
	 * Scrolls introLines upward inside a window from y 40 to 280. Line i is drawn at 260 + i * 22
	 * - creditsOffset, and run raises creditsOffset by 2 per tick.
	 */
	private void drawCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.setClip(0, 40, 240, 240);
		for (int i = 0; i < this.introLines.length; i++) {
			// 含有字符Q的行高亮显示
			char[] chars = this.introLines[i].toCharArray();
			boolean highlight = false;
			for (int j = 0; j < chars.length; j++) {
				if (chars[j] == 'Q') {
					highlight = true;
					break;
				}
			}
			if (highlight) {
				GameUtil.drawTextEffect(g, this.introLines[i], 120, 260 + i
						* 22 - this.creditsOffset, 0xffb5de,
						0x0, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0xffffff);
				g.drawString(this.introLines[i], 120, 260 + i
						* 22 - this.creditsOffset,
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws the help text with the same paging as paint's help branch but leaves the background as
	 * it is.
	 */
	public final void drawHelpPage(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("\u5E2E\u52A9", 120, 10, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString("\u8FD4\u56DE", 240, 298,
				Graphics.TOP | Graphics.RIGHT);
		if (this.helpLines != null) {
			if (this.helpPage < this.helpLines.length / this.linesPerPage) {
				for (int i = 0 + this.helpPage * this.linesPerPage; i < 0
						+ this.helpPage * this.linesPerPage + this.linesPerPage; i++) {
					graphics.drawString(this.helpLines[i], 120, 32
							+ (i - this.helpPage * this.linesPerPage) * 22,
							Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				for (int i = 0 + this.helpPage * this.linesPerPage; i < 0
						+ this.helpPage * this.linesPerPage
						+ this.helpLines.length % this.linesPerPage; i++) {
					graphics.drawString(this.helpLines[i], 120, 32
							+ (i - this.helpPage * this.linesPerPage) * 22,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		if (this.helpHasNextPage) {
			graphics.setColor(0xffffff);
			graphics.drawString("\u7FFB\u9875", 0, 298, 0);
		}
	}

	/**
	 * Options text and volume bar as in paint's options branch, but resets the clip afterwards.
	 */
	public final void drawOptions(Graphics graphics) {
		graphics.setColor(0xffffff);
		if (this.musicOn) {
			graphics.drawString(TextTables.hintLabels[0] + "\u5F00", 120,
					60, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString(TextTables.hintLabels[0] + "\u5173", 120,
					60, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(0xffffff);
		graphics.drawString("\u97F3\u91CF", 120, 138, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawRect(80, 160, 80, 20);
		graphics.setColor(0xff0000);
		graphics.setClip(81, 161, 78 * this.volumeLevel / 100, 18);
		graphics.fillRect(81, 161, 78, 18);
		GameUtil.resetClip(graphics);
	}

	/**
	 * Drops the menu image references, including the static keyImages, and asks the collector to
	 * run before the next set loads.
	 */
	private void releaseMenuImages() {
		MainCanvas.keyImages = null;
		this.arrowImage = null;
		this.xkImage = null;
		this.txtImage = null;
		this.menuBackImage = null;
		this.j11Image = null;
		System.gc();
	}

	/**
	 * Drops the role-list images, position tables, and star and petal actors. Nulling
	 * starSpriteData lets loadRoleImages rebuild the star.
	 */
	private void releaseStoryImages() {
		keyImages = null;
		this.txtBackImage = null;
		this.txImages = null;
		this.headBackImage = null;
		this.nImages = null;
		this.xnImages = null;
		this.nameImages = null;
		this.wzImages = null;
		this.talkImage = null;
		this.infoImage = null;
		this.starImage = null;
		this.huaImage = null;
		this.headPositions = null;
		this.talkPositions = null;
		this.starSprite = null;
		this.starSpriteData = null;
		this.huaSprites = null;
		this.huaSpriteData = null;
		System.gc();
	}

	/**
	 * Drops the role-select images and emote actors.
	 */
	private void releaseLoadImages() {
		this.storyBackImage = null;
		this.wzSpriteImages = null;
		this.infoBackImage = null;
		this.nImage = null;
		this.txImage = null;
		this.biaoqingImages = null;
		this.haoImages = null;
		this.starImageTmp = null;
		this.huaImageTmp = null;
		this.emoteSprites = null;
		this.emoteSpriteData = null;
		System.gc();
	}

	/**
	 * Lets the game stage release its own resources first, then drops the in-game images and the
	 * stage.
	 */
	public final void releaseAll() {
		if (this.storyScene != null) {
			this.storyScene.release();
		}
		this.gameBackImages = null;
		this.shalouImages = null;
		this.tishiImages = null;
		this.talkerPortrait = null;
		this.textBoxBack = null;
		this.nameImage = null;
		this.roleFillImage = null;
		this.emoteImage = null;
		this.gameOverImage = null;
		this.endingImages = null;
		this.emoteSprite = null;
		this.emoteSpriteData2 = null;
		this.storyScene = null;
		System.gc();
	}

	/**
	 * Loader for state 11. It frees both role screens, creates a fresh GameStage, loads the shared
	 * game images and the images for role cursor, and enters state 12. Its 11 progress steps fill
	 * 132 of the 240 pixels.
	 */
	private void loadGameImages() {
		this.advanceProgress();
		this.releaseStoryImages();
		this.releaseLoadImages();
		this.advanceProgress();
		this.storyScene = null;
		this.storyScene = new GameStage(this);
		this.advanceProgress();

		this.gameBackImages = null;
		this.gameBackImages = new Image[13];
		int i = 0;
		while (i < this.gameBackImages.length) {
			if (this.gameBackImages[i] == null) {
				// Slot 11 of the background table holds the speech-bubble image rather than a
				// numbered background.
				if (i == 11) {
					this.gameBackImages[i] = GameUtil
							.loadImage("/storymodo/talk.png");
				} else {
					this.gameBackImages[i] = GameUtil
							.loadImage(new StringBuffer().append("/game/gameback")
									.append(i).append(".png").toString());
				}
			}
			i++;
		}
		this.advanceProgress();
		this.shalouImages = null;
		this.shalouImages = new Image[4];
		i = 0;
		while (i < this.shalouImages.length) {
			if (this.shalouImages[i] == null) {
				this.shalouImages[i] = GameUtil
						.loadImage(new StringBuffer().append("/game/shalou")
								.append(i).append(".png").toString());
			}
			i++;
		}
		this.advanceProgress();
		this.tishiImages = null;
		this.tishiImages = new Image[3];
		i = 0;
		while (i < this.tishiImages.length) {
			if (this.tishiImages[i] == null) {
				this.tishiImages[i] = GameUtil
						.loadImage(new StringBuffer()
								.append("/storymodo/tishi").append(i)
								.append(".png").toString());
			}
			i++;
		}
		this.advanceProgress();
		// Portrait, name and fill images are picked by cursor, the role chosen on the previous
		// screen.
		this.talkerPortrait = GameUtil.loadImage(new StringBuffer().append(
				"/storymodo/tx").append(this.cursor).append(".png")
				.toString());
		this.textBoxBack = GameUtil.loadImage("/storymodo/txtback.png");
		this.advanceProgress();
		this.nameImage = GameUtil.loadImage(new StringBuffer().append(
				"/storymodo/n").append(this.cursor).append(".png").toString());
		this.roleFillImage = GameUtil.loadImage(new StringBuffer().append(
				"/storymodo/xn").append(this.cursor).append(".png")
				.toString());
		this.advanceProgress();
		this.emoteImage = GameUtil.loadImage(new StringBuffer().append(
				"/bq/biaoqing").append(this.cursor).append(".png").toString());
		this.emoteSpriteData2 = null;
		this.emoteSpriteData2 = new Sprite(new StringBuffer()
				.append("/bq/biaoqing").append(this.cursor).append(".sprite")
				.toString(), this.emoteImage);
		// The emote actor starts on action 1, like the role-select emotes.
		this.emoteSprite = new AnimatedActor(this.emoteSpriteData2, 0, 0, 0);
		this.emoteSprite.setAction(1);

		this.advanceProgress();

		MainCanvas.keyImages = null;
		MainCanvas.keyImages = null;
		// The game screen loads four soft-key images, one more than the menu screens.
		MainCanvas.keyImages = new Image[4];
		i = 0;
		while (i < MainCanvas.keyImages.length) {
			if (MainCanvas.keyImages[i] == null) {
				MainCanvas.keyImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/key/key").append(i).append(".png")
						.toString());
			}
			i++;
		}

		this.advanceProgress();
		this.gameOverImage = GameUtil.loadImage("/game/gameover.png");
		this.endingImages = new Image[2];
		this.endingImages[0] = GameUtil.loadImage("/storymodo/wz4.png");
		this.endingImages[1] = GameUtil.loadImage("/storymodo/wz5.png");
		
		this.advanceProgress();

		this.setScreen(12);
	}

	/**
	 * Changes state and forces a synchronous paint first, so the new screen (often an empty
	 * loading bar) appears before the loop runs its loader. frameTick and loadProgress restart at
	 * 0, and some states reset cursor and subState.
	 */
	public final void setScreen(int screen) {
		screenState = screen;
		this.repaint();
		this.serviceRepaints();
		frameTick = 0;
		this.loadProgress = 0;
		switch (screen) {
		case 0:
			break;
		case 2:
			this.cursor = 0;
			this.menuReady = false;
			MainCanvas.subState = 0;
			this.repaint();
			this.serviceRepaints();
			// State 2 comes after the intro, so the intro scene is dropped.
			this.introScene = null;
			break;
		case 3:
			this.cursor = 0;
			// Returning to the menu through state 3 skips the title and opens the item strip
			// directly.
			MainCanvas.subState = 4;
			this.repaint();
			this.serviceRepaints();
			break;
		case 5:
		case 7:
			this.cursor = 0;
			MainCanvas.subState = 0;
			this.repaint();
			this.serviceRepaints();
			break;
		case 11:
			this.repaint();
			this.serviceRepaints();
			break;
		default:
			break;
		}
	}

	/**
	 * Moves to the next help page on the right soft key and wraps to page 0 after the last one,
	 * (length - 1) / 11; with 25 lines the pages run 0, 1, 2, 0.
	 */
	public final void updateHelpPage() {

		if (this.helpHasNextPage) {
			if (rightSoftPressed) {
				clearKeys();
				++this.helpPage;
				if (this.helpPage > (this.helpLines.length - 1)
						/ this.linesPerPage) {
					this.helpPage = 0;
				}
			}
		}
	}

	/**
	 * Toggles music with the right soft key or fire, and moves the volume in steps of 5 within 0
	 * to 100 with right and left. The playMusic call at the top applies the previous level, so a
	 * change takes effect on the next call.
	 */
	public final void updateOptions() {
		this.playMusic(1);
		if (rightSoftPressed || firePressed) {
			clearKeys();
			if (this.musicOn) {
				this.musicOn = false;
			} else {
				this.musicOn = true;
			}
		}
		if (rightPressed) {
			clearKeys();
			if (this.volumeLevel < 100) {
				this.volumeLevel += 5;
			} else {
				this.volumeLevel = 100;
			}
		}
		if (leftPressed) {
			clearKeys();
			if (this.volumeLevel >= 10) {
				this.volumeLevel -= 5;
			} else {
				this.volumeLevel = 0;
			}
		}
	}

	/**
	 * Starts help at page 0 and enables paging only for 12 or more lines, since (length - 1) / 11
	 * is 0 for up to 11 lines.
	 */
	public final void resetHelpPaging() {
		this.helpHasNextPage = false;
		this.helpPage = 0;
		if ((this.helpLines.length - 1) / this.linesPerPage > 0) {
			this.helpHasNextPage = true;
		} else {
			this.helpHasNextPage = false;
		}
	}

	/**
	 * Loader for state 5. It switches to menu music, frees the menu images, loads portraits,
	 * frames and labels for the three roles, builds the star actor and layout tables, then enters
	 * state 6.
	 */
	private void loadRoleImages() {
		this.playMusic(0);
		MainCanvas.titleLeft = false;
		this.advanceProgress();
		this.releaseMenuImages();
		this.advanceProgress();
		this.txtBackImage = GameUtil.loadImage("/storymodo/txtback.png");
		this.headBackImage = GameUtil.loadImage("/storymodo/headback.png");
		this.talkImage = GameUtil.loadImage("/storymodo/talk.png");
		this.advanceProgress();
		MainCanvas.keyImages = null;
		MainCanvas.keyImages = new Image[3];
		int i = 0;
		while (i < MainCanvas.keyImages.length) {
			if (MainCanvas.keyImages[i] == null) {
				MainCanvas.keyImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/key/key").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();
		this.txImages = null;
		this.txImages = new Image[3];
		i = 0;
		while (i < this.txImages.length) {
			if (this.txImages[i] == null) {
				this.txImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/storymodo/tx").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();
		this.nImages = null;
		this.nImages = new Image[3];
		i = 0;
		while (i < this.nImages.length) {
			if (this.nImages[i] == null) {
				this.nImages[i] = GameUtil.loadImage(new StringBuffer().append(
						"/storymodo/n").append(i).append(".png").toString());
			}
			i++;
		}
		this.advanceProgress();

		this.xnImages = null;
		this.xnImages = new Image[3];
		i = 0;
		while (i < this.xnImages.length) {
			if (this.xnImages[i] == null) {
				this.xnImages[i] = GameUtil
						.loadImage(new StringBuffer().append("/storymodo/xn")
								.append(i).append(".png").toString());
			}
			i++;
		}
		this.advanceProgress();

		this.nameImages = null;
		// Four name images are loaded, while drawHeadSelect reads only entries 0 to 2.
		this.nameImages = new Image[4];
		i = 0;
		while (i < this.nameImages.length) {
			if (this.nameImages[i] == null) {
				this.nameImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/storymodo/name").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();

		this.wzImages = null;
		this.wzImages = new Image[11];
		i = 0;
		while (i < this.wzImages.length) {
			if (this.wzImages[i] == null) {
				this.wzImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/storymodo/wz").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();

		this.infoImage = GameUtil.loadImage("/storymodo/info0.png");
		this.starImage = GameUtil.loadImage("/storymodo/star.png");
		this.huaImage = GameUtil.loadImage("/storymodo/hua.png");
		this.advanceProgress();

		// The star is rebuilt only while starSpriteData is null; releaseStoryImages clears it when
		// the menu is reloaded.
		if (this.starSpriteData == null) {
			this.starSpriteData = new Sprite("/storymodo/star.sprite",
					this.starImage);
			this.starSprite = new AnimatedActor(this.starSpriteData, 0, 0, 0);
		}

		this.advanceProgress();
		this.headPositions = null;
		// Portraits sit around the centre, spaced by the width of portrait 1 plus 5 pixels, with
		// different baselines (275, 260, 285).
		this.headPositions = new int[][] {
				{ 120 - this.xnImages[1].getWidth() - 5, 275 },
				{ 120, 260 },
				{ 120 + this.xnImages[1].getWidth() + 5, 285 } };

		this.talkPositions = null;
		this.talkPositions = new int[][] { { 25, 225 }, { 105, 215 },
				{ 100, 235 } };

		// Bubble scroll starts at half the bubble width, the same value it resets to.
		this.textScroll = this.talkImage.getWidth() / 2;
		this.advanceProgress();
		this.setScreen(6);
	}

	/**
	 * Loader for state 7. It frees the menu images, loads the grid background, four emote actors,
	 * score labels and slot 0's info images, then enters state 8 after 14 of 20 progress steps.
	 */
	private void loadRoleSelectImages() {
		this.playMusic(0);
		MainCanvas.titleLeft = false;
		this.advanceProgress();
		this.releaseMenuImages();

		this.advanceProgress();
		this.storyBackImage = GameUtil.loadImage("/storymodo/txtback.png");
		this.huaImageTmp = GameUtil.loadImage("/storymodo/hua.png");

		this.advanceProgress();
		this.nImage = GameUtil.loadImage("/storymodo/n0.png");
		this.advanceProgress();
		this.txImage = GameUtil.loadImage("/storymodo/tx0.png");
		this.advanceProgress();
		this.infoBackImage = GameUtil.loadImage("/storymodo/info0.png");
		this.starImageTmp = GameUtil.loadImage("/storymodo/star.png");

		// Clearing both star fields forces the star to be rebuilt from starImageTmp even if the
		// role list built it earlier.
		this.starSpriteData = null;
		this.starSprite = null;
		if (this.starSpriteData == null) {
			this.starSpriteData = new Sprite("/storymodo/star.sprite",
					this.starImageTmp);
			this.starSprite = new AnimatedActor(this.starSpriteData, 0, 0, 0);
		}

		this.advanceProgress();
		this.wzSpriteImages = null;
		this.wzSpriteImages = new Image[11];
		int i = 0;
		while (i < this.wzSpriteImages.length) {
			if (this.wzSpriteImages[i] == null) {
				this.wzSpriteImages[i] = GameUtil
						.loadImage(new StringBuffer().append("/storymodo/wz")
								.append(i).append(".png").toString());
			}
			i++;
		}
		this.advanceProgress();
		MainCanvas.keyImages = null;
		MainCanvas.keyImages = new Image[3];
		i = 0;
		while (i < MainCanvas.keyImages.length) {
			if (MainCanvas.keyImages[i] == null) {
				MainCanvas.keyImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/key/key").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();

		this.biaoqingImages = null;
		this.biaoqingImages = new Image[4];
		i = 0;
		while (i < this.biaoqingImages.length) {
			if (this.biaoqingImages[i] == null) {
				this.biaoqingImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/bq/biaoqing").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();

		this.emoteSprites = null;
		this.emoteSpriteData = null;
		// Each of the four slots gets its own sprite data and actor, starting on action 1.
		this.emoteSprites = new AnimatedActor[4];
		this.emoteSpriteData = new Sprite[4];
		i = 0;
		while (i < this.emoteSprites.length) {
			if (this.emoteSpriteData[i] == null) {
				this.emoteSpriteData[i] = new Sprite(new StringBuffer().append(
						"/bq/biaoqing").append(i).append(".sprite").toString(), this.biaoqingImages[i]);
				this.emoteSprites[i] = new AnimatedActor(this.emoteSpriteData[i], 0, 0, 0);
				this.emoteSprites[i].setAction(1);
			}
			i++;
		}
		this.advanceProgress();
		this.haoImages = null;
		this.haoImages = new Image[3];
		i = 0;
		while (i < this.haoImages.length) {
			if (this.haoImages[i] == null) {
				this.haoImages[i] = GameUtil
						.loadImage(new StringBuffer()
								.append("/tiaozhanmodo/hao").append(i)
								.append(".png").toString());
			}
			i++;
		}
		this.advanceProgress();
		this.advanceProgress();
		this.advanceProgress();
		this.advanceProgress();
		this.setScreen(8);
	}

	/**
	 * Input for role select (state 8): a 2x2 grid with a confirm dialog, profile view and locked
	 * notice.
	 */
	private void updateRoleSelect() {
		this.playMusic(0);
		if (MainCanvas.subState == 0) {
			if (leftPressed) {
				clearKeys();
				--this.cursor;
				if (this.cursor < 0) {
					this.cursor = TextTables.nameList.length - 1;
				}
			}
			if (rightPressed) {
				clearKeys();
				++this.cursor;
				if (this.cursor > TextTables.nameList.length - 1) {
					this.cursor = 0;
				}
			}
			// up
			if (upPressed) {
				clearKeys();
				// Up and down both jump between grid rows: slots 0 and 1 go to 2 and 3, and 2 and
				// 3 go back, e.g. 1 becomes 3.
				if (this.cursor < 2) {
					this.cursor += 2;
				} else {
					this.cursor -= 2;
				}
			}
			if (downPressed) {
				clearKeys();
				if (this.cursor < 2) {
					this.cursor += 2;
				} else {
					this.cursor -= 2;
				}
			}

			if (rightSoftPressed || firePressed) {
				clearKeys();

				// Slot 3 opens only when every role flag is set; the loop stops early by setting r
				// past the end.
				if (this.cursor == 3) {
					boolean allRolesUnlocked = true;
					for (int r = 0; r < this.roleUnlocked.length; ++r) {
						if (this.roleUnlocked[r] == false) {
							allRolesUnlocked = false;
							r = this.roleUnlocked.length;
						}
					}
					if (allRolesUnlocked) {
						MainCanvas.subState = 6;
					} else {
						MainCanvas.subState = 9;
					}
				} else {
					if (this.roleUnlocked[this.cursor]) {
						MainCanvas.subState = 6;
					} else {
						MainCanvas.subState = 9;
					}
				}

				this.selection = 0;
			}

			// cursor is set after setScreen(3) resets it, so the menu reopens on item 1, the item
			// that leads here.
			if (leftSoftPressed) {
				clearKeys();
				this.setScreen(3);
				this.selection = 0;
				this.cursor = 1;
			}
		}

		if (MainCanvas.subState == 6) {
			if (leftSoftPressed) {
				clearKeys();
				MainCanvas.subState = 0;
				this.selection = 0;
			}
			if (upPressed) {
				clearKeys();
				this.selection = this.selection == 0 ? 1 : 0;

			}
			if (downPressed) {
				clearKeys();
				this.selection = this.selection == 0 ? 1 : 0;
			}
			if (rightSoftPressed || firePressed) {
				clearKeys();
				if (this.selection == 0) {
					// Starting the game leaves cursor as the chosen role for loadGameImages;
					// playMusic(1) switches to track 1.
					this.setScreen(11);
					this.playMusic(1);
				} else {
					this.infoScroll = 0;
					MainCanvas.subState = 8;
					// The profile loads images for the slot under the cursor, replacing the slot 0
					// images the loader fetched.
					this.infoBackImage = GameUtil.loadImage(new StringBuffer()
							.append("/storymodo/info").append(this.cursor)
							.append(".png").toString());
					this.nImage = GameUtil.loadImage(new StringBuffer().append(
							"/storymodo/n").append(this.cursor).append(".png")
							.toString());
					this.txImage = GameUtil.loadImage(new StringBuffer()
							.append("/storymodo/tx").append(this.cursor)
							.append(".png").toString());
					// Slots 0 to 2 take profileOne to profileThree; any other slot takes
					// profileFour.
					if (this.cursor == 0) {
						this.dialogLines = TextTables.profileOne;
					} else if (this.cursor == 1) {
						this.dialogLines = TextTables.profileTwo;
					} else if (this.cursor == 2) {
						this.dialogLines = TextTables.profileThree;
					} else {
						this.dialogLines = TextTables.profileFour;
					}
				}

			}
		}
		if (MainCanvas.subState == 8) {
			if (leftSoftPressed) {
				clearKeys();
				MainCanvas.subState = 6;
				this.selection = 0;
			}
		}
		if (MainCanvas.subState == 9) {
			// The locked notice closes only with fire.
			if (firePressed) {
				clearKeys();
				MainCanvas.subState = 0;
				this.selection = 0;
			}
		}
	}

	/**
	 * Loader for state 3. It frees every other screen including the game stage, reloads the menu
	 * images and wrapped texts, enters state 4 and starts menu music.
	 */
	private void loadMainMenu() {
		MainCanvas.titleLeft = false;
		this.advanceProgress();

		this.releaseStoryImages();
		this.releaseLoadImages();

		this.releaseAll();

		this.advanceProgress();
		if (this.j11Image == null) {
			this.j11Image = GameUtil.loadImage("/j11.png");
		}
		if (this.menuBackImage == null) {
			this.menuBackImage = GameUtil.loadImage("/menu/menuBack.png");
		}
		this.advanceProgress();
		this.advanceProgress();
		this.advanceProgress();

		MainCanvas.keyImages = null;
		MainCanvas.keyImages = new Image[3];
		int i = 0;
		while (i < MainCanvas.keyImages.length) {
			if (MainCanvas.keyImages[i] == null) {
				MainCanvas.keyImages[i] = GameUtil.loadImage(new StringBuffer()
						.append("/key/key").append(i).append(".png")
						.toString());
			}
			i++;
		}
		this.advanceProgress();
		this.xkImage = GameUtil.loadImage("/menu/xk.png");
		this.advanceProgress();
		this.arrowImage = GameUtil.loadImage("/menu/arrow.png");
		this.txtImage = GameUtil.loadImage("/menu/txt.png");
		this.advanceProgress();
		this.advanceProgress();
		// The intro text is wrapped to 210 pixels and help and about to 220. The resulting line
		// counts set the scroll length and the paging.
		this.introLines = GameUtil
				.wrapText(
						"\u606D\u559C\u4F60\u6210\u4E3A\u4E86\u8FD9\u671F\u8282"
								+ "\u76EE\u7684\u7537\u5609\u5BBE\uFF0C\u4F60\u53EF\u4EE5"
								+ "\u4ECE\u8FD9\u671F\u8282\u76EE\u76843\u540D\u5973\u5B69"
								+ "\u4E2D\u4EFB\u9009\u4E00\u540D\u8FDB\u884C\u6C42\u7231"
								+ "\u3002\u4F60\u9700\u8981\u4E0D\u65AD\u7684\u5B8C\u6210"
								+ "\u5979\u4EEC\u7684\u82DB\u523B\u8003\u9A8C\uFF0C\u4F7F"
								+ "\u5979\u4EEC\u7684\u597D\u611F\u5EA6\u4E0D\u65AD\u589E"
								+ "\u52A0\uFF0C\u76F4\u81F3\u8FBE\u5230\u5979\u4EEC\u7684"
								+ "\u6EE1\u610F\u503C\uFF0C\u8FD9\u6837\u5979\u4EEC\u5C31"
								+ "\u4F1A\u5C06\u81EA\u5DF1\u7684\u8D44\u6599\u8054\u7CFB"
								+ "\u65B9\u5F0F\u7B49\u7EDF\u7EDF\u4EA4\u7ED9\u4F60,"
								+ "\n\uFF08\u4F1A\u6709QQ\u53F7\u7801\u5466\uFF09"
								+ "\n\u4F60\u4FBF\u6709\u673A\u4F1A\u5728\u8282\u76EE\u540E"
								+ "\u7684\u65E5\u5B50\u91CC\u4E0E\u5979\u4EEC\u8FDB\u884C"
								+ "\u4EA4\u5F80\u4E86\u5466\u3002", 210);
		this.advanceProgress();
		this.helpLines = GameUtil
				.wrapText(
						"5\u952E\u786E\u8BA4\uFF0C\u5DE6\u8F6F\u952E\u7CFB\u7EDF"
								+ "\u83DC\u5355\u3002\u6570\u5B57\u952E2\u30018\u30014\u3001"
								+ "6\u6216\u4E0A\u4E0B\u5DE6\u53F3\u5BFC\u822A\u952E\u5206"
								+ "\u522B\u4E3A\u5411\u4E0A\u3001\u4E0B\u3001\u5DE6\u3001"
								+ "\u53F3\u3002\u6CE8\u610F\u5173\u5361\u63D0\u793A\u3002", 220);
		this.advanceProgress();
		this.aboutLines = GameUtil
				.wrapText(
						"\u5F00\u53D1\u5546:"
								+ "\n\u793A\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4"
								+ "\n\u5BA2\u670D\u7535\u8BDD\uFF1A000-00000000"
								+ "\n\u5BA2\u670D\u90AE\u7BB1\uFF1Aservice@studio.example",
						220);
		this.advanceProgress();
		this.advanceProgress();
		this.setScreen(4);
		this.playMusic(0);
	}

	/**
	 * While paused, only 53 (KEY_NUM5), -5 or 20 resume play, and musicOn is restored from before
	 * the pause. Every other key is ignored and sets no flag.
	 */
	public final void keyPressed(int keyCode) {
		if (this.paused) {
			if (keyCode == 53 || keyCode == -5 || keyCode == 20) {
				this.paused = false;
				if (this.musicBeforePause) {
					this.musicOn = true;
					this.musicBeforePause = false;
				} else {
					this.musicOn = false;
				}
			}
			return;
		}
		// 48 to 57, 42 and 35 are the standard digit, star and pound codes. The negative codes and
		// 21 and 22 map the soft, fire and direction keys: -7, -11, -22 and 22 to the left soft
		// flag, and -6, -21 and 21 to the right.
		MainCanvas.anyKeyDown = true;
		switch (keyCode) {
		case -22:
		case -11:
		case -7:
		case 22:
			MainCanvas.leftSoftPressed = true;
			break;
		case -21:
		case -6:
		case 21:
			MainCanvas.rightSoftPressed = true;
			break;
		case -5:
		case 53:
			MainCanvas.firePressed = true;
			break;
		case -4:
		case 54:
			MainCanvas.rightPressed = true;
			break;
		case -3:
		case 52:
			MainCanvas.leftPressed = true;
			break;
		case -2:
		case 56:
			MainCanvas.downPressed = true;
			break;
		case -1:
		case 50:
			MainCanvas.upPressed = true;
			break;
		case 35:
			MainCanvas.hashPressed = true;
			break;
		case 42:
			MainCanvas.starPressed = true;
			break;
		case 48:
			MainCanvas.zeroPressed = true;
			break;
		case 49:
			MainCanvas.onePressed = true;
			break;
		case 51:
			MainCanvas.threePressed = true;
			break;
		case 55:
			MainCanvas.sevenPressed = true;
			break;
		case 57:
			MainCanvas.ninePressed = true;
			break;
		default:
			break;
		}

	}

	/**
	 * Clears the flag that keyPressed set for the same code, and clears anyKeyDown on every
	 * release.
	 */
	public final void keyReleased(int keyCode) {
		MainCanvas.anyKeyDown = false;
		switch (keyCode) {
		case -22:
		case -11:
		case -7:
		case 22:
			MainCanvas.leftSoftPressed = false;
			break;
		case -21:
		case -6:
		case 21:
			MainCanvas.rightSoftPressed = false;
			break;
		case -5:
		case 53:
			MainCanvas.firePressed = false;
			break;
		case -4:
		case 54:
			MainCanvas.rightPressed = false;
			break;
		case -3:
		case 52:
			MainCanvas.leftPressed = false;
			break;
		case -2:
		case 6:
		case 56:
			MainCanvas.downPressed = false;
			break;
		case -1:
		case 50:
			MainCanvas.upPressed = false;
			break;
		case 35:
			MainCanvas.hashPressed = false;
			break;
		case 42:
			MainCanvas.starPressed = false;
			break;
		case 48:
			MainCanvas.zeroPressed = false;
			break;
		case 49:
			MainCanvas.onePressed = false;
			break;
		case 51:
			MainCanvas.threePressed = false;
			break;
		case 55:
			MainCanvas.sevenPressed = false;
			break;
		case 57:
			MainCanvas.ninePressed = false;
			break;
		default:
			break;
		}

	}

	/**
	 * Handlers call this right after acting so that a held key triggers once. It clears every
	 * flag, including keys the action did not involve.
	 */
	public static void clearKeys() {
		rightSoftPressed = false;
		MainCanvas.leftSoftPressed = false;
		MainCanvas.firePressed = false;
		MainCanvas.upPressed = false;
		MainCanvas.downPressed = false;
		MainCanvas.leftPressed = false;
		MainCanvas.rightPressed = false;
		MainCanvas.starPressed = false;
		MainCanvas.hashPressed = false;

		MainCanvas.anyKeyDown = false;

		MainCanvas.zeroPressed = false;
		MainCanvas.onePressed = false;
		MainCanvas.threePressed = false;
		MainCanvas.sevenPressed = false;
		MainCanvas.ninePressed = false;

	}

	/**
	 * True unless one rectangle lies wholly past an edge of the other, so touching edges count as
	 * overlap. An own box at (0,0,10,10) overlaps another box at x 10 but not one at x 11.
	 */
	public static boolean rectOverlap(int ox, int oy, int ownWidth,
			int ownHeight, int otherX, int otherY, int otherWidth,
			int otherHeight) {
		return otherY + otherHeight < oy || otherY > oy + ownHeight
				|| otherX + otherWidth < ox || otherX > ox + ownWidth ? false
				: true;
	}

	/**
	 * Adds one step and paints synchronously, so the bar updates while a loader keeps the loop
	 * thread busy.
	 */
	private int advanceProgress() {
		this.loadProgress += 1;
		this.repaint();
		this.serviceRepaints();
		return this.loadProgress;
	}

	/**
	 * Called every tick by several screens. It re-applies the volume and returns at once when the
	 * requested track already plays; otherwise it replaces the single player with one for track 0
	 * (menu.mid), 1 (0.mid) or 2 (logo.mid). With musicOn false it stops and drops the player, so
	 * the next call with music on builds a new one.
	 */
	public final void playMusic(int musicType) {
		// The control is fetched again from the current player on each call, because the player
		// may have been replaced since.
		this.volumeControl = null;
		if (this.musicOn) {
			try {
				// 如果要关闭播放背景音乐
				if (musicType == 111) {
					if (MainCanvas.bgmPlayer != null) {
						if (MainCanvas.bgmPlayer.getState() == Player.STARTED) {
							MainCanvas.bgmPlayer.stop();
							MainCanvas.bgmPlayer.close();
						}
						if (MainCanvas.bgmPlayer.getState() == Player.REALIZED) {
							MainCanvas.bgmPlayer.deallocate();
						}
						MainCanvas.currentMusic = -1;
						return;
					}
				}
				// 判断播放器是否为空
				if (MainCanvas.bgmPlayer != null) {
					if (this.volumeControl == null) {
						this.volumeControl = (VolumeControl) ((Controllable) MainCanvas.bgmPlayer)
								.getControl("VolumeControl");
					}
					if (this.volumeControl != null) {
						this.volumeControl.setLevel(this.volumeLevel);
					}
				}

			} catch (Exception e) {
				GameUtil.log(new StringBuffer().append("播放初始化音乐出错").append(e)
						.toString());
				e.printStackTrace();
			}
			// 如果请求的音乐与正在播放的一样
			if (MainCanvas.currentMusic == musicType) {
				return;
			}
			try {
				// 重置播放器
				if (MainCanvas.bgmPlayer != null
						&& MainCanvas.currentMusic != -1) {
					if (MainCanvas.bgmPlayer.getState() == Player.STARTED) {
						MainCanvas.bgmPlayer.stop();
						MainCanvas.bgmPlayer.close();
					}
					if (MainCanvas.bgmPlayer.getState() == Player.REALIZED) {
						MainCanvas.bgmPlayer.deallocate();
						MainCanvas.bgmPlayer.close();
					}
				}
				// 类型音乐
				switch (musicType) {
				case 0:
					MainCanvas.bgmPlayer = Manager.createPlayer(this.getClass()
							.getResourceAsStream("/music/menu.mid"),
							"audio/midi");

					break;
				case 1:
					MainCanvas.bgmPlayer = Manager.createPlayer(this.getClass()
							.getResourceAsStream("/music/0.mid"), "audio/midi");

					break;
				case 2:
					MainCanvas.bgmPlayer = Manager.createPlayer(this.getClass()
							.getResourceAsStream("/logo.mid"), "audio/midi");
					break;

				default:
					break;
				}
				// 播放器不为空就播放
				if (MainCanvas.bgmPlayer != null) {
					MainCanvas.bgmPlayer.realize();
					MainCanvas.bgmPlayer.prefetch();
					// A loop count of -1 repeats the track without end.
					MainCanvas.bgmPlayer.setLoopCount(-1);
					MainCanvas.bgmPlayer.start();
				}
				// Recording the track makes later calls with the same number return early.
				MainCanvas.currentMusic = musicType;
			} catch (Exception ex) {
				GameUtil.log(new StringBuffer().append("播放加载音乐出错").append(ex)
						.toString());
				ex.printStackTrace();
				// On failure the track is forgotten, so the next call tries again.
				MainCanvas.currentMusic = -1;
			}
		} else {
			try {
				// Music off: the player is stopped and dropped, and currentMusic -1 makes the next
				// call with music on build a new one.
				if (MainCanvas.bgmPlayer != null) {
					if (MainCanvas.bgmPlayer.getState() == Player.STARTED) {
						MainCanvas.bgmPlayer.stop();
						MainCanvas.bgmPlayer.close();
					}
					if (MainCanvas.bgmPlayer.getState() == Player.REALIZED) {
						MainCanvas.bgmPlayer.deallocate();
					}
					MainCanvas.currentMusic = -1;
					MainCanvas.bgmPlayer = null;
				}
			} catch (Exception ex2) {
				GameUtil.log(new StringBuffer().append("关闭音乐出错").append(ex2)
						.toString());
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * Game loop. It yields, advances animTick every 100 ms, and runs at most one update every 50
	 * ms; a loader runs inside one tick and blocks the loop until it finishes. Exceptions from a
	 * tick are swallowed so the loop keeps running.
	 */
	public final void run() {
		long clock = 0L;
		long msCount = 0L;
		while (true) {
			Thread.yield();
			try {
				if (System.currentTimeMillis() - msCount >= 100L) {
					msCount = System.currentTimeMillis();
					this.animTick += 1;
					if (this.animTick > 999) {
						this.animTick = 0;
					}
				}
				// Ticks closer together than 50 ms skip both the update and the repaint.
				if (System.currentTimeMillis() - clock < 50L) {
					continue;
				}
				clock = System.currentTimeMillis();
				// screenState 2, 3, 5, 7 and 11 are loading states. Each runs its loader once on
				// this thread, and the loader ends by calling setScreen with the state it was
				// loading for. paint shows the progress bar while a loader runs.
				// While paused no screen runs; only the music is released (hideNotify cleared
				// musicOn).
				switch (this.paused ? -1 : screenState) {
				case -1:
					this.playMusic(111);
					break;
				// Intro timing in 50 ms ticks: phase 0 waits 11 ticks, and phase 1 waits for a
				// soft key that sets musicOn (right on, left off). Phases 2 to 6 wait 11, 21, 8, 8
				// and 21 ticks, and the end of phase 6 enters state 2.
				case 0:
					IntroScene intro = this.introScene;
					intro.timer++;
					switch (intro.phase) {
					case 0:
						if (intro.timer > 10) {
							intro.phase++;
							intro.timer = 0;
						}
						break;
					case 1:
						if (rightSoftPressed) {
							clearKeys();
							intro.canvas.musicOn = true;
							intro.phase++;
							intro.timer = 0;
						}
						if (leftSoftPressed) {
							clearKeys();
							intro.canvas.musicOn = false;
							intro.phase++;
							intro.timer = 0;
						}
						break;
					case 2:
						if (intro.timer > 10) {
							intro.phase++;
							intro.timer = 0;
						}
						break;
					case 3:
						if (intro.timer > 10 * 2) {
							intro.phase++;
							intro.timer = 0;
						}
						break;
					case 4:
						if (intro.timer > 7) {
							intro.phase++;
							intro.timer = 0;
						}
						break;
					case 5:
						if (intro.timer > 7) {
							intro.phase++;
							intro.timer = 0;
						}
						break;
					case 6:
						if (intro.timer > 10 * 2) {
							intro.phase++;
							intro.timer = 0;
							intro.canvas.setScreen(2);
						}
						break;
					default:
						break;
					}
					// Called every intro tick; once music is on it starts track 2, then returns
					// early on each later tick.
					this.playMusic(2);
					break;
				// Either soft key decides musicOn and moves on to the first menu load.
				case 1:
					if (rightSoftPressed) {
						clearKeys();
						this.musicOn = true;
						this.setScreen(2);
					}
					if (leftSoftPressed) {
						clearKeys();
						this.musicOn = false;
						this.setScreen(2);
					}
					break;
				// First menu load: the same steps as loadMainMenu but without freeing other
				// screens or starting music, and it also closes the exit dialog.
				case 2:
					this.introTicks = 0;
					this.exitDialogState = 0;
					MainCanvas.titleLeft = false;
					this.advanceProgress();
					if (this.j11Image == null) {
						this.j11Image = GameUtil.loadImage("/j11.png");
					}
					if (this.menuBackImage == null) {
						this.menuBackImage = GameUtil
								.loadImage("/menu/menuBack.png");
					}
					this.advanceProgress();
					this.advanceProgress();
					this.advanceProgress();
					MainCanvas.keyImages = null;
					MainCanvas.keyImages = new Image[3];
					int i = 0;
					while (i < MainCanvas.keyImages.length) {
						if (MainCanvas.keyImages[i] == null) {
							MainCanvas.keyImages[i] = GameUtil
									.loadImage(new StringBuffer()
											.append("/key/key").append(i)
											.append(".png").toString());
						}
						i++;
					}
					this.advanceProgress();
					this.xkImage = GameUtil.loadImage("/menu/xk.png");
					this.advanceProgress();
					this.arrowImage = GameUtil.loadImage("/menu/arrow.png");
					this.txtImage = GameUtil.loadImage("/menu/txt.png");
					this.advanceProgress();
					this.advanceProgress();
					this.introLines = GameUtil
							.wrapText(
									"\u606D\u559C\u4F60\u6210\u4E3A\u4E86\u8FD9\u671F"
											+ "\u8282\u76EE\u7684\u7537\u5609\u5BBE\uFF0C"
											+ "\u4F60\u53EF\u4EE5\u4ECE\u8FD9\u671F\u8282"
											+ "\u76EE\u76843\u540D\u5973\u5B69\u4E2D\u4EFB"
											+ "\u9009\u4E00\u540D\u8FDB\u884C\u6C42\u7231"
											+ "\u3002\u4F60\u9700\u8981\u4E0D\u65AD\u7684"
											+ "\u5B8C\u6210\u5979\u4EEC\u7684\u82DB\u523B"
											+ "\u8003\u9A8C\uFF0C\u4F7F\u5979\u4EEC\u7684"
											+ "\u597D\u611F\u5EA6\u4E0D\u65AD\u589E\u52A0"
											+ "\uFF0C\u76F4\u81F3\u8FBE\u5230\u5979\u4EEC"
											+ "\u7684\u6EE1\u610F\u503C\uFF0C\u8FD9\u6837"
											+ "\u5979\u4EEC\u5C31\u4F1A\u5C06\u81EA\u5DF1"
											+ "\u7684\u8D44\u6599\u8054\u7CFB\u65B9\u5F0F"
											+ "\u7B49\u7EDF\u7EDF\u4EA4\u7ED9\u4F60,"
											+ "\n\uFF08\u4F1A\u6709QQ\u53F7\u7801\u5466"
											+ "\uFF09\n\u4F60\u4FBF\u6709\u673A\u4F1A\u5728"
											+ "\u8282\u76EE\u540E\u7684\u65E5\u5B50\u91CC"
											+ "\u4E0E\u5979\u4EEC\u8FDB\u884C\u4EA4\u5F80"
											+ "\u4E86\u5466\u3002", 210);
					this.advanceProgress();
					this.helpLines = GameUtil
							.wrapText(
									"5\u952E\u786E\u8BA4\uFF0C\u5DE6\u8F6F\u952E\u7CFB"
											+ "\u7EDF\u83DC\u5355\u3002\u6570\u5B57\u952E"
											+ "2\u30018\u30014\u30016\u6216\u4E0A\u4E0B\u5DE6"
											+ "\u53F3\u5BFC\u822A\u952E\u5206\u522B\u4E3A"
											+ "\u5411\u4E0A\u3001\u4E0B\u3001\u5DE6\u3001"
											+ "\u53F3\u3002\u6CE8\u610F\u5173\u5361\u63D0"
											+ "\u793A\u3002", 220);
					this.advanceProgress();
					this.aboutLines = GameUtil
							.wrapText(
									"\u5F00\u53D1\u5546:"
											+ "\n\u793A\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4"
											+ "\n\u5BA2\u670D\u7535\u8BDD\uFF1A000-00000000"
											+ "\n\u5BA2\u670D\u90AE\u7BB1\uFF1Aservice@studio.example",
									220);
					this.advanceProgress();
					this.advanceProgress();
					this.advanceProgress();
					this.setScreen(4);
					break;
				case 3:
					this.loadMainMenu();
					break;
				case 4:
					this.playMusic(0);
					// The title waits for any key, but only after paint has drawn it (menuReady),
					// then opens the item strip at item 0.
					if (MainCanvas.subState == 0 && !MainCanvas.titleLeft
							&& MainCanvas.anyKeyDown && this.menuReady) {
						clearKeys();
						// titleLeft stays true until a loader resets it, so the title check above
						// cannot fire again for this menu visit.
						MainCanvas.titleLeft = true;
						this.cursor = 0;
						MainCanvas.subState = 4;
					}
					if (MainCanvas.subState == 4) {
						// Left and right cycle through TextTables.mainMenuItems with wrap-around.
						if (leftPressed) {
							clearKeys();
							--this.cursor;
							if (this.cursor < 0) {
								this.cursor = TextTables.mainMenuItems.length - 1;
							}
						}
						if (rightPressed) {
							clearKeys();
							++this.cursor;
							if (this.cursor > TextTables.mainMenuItems.length - 1) {
								this.cursor = 0;
							}
						}
						// The left soft key acts only inside the exit dialog: on page 1 it moves
						// to page 2, and on page 2 it ends the app.
						if (leftSoftPressed) {
							clearKeys();
							if (this.exitDialogState == 2) {
								try {
									this.app.destroyApp(false);
								} catch (Exception ex) {
								}
							}
							if (this.exitDialogState == 1) {
								this.exitDialogState = 2;
							}
						}
						if (firePressed || rightSoftPressed) {
							clearKeys();
							// Items: 0 scrolling intro text, 1 role select, 2 options, 3 a
							// platform request followed by ending the app, 4 help, 5 about, 6 the
							// exit dialog.
							switch (this.cursor) {
							case 0:
								// An offset of 0 puts the first line at y 260, near the bottom of
								// the window.
								this.creditsOffset = 0;
								this.helpHasNextPage = false;
								this.helpPage = 0;
								if ((this.introLines.length - 1)
										/ this.linesPerPage > 0) {
									this.helpHasNextPage = true;
								} else {
									this.helpHasNextPage = false;
								}
								MainCanvas.subState = 5;
								this.menuMode = 0;
								break;
							case 1:
								this.setScreen(7);
								this.menuMode = 1;
								break;
							case 2:
								MainCanvas.subState = 3;
								break;
							case 3:
								try {
									((MIDlet) this.app)
											.platformRequest("http://portal.example/go/more");
									this.app.destroyApp(false);
								} catch (Exception ex) {
								}
								break;
							case 4:
								this.resetHelpPaging();
								MainCanvas.subState = 1;
								break;
							case 5:
								this.aboutHasNextPage = false;
								if ((this.aboutLines.length - 1)
										/ this.linesPerPage > 0) {
									this.aboutHasNextPage = true;
									this.aboutPage = 0;
								} else {
									this.aboutHasNextPage = false;
									this.aboutPage = 0;
								}

								MainCanvas.subState = 2;
								break;
							// Fire on item 6 opens page 1 and closes it again. On page 2 it stops
							// the music if on, makes the platform request and ends the app.
							case 6:
								if (this.exitDialogState == 0) {
									this.exitDialogState = 1;
								} else if (this.exitDialogState == 1) {
									this.exitDialogState = 0;
								} else if (this.exitDialogState == 2) {
									try {
										if (this.musicOn) {
											MainCanvas.bgmPlayer.stop();
											MainCanvas.bgmPlayer.deallocate();
											MainCanvas.bgmPlayer.close();
										}
									} catch (Exception ex) {
									}
									try {
										((MIDlet) this.app)
												.platformRequest("http://portal.example/go/more");
										this.app.destroyApp(false);
									} catch (Exception ex) {
									}
								}
								break;
							default:
								break;
							}
						}
					}
					// Help and about move to the next page with the right soft key and return to
					// the item strip with the left.
					if (MainCanvas.subState == 1) {
						if (this.helpHasNextPage) {
							if (MainCanvas.rightSoftPressed) {
								clearKeys();
								++this.helpPage;
								if (this.helpPage > (this.helpLines.length - 1)
										/ this.linesPerPage) {
									this.helpPage = 0;
								}
							}
						}
						if (leftSoftPressed) {
							clearKeys();
							MainCanvas.subState = 4;
						}
					}
					if (MainCanvas.subState == 2) {
						if (this.aboutHasNextPage) {
							if (MainCanvas.rightSoftPressed) {
								clearKeys();
								++this.aboutPage;
								if (this.aboutPage > (this.aboutLines.length - 1)
										/ this.linesPerPage) {
									this.aboutPage = 0;
								}
							}
						}
						if (leftSoftPressed) {
							clearKeys();
							MainCanvas.subState = 4;
						}
					}
					// Options handled inline with the same rules as updateOptions, plus the left
					// soft key to return to the strip.
					if (MainCanvas.subState == 3) {
						this.playMusic(0);
						if (leftSoftPressed) {
							clearKeys();
							MainCanvas.subState = 4;
						}
						if (MainCanvas.rightSoftPressed || firePressed) {
							clearKeys();
							if (this.musicOn) {
								this.musicOn = false;
							} else {
								this.musicOn = true;
							}
						}
						if (rightPressed) {
							clearKeys();
							if (this.volumeLevel < 100) {
								this.volumeLevel += 5;
							} else {
								this.volumeLevel = 100;
							}
						}
						if (leftPressed) {
							clearKeys();
							if (this.volumeLevel >= 10) {
								this.volumeLevel -= 5;
							} else {
								this.volumeLevel = 0;
							}
						}
					}
					// Text scrolls 2 pixels per tick. Once the offset passes the text height plus
					// 100 (320 for 10 lines, about 8 seconds), the role-list loader starts.
					if (MainCanvas.subState == 5) {
						this.creditsOffset += 2;
						if (this.creditsOffset > this.introLines.length
								* 22 + 100) {
							this.setScreen(5);
						}
					}
					break;
				case 5:
					this.loadRoleImages();
					break;
				// Role-list input. The cursor covers one fewer entry than role select (0 to
				// nameList.length - 2), and each move restarts the bubble scroll.
				case 6:

					this.playMusic(0);
					if (MainCanvas.subState == 0) {
						if (leftPressed) {
							clearKeys();
							--this.cursor;
							this.textScroll = this.talkImage.getWidth() / 2;
							if (this.cursor < 0) {
								this.cursor = TextTables.nameList.length - 2;
							}
						}
						if (rightPressed) {
							clearKeys();
							++this.cursor;
							this.textScroll = this.talkImage.getWidth() / 2;
							if (this.cursor > TextTables.nameList.length - 2) {
								this.cursor = 0;
							}
						}

						if (rightSoftPressed || firePressed) {
							clearKeys();
							this.textScroll = this.talkImage.getWidth() / 2;
							MainCanvas.subState = 6;
							this.selection = 0;
						}

						// Back goes through state 3 with cursor left at 0, so the menu reopens on
						// item 0, the item that leads here.
						if (leftSoftPressed) {
							clearKeys();
							this.setScreen(3);
							this.selection = 0;

						}
					}

					if (MainCanvas.subState == 6) {
						if (leftSoftPressed) {
							clearKeys();
							MainCanvas.subState = 0;
							this.selection = 0;
						}
						if (upPressed) {
							clearKeys();
							this.selection = this.selection == 0 ? 1 : 0;

						}
						if (downPressed) {
							clearKeys();
							this.selection = this.selection == 0 ? 1 : 0;

						}
						if (rightSoftPressed || firePressed) {
							clearKeys();

							if (this.selection == 0) {
								this.setScreen(11);
								this.playMusic(1);
							} else {
								this.infoScroll = 0;
								MainCanvas.subState = 8;
								// Only the background is reloaded for the chosen role; its
								// portraits come from the arrays loaded for all three roles.
								this.infoImage = GameUtil.loadImage(new StringBuffer()
										.append("/storymodo/info").append(this.cursor)
										.append(".png").toString());

								if (this.cursor == 0) {
									this.dialogLines = TextTables.profileOne;
								} else if (this.cursor == 1) {
									this.dialogLines = TextTables.profileTwo;
								} else if (this.cursor == 2) {
									this.dialogLines = TextTables.profileThree;
								} else {
									this.dialogLines = TextTables.profileFour;
								}
							}
						}
					}

					if (MainCanvas.subState == 8) {
						if (leftSoftPressed) {
							clearKeys();
							MainCanvas.subState = 6;
							this.selection = 0;
						}
					}
					break;
				case 7:
					this.loadRoleSelectImages();
					break;
				case 8:
					this.updateRoleSelect();
					break;
				case 11:
					this.loadGameImages();
					break;
				// Play is driven by the stage's own update once its images are loaded.
				case 12:
					this.storyScene.update();
					break;
				default:
					break;
				}
				// This only requests a repaint; paint runs when the system services it.
				this.repaint();
				if (++frameTick > 999) {
					frameTick = 0;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Pausing records whether music was on, then turns musicOn off. The next playMusic call then
	 * releases the player. keyPressed restores the flag when play resumes. A second call while
	 * paused (pauseApp, then the phone hiding the canvas) keeps what the first one recorded.
	 */
	protected final void hideNotify() {
		if (this.musicOn) {
			this.musicBeforePause = true;
		} else if (!this.paused) {
			this.musicBeforePause = false;
		}
		this.paused = true;
		this.musicOn = false;
	}

	/**
	 * Writes, in order: the roleUnlocked count and flags; the roleScores row and column counts
	 * (columns taken from row 0) and the values row by row; the roleLevels count and values.
	 * Record 1 is overwritten when the store has records, otherwise a record is added; any
	 * exception is logged.
	 */
	public final void saveRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("xiaoguo", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(this.roleUnlocked.length);
			for (int i = 0; i < this.roleUnlocked.length; i++) {
				dos.writeBoolean(this.roleUnlocked[i]);
			}
			dos.writeInt(this.roleScores.length);
			dos.writeInt(this.roleScores[0].length);
			for (int i = 0; i < this.roleScores.length; i++) {
				for (int i1 = 0; i1 < this.roleScores[i].length; i1++) {
					dos.writeInt(this.roleScores[i][i1]);
				}
			}
			dos.writeInt(this.roleLevels.length);
			for (int i = 0; i < this.roleLevels.length; i++) {
				dos.writeInt(this.roleLevels[i]);
			}
			byte[] bytes = baos.toByteArray();
			// Record ids start at 1, so the first record added is the one overwritten later.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, bytes, 0, bytes.length);
			} else {
				rs.addRecord(bytes, 0, bytes.length);
			}
			dos.close();
			baos.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			GameUtil.log("Can't save Role RMS");
		}
	}

	/**
	 * Reads the layout saveRecords writes, in the same order, replacing each array with one of the
	 * stored size. With no record the defaults stay; an exception stops the read, leaves arrays
	 * already read with their new values, and is logged.
	 */
	private void loadRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore("xiaoguo", true);
			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				this.roleUnlocked = new boolean[dis.readInt()];
				for (int i = 0; i < this.roleUnlocked.length; i++) {
					this.roleUnlocked[i] = dis.readBoolean();
				}
				this.roleScores = new int[dis.readInt()][dis
						.readInt()];
				for (int i = 0; i < this.roleScores.length; i++) {
					for (int i1 = 0; i1 < this.roleScores[i].length; i1++) {
						this.roleScores[i][i1] = dis.readInt();
					}
				}
				this.roleLevels = new int[dis.readInt()];
				for (int i = 0; i < this.roleLevels.length; i++) {
					this.roleLevels[i] = dis.readInt();
				}
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			GameUtil.log("Can't load Role RMS");
		}
	}
}
