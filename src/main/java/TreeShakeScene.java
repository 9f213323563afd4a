/*
 * Runs a tree-shaking round. load places a difficulty-dependent number of fruits at random spots
 * in the tree. update turns each alternating left/right pair of presses into a random chance to
 * drop the next fruit in order. Fruits fall at a fixed speed until they land; once none is hanging
 * or falling, the effect sprite moves right and back left, hiding the fruits it passes, and the
 * round is won after a 30-frame curtain countdown. shakeReady sends the round into the lose
 * countdown instead. paint layers the background, the tree sprite, the fruits and the effect, with
 * the effect behind the others in phases 0 and 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 摇树场景。
 * 玩家交替按左右键摇晃树木，使树上的财宝掉落。
 */
public final class TreeShakeScene {

	public GameStage game;

	private String hintText = "本关提示:摇下来的钱就全是你的啦！操作：连续按左右键摇下树上所有的财宝。";

	SlideTransition helper = null;

	private int phase = 0;

	int frameCount = 0;

	Image shakeImage = null;

	private Image spriteImage = null;

	private Image[] images = null;

	private AnimatedActor sprite = null;

	private Sprite spriteData = null;

	private AnimatedActor effectSprite = null;

	/**
	 * Each row is {x, y, state, fall speed}. State 0 hangs in the tree, 1 is falling, 2 has landed
	 * and 3 is hidden.
	 */
	private int[][] fruits = null;

	/**
	 * Selects the frame of the four-frame fruit strip used for hanging fruits on difficulty 0. It
	 * advances once every 4 ticks and wraps from 3 to 0.
	 */
	private int frame = 1;

	private int offsetX = 0;

	private int fallenCount = 0;

	private boolean dropPending = false;

	private int effectX = 0;

	private int effectY = 0;

	/**
	 * Stores the last two shake directions, 0 for left and 1 for right, with -1 meaning none since
	 * the last drop roll.
	 */
	private int[] lastKeys = new int[2];

	public TreeShakeScene(GameStage game) {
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
			boolean allFalling = true;
			boolean allSettled = true;
			if (this.game.tick % 4 == 2) {
				this.frame++;
				if (this.frame > 3) {
					this.frame = 0;
				}
			}
			// With no key held, the tree returns to its middle frame and the hanging fruits stop
			// swaying.
			if (!MainCanvas.anyKeyDown) {
				this.sprite.setFrame(1);
				this.offsetX = 0;
			}
			if (MainCanvas.leftPressed) {
				MainCanvas.clearKeys();
				this.sprite.setFrame(0);
				this.offsetX = -5;
				this.lastKeys[0] = this.lastKeys[1];
				this.lastKeys[1] = 0;
			}
			if (MainCanvas.rightPressed) {
				MainCanvas.clearKeys();
				this.sprite.setFrame(2);
				this.offsetX = 5;
				this.lastKeys[0] = this.lastKeys[1];
				this.lastKeys[1] = 1;
			}
			// A roll happens only after a left followed by a right, or the reverse. Clearing both
			// slots means each roll needs two fresh presses: L then R rolls, and a further L alone
			// gives {-1, 0}, which does not roll.
			if (this.lastKeys[0] != this.lastKeys[1] && this.lastKeys[0] != -1
					&& this.lastKeys[1] != -1) {
				this.lastKeys[0] = -1;
				this.lastKeys[1] = -1;
				// 树的掉落概率
				int rand = GameUtil.randomInt(0, 20);
				// 根据难度判断是否要掉
				switch (GameStage.difficulty) {
				// Lower difficulties use a higher threshold on the same rand range, so drops
				// succeed more often. The threshold runs from rand < 17 at difficulty 0 down to
				// rand < 9 for any other difficulty.
				case 0:
					if (rand < 17) {
						this.dropPending = true;
					}
					break;
				case 1:
					if (rand < 15) {
						this.dropPending = true;
					}
					break;
				case 2:
					if (rand < 13) {
						this.dropPending = true;
					}
					break;
				case 3:
					if (rand < 11) {
						this.dropPending = true;
					}
					break;
				default:
					if (rand < 9) {
						this.dropPending = true;
					}
					break;

				}

			}

			if (this.dropPending && this.fallenCount < this.fruits.length) {
				// 按顺序掉落果实
				if (this.fruits[this.fallenCount][2] == 0) {
					this.fruits[this.fallenCount][2] = 1;
				}
				this.fallenCount++;
				this.dropPending = false;
			}

			for (int i = 0; i < this.fruits.length; i++) {
				// 下落中的果实向下移动，落到地面后停住
				if (this.fruits[i][2] == 1) {
					this.fruits[i][1] += this.fruits[i][3];
					// At speed 5, a fruit starting at y 100 passes 210 on its 23rd falling update
					// (y 215) and lands.
					if (this.fruits[i][1] > 210) {
						this.fruits[i][2] = 2;
					}
				}
				if (this.fruits[i][2] == 0) {
					allFalling = false;
				}
				if (this.fruits[i][2] == 1 || this.fruits[i][2] == 0) {
					allSettled = false;
				}
			}
			// allFalling means no fruit is still hanging and only sets transitioning. allSettled
			// also requires that no fruit is mid-fall, and it starts the effect phase.
			if (allFalling) {
				GameStage.transitioning = true;
			}

			if (allSettled) {
				this.phase = 1;
				this.sprite.setAction(19);
				this.sprite.setFrame(0);
				GameStage.transitioning = true;
			}
			break;

		case 1:
			this.frame = 1;
			this.effectSprite.update();
			// effectX starts at 120 from load, so at 5 per update it passes 170 after 11 updates and
			// phase 2 begins.
			this.effectX += 5;
			if (this.effectX > 170) {
				this.phase = 2;
				this.effectSprite.setAction(20);
				// effectY grows once, from 215 to 220, for the return pass.
				this.effectY += 5;
			}
			break;

		case 2:
			this.effectSprite.update();
			this.effectX -= 5;
			for (int i = 0; i < this.fruits.length; i++) {
				// Column 0 holds the fruit's x position and is compared here with effectX, the
				// effect's first draw coordinate; a landed fruit whose x is greater than effectX is
				// hidden.
				if (this.fruits[i][0] > this.effectX) {
					this.fruits[i][2] = 3;
				}
			}
			// effectX falls by 5 each update from above 170, so it drops below 60 after about 23
			// updates, and then the round is won.
			if (this.effectX < 60) {
				this.phase = 5;
			}
			break;

		case 5:
			GameStage.transitioning = true;
			this.frameCount++;
			// Flags are set once, exactly on frame 30; win fires only after curtainRunning has been cleared
			// elsewhere, so it waits on whatever clears it.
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
			endRound();
			break;

		}

		if (GameStage.shakeReady) {
			endRound();
		}
	}

	public final void paint(Graphics g) {
		g.drawImage(this.images[0], 8, 240, Graphics.LEFT | Graphics.BOTTOM);
		// In phases 2 and later, the effect is drawn last, over the tree and fruits. In phases 0
		// and 1, it is drawn first, behind them.
		if (this.phase != 0 && this.phase != 1) {
			this.sprite.draw(g, 120, 215);

			// On difficulty 0, the fruit image is a strip of four equal frames. Fallen fruits use
			// frame 1 and hanging fruits use the current frame; for example, an 80 px strip at
			// frame 2 gives a 20 px slice starting at x 40. On every difficulty, hanging fruits
			// shift by offsetX to sway with the tree.
			if (GameStage.difficulty == 0) {
				for (int i = 0; i < this.fruits.length; i++) {
					if (this.fruits[i][2] != 3) {
						if (this.fruits[i][2] == 1 || this.fruits[i][2] == 2) {
							GameUtil.drawRegion(g, this.images[1],
									this.fruits[i][0], this.fruits[i][1],
									1 * this.images[1].getWidth() / 4, 0,
									this.images[1].getWidth() / 4,
									this.images[1].getHeight(),
									Graphics.LEFT | Graphics.BOTTOM);
						} else {
							GameUtil.drawRegion(g, this.images[1],
									this.fruits[i][0] + this.offsetX,
									this.fruits[i][1], this.frame
											* this.images[1].getWidth() / 4, 0,
									this.images[1].getWidth() / 4,
									this.images[1].getHeight(),
									Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
			} else {
				for (int i = 0; i < this.fruits.length; i++) {
					if (this.fruits[i][2] != 3) {
						if (this.fruits[i][2] == 1 || this.fruits[i][2] == 2) {
							g
									.drawImage(this.images[1],
											this.fruits[i][0],
											this.fruits[i][1], Graphics.LEFT
													| Graphics.BOTTOM);
						} else {
							g.drawImage(this.images[1], this.fruits[i][0]
									+ this.offsetX, this.fruits[i][1],
									Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
			}
			if (this.phase == 1 || this.phase == 2 || this.phase == 5) {
				this.effectSprite.draw(g, this.effectX, this.effectY);
			}
		} else {

			if (this.phase == 1 || this.phase == 2 || this.phase == 5) {
				this.effectSprite.draw(g, this.effectX, this.effectY);
			}
			this.sprite.draw(g, 120, 215);

			if (GameStage.difficulty == 0) {
				for (int i = 0; i < this.fruits.length; i++) {
					if (this.fruits[i][2] != 3) {
						if (this.fruits[i][2] == 1 || this.fruits[i][2] == 2) {
							GameUtil.drawRegion(g, this.images[1],
									this.fruits[i][0], this.fruits[i][1],
									1 * this.images[1].getWidth() / 4, 0,
									this.images[1].getWidth() / 4,
									this.images[1].getHeight(),
									Graphics.LEFT | Graphics.BOTTOM);
						} else {
							GameUtil.drawRegion(g, this.images[1],
									this.fruits[i][0] + this.offsetX,
									this.fruits[i][1], this.frame
											* this.images[1].getWidth() / 4, 0,
									this.images[1].getWidth() / 4,
									this.images[1].getHeight(),
									Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
			} else {
				for (int i = 0; i < this.fruits.length; i++) {
					if (this.fruits[i][2] != 3) {
						if (this.fruits[i][2] == 1 || this.fruits[i][2] == 2) {
							g
									.drawImage(this.images[1],
											this.fruits[i][0],
											this.fruits[i][1], Graphics.LEFT
													| Graphics.BOTTOM);
						} else {
							g.drawImage(this.images[1], this.fruits[i][0]
									+ this.offsetX, this.fruits[i][1],
									Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
			}
		}

	}

	public final void load() {
		this.shakeImage = GameUtil.loadImage("/game/yaoshu.png");
		this.spriteImage = GameUtil.loadImage("/game/0_0.png");
		// Both actors share one Sprite and are created only once. The tree starts on action 17,
		// frame 1, and the effect starts on action 16.
		if (this.spriteData == null) {
			this.spriteData = new Sprite("/game/0_0.sprite", this.spriteImage);
			this.sprite = new AnimatedActor(this.spriteData, 0, 0, 0);
			this.sprite.setAction(17);
			this.sprite.setFrame(1);

			this.effectSprite = new AnimatedActor(this.spriteData, 0, 0, 0);
			this.effectSprite.setAction(16);
		}

		this.images = null;
		int count = 0;
		this.images = new Image[2];
		this.images[0] = GameUtil.loadImage("/game/1_8_0.png");

		// Difficulties 0-5 give 5, 6, 7, 5, 6 and 7 fruits, and any other value gives 7. Only
		// difficulty 0 loads the image that paint slices as a four-frame strip.
		switch (GameStage.difficulty) {
		case 0:
			this.images[1] = GameUtil.loadImage("/game/1_3_j1.png");
			count = 5;
			break;
		case 1:
			this.images[1] = GameUtil.loadImage("/game/1_8_1.png");
			count = 6;
			break;
		case 2:
			this.images[1] = GameUtil.loadImage("/game/1_8_2.png");
			count = 7;
			break;
		case 3:
			this.images[1] = GameUtil.loadImage("/game/1_8_1.png");
			count = 5;
			break;
		case 4:
			this.images[1] = GameUtil.loadImage("/game/1_8_2.png");
			count = 6;
			break;
		case 5:
			this.images[1] = GameUtil.loadImage("/game/1_8_1.png");
			count = 7;
			break;
		default:
			this.images[1] = GameUtil.loadImage("/game/1_8_2.png");
			count = 7;
			break;
		}
		this.fruits = new int[count][4];
		// Fruits start hanging (state 0), with x from randomInt(90, 140) and y from randomInt(100,
		// 130), and once dropped they fall 5 px per update.
		for (int i = 0; i < this.fruits.length; i++) {
			this.fruits[i][0] = GameUtil.randomInt(90, 140);
			this.fruits[i][1] = GameUtil.randomInt(100, 130);
			this.fruits[i][2] = 0;
			this.fruits[i][3] = 5;
		}

		// The effect starts at the tree's draw point (120, 215). lastKeys is reset so that no
		// earlier direction counts toward a roll.
		this.effectX = 120;
		this.effectY = 215;
		this.lastKeys = new int[] { -1, -1 };
	}

	public final void release() {
		this.shakeImage = null;
		this.spriteImage = null;
		this.images = null;
		this.sprite = null;
		this.spriteData = null;
		this.effectSprite = null;
		this.helper = null;
		System.gc();
	}

	/**
	 * 失败结束：延时后通知游戏并释放资源
	 */
	private void endRound() {
		// Follows the phase 5 countdown with the same frameCount, but ends in onLose instead of
		// onWin.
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

	}

}
