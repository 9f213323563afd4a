/*
 * Runs a swimming minigame driven by an integer phase: the swimmer glides in to x 40, then each
 * stroke needs a down press followed by an up press, after which the swimmer advances for a fixed
 * number of ticks before another stroke is needed. Passing x 175 wins. load() must run before
 * update(), since it builds the two AnimatedActor objects that update() calls into. Whenever
 * GameStage.shakeReady is set, update() forces phase 6, the losing curtain sequence.
 */
import javax.microedition.lcdui.Image;

public final class SwimLevel {
    public GameStage game;
    // 任务描述
    private String hint = "本关提示:我最爱游泳，你游的好不好，比我快吗？操作：依次按上下键，控制人物游到终点。";
    
    // 资源
    SlideTransition tipBox = null;	
    
    // 数据
    int phase = 0;   
    int frameCounter = 0;
    
    Image swimImage = null; 
    Image[] frameImages = null;
    
    private Image playerImage = null;
    AnimatedActor playerSprite = null;
    private Sprite playerSheet = null;
    
    AnimatedActor effectSprite = null;
    private Sprite effectSheet = null;
    
    int playerX = 0, playerY = 0;
    boolean showHand = false;
    
    private int moveSpeed = 5;
    private int stepCount = 0, stepLimit = 0;
    
    public SwimLevel(GameStage stage) {
        this.tipBox = new SlideTransition();
        this.game = stage;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.frameCounter = 0;
    }

    // 游戏逻辑
    public final void update() {
        
        if (GameStage.pressed) {
            // 检测按键
            switch (phase) {
                case 0:
                    if (!GameStage.shakeReady) {
                        // The easing steps land exactly on 40: 0 to 21 by 3, 21 to 31 by 2, then 1
                        // per tick. The phase change tests equality, so steps that skipped 40
                        // would leave the swimmer in phase 0.
                        if (playerX < 20) {
                            playerX += 3;
                        } else if (playerX < 30) {
                            playerX += 2;
                        } else {
                            playerX++;
                        }
                        if (playerX == 40) {
                            phase = 1;
                            effectSprite.setAction(2);
                            showHand = true;
                        }
                        
                    }

                    break;

                case 1:
                    if (!GameStage.shakeReady) {
                        // Phases 1 and 2 form one stroke: only down is checked here, and only up
                        // in phase 2.
                        if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();
                            phase = 2;
                            effectSprite.setAction(1);
                            playerSprite.setFrame(4);
                        }
                    }
                    break;

                case 2:
                    if (!GameStage.shakeReady) {
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();
                            effectSprite.setAction(0);
                            phase = 3;
                            playerSprite.setFrame(2);
                            stepCount = 0;
                        }
                    }
                    break;

                case 3:
                    if (!GameStage.shakeReady) {
                        // The first two ticks of a stroke hold position; from stepCount 3 up to
                        // stepLimit+1 the swimmer moves, giving stepLimit-1 moves. With stepLimit
                        // 12 and moveSpeed 5 that is 55 pixels, so from x 40 the third stroke
                        // passes 175.
                        stepCount++;
                        if (stepCount > 2) {
                            playerX += moveSpeed;
                            playerSprite.setFrame(0);
                        }
                        // The finish test precedes the stroke-limit test, so a move past 175 wins
                        // even on a stroke's last tick.
                        if (playerX > 175) {
                            phase = 5;
                            effectSprite.setAction(0);
                            break;
                        }
                        if (stepCount > stepLimit) {
                            phase = 1;
                            effectSprite.setAction(2);
                            showHand = true;
                        }
                    }
                    break;

                // 游戏胜利
                case 5:
                    GameStage.transitioning = true;
                    frameCounter++;
                    // At tick 30 curtainRunning is raised; the level finishes only after curtainRunning is cleared
                    // elsewhere and the counter has passed 30.
                    if (frameCounter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }

                    if (!game.curtainRunning && frameCounter > 30) {
                        game.onWin();
                        release();
                    }

                    break;

                // 游戏失败
                case 6:
                    // Loss runs the same 30-tick curtain handshake as the win branch, ending in
                    // onLose.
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
            // 任务失败
            if (GameStage.shakeReady) {
                phase = 6;
            }         
            
        }
    }
    
    // 图像资源加载
    public final void load() {
        swimImage = GameUtil.loadImage("/game/swim.png");
        
        frameImages = new Image[4];
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = GameUtil.loadImage("/game/" + "2_4_" + i + ".png");
        }

        playerImage = GameUtil.loadImage("/game/0_0.png");
        // Sprites are built only when their sheet is null, so a repeated load() keeps the existing
        // sprites and only release() makes the next load() rebuild them; the effect sheet needs
        // frameImages[0], loaded just above.
        if (playerSheet == null) {
            playerSheet = new Sprite("/game/0_0.sprite", playerImage);
            playerSprite = new AnimatedActor(playerSheet, 0, 0, 0);
            playerSprite.setAction(18);
        }
        
        if (effectSheet == null) {
            effectSheet = new Sprite("/game/2_4_0.sprite", frameImages[0]);
            effectSprite = new AnimatedActor(effectSheet, 0, 0, 0);
            effectSprite.setAction(0);
        }

        playerX = 0;
        playerY = 140;
        moveSpeed = 5;
        // Difficulty sets the stroke length: stepLimit 12, 10 or 8 for 0 to 2 and the same again
        // for 3 to 5; any other value gets moveSpeed 8 with stepLimit 14, i.e. 13 moves of 8
        // pixels per stroke.
        switch (GameStage.difficulty) {
            case 0:
                stepLimit = 12;
                break;
            case 1:
                stepLimit = 10;
                break;
            case 2:
                stepLimit = 8;
                break;

            case 3:
                stepLimit = 12;
                break;
            case 4:
                stepLimit = 10;
                break;
            case 5:
                stepLimit = 8;
                break;
            default:
                moveSpeed = 8;
                stepLimit = 14;
                break;
        }
    }
    
    // 图像释放
    public final void release() {
        // 图像
    	swimImage = null;
        frameImages = null;
        playerImage = null;
        playerSprite = null;
        playerSheet = null;
        effectSprite = null;
        effectSheet = null;
        
        // 资源
        tipBox = null;

        System.gc();
    }
}
