/*
 * A lane-dodging driving level in which the player steers one car across four lanes while other
 * cars scroll down. update runs only while game.pressed, and its state drives a flow from play (0)
 * to explosion (1) to the closing curtain and lose (2). States 5 and 6 are curtain-then-win and
 * curtain-then-lose, and shaking ends the level as a win. The traffic slots are shared: update
 * fills them and tests collisions, while paint moves them down and frees those past the screen
 * bottom. traffic, roads, carPicture, sprite and a non-zero spacing must be set before the first
 * update or paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage2{


	public GameStage game;	
	private String tipText= "本关提示:驾驶技术很重要，不然哪个女生敢坐？操作：左右控制躲避前方车辆。";
	SlideTransition panel = null;
	private int state=0;
	int time=0;
	private int roadY;
	
	//玩家操作的车
	int playerX;	//车辆的位置
	int playerY;			//车辆位置
	//“敌人”
	int rollSpeed = 10;						//road roll speed
	int[] trackPosition = {57,98, 142,183};	//四道的位置
	/**
	 * Slots are reused round-robin through carCount; [0] == 1 marks a live car, and [2] is its
	 * bottom edge in screen pixels.
	 */
	int[][] traffic; 						// 每辆车：[0]是否存在 [1]x [2]y [3]速度 [4]车型
	private int carCount = 0;			
	int spacing = 0;

	Image frameImage= null;
	Image[] roads = null;						// 路面与路边
	Image[] carPicture =null;						// 车
	Image zImage = null;
	AnimatedActor explosion1 = null;
	Sprite sprite = null;		
	private int lastTrack = 0;
	public Stage2(GameStage game) {
		panel = new SlideTransition();
		this.game=game;						
		game.levelName = this.game.getDialogText();
		game.titleText = tipText; 

		time=0;
	}
	
	public final void update() {
		if(game.pressed){
			switch(state){
			case 0:

				if(!game.transitioning){
					// The slot is filled only when free. Speed is rollSpeed+2..6 px
					// per frame. Difficulty 0 spawns only type 0.
					if(traffic[carCount][0] == 0){
						traffic[carCount][0] = 1;
						int lane = GameUtil.randomInt(0, 3);
						traffic[carCount][1] = trackPosition[lane];
						traffic[carCount][2] = 0;
						traffic[carCount][3] = rollSpeed+GameUtil.randomInt(2, 6);
						if(GameStage.difficulty == 0)
							traffic[carCount][4] = 0;
						else
							traffic[carCount][4] = GameUtil.randomInt(0, 1);

						// A spawn in the same lane as the previous one is cancelled and carCount
						// steps back one slot (not below 0), so placement is retried on a later
						// frame. lastTrack still takes the lane.
						if(lastTrack == lane){//避免死亡陷阱
							traffic[carCount][0] = 0;
							if(carCount!=0)
								carCount--;
						}
						lastTrack = lane;
					}

					// Moves to the next slot, wrapping round, once the current car has travelled
					// 320/spacing px. spacing must be non-zero by then.
					if(traffic[carCount][2] >= 320/spacing)
						if(++carCount > traffic.length -1)
							carCount = 0;

					// roadY is the offset paint adds to each road tile row; past 320 it jumps back
					// to one tile height.
					roadY += rollSpeed;
					if(roadY > 320)
						roadY = roads[0].getHeight();

					// Steps are 10 px and only checked against lanes 0 and 3 before moving, so
					// playerX can end a step past those lane centres.
					if(MainCanvas.leftPressed && playerX > trackPosition[0])//左
						playerX -= 10;
					if(MainCanvas.rightPressed && playerX < trackPosition[3])//右
						playerX += 10;

					for(int i=0;i<traffic.length;i++){
						if(traffic[i][0] == 1)//未消失
							if(traffic[i][4] == 0){
								// Both boxes match paint's HCENTER|BOTTOM anchoring: width centred
								// on x, bottom at y. The player uses carPicture[0]; type 0 cars
								// use carPicture[1] and type 1 cars carPicture[2].
								if(MainCanvas.rectOverlap(playerX-carPicture[0].getWidth()/2, playerY-carPicture[0].getHeight(), 
										carPicture[0].getWidth(), carPicture[0].getHeight(),
										traffic[i][1]-carPicture[1].getWidth()/2,traffic[i][2]-carPicture[1].getHeight(), 
										carPicture[1].getWidth(), carPicture[1].getHeight())){
									GameStage.transitioning=true;
									state=1;
									explosion1 = new AnimatedActor(sprite, 0, playerX, playerY-carPicture[0].getHeight()/2);
								}
							}else{
								if(MainCanvas.rectOverlap(playerX-carPicture[0].getWidth()/2, playerY-carPicture[0].getHeight(), 
										carPicture[0].getWidth(), carPicture[0].getHeight(),
										traffic[i][1]-carPicture[2].getWidth()/2,traffic[i][2]-carPicture[2].getHeight(), 
										carPicture[2].getWidth(), carPicture[2].getHeight())){
									GameStage.transitioning=true;
									state=1;	
									explosion1 = new AnimatedActor(sprite, 0, playerX, playerY-carPicture[0].getHeight()/2);
								}
							}
					}
				}

				break;

			case 1:

				// The explosion advances in paint; state 2 also stops paint drawing the player
				// car.
				if(explosion1.isAnimationFinished())// 动画播放完毕，跳到下一段
					state = 2;

				break;
			case 2:
				GameStage.transitioning=true;
				time++;
				// At tick 30 the curtain starts closing; the loss is reported only after
				// curtainRunning clears again.
				if(time ==30){
					game.curtainRunning=true;
					game.curtainOpening=false;
				}
				if(!game.curtainRunning && time >30){
					game.onLose();										
					release();
				}				
				break;
				
			case 5:
				GameStage.transitioning=true;
				time++;
				if(time ==30){
					game.curtainRunning=true;
					game.curtainOpening=false;
				}
				if(!game.curtainRunning && time >30){
					game.onWin();										
					release();
				}				
				break;
				
			case 6:
				GameStage.transitioning=true;
				time++;
				if(time ==30){
					game.curtainRunning=true;
					game.curtainOpening=false;
				}
				if(!game.curtainRunning && time >30){
					game.onLose();										
					release();
				}				
				break;
			}
			// Unlike play, a shake ends this level as a win and uses the same time counter.
			if(GameStage.shakeReady){
				GameStage.transitioning=true;
				time++;
				if(time ==30){
					game.curtainRunning=true;
					game.curtainOpening=false;
				}
				if(!game.curtainRunning && time >30){
					game.onWin();										
					release();
				}
			}
		}
	}

	public final void paint(Graphics g) {
		// Each row is drawn right-anchored at x 120 and mirrored from 120, forming a symmetric
		// road. Copies at roadY and roadY-320 cover the screen while it scrolls.
		for(int i=0; i<320/roads[0].getHeight()+1; i++){// show road
			g.drawImage(roads[0], 120, i*roads[0].getHeight()+roadY, Graphics.RIGHT|Graphics.TOP);
			GameUtil.drawTransformedFrame(g, roads[0], (byte) 2, 120, i*roads[0].getHeight()+roadY);//右
			g.drawImage(roads[0], 120, i*roads[0].getHeight()+roadY-320, Graphics.RIGHT|Graphics.TOP);
			GameUtil.drawTransformedFrame(g, roads[0], (byte) 2, 120, i*roads[0].getHeight()+roadY-320);
		}
			

		for(int i=0; i<320/roads[1].getHeight()+1; i++){		// show edge
			g.drawImage(roads[1], 8, i*roads[1].getHeight()+roadY,Graphics.LEFT|Graphics.TOP);
			GameUtil.drawTransformedFrame(g, roads[1], (byte) 2, 240-roads[1].getWidth()-8, i*roads[1].getHeight()+roadY);//右
			
			g.drawImage(roads[1], 8, i*roads[1].getHeight()+roadY-320,Graphics.LEFT|Graphics.TOP);
			GameUtil.drawTransformedFrame(g, roads[1], (byte) 2, 240-roads[1].getWidth()-8, i*roads[1].getHeight()+roadY-320);//右
		}
			
		// show vehicle
		if(state !=2)
			g.drawImage(carPicture[0], playerX, playerY, Graphics.HCENTER|Graphics.BOTTOM);

		// Cars advance here, not in update, and stop while transitioning; once below 320 the slot
		// is freed for reuse.
		for(int i=0;i<traffic.length;i++){
			if(traffic[i][0] == 1){
				if(!game.transitioning)
					traffic[i][2]+=traffic[i][3];
				if(traffic[i][4] == 0)
					g.drawImage(carPicture[1], traffic[i][1], traffic[i][2], Graphics.HCENTER|Graphics.BOTTOM);
				else
					g.drawImage(carPicture[2], traffic[i][1], traffic[i][2], Graphics.HCENTER|Graphics.BOTTOM);
				if(traffic[i][2] > 320)
					traffic[i][0] = 0;
			}
		}	

		// The explosion is drawn and advanced only while state is 1.
		if(state == 1){
			explosion1.draw(g, 0, 0);
			explosion1.update();
		}



	}

	/**
	 * Drops image and actor references so the following System.gc can reclaim them; the stage must
	 * not be painted afterwards.
	 */
	public final void release() {
		frameImage = null;
		roads = null;
		carPicture = null;
		zImage = null;		
		explosion1 = null;
		sprite = null;
		
		panel = null;
		
		System.gc();
	}
}
