/*
 * Runs a golf putting stage. In state 0 the player moves an aim marker up and down; paint()
 * extends the line from the ball's start (200, 150) through the marker to X 8 to get targetY, and
 * fire sends the ball toward that point. States 1 and 2 move the ball down or up toward the
 * target, testing it against the hole rectangle each frame, and a hit passes through state 3 to
 * the win countdown in state 5. update() reads targetY as last computed by paint(), so the two
 * must alternate, and load() must run first to set positions and images. The loss exit is
 * finishStage(), driven by GameStage.shakeReady.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 高尔夫关卡实现类
 */
public final class GolfStage
{
    public GameStage host;//游戏控制类
    private String hintText = "本关提示:喜欢打高尔夫球的男士更有品味。操作：上下控制瞄准线瞄准洞口，按5键击球。";//场景提示

    SlideTransition helper = null;//滑动效果
    private int state;//关卡状态 0瞄准 1、2球飞行中 3进洞 5过关
    int exitTimer;//过关计时器

    Image background = null;//背景层图片
    private Image[] images = null;//场景图片数组
    private Image holeImage = null;//洞口区域图片
    private int ballX = 0;//球X坐标
    private int ballY = 0;//球Y坐标
    private int hoopX = 0;//洞口中心点X坐标
    private int hoopY = 0;//洞口顶部Y坐标
    private int markerY = 0;//瞄准星Y坐标
    private int markerX = 0;//瞄准星X坐标
    /**
     * Fixed X of the aim point; the ball always travels leftward to it from X 200.
     */
    private int targetX = 8;//击球目标点X坐标
    private int targetY = 0;//击球目标点Y坐标，沿瞄准线计算
    private int lineStartX = 0;//瞄准线起点
    private int lineStartY = 0;//瞄准线起点

    public GolfStage(GameStage game)//构造方法
    {
        this.helper = new SlideTransition();//初始化滑动效果
        this.host = game;//游戏控制类
        GameStage.levelName = this.host.getDialogText();//关卡对话
        GameStage.titleText = hintText;//提示信息
        exitTimer = 0;//initialize
    }

    /**
     * 关卡逻辑更新
     */
    public final void update()
    {
        if (GameStage.pressed)
        {
            // The hole's hit box is the hole image inset by 4 px on every side, matching how
            // paint() draws that image centred on hoopX with its top at hoopY.
            int holeLeft = hoopX - holeImage.getWidth() / 2 + 4;//洞口区域检测
            int holeTop = hoopY + 4;

            int holeWidth = holeImage.getWidth() - 8;
            int holeHeight = holeImage.getHeight() - 8;

            switch (state)//关卡状态切换
            {
                case 0:
                    {
                        if (!GameStage.shakeReady)
                        {
                            // The marker moves 5 px a frame between Y 65 and 235, because each
                            // bound is tested before the step from the start value 150.
                            if (MainCanvas.upPressed && markerY > 67)
                            {
                                markerY -= 5;
                            }
                            if (MainCanvas.downPressed && markerY < 235)
                            {
                                markerY += 5;
                            }

                            //具备了击球的条件
                            if (MainCanvas.firePressed)
                            {
                                MainCanvas.clearKeys();
                                // If the marker is below the computed target (larger Y) the ball
                                // must climb, so state 2; otherwise state 1 moves it down. E.g.
                                // marker Y 100 gives targetY 30, and 100 − 30 > 0 selects state 2;
                                // with the marker at 150 the target is 150, and state 1 finishes
                                // the vertical move at once.
                                if (markerY - targetY > 0)
                                {
                                    state = 2;
                                }
                                else
                                {
                                    state = 1;
                                }
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        if (!GameStage.shakeReady)
                        {
                            boolean isReady_x = false;
                            boolean isReady_y = false;
                            // Speed is a tenth of the remaining X distance (+2), so the roll slows
                            // down near the end. From X 200 the first step is 19 px. Steps are at
                            // least 1 px, so the ball always reaches the target point.
                            int speed_x = Math.max(1, ((ballX - targetX) + 2) / 10);
                            // Vertical speed is a tenth of the remaining distance with a 1 px
                            // floor, so X and Y can reach the target on different frames.
                            int speed_y = Math.max(1, Math.abs(ballY - targetY) / 10);

                            // Tested using the ball position before this frame's move; a 2x2 point
                            // is enough because steps shrink near the end.
                            if (MainCanvas.rectOverlap(holeLeft, holeTop, holeWidth, holeHeight, ballX, ballY, 2, 2))//击中洞口
                            {
                                state = 3;
                                ballX = hoopX;//球移到洞口中心
                                ballY = hoopY + holeImage.getHeight() / 2;
                            }
                            else
                            {
                                // Each axis stops within about 1 px of the target. A ball that
                                // misses comes to rest there in state 2, so a missed shot only
                                // ends through the shakeReady check below.
                                if (ballX - 1 > targetX)
                                {
                                    ballX -= speed_x;
                                }
                                else
                                {
                                    isReady_x = true;
                                }
                                if (ballY + 1 < targetY)
                                {
                                    ballY += speed_y;
                                }
                                else
                                {
                                    isReady_y = true;
                                }
                                if (isReady_x && isReady_y)
                                {
                                    // Both axes are done: state 2 holds the resting ball, and its
                                    // own hole test still runs each frame.
                                    state = 2;
                                }
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        if (!GameStage.shakeReady)
                        {
                            boolean isReady_x = false;
                            boolean isReady_y = false;
                            // Same motion as state 1, but here the ball moves up toward a smaller
                            // targetY.
                            int speed_x = Math.max(1, ((ballX - targetX) + 2) / 10);
                            int speed_y = Math.max(1, Math.abs(ballY - targetY) / 10);

                            if (MainCanvas.rectOverlap(holeLeft, holeTop, holeWidth, holeHeight, ballX, ballY, 2, 2))
                            {
                                state = 3;
                                ballX = hoopX;//球移到洞口中心
                                ballY = hoopY + holeImage.getHeight() / 2;
                            }
                            else
                            {
                                if (ballX - 1 > targetX)
                                {
                                    ballX -= speed_x;
                                }
                                else
                                {
                                    isReady_x = true;
                                }
                                if (ballY + 1 > targetY)
                                {
                                    ballY -= speed_y;
                                }
                                else
                                {
                                    isReady_y = true;
                                }
                                if (isReady_x && isReady_y)//没击中
                                {
                                    state = 2;
                                }
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        // For one frame the ball is shown at the hole centre; after that the win
                        // countdown starts and paint() no longer draws it.
                        state = 5;
                        break;
                    }
                case 5:
                    {
                        // Win countdown: start the curtain at frame 30, then call onWin() and
                        // release resources once the host has cleared curtainRunning.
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
                case 6:
                    {
                        finishStage();
                        break;
                    }
            }
            // This check runs whatever the state, so once shakeReady is set the loss countdown
            // advances on every frame.
            if (GameStage.shakeReady)
            {
                finishStage();
            }
        }
    }

    /**
     * 显示场景
     */
    public final void paint(Graphics g)
    {
        // targetY is the aim line extended to X = targetX. With the line from (200, 150) through
        // the marker at X 120, marker Y 100 gives (−112 × 50) / 80 + 100 = 30, and marker Y 65
        // gives −54. lineStartX must differ from markerX, or the integer division throws.
        targetY = ((targetX - markerX) * (lineStartY - markerY)) / (lineStartX - markerX) + markerY;//沿瞄准线计算目标点坐标

        // Tiles images[2] from Y 62 using 240/width + 1 columns and 240/height rows.
        for (int i = 0; i < 240 / images[2].getWidth() + 1; i++)//平铺背景
        {
            for (int j = 0; j < 240 / images[2].getHeight(); j++)
            {
                g.drawImage(images[2], i * images[2].getWidth(), j * images[2].getHeight() + 62, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.drawImage(holeImage, hoopX, hoopY, Graphics.HCENTER | Graphics.TOP);//洞口区域
        g.drawImage(images[0], hoopX + 5, hoopY + 8, Graphics.HCENTER | Graphics.BOTTOM);//洞

        g.setColor(0xf09800);//画笔颜色
        // The aim line and marker appear only while aiming.
        if (state == 0)
        {
            g.drawLine(lineStartX, lineStartY, markerX, markerY);//瞄准线
            g.drawImage(images[3], markerX, markerY, Graphics.HCENTER | Graphics.VCENTER);//瞄准星
        }
        if (state != 5)
        {
            g.drawImage(images[1], ballX, ballY, Graphics.HCENTER | Graphics.VCENTER);//球
        }
    }

    /**
     * 载入图片资源
     */
    public final void load()
    {
        this.background = GameUtil.loadImage("/game/dong.png");//背景
        this.images = new Image[4];
        for (int i = 0; i < images.length; i++)
        {
            this.images[i] = GameUtil.loadImage("/game/2_3_" + i + ".png");
        }

        // The ball starts at the aim line's start point, so the line always runs from the ball
        // through the marker.
        ballX = 200;
        ballY = 150;

        // The hole gets a random X in about 20..55 and a top Y in about 92..210, always left of
        // the ball and near the target X of 8.
        hoopX = GameUtil.randomInt(20, 55);
        hoopY = GameUtil.randomInt(92, 210);

        markerX = 120;
        markerY = 150;
        lineStartX = 200;
        lineStartY = 150;

        // Difficulty selects the hole image (d0 for 0 and 3, d1 for 1 and 4, d2 for anything
        // else), and its size sets the hit box used in update().
        switch (GameStage.difficulty)
        {
            case 0:
                holeImage = GameUtil.loadImage("/game/2_3_d0.png");
                break;
            case 1:
                holeImage = GameUtil.loadImage("/game/2_3_d1.png");
                break;
            case 2:
                holeImage = GameUtil.loadImage("/game/2_3_d2.png");
                break;
            case 3:
                holeImage = GameUtil.loadImage("/game/2_3_d0.png");
                break;
            case 4:
                holeImage = GameUtil.loadImage("/game/2_3_d1.png");
                break;
            default:
                holeImage = GameUtil.loadImage("/game/2_3_d2.png");
                break;
        }
    }

    /**
     * 释放资源
     */
    public final void release()
    {
        // update() and paint() read images and holeImage, so neither may run after this unless
        // load() runs again.
        this.background = null;
        this.images = null;
        this.holeImage = null;
        this.helper = null;
        System.gc();
    }

    /**
     * 关卡结束
     */
    private void finishStage()
    {
        // Loss countdown called once per frame: the curtain starts on the 30th call, and onLose()
        // fires on the first later call after the host clears curtainRunning.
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
