/*
 * Runs a level-based game on a 128 by 160 screen. The ball rides the outline of a rectilinear area
 * held in pathX, pathY and segmentTypes, and a cut drawn into that area is kept in
 * StageGame.pathX, pathY, pathDir and pathCount. When the cut reaches the outline, buildPath
 * replaces the outline with the side that still holds mob 0 and scores everything left outside.
 * update() sets up state for the value in Assets.stage, tick() handles popups and stage changes
 * and calls updatePlay() to move the ball, mobs, enemies and pickups, and paint() draws the board
 * and the stage's text. All state lives in shared static fields; loadStages() must fill dotColumns
 * and dotRows before initLevel() can place blocks, and initLevel() builds the outline everything
 * else moves on.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Gameplay
{
	/**
	 * Height of one text line; initLevel keeps this much free above and below the board for the
	 * HUD.
	 */
	public static final int margin = SpriteSheet.lineHeights[0];
	/**
	 * Outline corners in screen pixels. Only the first pathLength points form the polygon. Entries
	 * pathLength and pathLength+1 repeat points 0 and 1, so computePathCost and moveMobs can read
	 * index+1 and index+2 without wrapping.
	 */
	public static short pathX[]=new short[100], pathY[]=new short[100];
	public static int pathLength;
	public static int offsetX;
	public static int offsetY;
	public static int boardWidth;
	public static int boardHeight;
	/**
	 * segmentTypes[i] is the direction from point i to point i+1: 0 is +x, 1 is -x, 2 is -y and 3
	 * is +y. Bit value 2 set means vertical, and XOR 1 reverses a direction. StageGame.pathDir and
	 * currentDirection use the same codes.
	 */
	public static byte segmentTypes[] = new byte[100];
	/**
	 * Scratch outline that buildPathDirected fills. buildPath then swaps these arrays with pathX,
	 * pathY and segmentTypes instead of copying, so after a cut the old outline sits here.
	 */
	public static short pathXBuffer[] = new short[100];
	public static short pathYBuffer[] = new short[100];
	public static byte segmentTypesBuffer[] = new byte[100];
	public static int bufferLength;
	/**
	 * Indexed by segment type and tested against 1<<direction: type 0 gives direction 3, type 1
	 * gives 2, type 2 gives 0 and type 3 gives 1. For the initial rectangle's winding, each of
	 * these is the step pointing off the board, which canMoveBall refuses as a fresh step off the
	 * line.
	 */
	public static final byte directionBits[] = { 8, 4, 1, 2 };
	/**
	 * Area of the starting outline from computePathCost. currentPathCost is the area after the
	 * last cut, and costPercent is the share removed, checked against levelData column 11.
	 */
	public static int initialPathCost;
	public static int currentPathCost;
	public static int costPercent;
	/**
	 * Text rows of the HUD, set in initLevel from offsetY and cellHeight.
	 */
	public static int hudTopY;
	public static int hudBottomY;
	public static short ballX;
	public static short ballY;
	/**
	 * Outline segment the ball is on while MOVE_STOPPED. While a cut is drawn it keeps naming the
	 * segment the cut started from.
	 */
	public static int pathIndex;
	public static boolean pathStarted;
	/**
	 * Set by canMoveBall when a fresh step should leave the outline into the area. moveBall reads
	 * it right after the check to start a cut.
	 */
	public static boolean turnPending;
	/**
	 * Counts ticks in a row with an unchanged currentDirection, 112 included. Zero means the
	 * direction just changed, and canMoveBall treats that as a fresh press that may turn or leave
	 * the outline.
	 */
	public static int stuckCounter;
	public static short moveSpeed;
	/**
	 * Extent of the segment last given to updateSegmentBounds. For a horizontal segment topEdge
	 * equals bottomEdge; for a vertical one leftEdge equals rightEdge.
	 */
	public static int leftEdge;
	public static int topEdge;
	public static int rightEdge;
	public static int bottomEdge;
	/**
	 * canMoveBall recomputes the bounds when this differs from its index; initLevel sets it to -1.
	 */
	public static int lastSegment;
	/**
	 * currentDirection is 112 when no direction key was taken this tick. lastDirection keeps the
	 * last real direction so drawBall can pick the cursor sprite.
	 */
	public static byte lastDirection,currentDirection;
	/**
	 * Ticks since killBall set it to 1. moveBall acts on it at 20, and tick's stage 6 also waits
	 * for 20.
	 */
	public static int idleTicks;
	public static int lives;
	public static byte playState;
	/**
	 * MOVE_STOPPED rides the outline, DRAW_RUNNING extends a cut, ERASE_RUNNING runs back along
	 * it, MOVE_CLEARED follows a death, and MOVE_LAUNCHED holds the ball at level start. buildPath
	 * also sets 5 on a cleared level, which moveBall has no branch for.
	 */
	static final byte MOVE_STOPPED=0,DRAW_RUNNING=1,ERASE_RUNNING=2,MOVE_CLEARED=3,MOVE_LAUNCHED=4;
	/**
	 * Outline segment where the current cut began. It is restored to pathIndex when the cut is
	 * fully erased, passed to buildPath, and it is where enemies can step onto the cut.
	 */
	public static int pathStartIndex;
	/**
	 * Up to three enemies. enemyPathIndex -1 means riding the outline on enemySegment, reversed
	 * when enemyFlip is set; 0 or more is the cut segment it is chasing along. enemyDelay counts
	 * down before moving, and enemyState above 0 counts a death.
	 */
	public static int enemyX[]=new int[3];
	public static int enemyY[]=new int[3];
	public static boolean enemyFlip[]=new boolean[3];
	public static int enemySegment[]=new int[3];
	public static int enemyPathIndex[]=new int[3];
	public static boolean enemyActive[]=new boolean[3];
	public static int enemyDelay[]=new int[3];
	public static int enemyState[]=new int[3];
	public static byte activeEnemyCount;
	/**
	 * Per mob kind: [0] movement type as handled in moveMobs, [1] collision radius in pixels, [2]
	 * ticks per animation frame.
	 */
	public static final int mobKindInfo[][]={{3,9,2},{4,9,2},{4,9,2},{0,3,1},{3,5,2},{4,5,2}};
	/**
	 * Sprite indices of each kind's animation frames. mobFrame cycles through the row, so kind 4
	 * has three frames and the others two.
	 */
	public static final int mobKindFrames[][]={{80,81},{145,146},{148,149},{83,84},{85,86,158},{150,151}};
	/**
	 * Up to five mobs. Slot 0 holds the one spawned first at the board centre, and buildPath uses
	 * it to decide which side of a cut is kept. mobDelay makes a new mob wait, and mobDeadTimer
	 * above 0 counts its death.
	 */
	public static int mobX[]=new int[5];
	public static int mobY[]=new int[5];
	public static byte mobType[]=new byte[5];
	public static byte mobKind[]=new byte[5];
	public static int mobRadius[]=new int[5];
	public static boolean mobActive[]=new boolean[5];
	public static int mobVelX[]=new int[5];
	public static int mobVelY[]=new int[5];
	public static int mobDelay[]=new int[5];
	public static int mobFrame[]=new int[5];
	public static int mobFrameTick[]=new int[5];
	public static int mobDeadTimer[]=new int[5];
	public static byte activeMobCount;
	/**
	 * For movement type 3: [0] heading in 0..511, [1] amount added to it on each tick without a
	 * hit, [2] ticks until [1] is drawn again.
	 */
	public static int mobSpin[][]=new int[5][3];
	public static int levelParamSet;
	/**
	 * Rows chosen by levelParamSet: orbitRadius, spinRange, mobSpeedBase and gridStep. initLevel
	 * lifts a gridStep of 0 to 1.
	 */
	public static final int levelParams[][]={{3,60,3,3},{4,75,4,1},{5,80,5,0}};
	public static int orbitRadius;
	public static int spinRange;
	public static int mobSpeedBase;
	public static int gridStep;
	/**
	 * Tick countdowns; once a timer is at 0 or below, updatePlay tries a spawn.
	 */
	public static int mobSpawnTimer;
	public static int powerUpTimer;
	public static int enemySpawnTimer;
	public static int levelIndex;
	public static int timeLeft;
	/**
	 * Up to three pickups. pickupAnim below 0 counts a spawn blink up to 0, 0 means waiting, and
	 * above 0 counts the collect text up to 15. pickupLifetime counts down once per drawPickups
	 * call. Kind 0 adds a life, 1 spawns two mobs, 2 sets freezeTimer and 3 adds 15 s.
	 */
	public static int pickupX[]=new int[3];
	public static int pickupY[]=new int[3];
	public static boolean pickupActive[]=new boolean[3];
	public static byte pickupAnim[]=new byte[3];
	public static byte pickupKind[]=new byte[3];
	public static short pickupLifetime[]=new short[3];
	/**
	 * slowTimer switches moveSpeed to 8 while it counts down. freezeTimer stops mobs, enemies and
	 * all spawning in updatePlay until it reaches 0.
	 */
	public static short slowTimer;
	public static short freezeTimer;
	public static int maxReached;
    /**
     * One row per level: [1] kind of mob 0, [2] kind of later mobs, [3] cap on mobs beyond mob 0,
     * [4] extra mobs at start, [5] and [6] mob spawn delay range in seconds, [7] cap on enemies,
     * [8] non-zero for an early first enemy, [9] and [10] enemy delay range in seconds, [11]
     * target percent of area removed, [12] time limit in seconds.
     */
    public static int[][] levelData = new int[][]{
        new int[]{0, 0, 3, 2, 2, 20, 30, 0, 0, 10, 20, 70, 200},
        new int[]{0, 2, 5, 2, 2, 20, 30, 0, 0, 10, 20, 70, 200},
        new int[]{0, 1, 4, 3, 2, 20, 30, 0, 0, 10, 20, 70, 200},
        new int[]{0, 0, 3, 3, 2, 40, 60, 0, 0, 10, 20, 73, 200},
        new int[]{0, 2, 5, 3, 2, 40, 60, 0, 0, 10, 20, 73, 200},
        new int[]{0, 1, 4, 3, 3, 40, 60, 1, 0, 10, 20, 73, 200},
        new int[]{1, 0, 3, 2, 2, 40, 60, 1, 0, 10, 20, 75, 200},
        new int[]{1, 2, 5, 2, 2, 40, 60, 1, 0, 10, 20, 75, 200},
        new int[]{1, 1, 4, 3, 2, 30, 50, 2, 0, 10, 20, 75, 200},
        new int[]{1, 0, 3, 3, 2, 30, 50, 2, 0, 10, 20, 77, 200},
        new int[]{1, 2, 5, 3, 3, 30, 50, 2, 0, 10, 20, 77, 200},
        new int[]{1, 1, 4, 3, 3, 30, 50, 2, 1, 10, 20, 77, 200},
        new int[]{2, 0, 3, 3, 4, 30, 50, 2, 1, 10, 20, 80, 200},
        new int[]{2, 2, 5, 3, 4, 25, 40, 2, 1, 10, 20, 80, 200},
        new int[]{2, 1, 4, 3, 4, 25, 40, 3, 1, 10, 20, 80, 200},
        new int[]{2, 0, 3, 4, 4, 30, 50, 3, 1, 10, 20, 85, 200},
        new int[]{2, 2, 5, 4, 4, 25, 40, 3, 1, 10, 20, 85, 200},
        new int[]{2, 1, 4, 4, 4, 25, 40, 3, 1, 10, 20, 85, 200}
    };
    public static final int levelCount = levelData.length;
	/**
	 * Milliseconds added by kind 3 pickups; stage 2 subtracts it from the elapsed time before
	 * working out timeLeft.
	 */
	public static long bonusTimeMs;
	/**
	 * stageCleared freezes the ball and blocks spawns once the target is met. timedOut is set when
	 * lives run out, and it stops catches and cut collisions.
	 */
	public static boolean stageCleared;
	public static boolean timedOut;
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * Blocks read from q_stg.txt, each covering one cell and stopping the ball. dotState below 0
	 * counts a spawn blink up to 0, 0 is solid, and above 0 counts a death to 10, after which
	 * dotAlive turns false.
	 */
	public static boolean dotAlive[]=new boolean[20];
	public static byte dotState[]=new byte[20];
	public static int dotCount;
	public static int dotX[]=new int[20];
	public static int dotY[]=new int[20];
	/**
	 * Per level, the column and row of each block as filled by loadStages. The entry is null for
	 * any level loading did not reach.
	 */
	public static int dotColumns[][]=new int[levelCount][];
	public static int dotRows[][]=new int[levelCount][];
	public static int levelScore;
	public static int totalScore;
	/**
	 * Best score of the level taken before update() stage 4 may overwrite it, so drawResults can
	 * flash when the new score beats it.
	 */
	public static int highScoreAtStart;
	/**
	 * 0 means no popup, 1 the pause menu through Reel, 2 the quit confirm through StageGame.
	 * tick() skips all play logic while it is not 0.
	 */
	public static int popupState;
	public static long pauseStartMs;
	/**
	 * Level, score and lives to resume from when option bit 8 is set; they are saved through
	 * RecordStorage.save(2).
	 */
	public static int checkpointLevel;
	public static int checkpointScore;
	public static int checkpointLives;
	public static boolean levelEnding=false;


	/**
	 * Sets up state for the stage in Assets.stage; the per-frame part of each stage is in tick().
	 * Option bit 4 starts at Background.questPracticeLevel and leaves totalScore and the
	 * checkpoint alone. Option bit 8 resumes the checkpoint. Otherwise a new run starts at level 0
	 * and saves the reset checkpoint.
	 */
	public static void update()
	{
		switch (Assets.stage) {
			case 0:
				popupState=0;
				if ((Background.options&4) != 0) {
					levelIndex=Background.questPracticeLevel;
					lives=3;
				} else if ((Background.options&8) != 0) {
					levelIndex=checkpointLevel;
					lives=checkpointLives;
					totalScore=checkpointScore;
				} else {
					levelIndex=0;
					lives=3;
					totalScore=0;
					checkpointLevel=0;
					RecordStorage.save(2);
				}
				// Marks the sprites the first level needs before handing over through nextScreen 1
				// and stage 100.
				startLevelSprites();
				Background.nextScreen=1;
				Assets.requestStage(100);
				break;

			case 1:
				// Under option bit 4, lives are refilled at every level start, retries included.
				if ((Background.options&4)!=0) lives=3;
				// Past the last level the run goes to stage 9, the final score screen that paint
				// draws on its own.
				if (levelIndex>= levelCount) 
					Assets.requestStage(9);
				else 
					initLevel();
				levelEnding=false;
				break;

			case 2:
				// Lets moveBall take input: the MOVE_LAUNCHED set by initLevel has no branch in
				// moveBall.
				playState=0;
				break;

			case 3:
				break;

			case 4:
				// Bonus of 500 per second left plus 500 per percent above the target. Example: 120
				// s left and 75 % removed against a target of 70 gives 60000 + 2500 = 62500, on
				// top of the points from cuts.
				levelScore+=timeLeft*500;
				levelScore+=(costPercent-levelData[levelIndex][11])*500;
				if ((Background.options&4)==0)
					totalScore+=levelScore;
				// The checkpoint points at the next level, so a resume with option bit 8 starts
				// there.
				if ((Background.options&4)==0) {
					checkpointLevel=levelIndex+1;
					checkpointLives=lives;
					checkpointScore=totalScore;
				}
				if (levelScore>Background.questLevelBest[levelIndex])
					Background.questLevelBest[levelIndex]=levelScore;
				RecordStorage.save(2);
				levelEnding=false;
				break;

			case 5:
				break;

			case 6:
				// Time ran out, so the ball dies as it does on a catch; tick's stage 6 then
				// decides between a new life and game over.
				killBall();
				break;

			case 8:
				StageGame.showConfirm(72,80,0,0,true,true,0,255);
				break;

			case 10:
				StageGame.showConfirm(127,80,0,0,true,true,0,255);
				break;

			case 11:
				StageGame.showConfirm(128,80,0,0,true,true,0,255);
				break;

			case 9:
				if (totalScore>Background.questBestTotal)
					Background.questBestTotal=totalScore;
				break;
		}
	}


	private static void initLevel()
	{
		// Builds a fresh level: board size and position, a rectangle outline on the board border,
		// the ball at its bottom-left corner, and cleared mobs, enemies and pickups. It then
		// places the blocks for levelIndex, the starting mobs and the spawn timers. stageStartTime
		// is reset several times, the last one after spawning.
		Assets.stageStartTime=System.currentTimeMillis();
		startLevelSprites();
		Assets.loading=true;
		SpriteSheet.updateFrames();
		Assets.loading=false;

		// Board width starts at 118 and is lowered to a multiple of 12 (the %4 test follows,
		// since 12 is a multiple of 4), giving 12 columns; 118 becomes 108 and cellWidth becomes 9.
		boardWidth=118;
		while (boardWidth%12!=0 || boardWidth%4!=0) boardWidth--;
		cellWidth=boardWidth/12;
		// The extra pixel lets the far border sit on coordinate boardWidth-1 while the cells stay
		// exactly 9 wide; offsetX centres the 109-pixel board in the 128-pixel screen width.
		boardWidth++;
		offsetX=(128-boardWidth)/2;

		// Board height is lowered to a multiple of 60 (15 and 4), giving 15 rows between the top
		// and bottom text margins; the +1 that follows plays the same role as for boardWidth.
		boardHeight=160-margin*2;
		while (boardHeight%15!=0 || boardHeight%4!=0) boardHeight--;
		cellHeight=boardHeight/15;
		boardHeight++;
		// Centres the board vertically in the space left between the top and bottom margins.
		offsetY=SpriteSheet.lineHeights[0]+(160-SpriteSheet.lineHeights[0]-SpriteSheet.lineHeights[0]-boardHeight)/2;
		// hudTopY is halfway between the screen top and the board top; hudBottomY is halfway
		// between 160 and 160-offsetY-cellHeight.
		hudTopY=offsetY/2;
		hudBottomY=(160+(160-offsetY-cellHeight))/2;
		// Corners in the order bottom-left, bottom-right, top-right, top-left, giving segment
		// types 0, 2, 1, 3; points 4 and 5 are the wrap copies of 0 and 1. In this winding
		// computePathCost returns a positive area.
		pathX[0]=0;
		pathY[0]=(short)(boardHeight-1);
		pathX[1]=(short)(boardWidth-1);
		pathY[1]=(short)(boardHeight-1);
		pathX[2]=(short)(boardWidth-1);
		pathY[2]=0;
		pathX[3]=0;
		pathY[3]=0;
		pathX[4]=0;
		pathY[4]=(short)(boardHeight-1);
		pathX[5]=(short)(boardWidth-1);
		pathY[5]=(short)(boardHeight-1);
		pathLength=4;

		// Offsets all six points, the two copies included, into screen coordinates.
		for (int i=0; i<pathLength+2; i++) {
			pathX[i]+=offsetX;
			pathY[i]+=offsetY;
		}
		computeSegmentTypes(pathX,pathY,segmentTypes,pathLength);
		lastSegment=-1;
		pathStarted=false;
		initialPathCost=computePathCost();
		currentPathCost=initialPathCost;
		costPercent=0;

		// The ball starts on point 0, at the start of segment 0.
		ballX=pathX[0];
		ballY=pathY[0];
		pathIndex=0;

		// moveSpeed is the step per tick, and currentDirection 112 means no key taken.
		playState=MOVE_LAUNCHED;
		moveSpeed=4;
		lastDirection=0;
		currentDirection=112;
		stuckCounter=0;
		levelScore=0;
		// The limit in seconds, which tick's stage 2 counts down from Assets.getElapsedTime().
		timeLeft=levelData[levelIndex][12];

		bonusTimeMs=0;
		slowTimer=0;
		freezeTimer=0;
		stageCleared=false;
		timedOut=false;

		for (int i=0; i<5; i++)
			mobActive[i]=false;
		activeMobCount=0;
		for (int i=0; i<3; i++)
			enemyActive[i]=false;
		activeEnemyCount=0;
		for (int i=0; i<3; i++)
			pickupActive[i]=false;
		orbitRadius=levelParams[levelParamSet][0];
		spinRange=levelParams[levelParamSet][1];
		mobSpeedBase=levelParams[levelParamSet][2];
		// Math.max keeps gridStep at least 1, since row 2 of levelParams has 0 and enemies step
		// and snap by it.
		gridStep=Math.max(1,levelParams[levelParamSet][3]);
		Assets.stageStartTime=System.currentTimeMillis();
		dotCount=0;
		// If dotColumns[levelIndex] is null, or anything else throws, the loop stops and the
		// blocks placed so far stay.
		try {
			for (int i=0; i<dotColumns[levelIndex].length; i++) {
				dotX[i]=offsetX+dotColumns[levelIndex][i]*cellWidth;
				dotY[i]=offsetY+dotRows[levelIndex][i]*cellHeight;
				dotAlive[i]=true;
				// -10 starts the spawn blink that updateDots counts up to 0.
				dotState[i]=-10;
				dotCount++;
			}
		} catch (Exception e) {
		}
		// Mob 0 spawns at the centre first, so it takes slot 0. Extra mobs spawn at random and are
		// refused when their point is not inside the outline, so fewer than column 4 can appear.
		spawnMob(levelData[levelIndex][1],true);
		for (int i=0; i<levelData[levelIndex][4]; i++)
			spawnMob(levelData[levelIndex][2],false);
		// The mob timer only matters while fewer than column 3 extra mobs exist; activeMobCount-1
		// leaves mob 0 out of the count.
		if (activeMobCount-1<levelData[levelIndex][3])
			resetMobSpawnTimer();
		// With column 8 set, the first enemy waits 2 s plus a quarter of the random delay; for
		// example, a drawn delay of 16 s becomes 2 s + 4 s.
		if (activeEnemyCount-1<levelData[levelIndex][7]) {
			resetEnemySpawnTimer();
			if (levelData[levelIndex][8]!=0)
				enemySpawnTimer=Assets.fps*2+enemySpawnTimer/4;
		}
		Assets.stageStartTime=System.currentTimeMillis();
		resetPowerUpTimer();
		popupState=0;
	}


	/**
	 * Reads q_stg.txt. For each level it reads 15 rows of 12 bytes, where 'B' marks a block at
	 * that column and row, each row followed by two more bytes; then it skips bytes through a
	 * newline. ox and oy gather at most 20 blocks per level. Any exception, such as the end of the
	 * stream, ends loading and leaves later levels null, which initLevel tolerates.
	 */
	public static void loadStages()
	{
		int ox[]=new int[20],oy[]=new int[20];
		InputStream in=EtchASketch.instance.getClass().getResourceAsStream("q_stg.txt");
		DataInputStream din=new DataInputStream(in);
		try {
			for (int i=0; i<levelCount; i++) {
				int count=0;
				for (int y=0; y<15; y++) {
					for (int x=0; x<12; x++) {
						char c;
						if ((c=(char)din.readByte())=='B') {
							oy[count]=y;
							ox[count]=x;
							count++;
						}
					}
					din.readShort();	// row terminator
				}
				dotColumns[i]=new int[count];
				dotRows[i]=new int[count];
				for (int j=0; j<count; j++) {
					dotColumns[i][j]=ox[j];
					dotRows[i][j]=oy[j];
				}
				// Skips the rest of the level up to and including the newline that separates
				// levels.
				byte c; while((c=din.readByte())!=10) {}
			}
		} catch (Exception e) {
		}
		try { in.close(); } catch (Exception e){ } // ignore
	}


	private static void resetMobSpawnTimer()
	{ // random time until next mob spawn
		// Starts from column 5 seconds and adds a random part of the span up to column 6, all
		// converted to frames with Assets.fps. For example, columns 20 and 30 give 20 s plus a
		// part of 10 s drawn by GameCanvas.randomInt.
		mobSpawnTimer=
			levelData[levelIndex][5]*Assets.fps
			+GameCanvas.randomInt(levelData[levelIndex][6]*Assets.fps-levelData[levelIndex][5]*Assets.fps);
	}


	private static void resetEnemySpawnTimer()
	{ // random time until next enemy spawn
		enemySpawnTimer=
			levelData[levelIndex][9]*Assets.fps
			+GameCanvas.randomInt(levelData[levelIndex][10]*Assets.fps-levelData[levelIndex][9]*Assets.fps);
	}


	private static void resetPowerUpTimer()
	{ // random time until next power-up spawn
		// 15 s plus a random part of the 5 s span, in frames.
		powerUpTimer=15*Assets.fps
					+GameCanvas.randomInt(20*Assets.fps-15*Assets.fps);
	}


	public static void startLevelSprites()
	{
		// Marks the sprite groups this level needs: three are marked always, one or two are chosen
		// by levelIndex%3, and the last is the image behind the background sprite that drawLevel
		// uses.
		SpriteSheet.clearNeeded();
		SpriteSheet.markNeeded(5);
		SpriteSheet.markNeeded(7);
		if (levelIndex%3 == 0) {
			SpriteSheet.markNeeded(9);
		} else if (levelIndex%3 == 1) {
			SpriteSheet.markNeeded(25);
			SpriteSheet.markNeeded(26);
		} else {
			SpriteSheet.markNeeded(24);
			SpriteSheet.markNeeded(8);
		}
		SpriteSheet.markNeeded(21);
		// Example of the index: levelIndex 4 gives 4/3 = 1, then (5-1)/3 = 1, times 3 = 3, so
		// layout 63; levels 9 to 17 give (5-3)/3 = 0 or less reduced to 0, so layout 60.
		SpriteSheet.markNeeded(SpriteSheet.spriteLayouts[60+((5-levelIndex/3)/3*3)][0]); // background set
	}


	/**
	 * Sets each segment's type from its two points, wrapping the last segment back to point 0.
	 * Equal x means vertical, with rising y giving 3 and otherwise 2; unequal x gives 0 when x
	 * rises and 1 otherwise. Two equal points count as type 2.
	 */
	private static void computeSegmentTypes(short pathXs[],short pathYs[],byte segTypes[],int len)
	{
		int prev=0,next=1;
		for (int i=0; i<len; i++) {
			if (pathXs[prev]==pathXs[next]) {
				if (pathYs[prev]<pathYs[next]) segTypes[i]=3;
				else 						   segTypes[i]=2;
			} else {
				if (pathXs[prev]<pathXs[next]) segTypes[i]=0;
				else 						   segTypes[i]=1;
			}
			prev++;
			if (++next>=len) next=0;
		}
	}


	/**
	 * Area by the shoelace formula: the sum of x[i]*(y[i+1]-y[i-1]) for i from 1 to pathLength,
	 * using the wrap copies, negated and halved. Example, rectangle (0,9),(9,9),(9,0),(0,0): i=1
	 * and i=2 each give 9*(0-9) = -81 and the rest give 0, so 162>>1 = 81. Shifting all points by
	 * the board offsets leaves the result unchanged.
	 */
	private static int computePathCost()
	{
		int cost=0;
		int nextIndex=1;
		int afterNext=2;
		int prevIndex=0;
		for (int i=1; i<=pathLength; i++) {
			cost+=pathX[nextIndex]*(pathY[afterNext]-pathY[prevIndex]);
			nextIndex++;
			afterNext++;
			prevIndex++;
		}
		return (-cost)>>1;
	}


	/**
	 * Per-frame work: first the popups, then, only with no popup open, the stage's timing, input
	 * and play updates. Stages 1, 2, 3, 5 and 6 call updatePlay, so the board keeps moving behind
	 * their text.
	 */
	public static void tick()
	{
		// Pressing key 6 toggles the pause popup. The time spent paused goes into
		// Assets.pausedTime so that timers based on Assets.getElapsedTime() skip it.
		if (popupState==0) {
			if (GameCanvas.consumeKey((byte)6,true)) pause();
		} else if (GameCanvas.consumeKey((byte)6,true)) {
			popupState=0;
			Assets.pausedTime+=System.currentTimeMillis()-pauseStartMs;
		} else if (popupState==1) {
			Reel.update();
			if (Reel.stopped) {
				// Reel.cursor 0 resumes, 1 opens the quit confirm, and any other value lets the
				// reel run again.
				switch (Reel.cursor) {
					case 0:
						popupState=0;
						Assets.pausedTime+=System.currentTimeMillis()-pauseStartMs;
						break;
					case 1:
						popupState=2;
						StageGame.showConfirm(131,80,0,0,false,true,0,255);
						break;
					default:
						Reel.stopped=false;
						break;
				}
			}
		} else if (popupState==2) {
			StageGame.updateConfirm();
			if (StageGame.cancelPressed) {
				popupState=0;
				Assets.pausedTime+=System.currentTimeMillis()-pauseStartMs;
			}
			// Confirming leaves the game through stage 100 with nextScreen 70.
			if (StageGame.confirmPressed) {
				Background.nextScreen=70;
				Assets.requestStage(100);
			}
		}
		// Nothing below runs while a popup is open.
		if (popupState!=0) return;

		switch (Assets.stage) {
			case 1:
				// After one second the intro moves on to stage 2; mobs already move during the
				// intro.
				if (Assets.getElapsedTime()>1000)
					Assets.requestStage(2);
				updatePlay();
				break;

			case 2:
				// Seconds left, extended by bonusTimeMs. Example: a limit of 200, 50500 ms elapsed
				// and a 15000 ms bonus give 200 - 35 = 165.
				timeLeft=(int)(levelData[levelIndex][12]-(Assets.getElapsedTime()-bonusTimeMs)/1000);
				if (timeLeft<=0) {
					timeLeft=0;
					Assets.requestStage(6);
				}
				updatePlay();
				break;

			case 3:
				updatePlay();
				// Waits until mob 0 finishes dying, which buildPath starts on a clear, then
				// records the old best before update() stage 4 can raise it.
				if (!mobActive[0]) {
					highScoreAtStart=Background.questLevelBest[levelIndex];
					Assets.requestStage(4);
				}
				break;

			case 4:
				// The results close on key 4 or 5 once a second has passed.
				if ((GameCanvas.consumeKey((byte)4,true) || GameCanvas.consumeKey((byte)5,true))
					&& Assets.getElapsedTime()>1000
				) {
					levelEnding=true;
					if (levelScore>Background.questLevelBest[levelIndex])
						Background.questLevelBest[levelIndex]=levelScore;
					// With option bit 4 the player gets the stage 8 confirm instead of advancing.
					if ((Background.options&4) != 0) {
						Assets.requestStage(8);
						levelEnding=false;
					} else {
						levelIndex++;
						checkpointLevel=levelIndex;
						checkpointLives=lives;
						checkpointScore=totalScore;
						if (levelIndex>maxReached)
							maxReached=levelIndex-1;
						RecordStorage.save(2);
						if (levelIndex>= levelCount) {
							Assets.requestStage(9);
							levelEnding=false;
						} else if (levelIndex%3 == 0) {
							// Whenever levelIndex reaches a multiple of 3, the next stage is 40
							// rather than the intro.
							Assets.requestStage(40);
						} else {
							Assets.requestStage(1);
						}
					}
				}
				break;
				
			case 5:
				// Game over: leaves after 2.5 s, or on key 4 or 5 after 0.5 s.
				if (Assets.getElapsedTime()>2500 || (
					Assets.getElapsedTime()>500 && (
						GameCanvas.consumeKey((byte)4,true)
						||GameCanvas.consumeKey((byte)5,true)
					)
				)) {
					if ((Background.options&4) != 0) {
						Assets.requestStage(8);
					} else {
						Background.nextScreen=70;
						Assets.requestStage(100);
					}
				}
				updatePlay();
				break;

			case 6:
				// Waits 2 s and for idleTicks to reach 20. moveBall skips its own life handling in
				// stage 6, so the life is taken here and the level restarts through stage 1.
				if (Assets.getElapsedTime()>2000 && idleTicks>=20) {
					if (lives>0) {
						lives--;
						Assets.requestStage(1);
					} else {
						timedOut=true;
						if ((Background.options&4) == 0) { 
							Assets.requestStage(10);
						} else {
							Assets.requestStage(5);
						}
					}
				}
				updatePlay();
				break;

			// Confirm under option bit 4: confirming replays the level, cancelling leaves with
			// nextScreen 76.
			case 8:
				if (Assets.getElapsedTime()>500)
					StageGame.updateConfirm();
				if (StageGame.confirmPressed) {
					Assets.requestStage(1);
					return;
				}
				if (StageGame.cancelPressed) {
					Background.nextScreen=76;
					Assets.requestStage(100);
				}
				break; 

			case 9:
				// End of the run: the checkpoint goes back to level 0 before leaving.
				if (Assets.getElapsedTime()>1500 && (
						GameCanvas.consumeKey((byte)4,true)
					 ||	GameCanvas.consumeKey((byte)5,true) 
				)) {
					checkpointLevel=0;
					RecordStorage.save(2);
					Background.nextScreen=70;
					Assets.requestStage(100);
				}
				break;

			// Confirming goes on to the stage 11 offer; cancelling goes to game over.
			case 10:
				if (Assets.getElapsedTime()>500)
					StageGame.updateConfirm();
				if (StageGame.confirmPressed) {
					Assets.requestStage(11);
				} else if (StageGame.cancelPressed) {
					Assets.requestStage(5);
				}
				break;

			case 11:
				if (Assets.getElapsedTime()>500)
					StageGame.updateConfirm();
				if (StageGame.confirmPressed) {
					// Continue: the level score is added, the total halved and lives refilled; for
					// example, 10000 plus 2000 becomes 6000. The level then restarts.
					totalScore+=levelScore;
					totalScore/=2;
					lives=3;
					Assets.requestStage(1);
				} else if (StageGame.cancelPressed) {
					Assets.requestStage(10);
				}
				break;
		}
	}


	/**
	 * Opens the pause menu, except on stages 5, 8, 9, 10 and 11, which already wait on the player.
	 */
	public static void pause()
	{
		switch (Assets.stage) {
			case 8:
			case 9:
			case 10:
			case 11:
			case 5:
				return;
			default:
				popupState=1;
				StageGame.showMenu(StageGame.PAUSE_MENU);
				// Subtracting Assets.lagTime makes the paused span line up with whatever
				// Assets.lagTime measures; the resume paths add current time minus this value.
				pauseStartMs=System.currentTimeMillis()-Assets.lagTime;
		}
	}


	/**
	 * One play step. moveBall runs on every call; mobs, enemies, their spawns and pickups run only
	 * while freezeTimer is 0, and otherwise the freeze counts down.
	 */
	private static void updatePlay()
	{
		moveBall();
		if (freezeTimer==0) {
			// A failed spawn leaves the timer at 0 or below, so the spawn is tried again on each
			// tick until one succeeds.
			if (activeMobCount-1<levelData[levelIndex][3])
				mobSpawnTimer--;
			if (mobSpawnTimer<=0 && spawnMob(levelData[levelIndex][2],false))
				resetMobSpawnTimer();

			moveMobs();
			if (activeEnemyCount-1<levelData[levelIndex][7])
				enemySpawnTimer--;
			// trySpawnEnemy also returns true when all three slots are taken, which restarts the
			// timer.
			if (enemySpawnTimer<=0 && trySpawnEnemy())
				resetEnemySpawnTimer();

			moveEnemies();
			powerUpTimer--;
			if (powerUpTimer<=0) {
				spawnPickup();
				resetPowerUpTimer();
			}
		} else {
			freezeTimer--;
		}
	}


	/**
	 * Starts the death sequence. moveBall counts idleTicks up from 1 and acts at 20. Meanwhile
	 * moveEnemies removes enemies on the cut, and moveMobs stops testing the cut.
	 */
	private static void killBall()
	{
		playState=MOVE_CLEARED;
		turnPending=false;
		stuckCounter=0;
		idleTicks=1;
	}


	/**
	 * Moves the ball for one tick by the taken key. While MOVE_STOPPED it goes along the outline,
	 * while DRAW_RUNNING it extends the cut, and while ERASE_RUNNING it runs back along the cut.
	 * Keys 2, 3, 0 and 1 give directions 1, 0, 2 and 3, key 4 toggles drawing and erasing, and key
	 * 7 skips to the results where Background.skipAllowed.
	 */
	private static void moveBall()
	{
		short speedX=0,speedY=0;

		if (stageCleared) return;

		if (playState==MOVE_CLEARED) {
			idleTicks++;
			// At 20 ticks a life is spent and the ball returns to the start of the cut it died on;
			// with no lives left the run ends at stage 10, or stage 5 under option bit 4. In stage
			// 6 this is left to tick().
			if (idleTicks == 20 && Assets.stage!=6) {
				if (lives>0) {
					lives--;
					if (pathStarted) {
						ballX=StageGame.pathX[0];
						ballY=StageGame.pathY[0];
					}
					// pathIndex is left as is, and it still names the segment the cut started
					// from.
					playState=0;
					StageGame.pathCount=-1;
					pathStarted=false;
				} else {
					timedOut=true;
					if ((Background.options&4) == 0) {
						Assets.requestStage(10);
					} else {
						Assets.requestStage(5);
					}
				}
				return;
			}
		} else if (playState==MOVE_STOPPED
				|| playState==DRAW_RUNNING
				|| playState==ERASE_RUNNING
		) {
			byte prevDirection=currentDirection;
			currentDirection=112;
			// Speed is 4 per tick, or 8 while slowTimer runs.
			if (slowTimer==0)
				moveSpeed=4;
			else {
				moveSpeed=8;
				slowTimer--;
			}

			if (Background.skipAllowed && GameCanvas.consumeKey((byte)7,true)) {
				Assets.requestStage(4);
				return;
			} else if (GameCanvas.consumeKey((byte)4,true)) {
				// Key 4 swaps drawing and erasing, and does nothing on the outline.
				if (playState!=MOVE_STOPPED) {
					if (playState==DRAW_RUNNING) playState=ERASE_RUNNING;
					else if (playState==ERASE_RUNNING) playState=DRAW_RUNNING;
				}
			} else if (playState != ERASE_RUNNING) {
				// While erasing, direction keys are ignored and the ball runs back on its own.
				if (GameCanvas.consumeKey((byte)2,false)) {
					speedX=(short)-moveSpeed;
					currentDirection=1;
				} else if (GameCanvas.consumeKey((byte)3,false)) {
					speedX=moveSpeed;
					currentDirection=0;
				} else if (GameCanvas.consumeKey((byte)0,false)) {
					speedY=(short)-moveSpeed;
					currentDirection=2;
				} else if (GameCanvas.consumeKey((byte)1,false)) {
					speedY=moveSpeed;
					currentDirection=3;
				}
			}
			// Holding a key counts up; any change, including to or from no key, resets the count
			// to 0.
			if (prevDirection==currentDirection)
				stuckCounter++;
			else
				stuckCounter=0;

			if (playState==ERASE_RUNNING) {
				// Two steps per tick, each opposite to the last cut segment's direction. When the
				// ball reaches that segment's start, the segment is dropped. Reaching the cut's
				// first point restores the outline segment and ends erasing.
				for (int n=0; n<2; n++) {
					switch (StageGame.pathDir[StageGame.pathCount-1]) {
						case 0:
							ballX-=moveSpeed;
							break;
						case 1:
							ballX+=moveSpeed;
							break;
						case 2:
							ballY+=moveSpeed;
							break;
						case 3:
							ballY-=moveSpeed;
							break;
					}
					StageGame.pathX[StageGame.pathCount]=ballX;
					StageGame.pathY[StageGame.pathCount]=ballY;

					if (ballX==StageGame.pathX[StageGame.pathCount-1]
					 && ballY==StageGame.pathY[StageGame.pathCount-1]) {
						if (StageGame.pathCount==1) {
							pathIndex=pathStartIndex;
							pathStarted=false;
							StageGame.pathCount=-1;
							stuckCounter=0;
							playState=MOVE_STOPPED;
							return;
						}
						StageGame.pathCount--;
					}
				}
			} else if (currentDirection==112)
				return;
			else {
				lastDirection=currentDirection;
				short nextX=(short)(ballX+speedX);
				short nextY=(short)(ballY+speedY);
				boolean canMove=true;
				turnPending=false;

				// A step that would land inside a live block's cell, edges included, is refused.
				for (int n=0; n<dotCount; n++) {
					if (!dotAlive[n]) continue;
					if (nextX>=dotX[n] && nextX<=dotX[n]+cellWidth
					 && nextY>=dotY[n] && nextY<=dotY[n]+cellHeight) {
						canMove=false;
						break;
					}
				}
				if (!canMove) return;
				// On the outline the step is checked against the current segment. The index moves
				// to the next segment when the step reaches its end point, or to the previous one
				// when the ball stands on the current start and the step leaves its line.
				if (playState==MOVE_STOPPED) {
					int newIndex=(pathIndex+1)%pathLength;
					boolean horizontal=(segmentTypes[pathIndex]&2)==0;
					if (canMove=canMoveBall(pathIndex,nextX,nextY,stuckCounter==0)) {
						if ((horizontal && nextX==pathX[newIndex]) ||
								(!horizontal && nextY==pathY[newIndex])) {
							pathIndex=newIndex;
							canMove=canMoveBall(pathIndex,nextX,nextY,stuckCounter==0);
						} else if (
								((horizontal && ballX==pathX[pathIndex]) ||
								 (!horizontal && ballY==pathY[pathIndex]))) {
							int previousIndex=(pathIndex+(pathLength-1))%pathLength;
							if ((canMove=canMoveBall(previousIndex,nextX,nextY,stuckCounter==0))) {
								if ((horizontal && nextY!=pathY[newIndex]) ||
										(!horizontal && nextX!=pathX[newIndex])) {
									pathIndex=previousIndex;
								}
							}
						}

						// A step off the outline starts a cut at the ball's position. Point 0 is
						// where the cut leaves, and pathCount 1 means one segment, whose far end
						// is written as the ball moves.
						if (turnPending) {
							pathStartIndex=pathIndex;
							StageGame.pathX[0]=ballX;
							StageGame.pathY[0]=ballY;
							StageGame.pathDir[0]=currentDirection;
							StageGame.pathCount=1;
							playState=DRAW_RUNNING;
							pathStarted=true;
						}
					}
				}
				if (!canMove) return;
				if (playState==DRAW_RUNNING) {
					// Reversing straight back along the last cut segment is refused.
					if (currentDirection!=(StageGame.pathDir[StageGame.pathCount-1]^1)) {
						if (StageGame.pathCount>=2) {
							// the new step must not cross the path drawn so far
							for (int n=0; n<StageGame.pathCount-1 && canMove; n++) {
								// Only earlier segments perpendicular to the step are tested, the
								// newest one excluded. A horizontal step collides when nextX lies
								// on the segment's x and nextY within its span, with the span's
								// order taken from its direction.
								if ((StageGame.pathDir[n]&2)==(currentDirection&2))
									continue;
								if ((currentDirection&2)==0) {
									if (nextX==StageGame.pathX[n]) {
										if (StageGame.pathDir[n]==2 &&
												nextY<=StageGame.pathY[n] && nextY>=StageGame.pathY[n+1]) {
											canMove=false;
										} else if (StageGame.pathDir[n]==3 &&
												nextY>=StageGame.pathY[n] && nextY<=StageGame.pathY[n+1]) {
											canMove=false;
										}
									}
								} else if (nextY==StageGame.pathY[n]) {
									if (StageGame.pathDir[n]==1 &&
											nextX<=StageGame.pathX[n] && nextX>=StageGame.pathX[n+1]) {
										canMove=false;
									} else if (StageGame.pathDir[n]==0 &&
											nextX>=StageGame.pathX[n] && nextX<=StageGame.pathX[n+1]) {
										canMove=false;
									}
								}
							}
						}
						if (!canMove) return;
						
						// A new direction turns the current ball position into a corner and opens
						// a segment. Either way, pathX and pathY at pathCount hold the moving far
						// end, so the cut's points run from 0 to pathCount.
						if (currentDirection != StageGame.pathDir[StageGame.pathCount-1]) {
							StageGame.pathX[StageGame.pathCount]=ballX;
							StageGame.pathY[StageGame.pathCount]=ballY;
							StageGame.pathDir[StageGame.pathCount]=currentDirection;
							StageGame.pathCount++;
							StageGame.pathX[StageGame.pathCount]=nextX;
							StageGame.pathY[StageGame.pathCount]=nextY;
						} else {
							StageGame.pathX[StageGame.pathCount]=nextX;
							StageGame.pathY[StageGame.pathCount]=nextY;
						}
						// Looks for an outline segment perpendicular to the step that the step
						// lands on; n ends at that segment's index.
						boolean drawComplete=false;
						int n=0;
						for (n=0; n<pathLength; n++) {
							int next=(n+1)%pathLength;
							if ((segmentTypes[n]&2)==(currentDirection&2))
								continue;
							if ((currentDirection&2)==0) {
								if (nextX==pathX[n]) {
									if (segmentTypes[n]==2 &&
											nextY<=pathY[n] && nextY>=pathY[next]) {
										drawComplete=true;
										break;
									}
									if (segmentTypes[n]==3 &&
											nextY>=pathY[n] && nextY<=pathY[next]) {
										drawComplete=true;
										break;
									}
								}
							} else if (nextY==pathY[n]) {
								if (segmentTypes[n]==1 &&
										nextX<=pathX[n] && nextX>=pathX[next]) {
									drawComplete=true;
									break;
								}
								if (segmentTypes[n]==0 &&
										nextX>=pathX[n] && nextX<=pathX[next]) {
									drawComplete=true;
									break;
								}
							}
						}
						// Closes the cut with a 112 end marker and replaces the outline.
						if (drawComplete) {
							StageGame.pathX[StageGame.pathCount]=nextX;
							StageGame.pathY[StageGame.pathCount]=nextY;
							StageGame.pathDir[StageGame.pathCount]=112;
							StageGame.pathCount++;
							buildPath(pathStartIndex,StageGame.pathX[0],StageGame.pathY[0],n,nextX,nextY);
						}
					} else
						canMove=false;
				}
				if (!canMove) return;

				ballX=nextX;
				ballY=nextY;
			}
		}
	}


	/**
	 * Decides whether the ball may step to (x,y) with segment index as reference, and sets
	 * turnPending when the step should start a cut; firstMove is true on the first tick of a
	 * direction. Past an end of the segment, a held direction is refused; a fresh one is refused
	 * where the neighbouring segment at that end has the listed type, which at the rectangle's
	 * corners is the step off the board, and otherwise starts a cut. A step off the line away from
	 * the ends is allowed only when fresh and not the directionBits direction, and it also starts
	 * a cut.
	 */
	private static boolean canMoveBall(int index,int x,int y,boolean firstMove)
	{
		boolean canMove=true;
		int nextIndex=(index+1)%pathLength;
		int prevIndex=(index+(pathLength-1))%pathLength;
		byte type=segmentTypes[index];
		if(lastSegment!=index) {
			updateSegmentBounds(index);
		}
		if ((type&2)==0) {
			if (x<leftEdge) {
				if (!firstMove) canMove=false;
				else if (type==0 && segmentTypes[prevIndex]==3) canMove=false;
				else if (type==1 && segmentTypes[nextIndex]==3) canMove=false;
				else turnPending=true;
			} else if (x>rightEdge) {
				if (!firstMove) canMove=false;
				else if (type==0 && segmentTypes[nextIndex]==2) canMove=false;
				else if (type==1 && segmentTypes[prevIndex]==2) canMove=false;
				else turnPending=true;
			}
			if (!(y==pathY[nextIndex] || x==leftEdge || x==rightEdge)) {
				if (firstMove && (directionBits[type]&(1<<currentDirection))==0)
					turnPending=true;
				else
					canMove=false;
			}
		} else {
			if (y<topEdge) {
				if (!firstMove) canMove=false;
				else if (type==3 && segmentTypes[prevIndex]==1) canMove=false;
				else if (type==2 && segmentTypes[nextIndex]==1) canMove=false;
				else turnPending=true;
			} else if (y>bottomEdge) {
				if (!firstMove) canMove=false;
				else if (type==3 && segmentTypes[nextIndex]==0) canMove=false;
				else if (type==2 && segmentTypes[prevIndex]==0) canMove=false;
				else turnPending=true;
			}
			if (!(x==pathX[nextIndex] || y==topEdge || y==bottomEdge)) {
				if (firstMove && (directionBits[type]&(1<<currentDirection))==0)
					turnPending=true;
				else
					canMove=false;
			}
		}
		return canMove;
	}


	/**
	 * Stores the segment's extent sorted low to high, whatever the segment's direction.
	 */
	private static void updateSegmentBounds(int index)
	{
		int next=(index+1)%pathLength;
		if ((segmentTypes[index]&2)==0) {
			if (pathX[index]<pathX[next]) {
				leftEdge=pathX[index];
				rightEdge=pathX[next];
				topEdge=bottomEdge=pathY[index];
			} else {
				leftEdge=pathX[next];
				rightEdge=pathX[index];
				topEdge=bottomEdge=pathY[index];
			}
		} else {
			if (pathY[index]<pathY[next]) {
				topEdge=pathY[index];
				bottomEdge=pathY[next];
				leftEdge=rightEdge=pathX[index];
			} else {
				topEdge=pathY[next];
				bottomEdge=pathY[index];
				leftEdge=rightEdge=pathX[index];
			}
		}
	}


	/**
	 * Replaces the outline after a cut from segment startSegment at (x1,y1) to segment endSegment
	 * at (x2,y2). One side is built first; if mob 0 is not inside it, the other side is built
	 * instead. The kept outline is swapped in, then the area and target are checked, pickups,
	 * blocks, enemies and mobs left outside are handled, and the ball returns to riding the
	 * outline.
	 */
	private static void buildPath(int startSegment,int x1,int y1,int endSegment,short x2,short y2)
	{
		// Segment type under each enemy riding the old outline, taken before the swap. An enemy
		// that was on a type 2 segment is tested one pixel to its left.
		byte dirSnapshot[]=new byte[3];
		for (int n=0; n<3; n++) {
			if (enemyActive[n] && enemyPathIndex[n]<0)
				dirSnapshot[n]=segmentTypes[enemySegment[n]];
			else
				dirSnapshot[n]=-1;
		}
		buildPathDirected(startSegment,x1,y1,endSegment,x2,y2,false);
		// keep the side that still contains the main mob
		if (!isPointInside(
				mobX[0],mobY[0],
				pathXBuffer,pathYBuffer,segmentTypesBuffer,bufferLength
		))
			buildPathDirected(startSegment,x1,y1,endSegment,x2,y2,true);
		// Swapping array references makes the buffers the new outline and the old arrays the next
		// scratch space.
		short tmp[]=pathX;
		pathX=pathXBuffer;
		pathXBuffer=tmp;
		tmp=pathY;
		pathY=pathYBuffer;
		pathYBuffer=tmp;
		byte tmpType[]=segmentTypes;
		segmentTypes=segmentTypesBuffer;
		segmentTypesBuffer=tmpType;
		pathLength=bufferLength;
		// Re-creates the two wrap copies that computePathCost and moveMobs read.
		pathX[pathLength]=pathX[0];
		pathY[pathLength]=pathY[0];
		pathX[pathLength+1]=pathX[1];
		pathY[pathLength+1]=pathY[1];

		currentPathCost=computePathCost();
		// Example: a starting area of 10000 with 2500 left gives (10000-2500)*100/10000 = 75,
		// which clears a level with target 70.
		costPercent=(initialPathCost-currentPathCost)*100/initialPathCost;
		if (costPercent>=levelData[levelIndex][11]) {
			stageCleared=true;
			freezeTimer=0;
			Assets.requestStage(3);
			playState=5;
		}
		for (int n=0; n<3; n++) {
			// Pickups cut off count as collected: 425 points and their effect, shown by the rising
			// text in drawPickups.
			if (!pickupActive[n] || pickupAnim[n]>0) continue;
			if (!isPointInside(pickupX[n],pickupY[n],pathX,pathY,segmentTypes,pathLength)) {
				pickupAnim[n]=1;
				levelScore+=425;
				switch (pickupKind[n]) {
					case 0: lives++; break;
					case 1:
						spawnMob(levelData[levelIndex][2],false);
						spawnMob(levelData[levelIndex][2],false);
						break;
					case 2: freezeTimer=90; break; 
					case 3: bonusTimeMs+=15000L; break;
				}
			}
		}
		// Solid blocks cut off start dying, for 225 points each.
		for (int n=0; n<dotCount; n++) {
			if (!dotAlive[n] || dotState[n]!=0) continue;
			if (!isPointInside(dotX[n],dotY[n],pathX,pathY,segmentTypes,pathLength)) {
				dotState[n]=1;
				levelScore+=225;
			}
		}
		// Enemies on the outline that are cut off die for 300 points; on a clear, every active
		// enemy dies.
		for (int n=0; n<3; n++) {
			if (!enemyActive[n]) continue;
			if (stageCleared || enemyPathIndex[n]==-1 && enemyState[n]==0
					&& !isPointInside(dirSnapshot[n]==2?
							enemyX[n]-1:enemyX[n],enemyY[n],pathX,pathY,segmentTypes,pathLength)) {
				enemyState[n]=1;
				enemyDelay[n]=0;
				levelScore+=300;
			}
		}
		// Mobs cut off die, for 750 points for mob 0 and 150 for others; on a clear, every active
		// mob dies.
		for (int n=0; n<5; n++) {
			if (!mobActive[n]) continue;
			if (stageCleared || mobDeadTimer[n]==0 &&
					!isPointInside(mobX[n],mobY[n],pathX,pathY,segmentTypes,pathLength)) {
				mobDeadTimer[n]=1;
				mobDelay[n]=0;
				levelScore+=n==0?750:150;
			}
		}
		// Places each remaining enemy on the new outline: the first segment up to pathLength-2
		// whose half-open span holds its point, or else the last segment. For enemies that were on
		// the cut, enemyFlip is set when the cut's direction differs from the new segment's type.
		for (int n=0; n<3; n++) {
			if (!enemyActive[n])
				continue;
			boolean found=false;
			int i;
			for (i=0; i<pathLength-1; i++) {
				if ((segmentTypes[i]&2)==0 && pathY[i]==enemyY[n] && ((segmentTypes[i]==0 && 
				  (enemyX[n]>=pathX[i] && enemyX[n]<pathX[i+1])) || (segmentTypes[i]==1 && 
				  (enemyX[n]<=pathX[i] && enemyX[n]>pathX[i+1]))))
					found=true;
				if (!found && (segmentTypes[i]&2)==2 && pathX[i]==enemyX[n] && ((segmentTypes[i]==3 && 
				  (enemyY[n]>=pathY[i] && enemyY[n]<pathY[i+1])) || (segmentTypes[i]==2 && 
				  (enemyY[n]<=pathY[i] && enemyY[n]>pathY[i+1]))))
					found=true;
				if (found)
					break;
			}
			if (!found)
				i=pathLength-1;
			enemySegment[n]=i;
			if (enemyPathIndex[n]>=0) {
				if (StageGame.pathDir[enemyPathIndex[n]]!=segmentTypes[enemySegment[n]])
					enemyFlip[n]=true;
				else
					enemyFlip[n]=false;
			}
			enemyPathIndex[n]=-1;
		}
		// The ball stands at the cut's end, which both builds put first in the buffer.
		pathIndex=0;
		StageGame.pathCount=0;
		pathStarted=false;
		playState=MOVE_STOPPED;
	}


	/**
	 * Tests a point against an outline using only the horizontal segments that span x, half-open
	 * so that a shared end is counted once. Crossings are taken in pairs in outline order, and a
	 * pair toggles inside when one edge lies at or above y and the other at or below it. Example
	 * on the start rectangle: a middle point crosses the bottom edge (side 2) and then the top
	 * edge (side 1), so it is inside; a point above the board sees both edges below it and stays
	 * outside.
	 */
	private static boolean isPointInside(int x,int y,short xs[],short ys[],byte types[],int len)
	{
		int countingEdges=0;
		boolean inside=false;
		int next=1;
		byte side=0;
		for (int i=0; i<len; i++) {
			// next runs two points ahead of i. When segment i+1 is vertical, point i+2 has the
			// same x as point i+1, the far end of segment i.
			next=(next+1)%len;
			if (types[i]==1) {
				if (xs[i]>x && xs[next]<=x) {
					countingEdges++;
					if (ys[i]<=y) side|=1;
					if (ys[i]>=y) side|=2;
					if ((countingEdges&1)==0) {
						if (side==3)
							inside=!inside;
						side=0;
					}
				}
			} else if (types[i]==0) {
				if (xs[i]<=x && xs[next]>x) {
					countingEdges++;
					if (ys[i]<=y) side|=1;
					if (ys[i]>=y) side|=2;
					if ((countingEdges&1)==0) {
						if (side==3)
							inside=!inside;
						side=0;
					}
				}
			}
		}
		return inside;
	}


	/**
	 * Builds one side of the cut into the buffers. Without reverse, the order is the cut's end
	 * point, the outline corners from the end segment forward to the start segment, and then the
	 * cut from its start up to but not including its end. With reverse, it is the cut from end
	 * back to start, then the outline corners from the start segment forward to the end segment.
	 * Both walk the outline in its own direction.
	 */
	private static void buildPathDirected(int startSegment,int x1,int y1,int endSegment,
			short x2,short y2,boolean reverse)
	{
		int startX,startY,startPath,endX,endY,endPath;
		int i=0,end=0;
		bufferLength=0;
		if (reverse) {
			for (int n=StageGame.pathCount-1; n>=0; n--)
			{
				pathXBuffer[bufferLength]=StageGame.pathX[n];
				pathYBuffer[bufferLength]=StageGame.pathY[n];
				bufferLength++;
			}
			startX=x1;
			startY=y1;
			startPath=startSegment;
			endX=x2;
			endY=y2;
			endPath=endSegment;
		} else {
			pathXBuffer[0]=x2;
			pathYBuffer[0]=y2;
			bufferLength++;
			startX=x2;
			startY=y2;
			startPath=endSegment;
			endX=x1;
			endY=y1;
			endPath=startSegment;
		}
		// When the cut starts and ends on the same segment and going from start to end follows the
		// segment's direction, no corner is added and the polygon is the cut alone. Otherwise the
		// walk goes all the way round, adding every corner.
		if (startPath==endPath) {
			if ((segmentTypes[startPath]==0 && startX<endX)
					|| (segmentTypes[startPath]==1 && startX>endX)
					|| (segmentTypes[startPath]==3 && startY<endY)
					|| (segmentTypes[startPath]==2 && startY>endY)) {
				i=startPath;
				end=1;
			} else {
				i=(startPath+1)%pathLength;
			}
		} else {
			i=(startPath+1)%pathLength;
		}
		while (i!=endPath) {
			pathXBuffer[bufferLength]=pathX[i];
			pathYBuffer[bufferLength]=pathY[i];
			bufferLength++;
			i=(i+1)%pathLength;
			end=0;
		}
		if (end==0) {
			pathXBuffer[bufferLength]=pathX[i];
			pathYBuffer[bufferLength]=pathY[i];
			bufferLength++;
		}
		if (!reverse) {
			for (int n=0; n<StageGame.pathCount-1; n++) {
				pathXBuffer[bufferLength]=StageGame.pathX[n];
				pathYBuffer[bufferLength]=StageGame.pathY[n];
				bufferLength++;
			}
		}
		// Types are computed for the raw points, then collinear and duplicate points are merged.
		computeSegmentTypes(pathXBuffer,pathYBuffer,segmentTypesBuffer,bufferLength);
		bufferLength=removeRedundantPoints(pathXBuffer,pathYBuffer,segmentTypesBuffer,bufferLength);
	}


	/**
	 * Compacts a closed outline in place and returns its new length. i is the last kept point and
	 * n the candidate: n is dropped when its segment runs the same way as segment i, or when it
	 * equals point i, in which case segment i takes n's type; otherwise n moves to i+1. The wrap
	 * is then cleaned: a last point whose segment runs like segment 0 replaces point 0, and a last
	 * point equal to point 0 is dropped, repeated until neither holds. Example: types 0,0,2,1,3
	 * drop point 1 and leave 0,2,1,3.
	 */
	private static int removeRedundantPoints(short xs[],short ys[],byte types[],int len)
	{
		int i=0,n=1;
		while (true) {
			if (n < len) {
				boolean advance = true;
				if (types[i] == types[n]) {
					advance = false;
				} else if (xs[i] == xs[n] && ys[i] == ys[n]) {
					types[i] = types[n];
					advance = false;
				}
				if (advance) {
					if (n - i > 1) {
						xs[i + 1] = xs[n];
						ys[i + 1] = ys[n];
						types[i + 1] = types[n];
					}
					i++;
					n++;
				} else
					n++;
				continue;
			}
			i++;
			n = i;

			boolean done = false;
			do {
				if (types[0] == types[n-1]) {
					xs[0] = xs[n-1];
					ys[0] = ys[n-1];
					n--;
				} else if (xs[0] == xs[n-1] && ys[0] == ys[n-1]) {
					n--;
				} else {
					done = true;
				}
			} while(!done);

			return n;
		}
	}


	/**
	 * Puts an enemy in the first free slot at a random outline point, snapped to a multiple of
	 * gridStep from the segment's start. Returns false when the level is cleared, the column 7 cap
	 * is reached, or the point is within 20 pixels of the ball on both axes, so the spawn is
	 * retried next tick. Returns true without spawning when all three slots are busy.
	 */
	private static boolean trySpawnEnemy()
	{
		int ptIndex,n,i,nextIndex;
		if (stageCleared || activeEnemyCount>=levelData[levelIndex][7])
			return false;
		for (i=0; i<3; i++) 
			if (!enemyActive[i])
				break;
		if (i>=3) 
			return true;
		ptIndex=GameCanvas.randomInt(pathLength);
		nextIndex=(ptIndex+1)%pathLength;
		enemySegment[i]=ptIndex;
		n=GameCanvas.randomInt(100); // random distance %
		if ((segmentTypes[ptIndex]&2)==0) { // horizontal segment
			enemyY[i]=pathY[ptIndex];
			// The starting direction comes from the parity of Assets.loadFrames.
			enemyFlip[i]=(Assets.loadFrames&1)==0;
			// Example: a segment from x 9 to x 117, n 37 and gridStep 3 give 108*37/100 = 39, then
			// 39/3*3 = 39, so x = 48. On a leftward segment the difference is negative and the
			// offset runs left.
			enemyX[i]=pathX[ptIndex]+
				(pathX[nextIndex]-pathX[ptIndex])*n/100/gridStep*gridStep;
		} else { // vertical
			enemyX[i]=pathX[ptIndex];
			enemyFlip[i]=(Assets.loadFrames&1)==0;
			enemyY[i]=pathY[ptIndex]+
				(pathY[nextIndex]-pathY[ptIndex])*n/100/gridStep*gridStep;
		}
		// don't spawn too close to the cursor
		if (Math.abs(enemyX[i]-ballX)<20 &&
			Math.abs(enemyY[i]-ballY)<20) {
			return false; 
		}
		// 25 ticks of waiting before the enemy moves; drawEnemies does not draw it during that
		// time.
		enemyDelay[i]=25;
		enemyState[i]=0;
		activeEnemyCount++;
		enemyActive[i]=true;
		enemyPathIndex[i]=-1;
		return true;
	}

	/**
	 * Spawns a mob of the given kind in the first free slot, at the board centre when first is set
	 * and at a random point otherwise. Returns false without taking the slot when the level is
	 * cleared, the column 3 cap is reached, no slot is free, or the point is not inside the
	 * outline.
	 */
	private static boolean spawnMob(int type,boolean first)
	{
	    int i;

	    if(stageCleared || activeMobCount-1>=levelData[levelIndex][3])
	    	return false;

	    for(i=0;i<5;i++)
	        if(!mobActive[i])
	            break;

	    if(i<5)
	    {
	        //create Mob
	        mobRadius[i]=mobKindInfo[type][1];

	        // The movement type comes from mobKindInfo; for example, kind 3 gives type 0 with
	        // radius 3.
	        mobType[i]=(byte)mobKindInfo[type][0];
		    mobKind[i]=(byte)type;
	    	mobFrame[i]=0;
	    	mobFrameTick[i]=0;

	        //spawning position
	        if(first) {
			    mobX[i]=offsetX+boardWidth/2;
			    mobY[i]=offsetY+boardHeight/2;
		    } else {
			    // Random spawns keep a margin of mobRadius from the board edges; a spawn outside
			    // the current area fails and is tried again later.
			    mobX[i]=offsetX+mobRadius[i]+GameCanvas.randomInt(boardWidth-mobRadius[i]*2);
			    mobY[i]=offsetY+mobRadius[i]+GameCanvas.randomInt(boardHeight-mobRadius[i]*2);
		    }
	        if(isPointInside(mobX[i],mobY[i],pathX,pathY,segmentTypes,pathLength))
	        {
		  		//delay
        		mobDelay[i]=25;
                // The 25-tick mobDelay set above makes the mob wait, blinking in drawMobs, before
                // it moves; mobDeadTimer 0 marks it alive.
                mobDeadTimer[i]=0;
	        	activeMobCount++;
			    mobActive[i]=true;

		        //initial direction
		        switch(mobType[i])
		        {
		        	// Type 0 moves diagonally at mobSpeedBase on both axes, with each sign drawn
		        	// at random.
		        	case 0:
		        		mobVelY[i]=GameCanvas.randomInt(2)==0?mobSpeedBase:-mobSpeedBase;
		        		mobVelX[i]=GameCanvas.randomInt(2)==0?mobSpeedBase:-mobSpeedBase;
		        		break;
		        	// Type 3 starts at a random heading out of 512 with no turn. Its velocity
		        	// reads SpriteSheet.spriteData at the heading for Y and 128 entries later for
		        	// X, multiplied by orbitRadius and shifted right by 14.
		        	case 3:
			    		mobSpin[i][0]=GameCanvas.randomInt(512);
			    		mobSpin[i][1]=0;
			    		mobSpin[i][2]=5+GameCanvas.randomInt(10);
		        		mobVelY[i]=SpriteSheet.spriteData[mobSpin[i][0]]*orbitRadius>>14;
		        		mobVelX[i]=SpriteSheet.spriteData[128+mobSpin[i][0]]*orbitRadius>>14;
		        		break;
		        	// Type 4 takes random components around 0, drawn again if both are 0 so the
		        	// mob cannot stand still.
		        	case 4:
		        		do
		        		{
			        		mobVelY[i]=GameCanvas.randomInt(mobSpeedBase*2)-mobSpeedBase;
			        		mobVelX[i]=GameCanvas.randomInt(mobSpeedBase*2)-mobSpeedBase;
		        		} while(mobVelX[i]==0 && mobVelY[i]==0);
		        		break;
		        }
		        return true;
	        }
	        else
	        {
	        	return false;
	        }
	    }
        return false;
	}

	/**
	 * Tries to place a pickup in the first free slot at a random board point. Kind 0 is chosen
	 * when GameCanvas.randomInt(12) returns 0, otherwise kind 1 to 3. A point outside the outline
	 * places nothing until the next power-up timer.
	 */
	private static void spawnPickup()
	{
		int i;
		for(i=0;i<3;i++)
			if(!pickupActive[i])
				break;
		if(i<3) {
			if(GameCanvas.randomInt(12)==0)
				pickupKind[i]=0;
			else
				pickupKind[i]=(byte)(1+GameCanvas.randomInt(3));
			pickupX[i]=offsetX+GameCanvas.randomInt(boardWidth);
			pickupY[i]=offsetY+GameCanvas.randomInt(boardHeight);
			// Counted in calls of drawPickups, which runs from paint.
			pickupLifetime[i]=300;

			//only show the pickup if it lies inside the playfield
			if(isPointInside(pickupX[i],pickupY[i],pathX,pathY,segmentTypes,pathLength))
			{
				pickupAnim[i]=-10;
				pickupActive[i] = true;
			}
		}
	}


	/**
	 * Moves each enemy by gridStep, either along the outline, switching segments at corners, or
	 * along the cut towards the ball once it has stepped on at the cut's start. A catch happens
	 * when an enemy passes over the ball on its row or column, or runs past the end of the cut.
	 */
	private static void moveEnemies()
	{
		int afterIndex;
		for (int n=0; n<3; n++) {
			if (!enemyActive[n]) continue;
			boolean caught=false;
			int lastX=enemyX[n],lastY=enemyY[n];
			if (enemyDelay[n]>0) {
				enemyDelay[n]--;
				continue;
			} else if (enemyState[n]>0) {
				// A dying enemy counts up and frees its slot after 5 ticks.
				enemyState[n]++;
				if (enemyState[n]>5) {
					activeEnemyCount--;
					enemyActive[n]=false;
				}
				continue;
			}

			// This returns rather than continues, so enemies in later slots are marked on later
			// ticks.
			if (stageCleared) {
				enemyState[n]=1;
				enemyDelay[n]=0;
				return;
			} else if (enemyPathIndex[n]==-1) {
				// Direction is the segment type, reversed when flipped. Moving with the segment,
				// passing its far end moves the enemy to the next segment at that corner; moving
				// against it, passing its start moves the enemy back to the previous one.
				byte segType=segmentTypes[enemySegment[n]];
				int direction=enemyFlip[n]?segType^1:segType;
				int afterSegment=(enemySegment[n]+1)%pathLength;

				switch (direction) {
					case 0:
						enemyX[n]+=gridStep;
						if (segType==0 && enemyX[n]>=pathX[afterSegment]) {
							enemySegment[n]=afterSegment;
							enemyX[n]=pathX[enemySegment[n]];
						} else if (segType==1 && enemyX[n]>=pathX[enemySegment[n]]) {
							enemyX[n]=pathX[enemySegment[n]];
							enemySegment[n]=(enemySegment[n]+(pathLength-1))%pathLength;
						}
						break;
					case 1:
						enemyX[n]-=gridStep;
						if (segType==1 && enemyX[n]<=pathX[afterSegment]) {
							enemySegment[n]=afterSegment;
							enemyX[n]=pathX[enemySegment[n]];
						} else if (segType==0 && enemyX[n]<=pathX[enemySegment[n]]) {
							enemyX[n]=pathX[enemySegment[n]];
							enemySegment[n]=(enemySegment[n]+(pathLength-1))%pathLength;
						}
						break;
					case 2:
						enemyY[n]-=gridStep;
						if (segType==2 && enemyY[n]<=pathY[afterSegment]) {
							enemySegment[n]=afterSegment;
							enemyY[n]=pathY[enemySegment[n]];
						} else if (segType==3 && enemyY[n]<=pathY[enemySegment[n]]) {
							enemyY[n]=pathY[enemySegment[n]];
							enemySegment[n]=(enemySegment[n]+(pathLength-1))%pathLength;
						}
						break;
					case 3:
						enemyY[n]+=gridStep;
						if (segType == 3 && enemyY[n] >= pathY[afterSegment]) {
							enemySegment[n] = afterSegment;
							enemyY[n] = pathY[enemySegment[n]];
						} else if (segType==2 && enemyY[n]>=pathY[enemySegment[n]]) {
							enemyY[n]=pathY[enemySegment[n]];
							enemySegment[n]=(enemySegment[n]+(pathLength-1))%pathLength;
						}
						break;
				}
				// step onto the path being drawn when passing its start
				if (StageGame.pathCount>0 && playState!=3 && enemySegment[n]==pathStartIndex)
					if ((segmentTypes[pathIndex]&2) == 0) {
						if ((enemyX[n]<=StageGame.pathX[0] && lastX>=StageGame.pathX[0])
								|| (enemyX[n]>=StageGame.pathX[0] && lastX<=StageGame.pathX[0])) {
							enemyPathIndex[n]=0;
							enemyX[n]=StageGame.pathX[0];
						}
					} else if ((enemyY[n]<=StageGame.pathY[0] && lastY>=StageGame.pathY[0])
							|| (enemyY[n]>=StageGame.pathY[0] && lastY<=StageGame.pathY[0])) {
						enemyPathIndex[n] = 0;
						enemyY[n] = StageGame.pathY[0];
					}
			} else if (playState==MOVE_CLEARED) {
				// A death removes enemies that were on the cut, without points.
				activeEnemyCount--;
				enemyActive[n] = false;
			} else if (enemyPathIndex[n]>StageGame.pathCount-1) {
				// An index beyond the last cut segment, reached by following the cut to its end or
				// because erasing shortened it, counts as a catch.
				caught=true;
			} else {
				afterIndex=enemyPathIndex[n]+1;
				// Follows the cut in its drawn direction, snapping to each corner before moving on
				// to the next segment.
				switch (StageGame.pathDir[enemyPathIndex[n]]) {
					case 0:
						enemyX[n]+=gridStep;
						if (enemyX[n]>=StageGame.pathX[afterIndex]) {
							if (enemyPathIndex[n]>StageGame.pathCount-1) {
								caught=true;
								break;
							}

							enemyPathIndex[n]++;
							enemyX[n]=StageGame.pathX[enemyPathIndex[n]];
						}
						break;
					case 1:
						enemyX[n]-=gridStep;
						if (enemyX[n]<=StageGame.pathX[afterIndex]) {
							if (enemyPathIndex[n]>StageGame.pathCount-1) {
								caught=true;
								break;
							}

							enemyPathIndex[n]++;
							enemyX[n]=StageGame.pathX[enemyPathIndex[n]];
						}
						break;
					case 2:
						enemyY[n]-=gridStep;
						if (enemyY[n]<=StageGame.pathY[afterIndex]) {
							if (enemyPathIndex[n]>StageGame.pathCount-1) {
								caught=true;
								break;
							}

							enemyPathIndex[n]++;
							enemyY[n]=StageGame.pathY[enemyPathIndex[n]];
						}
						break;
					case 3:
						enemyY[n]+=gridStep;
						if (enemyY[n]>=StageGame.pathY[afterIndex]) {
							if (enemyPathIndex[n]>StageGame.pathCount-1) {
								caught=true;
								break;
							}

							enemyPathIndex[n]++;
							enemyY[n]=StageGame.pathY[enemyPathIndex[n]];
						}
						break;
				}
			}
			if (!caught && !timedOut) {
				// A catch needs the enemy to pass over or reach the ball during this tick on the
				// same row or column; lastX and lastY give the span it covered.
				if (enemyY[n]==ballY) {
					if ((enemyX[n]<=ballX && lastX>=ballX)
					 || (enemyX[n]>=ballX && lastX<=ballX)) {
						caught=true;
						enemyX[n]=ballX;
					}
				} else if (enemyX[n]==ballX &&
						((enemyY[n]<=ballY && lastY>=ballY) ||
						 (enemyY[n]>=ballY && lastY<=ballY))) {
					caught=true;
					enemyY[n]=ballY;
				}
			}
			if (caught && !timedOut) {
				killBall();
				enemyState[n]=1;
			}
		}
	}


	/**
	 * Animates and moves each mob, bounces it off outline segments facing its motion, and kills
	 * the ball when a mob touches the cut while one is being drawn or erased.
	 */
	private static void moveMobs()
	{
		int hit,i,movedX,movedY,angle;
		int r0, r1;

		for (int n = 0; n < 5; n++) {
			if (mobActive[n] == false) continue;

			int mobR = mobRadius[n];

		    mobFrameTick[n]++;
		    // Animation advances every mobKindInfo[kind][2] ticks, even during a delay or death.
		    if(mobFrameTick[n]>=mobKindInfo[mobKind[n]][2])
		    {
		    	mobFrameTick[n]=0;
		    	mobFrame[n]++;
		    	if(mobFrame[n]>=mobKindFrames[mobKind[n]].length)
		    		mobFrame[n]=0;
		    }

			if (mobDelay[n]>0) {
				mobDelay[n]--;
				continue;
			}

		    //dead
		    if(mobDeadTimer[n]>0)
		    {
				mobDeadTimer[n]++;
		        // Mob 0 takes 20 ticks to die and the others 5; tick's stage 3 waits for mob 0's
		        // slot to clear.
		        if (mobDeadTimer[n] > (n == 0 ? 20 : 5)) {
		            mobActive[n]=false;
		            activeMobCount--;
				}
				continue;
		    }

		    // phase level cleared
		    if(stageCleared)
		    {
		        mobDeadTimer[n]=1;
		        mobDelay[n]=0;
		        return;
		    }

		    //Move the object.
		    mobY[n]+=mobVelY[n];
		    mobX[n]+=mobVelX[n];
		    movedX=mobX[n];
		    movedY=mobY[n];
		    // hit bits: 8 and 4 are blocks on the axis changed by mobVelY, 1 and 2 are blocks on
		    // the axis changed by mobVelX; the choice of outline segments depends on the quadrant
		    // of motion.
		    hit=0;

		    //Handle collision with the path.
		    if (mobVelX[n] >= 0 && mobVelY[n] >= 0) {
				// Down-right motion tests type 0 and type 2 segments within the radius ahead and
				// pushes the mob back to touch them. Where a type 2 segment's top corner is in
				// reach, a larger r0 makes Y bounce and otherwise X bounces, and i++ skips the
				// next segment so the same corner is not hit twice. Reading pathX[i+1] relies on
				// the wrap copies.
				for (i = 0; i < pathLength; i++) {
					if (segmentTypes[i] == 0) {
						if (pathY[i] >= movedY && pathY[i] <= mobY[n] + mobR 
								&& mobX[n] + mobR >= pathX[i]&& movedX - mobR <= pathX[i + 1]) {
							hit |= 8;
		                    mobY[n]=pathY[i] - mobR;
						}
					} else if (segmentTypes[i] == 2 && pathX[i] >= movedX && pathX[i] <=
							mobX[n] + mobR && mobY[n] + mobR >= pathY[i + 1] && movedY - mobR <= pathY[i]) {
		                if(pathY[i+1]>=movedY)
		                {
			                r0=pathX[i+1]-mobX[n];
			                r1=(mobY[n]+mobR)-pathY[i+1];
			                if(r0>r1)
			                {
			                	hit |= 8;
			                    mobY[n]=pathY[i+1]-mobR;
			                }
			                else
			                {
			                	hit |= 1;
			                    mobX[n]=pathX[i]-mobR;
			                }
			                i++;
		                }
		                else
		                {
		                	hit |= 1;
		                    mobX[n]=pathX[i]-mobR;
		                }
		            }
				}
		    } else if (mobVelX[n]<=0 && mobVelY[n]>=0) {
				// The other three quadrants mirror this with the segment types that face their
				// motion.
				for (i=0; i<pathLength; i++) {
					if (segmentTypes[i]==3) {
						if (pathX[i]>=mobX[n]-mobR && pathX[i]<=movedX && mobY[n]+mobR>=pathY[i]
								&& movedY-mobR<=pathY[i+1]) {
		                    hit|=2;
		                    mobX[n]=pathX[i]+mobR;
		                }
					} else if (segmentTypes[i]==0) {
						if (pathY[i]>=movedY && pathY[i]<=mobY[n]+mobR && movedX+mobR>=pathX[i]
								&& mobX[n]-mobR<=pathX[i+1]) {
		                    if(pathX[i+1]<=movedX) {
		                        r0=mobY[n]+mobR-pathY[i+1];
		                        r1=mobR-(mobX[n]-pathX[i+1]);
		                        if(r0>r1) {
		                        	hit|=2;
		                            mobX[n]=pathX[i+1]+mobR;
		                        } else {
		                        	hit|=8;
		                            mobY[n]=pathY[i]-mobR;
		                        }
		                        i++;
		                    } else {
		                    	hit|=8;
		                        mobY[n]=pathY[i]-mobR;
		                    }
		                }
		            }
				}
		    } else if (mobVelX[n]<=0 && mobVelY[n]<=0) {
				for (i=0; i<pathLength; i++) {
					if (segmentTypes[i]==1) {
						if(pathY[i]<=movedY && pathY[i]>=mobY[n]-mobR && movedX+mobR>=pathX[i+1]
								&& mobX[n]-mobR<=pathX[i]) {
		                    hit|=4;
		                    mobY[n]=pathY[i]+mobR;
		                }
					} else if (segmentTypes[i]==3) {
						if (pathX[i]<=movedX && pathX[i]>=mobX[n]-mobR && movedY+mobR>=pathY[i] 
								&& mobY[n]-mobR<=pathY[i+1]) {
		                    if (pathY[i+1]<=movedY) {
		                        r0=mobR-(mobX[n]-pathX[i+1]);
		                        r1=mobR-(mobY[n]-pathY[i+1]);
		                        if (r0>r1) {
		                        	hit|=4;
		                            mobY[n]=pathY[i+1]+mobR;
		                        } else {
		                        	hit|=2;
		                            mobX[n]=pathX[i]+mobR;
		                        }
		                        i++;
		                    } else {
		                    	hit|=2;
		                        mobX[n]=pathX[i]+mobR;
		                    }
		                }
		            }
				}
			} else if (mobVelX[n]>=0 && mobVelY[n]<=0) {
				for (i=0; i<pathLength; i++) {
					if (segmentTypes[i]==2) {
						if (pathX[i]>=movedX && pathX[i]<=mobX[n]+mobR && movedY+mobR>=pathY[i+1]
								&& mobY[n]-mobR<=pathY[i]) {
		                    hit|=1;
		                    mobX[n]=pathX[i]-mobR;
		                }
					} else if (segmentTypes[i]==1) {
						if (pathY[i]<=movedY && pathY[i]>=mobY[n]-mobR && mobX[n]+mobR>=pathX[i+1]
								&& movedX-mobR<=pathX[i]) {
		                    if (pathX[i+1]>=movedX) {
		                        r0=mobR-(mobY[n]-pathY[i+1]);
		                        r1=pathX[i+1]-mobX[n];
		                        if (r0>r1) {
		                        	hit|=1;
		                            mobX[n]=pathX[i+1]-mobR;
		                        } else {
		                        	hit|=4;
		                            mobY[n]=pathY[i]+mobR;
		                        }
		                        i++;
		                    } else {
		                    	hit|=4;
		                        mobY[n]=pathY[i]+mobR;
		                    }
		                }
		            }
		        }
		    }

		    // Response by movement type: type 0 reverses the components that hit, type 3 mirrors
		    // its heading, and type 4 draws a new random speed.
		    switch (mobType[n]) {
		    	case 0:
		        	if((hit&12)!=0)
						mobVelY[n]=-mobVelY[n];
		        	if((hit&3)!=0)
						mobVelX[n]=-mobVelX[n];
		            break;
				// A hit on the Y axis maps heading a to 512-a, with 0 staying 0. A hit on the X
				// axis maps a to 256-a up to 256, and to 768-a above that. Example: 100 becomes
				// 412 or 156.
				case 3:
					if((hit&12)!=0) {
						if((angle=mobSpin[n][0])<256) {
							if(angle!=0) angle=512-angle;
						} else {
							angle=-(angle-512);
						}
						mobSpin[n][0]=angle;
					}
					if((hit&3)!=0) {
						if((angle=mobSpin[n][0])<=256)
							angle=128+(128-angle);
						else
							angle=384+(384-angle);
			        	mobSpin[n][0]=angle;
					}
		            // Without a hit the heading turns by mobSpin[1]. When the countdown ends, a
		            // new turn is drawn as GameCanvas.randomInt(spinRange) minus half of
		            // spinRange, along with a new countdown of 5 or more ticks.
		            if(hit==0) {
		                mobSpin[n][0]=(mobSpin[n][0]+mobSpin[n][1])&511;
		                if(mobSpin[n][2]>0) {
		                	if(--mobSpin[n][2]<=0) {
					    		mobSpin[n][2]=5+GameCanvas.randomInt(10);
				        		mobSpin[n][1]=GameCanvas.randomInt(spinRange)-(spinRange>>1);
		                    }
		                }
		            }
		        	// The &511 above keeps the turned heading within 0..511 before it is read
		        	// here.
		        	mobVelY[n]=SpriteSheet.spriteData[mobSpin[n][0]]*orbitRadius>>14;
		        	mobVelX[n]=SpriteSheet.spriteData[128+mobSpin[n][0]]*orbitRadius>>14;
		            break;
				case 4:
					if((hit&12)!=0) {
						mobVelX[n]=GameCanvas.randomInt(mobSpeedBase*2)-mobSpeedBase;
		    			// Type 4 bounces back at a random speed of 2 to mobSpeedBase; levelParams
		    			// uses 3 to 5.
		    			if(mobVelY[n]>0) mobVelY[n]=-(2+GameCanvas.randomInt(mobSpeedBase-1));
		    			else             mobVelY[n]= (2+GameCanvas.randomInt(mobSpeedBase-1));
		        	}
		        	if((hit&3)!=0) {
		        		mobVelY[n]=GameCanvas.randomInt(mobSpeedBase*2)-mobSpeedBase;
		    			if(mobVelX[n]>0) mobVelX[n]=-(2+GameCanvas.randomInt(mobSpeedBase-1));
		    			else             mobVelX[n]= (2+GameCanvas.randomInt(mobSpeedBase-1));
		        	}
		            break;
		    }

		    // The cut is only tested while one is being drawn or erased and the run has not ended.
		    if (timedOut || (playState!=DRAW_RUNNING && playState != ERASE_RUNNING))
		    	continue;

		    //Collide with the path being drawn.
		    for (i=0; i<=StageGame.pathCount-1; i++) {
		        // The loop includes the moving segment up to pathX and pathY at pathCount. A hit
		        // is the mob's square, with sides twice the radius, overlapping the segment.
		        if ((StageGame.pathDir[i]&2)==0) { //horizontal
		            //Check vertical axis
		            if (mobY[n]-mobR<=StageGame.pathY[i] && mobY[n]+mobR>=StageGame.pathY[i]) {
		                short rightX,leftX;
		                if(StageGame.pathDir[i]==0) {
		                    rightX=StageGame.pathX[i];
		                    leftX=StageGame.pathX[i+1];
		                } else {
		                    rightX=StageGame.pathX[i+1];
		                    leftX=StageGame.pathX[i];
		                }
		                if(mobX[n]-mobR<=leftX && mobX[n]+mobR>=rightX)
			                killBall();
		            }
		        } else {//Vertical path
			        //Check horizontal axis
			        if (mobX[n]-mobR<=StageGame.pathX[i] && mobX[n]+mobR>=StageGame.pathX[i]) {
			            short bottomY,topY;
			            if(StageGame.pathDir[i]==3) {
			                bottomY=StageGame.pathY[i];
			                topY=StageGame.pathY[i+1];
			            } else {
			                bottomY=StageGame.pathY[i+1];
			                topY=StageGame.pathY[i];
			            }
			            if (mobY[n]-mobR<=topY && mobY[n]+mobR>=bottomY) {
			                killBall();
			            }
			        }
			    }
			}
		}
	}
	
	
	/**
	 * Draws the current stage over the board, then any popup on top of it.
	 */
	public static void paint(Graphics g)
	{
		switch(Assets.stage) {
			case 1:
				drawLevel(g);
				SpriteSheet.drawText(g,0,Assets.primaryStrings[19]+(levelIndex+1),
					64,76, 9,-1);
				SpriteSheet.drawText(g,0,Assets.primaryStrings[20]+levelData[levelIndex][11]+" %",
					64,84, 5,-1);
				break;
			case 2:
				drawLevel(g);
				break;
			case 3:
				drawLevel(g);
				break;
			case 4:
				drawLevel(g);
				drawResults(g);
				break;
			case 5:
				drawLevel(g);
				SpriteSheet.drawText(g,0,Assets.primaryStrings[10],64,80, 17,-1);
				Assets.drawIcons(132,-1);
				break;
			case 6:
				drawLevel(g);
				SpriteSheet.drawText(g,0,Assets.primaryStrings[11],64,70, 5,-1);
				break;
			case 8:
				drawLevel(g);
				StageGame.drawConfirm(g);
				Assets.drawIcons(132,-1);
				break;
			case 9:
			{
				// Stage 9 draws its own screen instead of the board: a gradient and lines of text
				// ending with the final total.
				byte fontHeight=SpriteSheet.lineHeights[0];
				int y=80-fontHeight*3;
				SpriteSheet.fillGradient(g, 0, 0, 128, 160,
						0, 0, 0, 48, 48, 255, 16);
				SpriteSheet.drawText(g,0,Assets.primaryStrings[158],64,y, 261,-1);
				y+=fontHeight*2;
				SpriteSheet.drawText(g,0,Assets.primaryStrings[159],64,y, 5,-1);
				y+=fontHeight;
				SpriteSheet.drawText(g,0,Assets.primaryStrings[161],64,y, 5,-1);
				SpriteSheet.drawText(g,0,Assets.primaryStrings[68]+totalScore,
					64,y+fontHeight*2, 261,-1);
				if(popupState==0)
					Assets.drawIcons(132,-1);
				else
					Assets.drawIcons(132,133);
				break;
			}
			case 10:
			case 11:
				drawLevel(g);
				StageGame.drawConfirm(g);
				Assets.drawIcons(132,-1);
				break;
		}
		
		if(popupState==1)
		{
			// Centres the pause panel vertically around the reel's height.
			StageGame.drawPanel(g,(160-(Reel.totalLength+8))/2,Reel.totalLength+8,0,255);
			Reel.draw(g,false);
			return;
		}
		if(popupState==2)
		{
			StageGame.drawConfirm(g);
			return;
		}
	}
	
	
	// draw the playfield
	private static void drawLevel(Graphics g)
	{
		// Background sprite 63 for levels 0 to 8 and 60 for levels 9 to 17, from the same
		// expression as in startLevelSprites.
		SpriteSheet.drawSprite(60+((5-levelIndex/3)/3*3),0,0,0,0);
		
		// The outline is drawn twice: a near-black copy one pixel down and right as a shadow, then
		// in light grey.
		drawPathSegments(g,1,1,0);
		drawPathSegments(g,0,0,0xd0d0d0);
		
		drawEnemies();
		drawMobs(g);
		drawPickups(g);
		
		if(!timedOut)
			if(Assets.stage!=6 || idleTicks<20)
				drawBall(g);
		
		// Block animation advances here, once per painted frame, as pickup lifetimes do in
		// drawPickups.
		updateDots();
		
		if(Assets.stage!=4)
		if(Assets.stage!=8)
		if(Assets.stage!=5)
			drawHud(g);
	}
	
	
	// draw cursor and active path segment
	private static void drawBall(Graphics g)
	{
		int cursorAnim;
		
		// The cut is drawn as 3-pixel black strips under a 1-pixel magenta line, with the last
		// line running to the ball.
		if(playState==DRAW_RUNNING || playState==ERASE_RUNNING)
		{
			g.setColor(0);
			for(int n=0;n<StageGame.pathCount;n++)
			{
				switch(StageGame.pathDir[n])
				{
				case 0:
					g.fillRect(
						StageGame.pathX[n]-1,
						StageGame.pathY[n]-1,
						(StageGame.pathX[n+1]-StageGame.pathX[n])+2,
						3
					);
					break;
				case 1:
					g.fillRect(
						StageGame.pathX[n+1]-1,
						StageGame.pathY[n+1]-1,
						(StageGame.pathX[n]-StageGame.pathX[n+1])+3,
						3
					);
					break;
				case 2:
					g.fillRect(
						StageGame.pathX[n+1]-1,
						StageGame.pathY[n+1]-1,
						3,
						(StageGame.pathY[n]-StageGame.pathY[n+1])+3
					);
					break;
				case 3:
					g.fillRect(
						StageGame.pathX[n]-1,
						StageGame.pathY[n]-1,
						3,
						(StageGame.pathY[n+1]-StageGame.pathY[n])+2
					);
					break;
				}
			}
			
			g.setColor(0xff00ff);
			int n;
			for(n=0;n<StageGame.pathCount-1;n++)
				g.drawLine(StageGame.pathX[n],StageGame.pathY[n],StageGame.pathX[n+1],StageGame.pathY[n+1]);
			g.drawLine(StageGame.pathX[n],StageGame.pathY[n],ballX,ballY);
		}
		
		// No cursor is drawn while the ball is dead.
		if(playState==MOVE_CLEARED)
			g.setColor(GameCanvas.randomInt(0x1000000));
		else
		{
			// The cursor animates on the parity of Assets.loadFrames only while a direction key is
			// taken.
			if(currentDirection==112)
				cursorAnim=0;
			else
				cursorAnim=Assets.loadFrames&1;
			
			if((lastDirection&2)==0)
			{
				if(lastDirection==0)
					SpriteSheet.drawSprite(49+cursorAnim,ballX,ballY,0,0);
				else if(lastDirection==1)
				{
					// For direction 1, imageP1 or imageP2 is drawn with its bottom-right near the
					// ball, shifted by 5 and 2 pixels.
					int imageX=ballX-GameCanvas.imageP1.getWidth();
					int imageY=ballY-GameCanvas.imageP1.getHeight();
					if(cursorAnim==0)
						g.drawImage(GameCanvas.imageP1,imageX+5,imageY+2,Graphics.TOP|Graphics.LEFT);
					else if(cursorAnim==1)
						g.drawImage(GameCanvas.imageP2,imageX+5,imageY+2,Graphics.TOP|Graphics.LEFT);
				}
			}
			else
				SpriteSheet.drawSprite(51+cursorAnim,ballX,ballY,0,0);
		}
		
		if(playState==DRAW_RUNNING || playState==ERASE_RUNNING)
		{
			g.setColor(
				((Assets.loadFrames&1)==0)?0xffffff:
				0xff4040
			);
			// A 13-pixel circle around the ball blinks white and red while cutting.
			g.drawArc(ballX-7,ballY-9,13,13,0,360);
		}
	}
	
	
	/**
	 * Draws each outline segment as a 2-pixel strip shifted by dx and dy. A strip is one pixel
	 * longer when the next segment does not turn the listed way, so that corners are filled.
	 */
	private static void drawPathSegments(Graphics g,int dx,int dy,int color)
	{
		int from=0,to=1;
		
		g.setColor(color);
		for(int segment=0;segment<pathLength;segment++)
		{
			switch(segmentTypes[from])
			{
			case 0:
				if(segmentTypes[to]==3)
					g.fillRect(
						pathX[from]+dx,
						pathY[from]+dy,
						(pathX[to]-pathX[from])+1,
						2
					);
				else
					g.fillRect(
						pathX[from]+dx,
						pathY[from]+dy,
						(pathX[to]-pathX[from])+2,
						2
					);
				break;
			case 1:
				if(segmentTypes[to]==2)
					g.fillRect(
						pathX[to]+dx,
						pathY[from]-1+dy,
						(pathX[from]-pathX[to])+1,
						2
					);
				else
					g.fillRect(
						pathX[to]-1+dx,
						pathY[from]-1+dy,
						(pathX[from]-pathX[to])+2,
						2
					);
				break;
			case 2:
				if(segmentTypes[to]==0)
					g.fillRect(
						pathX[from]+dx,
						pathY[to]+dy,
						2,
						(pathY[from]-pathY[to])+1
					);
				else
					g.fillRect(
						pathX[from]+dx,
						pathY[to]-1+dy,
						2,
						(pathY[from]-pathY[to])+2
					);
				break;
			case 3:
				if(segmentTypes[to]==1)
					g.fillRect(
						pathX[from]-1+dx,
						pathY[from]+dy,
						2,
						(pathY[to]-pathY[from])+1
					);
				else
					g.fillRect(
						pathX[from]-1+dx,
						pathY[from]+dy,
						2,
						(pathY[to]-pathY[from])+2
					);
				break;
			}
			from++;
			to++;
			if(to>=pathLength) to=0;
		}
	}
	
	
	private static void drawEnemies()
	{
		// During the last 26 ticks of a freeze, odd ticks skip drawing so enemies blink; drawMobs
		// does the same.
		if (freezeTimer<=26 && (freezeTimer&1)==1)
			return;
		for (int n=0; n<3; n++) {
			if (!enemyActive[n]) continue;
			if (enemyState[n]<=0 && enemyDelay[n]<=0)
				SpriteSheet.drawSprite(130+(Assets.loadFrames&1),enemyX[n],enemyY[n],0,0);
		}
	}
	
	
	private static void drawMobs(Graphics g)
	{
		if(freezeTimer<=26 && (freezeTimer&1)==1)
			return;
	    for(int i=0;i<5;i++)
			if(mobActive[i]) {
				// dead or delayed mobs blink
				if ((mobDeadTimer[i] > 0 || mobDelay[i] > 0) && (Assets.loadFrames & 1) != 0)
				    continue;
				// Dead and delayed mobs use the plain sprite. Live mobs with negative X velocity
				// are drawn from the GameCanvas image for their frame instead of the sprite.
				if(mobDeadTimer[i]>0||mobDelay[i]>0)
					SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
				else if(mobKind[i]==0) {
					if(mobVelX[i]>=0)
			        	SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
					else if(mobVelX[i]<0) {
			        	if(mobFrame[i]==0) {
							int cx=mobX[i] - GameCanvas.imageM1.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageM1.getHeight()/2;
							g.drawImage (GameCanvas.imageM1, cx, cy, Graphics.TOP|Graphics.LEFT);
			        	} else if(mobFrame[i]==1) {
							int cx=mobX[i] - GameCanvas.imageM2.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageM2.getHeight()/2;
							g.drawImage (GameCanvas.imageM2, cx, cy, Graphics.TOP|Graphics.LEFT);
			        	}
					}
			    } else if(mobKind[i]==1) {
					if(mobVelX[i]>=0)
			        	SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
					else if(mobVelX[i]<0) {
			        	if(mobFrame[i]==0) {
							int cx=mobX[i] - GameCanvas.imageH1.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageH1.getHeight()/2;
							g.drawImage (GameCanvas.imageH1, cx, cy, Graphics.TOP|Graphics.LEFT);
			        	} else if(mobFrame[i]==1) {
							int cx=mobX[i] - GameCanvas.imageH2.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageH2.getHeight()/2;
							g.drawImage (GameCanvas.imageH2, cx, cy, Graphics.TOP|Graphics.LEFT);
			        	}
					}
			    } else if(mobKind[i]==2) {
					if(mobVelX[i]>=0)
			        	SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
					else if(mobVelX[i]<0) {
			        	if(mobFrame[i]==0) {
							int cx=mobX[i] - GameCanvas.imageK1.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageK1.getHeight()/2;
							g.drawImage (GameCanvas.imageK1, cx, cy, Graphics.TOP|Graphics.LEFT);
			        	} else if(mobFrame[i]==1) {
							int cx=mobX[i] - GameCanvas.imageK2.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageK2.getHeight()/2;
							g.drawImage (GameCanvas.imageK2, cx, cy, Graphics.TOP|Graphics.LEFT);
			        	}
					}
			    } else if(mobKind[i]==3) {
					if(mobVelX[i]>=0)
			        	SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
					else if(mobVelX[i]<0) {
			        	if(mobFrame[i]==0) {
							int cx=mobX[i] - GameCanvas.imageB1.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageB1.getHeight()/2;
							g.drawImage (GameCanvas.imageB1, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
			        	if(mobFrame[i]==1) {
							int cx=mobX[i] - GameCanvas.imageB2.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageB2.getHeight()/2;
							g.drawImage (GameCanvas.imageB2, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
					}
			    } else if(mobKind[i]==4) {
					if(mobVelX[i]>=0)
			        	SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
					else if(mobVelX[i]<0) {
			        	if(mobFrame[i]==0) {
							int cx=mobX[i] - GameCanvas.imageG1.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageG1.getHeight()/2;
							g.drawImage (GameCanvas.imageG1, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
			        	if(mobFrame[i]==1) {
							int cx=mobX[i] - GameCanvas.imageG2.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageG2.getHeight()/2;
							g.drawImage (GameCanvas.imageG2, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
			        	if(mobFrame[i]==2) {
							int cx=mobX[i] - GameCanvas.imageG3.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageG3.getHeight()/2;
							g.drawImage (GameCanvas.imageG3, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
					}
			    } else if(mobKind[i]==5) {
					if(mobVelX[i]>=0)
			        	SpriteSheet.drawSprite(mobKindFrames[mobKind[i]][mobFrame[i]],mobX[i],mobY[i],0,0);
					else if(mobVelX[i]<0) {
			        	if(mobFrame[i]==0) {
							int cx=mobX[i] - GameCanvas.imageS1.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageS1.getHeight()/2;
							g.drawImage (GameCanvas.imageS1, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
			        	if(mobFrame[i]==1) {
							int cx=mobX[i] - GameCanvas.imageS2.getWidth()/2;
							int cy=mobY[i] - GameCanvas.imageS2.getHeight()/2;
							g.drawImage (GameCanvas.imageS2, cx+1, cy, Graphics.TOP|Graphics.LEFT);
			        	}
					}
			    }
			}
	}
	
	
	/**
	 * Advances block animations and draws the blocks; during spawn and death only even states are
	 * drawn, so they blink.
	 */
	private static void updateDots()
	{
	    for(int i=0;i<dotCount;i++)
		    if(dotAlive[i]) {
			    if (dotState[i] < 0) { // Spawning
				    dotState[i]++;
			    } else if (dotState[i] > 0) { // Dying
				    dotState[i]++;
				    if (dotState[i] >= 10)
					    dotAlive[i] = false;
				}

				if((dotState[i]&1)==0) // Flashing
				    SpriteSheet.drawSprite(45,dotX[i],dotY[i],0,0);
		    }
	}
	
	
	private static void drawHud(Graphics g)
	{
		// Percent removed at the bottom; the score at the top, showing the level score alone under
		// option bit 4.
		SpriteSheet.drawText(g,0,costPercent+" %",
			64,hudBottomY+7, 17,-1);
		
		if((Background.options&4)!=0)
			SpriteSheet.drawTextAligned(g,0,Assets.primaryStrings[71]+" "+levelScore,
				50,hudTopY, 16,-1);
		else
			SpriteSheet.drawTextAligned(g,0,Assets.primaryStrings[71]+" "+(totalScore+levelScore),
				50,hudTopY, 16,-1);
		
		// With 30 s or less left, the time is hidden one frame in four.
		if(timeLeft>30 || (Assets.loadFrames&3)>0)
			SpriteSheet.drawTextAligned(g,0,Assets.primaryStrings[29]+" "+timeLeft,
				128,hudTopY, 18,-1);
		
		g.setColor(0xff00);
		// One life icon per life, 10 pixels apart below the board.
		for(int i=0;i<lives;i++)
			SpriteSheet.drawSprite(59,offsetX+i*10,offsetY+boardHeight+3,0,0);
		
		if(Assets.stage!=10
		&& Assets.stage!=11 )
		{
			if(popupState!=0)
				Assets.drawIcons(132,133);
			else
				Assets.drawIcons(-1,136);
		}
	}


	/**
	 * Counts down lifetimes and draws pickups on each frame. A new pickup blinks for 10 frames; a
	 * collected one shows its kind's text rising one pixel per frame for 15 frames; otherwise the
	 * icon is drawn, blinking in the last 45 frames.
	 */
	private static void drawPickups(Graphics g)
	{
		int color;
		for (int n=0; n<3; n++) {
			if (--pickupLifetime[n]<=0)
				pickupActive[n]=false;
			if (!pickupActive[n]) continue;
			if (pickupAnim[n]<0) {
				color=255+pickupAnim[n]*255/10;
				g.setColor(color,0,0);
				pickupAnim[n]++;
				if((-pickupAnim[n] & 1) == 0)
					SpriteSheet.drawSprite(41+pickupKind[n],pickupX[n],pickupY[n],0,0);
			} else if (pickupAnim[n]>0) {
				pickupAnim[n]++;
				if(pickupAnim[n]>=15)
				    pickupActive[n]=false;
				SpriteSheet.drawText(g,0,Assets.primaryStrings[pickupKind[n]],pickupX[n],pickupY[n]-pickupAnim[n], 9,-1);
			} else if (pickupLifetime[n]>45 || (Assets.loadFrames&3)>1)
				SpriteSheet.drawSprite(41+pickupKind[n],pickupX[n],pickupY[n],0,0);
		}
	}
	
	
	/**
	 * Results panel, centred for its number of lines: the time and area bonus rows, the level
	 * score, the total outside option bit 4, and a flashing line when the score beats
	 * highScoreAtStart.
	 */
	private static void drawResults(Graphics g)
	{
		byte fontHeight=SpriteSheet.lineHeights[0];
		int cursorY;
	
		if((Background.options&4)!=0)
			cursorY=(160-fontHeight*7-SpriteSheet.lineHeights[0])/2;
		else
			cursorY=(160-fontHeight*9)/2;

		SpriteSheet.drawText(g,0,Assets.primaryStrings[8],64,cursorY, 261,-1);
		cursorY+=fontHeight*2;
		SpriteSheet.drawText(g,0,Assets.primaryStrings[9],64,cursorY, 261,-1);
		
		cursorY+=fontHeight;
		SpriteSheet.drawTextAligned(g,0,Assets.primaryStrings[29],59,cursorY, 4,-1);
		SpriteSheet.drawTextAligned(g,0,timeLeft+" X "+500,
			123,cursorY, 6,-1);
		
		cursorY+=fontHeight;
		SpriteSheet.drawTextAligned(g,0,Assets.primaryStrings[6],59,cursorY, 4,-1);
		// The area bonus shown matches the one added in update() stage 4.
		SpriteSheet.drawTextAligned(g,0,String.valueOf((costPercent-levelData[levelIndex][11])*500),
			130,cursorY, 6,-1);
		
		cursorY+=fontHeight*2;
		SpriteSheet.drawText(g,0,Assets.primaryStrings[67]+levelScore,
			64,cursorY, 261,-1);
		
		cursorY+=fontHeight*2;
		if((Background.options&4)==0) {
			SpriteSheet.drawText(g,0,Assets.primaryStrings[68]+totalScore,
				64,cursorY, 5,-1);
		}
		if(levelScore>highScoreAtStart && Assets.loadFrames%6>1 && popupState==0)
			SpriteSheet.drawText(g,0,Assets.primaryStrings[69],64,cursorY-fontHeight,5,-1);
		if(popupState==0)
			Assets.drawIcons(132,136);
		else
			Assets.drawIcons(132,133);
	}

}
