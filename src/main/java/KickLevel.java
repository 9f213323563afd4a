/*
 * Runs a timed-kick minigame: a ball rolls across the 240-pixel width, and pressing fire while it
 * overlaps a fixed strip at the centre launches it upward. load() must run before update() or
 * paint(), since both dereference its images. update() advances an integer phase on each call
 * while GameStage.pressed is set, and paint() picks images from the same phase. Phases 5, 6 and 7
 * end the level through a curtain handshake on game, then call release().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KickLevel {
    public GameStage game;
    // 任务描述
    private String hint = "本关提示:我想学习踢足球，你能教我吗？操作：等待时机按5键射门。";
    
    // 资源
    SlideTransition tipBox = null;	

    // 数据
    private int phase = 0;   
    int frameCounter = 0;
    Image fangshouImage = null;
    private Image[] frameImages = null;
    private Image ballImage = null;
    
    private Image[] flashImages = null;
    
    private int ballX = 0, ballY = 0;
    private int speed = 5;
    /**
     * direction 0 means the ball rolls right; kickOffset shifts frameImages[2] sideways in
     * paint().
     */
    private int direction = 0, kickOffset = 0;
    /**
     * One row per kick tick, 11 in all: column 0 moves ballX and column 1 is subtracted from
     * ballY, so positive values rise. Summed, the rows move the ball 27 pixels sideways and 102
     * up, taking ballY from 215 to 113.
     */
    private int[][] kickTable = { 
            { 15, 17 }, 
            { 10, 27 }, 
            { 14, 21 }, 
            { 10, 18 }, 
            { -6, 14 }, 
            { -8, 10 }, 
            { -8, 6 }, 
            { 0, -9 }, 
            { 0, 2 }, 
            { 0, -4 }, 
            { 0, 0 } 
    };
    private int kickStep = 0;
  
    public KickLevel(GameStage stage) {
        this.tipBox = new SlideTransition();
        this.game = stage;
        // game is assigned first because the level name is read from it.
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.frameCounter = 0;
    }
    
    // 游戏逻辑
    public final void update() {
        if (GameStage.pressed) {
            switch (phase) {
                // 移动球，移动过程中检测按键
                case 0:
                    // Rolling and key checks run only while shakeReady is false; phases 2 and 3
                    // set it true, and nothing in this class clears it.
                    if (!GameStage.shakeReady) {
                        if (direction == 0) {
                            ballX += speed;
                            // Reaching either edge without a kick loses through phase 7.
                            if (ballX > 240) {
                                phase = 7;
                            }
                        } else {
                            ballX -= speed;
                            if (ballX < 0) {
                                phase = 7;
                            }
                        }

                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            // The zone box is as wide as the ball, centred at x 120 and spanning y
                            // 190 to 240; the ball box is centred on (ballX, ballY). ballY stays
                            // 215 while rolling, so only the horizontal position changes between
                            // presses.
                            if (MainCanvas.rectOverlap(120 - ballImage.getWidth() / 2, 190, 
                                    ballImage.getWidth(), 50, 
                                    ballX - ballImage.getWidth() / 2, 
                                    ballY - ballImage.getHeight() / 2, 
                                    ballImage.getWidth(), ballImage.getHeight())) {
                                phase = 1;
                            } else {
                                phase = 3;
                            }
                        }

                    }
                    break;

                // 成功射门
                case 1:
                    // Arriving from phase 0, shakeReady is already false, so this moves on to
                    // phase 2 at once.
                    if (!GameStage.shakeReady) {
                        phase = 2;
                    }
                    break;

                case 2: // 踢球动画
                    GameStage.shakeReady = true;
                    // Offsets are added for direction 1, which rolled leftward, and subtracted
                    // otherwise, so the net 27-pixel drift goes back toward the side the ball came
                    // from.
                    if (direction == 1) {
                        ballX += kickTable[kickStep][0];
                        ballY -= kickTable[kickStep][1];
                        kickOffset = -10;
                    } else {
                        ballX -= kickTable[kickStep][0];
                        ballY -= kickTable[kickStep][1];
                        kickOffset = 10;
                    }

                    kickStep++;
                    // Checked right after the increment, so all 11 rows are applied and kickStep
                    // never indexes past the table.
                    if (kickStep == kickTable.length) {
                        phase = 5;
                        break;
                    }
                    break;

                // 射门失败执行动画
                case 3:
                    GameStage.shakeReady = true;
                    // A missed kick lets the ball roll on at the same speed; leaving the screen
                    // loses through phase 6.
                    if (direction == 0) {
                        ballX += speed;
                        if (ballX > 240) {
                            phase = 6;
                            break;
                        }
                    } else {
                        ballX -= speed;
                        if (ballX < 0) {
                            phase = 6;
                            break;
                        }
                    }
                    break;

                // 游戏胜利
                case 5:
                	// At tick 30 the curtain is started by raising curtainRunning and clearing
                	// curtainOpening; once curtainRunning has been cleared outside this class
                	// after tick 30, onWin runs and the images are released.
                	GameStage.transitioning = true;
                    frameCounter++;
                    if (frameCounter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }

                    if (!game.curtainRunning && frameCounter > 30) {
                        game.onWin();
                        release();
                    }

                    break;

                // 游戏失败（直接输掉）
                case 6:
                case 7:
                	GameStage.transitioning = true;
                    frameCounter++;
                    if (frameCounter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && frameCounter > 30) {
                        game.onLose();
                        release();
                    }
                    break;
                    
            }
        }
    }
    
    // 图像绘制
    public final void paint(Graphics g) {
        // Tiles frameImages[0] across the width; the +1 covers any remainder, e.g. a 50-pixel tile
        // gives 240/50+1 = 5 copies spanning 250 pixels.
        for (int i = 0; i < 240 / frameImages[0].getWidth() + 1; i++) {
            g.drawImage(frameImages[0], i * frameImages[0].getWidth(), 62, 0);
        }
        g.drawImage(frameImages[1], 120, 73, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(frameImages[2], 120 + kickOffset, 83, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ballImage, ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
        
        if (phase == 0 || phase == 7) {
            g.drawImage(frameImages[3], 120, 240, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage(frameImages[4], 120, 240, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        // 显示胜利效果
        if (phase == 5) {
            g.drawImage(flashImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }

        // 显示失败效果
        if (phase == 6 || phase == 7) {
            g.drawImage(flashImages[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    // 图像资源加载
    public final void load() {
        fangshouImage = GameUtil.loadImage("/game/fangshou.png");
        frameImages = new Image[5];
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = GameUtil.loadImage("/game/" + "2_5_" + i + ".png");
        }
        flashImages = new Image[2];
        flashImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        flashImages[1] = GameUtil.loadImage("/game/2_4_3.png");
        
        // Every difficulty resets speed: 8 pixels per tick for 0 to 2, 10 for 3 to 5, 15 for any
        // other value, while the ball image cycles through three files.
        speed = 8;
        switch (GameStage.difficulty) {
	        case 0:
	        	ballImage = GameUtil.loadImage("/game/2_5_q0.png");
	            break;
	        case 1:
	        	ballImage = GameUtil.loadImage("/game/2_5_q1.png");
	            break;
	        case 2:
	        	ballImage = GameUtil.loadImage("/game/2_5_q2.png");
	            break;

	        case 3:	
	        	speed = 10;
	        	ballImage = GameUtil.loadImage("/game/2_5_q0.png");
	            break;
	        case 4: 
	        	speed = 10;
	        	ballImage = GameUtil.loadImage("/game/2_5_q1.png");
	        	break;
	        case 5: 
	        	speed = 10;
	        	ballImage = GameUtil.loadImage("/game/2_5_q2.png");
	        	break;
	        default: 
	        	speed = 15;
	        	ballImage = GameUtil.loadImage("/game/2_5_q0.png");
	        	break;
	    }       
        // Direction 0 starts 10 pixels left of the screen and rolls right; any other value starts
        // 10 pixels past the right edge and rolls left.
        direction = GameUtil.randomInt(0, 1);
        if (direction == 0) {
            ballX = -10;
        } else {
            ballX = 250;
        }
        ballY = 215;	
    }
    
    // 图像释放
    public final void release() {
        // 图像
    	fangshouImage = null;
        frameImages = null;
        ballImage = null;
        flashImages = null;
        
        // 资源
        tipBox = null;

        System.gc();
    }
}
