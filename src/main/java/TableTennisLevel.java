import javax.microedition.lcdui.Image;

/**
 * Table-tennis mini-game: the ball bounces between two paddles and the player moves the right one.
 * Reaching phase 6 loses; shakeReady, set elsewhere, forces the win.
 */
public final class TableTennisLevel {
    public GameStage game;
    // 任务描述
    private String hint = "本关提示:国球是每个爱好体育人士的必修课？操作：控制上下接住乒乓。";
    
    // 资源
    SlideTransition tipBox = null;	

    // 数据
    int phase = 0;  
    int counter = 0;
    Image backgroundImage = null, tableImage = null, ballImage = null;
    Image[] frameImages = null;
    Image leftPaddleImage = null, rightPaddleImage = null;
    int speedStep = 10;

    int ballX = 0, ballY = 0, lastBallY = 0;
    int rightPaddleY = 0;
    int dx = 5, dy = 5;

    public TableTennisLevel(GameStage stage) {
        this.tipBox = new SlideTransition();
        this.game = stage;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.counter = 0;
    }

    public final void update() {
        if (GameStage.pressed) {
            
            switch (phase) {
                case 0:
                	TableTennisLevel level = this;
                	// Wall checks use |speedStep| and |dx| as margins so the ball turns before
                	// crossing a wall. The left wall reflects, the right edge loses, top and
                	// bottom reflect dy.
                	if (level.ballX - Math.abs(level.speedStep) < 120 
                	        - level.tableImage.getWidth() / 2 + Math.abs(level.dx)) {
                	    level.dx = -level.dx;
                    } else if (level.ballX + Math.abs(level.speedStep) 
                            > 240 - (120 - level.tableImage.getWidth() / 2 + Math.abs(level.dx))) {
                    	level.phase = 6;
                    } else if (level.ballY + Math.abs(level.speedStep) 
                            < 225 - level.tableImage.getHeight() + 2 * Math.abs(level.dy) + 13) {
                        level.dy = -level.dy;
                	} else if (level.ballY + Math.abs(level.speedStep) 
                            > 225  - 2 * Math.abs(level.dy)) {
                        level.dy = -level.dy;
                    }

                    if (level.phase != 6) {
                    	// The left paddle sits at x 45 and follows lastBallY, so it always tracks
                    	// the ball.
                    	if (MainCanvas.rectOverlap(level.ballX - level.ballImage.getWidth() / 2, 
                    	                        level.ballY - level.ballImage.getHeight() / 2, 
                    	                        level.ballImage.getWidth(), level.ballImage.getHeight(), 
                    	                        45, level.lastBallY - 2 - level.leftPaddleImage.getHeight() / 2,
                    	                        level.leftPaddleImage.getWidth(), level.leftPaddleImage.getHeight())) {
                            level.dx = -level.dx;
                        } 
                    	if (MainCanvas.rectOverlap(level.ballX - level.ballImage.getWidth() / 2, 
                    	                        level.ballY - level.ballImage.getHeight() / 2, 
                    	                        level.ballImage.getWidth(), level.ballImage.getHeight(), 
                                                195 - level.rightPaddleImage.getWidth(), level.rightPaddleY - level.rightPaddleImage.getHeight() / 2,
                                                level.rightPaddleImage.getWidth(), level.rightPaddleImage.getHeight())) {
                        	level.dx = -level.dx;
                        	// Pushes the ball left 12 pixels after a right-paddle hit so it cannot
                        	// stay inside the paddle and flip dx again next tick.
                        	level.ballX -= 12;
                        }
                    	level.ballX += level.dx;
                    	level.ballY += level.dy;
                    	// lastBallY only updates inside the vertical band, keeping the left paddle
                    	// on the table.
                    	if (level.ballY > 225 - level.tableImage.getHeight() + 15) {
                    		if (level.ballY < 210) {
                    			level.lastBallY = level.ballY;
                    		}
                    	}
                    	if (MainCanvas.upPressed) {
                    	    if (level.rightPaddleY > 240 - level.tableImage.getHeight() + level.rightPaddleImage.getHeight() / 2) {
                                level.rightPaddleY -= level.speedStep;
                            }
                        }
                        if (MainCanvas.downPressed) {
                            if (level.rightPaddleY < 210 - level.rightPaddleImage.getHeight() / 2) {
                                level.rightPaddleY += level.speedStep;
                            }
                        }
                    }
                    
                    break;
              
                // 游戏胜利
                case 5:
                    GameStage.transitioning = true;
                    counter++;
                    if (counter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }

                    if (!game.curtainRunning && counter > 30) {
                        game.onWin();
                        release();
                    }
                    break;
                    
                // 游戏失败
                case 6:
                    GameStage.transitioning = true;
                    counter++;

                    if (counter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }

                    if (!game.curtainRunning && counter > 30) {
                        game.onLose();
                        release();
                    }
                    break;
            }
            // 进入胜利状态
            if (GameStage.shakeReady) {
                phase = 5;
            }
        }
    }

    // 图像资源释放
    public final void release() {
        // 图像
    	backgroundImage = null;
        tableImage = null;
        ballImage = null;
        frameImages = null;
        leftPaddleImage = null;
        rightPaddleImage = null;
        
        // 资源
        tipBox = null;

        System.gc();
    }
}
