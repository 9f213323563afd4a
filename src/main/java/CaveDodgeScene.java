/*
 * Runs a dodge-and-enter-the-cave level: load() builds the hero, picks a start spot and sets up 0
 * to 2 patrolling enemies by difficulty, update() advances one tick, and render() draws the frame.
 * update() works only while GameStage.pressed is set and walks story_state from 0 (playing) to 1
 * (walking into the cave) to 5 (win), or to 6 (retry) on an enemy hit or when GameStage.shakeReady
 * is set. States 5 and 6 count story_timer to 30, start the closing curtain, and once render()
 * reports the curtain finished they call onWin/onLose and then release().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
//  躲避洞窟场景
//  图片：4_4_z.png, 4_4_n.png, 4_4_back.png, 4_4_back2.png, 2_4_2.png, 2_4_3.png
//  玩法：躲避敌人走进山洞
// ============================================================
public final class CaveDodgeScene {
	private GameStage game;
	private String hintText = "本关提示:操作主人公躲避敌物走进山洞。操作：上下左右控制角色移动。";
	/**
	 * Drawn over the scene only while the curtain is idle; release() sets it to null.
	 */
	private SlideTransition overlay=null;
	
	public CaveDodgeScene(GameStage game) {
		overlay=new SlideTransition();//新建遮罩
		this.game = game;
		// The level name and hint text go into GameStage's shared fields here, so they are set
		// before load() runs.
		GameStage.levelName = this.game.getDialogText();
		// 关卡信息
		GameStage.titleText = hintText;
		
		story_timer = 0;
	}

	// ============================================================
	// 绘制
	// ============================================================
	private int story_state; // 状态 0游戏中 1进洞 5过关 6失败
	private Image hintImage=null;// 遮罩图片
	//游戏内容
	private Image[] endImages = null;// 结果图片
	private Image skyImage = null;// 背景
	private Image tileImage = null;// 角色图块
	private Image sheetImage = null;// 敌人图片
	private Image door=null;

	/**
	 * Built together with camel_hero_p in load() only while camel_hero_p is null, so a later
	 * load() reuses the same actor and sprite.
	 */
	private AnimatedActor hero; // 角色
	private Sprite camel_hero_p;//图块资源
	// 角色速度
	private int camel_speed = 5;

	/**
	 * One row per enemy: [0] axis (0 vertical, anything else horizontal), [1] x, [2] y, [3] step
	 * per tick, [4] direction (0 adds the step, 1 subtracts it); null when the difficulty gives no
	 * enemies, and both render() and update() check for that.
	 */
	private int[][] enemys; // 敌人数据
	/**
	 * Cycles 0..3 and picks which quarter of the enemy sheet is drawn.
	 */
	private int enemyFrame; // 敌人帧

	private int camelHeroX; // 角色X坐标
	private int camelHeroY; // 角色Y坐标
	/**
	 * Stays -1 until an arrow key is handled, so the idle-pose switch in update() does nothing
	 * before the first move.
	 */
	private int camelDir = -1; // 角色移动方向
	  
	public final void render(Graphics g) {
		//绘制操作后画面
		if(!game.curtainRunning){					
			// story_timer passes 30 only in states 5 and 6, and release() runs when the curtain
			// has finished after that, so this path paints black and returns before touching
			// images that release() has nulled.
			if(story_timer>=30){
				//已经退出游戏
				g.setColor(0x000000);
				g.fillRect(0,0,240,320);
				return;				
			}		
		}
		//背景
		g.setColor(0x000000);
		// Below the door band the hero is drawn after the door and covers it; at or above the band
		// the door is drawn last, so the hero appears to walk behind it into the cave.
		if(this.camelHeroY>62+this.door.getHeight()){
			g.fillRect(0, 0, 240, 320); 
			g.drawImage(this.skyImage, 120, 62, 0x11);
			g.drawImage(this.door, 232, 62, 0x08 | 0x10);//24
			hero.draw(g, this.camelHeroX, this.camelHeroY); 	//角色					
		}else{
			// 角色在门框上方时画在门后
			g.fillRect(0, 0, 240, 320);
			g.drawImage(this.skyImage, 120, 62, 0x11);
			hero.draw(g, this.camelHeroX, this.camelHeroY); 	//角色	 
			g.drawImage(this.door, 232, 62, 0x08 | 0x10);//24
		}

		g.setColor(0xffffff);
		// 绘制敌人
		if (this.enemys != null) {
			for (int i = 0; i < this.enemys.length; i++) {
				// The sheet holds four frames side by side: frame enemyFrame is the slice starting
				// at enemyFrame*width/4, anchored top-left at the enemy's x,y.
				GameUtil.drawRegion(g, sheetImage,//移动图片
						this.enemys[i][1], this.enemys[i][2],
						this.enemyFrame * this.sheetImage.getWidth() / 4, 0,
						this.sheetImage.getWidth() / 4,this.sheetImage.getHeight(), 0x14);
			}			
		}
		//结果
		if (this.story_state == 5) {//过关
			g.drawImage(
					this.endImages[0],
					120,
					160,
					3);
		}
		if (this.story_state == 6) {//再试一次
			g.drawImage(
					this.endImages[1],
					120,
					160,
					3);
		}
		// The hint overlay is shown only while no curtain animation is running.
		if(!game.curtainRunning){
			overlay.drawImage(g, hintImage);
		}
		// 通用界面
		game.paintHud(g,GameStage.pressed);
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
	 * The whole tick is skipped unless GameStage.pressed is set.
	 */
	public final void update() {
		if (GameStage.pressed) {	
			switch (story_state) {
			// 游戏
			case 0:
				if (!GameStage.shakeReady) {
					//角色的主体宽高
					this.hero.update();
					// Hitbox is sprite part 1 moved to the hero position, trimmed 8 px on each
					// side and 30 px off the top, so only the lower body collides.
					int hero_start_x=this.hero.sprite.getPartX(1)+this.camelHeroX+8;
					int hero_start_y=this.hero.sprite.getPartY(1)+this.camelHeroY+30;
					int hero_width=this.hero.sprite.getPartWidth(1)-16;
					int hero_height=this.hero.sprite.getPartHeight(1)-30;						
					// 敌人帧（0~3帧）
					this.enemyFrame++;
					// The frame wraps after 3 so it stays a valid index into the four-slice sheet.
					if (this.enemyFrame > 3) {
						this.enemyFrame = 0;
					}

					// 敌人移动
					if (this.enemys != null) {
						for (int i = 0; i < this.enemys.length; i++) {
							// 垂直移动
							if (this.enemys[i][0] == 0) {
								// Both direction checks run in one tick, so the reversal costs no
								// extra frame: at y 168 with step 3 the enemy goes to 171 (>170),
								// flips to 1 and is set back to 168 in the same tick; it patrols y
								// 102..170.
								if (this.enemys[i][4] == 0) {
									this.enemys[i][2] += this.enemys[i][3];
									if (this.enemys[i][2] > (50 + 120)) {
										this.enemys[i][4] = 1;
									}
								}
								if (this.enemys[i][4] == 1) {
									this.enemys[i][2] -= this.enemys[i][3];
									if (this.enemys[i][2] < 102) {
										this.enemys[i][4] = 0;
									}
								}
							} else {// 水平移动
								// Horizontal patrol works the same way between x 40 and 130.
								if (this.enemys[i][4] == 0) {
									this.enemys[i][1] += this.enemys[i][3];
									if (this.enemys[i][1] > (50 + 80)) {
										this.enemys[i][4] = 1;
									}
								}
								if (this.enemys[i][4] == 1) {
									this.enemys[i][1] -= this.enemys[i][3];
									if (this.enemys[i][1] < (50 -10)) {
										this.enemys[i][4] = 0;
									}
								}
							}

							// 敌人碰撞判断（与角色）
							if (MainCanvas.rectOverlap(hero_start_x,
									hero_start_y, hero_width,
									hero_height,
									this.enemys[i][1], this.enemys[i][2]+10,
									this.sheetImage.getWidth() / 4,this.sheetImage.getHeight()-10)) {
								// A hit ends the loop, so enemies after this one do not move on
								// this tick.
								story_state = 6;// 再试一次
								break;
							}
						}
					}								
						
					
					// 玩家控制上移
					if (MainCanvas.upPressed) {
						// 碰撞判断
						if(MainCanvas.rectOverlap(4+4, 52+10, 240-8, this.door.getHeight(),
								this.camelHeroX-2, this.camelHeroY-5, 
								4, 5)){ //角色上边碰撞门墙
							//洞口区域
							if(MainCanvas.rectOverlap(this.camelHeroX - 5, this.camelHeroY - 5 -2*this.camel_speed, 10, 5, 
									232-this.door.getWidth()+26, 52+10+this.door.getHeight()-30, 
									6, 30)){
								// Moving up is blocked while a 4x5 probe above the hero touches
								// the wall band under the door; the level is won only if a probe
								// two steps ahead also overlaps the 6x30 cave-mouth strip near the
								// door's right edge.
								story_state = 1;// 进洞
								GameStage.transitioning = true;
							}
						}else{
							// 角色上移
							this.camelHeroY -= this.camel_speed;							
						}
						this.camelDir = 0;
						this.hero.setAction(5);
					}
					// 玩家控制下移
					if (MainCanvas.downPressed) {
						// 有限制
						if (this.camelHeroY < 240) {
							// Moving down is refused once y reaches 240 or when the next step
							// would enter the block at x 115..232, y 180..240; moving right checks
							// the same block and stops at x 232.
							if(this.camelHeroY < 240
									&&!MainCanvas.rectOverlap(this.camelHeroX - 5, this.camelHeroY - 5+this.camel_speed, 10, 5,
											80+35, 180, 
											120-3,60)){												
								// 角色下移
								this.camelHeroY += this.camel_speed;								
							}
						}
						this.camelDir = 1;
						this.hero.setAction(3);
					}
					// 玩家控制左移
					if (MainCanvas.leftPressed) {
						// 有限制
						if (this.camelHeroX > 4 + 4) {
							// 角色左移
							this.camelHeroX -= this.camel_speed;
						}
						this.camelDir = 2;
						this.hero.setAction(6);
					}
					// 玩家控制右移
					if (MainCanvas.rightPressed) {
						// 有限制
						if (this.camelHeroX < 232&&!MainCanvas.rectOverlap(this.camelHeroX - 5+this.camel_speed, this.camelHeroY - 5, 10, 5,
								80+35, 180, 
								120-3,60)){
							// 角色右移
							this.camelHeroX += this.camel_speed;
						}
						this.camelDir = 3;
						this.hero.setAction(4);
					}
										
					// With no key held the hero takes the standing pose that matches the last
					// direction moved.
					if (!MainCanvas.anyKeyDown) {
						if (this.camelDir == 0) {// 上
							this.hero.setAction(2);
						} else if (this.camelDir == 1) {// 下
							this.hero.setAction(0);
						} else if (this.camelDir == 2) {// 左
							this.hero.setAction(21);
						} else if (this.camelDir == 3) {// 右 
							this.hero.setAction(1);
						}
					}
				} 
				break;
			// 走进山洞
			case 1:
				// The hero climbs straight up at camel_speed with x unchanged and finishes the
				// level once y drops below 31.
				this.hero.setAction(5);
				//固定X
				this.camelHeroY -= this.camel_speed;
				if (this.camelHeroY < 31) {
					story_state = 5;
					
				}
				break;
			// 过关
			case 5:		
				// At tick 30 the curtain starts closing; render() clears curtainRunning when
				// StageCurtain finishes, and only then does the next tick (timer over 30) call
				// onWin.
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
					// Same sequence as the win state, ending in onLose.
					game.onLose();
					release();
				}					
				break;
			}
			//补充判断
			if(GameStage.shakeReady){
				// Checked after the switch, so a set shakeReady forces the retry state on any tick
				// where the scene is pressed.
				story_state = 6;
			} 
		}
	}

	/**
	 * Must run before render() or update(), since both dereference the images, hero and door
	 * loaded here.
	 */
	public final void load() {
		this.endImages = new Image[2];
		this.endImages[0] = GameUtil.loadImage("/game/2_4_2.png");
		this.endImages[1] = GameUtil.loadImage("/game/2_4_3.png");
		// 初始化
		this.door = GameUtil.loadImage("/game/4_4_back2.png");
		this.sheetImage = GameUtil.loadImage("/game/4_4_n.png");
		this.hintImage = GameUtil.loadImage("/game/4_4_z.png");
		this.skyImage = GameUtil.loadImage("/game/4_4_back.png");
		this.tileImage = GameUtil.loadImage("/game/0_0.png");		
		
		if (this.camel_hero_p==null) {
			this.camel_hero_p = new Sprite("/game/0_0.sprite",this.tileImage);
			this.hero = new AnimatedActor(this.camel_hero_p, 0, 0, 0); 
		}
		
		// 角色起始位置
		int rand = GameUtil.randomInt(0,1);
		// Two start spots: (20,152) facing action 1 when randomInt returns 0, otherwise (80,230)
		// with action 2.
		if (rand == 0) {
			this.camelHeroX = 4 + 16;
			this.camelHeroY = 180-28;//152;
			this.hero.setAction(1);
		} else {
			this.camelHeroX = 4 + 76;
			this.camelHeroY = 240-10;
			this.hero.setAction(2);
		}
		int enemyNum = 0;
		int enemySpeed = 0;
		
		// 敌人数量及移动速度
		switch (GameStage.difficulty) {
		// 简单（敌人个数，移动速度）
		case 0:
			// Difficulties 0 and 3 have no enemies, 1 and 4 one enemy at step 3, 2 and 5 two at
			// step 3, and 6, 7 and anything higher two at step 4.
			enemyNum = 0;
			break;
		case 1:
			enemyNum = 1;
			enemySpeed = 3;
			break;
		case 2:
			enemyNum = 2;
			enemySpeed = 3;
			break;
		// 中等（敌人个数，移动速度）
		case 3:
			enemyNum = 0;
			break;
		case 4:
			enemyNum = 1;
			enemySpeed = 3;
			break;
		case 5:
			enemyNum = 2;
			enemySpeed = 3;
			break;
		// 困难（敌人个数，移动速度）
		case 6:
			enemyNum = 2;
			enemySpeed = 4;
			break;
		case 7:
			enemyNum = 2;
			enemySpeed = 4;
			break;
		default:
			enemyNum = 2;
			enemySpeed = 4;
			break;
		}

		if (enemyNum != 0) {
			// 敌人数据
			int[][] temp = new int[enemyNum][5];
			// 起始位置
			if (rand == 0) {
				// 一个敌人
				if (enemyNum == 1) {
					temp[0][0] = 0;
					temp[0][1] = 50 + 70;
					temp[0][2] = 50 + 62;
					temp[0][3] = enemySpeed;
					temp[0][4] = 0;
				} else {
					// With two enemies, row 0 is the vertical patroller at (120,112) and row 1 the
					// horizontal one at (50,150), whichever start spot was chosen.
					for (int i = 0; i < temp.length; i++) {
						temp[i][0] = i % 2;// 移动方向
						// 角色上
						if (i == 0) {
							temp[i][1] = 50 + 70;
							temp[i][2] = 50 + 62;
						} else {
							// 角色下边
							temp[i][1] = 50;
							temp[i][2] = 50 + 100;
						}
						temp[i][3] = enemySpeed;
						temp[i][4] = 0;
					}
				}
			} else {
				// 一个敌人
				if (enemyNum == 1) {
					temp[0][0] = 1;
					temp[0][1] = 50;
					temp[0][2] = 50 + 100;
					temp[0][3] = enemySpeed;
					temp[0][4] = 0;
				} else {
					for (int i = 0; i < temp.length; i++) {
						temp[i][0] = i % 2;// 移动方向
						// 角色上
						if (i == 0) {
							temp[i][1] = 50 + 70;
							temp[i][2] = 50 + 62;
						} else {
							// 角色下
							temp[i][1] = 50;
							temp[i][2] = 50 + 100;
						}
						temp[i][3] = enemySpeed;
						temp[i][4] = 0;
					}
				}
			}
			this.enemys = temp;
		} else {
			this.enemys = null;
		}

	}

	/**
	 * Drops the images, hero and overlay; a later load() builds the hero again because
	 * camel_hero_p is null.
	 */
	public final void release() {
		this.endImages = null;
		this.hintImage = null;		
		this.skyImage = null;
		this.tileImage = null;
		this.sheetImage = null;
		this.door = null;
		this.hero = null;
		this.camel_hero_p = null;

		overlay=null;
	
		System.gc();
	}
}
