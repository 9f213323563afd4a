/*
 * Runs a PIN round. load picks a random two- or three-digit answer by difficulty and places ten
 * selectable keys from the sprite's parts. update shows the answer for about 40 updates, then lets
 * the player move a cursor over the keys and confirm digits one at a time. Each confirmed key
 * plays its sprite action before its digit is compared with the answer; a mismatch leads to onLose
 * and a full match to onWin, both after a 30-frame curtain countdown. paint draws the keypad, the
 * answer or the typed digits, a blinking cursor and a result mark on the last chosen key.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 密码输入场景。
 * 玩家依次输入由随机数字组成的密码，完成挑战。
 */
public final class PinEntryScene {

	public GameStage game;

	private String hintText = "本关提示:信用卡密码弄错了，再多的钱也取不出来。操作：根据提示，上下左右选择数字，按5键确定输入。";

	SlideTransition helper = null;

	private int phase = 0;

	int frameCount = 0;

	Image inputImage = null;

	private Image[] images = null;

	private Image[] resultImages = null;

	private AnimatedActor sprite = null;

	private Sprite spriteData = null;

	private int[][] digitPositions = null;

	private int originX = 120;

	private int originY = 205;

	private int selected = 0;

	private int inputIndex = 0;

	/**
	 * Holds one typed digit per answer slot; -1 marks a slot not yet typed, and paint skips it.
	 */
	private int[] entered = null;

	private int[] answer = null;

	private int idleTicks = 0;

	boolean promptReady = false;

	public PinEntryScene(GameStage game) {
		this.helper = new SlideTransition();
		this.game = game;
		GameStage.levelName = this.game.getDialogText();
		GameStage.titleText = this.hintText;
		this.frameCount = 0;
	}

	public final void update() {
		if (!GameStage.pressed) {
			return;
		}
		switch (this.phase) {
		case 0:
			if (!GameStage.transitioning) {
				this.idleTicks++;
				// The answer stays visible until idleTicks passes 40, that is for 41
				// non-transitioning updates, before input is allowed.
				if (this.idleTicks > 40) {
					this.phase = 1;
					this.promptReady = true;
					this.idleTicks = 0;
				}
			}
			break;
		case 1:
			if (!GameStage.transitioning) {
				// Keys 0-8 form a 3x3 grid for digits 1-9, and key 9 (digit 0) sits below it. Up
				// from the top row wraps to 9 and up from 9 goes to 8. Down from 6-8 goes to 9,
				// and down from 9 wraps to 0.
				if (MainCanvas.upPressed) {
					MainCanvas.clearKeys();
					if (this.selected == 9) {
						this.selected = 8;
					} else if (this.selected > 2) {
						this.selected -= 3;
					} else {
						this.selected = 9;
					}
				}
				if (MainCanvas.downPressed) {
					MainCanvas.clearKeys();
					if (this.selected < 6) {
						this.selected += 3;
					} else if (this.selected < 9) {
						this.selected = 9;
					} else {
						this.selected = 0;
					}
				}
				// Left and right step through the ten keys in index order, wrapping between 0 and
				// 9.
				if (MainCanvas.leftPressed) {
					MainCanvas.clearKeys();
					this.selected--;
					if (this.selected<0) {
						this.selected=9;
					}
				}
				if (MainCanvas.rightPressed) {
					MainCanvas.clearKeys();
					this.selected++;
					if (this.selected>9) {
						this.selected=0;
					}
				}
				if (MainCanvas.firePressed) {
					MainCanvas.clearKeys();
					this.phase = 2;
					// Sprite actions 1-10 animate the ten keys; action 0 is the idle action and is
					// restored when the animation finishes.
					this.sprite.setAction(this.selected + 1);
				}
			}
			break;
		case 2:
			if (!GameStage.transitioning) {
				this.sprite.update();
				if (this.sprite.isAnimationFinished()) {
					this.sprite.setAction(0);
					this.phase = 1;
					// 将选中的位置换算成数字，第10个位置为0
					if (this.selected == 9) {
						this.entered[this.inputIndex] = 0;
					} else {
						this.entered[this.inputIndex] = this.selected + 1;
					}

					// 判断当前输入的数字是否正确，不对则失败
					if (this.entered[this.inputIndex] != this.answer[this.inputIndex]) {
						this.phase = 6;
						GameStage.transitioning = true;
						break;
					}

					// 密码全部输入正确则过关
					this.inputIndex++;
					if (this.inputIndex > this.entered.length - 1) {
						this.phase = 5;
						GameStage.transitioning = true;
					}
				}
			}
			break;
		case 5:
			GameStage.transitioning = true;
			this.frameCount++;
			if (this.frameCount == 30) {
				this.game.curtainRunning = true;
				this.game.curtainOpening = false;
			}
			if (!this.game.curtainRunning && this.frameCount > 30) {
				this.game.onWin();
				release();
			}

			break;
		case 6:
			GameStage.transitioning = true;
			this.frameCount++;
			if (this.frameCount == 30) {
				this.game.curtainRunning = true;
				this.game.curtainOpening = false;
			}
			if (!this.game.curtainRunning && this.frameCount > 30) {
				this.game.onLose();
				release();
			}
			break;
		}
		if (GameStage.shakeReady) {
			// Only switches to phase 6, so the lose countdown starts in the next update's switch.
			this.phase = 6;
		}
	}

	public final void paint(Graphics g) {

		this.sprite.draw(g, this.originX, this.originY);
		g.setColor(0);
		g.drawImage(this.images[1], this.digitPositions[this.selected][0],
				this.digitPositions[this.selected][1], 0);

		if (this.phase == 0) {
			if (!GameStage.pressed) {
				for (int i = 0; i < this.answer.length; i++) {
					if (this.answer[i] != -1) {
						GameUtil.drawText(g, "" + this.answer[i],
								this.images[2], 50 + i * 12, this.originY - 75);
					}
				}
			} else {
				// While pressed, the answer blinks, showing on 6 of every 10 ticks.
				if (this.game.tick % 10 < 6) {
					for (int i = 0; i < this.answer.length; i++) {
						if (this.answer[i] != -1) {
							GameUtil.drawText(g, "" + this.answer[i],
									this.images[2], 50 + i * 12,
									this.originY - 75);
						}
					}
				}
			}
		}

		if (this.phase != 0) {
			for (int i = 0; i < this.entered.length; i++) {
				if (this.entered[i] != -1) {
					GameUtil.drawText(g, "" + this.entered[i], this.images[2],
							50 + i * 12, this.originY - 75);
				}
			}

			// Underlines the next slot at x = 50 + inputIndex*12 (74 for slot 2). It stays lit
			// during transitions, otherwise shows on 5 of every 10 ticks, and disappears once
			// every slot is filled.
			if (this.inputIndex < this.answer.length
					&& (GameStage.transitioning || this.game.tick % 10 < 5)) {
				g.fillRect(50 + this.inputIndex * 12, this.originY - 57, 10, 3);
			}
		}
		// After the round ends, the last selected key is marked with resultImages[1] for a loss or
		// resultImages[0] for a win.
		if (this.phase == 6) {
			g.drawImage(this.resultImages[1],
					this.digitPositions[this.selected][0],
					this.digitPositions[this.selected][1], 0);
		}
		if (this.phase == 5) {
			g.drawImage(this.resultImages[0],
					this.digitPositions[this.selected][0],
					this.digitPositions[this.selected][1], 0);
		}
	}

	public final void load() {
		this.inputImage = GameUtil.loadImage("/game/shuru.png");
		this.images = null;
		this.images = new Image[3];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = GameUtil.loadImage("/game/1_9_" + i + ".png");
		}
		// The sprite is built only once, so a repeated load keeps the existing actor.
		if (this.spriteData == null) {
			this.spriteData = new Sprite("/game/1_9_0.sprite", this.images[0]);
			this.sprite = new AnimatedActor(this.spriteData, 0, 0, 0);
			this.sprite.setAction(0);
		}
		
		this.resultImages = new Image[2];
		this.resultImages[0] = GameUtil.loadImage("/game/1_7_4.png");
		this.resultImages[1] = GameUtil.loadImage("/game/1_7_3.png");

		// Key k sits at sprite part k+1 offset by the origin, with 8 added to x (40 for key 9) and
		// 9 added to y.
		int[][] points = new int[10][2];
		for (int i = 0; i < points.length; i++) {
			if (i == 9) {
				points[i][0] = this.sprite.sprite.getPartX(i + 1) + this.originX
						+ 40;
				points[i][1] = this.sprite.sprite.getPartY(i + 1) + this.originY
						+ 9;
			} else {
				points[i][0] = this.sprite.sprite.getPartX(i + 1) + this.originX
						+ 8;
				points[i][1] = this.sprite.sprite.getPartY(i + 1) + this.originY
						+ 9;
			}
		}
		this.digitPositions = points;

		this.answer = null;
		// Difficulty 0 asks for two digits; every other level asks for three.
		int numberTimes = 3;
		switch (GameStage.difficulty) {
		case 0:
			numberTimes = 2;
			break;
		case 1:
			numberTimes = 3;
			break;
		case 2:
			numberTimes = 3;
			break;
		case 3:
			numberTimes = 3;
			break;
		case 4:
			numberTimes = 3;
			break;
		case 5:
			numberTimes = 3;
			break;
		case 6:
			numberTimes = 3;
			break;
		default:
			numberTimes = 3;
			break;
		}

		this.answer = new int[numberTimes];
		this.entered = new int[numberTimes];

		for (int i = 0; i < this.answer.length; i++) {
			if (i == 0) {
				// The first digit's range starts at 1, while later digits' ranges start at 0.
				this.answer[i] = GameUtil.randomInt(1, 9);
			} else {
				this.answer[i] = GameUtil.randomInt(0, 9);
			}
			this.entered[i] = -1;
		}


	}

	/**
	 * 清理场景资源
	 */
	public final void release() {
		this.inputImage = null;
		this.images = null;
		this.resultImages=null;
		this.sprite = null;
		this.spriteData = null;
		this.helper = null;
		System.gc();
	}

}
