import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * state values: 0 on ground, 1 rising, 2 falling, 3 landed waiting for the car to pass, 4 hit
 * animation, 5 win countdown, 6 lose countdown.
 */
public final class Stage1{


	public GameStage game;	
	private String tipText= "本关提示:生命就是本钱，遇到紧急情况一定要反应迅速。操作：按5键跳跃,躲避车辆。";
	SlideTransition panel = null;
	Image frameImage=null;
	/** 地面*/
	Image ground=null;	
	/** 车辆*/
	Image cars=null;	
	Image spriteImage=null;	
	private int x=50;
	int y;
	private int speed=15;
	private int w=30,h=40;
	/**
	 * The car's left x starts at the right screen edge and drops by speed on each render.
	 */
	private int carX=240;
	private int state=0;		
	private boolean stopped; // 为true时停止角色更新和车辆移动
	private int jump=0;
	
	int time=0;
	AnimatedActor player = null;
	Sprite sprite = null;
	
	public Stage1(GameStage game) {
		panel = new SlideTransition();		
		this.game=game;						
		game.levelName = this.game.getDialogText();
		game.titleText = tipText; 
		time=0;
		stopped=false;
	}
	
	public final void update() {
		if(game.pressed){
			switch(state){
			case 0:
				if(MainCanvas.firePressed){					
					MainCanvas.clearKeys();
					state=1;	
					player.setAction(7);
				}
				// 与车碰撞检测
				if(MainCanvas.rectOverlap(carX, 240-ground.getHeight()-cars.getHeight(), cars.getWidth(), cars.getHeight(),
						x-w/2, y-h, w, h)){
					// The car box matches render: left at carX, bottom on the ground top (240 -
					// ground height). The player box is w wide, centred on x, with y at the feet.
					state=4;					
					player.setAction(9);
				}
				break;

			case 1:
				// Frames 1..7 rise 20+18+16+14+10+5+2 = 85 px. Frame 8 rises 0 and starts the
				// fall.
				jump++;
				int distance = 0;				
				switch(jump){
					case 1:	distance = 20;	break;
					case 2:	distance = 18;	break;
					case 3:	distance = 16;	break;
					case 4:	distance = 14;	break;
					case 5:	distance = 10;	break;
					case 6:	distance = 5;	break;
					case 7:	distance = 2;	break;
					default: state=2;	player.setAction(8);		
				}			
				y-= distance;

				// 与车碰撞检测
				if(MainCanvas.rectOverlap(carX, 240-ground.getHeight()-cars.getHeight(), cars.getWidth(), cars.getHeight(),
						x-w/2, y-h, w, h)){
					state=4;
					player.setAction(9);
				}
				break;
			case 2:
				distance=0;
				// The fall replays the same table from jump 7 down to 1, so the player lands
				// exactly 85 px lower, back at the start y.
				jump--;
				switch(jump){
					case 1:	distance = 20;	break;
					case 2:	distance = 18;	break;
					case 3:	distance = 16;	break;
					case 4:	distance = 14;	break;
					case 5:	distance = 10;	break;
					case 6:	distance = 5;	break;
					case 7:	distance = 2;	break;
					default: state=3;	player.setAction(1);
				}
				y+=distance;

				// 与车碰撞检测
				if(MainCanvas.rectOverlap(carX, 240-ground.getHeight()-cars.getHeight(), cars.getWidth(), cars.getHeight(),
						x-w/2, y-h, w, h)){
					state=4;
					player.setAction(9);
				}
				break;
			case 3:
				// Win once the car's right edge (carX + width) is left of the screen.
				if(-carX>cars.getWidth())
					state=5;
				// 与车碰撞检测
				if(MainCanvas.rectOverlap(carX, 240-ground.getHeight()-cars.getHeight(), cars.getWidth(), cars.getHeight(),
						x-w/2, y-h, w, h)){
					state=4;
					player.setAction(9);
				}
				break;
			case 4:
				if(player.isAnimationFinished()){
					state=6;
					stopped=true;
				}

				break;
			case 5:
				GameStage.transitioning=true;
				time++;
				// At tick 30 curtainRunning is raised. The level ends only once curtainRunning is
				// false again and time is past 30.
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

			// Shaking ends this level as a loss whatever state is, and it shares the time counter.
			if(GameStage.shakeReady){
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
			}
		}

	}

	/**
	 * The player animation and car position advance here, not in update, and only while pressed
	 * and not stopped.
	 */
	public final void paint(Graphics g) {
		g.setColor(0x1a4add);	
		g.fillRect(0, 0, 240, 320);

		// One extra tile covers the rest of the 240 px width.
		for(int i=0; i<240/ground.getWidth()+1; i++)		//地面
			g.drawImage(ground, i*ground.getWidth(), 240,Graphics.LEFT|Graphics.BOTTOM);

		g.drawImage(cars, carX, 240-ground.getHeight(), Graphics.LEFT|Graphics.BOTTOM);//车

		player.draw(g, x, y);
		if(GameStage.pressed && !stopped){
			player.update();
			carX-=speed;
		}



	}

	public final void release() {
		panel = null;
		frameImage = null;
		ground = null;
		cars = null;
		spriteImage=null;

		player = null;
		sprite = null;
		System.gc();
	}
}
