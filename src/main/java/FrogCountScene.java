/*
 * Runs a frog-counting level: load() builds a random number of frogs by difficulty, and update()
 * releases them one at a time from the bottom and hops them up and to the right while counting
 * fire presses. When every released frog has left the top, shakeReady is set, and the level is won
 * if the press count equals the frog count, otherwise lost. States 5 and 6 then count story_timer
 * to 30, close the curtain and call onWin/onLose followed by release(); render() draws frogs,
 * counter and result from the same shared fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
//  青蛙计数场景
//  图片：4_3_back.png, 4_3_w0~2.png, 4_3_s0~1.png, 1_7_3.png, 1_7_4.png
//  玩法：数青蛙
// ============================================================
public final class FrogCountScene {
	private GameStage game;
	private String hintText = "本关提示:用计数器记录有多少只青蛙，需要眼疾手快呦。"
									+ "操作：在青蛙跑过的同时，按计数器记录青蛙数量。（青蛙个数需对应按键次数）。";
	/**
	 * Drawn only while the curtain is idle; release() sets it to null.
	 */
	private SlideTransition overlay=null;//遮罩
	public FrogCountScene(GameStage game) {
		overlay=new SlideTransition();//新建遮罩
		this.game = game;
		GameStage.levelName = this.game.getDialogText();
		// 关卡信息
		GameStage.titleText = hintText;
		
		story_timer = 0;
	}	 

	// ============================================================
	// 绘制
	// ============================================================
	private int story_state; // 状态 0游戏中 5过关 6失败
	private Image shushuImage=null;// 遮罩图片
	//游戏内容
	private Image backImage = null;// 背景片
	private Image[] numberImages = null;// 计数器图片
	private Image[] frogImages = null;// 青蛙片
	private Image[] markImages = null;// 符号片
	private Image digitImage = null;// 结果数字图片
	private boolean storyDown = false;

	// 计数器按下的图片索引
	private int shushuIndex=0;
	
	private int game_count; // 按键计数
	/**
	 * Index of the newest released frog; it moves forward only when spacing allows, so frogs enter
	 * one after another.
	 */
	private int readyIndex; // 数青蛙就绪序号
	/**
	 * One row per frog: [0] active flag, [1] x, [2] y, [3] step, [4] image index (2 hopping, any
	 * other value standing), [5] ticks in the current phase.
	 */
	private int[][] game_frogs=null;// 青蛙数据

	private int game_speed; // 青蛙移动速度(随难度而变)
	
	public final void render(Graphics g) {
		//绘制操作后画面
		if(!game.curtainRunning){					
			// This black-screen return is taken after the end sequence, when release() has nulled
			// the images below.
			if(story_timer>=30){
				//已经退出游戏
				g.setColor(0x000000);
				g.fillRect(0,0,240,320);
				return;				
			}				
		}
		//背景颜色
		if (story_state == 6) {//再试一次
			g.setColor(0x888888);
		} else if (story_state == 5) {//过关
			g.setColor(0xF8F800);
		} else {//正常游戏
			g.setColor(0x28E9FA);
		}
		g.fillRect(0, 0, 240, 320);

		//游戏道具
		g.drawImage(this.backImage, 120, 151+0, 3);

		// 绘制计数器 
		g.drawImage(this.numberImages[shushuIndex], 232, 160+80, 40);
		//清除按下动作
		shushuIndex=0;
		
		g.setColor(0xffffff);
		// The count is printed centred over the counter, which sits bottom-right anchored at
		// (232,240).
		g.drawString(this.game_count + "", 232 - this.numberImages[0].getWidth() / 2 - 6, 160+80-this.numberImages[0].getHeight()/2-3, 0x11);
		
		// 绘制就绪青蛙
		for (int i = 0; i < this.game_frogs.length; i++) {
			// 就绪青蛙
			if (this.game_frogs[i][0] == 1) {
				// Only active frogs are drawn; frames 1 and 2 alternate as standing and hopping.
				g.drawImage(this.frogImages[this.game_frogs[i][4]],
						this.game_frogs[i][1], this.game_frogs[i][2], 0x03);
			}
		}

		// 结果
		if (story_state == 6) {//再试一次
			// On a loss a mark replaces the count spot and the true frog total is drawn in the
			// centre; a win does the same with the other mark.
			g.drawImage(this.markImages[1], 232 - this.numberImages[0].getWidth() / 2 - 6, 160+80-this.numberImages[0].getHeight()/2-3, 3);
			GameUtil.drawNumber(g, this.game_frogs.length + "", digitImage, 120, 160);
		} else if (story_state == 5) {//过关
			g.drawImage(this.markImages[0], 232 - this.numberImages[0].getWidth() / 2 - 6, 160+80-this.numberImages[0].getHeight()/2-3, 3);
			GameUtil.drawNumber(g, this.game_frogs.length + "", digitImage, 120, 160);
		} 

		//结束后列出全部青蛙
		if (GameStage.shakeReady) {
			for (int i = 0; i < this.game_frogs.length; i++) {
				// All frogs are laid out in a grid using (224/width)-1 columns; for a 32 px wide
				// frog that is 6 columns, so frog 7 lands at x 8+1*32=40 on the second row.
				g.drawImage(this.frogImages[0], 8+ ((i % ((224 /this.frogImages[0].getWidth())-1)) * this.frogImages[0].getWidth()),
						67 + ((i / ((224 / this.frogImages[0].getWidth())-1)) * this.frogImages[0].getHeight()),
						0x10 | 0x04);
			}
		}
		if (!game.curtainRunning) {
			overlay.drawImage(g, shushuImage);
		}
		// 通用界面
		game.paintHud(g,false);
		//绘制对话框
		game.curtainRunning = StageCurtain
				.draw(g, game.curtainRunning, game.curtainOpening,// 对话属性
						game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3],//左按键
						game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);//右按键		
		
	}

	// ============================================================
	// 更新（按键有效 逻辑）
	// ============================================================
	private int story_timer; // 结束计时
	
	/**
	 * Nothing advances unless GameStage.pressed is set.
	 */
	public final void update() {
			if (GameStage.pressed) {
				switch (story_state) {
				// 游戏
				case 0:
					if (!GameStage.shakeReady) {
						// 放出当前青蛙
						if (this.game_frogs[this.readyIndex][0] == 0) {
							// The ready frog is switched on here each tick if it is inactive.
							this.game_frogs[this.readyIndex][0] = 1;
						}

						// 青蛙动画
						boolean allGone = true;
						for (int i = 0; i < this.game_frogs.length; i++) {
							// 青蛙已出发
							if (this.game_frogs[i][0] != 0) {
								//弹跳
								if(this.game_frogs[i][4]==2){
									// A hop lasts 6 ticks and moves x by step+1 and y by -step
									// each tick; at step 8 that is 48 px up per hop.
									this.game_frogs[i][1]+=(this.game_frogs[i][3]+1);
									this.game_frogs[i][2]-=this.game_frogs[i][3];
									//弹跳计时
									this.game_frogs[i][5]++;									
									if(this.game_frogs[i][5]==6){
										//状态切换
										this.game_frogs[i][4]=(this.game_frogs[i][4]==1)?2:1;
										//计时清零
										this.game_frogs[i][5]=0;										
									}
								}else{//原地
									// Standing lasts 3 ticks and then switches back to hopping.
									this.game_frogs[i][5]++;									
									if(this.game_frogs[i][5]==3){
										//状态切换
										this.game_frogs[i][4]=(this.game_frogs[i][4]==1)?2:1;
										//计时清零
										this.game_frogs[i][5]=0;										
									}
								}
								//跑出画面
								if (this.game_frogs[i][2] < 0) {
									// Crossing the top edge makes the frog inactive again.
									this.game_frogs[i][0] = 0;
								}
							}
						}

						// 是否全通过
						for (int i = 0; i < this.game_frogs.length; i++) {
							// allGone stays true only if no frog is active after this tick's
							// movement.
							if (this.game_frogs[i][0] != 0) {
								allGone = false;
								break;
							}
						}

						// 间距足够时准备下一只
						if (this.readyIndex < this.game_frogs.length-1) {
							// The next frog, still at y 240, is released once the current one is
							// 4*step higher; at step 8 that is 32 px, so four hop ticks up from
							// 240.
							if (this.game_frogs[this.readyIndex + 1][2] - this.game_frogs[this.readyIndex][2] >= (this.game_speed << 2)) {
								this.readyIndex++;
							}
						}
						
						// 全部结束
						if (allGone) {
							// Setting shakeReady stops the play logic on later ticks and turns on
							// the full-frog grid in render().
							GameStage.shakeReady = true;
							if (this.game_count == this.game_frogs.length) {
								story_state = 5;
							} else {
								story_state = 6;
							}
						}
						
						// clearKeys() makes one press count once; shushuIndex 1 shows the pressed
						// counter for a single render, which then resets it to 0.
						if(MainCanvas.firePressed){
							//按键计数
							MainCanvas.clearKeys();
							
							this.shushuIndex=1;
							this.game_count++;
						}
						
					}
					break;
				// States 1, 2 and 4 do nothing in this scene.
				case 1:
					break;
				case 2:
					break;
				case 4:
					break;
				// 过关
				case 5:
					// The curtain starts closing at tick 30, and onWin runs on the first tick
					// after that once render() reports the curtain finished.
					GameStage.transitioning=true;
					this.story_timer++;
					if(this.story_timer==30){
						game.curtainRunning=true;
						game.curtainOpening=false;
					}
					//退出场景
					if(!game.curtainRunning&&this.story_timer>30){
						game.onWin();
						release();	
					}						
					break;
				// 再试一次
				case 6:
					GameStage.transitioning=true;
					this.story_timer++;	
					if(this.story_timer==30){
						game.curtainRunning=true;
						game.curtainOpening=false;	
					}					
					//退出场景
					if(!game.curtainRunning&&this.story_timer>30){					
						game.onLose();
						release();
					}					
					break;
				}
			}
	}
	 
	public final void load() {
		// Must run before render() or update(), which both dereference game_frogs and the images
		// loaded here.
		this.digitImage = GameUtil.loadImage("/storymodo/wz9.png");

		this.shushuImage=GameUtil.loadImage("/game/shushu.png");//遮罩图片
		this.backImage = GameUtil.loadImage("/game/4_3_back.png");// 背景片
		this.numberImages = new Image[2];// 计数器图片
		this.numberImages[0] = GameUtil.loadImage("/game/4_3_s0.png");
		this.numberImages[1] = GameUtil.loadImage("/game/4_3_s1.png");
		this.markImages = new Image[2];// 符号片
		this.markImages[0] = GameUtil.loadImage("/game/1_7_4.png");
		this.markImages[1] = GameUtil.loadImage("/game/1_7_3.png");
		this.frogImages = new Image[3];// 青蛙片
		for (int i = 0; i < this.frogImages.length; i++) {
			this.frogImages[i] = GameUtil.loadImage("/game/4_3_w" + i + ".png");
		}

		int frogNum;
		// 青蛙移动速度
		switch (GameStage.difficulty) {
		// 简单（游戏速度，青蛙个数）
		case 0:
			// Difficulties 0-2, 3-5 and 6-7 pick speeds 8, 10 and 12, and within each group the
			// frog count is drawn from 3-5, 8-10 or 12-15; any other value gives speed 14 with
			// 12-15 frogs.
			this.game_speed = 8;
			// The difficulty values 0-8 pick the speed tier (8/10/12/14) and the frog-count band.
			frogNum = GameUtil.randomInt(3, 5);
			break;
		case 1:
			this.game_speed = 8;
			frogNum = GameUtil.randomInt(8, 10);
			break;
		case 2:
			this.game_speed = 8;
			frogNum = GameUtil.randomInt(12, 15);
			break;
		// 中等（游戏速度，青蛙个数）
		case 3:
			this.game_speed = 10;
			frogNum = GameUtil.randomInt(3, 5);
			break;
		case 4:
			this.game_speed = 10;
			frogNum = GameUtil.randomInt(8, 10);
			break;
		case 5:
			this.game_speed = 10;
			frogNum = GameUtil.randomInt(12, 15);
			break;
		// 困难（游戏速度，青蛙个数）
		case 6:
			this.game_speed = 12;
			frogNum = GameUtil.randomInt(3, 5);
			break;
		case 7:
			this.game_speed = 12;
			frogNum = GameUtil.randomInt(8, 10);
			break;
		default:
			this.game_speed = 14;
			frogNum = GameUtil.randomInt(12, 15);
			break;
		}

		// 青蛙数据
		int[][] temp = new int[frogNum][6];
		for (int i = 0; i < temp.length; i++) {
			temp[i][0] = 0;// 是否出发
			// x is one of four lanes, 0, 28, 56 or 84, so frogs
			// drift right while hopping up.
			temp[i][1] = GameUtil.randomInt(0, 3) * 28;// X坐标
			// Every frog starts inactive at y 240 and waits there until it becomes the ready frog.
			temp[i][2] = 240;// Y坐标
			temp[i][3] = game_speed;// 移动速度
			temp[i][4] = GameUtil.randomInt(1, 2);// 动作索引
			temp[i][5] = 0;// 动作计时
		}
		this.game_frogs = temp;
	}

	/**
	 * Only images and the overlay are dropped; game_frogs is kept.
	 */
	public final void release() {
		this.digitImage = null;
		this.shushuImage = null;
		this.backImage = null;
		this.numberImages = null;
		this.frogImages = null;
		this.markImages = null;

		overlay=null;
		
		System.gc();
	}
}
