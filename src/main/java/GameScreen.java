import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one round of picking the odd tile out of four. loadImages chooses a random pair of select
 * images, the position of the odd tile and which image of the pair marks it. update moves a
 * wrapping cursor and judges the fire key, and render draws the row with win or lose feedback.
 * After a verdict, frameCount counts frames; at 30 the shared curtain in GameStage starts closing,
 * and once StageCurtain.draw reports it done, update calls onWin or onLose and drops the images.
 * loadImages must run before render, since both of its branches read tileImages.
 */
public final  class GameScreen
{
    private GameStage game;
    private String hintText;
    private SlideTransition hintPanel;
    /**
     * 0 accepts input, 5 is a correct pick, 6 a wrong pick, and 7 a loss forced by
     * GameStage.shakeReady.
     */
    private int state;
    /**
     * Counts updates after a verdict; render also reads it to know when to show only black.
     */
    private int frameCount;
    private Image findImage;
    private Image[] feedbackImages;
    private Image[] tileImages;
    private Image[] selectImages;
    private int cursor;
    private int answerIndex;
    private int highlightMode;

    public GameScreen(GameStage gamestage)
    {
        hintText = "本关提示:找出与其他三种不同的一项。操作：按左右键选择，按5键确定。";
        hintPanel = null;
        state = 0;
        frameCount = 0;
        findImage = null;
        feedbackImages = null;
        tileImages = null;
        selectImages = null;
        cursor = 0;
        answerIndex = 0;
        highlightMode = 0;
        hintPanel = new SlideTransition();
        game = gamestage;
        GameStage.levelName = game.getDialogText();
        GameStage.titleText = hintText;
        frameCount = 0;
    }

    public final void render(Graphics g)
    {
        boolean useFirstImage;
        // Once the closing curtain has finished after frame 30, only a black screen is drawn until
        // the stage leaves this screen.
        if(!game.curtainRunning && frameCount >= 30)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setColor(0x1a4add);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xff0000);
        if(GameStage.pressed)
        {
            // Red backing 4 px larger than a tile and centred on the cursor tile, so a 2 px border
            // shows. With tiles 40 wide, the centres are 52, 96, 140 and 184, and cursor 1 gives a
            // rect at x 96-20-2=74 that is 44 wide.
            g.fillRect(52 + cursor * (4 + tileImages[1].getWidth()) - tileImages[1].getWidth() / 2 - 2, 150 - tileImages[1].getHeight() / 2 - 2, 4 + tileImages[1].getWidth(), 4 + tileImages[1].getHeight());

            for(int i = 0; i < 4; i++)
            {
                // Anchor 3 is HCENTER|VCENTER, so x and y give the tile's centre; the select image
                // is drawn over it at the same point.
                g.drawImage(tileImages[2], 52 + i * (4 + tileImages[1].getWidth()), 150, 3);
                // The odd tile at answerIndex gets the other select image
                if(highlightMode == 0)
                {
                    if(i == answerIndex)
                    {
                        useFirstImage = false;
                    } else
                    {
                        useFirstImage = true;
                    }
                } else
                if(i == answerIndex)
                {
                    useFirstImage = true;
                } else
                {
                    useFirstImage = false;
                }
                if(useFirstImage)
                {
                    g.drawImage(selectImages[0], 52 + i * (4 + tileImages[1].getWidth()), 150, 3);
                } else
                {
                    g.drawImage(selectImages[1], 52 + i * (4 + tileImages[1].getWidth()), 150, 3);
                }
            }

            // Feedback covers the chosen tile only in states 5 and 6; state 7 shows none.
            if(state == 5)
            {
                g.drawImage(feedbackImages[0], 52 + cursor * (4 + tileImages[1].getWidth()), 150, 3);
            }
            if(state == 6)
            {
                g.drawImage(feedbackImages[1], 52 + cursor * (4 + tileImages[1].getWidth()), 150, 3);
            }
        } else
        {
            // Before GameStage.pressed, the four positions show tileImages[1] with no cursor or
            // select images.
            for(int j = 0; j < 4; j++)
            {
                g.drawImage(tileImages[1], 52 + j * (4 + tileImages[1].getWidth()), 150, 3);
            }

        }
        if(!game.curtainRunning)
        {
            hintPanel.drawImage(g, findImage);
        }
        game.paintHud(g, GameStage.pressed);
        // StageCurtain.draw returns the new curtainRunning, which update() waits on before leaving
        // the screen.
        game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
    }

    public final void update()
    {
        // Nothing advances before GameStage.pressed, not even frameCount.
        if(!GameStage.pressed)
        {
            return;
        }
        switch(state)
        {
        case 0:
            // Input is ignored while shakeReady is set, because the check after the switch moves
            // the state to 7.
            if(GameStage.shakeReady)
            {
                break;
            }
            if(MainCanvas.leftPressed)
            {
                MainCanvas.clearKeys();
                // Left from 0 wraps to 3, and right from 3 wraps to 0.
                cursor--;
                if(cursor < 0)
                {
                    cursor = 3;
                }
            }
            if(MainCanvas.rightPressed)
            {
                MainCanvas.clearKeys();
                cursor++;
                if(cursor > 3)
                {
                    cursor = 0;
                }
            }
            if(MainCanvas.firePressed)
            {
                MainCanvas.clearKeys();
                if(answerIndex == cursor)
                {
                    state = 5;
                } else
                {
                    state = 6;
                }
            }
            break;

        case 5:
            GameStage.transitioning = true;
            frameCount++;
            // Frame 30 starts the closing curtain, which render then draws through StageCurtain.
            if(frameCount == 30)
            {
                game.curtainRunning = true;
                game.curtainOpening = false;
            }
            // Requiring frameCount past 30 means the curtain this screen started has finished
            // before onWin runs and the images are dropped.
            if(!game.curtainRunning && frameCount > 30)
            {
                game.onWin();
                releaseImages();
            }
            break;

        case 6:
        // A forced loss follows the same curtain path as a wrong pick.
        case 7:
            GameStage.transitioning = true;
            frameCount++;
            if(frameCount == 30)
            {
                game.curtainRunning = true;
                game.curtainOpening = false;
            }
            if(!game.curtainRunning && frameCount > 30)
            {
                game.onLose();
                releaseImages();
            }
            break;

        default:
            break;
        }
        // This runs after the switch on every pressed update, so shakeReady overrides any state,
        // even 5, and the round ends in onLose.
        if(GameStage.shakeReady)
        {
            state = 7;
        }
    }

    public final void loadImages()
    {
        findImage = GameUtil.loadImage("/game/find.png");
        feedbackImages = new Image[2];
        feedbackImages[0] = GameUtil.loadImage("/game/1_7_4.png");
        feedbackImages[1] = GameUtil.loadImage("/game/1_7_3.png");
        tileImages = new Image[3];
        for(int i = 0; i < tileImages.length; i++)
        {
            // Render uses index 1 before the press and index 2 beneath the select images after it,
            // and it spaces every position by index 1's width.
            tileImages[i] = GameUtil.loadImage((new StringBuffer()).append("/game/3_10_").append(i).append(".png").toString());
        }

        // pair k loads 3_10_w(2k) and 3_10_w(2k+1); pair 2, for example, loads w4 and w5.
        int pair = GameUtil.randomInt(0, 3);
        int pairStarts[] = {
            0, 2, 4, 6
        };
        selectImages = new Image[2];
        selectImages[0] = GameUtil.loadImage((new StringBuffer()).append("/game/3_10_w").append(pairStarts[pair]).append(".png").toString());
        selectImages[1] = GameUtil.loadImage((new StringBuffer()).append("/game/3_10_w").append(pairStarts[pair] + 1).append(".png").toString());
        answerIndex = GameUtil.randomInt(0, 3);
        highlightMode = GameUtil.randomInt(0, 1);
    }

    public final void releaseImages()
    {
        findImage = null;
        feedbackImages = null;
        tileImages = null;
        selectImages = null;
        hintPanel = null;
        // Called right after onWin or onLose; dropping the references lets the collector reclaim
        // the images.
        System.gc();
    }
}
