/*
 * Runs one multiple-choice question. load() picks one of three topics, places one correct answer
 * among 2 to 4 distinct distractors from that topic's wrong list, and shuffles them into
 * answerSequence. update() moves a wrapping cursor with up and down and grades the fire press with
 * isCorrectAnswer(), setting state 5 for right or 6 for wrong, while a set GameStage.shakeReady
 * forces state 7. In states 5, 6 and 7 it counts 30 frames, closes the curtain, then calls
 * game.onWin() or game.onLose() and release(). paint() draws the question image, the answer rows
 * and the hand at selected, and reveals the correct row after a keyed verdict.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 判定关
 *
 */
public final class QuizAnswerScreen
{
	//判定标题图
	private Image judgeImage = null;
	//问题分类图
	private Image titleImage = null;
	
	//手
	private Image handImage = null;
	
	//标记图
	private Image[] resultMarkers = null;
	
	//全局选择
	private String[] answerSequence = null;
	//本题正确答案集合
	private String[] correctAnswers = null;

	//选项
	private int selected = 0;
	//人名
	private String[] characterName = { "李天放", "阎小玉", "刘邦", "刘若雨" };
	//节目
	private String[] radioProgram = { "选秀节目", "4个女主人公", "手机游戏", "小游戏合集" };
	//休闲
	private String[] recreation = { "随时娱乐", "购买方便", "内容丰富", "画面艳丽" };
	//人物
	private String[] characterLevel = {"阎王", "牛头", "马面", "蚩尤", "陆小凤", "西门庆", "王小虎" };
	//游戏类型
	private String[] bestPlaying = { "RPG游戏", "音乐节目", "无聊的游戏", "网络游戏", "文字游戏", "外国游戏", "动作游戏" };
	//游戏特点
	private String[] gameFeatures = { "需要光盘", "容量大", "种类单一", "不易购买", "黑白画面", "没有声音", "全部免费" };
	
	//判断
	private int state = 0;
	//游戏帧数
	private int frameCount = 0;
	//本关提示
    private String hint = "本关提示:选择你所知道的正确答案。操作：上下选择正确答案，按5键确定。";
	//本关提示面板
    private SlideTransition titlePanel = null;
	//游戏逻辑类
	private GameStage game;
	//构造
	public QuizAnswerScreen(GameStage game)
	{
		titlePanel = new SlideTransition();
		this.game = game;
		//初始化标题
		GameStage.levelName = this.game.getDialogText();
		//初始化操作提示
        GameStage.titleText = hint;
        //游戏帧数
        frameCount = 0;
    }
    
    //绘制方法
	public final void paint(Graphics g)
	{
		//对白结束，本关结束并跳转到下一关则清空画布
		if (!game.curtainRunning && frameCount>=30)
		{
			// The screen goes blank once the 30-frame countdown and curtain are done; release()
			// runs only under this condition, so the nulled images are never drawn.
			g.setColor(0);
			g.fillRect(0,0,240,320);
			return;
		}
		//背景黑色
		g.setColor(0);
		g.fillRect(0,0,240,320);
		if (GameStage.pressed)
		{
			//绘制判定问题
			g.drawImage(titleImage, 120, 67, 17);
			//绘制回答
			for(int i = 0; i < answerSequence.length; i++)
			{
				// Only keyed verdicts reveal the answer: in states 5 and 6 the single correct row
				// turns white, since no distractor list shares a string with its topic's correct
				// list, while state 7 keeps every row in 0xECE444.
				if(state == 5 ||
				   state == 6)
				{
					if(isCorrectAnswer(answerSequence[i]))
					{
						g.setColor(0xFFFFFF);
					}
					else
					{
						g.setColor(0xECE444);
					}
				}
				else
				{
					g.setColor(0xECE444);
				}
				// Rows are 23 px apart below the question image; with a 40 px image, row 2 has its
				// top at 62+40+20+46=168, and anchor 17 (HCENTER|TOP) centres the text on x=120.
				g.drawString(answerSequence[i], 120, 62 + titleImage.getHeight() + 20 + i*23, 17);
			}
			//绘制手的选择
			g.drawImage(handImage, 70, 62 + titleImage.getHeight() + 20 + selected*23, 24);
			//绘制对错标记
			if(state == 5)
			{
				// The marker overlays the chosen row: resultMarkers[0] in state 5,
				// resultMarkers[1] in state 6, and none in state 7.
				g.drawImage(resultMarkers[0], 120, 62 + titleImage.getHeight() + 20 + selected*23, 17);
			}
			if(state == 6)
			{
				g.drawImage(resultMarkers[1], 120, 62 + titleImage.getHeight() + 20 + selected*23, 17);				
			}
		}
		//绘制标题文字
		if (!game.curtainRunning)
		{
			titlePanel.drawImage(g,judgeImage);
		}		
		//绘制游戏内文字
		game.paintHud(g, GameStage.pressed);
		//判断本关对白状态
		game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, 
				 game.curtainParams[0],game.curtainParams[1],
				 game.curtainParams[2],game.curtainParams[3],
				 game.curtainParams[4],game.curtainParams[5],
				 game.curtainParams[6],game.curtainParams[7]);
    }
    
    //游戏逻辑
	public final void update()
	{
		if (GameStage.pressed)
		{
			switch(state)
			{
			//选择状态
			case 0:
				// Input is read only while no shake request is pending.
				if (!GameStage.shakeReady)
				{
					//向上选择
					if (MainCanvas.upPressed)
					{
						MainCanvas.clearKeys();
						selected--;
						// The selection wraps around in both directions, so it stays a valid index
						// into answerSequence.
						if(selected < 0)
						{
                            selected = answerSequence.length - 1;
						}
					}
					//向下选择
					if (MainCanvas.downPressed)
					{
						MainCanvas.clearKeys();
						selected++;
						if(selected > (answerSequence.length - 1))
						{
                            selected = 0;
						}
					}
					
					//确定键判断
					if(MainCanvas.firePressed)
					{
						MainCanvas.clearKeys();
						// Grading compares strings, not positions, so the shuffle in load() does
						// not affect it.
						if(isCorrectAnswer(answerSequence[selected]))
						{
							state = 5;		//判断-对
						}
						else
						{
							state = 6;		//判断-错
						}
					}
				}
				break;	
			//判断-对	
			case 5:
				// At exactly frame 30 the curtain starts closing; the win callback runs on the
				// first update after paint() reports that the curtain has stopped.
				GameStage.transitioning = true;
				frameCount++;
				if (frameCount==30)
				{
					game.curtainRunning=true;
					game.curtainOpening = false;
				}
				if(!game.curtainRunning)
				{
					if (frameCount>30)
					{
						game.onWin();
						this.release();
					}
				}
				break;
			//按键判断错误
			case 6:
			//摇一摇判断错误	
			case 7:
				// Keyed and shake failures share this lose path.
				GameStage.transitioning = true;
				frameCount++;
				if (frameCount==30)
				{
					game.curtainRunning=true;
					game.curtainOpening = false;
				}
				if(!game.curtainRunning)
				{
					if (frameCount>30)
					{
						game.onLose();
						this.release();
					}
				}
				break;
			}
			//摇一摇失败判断错误
			if(GameStage.shakeReady)
			{
				// This runs after the switch on every update, so a shake request replaces any
				// state with 7, including a pending win in state 5.
				state = 7;		//判断-错
			}
		}
	}
	//答案是否正确
	private boolean isCorrectAnswer(String answer)
	{
		//在正确答案中查找
		for(int j = 0; j < correctAnswers.length; j++)
		{
			// Linear scan of the topic's four correct strings, returning true on the first equals
			// match.
			if(correctAnswers[j].equals(answer))
			{
				return true;
			}
		}
		return false;
	}
	//查询数组有无重复内容
	private static boolean repeatJudge(int temp[])
    {
        // Checks every pair i<j; an empty or one-element array has no pairs and returns false.
        for(int i = 0 ; i < temp.length ; i ++)
        {
            for(int j = i + 1 ; j < temp.length ; j ++)
            {
                if(temp[i] == temp[j])
                {
                    return true;
                }
            }
        }
        return false;
    }
    //加载判定关资源
	public final void load()
    {
		//标记图片初始化
		resultMarkers = new Image[2];
		resultMarkers[0] = GameUtil.loadImage("/game/1_7_4.png");
		resultMarkers[1] = GameUtil.loadImage("/game/1_7_3.png");
		//加载判定标题图片
		judgeImage = GameUtil.loadImage("/game/panduan.png");
		//tag值
		int tag = GameUtil.randomInt(0, 2);
		//标题图片
		titleImage = GameUtil.loadImage("/game/3_6_w"+ tag +".png");
		//标题对应干扰项
		String wrongSequence[];
		//不同tag值处理
		if (tag == 0)
		{
			// tag selects both the question image and the matching correct and distractor lists;
			// any value other than 0 or 1 falls to the third topic.
			correctAnswers = characterName;
			wrongSequence = characterLevel;
		}
		else if (tag == 1)
		{
			correctAnswers = radioProgram;
			wrongSequence = bestPlaying;
		}
		else
		{
			correctAnswers = recreation;
			wrongSequence = gameFeatures;
		}
		//手的图片
		handImage = GameUtil.loadImage("/game/3_6_hand.png");
		//回答个数
		int answerCount = 0;
		switch(GameStage.difficulty)
		{
		// The answer count cycles 3, 4, 5 with difficulty, and any other value gives 5; one slot
		// holds the correct answer and the rest hold distractors.
		case 0:
			answerCount = 3; break;
		case 1:
			answerCount = 4; break;
		case 2:
			answerCount = 5; break;
		case 3:
			answerCount = 3; break;
		case 4:
			answerCount = 4; break;
		default:
			answerCount = 5; break;
		}
		//设置随机数，不重复
		int wrongIndices[] = new int [answerCount - 1];
		//重复数产生
		while(true)
		{
			//赋值最前方，循环
			for(int i = 0 ; i < wrongIndices.length; i++)
			{
				//赋值随机数
				wrongIndices[i] = GameUtil.randomInt(0, 6);
			}
			//创建的这个数组的值是否有重复
			if (!repeatJudge(wrongIndices))
			{
				// Distractor indices are redrawn as a whole until all differ, so no distractor
				// appears twice.
				break;
			}
		}
		//字符串赋值
		String answerSequenceString[] = new String [answerCount];
		//循环，对应区域字符串赋值
		for(int i = 0; i < answerSequenceString.length; i++)
		{
			//区分，当是0时等于随机数赋予正确答案
			if(i==0)
			{
				// Before shuffling, slot 0 always holds a random correct answer; the shuffle below
				// moves it.
				answerSequenceString[i] = correctAnswers[GameUtil.randomInt(0, 3)];
			}
			else//不为零的值赋予干扰项（随机数）
			{
				answerSequenceString[i] = wrongSequence[wrongIndices[i-1]];
			}
		}
		//无重复序列
		while(true)
		{
			//序列长度
			int[] order = new int [answerSequenceString.length];
			// This shuffle retries random draws until order is a permutation of 0..length-1, so
			// every answer appears exactly once.
			for(int i = 0; i < order.length; i++)
			{
				//赋值随机数
				order[i] = GameUtil.randomInt(0, order.length-1);
			}
			//无重复
			if (!repeatJudge(order))
			{
				//赋值到全局选择
				answerSequence = new String[answerCount];
				for(int i = 0; i < answerSequence.length; i++)
				{
					// Row i shows the answer at order[i]; for example, order {2,0,1} puts the
					// former slot 2 first.
					answerSequence[i] = answerSequenceString[order[i]];
				}
				break;
			}
		}
    }
	//   释放
	public final void release()
	{
		//主题图片
		judgeImage = null;
		//问题分类图
		titleImage = null;
		//手
		handImage = null;
		//标记图
		resultMarkers = null;
		//标题
		titlePanel=null;
		//垃圾清理
		System.gc();
	}
}
