/*
 * Runs a basketball mini-stage as a frame-driven state machine: update() advances one step per
 * call while GameStage.pressed is true, and paint() draws the court, the moving board and rim, the
 * ball and the player from the same fields. load() must run before either, since both read the
 * images and animator it creates, and release() nulls them again. The board slides until its timer
 * runs out, then the player walks and shoots. The ball follows a fixed rise-and-fall table, and
 * its horizontal box against the rim picks a win, a miss, or a glancing roll that ends in a miss.
 * Wins go through host.onWin() and both loss paths go through finishStage().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 篮球关卡实现类
 */
public final class BasketballStage
{
    public GameStage host;//游戏控制类
    private String hintText = "本关提示:会打篮球的男孩子更可爱。操作：待篮板移动停止后，按左右键控制人物移动，按5键投掷篮球。";//场景提示

    SlideTransition helper = null;//滑动效果
    /**
     * The shakeReady path at the end of update() routes to finishStage, which loses the stage,
     * whereas only state 6 wins. That path only runs before the ball is judged (state below 4).
     */
    private int state;//关卡状态 0篮板移动 1移动人物 2起跳 3篮球飞行 4进筐判定 6进球 7未进 8左侧滑落 9右侧滑落
    /**
     * Counts frames of the end countdown shared by the win branch (state 6) and finishStage(); at
     * 30 the host curtain is started, and after that the stage waits for the curtain to stop.
     */
    int exitTimer = 0;//过关计时器

    Image background = null;//背景层图片
    private Image courtImage = null;//球场图片
    private Image[] sideImages = null;//两边赛场图片数组
    private Image[] hoopImages = null;//场景图片数组
    private Image[] ballImages = null;//篮球图片数组
    /**
     * The rim image is drawn before or after the ball to make it pass in front of or behind the
     * rim.
     */
    private Image rimImage = null;//篮筐图片，与篮球的先后绘制形成遮挡效果
    private Image frontImage = null;//篮筐背景图片
    private AnimatedActor animator = null;//人物动画
    private Sprite spriteData = null;//人物精灵数据
    private int posX = 0;//人物位置坐标X
    private int posY = 0;//人物位置坐标Y
    private int centerX = 0;//篮筐中心点坐标X
    private int centerY = 0;//篮筐中心点坐标Y
    /**
     * Shared frame counter: in state 0 it ends the board's motion after 46 frames, is reset to 0
     * on entering state 1, and then counts jump frames in state 2; paint() hides the ball until it
     * reaches 5, and it is not reset after that.
     */
    private int timer = 0;//计时器
    boolean ballReady = false;//篮球是否刷新
    private int moveDir = 0;//板子移动方向，0，x--，1 x++；
    private int ballX = 0;//人物为起点的投球坐标X 人头顶
    private int ballY = 0;//人物为起点的投球坐标Y

    private int throwStep = 0;//篮球飞行步数

    /**
     * Each row is {horizontal step, upward step} for one frame of a glancing roll; the X step is
     * applied leftward in state 8 and rightward in state 9. The ball rises 10+12+15 = 37 px and
     * then drops 12+15+21 = 48 px, ending 11 px lower and 36 px sideways after 6 frames.
     */
    private int[][] arcTable = new int[][]//篮球擦边滑落的轨迹表
    {{6, 10}, {6, 12}, {6, 15}, {6, -12}, {6, -15}, {6, -21}};

    /**
     * Row index into arcTable, reset to 0 when a roll starts; reaching 6 ends the roll before the
     * index could leave the table.
     */
    private int arcStep = 0;//轨迹步骤

    /**
     * 构造方法
     */
    public BasketballStage(GameStage game)
    {
        this.helper = new SlideTransition();//初始化滑动效果
        this.host = game;//游戏控制类
        // Publishes the host's dialog text and this hint as static GameStage fields, so
        // constructing a stage replaces whatever the previous stage put there.
        GameStage.levelName = this.host.getDialogText();//关卡对话
        GameStage.titleText = hintText;//提示信息
        exitTimer = 0;
    }

    /**
     * 关卡逻辑更新
     */
    public final void update()
    {
        // All game logic is gated on the static GameStage.pressed flag; while it is false nothing
        // moves, no timer advances and no exit fires.
        if (GameStage.pressed)
        {
            // Rim and ball edges are recomputed every frame, but only the judging state reads
            // them. The ball box uses ballImages[2] narrowed by 2 px on the left and 4 px on the
            // right; e.g. a 20 px ball at X 95 spans 87..101.
            int rimLeft = centerX - rimImage.getWidth() / 2;
            int rimRight = centerX + rimImage.getWidth() / 2;
            int ballLeft = ballX - ballImages[2].getWidth() / 2 + 2;
            int ballRight = ballX - ballImages[2].getWidth() / 2 + ballImages[2].getWidth() - 4;

            switch (state)//关卡状态切换
            {
                case 0:
                    {
                        //篮板左右移动
                        if (!GameStage.shakeReady)
                        {
                            timer++;
                            // timer > 45 is first true on the 46th frame; the board still takes
                            // this frame's step after the switch and then stays put, which fixes
                            // the rim position for the shot.
                            if (timer > 45)
                            {
                                state = 1;//切换为可以投球
                                ballReady = true;//篮球获得
                                timer = 0;//归零
                            }
                            // The board bounces between edges: moving left it turns once centerX
                            // drops below 31, and moving right once it passes 209, so it can
                            // travel a few pixels beyond the random start band 36..204.
                            if (moveDir == 0)
                            {
                                centerX -= 5;
                                if (centerX + 5 < 36)
                                {
                                    moveDir = 1;
                                }
                            }
                            else
                            {
                                centerX += 5;
                                if (centerX - 5 > 204)
                                {
                                    moveDir = 0;
                                }
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        //篮板停止，可以操控人物
                        if (!GameStage.shakeReady)
                        {
                            // The player walks 5 px a frame and stops at X 30 and X 210, because
                            // each bound is tested before the step from the start value 120.
                            if (MainCanvas.leftPressed && posX > 30)
                            {
                                posX -= 5;
                            }
                            if (MainCanvas.rightPressed && posX < 210)
                            {
                                posX += 5;
                            }
                            //具备了投球的条件
                            if (MainCanvas.firePressed)
                            {
                                // Keys are cleared so the same press is not read again on the next
                                // frame.
                                MainCanvas.clearKeys();
                                state = 2;
                                animator.setAction(1);//切换为跳起动作
                                ballX = posX;//篮球从人物所在位置出手
                                ballY = posY - 65;//篮球起始点在人头顶上，偏移量是65
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        if (!GameStage.shakeReady)
                        {
                            // While the jump plays, timer counts its frames so paint() can keep
                            // the ball hidden for the first 5; the ball only starts flying once
                            // the jump animation ends and the idle action is restored.
                            animator.update();
                            if (animator.isAnimationFinished())//跳跃动画播放完毕
                            {
                                state = 3;//篮球开始飞行
                                animator.setAction(0);
                            }
                            else
                            {
                                timer++;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        // Rise for this frame, taken from the step table below; it stays 0 in the
                        // default branch so the ball holds still on the judging frame.
                        int num = 0;//本帧上升距离

                        if (!GameStage.shakeReady)
                        {
                            // The eleven table steps climb 15+20+15+10+7+4 = 71 px, pause, then
                            // fall 1+3+7+8 = 19 px, so the ball is judged 52 px above its release
                            // point; from a release Y of 175 it peaks at 104 and stops at 123.
                            // ballX never changes in flight, so only the shooting position decides
                            // the outcome.
                            switch (throwStep)
                            {
                                case 0:
                                    {
                                        //开始上升

                                        num = 15;
                                        break;
                                    }
                                case 1:
                                    {
                                        //开始上升

                                        num = 20;
                                        break;
                                    }
                                case 2:
                                    {
                                        //继续上升
                                        num = 15;
                                        break;
                                    }
                                case 3:
                                    {
                                        num = 10;
                                        //继续上升
                                        break;
                                    }
                                case 4:
                                    {
                                        //继续上升
                                        num = 7;
                                        break;
                                    }
                                case 5:
                                    {
                                        num = 4;
                                        //继续上升
                                        break;
                                    }
                                case 6:
                                    {
                                        num = 0;
                                        //到达顶点
                                        break;
                                    }
                                case 7:
                                    {
                                        num = -1;
                                        //继续下落
                                        break;
                                    }
                                case 8:
                                    {
                                        num = -3;
                                        //继续下落
                                        break;
                                    }
                                case 9:
                                    {
                                        num = -7;
                                        //继续下落
                                        break;
                                    }
                                case 10:
                                    {
                                        num = -8;
                                        //继续下落
                                        break;
                                    }
                                // On the 12th step the ball stops and state 4 judges it. This same
                                // frame also sets shakeReady, which stops the hourglass.
                                default:
                                    {
                                        state = 4;
                                        GameStage.shakeReady = true;
                                        break;
                                    }
                            }
                            // throwStep keeps counting past the table and ends at 12; paint() uses
                            // it to pick ball images and to draw the rim in front of or behind the
                            // ball.
                            throwStep++;
                            ballY -= num;//屏幕Y轴向下，上升为减
                        }
                        break;
                    }
                case 4:
                    {

                        // The ball scores only if its narrowed box lies strictly inside the rim's
                        // width. Otherwise, a ball fully left of the rim centre and no more than
                        // 15 px past the rim's left edge rolls left, the mirror case rolls right,
                        // and anything else misses. E.g. with the rim spanning 100..140 around X
                        // 120 and the ball box at 87..101, the ball is not inside; 101 < 120 and
                        // 87 > 85, so state 8.
                        if (ballLeft > rimLeft && ballRight < rimRight)//进筐
                        {
                            state = 6;
                        }
                        else if (ballRight < centerX && ballLeft > rimLeft - 15)//球是在板子的左上方，
                        {
                            state = 8;//左划入
                            arcStep = 0;//轨迹记录
                        }
                        else if (ballLeft > centerX && ballRight < rimRight + 15)//在板的右上方
                        {
                            state = 9;
                            arcStep = 0;
                        }
                        else//边都不沾,落地
                        {
                            state = 7;//落地
                        }

                        break;
                    }
                case 6:
                    {
                        // Win countdown: flag the transition, start the curtain at frame 30, then
                        // call onWin() and free resources once the host reports that
                        // curtainRunning is false again.
                        GameStage.transitioning = true;
                        exitTimer++;

                        if (exitTimer == 30)
                        {
                            host.curtainRunning = true;
                            host.curtainOpening = false;//去游戏提示界面
                        }

                        if (!host.curtainRunning && exitTimer > 30)
                        {
                            host.onWin();//赢得关卡
                            this.release();
                        }

                        break;
                    }
                case 7:
                    {
                        // Misses and finished rolls end here, with one finishStage() call per
                        // frame until the loss is reported.
                        finishStage();
                        break;
                    }
                // These roll states and state 6 run their own countdown; the shakeReady check
                // below no longer applies once the ball is judged.
                case 8://左划入
                    {
                        ballX -= arcTable[arcStep][0];
                        ballY -= arcTable[arcStep][1];
                        arcStep++;
                        // After the sixth row the roll becomes a miss, and the ball disappears
                        // because paint() does not draw it in state 7.
                        if (arcStep == 6)
                        {
                            state = 7;
                        }
                        break;
                    }
                case 9://右划入
                    {
                        ballX += arcTable[arcStep][0];
                        ballY -= arcTable[arcStep][1];
                        arcStep++;
                        if (arcStep == 6)
                        {
                            state = 7;
                        }
                        break;
                    }
            }
            // The per-state handlers above skip their work while shakeReady is set, so the scene
            // freezes while this loss countdown runs.
            if (GameStage.shakeReady && state < 4)
            {
                finishStage();
            }
        }
    }

    /**
     * 关卡显示
     */
    public final void paint(Graphics g)
    {

        // Tiles the court strip from Y 62 across the 240 px width; the extra column covers the
        // remainder when 240 is not a multiple of the tile width.
        for (int x = 0; x < 240 / courtImage.getWidth() + 1; x++)//背景平铺
        {
            g.drawImage(courtImage, x * courtImage.getWidth(), 62, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(sideImages[0], 35, 62 + sideImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
        g.drawImage(sideImages[1], 120, 62 + sideImages[0].getHeight() - 20, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(sideImages[0], 160, 62 + sideImages[0].getHeight() - 30, Graphics.TOP | Graphics.LEFT);

        g.drawImage(hoopImages[2], 232, 160, Graphics.BOTTOM | Graphics.RIGHT);
        // Mirrors the right-hand post to the left side; drawTransformedFrame's arguments follow the
        // helper's own order.
        GameUtil.drawTransformedFrame(g, hoopImages[2], (byte) 2, 8, 160 - hoopImages[2].getHeight());//镜像绘制到左侧

        g.drawImage(hoopImages[0], 240, 240, Graphics.BOTTOM | Graphics.RIGHT);
        GameUtil.drawTransformedFrame(g, hoopImages[0], (byte) 2, 0, 240 - hoopImages[0].getHeight());//镜像绘制到左侧

        g.drawImage(hoopImages[1], centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);//板子

        // The rim back is always drawn before the ball, while rimImage is drawn before or after it
        // depending on the flight step.
        g.drawImage(frontImage, centerX, centerY - 3, Graphics.TOP | Graphics.HCENTER);//篮筐背景

        // Before the descent (throwStep below 8) the rim is drawn first so the ball passes in
        // front of it; from step 8 onward, including every later state, the ball is drawn first
        // and the rim covers it.
        if (throwStep < 8)
        {
            g.drawImage(rimImage, centerX, centerY - 3, Graphics.TOP | Graphics.HCENTER);//篮筐
            // The ball shows only while in play (states 2, 3, 4, 8, 9) and after the jump's first
            // 5 frames, so it vanishes on a score (6) or a miss (7). Image 0 is used for steps
            // 0–4, image 1 for steps 5–7 and image 2 from step 8 on.
            if ((state == 3 || state == 2 || state == 4 || state == 8 || state == 9) && timer >= 5)//5 去掉不自然
            {
                if (throwStep < 5)
                {
                    g.drawImage(ballImages[0], ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
                }
                else if (throwStep < 8)
                {
                    g.drawImage(ballImages[1], ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    g.drawImage(ballImages[2], ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        else
        {
            if ((state == 3 || state == 2 || state == 4 || state == 8 || state == 9) && timer >= 5)//5 去掉不自然
            {
                if (throwStep < 5)
                {
                    g.drawImage(ballImages[0], ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
                }
                else if (throwStep < 8)
                {
                    g.drawImage(ballImages[1], ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
                }
                else
                {
                    g.drawImage(ballImages[2], ballX, ballY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            g.drawImage(rimImage, centerX, centerY - 3, Graphics.TOP | Graphics.HCENTER);
        }

        // The player is drawn last so it covers the court and the post images.
        animator.draw(g, posX, posY);//人物
    }

    /**
     * 载入图片资源
     */
    public final void load()
    {
        background = GameUtil.loadImage("/game/tou.png");//背景
        courtImage = GameUtil.loadImage("/game/1_5_0.png");//地面

        sideImages = new Image[2];//两边赛场
        sideImages[0] = GameUtil.loadImage("/game/1_5_3.png");
        sideImages[1] = GameUtil.loadImage("/game/1_5_4.png");

        hoopImages = new Image[4];//场景图片
        for (int i = 0; i < hoopImages.length; i++)
        {
            // Images 0–2 are scenery for paint() and image 3 is the player's sprite sheet, so all
            // four must be loaded before the Sprite is built below.
            this.hoopImages[i] = GameUtil.loadImage("/game/2_2_" + i + ".png");
        }

        ballImages = new Image[3];//篮球
        for (int i = 0; i < ballImages.length; i++)
        {
            this.ballImages[i] = GameUtil.loadImage("/game/2_2_q" + i + ".png");
        }

        //人物的精灵初始化动画
        if (spriteData == null)
        {
            spriteData = new Sprite("/game/2_2.sprite", hoopImages[3]);//角色图片
            animator = new AnimatedActor(spriteData, 0, 0, 0);
            animator.setAction(0);
        }

        //操控的人物的坐标
        posX = 120;
        // With the player at Y 240, a shot is released at Y 175.
        posY = 240;

        //篮筐中心点坐标，因为板子的移动和这个有关系
        centerX = GameUtil.randomInt(36, 204);
        // centerY depends on the board image's height, so hoopImages must already be loaded.
        centerY = 160 - hoopImages[1].getHeight() - 10;

        moveDir = GameUtil.randomInt(0, 1);//随机初始移动方向

        // Difficulty picks the rim and its back from three pairs: 0 and 3 use pair 0, 1 and 4 use
        // pair 1, and 2, 5 and any other value use pair 2.
        switch (GameStage.difficulty)//根据难度载入篮筐图片
        {
            case 0:
                rimImage = GameUtil.loadImage("/game/2_2_p0.png");
                frontImage = GameUtil.loadImage("/game/2_2_b0.png");
                return;
            case 1:
                rimImage = GameUtil.loadImage("/game/2_2_p1.png");
                frontImage = GameUtil.loadImage("/game/2_2_b1.png");
                return;
            case 2:
                rimImage = GameUtil.loadImage("/game/2_2_p2.png");
                frontImage = GameUtil.loadImage("/game/2_2_b2.png");
                return;
            case 3:
                rimImage = GameUtil.loadImage("/game/2_2_p0.png");
                frontImage = GameUtil.loadImage("/game/2_2_b0.png");
                return;
            case 4:
                rimImage = GameUtil.loadImage("/game/2_2_p1.png");
                frontImage = GameUtil.loadImage("/game/2_2_b1.png");
                return;
            case 5:
                rimImage = GameUtil.loadImage("/game/2_2_p2.png");
                frontImage = GameUtil.loadImage("/game/2_2_b2.png");
                return;
            default:
                rimImage = GameUtil.loadImage("/game/2_2_p2.png");
                frontImage = GameUtil.loadImage("/game/2_2_b2.png");
                return;
        }
    }

    /**
     * 释放资源
     */
    public final void release()
    {
        // update() and paint() dereference these fields, so neither may run after this unless
        // load() runs again.
        this.background = null;
        this.courtImage = null;
        this.sideImages = null;
        this.hoopImages = null;
        this.ballImages = null;
        this.rimImage = null;
        this.frontImage = null;
        this.animator = null;
        this.spriteData = null;
        this.helper = null;
        System.gc();
    }

    /**
     * 关卡结束
     */
    private void finishStage()
    {
        // Loss countdown called once per frame: exitTimer reaches 30 on the 30th call, which
        // starts the host curtain, and onLose() fires on the first later call where the host has
        // cleared curtainRunning.
        GameStage.transitioning = true;//开始转变
        exitTimer++;

        if (exitTimer == 30)
        {
            host.curtainRunning = true;
            host.curtainOpening = false;//去提示界面
        }

        if (!host.curtainRunning && exitTimer > 30)
        {
            host.onLose();//关卡失败
            this.release();
        }
    }
}
