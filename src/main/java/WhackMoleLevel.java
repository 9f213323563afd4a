/*
 * Runs a whack-a-mole minigame on four holes mapped to the four direction keys. update() moves
 * through phase 0 (mole cycling and key checks), 3 (a hit being counted), 5 (win) and 6 (loss),
 * and paint() shares its state: paint() advances the hammer animation and clears hitVisible, and
 * phase 3 waits for that before counting the hit and placing the next mole. load() must run first
 * to fill the image arrays and hole table; GameStage.shakeReady forces the losing phase.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Whack-a-mole: a mole appears at one of four holes; hitting it while it is up counts one off
 * molesLeft, and molesLeft reaching 0 wins.
 */
public final class WhackMoleLevel {
    public GameStage game;
    // 任务描述
    private String hint = "本关提示: 会玩打地鼠吗？操作：上下左右键对应砸击相应位置的地鼠。";
    
    // 资源
    SlideTransition tipBox = null;	
    
    // 数据
    private int phase = 0;  
    int counter = 0;
    private Image[] moleImages = null;
    /**
     * Hole anchors as {x, y}, in key order: 0 up, 1 down, 2 left, 3 right; mole and hammer are
     * drawn bottom-centred on them.
     */
    private int[][] holeTable = null;

    private Image[] effectImages = null;

    private boolean hitVisible = false;

    private int moleX = 0, moleY = 0;
    /**
     * ticks counts phase-0 updates since the mole last appeared; the mole is drawn while ticks <
     * lifetime, and a new hole is picked when ticks reaches lifetime + period.
     */
    private int ticks = 0, lifetime = 10;
    private int period = 0;
    
    /**
     * hitTimer drives the hammer frames; paint() resets it with hitVisible when a swing ends.
     */
    private int hitX = 0, hitY = 0, hitTimer = 0;

    private int holeIndex = 0;
    boolean popped = false;

    int molesLeft = 0;
 
    public WhackMoleLevel(GameStage stage) {
        this.tipBox = new SlideTransition();
        this.game = stage;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.counter = 0;
    }

    // 游戏逻辑
    public final void update() {
        if (GameStage.pressed) {
            // 检测键盘按键
            switch (phase) {
                case 0: // 随机出现
                    if (!GameStage.shakeReady) {
                    	WhackMoleLevel level = this;
                    	level.popped = true;
                    	level.ticks++;
                        level.hitTimer++;

                        // With lifetime 10 and period 10 the mole reappears every 20 ticks: it is
                        // visible at ticks 0 to 9, the hole is empty at 10 to 19, and at 20 ticks
                        // resets to 0 at a random hole, possibly the same one.
                        if (level.ticks - level.lifetime == level.period) {
                            level.ticks = 0;

                            int hole = GameUtil.randomInt(0, 3);
                            level.moleX = level.holeTable[hole][0];
                            level.moleY = level.holeTable[hole][1];
                            level.holeIndex = hole;
                        }

                        // Each key swings the hammer at its own hole even on a miss; a hit also
                        // needs ticks strictly between 1 and lifetime-1, the frames where paint()
                        // shows the fully raised mole, e.g. 2 to 8 when lifetime is 10.
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();

                            // 打地鼠动画开始
                            level.hitX = level.holeTable[0][0];
                            level.hitY = level.holeTable[0][1];
                            level.hitTimer = 0;

                            level.hitVisible = true;

                            // Matching coordinates is the same as matching indexes, because the
                            // four table entries all differ.
                            if (level.holeTable[0][0] == level.holeTable[level.holeIndex][0] 
                                    && level.holeTable[0][1] == level.holeTable[level.holeIndex][1] 
                                    && level.ticks > 1 
                                    && level.ticks < level.lifetime - 1) {
                            	level.phase = 3;
                            	level.popped = false;
                            }
                            // This break leaves the switch, so at most one key is handled per
                            // tick, tested in the order up, down, left, right.
                            break;
                        } else if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();

                            // 打地鼠动画开始
                            level.hitX = level.holeTable[1][0];
                            level.hitY = level.holeTable[1][1];
                            level.hitTimer = 0;

                            level.hitVisible = true;

                            if (level.holeTable[1][0] == level.holeTable[level.holeIndex][0] 
                                    && level.holeTable[1][1] == level.holeTable[level.holeIndex][1] 
                                    && level.ticks > 1 
                                    && level.ticks < level.lifetime - 1) {
                            	level.phase = 3;
                            	level.popped = false;
                            }
                            break;
                        } else if (MainCanvas.leftPressed) {
                            MainCanvas.clearKeys();

                            // 打地鼠动画开始
                            level.hitX = level.holeTable[2][0];
                            level.hitY = level.holeTable[2][1];
                            level.hitTimer = 0;

                            level.hitVisible = true;

                            if (level.holeTable[2][0] == level.holeTable[level.holeIndex][0] 
                                    && level.holeTable[2][1] == level.holeTable[level.holeIndex][1] 
                                    && level.ticks > 1 
                                    && level.ticks < level.lifetime - 1) {
                            	level.phase = 3;
                            	level.popped = false;
                            }
                            break;
                        } else if (MainCanvas.rightPressed) {
                            MainCanvas.clearKeys();

                            // 打地鼠动画开始
                            level.hitX = level.holeTable[3][0];
                            level.hitY = level.holeTable[3][1];
                            level.hitTimer = 0;

                            level.hitVisible = true;

                            if (level.holeTable[3][0] == level.holeTable[level.holeIndex][0] 
                                    && level.holeTable[3][1] == level.holeTable[level.holeIndex][1] 
                                    && level.ticks > 1 
                                    && level.ticks < level.lifetime - 1) {
                            	level.phase = 3;
                            	level.popped = false;
                            }
                            break;
                        }
                        break;
                    }
                    break;

                case 3:
                    if (!GameStage.shakeReady) {
                        hitTimer++;

                        // hitVisible goes false only when paint() ends the hammer swing, so the
                        // hit is counted a few ticks after it lands, and only once, because the
                        // phase then leaves 3.
                        if (!hitVisible) {
                            molesLeft--;

                            // molesLeft starts at 2-4 from load(); reaching zero wins. Only exact zero
                            // ends the level.
                            if (molesLeft == 0) {
                            	phase = 5;
                            	break;
                            }

                            // The next mole appears at once with ticks 0, skipping the usual empty
                            // interval.
                            phase = 0;
                            popped = true;
                            ticks = 0;

                            int hole = GameUtil.randomInt(0, 3);
                            moleX = holeTable[hole][0];
                            moleY = holeTable[hole][1];
                            holeIndex = hole;
                        }

                    }
                    break;

                // 游戏胜利
                case 5:
                	WhackMoleLevel level = this;
                    // Win and loss share the curtain sequence: the curtain starts at tick 30, and
                    // onWin or onLose plus release() run once curtainRunning is cleared after
                    // that.
                    GameStage.transitioning = true;
                    level.counter++;
                    if (level.counter == 30) {
                        level.game.curtainRunning = true;
                        level.game.curtainOpening = false;
                    }

                    if (!level.game.curtainRunning && level.counter > 30) {
                        level.game.onWin();
                        level.release();
                    }
                    break;
                    
                // 游戏失败
                case 6:
                	WhackMoleLevel level1 = this;
                	GameStage.transitioning = true;
                    level1.counter++;
                    if (level1.counter == 30) {
                        level1.game.curtainRunning = true;
                        level1.game.curtainOpening = false;
                    }

                    if (!level1.game.curtainRunning && level1.counter > 30) {
                        level1.game.onLose();
                        level1.release();
                    }

                    break;
                    
            }
            // 任务失败
            if (GameStage.shakeReady) {
                // Checked after the switch on every pressed tick, so shakeReady overrides any
                // phase, a win included.
                phase = 6;
            }
            
        }

    }

    // 图像绘制
    public final void paint(Graphics g) {
        g.setColor(0x1a4add);
        // Clears the full 240 by 320 screen before drawing.
        g.fillRect(0, 0, 240, 320);

        g.drawImage(moleImages[5], 8, 240, Graphics.BOTTOM | Graphics.LEFT);
        
        // Moles and hammer are drawn only while GameStage.pressed is set; the end overlays are
        // drawn regardless.
        if (GameStage.pressed) {
            // 如果正砸地鼠，显示木槌
            if (phase == 3 || phase == 5) {
            	// During a hit or the win, image 2 replaces the mole and the swing is shorter: two
            	// frames of image 4 (hitTimer 0 and 1), two of image 3 (2 and 3), then it resets.
            	g.drawImage(moleImages[2], moleX, moleY, Graphics.BOTTOM | Graphics.HCENTER);

                // 木槌
            	if (hitVisible) {
            		if (hitTimer <= 1) {
                        g.drawImage(moleImages[4], hitX + 20, hitY - 15, 
                        		Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (hitTimer <= 3) {
                        g.drawImage(moleImages[3], hitX + 8, hitY, 
                        		Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        // The swing ends here in paint(), so phase 3 in update() finishes only if
                        // paint() keeps running.
                        hitTimer = 0;
                        hitVisible = false;
                    }
            	}  
            } else {
                // 地鼠从洞里冒出
                if (ticks < lifetime) {
                    // Image 0 shows at ticks 0, 1 and lifetime-1; image 1, the hittable pose,
                    // shows in between.
                    if (ticks <= 1) {
                        g.drawImage(moleImages[0], moleX, moleY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (ticks >= lifetime - 1) {
                        g.drawImage(moleImages[0], moleX, moleY, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        g.drawImage(moleImages[1], moleX, moleY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                // 木槌砸地鼠
                if (hitVisible) {
                    // A missed swing lasts three frames of each hammer image, timed by the
                    // hitTimer that phase 0 increments.
                    if (hitTimer <= 2) {
                        g.drawImage(moleImages[4], hitX + 20, hitY - 15, 
                        		Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (hitTimer <= 5) {
                        g.drawImage(moleImages[3], hitX + 8, hitY, 
                        		Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        hitTimer = 0;
                        hitVisible = false;
                    }
                }
            }
            
        }

        // 任务失败
        if (phase == 6) {
            g.drawImage(effectImages[1], 120, 150, Graphics.VCENTER | Graphics.HCENTER);
        }
        // 任务胜利
        if (phase == 5) {
            g.drawImage(effectImages[0], 120, 150, Graphics.VCENTER | Graphics.HCENTER);
        }

    }

    // 图像资源加载
    public final void load() {
        moleImages = new Image[6];
        for (int i = 0; i < moleImages.length; i++) {
            moleImages[i] = GameUtil.loadImage("/game/" + "2_7_" + i + ".png");
        }
        
        effectImages = new Image[2];
        effectImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        effectImages[1] = GameUtil.loadImage("/game/2_4_3.png");
        
        holeTable = new int[][] { 
        		{ 120, 138 }, 
        		{ 120, 216 },
        		{ 60, 177 },
        		{ 180, 177 } 
        };

        hitVisible = true;	
        // The first mole's hole is picked here; ticks starts at 0, so it shows at once.
        int hole = GameUtil.randomInt(0, 3);
        holeIndex = hole;
        moleX = holeTable[hole][0];
        moleY = holeTable[hole][1];
        
        // molesLeft is 2, 3 or 4 for difficulties 0 to 2 and again for 3 to 5; the higher group
        // and any other value cut lifetime and period to 8, a 16-tick cycle with hits allowed at
        // ticks 2 to 6.
        lifetime = 10;
        switch (GameStage.difficulty) {
	        case 0: 
	        	molesLeft = 2;
	        	period = 10;
	        	break;
	        case 1:
	        	molesLeft = 3;
	        	period = 10;
	        	break;
	        case 2: 
	        	molesLeft = 4;
	        	period = 10;
	        	break;
	        	
	        case 3: 
	        	molesLeft = 2;
	        	period = 8;
	        	lifetime = 8;
	        	break;
	        case 4:
	        	molesLeft = 3;
	        	period = 8;
	        	lifetime = 8;
	        	break;
	        case 5: 
	        	molesLeft = 4;
	        	period = 8;
	        	lifetime = 8;
	        	break;
	        default:
	        	molesLeft = 4;
	        	period = 8;
	        	lifetime = 8;
	        	break;
        }
        
    }

    // 图像资源释放
    public final void release() {
        // 图像
    	moleImages = null;
        // paint() dereferences these arrays, so it must not run again until load() has refilled
        // them.
        effectImages = null;
        
        // 资源
        tipBox = null;

        System.gc();
    }
}
