/*
 * Runs one balance-scale round. load() fills each pan with a random stack of 3 to 5 labels and
 * adds each label's index plus one into leftWeight and rightWeight. update() turns a left or right
 * key press into a verdict, and paint() draws the scale tilting toward the heavier pan. The shared
 * state field drives both methods: 0 accepts input, 1 is a forced verdict when
 * GameStage.shakeReady is set, 5 is a correct pick and 6 a wrong one. In states 5 and 6, update()
 * counts 30 frames, closes the stage curtain, then calls game.onWin() or game.onLose() and
 * release(). The constructor runs first, then load() must run before update() or paint() see
 * GameStage.pressed as true, since both read the images and sequences load() creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 判定关（天平游戏）
 *
 */
public final class BalanceChoiceScreen
{
	//判定标题图
	private Image judgeImage = null;
	//天平面板图
	private Image[] panelImages = null;
	//标签图
	private Image[] optionImages = null;
	//左右标签序列（标签图下标）
	private int[] leftSequence = null, rightSequence = null;
	
	//选择的一边，0左1右
	private int selected = -1;
	//人物图片
	private Image characterImage = null;
	
	//选择标记图
	private Image[] choiceMarkers = null;
	
	//左-重量
	private int leftWeight = 0;
	//右-重量
    private int rightWeight = 0;
	
	//人物精灵
	private AnimatedActor characterActor = null;
	//角色的精灵
	private Sprite characterSprite = null;
	
	//左右盘的偏移
	private int leftOffset = 0, rightOffset = 0;
	//选择状态0，强制判定状态1，判断对错 5/6
    private int state = 0;
	//游戏帧数
	private int frameCount = 0;
	//本关提示
    private String hint = "本关提示:那边看起来更重一些呢？左边还是右边？操作：按左右选择较重的一边。";
	//本关提示面板
    private SlideTransition titlePanel = null;
	//游戏主线类
	private GameStage game;
	//构造方法
	public BalanceChoiceScreen(GameStage game)
	{
		// The constructor only publishes the level name and hint into GameStage's static fields;
		// images and label stacks stay null until load() runs.
		titlePanel = new SlideTransition();
		//接收主游戏类
        this.game = game;
		//初始化本关标题
		GameStage.levelName = this.game.getDialogText();
		//初始化本关提示
        GameStage.titleText = hint;
        //重置游戏帧数
        frameCount = 0;
    }
    
    //绘制方法
	public final void paint(Graphics g)
	{
		//对白结束，本关结束并跳转到下一关则清空画布
		if (!game.curtainRunning&&frameCount>=30)
		{
			// Once frameCount has reached 30 and the curtain has stopped, only a black screen is
			// drawn; release() is called only under this same condition, so this return also keeps
			// paint from reading the images release() nulls.
			g.setColor(0);
			g.fillRect(0,0,240,320);
			return;
		}
		//绘制背景
		g.setColor(0x1A4ADD);
		g.fillRect(0, 0, 240, 320);
		// Scene content is drawn only while GameStage.pressed is true; the title panel, HUD and
		// curtain below are drawn either way.
		if (GameStage.pressed)
		{
			//绘制天平底座
			g.drawImage(panelImages[0], 120, 240, 33);
			//如果是选完状态，按两边重量绘制倾斜的横梁
			if(state == 5 ||
			   state == 6)
			{
				// The beam follows the real weights, not the player's pick: panelImages[4] when
				// the right side is heavier, panelImages[3] otherwise, and load() never leaves the
				// two weights equal.
				if(rightWeight > leftWeight)
				{
					// Anchor 33 is Graphics.HCENTER|Graphics.BOTTOM, so each y given with it is
					// the bottom edge of the image, centred on x.
					g.drawImage(panelImages[4], 120, 240 - panelImages[0].getHeight()/2, 33);
				}
				else
				{
					g.drawImage(panelImages[3], 120, 240 - panelImages[0].getHeight()/2, 33);
				}
			}
			//选择时绘制中间平衡
			else
			{
				// Until a verdict is reached the level beam panelImages[2] is shown.
				g.drawImage(panelImages[2], 120, 240 - panelImages[0].getHeight()/2, 33);
			}
			//绘制左边盘
			g.drawImage(panelImages[1], 70, 
			            240 - panelImages[0].getHeight()/2-panelImages[1].getHeight()/2
					+leftOffset, 33);
			//绘制右边盘
			g.drawImage(panelImages[1], 170, 
					    240 - panelImages[0].getHeight()/2-panelImages[1].getHeight()/2
					+rightOffset, 33);
			//绘制人物标题
            g.drawImage(panelImages[5], 120, 67, 17);
			//绘制人物
			characterActor.draw(g, 120, 62 + panelImages[5].getHeight() + 10);
			//绘制左边标签
			for(int i = 0; i < leftSequence.length; i++)
			{
				// Labels stack bottom-up on the pan: label 0 sits 20 px above the pan line, and
				// each later label is raised by the heights of all labels beneath it, less 6 px
				// per level so neighbours overlap; with a 40 px base and 30 px labels, i=0 ends at
				// 200, i=1 at 200-30+6=176 and i=2 at 200-60+12=152.
				if( i == 0)
				{
					g.drawImage(optionImages[leftSequence[i]],
					            70,
								240 - panelImages[0].getHeight()/2 - 20 + leftOffset,
								33
					);
				}
				//从第二个标签起向上叠放
				else if( i == 1)
				{
					g.drawImage(optionImages[leftSequence[i]],
				            70,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[leftSequence[i-1]].getHeight() + 6 * i + leftOffset,
							33
					);
				}
				else if( i == 2)
				{
					g.drawImage(optionImages[leftSequence[i]],
				            70,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[leftSequence[i-1]].getHeight() - optionImages[leftSequence[i-2]].getHeight() + 6 * i + leftOffset,
							33
					);
				}
				else if( i == 3)
				{
					g.drawImage(optionImages[leftSequence[i]],
				            70,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[leftSequence[i-1]].getHeight() - optionImages[leftSequence[i-2]].getHeight() - optionImages[leftSequence[i-3]].getHeight() + 6 * i + leftOffset,
							33
					);
				}
				else
				{
					// This branch subtracts exactly four earlier heights plus the constant 24
					// (6*4), which matches the stack only for i=4; load() creates at most five
					// labels, so i never exceeds 4.
					g.drawImage(optionImages[leftSequence[i]],
				            70,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[leftSequence[i-1]].getHeight() - optionImages[leftSequence[i-2]].getHeight() - optionImages[leftSequence[i-3]].getHeight() - optionImages[leftSequence[i-4]].getHeight() + 24 + leftOffset,
							33
					);
				}
			}
			//绘制右边标签
			for(int i = 0; i < rightSequence.length; i++)
			{
				// Same stacking as the left pan, at x=170 and shifted by rightOffset.
				if( i == 0)
				{
					g.drawImage(optionImages[rightSequence[i]],
					            170,
								240 - panelImages[0].getHeight()/2 - 20 + rightOffset,
								33
					);
				}
				//从第二个标签起向上叠放
				else if( i == 1)
				{
					g.drawImage(optionImages[rightSequence[i]],
				            170,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[rightSequence[i-1]].getHeight() + 6 * i + rightOffset,
							33
					);
				}
				else if( i == 2)
				{
					g.drawImage(optionImages[rightSequence[i]],
				            170,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[rightSequence[i-1]].getHeight() - optionImages[rightSequence[i-2]].getHeight() + 6 * i + rightOffset,
							33
					);
				}
				else if( i == 3)
				{
					g.drawImage(optionImages[rightSequence[i]],
				            170,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[rightSequence[i-1]].getHeight() - optionImages[rightSequence[i-2]].getHeight() - optionImages[rightSequence[i-3]].getHeight() + 6 * i + rightOffset,
							33
					);
				}
				else
				{
					g.drawImage(optionImages[rightSequence[i]],
				            170,
							240 - panelImages[0].getHeight()/2 - 20 - optionImages[rightSequence[i-1]].getHeight() - optionImages[rightSequence[i-2]].getHeight() - optionImages[rightSequence[i-3]].getHeight() - optionImages[rightSequence[i-4]].getHeight() + 24 + rightOffset,
							33
					);
				}
			}
			//绘制标记
			if(selected == 0)
			{
				// A marker is drawn only once a key pick has set selected; choiceMarkers[0] marks
				// state 5 and choiceMarkers[1] any other state, centred on the chosen pan's top
				// edge.
				if(state == 5)
				{
					g.drawImage(choiceMarkers[0], 70, 240 - panelImages[0].getHeight()/2 - panelImages[1].getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
				}
				else
				{
					g.drawImage(choiceMarkers[1], 70, 240 - panelImages[0].getHeight()/2 - panelImages[1].getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
				}
			}
			else if(selected == 1)
			{
				if(state == 5)
				{
					g.drawImage(choiceMarkers[0], 170, 240 - panelImages[0].getHeight()/2 - panelImages[1].getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);	
				}
				else
				{
					g.drawImage(choiceMarkers[1], 170, 240 - panelImages[0].getHeight()/2 - panelImages[1].getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
				}
			}
		}
		//绘制标题文字
		if (!game.curtainRunning)
		{
			// The title panel is hidden while the curtain runs.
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
		// Logic advances only while GameStage.pressed is true, the same gate paint() uses.
		if (GameStage.pressed)
		{
			switch(state)
			{
			//选择状态
			case 0:
				// Keys are ignored once GameStage.shakeReady is set; the check after the switch
				// moves to state 1 instead.
				if (!GameStage.shakeReady)
				{
					//选择左方天平
					if (MainCanvas.leftPressed)
					{			
						MainCanvas.clearKeys();
						characterActor.setAction(4);
						selected = 0;
						// Picking left is correct only if left is strictly heavier; either way the
						// offsets follow the real weights, with the heavier pan moving down 4 px
						// and the lighter one up 10 px.
						if(leftWeight > rightWeight)
						{
							state = 5;		//判断-对
			                //降偏移
	                        leftOffset += 4 ;
	                        rightOffset -=10 ;
						}
						else
						{
							state = 6;		//判断-错
							//升偏移
							leftOffset -= 10 ;
	                        rightOffset += 4 ;
						}
					}
					//选择右方天平
					if (MainCanvas.rightPressed)
					{
						MainCanvas.clearKeys();
						characterActor.setAction(5);
						selected = 1;
						// Mirror of the left pick: right must be strictly heavier, and again the
						// heavier pan drops 4 and the lighter rises 10.
						if(rightWeight > leftWeight)
						{
							state = 5;		//判断-对
			                //降偏移
	                        leftOffset -=10 ;
	                        rightOffset += 4 ;
						}
						else
						{
							state = 6;		//判断-错
							//升偏移
							leftOffset += 4 ;
	                        rightOffset -=10 ;
						}
					}
				}
				break;
			//判断
			case 1:
				{
					// Forced verdict: tilts the pans by the real weights just as a pick would,
					// leaves selected as it was, and always ends in the losing state 6.
					if(leftWeight > rightWeight)
                    {
                        //降偏移
                        leftOffset += 4 ;
                        rightOffset -=10 ;
                    }
                    else
                    {
                        //升偏移
                        leftOffset -= 10 ;
                        rightOffset += 4 ;
                    }
					state = 6;		//判断-错
                }
				break;
			//判断-对	
			case 5:
				// Each update in a verdict state counts one frame; at exactly frame 30 the curtain
				// starts closing, and once StageCurtain.draw in paint() sets curtainRunning false,
				// onWin() runs and the screen releases itself.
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
			//错
			case 6:
				// Losing path with the same 30-frame timing as state 5, ending in onLose().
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
				}break;	
			}
			//状态设置
			if(GameStage.shakeReady
			&& state != 6)
			{
				// This runs after the switch on every update, so a shake request replaces state 0
				// and also state 5 with 1, but never a settled state 6.
				state = 1;
            }
		}
	}

	//加载资源文件
    public final void load()
    {
    	//加载判定标题
        judgeImage = GameUtil.loadImage("/game/panduan.png");
        //加载标记X和V
        choiceMarkers = new Image[2];
        // Index 0 is drawn for state 5 and index 1 otherwise, as paint() uses them.
        choiceMarkers[0] = GameUtil.loadImage("/game/3_4_v.png");
        choiceMarkers[1] = GameUtil.loadImage("/game/3_4_x.png");
        //初始化天平面板图
		panelImages = new Image[ 6 ];
		for(int i = 0 ; i < panelImages.length ; i ++)
		{
			// Loads six panel images whose indices paint() uses as base, pan, level beam, the two
			// tilted beams and the character title.
			panelImages[i] = GameUtil.loadImage("/game/3_5_" + i + ".png");
		}
		//初始化人物图
		characterImage = GameUtil.loadImage("/game/2_4_0.png");
		//人物精灵
		if (characterSprite == null)
		{
			// The sprite and actor are built only when no sprite exists yet, so a repeated load()
			// keeps the existing actor and its current action.
			characterSprite = new Sprite("/game/2_4_0.sprite", characterImage);	
			characterActor = new AnimatedActor(characterSprite,0,0,0);
			characterActor.setAction(3);
		}
		//初始化j标签
		optionImages = new Image[3];
		for(int i = 0; i < optionImages.length; i++)
		{
			optionImages[i] = GameUtil.loadImage("/game/3_5_j"+i+".png");
		}
		
		//左右标签数量
		int chooses = 0;
		//标签数量
		switch(GameStage.difficulty)
		{
		// The label count per side cycles 3, 4, 5 as difficulty rises; any value outside 0 to 7
		// gives 5.
		case 0:
			chooses = 3; break;
		case 1:
			chooses = 4; break;
		case 2:
			chooses = 5; break;
		case 3:
			chooses = 3; break;
		case 4:
			chooses = 4; break;
		case 5:
			chooses = 5; break;
		case 6:
			chooses = 3; break;
		case 7:
			chooses = 4; break;
		default:
			chooses = 5; break;
		}
		//左右选择
		int leftLabels[] = new int [chooses];
		int rightLabels[] = new int [chooses];
		//左右两边不能完全相等
		while(true)
		{
			//赋值最前方，循环
			for(int i = 0; i < leftLabels.length; i++)
			{
				//左右对应位置重量
				leftLabels[i] = GameUtil.randomInt(0,2);
				// A label index counts as its weight minus one, so index 2 weighs 3; the sums
				// build up in the fields across retries, and the loop repeats until the running
				// totals differ.
				rightLabels[i] = GameUtil.randomInt(0,2);
				leftWeight += (leftLabels[i]+1);
				rightWeight += (rightLabels[i]+1);
			}
			//两边重量不相等
			if(leftWeight != rightWeight)
			{
                break;
			}
		}
		//对应位置重量赋值
		leftSequence = leftLabels;
		// The arrays are stored only after the loop ends, so the pans show the last draw.
		rightSequence = rightLabels;
    }

    //释放资源
	public final void release()
	{
		//释放标题图片
        judgeImage = null;
        //释放天平图片
		panelImages = null;
        //释放j标签
		optionImages = null;
		//释放人物图片
		characterImage = null;
		//释放标记图片
        choiceMarkers = null;
        //释放人物动作
		characterActor = null;
		//释放人物精灵
		characterSprite = null;
		//释放标题
		titlePanel=null;
		//垃圾回收
		System.gc();
    }
}
