/*
 * Runs a comfort round in which repeated fire presses count toward a win. load sets a starting cry
 * count and a press period by difficulty. update counts presses and, once the cry count reaches
 * seven, starts a 30-frame countdown that sets the game's curtain flags and then calls onWin. The
 * GameStage.shakeReady flag instead drives the same countdown toward onLose through finish. load
 * must run before update, because cryPeriod starts at 0 and is used as a modulus.
 */
import javax.microedition.lcdui.Image;

/**
 * 按键关场景。
 * 玩家连续按5键，哄哭泣的她。
 */
public final class ComfortScene {

	public GameStage game;

	private String hintText = "本关提示:我坐在宝马里哭，你会好好哄我吗？操作：连续按5键，哄哄她。";

	SlideTransition helper = null;

	int phase = 0;

	int frameCount = 0;

	Image xiImage = null;

	Image[] images = null;

	int bounce = 0;

	int cryCount = 0;

	private int cryPeriod = 0;

	private int keyPresses = 0;

	public ComfortScene(GameStage game) {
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
			if (!GameStage.transitioning && MainCanvas.firePressed) {
				MainCanvas.clearKeys();
				this.bounce = this.bounce == 0 ? 1 : 0;
				this.keyPresses++;
				// Every fourth press (keyPresses 3, 7, 11, ...) raises cryCount. From difficulty
				// 0's start of 4, reaching 7 takes 11 presses; from a start of 0 it takes 27.
				if (this.keyPresses % this.cryPeriod == this.cryPeriod - 1) {
					this.cryCount++;
					if (this.cryCount == 7) {
						this.phase = 5;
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
			finish();
			break;
		}

		if (GameStage.shakeReady) {
			finish();
		}
	}

	public final void load() {
		this.xiImage = GameUtil.loadImage("/game/xi.png");
		this.images = new Image[5];
		for (int i = 0; i < this.images.length; i++) {
			this.images[i] = GameUtil.loadImage("/game/1_10_" + i + ".png");
		}

		switch (GameStage.difficulty) {
		case 0:
			this.cryCount = 4;
			this.cryPeriod = 4;
			break;
		case 1:
			this.cryCount = 2;
			this.cryPeriod = 4;
			break;
		case 2:
			this.cryCount = 0;
			this.cryPeriod = 4;
			break;
		case 3:
			this.cryCount = 4;
			this.cryPeriod = 4;
			break;
		case 4:
			this.cryCount = 2;
			this.cryPeriod = 4;
			break;
		default:
			this.cryCount = 0;
			this.cryPeriod = 4;
			break;
		}

	}

	/**
	 * 清理场景资源
	 */
	public final void release() {
		this.xiImage = null;
		this.images = null;
		this.helper = null;
		System.gc();
	}

	/**
	 * 失败结束：延时后通知游戏并释放资源
	 */
	private void finish() {
		// Shares frameCount with the win countdown. It sets the curtain flags at frame 30, and
		// onLose runs only once curtainRunning is false again after that frame.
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
