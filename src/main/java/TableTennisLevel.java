/*
 * Runs a table-tennis minigame: a ball bounces inside a box derived from tableImage, a computer
 * paddle at x 45 follows the ball's last stored height, and the player moves the right paddle with
 * up and down. The ball getting past the right limit loses; the win phase is entered only when
 * GameStage.shakeReady is set. update() reads the sizes of tableImage, ballImage and both paddle
 * images, so these must be set before it runs.
 */
import javax.microedition.lcdui.Image;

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
                	// The left edge is 120 minus half the table width. Example with a 200-pixel
                	// table, speedStep 10 and dx 5: the edge is 20, so dx reverses when ballX <
                	// 35, and phase 6 follows when ballX > 205. Only the first matching branch
                	// acts on a tick.
                	if (this.ballX - Math.abs(this.speedStep) < 120 
                	        - this.tableImage.getWidth() / 2 + Math.abs(this.dx)) {
                	    this.dx = -this.dx;
                    } else if (this.ballX + Math.abs(this.speedStep) 
                            > 240 - (120 - this.tableImage.getWidth() / 2 + Math.abs(this.dx))) {
                    	this.phase = 6;
                    } else if (this.ballY + Math.abs(this.speedStep) 
                            < 225 - this.tableImage.getHeight() + 2 * Math.abs(this.dy) + 13) {
                        // dy flips near the table top (225 minus its height, plus 2|dy|+13) and
                        // near y 225 minus 2|dy|.
                        this.dy = -this.dy;
                	} else if (this.ballY + Math.abs(this.speedStep) 
                            > 225  - 2 * Math.abs(this.dy)) {
                        this.dy = -this.dy;
                    }

                    // Paddle tests use the position before this tick's move; the ball then moves
                    // by (dx, dy).
                    if (this.phase != 6) {
                    	// The computer paddle's box is centred 2 pixels above lastBallY, so it
                    	// tracks the ball with the lag of that stored height.
                    	if (MainCanvas.rectOverlap(this.ballX - this.ballImage.getWidth() / 2, 
                    	                        this.ballY - this.ballImage.getHeight() / 2, 
                    	                        this.ballImage.getWidth(), this.ballImage.getHeight(), 
                    	                        45, this.lastBallY - 2 - this.leftPaddleImage.getHeight() / 2,
                    	                        this.leftPaddleImage.getWidth(), this.leftPaddleImage.getHeight())) {
                            this.dx = -this.dx;
                        } 
                    	if (MainCanvas.rectOverlap(this.ballX - this.ballImage.getWidth() / 2, 
                    	                        this.ballY - this.ballImage.getHeight() / 2, 
                    	                        this.ballImage.getWidth(), this.ballImage.getHeight(), 
                                                195 - this.rightPaddleImage.getWidth(), this.rightPaddleY - this.rightPaddleImage.getHeight() / 2,
                                                this.rightPaddleImage.getWidth(), this.rightPaddleImage.getHeight())) {
                        	this.dx = -this.dx;
                        	// The ball is also pushed 12 pixels left, away from the paddle, so the
                        	// next tick's test is less likely to overlap again and flip dx back.
                        	this.ballX -= 12;
                        }
                    	this.ballX += this.dx;
                    	this.ballY += this.dy;
                    	// lastBallY only takes heights strictly between 15 below the table top and
                    	// 210, which bounds the computer paddle.
                    	if (this.ballY > 225 - this.tableImage.getHeight() + 15) {
                    		if (this.ballY < 210) {
                    			this.lastBallY = this.ballY;
                    		}
                    	}
                    	if (MainCanvas.upPressed) {
                    	    // The paddle moves speedStep per tick while a key flag is set, limited
                    	    // so its centre stays near the table's vertical span.
                    	    if (this.rightPaddleY > 240 - this.tableImage.getHeight() + this.rightPaddleImage.getHeight() / 2) {
                                this.rightPaddleY -= this.speedStep;
                            }
                        }
                        if (MainCanvas.downPressed) {
                            if (this.rightPaddleY < 210 - this.rightPaddleImage.getHeight() / 2) {
                                this.rightPaddleY += this.speedStep;
                            }
                        }
                    }
                    
                    break;
              
                // 游戏胜利
                case 5:
                    // The ending callback and release() run once curtainRunning has been cleared
                    // after tick 30.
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
