/*
 * Runs a side-scrolling hurdle stage. Each update() frame, while GameStage.pressed is set, it
 * scrolls the ground, moves every hurdle left at the scroll speed and tests it against the
 * runner's body box; fire starts a jump that lasts as long as the jump animation. A hit marks that
 * hurdle knocked down and enters state 6, the loss countdown. Lasting until GameStage.shakeReady
 * is set ends through finishStage(), which reports a win. load() builds the images, the animator
 * and the hurdle table from the difficulty, and it must run before update() or paint().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 跨栏关卡实现类
 */
public final class HurdleStage
{
    public GameStage host;//游戏控制类
    private String hintText = "本关提示:你可以像刘翔一样的跨栏吗？操作：按5键跨栏。";//场景提示

    SlideTransition helper = null;//滑动效果
    private int state;//当前关卡状态 0跑动 1跳跃 5过关 6撞栏
    /**
     * Counts frames after the stage ends: at frame 30 the host is flagged, and once the host
     * clears curtainRunning again onWin or onLose runs and resources are released.
     */
    int exitTimer;//过关计时器

    Image background = null;//背景层图片
    private Image[] images = null;//图片数组
    private AnimatedActor animator = null;//人物
    private Sprite spriteData = null;//人物精灵数据
    private int playerX = 60;//角色人物X坐标
    private int playerY = 160;//角色人物Y坐标
    private int scrollX = 0;//地图向左滚动坐标
    /**
     * One row per hurdle: [0] knocked flag (0 standing, 1 knocked), [1] X of its left edge, [2] Y
     * of its bottom, [3] leftward speed per frame.
     */
    private int[][] targets = null;//关卡中会出现的小栏
    /**
     * Pixels the ground and each hurdle move per frame, set by difficulty in load().
     */
    private int gameScrollSpeed = 0;//地图滚动速度

    public HurdleStage(GameStage game)//构造方法
    {
        this.helper = new SlideTransition();//初始化滑动效果
        this.host = game;//游戏控制类
        GameStage.levelName = this.host.getDialogText();//关卡对话
        GameStage.titleText = hintText;//提示信息
        exitTimer = 0;//initialize
    }

    public final void update()//关卡逻辑更新
    {
        if (GameStage.pressed)
        {
            // The body box is part 0 of the sprite's current frame shifted by the player position,
            // read before this frame's animator.update().
            int bodyX = animator.sprite.getPartX(0) + playerX;//人物核心区域X坐标
            int bodyY = animator.sprite.getPartY(0) + playerY;//人物核心区域Y坐标
            int bodyWidth = animator.sprite.getPartWidth(0);//人物核心区域宽
            int bodyHeight = animator.sprite.getPartHeight(0);//人物核心区域高

            switch (state)//角色当前状态切换
            {
                case 0:
                {
                    if (!GameStage.shakeReady)
                    {
                        animator.update();//角色跑动
                        scrollX += gameScrollSpeed;
                        // Hurdles are never recycled, so once the last one has passed the runner
                        // nothing more can be hit.
                        for (int i = 0; i < targets.length; i++)//遍历所有小栏来判断碰撞
                        {
                            targets[i][1] -= targets[i][3];//小栏移动

                            // Each hurdle is tested as a 5x5 box at X + 5, Y − 5 relative to its
                            // drawn bottom-left corner. The first hit ends the loop, so at most
                            // one hurdle is knocked down and the rest are not moved that frame.
                            if (MainCanvas.rectOverlap(bodyX, bodyY, bodyWidth, bodyHeight, targets[i][1] + 5, targets[i][2] - 5, 5, 5))
                            {
                                targets[i][0] = 1;
                                state = 6;
                                break;
                            }

                        }

                        // Wrapping at 240 keeps joined the two ground copies that paint() draws
                        // 240 px apart.
                        if (scrollX > 240)
                        {
                            scrollX -= 240;
                        }

                        // The state check means a collision on this frame cancels the jump
                        // request, and clearing keys makes one press give one jump.
                        if (state == 0 && MainCanvas.firePressed)
                        {
                            MainCanvas.clearKeys();
                            state = 1;//切换 到跳跃状态 0跑动 1跳跃
                            animator.setAction(1);
                        }
                    }
                    break;
                }
                case 1:
                {
                    if (!GameStage.shakeReady)
                    {
                        animator.update();//角色跑动
                        scrollX += gameScrollSpeed;
                        for (int i = 0; i < targets.length; i++)//遍历所有小栏来判断碰撞
                        {
                            targets[i][1] -= targets[i][3];//小栏移动

                            if (MainCanvas.rectOverlap(bodyX, bodyY, bodyWidth, bodyHeight, targets[i][1] + 5, targets[i][2] - 5, 5, 5))
                            {
                                targets[i][0] = 1;
                                state = 6;
                                break;
                            }
                        }

                        if (scrollX > 240)
                        {
                            scrollX -= 240;
                        }

                        // The jump ends when its animation finishes, returning to the run action;
                        // fire presses during a jump are not read.
                        if (state == 1 && animator.isAnimationFinished())
                        {
                            state = 0;//切换 到跑动状态 0跑动 1跳跃
                            animator.setAction(0);
                        }
                    }
                    break;
                }
                case 5:
                {
                    finishStage();
                    break;
                }
                case 6:
                {
                    // Loss countdown after a collision; it follows the same steps as finishStage()
                    // but reports onLose().
                    GameStage.transitioning = true;
                    exitTimer++;

                    if (exitTimer == 30)
                    {
                        host.curtainRunning = true;
                        host.curtainOpening = false;//去游戏提示界面
                    }

                    if (!host.curtainRunning && exitTimer > 30)
                    {
                        host.onLose();
                        this.release();
                    }
                    break;
                }

            }

            // This check runs in every state, so the win countdown starts as soon as shakeReady is
            // set, while the running and jumping handlers above stop moving the scene.
            if (GameStage.shakeReady)
            {
                finishStage();//过关
            }
        }
    }

    public final void paint(Graphics g)//显示场景
    {
        g.setColor(0xff0000);//设置画笔颜色

        g.drawImage(images[0], -scrollX, 62, Graphics.TOP | Graphics.LEFT);//绘制第一张地图
        g.drawImage(images[0], 240 - scrollX, 62, Graphics.TOP | Graphics.LEFT);//绘制拼接地图

        this.animator.draw(g, playerX, playerY);//绘制人物

        for (int i = 0; i < targets.length; i++)//绘制小栏
        {
            if (targets[i][0] == 0)
            {
                // Standing hurdles use image 2 and knocked ones use image 3, both anchored at
                // their bottom-left corner.
                g.drawImage(images[2], targets[i][1], targets[i][2], Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                g.drawImage(images[3], targets[i][1], targets[i][2], Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (state == 6)
        {
            // The crash image appears beside the runner only after a collision.
            g.drawImage(images[4], playerX + 15, playerY - 15, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void load()//载入图片资源
    {
        this.background = GameUtil.loadImage("/game/kualan.png");//背景

        this.images = new Image[5];//图片数组
        for (int i = 0; i < images.length; i++)//加载所有的图片
        {
            this.images[i] = GameUtil.loadImage("/game/2_1_" + i + ".png");
        }

        if (spriteData == null)//初始化精灵数据
        {
            // images[1] is the sprite sheet, so the image loop must run first; the sprite is
            // rebuilt only when spriteData is null.
            spriteData = new Sprite("/game/2_1_1.sprite", images[1]);//角色图片关联精灵数据
            animator = new AnimatedActor(spriteData, 0, 0, 0);//设置图片、动画类型、动画编号、方向
            animator.setAction(0);
        }

        int hurdleCount;//小栏数量
        // E.g. difficulty 2 gives three hurdles moving 4 px a frame from X 200, 260 and 320; the
        // first reaches the runner's X of 60 after 35 frames.
        switch (GameStage.difficulty)//小栏的移动速度,数量，根据难度改变
        {
            case 0:
                gameScrollSpeed = 4;
                hurdleCount = 1;
                break;
            case 1:
                gameScrollSpeed = 4;
                hurdleCount = 2;
                break;
            case 2:
                gameScrollSpeed = 4;
                hurdleCount = 3;
                break;
            case 3:
                gameScrollSpeed = 5;
                hurdleCount = 3;
                break;
            case 4:
                gameScrollSpeed = 5;
                hurdleCount = 3;
                break;
            case 5:
                gameScrollSpeed = 5;
                hurdleCount = 3;
                break;
            default:
                gameScrollSpeed = 6;
                hurdleCount = 3;
                break;
        }

        //定义小栏数组
        this.targets = new int[hurdleCount][4];
        for (int i = 0; i < targets.length; i++)//初始化每个小栏
        {
            targets[i][0] = 0;//0栏子没有倒
            // Hurdles start 60 px apart from X 200, with their bottoms on the runner's Y.
            targets[i][1] = 200 + i * 60;
            targets[i][2] = playerY;
            targets[i][3] = gameScrollSpeed;
        }
    }

    public final void release()//释放资源
    {
        // update() and paint() dereference images, animator and targets' sprite data, so neither
        // may run after this unless load() runs again.
        this.background = null;
        this.images = null;
        this.animator = null;
        this.spriteData = null;
        this.helper = null;
        System.gc();
    }

    /**
     * Win exit shared by case 5 and shakeReady; it is called every frame, so exitTimer passes 30
     * once and onWin fires only after the host clears curtainRunning again.
     */
    private void finishStage()//关卡完成
    {
        GameStage.transitioning = true;//开始转变
        exitTimer++;

        if (exitTimer == 30)
        {
            host.curtainRunning = true;
            host.curtainOpening = false;//去提示界面
        }

        if (!host.curtainRunning && exitTimer > 30)
        {
            host.onWin();//赢得关卡
            this.release();
        }
    }
}
