/*
 * Runs a complete game inside one canvas, driven by a fixed-rate loop in run(). Each frame the
 * loop latches the keys, advances whichever screen is current (loading, play, title, bonus stage
 * or settings) and asks for a repaint. On a first start, init downloads six resource files into
 * the scratchpad and stamps them with a marker block. It then reads an address table from the
 * scratchpad's start and builds every image and sound from it. All game state lives in static
 * fields shared by every method: the fighter, two kinds of beam, ten enemy slots that each point
 * into a ten-slot animation table, and twenty enemy shot slots. Stage and enemyPhase select which
 * enemy_req*, enemy_move*, enemy_moveWepon* and enemy_crash* routines run, and drawing uses a
 * 120-unit field that the helpers double to a centred 240-pixel square.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

/**
 * Entry point of the application. start() builds the canvas, makes it current and then calls run()
 * on the same thread, so start() stays inside the game loop until the application terminates.
 */
public final class Ex extends IApplication {


	public void start() {

		GameCanvas canvas = new GameCanvas(this);
		Display.setCurrent(canvas);
		
		// run() only leaves its loop through terminate, so this call keeps the start thread in the
		// game loop for the rest of the session.
		canvas.run();
	}


	
	/*******************************************************
	 *　ゲーム画面
	 ******************************************************/
	private static final class GameCanvas extends Canvas implements MediaListener {
	
		
		///////////////////////////////////////////
		// 変数・リソース等
		///////////////////////////////////////////

		/*** 全体管理 ***/
		private static IApplication app;
		private static Random random;		
		private static Font font;
		private static String urlBase;
		/**
		 * Address table of 199 ints read from scratchpad offset 0. Entries 0..183 are image
		 * offsets and 184..194 are sound offsets. 195 is the high-score slot, 196 the settings
		 * slot and 197 the launch counter slot. 198 marks the end of the data and bounds the
		 * lengths read for the last images and sounds.
		 */
		private static int[] dataAddr;
		/**
		 * The first 13 bytes must equal the block stored at the marker address for the saved data
		 * to be accepted. Bytes 13..15 form a version number that init compares with the stored
		 * one.
		 */
		private static final byte[] SPFTR = {	// Scratchpadデータ存在判断用
			0x4a, 0x41, 0x4c, 0x45, 0x43, 0x4f, 0x45, 0x58, 0x45, 0x52, 0x49, 0x4f, 0x4e, 0x05, 0x06, 0x15
		};
		/**
		 * Drives the loading bar in paint. Negative values count the downloads up from -6 to 0.
		 * Non-negative values count image and sound loads up to 195.
		 */
		private static int loadProgress = 0;
		private static Image[] images; 
		private static MediaSound[] sounds;
		/**
		 * audioPresenter plays music. audioPresenterSE exists only when useSe is set and stays
		 * null otherwise, which sndPlaySE checks before using it.
		 */
		private static AudioPresenter audioPresenter;
		private static AudioPresenter audioPresenterSE;
		private static boolean soundOn = true;
		private static boolean playLoop = false;
		/**
		 * Index of the sound last started on each presenter, or -1. mediaAction resets these to -1
		 * when playback ends, unless playLoop makes it restart the music instead.
		 */
		private static int playing = -1;
		private static int playingSE = -1;
		
		/*** ｷー管理 ***/
		private static final int KR = 1;
		/**
		 * Logical key bits built by renewKeyState from the raw event mask. Each is a distinct
		 * power of two, so several keys can be held at once.
		 */
		private static final int KL = 2;
		private static final int KD = 4;
		private static final int KU = 8;
		private static final int K5 = 16;
		private static final int KS = 32;
		private static final int K0 = 64;
		private static final int KA = 128;
		private static int keyDown = 0;
		private static int keyDownPrev;
		/**
		 * The *Buf fields are written by processEvent on the event thread and copied into the
		 * *Prev fields once per frame by renewKeyState. A press shorter than one frame is
		 * therefore still seen on the next frame.
		 */
		private static int keyDownBuf = 0;
		private static int keyDownLast;
		private static int keyPressed;
		private static int keyPressedPrev;
		private static int keyPressedBuf = 0;
		private static int keyReleased;
		private static int keyReleasedPrev;
		private static int keyReleasedBuf = 0;
		private static int sendHsStatus;

		/*** 処理の分岐 ***/
		// 0:ロード  1:ゲーム  2:タイトル  3:賞金ステージ  4:設定
		private static int status = 0;
		/**
		 * Frames still to repaint. Every active branch of run() sets it to 3, and the loop
		 * repaints and decrements it once per frame.
		 */
		private static int repaintCount = 0;
		private static int appId;
		private static int checkCount;
		/**
		 * Milliseconds slept before each frame in run().
		 */
		private static int sleepTime = 100;
		private static final int NUM_SINGLE = 5;

		/*** 画面変数 ***/
		private static int screenWidth;
		private static int screenHeight;
		/**
		 * Offset that centres the 240-pixel play area on a larger screen. It is 0 when the screen
		 * is 240 pixels or smaller in that direction.
		 */
		private static int originX = 0;
		private static int originY = 0;
	
		/*** 自機 ***/
		private static boolean useSe = false;
		/**
		 * Fighter top-left in logical units. moveFighter keeps x within 6..106 and y within
		 * 12..100.
		 */
		private static int posX;
		private static int posY;
		private static int speedX;
		private static int speedY;
		private static int direct;
		/**
		 * 0 while the fighter is alive. A hit sets it to 4, moveFighter then adds 4 per frame up
		 * to 120 (about 30 frames), and gameManager treats a value above 119 as the end of the
		 * explosion.
		 */
		private static int crash;
		/**
		 * Frames since initFighter. Every enemy shooter stays idle until this reaches 100, which
		 * gives a grace period after each spawn.
		 */
		private static int fighterTime;
		private static int remain;
		/**
		 * Frames left before the climb sound may play again.
		 */
		private static int seCount;

		/**
		 * Five single-beam slots. singleAmount is the ammunition shown in the HUD, and
		 * singleInterval counts the frames until the next single shot is allowed.
		 */
		private static boolean[] singleBeam = new boolean[NUM_SINGLE];
		private static int[] singleBeamX = new int[NUM_SINGLE];
		private static int[] singleBeamY = new int[NUM_SINGLE];
		private static int singleAmount;
		private static int singleInterval;
		
		/**
		 * The dual beam pair is fired together and can be refired only after both shots are gone.
		 */
		private static boolean[] dualBeam = new boolean[2];
		private static int[] dualBeamX = new int[2];
		private static int[] dualBeamY = new int[2];
		/**
		 * Multi-purpose counter. It is the demo frame index while the fighter is in the start
		 * demo, a countdown for game over and the bonus result, the blink timer on the title, and
		 * the message timer in settings.
		 */
		private static int manageCount;
		private static int gameStatus;				// 0:敵配置  1:スタートデモ  2:やられデモ
		/**
		 * 1..8 for normal stages. 100 and 101 are the bonus stages that follow stages 4 and 8.
		 */
		private static int stage;
		private static int score;
		private static int hiScore;
		/**
		 * Horizon y in logical units, recomputed by moveBack from the fighter's height.
		 */
		private static int backPosY;
		private static int flags;					// 1:20k点  2:50k点  4:ポーズ中
		/**
		 * Music index that gameManager keeps playing in a loop. -1 means no stage music.
		 */
		private static int bgm = -1;
		/**
		 * Starts at 1 and increases after the second bonus stage. Values above 1 raise shot counts
		 * and chain bonus points.
		 */
		private static int roundCount;

		/**
		 * Bonus points popup. redScore is the value drawn at redPosX/redPosY while redCount, set
		 * to 30, counts down in the managers.
		 */
		private static int redScore;
		private static int redCount;				// 漸減カウンタ
		private static int redPosX;
		private static int redPosY;
	
		/*** ミス用変数 ***/
		private static boolean missCheck;	
		/**
		 * Kills in the current stage. gameManager uses it with missCheck to decide whether the
		 * special formation appears, and the bonus stage shows it as the result.
		 */
		private static int shotHitCount;
		/**
		 * Reset when any beam leaves the top of the field and on respawn. enemy_crashEnemy turns
		 * the fifth and later consecutive kills into bonus points.
		 */
		private static int hitCount;						// 連続ヒット数
		
		/*** 背景や敵の位置配列など ***/		
		private static final byte[] backImgIdx = {			// 背景に使う画像のインデックス
			0,	55, 56, 57, 58, 59, 60, 61, 62,
			55, 56, 57, 58, 59, 60, 61, 62
		};
		/**
		 * Both colour tables hold 0xRRGGBB values indexed by stage, and paint splits them into
		 * components.
		 */
		private static final int[] backColor = {			// 地表の色
			0,	0xCB4F0F, 0x008000, 0xFF00FF, 0x008000, 0xCB4F0F, 0x008000, 0xFF00FF, 0x008000
		};
		private static final int[] lineColor = {			// 背景のグリッドの色
			0,	0x433300, 0x00FF00, 0xFF0000, 0x008000, 0x433300, 0x00FF00, 0xFF0000, 0x008000
		};
		/**
		 * The two background image indices that paint takes from backImgIdx entries stage*2-1 and
		 * stage*2.
		 */
		private static byte[] backImgs = new byte[2];
		private static int[] backImgPosY = new int[2];
		private static int[] lineAPosY = new int[2];
		private static int[] lineBPosY = new int[2];				
		private static int[] lineCPosY = new int[2];
		/**
		 * Two layer phases stepping 0..96. title() starts them 48 apart, so the two layer sets
		 * stay half a cycle out of step.
		 */
		private static int[] backCount = new int[2];
		
		/**
		 * Start demo path for the fighter. moveFighter reads entry manageCount while gameStatus is
		 * 1 in status 1, and gameManager ends the demo once manageCount passes 49.
		 */
		private static final short[] DemoPosX = {
			50,54,58,62,66,70,74,78,82,86,90,92,94,96,98,100,100,100,98,96,94,90,86,82,78,74,70,66,62,58,54,50,
			50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50
		};
		private static final short[] DemoPosY = {
			100,96,92,88,84,80,76,72,68,64,60,56,52,48,44,40,36,32,28,24,20,20,20,20,20,20,20,24,28,32,36,40,
			44,42,48,52,56,60,64,68,72,76,80,84,88,92,94,96,98,100
		};
		/**
		 * Sprite index for each demo frame, in the same numbering that moveFighter computes for
		 * direct.
		 */
		private static final short[] DemoDirect = {
			0,6,6,6,6,6,6,6,6,6,6,6,6,6,6,1,1,1,5,5,5,3,3,3,3,3,3,7,7,7,7,7,
			2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2
		};
		
		
		
		/*** メニュー管理 ***/
		private static int		menuIndex = 0;
		/**
		 * Settings rows. menuX/menuY give the top-left and menuW the width of the highlight box in
		 * logical units; title() fills these arrays before entering settings.
		 */
		private static final int	NUM_KOUMOKU = 3;
		private static final int	H_KOUMOKU = 13;
		private static int[]	 	menuX = new int[NUM_KOUMOKU];
		private static int[]	 	menuY = new int[NUM_KOUMOKU];
		private static int[]	 	menuW = new int[NUM_KOUMOKU];
		
		
		/*** 敵スプライト系 ***/		
		static final int NUM_ENEMY = 10;
		static final int NUM_ANIM = 10;
		static final int NUM_WEPON = 20;

		/**
		 * Counts formations requested in the current stage, and each enemy_req* raises it by one.
		 * A value of 6 lets the special formation be requested, 7 means the special formation is
		 * active, and 8 adds the extra enemy in slot 8.
		 */
		static int enemyPhase;
		/**
		 * enemyTimer, enemyMoveX, enemyMoveY, enemyMode, enemyCursor and enemyTick are scratch
		 * values whose meaning depends on the formation. For example, enemyMoveX is the lead
		 * velocity for Crister, a frame counter for Zora and the shooter index for Mad and Delta.
		 */
		static int enemyTimer;
		static int enemyMoveX;
		static int enemyMoveY;
		static int enemyMode;
		static int enemyCursor;
		/**
		 * Shared buffer. Crister and PegB keep a trail of x/y pairs in it. Mad keeps x steps in
		 * 0..5 and y steps in 10..15, and Zora keeps x steps in 0..2 and y steps in 10..12.
		 */
		static short[] enemyData = new short[64];
		static int enemyTick;
				
		/**
		 * Kind of enemy in each slot, 0 for a free slot. Slots 0..7 hold formation members, slot 8
		 * holds the extra enemy, and slot 9 holds the burst of a destroyed Zora shot (type 20).
		 */
		static int[] enemyType = new int[NUM_ENEMY];
		/**
		 * 0 means alive and collidable, 1 means destroyed or gone. enemy_gcTable frees a status-1
		 * slot once its animation slot has ended.
		 */
		static int[] enemyStatus = new int[NUM_ENEMY];
		static int[] enemyPosX = new int[NUM_ENEMY];
		static int[] enemyPosY = new int[NUM_ENEMY];
		/**
		 * Animation slot index returned by enemy_animReq. Paint takes the enemy's image from that
		 * slot.
		 */
		static int[] enemyAnim = new int[NUM_ENEMY];
		/**
		 * Meaning depends on the kind: a leader flag for Crister and PegB, horizontal drift for
		 * Sara, hits taken for Zora, path step for Delta, and script clock for DeltaC and Baru.
		 */
		static int[] enemyUni = new int[NUM_ENEMY];
		/**
		 * Leader track for Crister and PegB. It keeps moving after the leader is destroyed, so
		 * followers still have a trail to follow.
		 */
		static int[] enemyX = new int[NUM_ENEMY];
		static int[] enemyY = new int[NUM_ENEMY];
		static int[] enemyAnimBase = new int[NUM_ENEMY];

		/**
		 * animType is the sequence number (0 means a free slot), animPoint the read position in
		 * animData, animCount the frames until the next step (-1 means held), and animImg the
		 * image index last taken.
		 */
		static int[] animType = new int[NUM_ANIM];
		static int[] animPoint = new int[NUM_ANIM];
		static int[] animCount = new int[NUM_ANIM];
		static int[] animImg = new int[NUM_ANIM];

		/*** 敵ウエポン系 ***/
		static int weponInterval;
		static int target;		// The PegB shooter: slots 0..2 in turn
		/**
		 * 0 means a free slot. 1 is a Crister aimed shot, 3 a fixed diagonal shot, and 4 a Zora
		 * child that beams can destroy. The type also indexes stgWeponData for the image; type 4
		 * uses the next image while rising.
		 */
		static int[] weponType = new int[NUM_WEPON];
		static int[] weponPosX = new int[NUM_WEPON];
		static int[] weponPosY = new int[NUM_WEPON];
		/**
		 * Velocity per frame for shot types 1 and 3. For type 4, weponUniA is 1 while rising and
		 * weponUniB counts the bounces off the bottom.
		 */
		static int[] weponUniA = new int[NUM_WEPON];
		static int[] weponUniB = new int[NUM_WEPON];
		
		// アニメーションデータ系
		static final short[] animIdx = {
			0, 0, 16, 23, 23, 30, 32, 34, 36, 41, 46, 49, 52, 55, 60, 63, 66, 69, 74, 77,
			80, 83, 88, 91, 94, 97, 102, 105, 108, 111, 116, 119, 122, 125, 130, 135, 138, 141, 144, 149,
			152, 155, 158, 165, 172, 179, 184, 189, 194, 199, 204, 209, 214, 219, 224, 229, 234, 239, 244, 249,
			254, 259, 264
		};
		
		/**
		 * Sequence code read by enemy_animation, with each type starting at animIdx[type]. A
		 * non-negative entry is an image index followed by its frame count, and a negative frame
		 * count holds that image. A marker of -1 pauses the slot, -2 frees it, -3 restarts the
		 * sequence, and -4 steps back by the next value. Example: type 2 starts at offset 16 and
		 * shows images 23, 24 and 25 for 3 frames each, then -2 frees the slot, which is how
		 * enemy_gcTable learns that a destroyed enemy's burst has finished.
		 */
		static final short[] animData = {
			18,3, 19,3, 21,3, 22,3, 19,3, 17,3, 18,3, -3, 4,
			23,3, 24,3, 25,3, -2,
			40,5, 41,5, -3,
			40,-1, 44,-1, 43,-1, 42,-1, 30,4, 31,4, -3,
			32,4, 33,4, -3,
			109,1, -1, 110,1, -1, 111,1, -1, 112,5, 113,5, -3,
			114,1, -1, 115,1, -1, 116,1, -1, 117,5, 118,5, -3,
			119,1, -1, 120,1, -1, 121,1, -1, 122,5, 123,5, -3,
			124,1, -1, 125,1, -1, 126,1, -1, 127,5, 128,5, -3,
			129,1, -1, 130,1, -1, 131,1, -1, 132,5, 133,5, -3,
			134,1, -1, 135,1, -1, 136,1, -1, 137,5, 138,5, -3, 
			45,5, 46,5, -3,
			49,1, -1, 48,1, -1, 47,1, -1, 50,5, 51,5, -3,
			54,1, -1, 53,1, -1, 52,1, -1,
			139,2, 140,2, 141,2, -3, 142,2, 143,2, 144,2, -3, 145,2, 146,2, 147,2, -3,
			148,5, 149,5, -3, 150,5, 151,5, -3,
			152,5, 153,5, -3, 154,5, 155,5, -3,
			156,5, 157,5, -3, 158,5, 159,5, -3,
			160,5, 161,5, -3, 162,5, 163,5, -3,
			164,5, 165,5, -3, 166,5, 167,5, -3,
			168,5, 169,5, -3, 170,5, 171,5, -3,
			172,5, 173,5, -3, 174,5, 175,5, -3,
			176,5, 177,5, -3, 178,5, 179,5, -3,
			180,5, 181,5, -3, 182,5, 183,5, -3
		};
		
		// デルタ兵移動パターン（左）
		static final short[] deltaPosXDataL = {
			50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50,
			50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 48, 46, 44, 42, 40, 36, 32, 28, 24, 20, 18, 16,
			14, 12, 10, 10, 10, 10, 10, 10, 10, 10, 12, 14, 16, 18, 20, 24, 28, 32, 34, 36, 38, 40, 40, 40, 40, 40,
			38, 36, 34, 32, 30, 26, 24, 22, 21, 20, 20, 20, 20, 20, 22, 24, 25, 26, 28, 30, 30, 30, 30, 30, 30, 30,
			30, 28, 26, 24, 22, 20, 18, 16, 14, 12, 8, 4, 0, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -4,
			-4, -4, -4, -4, -4, -4, -4
		};
		/**
		 * Left-side path, one step per frame, indexed by enemyUni. Y starts at -60 so members
		 * enter from above. Members are retired once their x becomes negative in the tail of the
		 * table.
		 */
		static final short[] deltaPosYDataL = {
			-60, -56, -52, -48, -44, -40, -36, -32, -28, -24, -20, -16, -12, -8, -4,
			0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 80, 80, 80, 80, 80, 80,
			80, 76, 72, 68, 64, 60, 56, 52, 48, 44, 40, 36, 32, 28, 24, 20, 20, 20, 20, 24, 28, 32, 36, 40, 44, 48,
			52, 56, 60, 64, 68, 72, 72, 72, 68, 64, 60, 56, 52, 48, 44, 40, 36, 32, 32, 32, 36, 40, 44, 48, 52, 56,
			60, 64, 68, 72, 76, 80, 82, 84, 86, 88, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
			90, 90, 90, 90, 90, 90, 90, 90, 90, 90
		};
		
		// デルタ兵移動パターン（右）
		static final short[] deltaPosXDataR = {
			62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62,
			62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 62, 64, 66, 68, 70, 72, 76, 80, 84, 88, 92, 94, 96,
			98, 100, 102, 102, 102, 102, 102, 102, 102, 102, 100, 98, 96, 94, 92, 88, 84, 80, 78, 76, 74, 72, 72,
			72, 72, 72, 74, 76, 78, 80, 82, 86, 88, 90, 91, 92, 92, 92, 92, 92, 90, 88, 87, 86, 84, 82, 82, 82, 82,
			82, 82, 82, 82, 82, 78, 74, 70, 66, 62, 56, 54, 50, 46, 42, 38, 34, 30, 26, 22, 18, 14, 10, 6, 2, 0, -2,
			-2, -2, -2, -2, -2, -2, -2, -2, -2, -2
		};
		/**
		 * Right-side path. Y matches the left table step for step, and for most steps x mirrors it
		 * (left + right = 112).
		 */
		static final short[] deltaPosYDataR = {
			-60, -56, -52, -48, -44, -40, -36, -32, -28, -24, -20, -16, -12, -8, -4,
			0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72, 76, 80, 80, 80, 80, 80, 80, 80,
			80, 76, 72, 68, 64, 60, 56, 52, 48, 44, 40, 36, 32, 28, 24, 20, 20, 20, 20, 24, 28, 32, 36, 40, 44, 48,
			52, 56, 60, 64, 68, 72, 72, 72, 68, 64, 60, 56, 52, 48, 44, 40, 36, 32, 32, 32, 36, 40, 44, 48, 52, 56,
			60, 64, 68, 72, 76, 80, 82, 84, 86, 88, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
			90, 90, 90, 90, 90, 90, 90, 90, 90, 90
		};

		/**
		 * X offsets for the six Crister members, one row per pattern. enemy_reqCrister folds
		 * randomInt(4) value 3 onto row 0, so row 0 is chosen half the time.
		 */
		static final byte[][] cristerPosXData = {
			{0,0,0,0,0,0},
			{-10,-10,-10,10,10,10},
			{-20,-20,0,0,20,20}
		};
		
		/**
		 * Starting y offsets, minus 20, used by both Sara and Zora.
		 */
		static final byte[] saraPosYData = {
			-20,0,4,-8,0,15
		};
		
		// ウエポンの種類ごとの画像番号
		static final byte[] stgWeponData = {
			0,10,10,29,26,10,10,29,10
		};
		
		private static boolean debugMode = false;
		/**
		 * Set in the constructor for version-900 N and P platforms. On launches that skip the
		 * launch counter check, init then opens and closes an HTTP connection.
		 */
		private static boolean fakeConnect = false;
		

		/*****************************************************
		 * 初期化関数
		 *****************************************************/	 
		public GameCanvas(IApplication a) {

			// Captures the application, screen size and platform traits. The presenters are
			// created here so that the sounds loaded in init have a player.
			app = a;
			screenWidth = getWidth();
			screenHeight = getHeight();
			// Example: a 240x320 screen gives originX 0 and originY 40.
			originX = Math.max(0, (screenWidth - 240) / 2);
			originY = Math.max(0, (screenHeight - 240) / 2);

			random = new Random();
			
			// URLを退避しておく
			urlBase = new String(app.getSourceURL());
			
			// フォント
			font = Font.getFont(0x72110200);

			// モデル名の取得
			String platform = System.getProperty("microedition.platform");

			// Splits the platform property into a leading run of capitals and underscores and a
			// following run of digits. For example, "AB123x" gives platformName "AB", versionNum
			// 123 and otherInfo "x".
			int pos;
			for(pos = 0; pos < platform.length(); ++pos) {
				char c = platform.charAt(pos);
				if(c >= 'A' && c <= 'Z' || c == '_') {
					// 英大文字部分
				} else {
					break;
				}
			}
			String platformName = platform.substring(0, pos);
			int numberStart = pos;
			for(; pos < platform.length(); ++pos) {
				char c = platform.charAt(pos);
				if(c >= '0' && c <= '9') {
					// 数字部分
				} else {
					break;
				}
			}
			
			// The leading "0" makes an empty digit run parse as 0 instead of throwing.
			int versionNum = Integer.valueOf("0" + platform.substring(numberStart, pos)).intValue();
			String otherInfo = platform.substring(pos);
			
		
			// Enables the second presenter for version 902 or later, for any D, SA or SH platform,
			// and for P platforms whose version is in the 500s (versionNum/100 == 5).
			if(versionNum >= 902 || 
				platformName.equals("D") || 
				platformName.equals("P") && (versionNum / 100) == 5 || 
				platformName.equals("SA") ||
				platformName.equals("SH")) {
				useSe = true;
			}
			
			// 900のN,P機種はダミー接続を行う
			if(versionNum == 900 && (platformName.equals("N") || platformName.equals("P"))) {
				fakeConnect = true;
			}
			
					
			// Both presenters report to this canvas through mediaAction, which tells them apart by
			// identity.
			audioPresenter = AudioPresenter.getAudioPresenter();
	 		audioPresenter.setMediaListener(this);
	 		
	 		
	 		if(useSe) {
		 		audioPresenterSE = AudioPresenter.getAudioPresenter();
		 		audioPresenterSE.setMediaListener(this);
			}
		}
		
		/**
		 * Prepares everything before the title. It accepts or re-downloads the scratchpad data,
		 * reads the address table, runs the launch counter check, then builds 184 images and 11
		 * sounds, repainting after each so the bar advances. Its only return is true; failures
		 * call abort instead.
		 */
		private boolean init() {
			
			// グラフィック系
			loadProgress = 0;
			repaint();
			
			boolean stored = false;
			{
				// The marker address is read from scratchpad offset 0x318 and is only used when it
				// lies between 0xc800 and 0xf000. Any other value, including the 0 that getIntSp
				// returns on failure, leads to a fresh download.
				// 識別データの位置
				int markerAddr = getIntSp(0x318);
				if(markerAddr >= 0xc800 && markerAddr <= 0xf000) {
					byte[] marker = new byte[SPFTR.length];
					getArrayByteSp(marker, markerAddr, SPFTR.length);
					stored = true;
					// Only bytes 0..12 identify the data. Bytes 13..15 carry the version, which is
					// checked next.
					for(int i=0;i<13;i++) {
						if(SPFTR[i]!=marker[i]) {
							stored = false;
							break;
						}
					}
					if(stored) {
						// データのバージョン比較
						int version = (SPFTR[13]&0xff)*0x10000
							+(SPFTR[14]&0xff)*0x100
							+SPFTR[15];
						// Both versions are built as a*0x10000 + b*0x100 + c. An older stored
						// version clears stored and forces a re-download, and a newer one stops
						// with a message asking for an update.
						int storedVersion = (marker[13]&0xff)*0x10000
							+(marker[14]&0xff)*0x100
							+marker[15];
						if(version > storedVersion) {
							stored = false;
						} else if(version < storedVersion) {
							// 保存データの方が新しい
							abort("ﾊﾞｰｼﾞｮﾝupをお願いします");
						}
					}
				}
			}
			if(!stored) {
				// A negative progress value selects the red download bar in paint. Its width is
				// (6+loadProgress)*100/6, so -6 draws nothing and 0 draws the full bar after all
				// six files.
				loadProgress = -6;
				repaint();
				int failCount = 0;
				// File ti.bin goes to scratchpad offset i*10240. Files 0..4 must deliver at least
				// 10240 bytes and file 5 at least one byte, and a failed or short file is fetched
				// again. failCount is shared by all files, so the 17th failure overall calls
				// abort.
				for(int i=0;i<6;i++) {
					while(true) {
						int minSize = 10240;
						String fileName = "t" + i + ".bin";
						if(i==5) minSize = 1;
						int nowTotal = dl2sp(fileName, i*10*1024);
						if(nowTotal >= minSize) {
							break;
						} else {
							failCount++;
							if(failCount > 16) abort("接続に失敗しました");
						}
					}
					loadProgress++;
					repaint();
				}
			}
			// The first 199 ints of the scratchpad, delivered by t0.bin at offset 0, form
			// dataAddr.
			dataAddr = new int[199];
			getArrayIntSp(dataAddr, 0, 199);
			// 起動回数20回毎に登録を確認
			{
				// Counting from an empty slot, count % 20 == 19 holds on launches 19, 39, 59 and
				// so on. On those launches a failed check calls abort. The incremented count is
				// saved afterwards in both cases.
				int countAddr = dataAddr[197];
				int count = getIntSp(countAddr) + 1;
				if(count % 20 == 19) {
					repaint();
					if(!playCheck()) {
						abort("登録してください");
					}
				} else {
					if(fakeConnect) {
						dummyConnect();
					}
				}
				setIntSp(countAddr, count);			// 起動回数を保存
			}
			
			
			loadProgress = 0;
			// Table entries of 0 are skipped, leaving that image null. Progress still advances, so
			// the bar ends at 184 + 11 = 195 steps.
			images = new Image[184];
			for(int i=0;i<184;i++) {
				if(dataAddr[i]!=0) {
					images[i] = createImgSp(i);
				}
				loadProgress++;
				repaint();
			}
			
			// Sound objects are built from entries 184..194 in the same way as the images.
			sounds = new MediaSound[11];
			for(int i=0;i<11;i++) {
				if(dataAddr[184+i]!=0) {
					sounds[i] = createSndSp(184+i);
				}
				loadProgress++;
				repaint();				
			}
			
			// ハイスコアを取得
			hiScore = getIntSp(dataAddr[195]);
			
			// Bit 0 of the settings slot set means sound is off; settei writes 1 or 0 there.
			soundOn = (getIntSp(dataAddr[196]) & 1) == 0;
			
			return true;
	    }		

	 	/**********************************************
	 	 * 実行関数
	 	 **********************************************/
		public void run() {
			 
			// status starts at 0, so init runs once before the title appears.
			if(status >= 0) {
				if(!init()) {
					app.terminate();
				} else {
			 		dispTitle();
			 	}
			}
		 	// Fixed-step loop. Play and bonus frames run the same steps in order: manager,
		 	// fighter, beams, enemy animation and movement, background, then collisions. Hits are
		 	// therefore tested against positions from the current frame.
		 	while(true) {
				try {
					Thread.sleep(sleepTime);
				} catch(Exception e2) {
				}
		 		
		 		
		 		// Keys are latched once per frame before any state logic, so every routine in the
		 		// frame sees the same snapshot.
		 		renewKeyState();
		 		
		 		switch(status) {
		 		
		 		// PLAYING
		 		case 1:
					gameManager();
					moveFighter();
					moveBeam();
					animation();
					moveBack();
					checkCrash();
					repaintCount = 3;
					break;
					
				// TITLE
				case 2:
					repaintCount = 3;
					title();
					break;
					
				// BONUS
				case 3:
					bonusManager();
					moveFighter();
					moveBeam();
					animation();
					moveBack();
					checkCrash();
					repaintCount = 3;
					break;
					
				// SETTEI
				case 4:
					settei();
					repaintCount = 3;
					break;
				}
									
		 		if (repaintCount > 0) {
		 			repaint();
		 			repaintCount--;
		 		}
		 	}
		}
			

		/**
		 * Enters the title screen. bgm -1 stops gameManager from restarting stage music, sound 8
		 * plays once, and manageCount seeds the blink timer that paint reads.
		 */
		public void dispTitle() {
			bgm = -1;
			sndPlay(8, false);		// TITLE
			manageCount = 20;
			status = 2;
			setSoftLabel(0, "設定");
			setSoftLabel(1, "終了");
		}
		
		public void title() {
			manageCount--;
			
			// These raw event bits are tested on the unmapped mask, while game keys use the mapped
			// keyPressed.
			if((keyPressedPrev & 0x200000) != 0) {
				menuIndex = 0;
				speedX = 0;
				// fillRect doubles its arguments, so pixel widths are halved into logical units
				// here. menuX[0] starts after the "SOUND " text so that only ON/OFF is
				// highlighted.
				menuX[0] = 15 + font.stringWidth("SOUND ")/2;
				menuX[1] = 15;
				menuX[2] = 15;
				menuY[0] = 4;
				menuY[1] = 19;
				menuY[2] = 34;
				menuW[0] = font.stringWidth("OFF")/2;
				menuW[1] = font.stringWidth("ハイスコア送信")/2;
				menuW[2] = font.stringWidth("タイトル画面へ")/2;
				status = 4;
				setSoftLabel(0, "ﾀｲﾄﾙ");
				setSoftLabel(1, "");
				repaintCount = 3;
				return;
			}
			if((keyPressedPrev & 0x400000) != 0) {
				app.terminate();
				return;
			}
			// Starting a game resets the score, lives (2 spare), ammo (50), stage and round.
			// initFighter then sets gameStatus 1, which runs the start demo before the first
			// formation.
			if((keyPressed & K5) != 0) {
				manageCount = 0;
				repaintCount = 0;
				singleAmount = 50;
				stage = 1;
				remain = 2;
				score = 0;
				flags = 0;
				bgm = 0;
				
				redScore = 0;
				redCount = 0;
				roundCount = 1;
				
				initFighter();

				backCount[0] = 0;
				backCount[1] = 48;

				enemy_init();
				enemyPhase = 0;
				
				missCheck = true;
				shotHitCount = 0;	
			
				status = 1;
				setSoftLabel(0, "中断");
				setSoftLabel(1, "");
				sndStop();
			}
		}
		
		
		/**
		 * manageCount counts down how long a send result is shown. speedX is reused as the message
		 * state for paint: 0 shows help, 1 a send error, 3 success.
		 */
		public void settei() {
			manageCount--;
			if(manageCount < 1) speedX = 0;
			
			if((keyPressed & KD) != 0 && menuIndex < NUM_KOUMOKU-1) {
				menuIndex++;
			}
			if((keyPressed & KU) != 0 && menuIndex > 0) {
				menuIndex--;
			}
			// Left or right toggles sound only while the first row is selected.
			if(((keyPressed & KL) != 0 || (keyPressed & KR) != 0) && menuIndex == 0) {
				soundOn = !soundOn;
			}		

			// Either the raw bit or confirming the third row saves the sound setting to its slot
			// and returns to the title.
			if(((keyPressedPrev & 0x200000) != 0) || 
				((menuIndex == 2) && (keyPressed & K5) != 0)) {
				setIntSp(dataAddr[196], soundOn ? 0 : 1);
				dispTitle();
				return;
			}
			if(menuIndex == 1 && (keyPressed & K5) != 0) {
				// sendHiscore runs its HTTP request inside this frame, so the loop waits until it
				// returns.
				if(!sendHiscore(hiScore)) {
					speedX = 1;
				} else {
					speedX = 3;
				}
					
				manageCount = 30;
				return;
			}
		}
		
		/**
		 * Dispatches per-frame enemy movement and shooting by stage and enemyPhase.
		 * enemy_animation always runs first. Before the first formation (phase 0) the method
		 * returns right after it, so enemy_gcTable runs only once a formation exists.
		 */
		public void animation() {
			
			enemy_animation();
			if(enemyPhase < 1) return;
			
			// Phase 7 uses the special formations, with the same stage pairing that enemy_reqEnemy
			// used when building them.
			if(enemyPhase == 7) {			// 特別編隊
				switch(stage) {
					case 1: case 5:
						enemy_moveDeltaB();
						enemy_moveWeponCrister();
						break;
					case 2: case 6:
						enemy_moveZora();
						enemy_moveWeponCrister();
						break;
					case 3: case 7:
						enemy_movePegB();
						enemy_moveWeponPegB();
						break;
					case 4: case 8:
						enemy_moveSara();
						enemy_moveWeponZora();
						break;
				}
			} else {		// 通常編隊
				// Stage 3 uses Mad and stage 7 uses DeltaA; the other normal stages pair up as
				// 1/5, 2/6 and 4/8.
				switch(stage) {
					case 1: case 5:
						enemy_moveCrister();
						enemy_moveWeponCrister();
						break;
					case 2: case 6:
						enemy_moveSara();
						enemy_moveWeponCrister();
						break;
					case 3:
						enemy_moveMad();
						enemy_moveWeponMad();
						break;
					case 4: case 8:
						enemy_moveZora();
						enemy_moveWeponZora();
						break;
					case 7:
						enemy_moveDeltaA();
						enemy_moveWeponDelta();
						break;

					// 賞金ステージ
					case 100:
					case 101:
							// Bonus formations alternate. Odd phases move the DeltaC group and
							// even phases move Baru, matching enemy_reqEnemy, which raises the
							// phase after building each group.
							if(enemyPhase==1 || enemyPhase==3 || enemyPhase==5) {
								enemy_moveDeltaC();
							} else {
								enemy_moveBaru();
							}
							if(playing != 6) sndPlay(6, false);
						break;
				}
				// Phase 8 also moves the extra enemy in slot 8, and sound 6 is started while that
				// enemy is alive.
				if(enemyPhase == 8) {
					enemy_moveExas();
					
					if(enemyType[8] == 9 && playing != 6 && enemyStatus[8] == 0) sndPlay(6, false);
				}
			}
			enemy_gcTable();
		}
		
		
		/**
		 * Play-state logic for status 1. gameStatus 0 advances formations and ends the stage, 1
		 * runs the start demo, and 2 waits out game over. Lives, extra-life thresholds, stage
		 * music and the pause loop are handled afterwards.
		 */
		public void gameManager() {
			
			switch(gameStatus) {
				case 0:
					// 通常ゲーム
					if(!enemy_isEnemyAll()) {
						if(enemyPhase < 8) {
							// At phase 6 the special formation is skipped by raising the phase to
							// 7. It appears only with no miss this stage and enough kills: 15 on
							// stages 4 and 8, 25 elsewhere. Example: stage 2 with no miss and 24
							// kills skips it; with 25 kills, enemy_reqEnemy still sees 6 and
							// builds it.
							if(enemyPhase == 6) {
								// 撃墜数が足りない場合は特別編隊を飛ばす
								if(missCheck) {
									if(stage == 4 || stage == 8) {
										if(shotHitCount < 15) enemyPhase++;
									} else {
										if(shotHitCount < 25) enemyPhase++;
									}
								} else {
									enemyPhase++;
								}
							}
							enemy_reqEnemy();
							
					  } else {
					  		enemy_init();
							enemyPhase = 0;
						
							missCheck = true;
							shotHitCount = 0;

							// Stages 1-3 and 5-7 move to the next stage with new music. Stage 4
							// goes to bonus stage 100 and stage 8 to 101, switching status to 3
							// with a 30-frame wait before the first bonus formation.
							switch(stage) {								
								case 1: case 3: case 5: case 7:
									stage++;
									bgm = 2;
									break;
								case 2: case 6:
									stage++;
									bgm = 1;
									break;
								case 4:
									stage = 100;
									bgm = -1;

									manageCount = 30;
									gameStatus = 1;
									status = 3;
									crash = 0;
									
									break;									
								case 8:
									stage = 101;
									bgm = -1;

									manageCount = 30;
									gameStatus = 1;
									status = 3;
									crash = 0;
									break;
							}
						}
					}
					// The popup timer counts down only here and in bonusManager, and paint shows
					// the popup while the timer is non-zero.
					if(redCount > 0) redCount--;
					break;
				case 1:
					// スタートデモ
					manageCount++;
					// The demo ends after 49 steps. A phase of 6 is raised to 7 here, so losing a
					// life during the sixth formation skips the special formation.
					if(manageCount > 49) {
						if(enemyPhase == 6) {
							enemyPhase++;
						}			
						enemy_reqEnemy();
						gameStatus = 0;
					}
					break;
				case 2:
					// やられデモ（後始末）
					manageCount--;
					// Game over shows for 40 frames before returning to the title.
					if(manageCount < 0) {
						dispTitle();
					}
					break;
			}
			
			// crash is capped at 120, so a value above 119 means the explosion has finished. With
			// lives left, the fighter respawns into the start demo with enemies cleared and
			// missCheck off. Otherwise the high score is saved if beaten and game over begins.
			if(crash > 119 && gameStatus == 0) {	// 自機爆発終了
				remain--;
				if(remain >= 0) {
					initFighter();
					enemy_init();
					manageCount = 0;
					gameStatus = 1;
					missCheck = false;
					hitCount = 0;
				} else {
					if(score > hiScore) {
						hiScore = score;
						setIntSp(dataAddr[195], hiScore);
					}
					manageCount = 40;
					bgm = -1;
					
					gameStatus = 2;
				}
			}
			// Each threshold grants one extra life per game. Flags bits 1 and 2 record the grant,
			// and title() clears them.
			if(score > 20000 && (flags & 1) == 0) {
				remain++;
				flags |= 1;
			}
			if(score > 50000 && (flags & 2) == 0) {
				remain++;
				flags |= 2;
			}
			
			// BGM
			if(gameStatus != 1) {
				// Stage music restarts whenever another track is playing or nothing is, except
				// that sounds 5 and 6 are left to finish first. mediaAction sets playing to -1
				// when they end.
				if(bgm >= 0) {
						if(playing != 5 && playing != 6 && playing != bgm)
							sndPlay(bgm, true);
				}
			}

			
			// 選択キーの処理
			if((keyPressedPrev & 0x200000) != 0) {
				// Pause waits inside this frame. renewKeyState is polled without sleeping until
				// the same raw bit resumes play or the other returns to the title. Flag bit 4
				// makes paint show PAUSE, and one repaint is requested before the wait.
				flags |= 4;
				sndStop();
				setSoftLabel(0, "再開");
				setSoftLabel(1, "ﾀｲﾄﾙ");
				repaint();
				while(true) {
					renewKeyState();
					if((keyPressedPrev & 0x200000) != 0) {
						flags &= ~4;
						setSoftLabel(0, "中断");
						setSoftLabel(1, "");
						return;
					}
					if((keyPressedPrev & 0x400000) != 0) {
						dispTitle();
						return;
					}
				}
			}
		}
		
		
		/**
		 * Status-3 counterpart of gameManager. Five bonus formations are requested at phases 0..4,
		 * and clearing phase 5 shows the result and picks the next stage: 5 after bonus 100, or 1
		 * with the next round after bonus 101.
		 */
		public void bonusManager() {
			// 賞金ステージ用
			switch(gameStatus) {
				case 0:
					// 通常ゲーム
					if(!enemy_isEnemyAll()) {
						if(enemyPhase < 5) {
							enemy_reqEnemy();
					  } else {
					  	enemy_init();
							enemyPhase = 0;
						
							missCheck = true;
							bgm = 0;

							switch(stage) {								
								case 100: stage = 5; break;
								case 101: stage = 1; roundCount++; break;
							}

							// The result counter starts at the kill count. A perfect 40 (five
							// formations of eight) is raised to 60.
							manageCount = shotHitCount;
							if(manageCount == 40) manageCount+=20;
							gameStatus = 2;
						}
					}
					if(redCount > 0) redCount--;
					break;
				case 1:
					// Count down from the 30 set when stage 4 or 8 ended. moveFighter's demo path
					// applies only in status 1, so the fighter stays under control.
					manageCount--;
					if(manageCount < 0) {
						enemy_reqEnemy();
						gameStatus = 0;
					}
					break;
				case 2:
					// 結果表示
					manageCount--;
					// メロディ固定
					if(playing != 10) sndPlay(10, true);
					
					// One ammo is added per frame of the result countdown. A count of N runs N+1
					// frames, so 60 gives 61 shots.
					singleAmount++;
					if(manageCount < 0) {
						sndStop();
						gameStatus = 0;
						shotHitCount = 0;
						// enemyPhase was reset to 0 and enemies cleared, so the next gameManager
						// frame requests the new stage's first formation at once, without a start
						// demo.
						status = 1;
					}
					break;
			}
			if(score > 20000 && (flags & 1) == 0) {
				remain++;
				flags |= 1;
			}
			if(score > 50000 && (flags & 2) == 0) {
				remain++;
				flags |= 2;
			}			
			
			// 選択キーの処理
			if((keyPressedPrev & 0x200000) != 0) {
				flags |= 4;
				sndStop();
				setSoftLabel(0, "再開");
				setSoftLabel(1, "ﾀｲﾄﾙ");
				repaint();
				while(true) {
					renewKeyState();
					if((keyPressedPrev & 0x200000) != 0) {
						flags &= ~4;
						setSoftLabel(0, "中断");
						setSoftLabel(1, "");
						return;
					}
					if((keyPressedPrev & 0x400000) != 0) {
						dispTitle();
						return;
					}
				}
			}
		}
		

		/**
		 * Puts the fighter back at its start point with beams cleared. It then sets gameStatus 1
		 * and manageCount 0, which starts the start demo in status 1.
		 */
		private void initFighter() {
			posX = 50;
			posY = 100;
			crash = 0;
			direct = 0;
			speedY = 0;
			speedX = 0;
			fighterTime = 0;
			backPosY = 60;
			seCount = 0;
		
			for(int i=0;i<NUM_SINGLE;i++) singleBeam[i] = false;
			singleInterval = 0;
			for(int i=0;i<2;i++) dualBeam[i] = false;
			manageCount = 0;
			gameStatus = 1;		
		}

		public void moveFighter() {
			fighterTime++;
			// While exploding, only crash advances, by 4 per frame up to 120.
			if(crash > 0) {
				crash += 4;
				if(crash > 120) crash = 120;
				return;
			}
			
			// A held key changes speed by 4 per frame within ±20, and a released axis decays by 4
			// toward 0. Position moves by half the speed, so holding right from rest gives steps
			// of 2, 4, 6, 8 and then 10 units per frame.
			if ((keyDown & KU) > 0) {
				speedY -= 4;
				if(speedY < -20) speedY = -20;
			}
			if ((keyDown & KD) > 0) {
				speedY += 4;
				if(speedY > 20) speedY = 20;
			}
			if ((keyDown & KL) > 0) {
				speedX -= 4;
				if(speedX < (-20)) speedX = -20;
			}
			if ((keyDown & KR) > 0) {
				speedX += 4;
				if(speedX > 20) speedX = 20;
			}
			
			// 減速
			if((keyDown & (KL | KR)) == 0) {
				if(speedX > 0) speedX -= 4;
				if(speedX < 0) speedX += 4;
			}
			if((keyDown & (KD | KU)) == 0) {
				if(speedY > 0) speedY -= 4;
				if(speedY < 0) speedY += 4;
			}
			
			// During the start demo of status 1 the fighter follows the Demo tables. Speeds still
			// change above, but the position comes from the table.
			if(gameStatus == 1 && status == 1) {
				posX = DemoPosX[manageCount];
				posY = DemoPosY[manageCount];
				direct = DemoDirect[manageCount];
				return;
			}
			
			// 位置を変更
			posX += speedX / 2;
			// The field edges clamp the position. Speed is kept, so pushing against an edge does
			// not slow the fighter.
			if(posX > 106) posX = 106;
			if(posX < 6) posX = 6;
			posY += speedY / 2;
			if(posY > 100) posY = 100;
			if(posY < 12) posY = 12;

			// 方向を指定
			direct = 0;
			// direct is 0 when level, 1 when high (y < 40) and 2 when low (y > 69). Horizontal
			// speed beyond ±3 turns it into 3+2d for left or 4+2d for right, so a high fighter
			// moving right uses sprite 6.
			if(posY < 40) direct = 1;
			if(posY > 69) direct = 2;
			if(speedX < -3) direct = 3 + (direct * 2);
			if(speedX > 3) direct = 4 + (direct * 2);
			
			if(seCount > 0) seCount--;
			
			// Climbing fast (speedY -16 or -20) plays sound 5 at most once per 50 frames.
			if(speedY < (-14) && seCount < 1) {
				sndPlay(5, false);
				seCount = 50;
			}
		}

		/**
		 * Beams rise 8 units per frame and free their slot above the top. A beam that leaves the
		 * field also resets hitCount, ending the chain bonus.
		 */
		public void moveBeam() {
			// ビームの位置を変更
			for(int i=0;i<2;i++) {
				if(dualBeam[i]) {
					dualBeamY[i] -= 8;
					if(dualBeamY[i] < 0) {
						dualBeam[i] = false;
						hitCount = 0;
					}
				}
			}
			for(int i=0;i<NUM_SINGLE;i++) {
				if(singleBeam[i]) {
					singleBeamY[i] -= 8;
					if(singleBeamY[i] < 0) {
						singleBeam[i] = false;
						hitCount = 0;
					}
				}
			}

			// ビームの処理
			shootBeam();
		}
		
		/**
		 * Both kinds fire only with crash 0 and gameStatus 0, so nothing fires during demos,
		 * explosions or bonus countdowns.
		 */
		private void shootBeam() {
			if(singleInterval > 0) singleInterval--;
			boolean singleWait = false;
			// 2WAＹビーム 
			if((keyPressed & (K5 | K0)) != 0) {
				// The dual pair fires on a new press of K5 or K0, from 2 left of and 8 right of
				// posX, and only when both previous shots are gone.
				if(!dualBeam[0] && !dualBeam[1]) {
					if(crash == 0 && gameStatus == 0) {
						dualBeamX[0] = posX - 2;
						dualBeamX[1] = posX + 8;
						dualBeamY[0] = dualBeamY[1] = posY;
						dualBeam[1] = dualBeam[0] = true;
					}
				}
			}
			
			// 1WAＹビーム
			if((keyDown & (KS | KA)) != 0) {
				// Holding KS or KA fires into the first free of the five slots every third frame
				// while ammo is above 0. Ammo is spent only outside the bonus stages.
				if(singleInterval == 0) {
					if(singleAmount > 0) {
						if(crash == 0 && gameStatus == 0) {
							singleWait = true;
						}
					}
				}
			}
						
			if(singleWait) {
				for(int i=0;i<NUM_SINGLE;i++) {
					if(!singleBeam[i]) {
						singleBeamX[i] = posX + 4;
						singleBeamY[i] = posY;
						singleBeam[i] = true;
						singleInterval = 3;
						if(stage != 100 && stage != 101) singleAmount--;
						break;
					}
				}
			}
		}
		
		
		/**
		 * Collision pass run after all movement, and skipped while exploding. Each search returns
		 * the lowest matching slot, so a beam destroys or damages at most one target per frame.
		 */
		public void checkCrash() {
			if(crash != 0) return;
			int eno;
			
			// 自機と敵
			if(stage != 100 && stage != 101) {
				// Touching an enemy is fatal only outside the bonus stages, and the enemy is
				// destroyed as well.
				eno = enemy_isEnemy(posX,posY,10,10);
				if(eno >= 0) {
					enemy_crashEnemy(eno);
					crash = 4;
					sndPlaySE(4);
				}
			}
			// 1WAYビームと敵
			for(int i=0;i<NUM_SINGLE;i++) {
				if(singleBeam[i]) {
					eno = enemy_isEnemy(singleBeamX[i],singleBeamY[i],4,10);
					if(eno >= 0) {
						singleBeam[i] = false;
						enemy_crashEnemy(eno);
					}
				}
			}
			// 2WAYビームと敵
			for(int i=0;i<2;i++) {
				if(dualBeam[i]) {
					eno = enemy_isEnemy(dualBeamX[i],dualBeamY[i],4,10);
					if(eno >= 0) {
						dualBeam[i] = false;
						enemy_crashEnemy(eno);
					}
				}
			}

			// 自機とウエポン
			eno = enemy_isWepon(posX,posY,10,10);
			// A shot that touches the fighter is removed and starts the explosion.
			if(eno >= 0) {
				weponType[eno] = 0;
				crash = 4;
				sndPlaySE(4);
			}

			// 1WAY ウエポンとべビーザコラ
			for(int i=0;i<NUM_SINGLE;i++) {
				if(singleBeam[i]) {
					// Beams stop only when the first overlapping shot found is a Zora child (type
					// 4).
					eno = enemy_isWeponZora(singleBeamX[i],singleBeamY[i],4,10);
					if(eno >= 0 && weponType[eno] == 4) {
						singleBeam[i] = false;
						enemy_crashWeponZora(eno);
					}
				}
			}
			
			// 2WAY ウエポンとべビーザコラ
			for(int i=0;i<2;i++) {
				if(dualBeam[i]) {
					eno = enemy_isWeponZora(dualBeamX[i],dualBeamY[i],4,10);
					if(eno >= 0 && weponType[eno] == 4) {
						dualBeam[i] = false;
						enemy_crashWeponZora(eno);
					}
				}
			}
		}
		
		private static int scrollPos;
		/**
		 * Advances the background. scrollPos steps down by 5 and wraps within 0..255, and paint
		 * derives the grid phase from it.
		 */
		public void moveBack() {
			
			scrollPos = (scrollPos - 5) & 0xff;
			
			// The horizon moves opposite to the fighter: posY 100 gives 74 and posY 12 gives 104.
			backPosY = (120-posY)/3+68;
			
			for(int i=0;i<2;i++) {
				// Ｙ座標の更新
				backCount[i] += 2;
				// Counts 0, 2, ..., 96 and then wraps to 0.
				if(backCount[i] > 96) backCount[i] = 0;
				
				// Ｙ座標からほかの要素も算出
				if(backCount[i] < 24) {
					// Example: backCount 10 with backPosY 80 gives backImgPosY 70, lineA 83, and
					// lineB/lineC -1 because those lines have not appeared yet.
					backImgPosY[i] = backPosY - backCount[i];
					lineAPosY[i] = backCount[i]>=7 ? backPosY + (backCount[i]-7) : -1;
					lineBPosY[i] = backCount[i]>=12 ? backPosY + (backCount[i]-12) : -1;
					lineCPosY[i] = backCount[i]>=17 ? backPosY + (backCount[i]-17) : -1;
					
				} else {
					// Past 23 the layer moves down with the count, and its lines sit at fixed
					// offsets below the image.
					backImgPosY[i] = backPosY - 23 + (backCount[i]-23);
					lineAPosY[i] = backImgPosY[i] + 38;
					lineBPosY[i] = backImgPosY[i] + 33;
					lineCPosY[i] = backImgPosY[i] + 28;
				}
			}
		}

		/******************************************************
		 * 敵変数の初期化（敵ルーチン用）
		 ******************************************************/
		public void enemy_init() {
			// Clears every enemy, animation and shot slot and resets the shot timer to 10.
			// enemyPhase is left to the caller.
			weponInterval  = 10;
			for(int i=0;i<NUM_ENEMY;i++)
				enemyType[i] = 0;
			for(int i=0;i<NUM_ANIM;i++)
				animType[i] = 0;
			for(int i=0;i<NUM_WEPON;i++) 
				weponType[i] = 0;
		}




		/******************************************************
		 * 敵の描画（スプライト）
		 ******************************************************/
		public void enemy_enemyPaint(Graphics g) {
			
			// Enemies whose animation slot has ended (type 0) are skipped. This hides finished
			// bursts until enemy_gcTable frees their enemy slot.
			for(int i=0;i<NUM_ENEMY;i++) {
				if(enemyType[i] <= 0) continue;
				int ep = enemyAnim[i];	// ep:パターン番号
				if(animType[ep] <= 0) continue;					// スプライトがない場合は描画しない
				drawImage(g, images[animImg[ep]],enemyPosX[i], enemyPosY[i]);
				
			}
			
			// The image comes from the shot type; a rising Zora child (weponUniA 1) uses the next
			// image.
			for(int i=0;i<NUM_WEPON;i++) {
				int ep = stgWeponData[weponType[i]];		// タイプからスプライトを限定
				if(weponType[i] <= 0) continue;
				if(weponType[i] == 4) {
					if(weponUniA[i] == 1) ep = ep + 1; 
				}
				drawImage(g, images[ep],weponPosX[i], weponPosY[i]);
			}
		}

		
		/******************************************************
		 * 敵アニメーション
		 ******************************************************/
		// 返り値＝アニメーションテーブルの番号、-1だとエラー
		public int enemy_animReq(int type) {
			
			// Takes the first free slot and points it at the sequence start with a count of 1, so
			// the next enemy_animation pass loads the first image.
			int i;
			for (i = 0; i < NUM_ANIM; i++) {
				if (animType[i] == 0) {
					animType[i] = type;
					animPoint[i] = animIdx[type];
		  			animCount[i] = 1;
					break;
		  		}
	  		}
	  		
	  		if (i >= NUM_ANIM) i = -1;	
	  		return(i);
		}
		

		// アニメテーブル更新処理、animCount＝アニメカウンタ、animPoint＝アニメデータ配列ポイント、animType＝アニメテーブルＮＯ
		public void enemy_animation() {
			
			// Advances every active slot by one frame. When the count runs out, the next entry is
			// read and acted on.
			for (int i = 0; i < NUM_ANIM; i++) {
				if (animType[i] > 0) {	// データが存在する場合だけ
				if (animCount[i] >= 0) {
					animCount[i]--;
					if (animCount[i] < 1) {
						// Example: type 3 starts at offset 23 and shows image 40 for 5 frames and
						// then 41 for 5, after which -3 sends it back to offset 23.
						short ep = animData[animPoint[i]];
						if (ep >= 0) {	// パターン切り替えの場合
							animImg[i] = ep;
							animCount[i] = animData[animPoint[i] + 1];
							animPoint[i] += 2;
						} else {
							if (ep == -1) {
								animCount[i] = -1;	// 以降一時停止状態
							}	
							if (ep == -2) {
								animType[i] = 0;	// 以降終了
							}
							if (ep == -3) {
								animPoint[i] = animIdx[animType[i]];	// ループの先頭へ
								animCount[i] = 1;
							}
							if (ep == -4) {
								// The step back is measured from the -4 marker itself, so "-4, 6"
								// at offset 20 continues from offset 14.
								ep = animData[animPoint[i] + 1];		// ループの指定量戻る
								animPoint[i] -= ep;
								animCount[i] = 1;
							}
						}
					}
				}
				}
			}
		}
		
		// アニメテーブルへのセット、第１引数＝変更するアニメテーブルの要素、第２引数＝アニメテーブルタイプ
		public void enemy_animChange(int slot, int type) {
			// Restarts the slot from the sequence's first step even when the type is unchanged.
			// Callers compare animType first when they must not restart.
			animType[slot] = type;
			animPoint[slot] = animIdx[type];
			animCount[slot] = 1;
		}
		
		/******************************************************
		 * 敵の総当たりチェック
		 ******************************************************/
		// 戻り値＝true:敵が見つかった、false:敵が見つからなかった（死んでいる敵はカウントしない）
		public boolean enemy_isEnemyAll() {
			
			// Destroyed enemies still showing their burst (status 1) do not count, so the next
			// formation can arrive while a burst plays.
			boolean hit = false;
			for (int i = 0; i < NUM_ENEMY; i++) {
				if (enemyType[i] == 0) continue;
				if (enemyStatus[i] != 0) continue;
				hit = true;
				break;
			}		
			return(hit);
		}
		
		/******************************************************
		 * 敵の総当たりチェック
		 ******************************************************/
		// 引数＝判定する座標と大きさ
		// 戻り値＝hitした敵番号、-1だとなし
		public int enemy_isEnemy(int mx, int my, int mw, int mh) {
			// The probe hits an enemy whose top-left lies in (mx-10, mx+mw) by (my-10, my+mh);
			// Zora (type 4) uses 20 instead of 10. Example: a fighter at (50, 100) of size 10 hits
			// an enemy at x 41..59 and y 91..109.
			int eno = -1;
			
			for (int i = 0; i < NUM_ENEMY; i++) {
				if (enemyType[i] == 0) continue;
				if (enemyStatus[i] != 0) continue;
				int hitJ = 0;
				
				if (enemyType[i] == 4) {
					// ゾラは判定を大きく取る
					if (enemyPosX[i] > (mx-20) && enemyPosX[i] < (mx+mw)) hitJ |= 1;
					if (enemyPosY[i] > (my-20) && enemyPosY[i] < (my+mh)) hitJ |= 2;
					
					if (hitJ == 3) {
						eno = i;
						break;
					}
				
				} else {
								
					// 当たり判定（１０ドット四方が基本）
					if (enemyPosX[i] > (mx-10) && enemyPosX[i] < (mx+mw)) hitJ |= 1;
					if (enemyPosY[i] > (my-10) && enemyPosY[i] < (my+mh)) hitJ |= 2;
					
					if (hitJ == 3) {
						eno = i;
						break;
					}
				}
			}
			return(eno);
		}
	

		/******************************************************
		 * ウエポンの総当たりチェック
		 ******************************************************/
		// 引数＝判定する座標と大きさ
		// 戻り値＝hitしたウエポン番号、-1だとなし
		public int enemy_isWepon(int mx, int my, int mw, int mh) {
			// Shots are tested as points, with x in (mx, mx+mw) and y in (my-4, my+mh). Example: a
			// fighter at (50, 100) is hit by a shot at x 51..59 and y 97..109.
			int eno = -1;
			
			for (int i = 0; i < NUM_WEPON; i++) {
				if (weponType[i] == 0) continue;
				int hitJ = 0;
				if (weponPosX[i] > mx && weponPosX[i] < (mx+mw)) hitJ |= 1;
				if (weponPosY[i] > (my-4) && weponPosY[i] < (my+mh)) hitJ |= 2;
				
				if (hitJ == 3) {
					eno = i;
					break;
				}
			}
			
			return(eno);
		}
	

		/******************************************************
		 * ウエポン（ベビーザコラ）の総当たりチェック
		 ******************************************************/
		// 引数＝判定する座標と大きさ
		// 戻り値＝hitしたウエポン番号、-1だとなし
		public int enemy_isWeponZora(int mx, int my, int mw, int mh) {
			
			// Same window as enemy_isEnemy, applied to shots, but with no type filter. The caller
			// checks for type 4.
			int eno = -1;
			
			for (int i = 0; i < NUM_WEPON; i++) {
				if (weponType[i] == 0) continue;
				int hitJ = 0;
				// 当たり判定（１０ドット四方が基本）
				if (weponPosX[i] > mx-10 && weponPosX[i] < (mx+mw)) hitJ |= 1;
				if (weponPosY[i] > (my-10) && weponPosY[i] < (my+mh)) hitJ |= 2;
				
				if (hitJ == 3) {
					eno = i;
					break;
				}
			}
			
			return(eno);
		}
	

		/**********************************************
		 * 敵の出現
		 **********************************************/
		public void enemy_reqEnemy() {
			// アニメーション処理初期化
			for (int i = 0; i < NUM_ENEMY; i++) {
				animType[i] = 0;
			}
			
			// 特別編隊
			if (enemyPhase == 6) {
				// The special formation is built only when the phase is exactly 6; the builder
				// raises it to 7.
				switch(stage) {
					case 1: case 5: enemy_reqDeltaB(); break;
					case 2: case 6: enemy_reqZora(); break;
					case 3: case 7: enemy_reqPegB(); break;
					case 4: case 8: enemy_reqSara(); break;
				}
			} else {
				// 通常の出現ルーチン
				switch(stage) {
					case 1: case 5: enemy_reqCrister(); break;
					case 2: case 6: enemy_reqSara(); break;
					case 3: enemy_reqMad(); break;
					case 4: case 8: enemy_reqZora(); break;
					case 7: enemy_reqDeltaA(); break;

					case 100:
					case 101:
						if(enemyPhase==0 || enemyPhase==2 || enemyPhase==4) {
							enemy_reqDeltaC();
						} else {
							enemy_reqBaru();
						}
						break;
				}
				// Checked after the builder has raised the phase, so the extra enemy joins the
				// formation requested at phase 7.
				if(enemyPhase == 8) enemy_reqExas();
			}
		}
		
		/******************************************************
		 * 敵を破壊したときの耐久などの処理
		 ******************************************************/
		public void enemy_crashEnemy(int en) {
		
			// Chain bonus outside the bonus stages. Kill 5 adds 400, kill 6 adds 500, and kill 7
			// onward 600 (500, 600 and 800 from round 2). The popup appears 10 above the enemy for
			// 30 frames, and kills 1-4 set redScore 0, which hides it.
			if(stage != 100 && stage != 101) {
				redScore = 0;
				hitCount++;
				if(hitCount == 5) {
					redScore = (roundCount > 1) ? 500 : 400;
				} else
				if(hitCount == 6) {
					redScore = (roundCount > 1) ? 600 : 500;
				} else
				if(hitCount > 6) {
					redScore = (roundCount > 1) ? 800 : 600;
				}
				score += redScore;
				redCount = 30;
				redPosX = enemyPosX[en];
				redPosY = enemyPosY[en] - 10;
			}
			
			// 特別編隊
			if(enemyPhase == 7) {
				// Kind-specific handling, with the same stage and phase pairing as animation(),
				// awards points and ammo and marks the enemy.
				switch(stage) {
					case 1: case 5: enemy_crashDeltaB(en); break;
					case 2: case 6: enemy_crashZora(en); break;
					case 3: case 7: enemy_crashPegB(en); break;
					case 4: case 8: enemy_crashSara(en); break;
				}
			} else 
			// 通常編隊
			{
				switch(stage) {
					case 1: case 5: enemy_crashCrister(en); break;
					case 2: case 6: enemy_crashSara(en); break;
					case 3: enemy_crashMad(en); break;
					case 4: case 8: enemy_crashZora(en); break;
					case 7: enemy_crashDeltaA(en); break;

					case 100:
					case 101:
						if(enemyPhase==1 || enemyPhase==3 || enemyPhase==5) {
							enemy_crashDeltaC(en);
						} else {
							enemy_crashBaru(en);
						}
						break;
				}
				if(enemyPhase == 8) enemy_crashExas(en);
			}
			
			// SE
			if(enemyType[en] != 4) {
				// Sound 7 plays for most hits. A Zora plays sound 9 only on the fourth hit, which
				// destroys it.
				sndPlaySE(7);
			} else {
				if(enemyUni[en] > 3) {
					sndPlaySE(9);
				}
			}
		}
		

		// 返り値＝-1は満杯
		private int enemy_isWeponTbl() {
			// Returns the first free shot slot, or -1 when all 20 are in use.
			int wno = -1;
			
			for(int i=0;i<NUM_WEPON;i++) {
				if(weponType[i]==0) {
					wno = i;
					break;
				}
			}
			return(wno);
		}

		
		/**********************************************
		 * クリスタの出現
		 **********************************************/
		private void enemy_reqCrister() {
			// Six members in a column above the field, 8 apart from y -8, at x = setPosX + 30
			// (30..93) plus the pattern offset. Stage 1 uses sequence 1 and other stages 42.
			int setPosX = randomInt(64);
			int patn = randomInt(4);
			// 出現パターン
			if(patn > 2) patn = 0;	
			
			for(int i=0;i<6;i++) {
				enemyType[i] = 1;
					enemyStatus[i] = 0;
					enemyPosX[i] = enemyX[i] = setPosX + 30 + cristerPosXData[patn][i];
					enemyPosY[i] = enemyY[i] = -8 + (i * (-8));
				if(stage == 1) {
					enemyAnim[i] = enemy_animReq(1);
				} else {
					enemyAnim[i] = enemy_animReq(42);
				}
				enemyUni[i] = 0;
			}
			// Clears a leftover extra enemy unless the phase is 8.
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
			
			// パターンで、自機を追う先頭を決める
			enemyUni[0] = 1;
			// Members with enemyUni 1 steer toward the fighter and the rest follow a trail.
			// Pattern 1 adds member 3 as a leader, and pattern 2 adds members 2 and 4.
			if(patn == 1) enemyUni[3] = 1;
			if(patn == 2) enemyUni[2] = enemyUni[4] = 1;
			
			enemyPhase++;
			enemyTimer = 2;		// ウエイト
			enemyMoveX = 0;
			enemyMoveY = 2;		// Y初速度
			
			// Pairs 0..20 of the trail buffer are primed with the spawn point, so followers start
			// there.
			for(int p=0;p<42;p+=2) {
				enemyData[p] = (short)(setPosX + 30);
				enemyData[p+1] = -10;
			}
		}
		
		/**********************************************
		 * クリスタの移動
		 **********************************************/
		public void enemy_moveCrister() {
			// Steers the leaders toward the fighter and drags the followers along the trail they
			// leave.
			if(enemyPhase < 1) return;
			
			// クリスタ速度計算
			enemyTimer--;
			// Every 5 frames the lead velocity is re-aimed at the fighter. On stage 1 it is the
			// distance /16 clamped to ±4; elsewhere it is /12 clamped to ±6.
			if(enemyTimer < 1) {
				if(stage == 1) {
					enemyMoveX = (posX - enemyX[0]) / 16;
					if(enemyMoveX > 4) enemyMoveX = 4;
					if(enemyMoveX < (-4)) enemyMoveX = -4;
					enemyMoveY = (posY - enemyY[0]) / 16;
					if(enemyMoveY > 4) enemyMoveY = 4;
					if(enemyMoveY < (-4)) enemyMoveY = -4;
					// A small velocity is pushed one step toward the fighter, so leaders never
					// stall. Example on stage 1: 10 units right gives 10/16 = 0, which is pushed
					// to 1.
					if(enemyMoveX < 2 && enemyMoveX > -2) {
						if(enemyX[0] >= posX) enemyMoveX--;
						if(enemyX[0] < posX) enemyMoveX++;
					}
					if(enemyMoveY < 2 && enemyMoveY > -2) {
						if(enemyY[0] >= posY) enemyMoveY--;
						if(enemyY[0] < posY) enemyMoveY++;
					}
				} else {
					enemyMoveX = (posX - enemyX[0]) / 12;
					if(enemyMoveX > 6) enemyMoveX = 6;
					if(enemyMoveX < (-6)) enemyMoveX = -6;
					enemyMoveY = (posY - enemyY[0]) / 12;
					if(enemyMoveY > 6) enemyMoveY = 6;
					if(enemyMoveY < (-6)) enemyMoveY = -6;
					if(enemyMoveX < 3 && enemyMoveX > -3) {
						if(enemyX[0] >= posX) enemyMoveX--;
						if(enemyX[0] < posX) enemyMoveX++;
					}
					if(enemyMoveY < 3 && enemyMoveY > -3) {
						if(enemyY[0] >= posY) enemyMoveY--;
						if(enemyY[0] < posY) enemyMoveY++;
					}
				}
				enemyTimer = 5;
			}
			
			// クリスタ移動
			for(int pp=38;pp>=0;pp-=2) {
				enemyData[pp+2] = enemyData[pp];
				enemyData[pp+3] = enemyData[pp+1];
			}
			
			// 先頭以外は軌跡をたどる
			for(int i=0;i<6;i++) {
				// Member i reads and writes pair 4i. A follower therefore lags 4 frames per slot
				// behind the nearest leader before it.
				if(enemyUni[i] == 0) {
					if(enemyStatus[i] != 0) continue;
					enemyPosX[i] = enemyData[i*8];
					enemyPosY[i] = enemyData[i*8+1];
				} else {
					// 先頭は自機に向かって進む
					enemyX[i] += enemyMoveX;
					// enemyX/enemyY advance even after the leader is destroyed, so its followers
					// keep a path.
					enemyY[i] += enemyMoveY;
					enemyData[i*8] = (short)(enemyX[i]);
					enemyData[i*8+1] = (short)(enemyY[i]);
					if(enemyStatus[i] != 0) continue;
					enemyPosX[i] += enemyMoveX;
					enemyPosY[i] += enemyMoveY;
					enemyData[i*8] = (short)(enemyPosX[i]);
					enemyData[i*8+1] = (short)(enemyPosY[i]);
				}
			}
		}
		
		/**********************************************
		 * クリスタの破壊
		 **********************************************/
		private void enemy_crashCrister(int en) {
			// The member is marked destroyed and switched to sequence 2, which ends by freeing its
			// slot. The kill adds 100 points, one ammo and one kill.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 100;
			
			singleAmount++;
			shotHitCount++;
		
		}

		/**********************************************
		 * クリスタの弾
		 **********************************************/
		public void enemy_moveWeponCrister() {
			
			// Moves each shot by its velocity and drops it past the sides or below 120. Shots are
			// then fired.
			for(int i=0;i<NUM_WEPON;i++) {
				if(weponType[i] > 0) {
					weponPosX[i] += weponUniA[i];
					weponPosY[i] += weponUniB[i];
					if(weponPosX[i] < 0 || weponPosX[i] > 120) weponType[i] = 0;
					if(weponPosY[i] > 120) weponType[i] = 0;
				}
			}
			
			enemy_shootWeponCrister();
		}
		
		/**
		 * After 100 fighter frames, once the interval runs out, the lowest-numbered living enemy
		 * fires 2 aimed shots (4 from round 2) and the interval is reset to 20.
		 */
		private void enemy_shootWeponCrister() {
			if(fighterTime < 100) return;
			weponInterval--;
			if(weponInterval > 0) return;
			int getNextEnemy = 1;
			int i=0;
			// Scans slots in order and stops at the first living enemy. Reaching the end means no
			// shooter was found.
			while(getNextEnemy != 0) {
				if(enemyType[i] > 0) {
					if(enemyStatus[i] == 0) getNextEnemy = 0;
				} 
				i++;
				if(i >= NUM_ENEMY) {
					getNextEnemy = 0;
				}
			}
			if(i >= NUM_ENEMY) return;
			i--;
			
			// 敵が自機に近い場合は撃たない
			if(enemyPosY[i]+16 > posY) return;
			
			// The return above leaves the interval spent, so firing is retried every frame until
			// the shooter is more than 16 units above the fighter.
			int no = 0;
			int maxShot = (roundCount > 1) ? 4 : 2;		// 最大4発
			for(int q=0;q<maxShot;q++) {
				no = enemy_isWeponTbl();
				if(no < 0) break;
				
				weponPosX[no] = enemyPosX[i];
				weponPosY[no] = enemyPosY[i] + 8;
				// Later shots in a burst use divisors 20, 16, 12 and 8, so they travel faster.
				// Example: a fighter 60 right and 80 below gives (3, 4) and then (3, 5).
				weponUniA[no] = (posX - enemyPosX[i]) / (20 - (q*4));
				weponUniB[no] = (posY - enemyPosY[i]) / (20 - (q*4));
			
				// 念のためエラー回避
				if(weponUniA[no] == 0 && weponUniB[no] == 0) {
					// When both components round to 0, each is replaced by the sign of the
					// distance so the shot still moves.
					weponUniA[no] = Math.max(-1, Math.min(1, posX - enemyPosX[i]));
					weponUniB[no] = Math.max(-1, Math.min(1, posY - enemyPosY[i]));
				}
				weponType[no] = 1;					
			}		

			weponInterval = 20;
		}
		
		
		/**********************************************
		 * サラの出現
		 **********************************************/
		private void enemy_reqSara() {
			
			// Six members at x 30, with y from saraPosYData minus 20. Stage 2 uses sequence 6,
			// stages 4 and 8 use 40, and other stages 34.
			for(int i=0;i<6;i++) {
				enemyType[i] = 2;
				enemyStatus[i] = 0;
				enemyPosX[i] = 30;
				enemyPosY[i] = saraPosYData[i] - 20;
				if(stage == 2) {
					enemyAnim[i] = enemy_animReq(6);
				} else {
					if(stage == 4 || stage == 8) {
						enemyAnim[i] = enemy_animReq(40);
					} else {
						enemyAnim[i] = enemy_animReq(34);
					}
				}
				// Random horizontal drift of -8..7 per member, added to the shared speed before
				// dividing by 4.
				enemyUni[i] = randomInt(16) - 8;
			}
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
			if(enemyType[9] > 0) enemyType[9] = 0;
			
			enemyPhase++;
			// enemyTimer follows member 0's x and drives the swing between 20 and 90 in
			// enemy_moveSara.
			enemyTimer = enemyPosX[0];
			enemyMoveX = 4;
			enemyMoveY = 4;
			enemyMode = 4;
			enemyCursor = 0;
			enemyTick = 0;
		}
		
		/**********************************************
		 * サラの移動
		 **********************************************/
		public void enemy_moveSara() {
			// anm is the direction sequence for enemyMode 3 or 4, and enemyTick counts the frames
			// since the formation appeared.
			int anm;
			if(stage == 2) {
				anm = enemyMode + 3;
			} else {
				if(stage == 4 || stage == 8) {
					anm = enemyMode + 37;
				} else {
					anm = enemyMode + 33;
				}
			}
			enemyTick++;
			
			for(int i=0;i<6;i++) {
				int ep = enemyAnim[i];
				// For 150 frames members move by (enemyMoveX + drift)/4 sideways, clamped to
				// -10..110, and by enemyMoveY/4 down. Member 0's share also updates enemyTimer,
				// even after it is destroyed.
				if(enemyTick < 150) {
					if(i == 0) enemyTimer += (enemyMoveX + enemyUni[i]) / 4;
					if(enemyStatus[i] == 0) {
						enemyPosX[i] += (enemyMoveX + enemyUni[i]) / 4;
						if(enemyPosX[i] > 110) enemyPosX[i] = 110;
						if(enemyPosX[i] < (-10)) enemyPosX[i] = -10;
						enemyPosY[i] += enemyMoveY / 4;
					}
					
					// Only living members switch to the direction sequence, so bursts are not
					// interrupted.
					if(enemyType[i] == 0) continue;
					if(enemyStatus[i] == 1) continue;
					if(animType[ep] != anm) {
						enemy_animChange(ep, anm);
					}
				} else if(enemyStatus[i] == 0) {
					// After 150 frames, living members change to a diving sequence (on stages 2,
					// 4, 6 and 8) and drop 3 per frame.
					if(stage == 2) {
						if(animType[ep] != 5) enemy_animChange(ep, 5);
					} else 
					if(stage == 4 || stage == 8){
						if(animType[ep] != 39) enemy_animChange(ep, 39);
					} else {
						if(stage == 6) {
							if(animType[ep] != 35) enemy_animChange(ep, 35);
						}
					}
					enemyPosY[i] += 3;
				}
				// A member that leaves the bottom is freed together with its animation slot.
				if(enemyPosY[i] > 120) {
					enemyType[i] = 0;	// 画面外の更新はしない
					animType[ep] = 0;
				}
			}
			// The speed ramps by 1 per frame toward -20 in mode 3 and toward +20 in mode 4. The
			// mode flips when enemyTimer leaves 20..90, and members sink only in mode 3.
			if(enemyMode == 3) {
				if(enemyMoveX > (-20)) enemyMoveX--;
				if(enemyTimer < 20) {
					enemyMode = 4;
					enemyMoveY = 0;
				}
			}
			if(enemyMode == 4) {
				if(enemyMoveX < 20) enemyMoveX++;
				if(enemyTimer > 90) {
					enemyMode = 3;
					enemyMoveY = 4;
				}
			}
		}

		/**********************************************
		 * サラの破壊
		 **********************************************/
		private void enemy_crashSara(int en) {
			// 200 points, one ammo and one kill.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 200;
			
			singleAmount++;
			shotHitCount++;
		}
		
		
		/**********************************************
		 * マッドの出現
		 **********************************************/
		private void enemy_reqMad() {
			
			// Six members across the top at x 0, 10, ..., 50 and y -20, each starting with a step
			// of (-1, +1).
			for(int i=0;i<6;i++) {
				enemyType[i] = 3;
				enemyStatus[i] = 0;
				enemyPosX[i] = i*10;
				enemyPosY[i] = -20;
				// Sequence 8 for members 0..2 and 9 for members 3..5.
				enemyAnim[i] = enemy_animReq(8 + (i/3));
				enemyData[i] = -1;
				enemyData[i+6+4] = 1;
			}
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
			
			enemyPhase++;
			enemyMoveX = 0;
			enemyTimer = 0;
		}

		/**********************************************
		 * マッドの移動
		 **********************************************/
		public void enemy_moveMad() {
			
			// Each living member moves by its own step, is clamped to x 0..110 and y -10 or more,
			// and is freed below 120.
			for(int i=0;i<6;i++) {
				if(enemyStatus[i] != 0) continue;
				enemyPosX[i] += enemyData[i];
				if(enemyPosX[i] > 110) {
					enemyPosX[i] = 110;
				}
				if(enemyPosX[i] < 0) {
					enemyPosX[i] = 0;
				}
				

				enemyPosY[i] += enemyData[i+6+4];
				if(enemyPosY[i] < (-10)) {
					enemyPosY[i] = -10;
				}

 				if(enemyPosY[i] > 120) {
					enemyType[i] = 0;		// 画面外の更新はしない
					animType[enemyAnim[i]] = 0;
				}
			}
			
			// 1フレームに1匹ずつ進路を変える
			enemyPosX[enemyTimer]--;
			// Once per frame one member in turn is nudged by (-1, +2) and given new random steps
			// of -3..4, so each member changes course every sixth frame.
			enemyPosY[enemyTimer] += 2;
			enemyData[enemyTimer] = (short) (randomInt(8) - 3);
			enemyData[enemyTimer+6+4] = (short) (randomInt(8) - 3);
			
			enemyTimer++;
			if(enemyTimer >= 6) enemyTimer = 0;
		}

		/**********************************************
		 * マッドの破壊
		 **********************************************/
		private void enemy_crashMad(int en) {
			// 300 points, one ammo and one kill.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 300;
			
			singleAmount++;
			shotHitCount++;
		}

		/**********************************************
		 * マッドの弾
		 **********************************************/
		public void enemy_moveWeponMad() {
			
			// Like the Crister mover, but shots also leave through the top.
			for(int i=0;i<NUM_WEPON;i++) {
				if(weponType[i] > 0) {
					weponPosX[i] += weponUniA[i];
					weponPosY[i] += weponUniB[i];
					if(weponPosX[i] < 0 || weponPosX[i] > 120) weponType[i] = 0;
					if(weponPosY[i] > 120 || weponPosY[i] < 0) weponType[i] = 0;
				}
			}
			
			enemy_shootWeponMad();
		}
		
		private void enemy_shootWeponMad() {
			
			// The free-slot check comes before the countdown, so the interval pauses while all
			// shot slots are busy.
			if(fighterTime < 100) return;
			int no = enemy_isWeponTbl();
			if(no < 0) return;
			weponInterval--;
			if(weponInterval > 0) return;

			// The shooter index cycles 0..5. An empty or dead slot retries on the next frame.
			enemyMoveX++;
			if(enemyMoveX >= 6) enemyMoveX = 0;
			if(enemyType[enemyMoveX] == 0 || enemyStatus[enemyMoveX] != 0) {
				weponInterval = 1;
				return;
			}
			
			weponType[no] = 3;
			weponPosX[no] = enemyPosX[enemyMoveX];
			// Example: a shooter left of and above the fighter gets (2, 2); one right of and below
			// it gets (-1, -2).
			weponUniA[no] = (enemyPosX[enemyMoveX] < posX) ? 2 : -1;
			weponPosY[no] = enemyPosY[enemyMoveX];
			weponUniB[no] = (enemyPosY[enemyMoveX] < posY) ? 2 : -2;
			// The interval is 30 on stage 3 in round 1 and 15 otherwise.
			weponInterval = stage != 3 ? 15 : ((roundCount < 2) ? 30 : 15);
		}


		
		/**********************************************
		 * ゾラの出現
		 **********************************************/
		private void enemy_reqZora() {
			// Three members at x 0, 10 and 20, each taking four hits.
			for(int i=0;i<3;i++) {
				enemyType[i] = 4;
				enemyStatus[i] = 0;
				enemyPosX[i] = i * 10;
				enemyPosY[i] = saraPosYData[i] - 20;
				// Sequence 12 on stage 4, 16 on stage 8, and 20 on stages 2 and 6.
				if(stage == 4) enemyAnim[i] = enemy_animReq(12);
				if(stage == 8) enemyAnim[i] = enemy_animReq(16);
				if(stage == 2 || stage == 6) enemyAnim[i] = enemy_animReq(20);
				
				// enemyAnimBase holds the current direction animation base. enemyUni counts hits taken.
				// enemyData 0..2 hold x steps of ±3 and 10..12 y steps of ±1.
				enemyAnimBase[i] = 20;
				enemyUni[i] = 0;
				enemyData[i] = 3;
				enemyData[i+10] = 1;
			}
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
				
			// Slots 3..5 and 9 are cleared so that leftovers from a larger formation do not
			// linger.
			if(enemyType[3] > 0) enemyType[3] = 0;
			if(enemyType[4] > 0) enemyType[4] = 0;
			if(enemyType[5] > 0) enemyType[5] = 0;
			if(enemyType[9] > 0) enemyType[9] = 0;
					
			enemyPhase++;
			enemyCursor = 0;
			enemyMoveX = 0;
		}

		/**********************************************
		 * ゾラの移動
		 **********************************************/
		public void enemy_moveZora() {

			// enemyMoveX counts frames for this formation and sets the phases below.
			enemyMoveX++;
			// Before frame 150, members bounce inside x 0..109 and y 0..39, moving 3 sideways and
			// 1 vertically per frame.
			if(enemyMoveX < 150) {
				for(int i=0;i<3;i++) {
					if(enemyStatus[i] != 0) continue;
					enemyPosX[i] += enemyData[i];
					// Each bounce picks a direction sequence. With no hits, stages 4 and 8 use
					// their own sets (10-13 and 14-17). Otherwise the sequence is base + 4*hits,
					// with base 18 rising, 19 falling left and 20 falling right; for example, one
					// hit falling right gives 24.
					if(enemyPosX[i] < 0) {
						enemyData[i] = 3;
						if(enemyData[i+10] == 1) {
							if(enemyUni[i] == 0 && stage == 4) {
								enemy_animChange(enemyAnim[i], 12);
							} else
							if(enemyUni[i] == 0 && stage == 8) {
								enemy_animChange(enemyAnim[i], 16);
							} else {
								enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 20);
							}
							enemyAnimBase[i] = 20;
						} else {
							if(enemyUni[i] == 0 && stage == 4) {
								enemy_animChange(enemyAnim[i], 10);
							} else
							if(enemyUni[i] == 0 && stage == 8) {
								enemy_animChange(enemyAnim[i], 14);
							} else {
								enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 18);
							}
							enemyAnimBase[i] = 18;
						}
					}
					if(enemyPosX[i] > 109) {
						enemyData[i] = -3;
						if(enemyData[i+10] == 1) {
							if(enemyUni[i] == 0 && stage == 4) {
								enemy_animChange(enemyAnim[i], 11);
							} else
							if(enemyUni[i] == 0 && stage == 8) {
								enemy_animChange(enemyAnim[i], 15);
							} else {
								enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 19);
							}
							enemyAnimBase[i] = 19;
						} else {
							if(enemyUni[i] == 0 && stage == 4) {
								enemy_animChange(enemyAnim[i], 10);
							} else
							if(enemyUni[i] == 0 && stage == 8) {
								enemy_animChange(enemyAnim[i], 14);
							} else {
								enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 18);
							}
							enemyAnimBase[i] = 18;
						}
					}

					// The same choice of sequence is made on vertical bounces. Only the bottom
					// edge always switches to the rising sequence.
					enemyPosY[i] += enemyData[i+10];
					if(enemyPosY[i] < 0) {
						enemyData[i+10] = 1;
						if(enemyData[i] == 3) {
							if(enemyUni[i] == 0 && stage == 4) {
								enemy_animChange(enemyAnim[i], 12);
							} else
							if(enemyUni[i] == 0 && stage == 8) {
								enemy_animChange(enemyAnim[i], 16);
							} else {
								enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 20);
							}
							enemyAnimBase[i] = 20;
						} 
						if(enemyData[i] == -3) {
							if(enemyUni[i] == 0 && stage == 4) {
								enemy_animChange(enemyAnim[i], 11);
							} else
							if(enemyUni[i] == 0 && stage == 8) {
								enemy_animChange(enemyAnim[i], 15);
							} else {
								enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 19);
							}
							enemyAnimBase[i] = 19;
						}
					}
					if(enemyPosY[i] > 39) {
						enemyData[i+10] = -1;
						if(enemyUni[i] == 0 && stage == 4) {
							enemy_animChange(enemyAnim[i], 10);
						} else
						if(enemyUni[i] == 0 && stage == 8) {
							enemy_animChange(enemyAnim[i], 14);
						} else {
							enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 18);
						}
						enemyAnimBase[i] = 18;
					}
				}
			} else {
			// From frame 150 to 169, members keep bouncing sideways while descending 2 per frame.
			// Frame 150 switches them to the falling sequences.
			if(enemyMoveX < 170) {
				for(int i=0;i<3;i++) {				
					if(enemyStatus[i] != 0) continue;
					enemyPosX[i] += enemyData[i];
					if(enemyPosX[i] < 0) enemyData[i] = 3;
					if(enemyPosX[i] > 109) enemyData[i] = -3;
					
					enemyPosY[i] += 2;
					
					if(enemyMoveX == 150) {
						if(enemyUni[i] == 0 && stage == 4) {
							enemy_animChange(enemyAnim[i], 12);
						} else
						if(enemyUni[i] == 0 && stage == 8) {
							enemy_animChange(enemyAnim[i], 16);
						} else {
							enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 20);
						}
					}
				}		// for end
			} else {	// 退場の移動
				// From frame 170, living members drop 3 per frame and are freed below 120. Frame
				// 170 switches them to the leaving sequences (21 + 4*hits, or 13 and 17 with no
				// hits on stages 4 and 8).
				for(int i=0;i<3;i++) {
					if(enemyStatus[i] == 0) enemyPosY[i] += 3;

					if(enemyPosY[i] > 120) {
						enemyType[i] = 0;		// 画面外の更新はしない
						animType[enemyAnim[i]] = 0;
					}
					if(enemyMoveX == 170) {
						if(enemyStatus[i] != 0) continue;
						if(enemyUni[i] == 0 && stage == 4) {
							enemy_animChange(enemyAnim[i], 13);
						} else
						if(enemyUni[i] == 0 && stage == 8) {
							enemy_animChange(enemyAnim[i], 17);
						} else {
							enemy_animChange(enemyAnim[i], enemyUni[i] * 4 + 21);
						}
					}
				}
			}
			}		// if end
		}
		
		/**********************************************
		 * ゾラの破壊
		 **********************************************/
		private void enemy_crashZora(int en) {
			// Hits 1-3 switch a Zora to the damaged sequence for its current phase and give one
			// ammo. The fourth hit destroys it for 500 points, plus ammo and a kill.
			enemyUni[en]++;
			if(enemyUni[en] < 4) {
				if(enemyMoveX >= 170) {
					// 退場中
					enemy_animChange(enemyAnim[en], enemyUni[en] * 4 + 21);
				} else
				if(enemyMoveX >= 150 && enemyMoveX < 170) {
					// 降下中
					enemy_animChange(enemyAnim[en], enemyUni[en] * 4 + 20);
				} else {
					// 通常
					enemy_animChange(enemyAnim[en], enemyUni[en] * 4 + enemyAnimBase[en]);
				}
				singleAmount++;
			} else {
				enemyStatus[en] = 1;
				enemy_animChange(enemyAnim[en], 2);
				score += 500;
				
				singleAmount++;
				shotHitCount++;
			}
		}
		

		/**********************************************
		 * ゾラの弾
		 **********************************************/
		public void enemy_moveWeponZora() {
			
			// Type 4 shots fall 5 per frame, turn up once after passing y 100, and turn down again
			// above 15. Example: from y 40 a shot falls to 105, rises to 10, then falls off the
			// bottom.
			for(int i=0;i<NUM_WEPON;i++) {
				if(weponType[i] > 0) {
					if(weponUniA[i] == 1) {
						weponPosY[i] -= 5;
					} else {
						weponPosY[i] += 5;
					}
					if(weponPosY[i] < 15) weponUniA[i] = 2;
					if(weponPosY[i] > 100 && weponUniB[i] < 1) {
						weponUniA[i] = 1;
						weponUniB[i]++;
					}
					if(weponPosY[i] > 120) weponType[i] = 0;
				}
			}
			
			enemy_shootWeponZora();
		}
		
		private void enemy_shootWeponZora() {
			
			// The shooter cycles over slots 0..3. An empty or dead slot retries on the next frame,
			// and the interval is 20 on stages 2 and 6 and 25 elsewhere.
			if(fighterTime < 100) return;
			int no = enemy_isWeponTbl();
			if(no < 0) return;
			weponInterval--;
			if(weponInterval > 0) return;				

			enemyCursor++;
			if(enemyCursor >= 4) enemyCursor = 0;
			if(enemyType[enemyCursor] == 0 || enemyStatus[enemyCursor] != 0) {
				weponInterval = 1;
				return;
			}
			
			weponType[no] = 4;
			weponPosX[no] = enemyPosX[enemyCursor];
			weponPosY[no] = enemyPosY[enemyCursor];
			weponUniA[no] = 2;
			weponUniB[no] = 0;
			weponInterval = (stage == 2 || stage == 6) ? 20 : 25;	// 間隔
		}


		/**********************************************
		 * ベビーザコラの破壊
		 **********************************************/
		public void enemy_crashWeponZora(int wp) {
			// A destroyed child shot becomes a burst in slot 9: type 20 with status 1, so it
			// cannot collide. enemy_gcTable frees it when sequence 2 ends. The hit adds 400
			// points, plus ammo and a kill.
			weponType[wp] = 0;
			enemyType[9] = 20;
			enemyStatus[9] = 1;
			enemyPosX[9] = weponPosX[wp];
			enemyPosY[9] = weponPosY[wp];
			enemyAnim[9] = enemy_animReq(2);			
			score += 400;

			singleAmount++;
			shotHitCount++;
		}

		/**********************************************
		 * デルタ兵Aの出現
		 **********************************************/
		private void enemy_reqDeltaA() {
			// Three members on each side start at path steps 10, 5 and 0, so they fly the same
			// path 5 frames apart. All use sequence 46.
			enemyPhase++;
			enemyMoveX = 0;
			for(int i=0;i<6;i++) {
				enemyType[i] = 7;
				enemyStatus[i] = 0;
				switch(i) {
					case 0: enemyPosX[i] = deltaPosXDataL[10]; enemyPosY[i] = deltaPosYDataL[10]; enemyUni[i] = 10; break;
					case 1: enemyPosX[i] = deltaPosXDataL[5]; enemyPosY[i] = deltaPosYDataL[5]; enemyUni[i] = 5; break;
					case 2: enemyPosX[i] = deltaPosXDataL[0]; enemyPosY[i] = deltaPosYDataL[0]; enemyUni[i] = 0; break;
					case 3: enemyPosX[i] = deltaPosXDataR[10]; enemyPosY[i] = deltaPosYDataR[10]; enemyUni[i] = 10; break;
					case 4: enemyPosX[i] = deltaPosXDataR[5]; enemyPosY[i] = deltaPosYDataR[5]; enemyUni[i] = 5; break;
					case 5: enemyPosX[i] = deltaPosXDataR[0]; enemyPosY[i] = deltaPosYDataR[0]; enemyUni[i] = 0; break;
				}
				enemyAnim[i] = enemy_animReq(46);
			}
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
		}
		/**********************************************
		 * デルタ兵Aの移動
		 **********************************************/
		public void enemy_moveDeltaA() {

			// Each frame a living member takes its next path step and switches direction sequences
			// at fixed steps. The right side uses its own set of sequences at those steps.
			if(enemyPhase < 1) return;
			
			for(int i=0;i<6;i++) {
				if(enemyStatus[i] != 0) continue;
				// Post-increment: the step read now is the value before this frame's advance.
				int uni = enemyUni[i]++;
				if(i < 3) {
					enemyPosX[i] = deltaPosXDataL[uni];
					enemyPosY[i] = deltaPosYDataL[uni];
					
					// パターンわけ
					if(uni == 0 || uni == 65 || uni == 90)
						enemy_animChange(enemyAnim[i], 46);
					if(uni == 32 || uni == 70 || uni == 100)
						enemy_animChange(enemyAnim[i], 51);
					if(uni == 36 || uni == 74 || uni == 105)
						enemy_animChange(enemyAnim[i], 47);
					if(uni == 42 || uni == 76)
						enemy_animChange(enemyAnim[i], 49);
					if(uni == 46 || uni == 80)
						enemy_animChange(enemyAnim[i], 45);
					if(uni == 54 || uni == 83)
						enemy_animChange(enemyAnim[i], 50);
					if(uni == 58 || uni == 86)
						enemy_animChange(enemyAnim[i], 48);
					if(uni == 61 || uni == 87)
						enemy_animChange(enemyAnim[i], 52);
					
				} else {
					enemyPosX[i] = deltaPosXDataR[uni];
					enemyPosY[i] = deltaPosYDataR[uni];
					
					// パターンわけ
					if(uni == 0 || uni == 65 || uni == 90)
						enemy_animChange(enemyAnim[i], 46);
					if(uni == 32 || uni == 70)
						enemy_animChange(enemyAnim[i], 52);
					if(uni == 36 || uni == 74)
						enemy_animChange(enemyAnim[i], 48);
					if(uni == 42 || uni == 76)
						enemy_animChange(enemyAnim[i], 50);
					if(uni == 46 || uni == 80)
						enemy_animChange(enemyAnim[i], 45);
					if(uni == 54 || uni == 83)
						enemy_animChange(enemyAnim[i], 49);
					if(uni == 58 || uni == 86 || uni == 105)
						enemy_animChange(enemyAnim[i], 47);
					if(uni == 61 || uni == 87 || uni == 98)
						enemy_animChange(enemyAnim[i], 51);
				}
				
				// A member leaving through the left is retired and its animation freed.
				if(enemyPosX[i] < 0) {
					enemyStatus[i] = 1;
					animType[enemyAnim[i]] = 0;
				} 
			}
		}
		
		/**********************************************
		 * デルタ兵の破壊
		 **********************************************/
		private void enemy_crashDeltaA(int en) {
			// 300 points, one ammo and one kill.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 300;
			
			singleAmount++;
			shotHitCount++;
		}

		/**********************************************
		 * デルタ兵の弾
		 **********************************************/
		public void enemy_moveWeponDelta() {
			
			// Same movement as the Crister shots.
			for(int i=0;i<NUM_WEPON;i++) {
				if(weponType[i] > 0) {
					weponPosX[i] += weponUniA[i];
					weponPosY[i] += weponUniB[i];
					if(weponPosX[i] < 0 || weponPosX[i] > 120) weponType[i] = 0;
					if(weponPosY[i] > 120) weponType[i] = 0;
				}
			}
			
			enemy_shootWeponDelta();
		}
		  
		private void enemy_shootWeponDelta() {
			
			// The shooter cycles 0..5 every 20 frames and fires type 3 shots at ±2 on each axis
			// toward the fighter.
			if(fighterTime < 100) return;
			int no = enemy_isWeponTbl();
			if(no < 0) return;
			weponInterval--;
			if(weponInterval > 0) return;

			enemyMoveX++;
			if(enemyMoveX >= 6) enemyMoveX = 0;
			if(enemyType[enemyMoveX] == 0 || enemyStatus[enemyMoveX] != 0) {
				weponInterval = 1;
				return;
			}
			
			weponType[no] = 3;
			weponPosX[no] = enemyPosX[enemyMoveX];
			weponUniA[no] = (enemyPosX[enemyMoveX] < posX) ? 2 : -2;
			weponPosY[no] = enemyPosY[enemyMoveX];
			weponUniB[no] = (enemyPosY[enemyMoveX] < posY) ? 2 : -2;
			weponInterval = 20;
		}

		  
		/**********************************************
		 * エグゼーサの出現
		 **********************************************/
		private void enemy_reqExas() {
			// The loop runs only for slot 8, placing one enemy at (106, -16) with sequence 62.
			for(int i=8,e=9;i<e;i++) {
				enemyType[i] = 9;
				enemyStatus[i] = 0;
				enemyPosX[i] = 90 + i * 2;
				enemyPosY[i] = i * -2;
				enemyAnim[i] = enemy_animReq(62);
			}
		}
	
		/**********************************************
		 * エグゼーサの移動
		 **********************************************/
		public void enemy_moveExas() {
			// Moves 4 left and 4 down per frame, so from y -16 it passes 120 after 35 frames.
			for(int i=8,e=9;i<e;i++) {
				if(enemyStatus[i] == 0) {
					enemyPosX[i] -= 4;
					enemyPosY[i] += 4;
				}
				if(enemyPosY[i] > 120) {
					enemyType[i] = 0;
					enemyAnim[i] = 0;
				}
			}
		}
		
		/**********************************************
		 * エグゼーサの破壊
		 **********************************************/
		private void enemy_crashExas(int en) {
			// Only slot 8 is handled. It gives 1000 points and a 1000 popup that replaces the
			// chain popup, and sndStop cuts sound 6, which started when it appeared.
			if(en > 7) {		// エグゼーサの枠のみ
				sndStop();
				
				enemyStatus[en] = 1;
				enemy_animChange(enemyAnim[en], 2);
				score += 1000;
				
				singleAmount++;
				
				redScore = 1000;
				redCount = 30;
				redPosX = enemyPosX[en];
				redPosY = enemyPosY[en] - 10;
			}
		}


		/**********************************************
		 * デルタ兵Bの出現
		 **********************************************/
		private void enemy_reqDeltaB() {
			// Four members, two per side at path steps 5 and 0. Stage 1 uses sequence 46 and other
			// stages 54.
			enemyPhase++;
			enemyMoveX = 0;
			for(int i=0;i<4;i++) {
				enemyType[i] = 10;
				enemyStatus[i] = 0;
				switch(i) {
					case 0: enemyPosX[i] = deltaPosXDataL[5]; enemyPosY[i] = deltaPosYDataL[5]; enemyUni[i] = 5; break;
					case 1: enemyPosX[i] = deltaPosXDataL[0]; enemyPosY[i] = deltaPosYDataL[0]; enemyUni[i] = 0; break;
					case 2: enemyPosX[i] = deltaPosXDataR[5]; enemyPosY[i] = deltaPosYDataR[5]; enemyUni[i] = 5; break;
					case 3: enemyPosX[i] = deltaPosXDataR[0]; enemyPosY[i] = deltaPosYDataR[0]; enemyUni[i] = 0; break;
				}
				if(stage == 1) {
					enemyAnim[i] = enemy_animReq(46);
				} else {
					enemyAnim[i] = enemy_animReq(54);
				}
			}
			
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
		}
		
		/**********************************************
		 * デルタ兵Bの移動
		 **********************************************/
		public void enemy_moveDeltaB() {
			
			// Same path logic as DeltaA. On stages other than 1 the direction sequences come from
			// 53..60.
			if(enemyPhase < 1) return;
			
			for(int i=0;i<4;i++) {
				if(enemyStatus[i] != 0) continue;
				int uni = enemyUni[i]++;
				
				if(i < 2) {
					enemyPosX[i] = deltaPosXDataL[uni];
					enemyPosY[i] = deltaPosYDataL[uni];
					
					// パターンわけ
					if(stage == 1) {
						if(uni == 0 || uni == 65 || uni == 90)
							enemy_animChange(enemyAnim[i], 46);
						if(uni == 32 || uni == 70 || uni == 100)
							enemy_animChange(enemyAnim[i], 51);
						if(uni == 36 || uni == 74 || uni == 105)
							enemy_animChange(enemyAnim[i], 47);
						if(uni == 42 || uni == 76)
							enemy_animChange(enemyAnim[i], 49);
						if(uni == 46 || uni == 80)
							enemy_animChange(enemyAnim[i], 45);
						if(uni == 54 || uni == 83)
							enemy_animChange(enemyAnim[i], 50);
						if(uni == 58 || uni == 86)
							enemy_animChange(enemyAnim[i], 48);
						if(uni == 61 || uni == 87)
							enemy_animChange(enemyAnim[i], 52);
					} else {
						if(uni == 0 || uni == 65 || uni == 90)
							enemy_animChange(enemyAnim[i], 54);
						if(uni == 32 || uni == 70 || uni == 100)
							enemy_animChange(enemyAnim[i], 59);
						if(uni == 36 || uni == 74 || uni == 105)
							enemy_animChange(enemyAnim[i], 55);
						if(uni == 42 || uni == 76)
							enemy_animChange(enemyAnim[i], 57);
						if(uni == 46 || uni == 80)
							enemy_animChange(enemyAnim[i], 53);
						if(uni == 54 || uni == 83)
							enemy_animChange(enemyAnim[i], 58);
						if(uni == 58 || uni == 86)
							enemy_animChange(enemyAnim[i], 56);
						if(uni == 61 || uni == 87)
							enemy_animChange(enemyAnim[i], 60);
					}
				} else {
					enemyPosX[i] = deltaPosXDataR[uni];
					enemyPosY[i] = deltaPosYDataR[uni];
					
					// パターンわけ
					if(stage == 1) {
						if(uni == 0 || uni == 65 || uni == 90)
							enemy_animChange(enemyAnim[i], 46);
						if(uni == 32 || uni == 70)
							enemy_animChange(enemyAnim[i], 52);
						if(uni == 36 || uni == 74)
							enemy_animChange(enemyAnim[i], 48);
						if(uni == 42 || uni == 76)
							enemy_animChange(enemyAnim[i], 50);
						if(uni == 46 || uni == 80)
							enemy_animChange(enemyAnim[i], 45);
						if(uni == 54 || uni == 83)
							enemy_animChange(enemyAnim[i], 49);
						if(uni == 58 || uni == 86 || uni == 105)
							enemy_animChange(enemyAnim[i], 47);
						if(uni == 61 || uni == 87 || uni == 98)
							enemy_animChange(enemyAnim[i], 51);
					} else {
						if(uni == 0 || uni == 65 || uni == 90)
							enemy_animChange(enemyAnim[i], 54);
						if(uni == 32 || uni == 70)
							enemy_animChange(enemyAnim[i], 60);
						if(uni == 36 || uni == 74)
							enemy_animChange(enemyAnim[i], 56);
						if(uni == 42 || uni == 76)
							enemy_animChange(enemyAnim[i], 58);
						if(uni == 46 || uni == 80)
							enemy_animChange(enemyAnim[i], 53);
						if(uni == 54 || uni == 83)
							enemy_animChange(enemyAnim[i], 57);
						if(uni == 58 || uni == 86 || uni == 105)
							enemy_animChange(enemyAnim[i], 55);
						if(uni == 61 || uni == 87 || uni == 98)
							enemy_animChange(enemyAnim[i], 59);
					}
				}
				
				if(enemyPosX[i] < 0) {
					enemyStatus[i] = 1;
					animType[enemyAnim[i]] = 0;
				} 
			}
		}
		
		/**********************************************
		 * デルタ兵Bの破壊
		 **********************************************/
		private void enemy_crashDeltaB(int en) {
			// 300 points and one ammo. This kill does not add to shotHitCount.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 300;
			
			singleAmount++;
		}


		/**********************************************
		 * 首狩りジークⅡの出現
		 **********************************************/
		private void enemy_reqPegB() {
			
			// Three members stacked at (10, -8), with member 0 as the only leader. Stage 3 uses
			// sequence 43 and other stages 44.
			for(int i=0;i<3;i++) {
				enemyType[i] = 11;
				enemyStatus[i] = 0;
				enemyPosX[i] = enemyX[i] = 10;
				enemyPosY[i] = enemyY[i] = -8;
				
				if(stage == 3) {
					enemyAnim[i] = enemy_animReq(43);
				} else {
					enemyAnim[i] = enemy_animReq(44);
				}
				enemyUni[i] = 0;
			}
			if(enemyPhase != 8 && enemyType[8] > 0) enemyType[8] = 0;
			
			
			// 自機を追う先頭を決める
			enemyUni[0] = 1;
			
			enemyPhase++;
			enemyTimer = 2;		// ウエイト
			enemyMoveX = 0;
			enemyMoveY = 2;		// Y初速度
			for(int p=0;p<42;p+=2) {
				enemyData[p] = 10;
				enemyData[p+1] = -8;
			}

		}

		/**********************************************
		 * 首狩りジークⅡの移動
		 **********************************************/
		public void enemy_movePegB() {

			// Steers like the Crister leader outside stage 1: distance /12 clamped to ±6, re-aimed
			// every 5 frames.
			if(enemyPhase < 1) return;
			
			// 速度計算
			enemyTimer--;
			if(enemyTimer < 1) {
				enemyMoveX = (posX - enemyX[0]) / 12;
				if(enemyMoveX > 6) enemyMoveX = 6;
				if(enemyMoveX < (-6)) enemyMoveX = -6;
				enemyMoveY = (posY - enemyY[0]) / 12;
				if(enemyMoveY > 6) enemyMoveY = 6;
				if(enemyMoveY < (-6)) enemyMoveY = -6;
				if(enemyMoveX < 3 && enemyMoveX > -3) {
					if(enemyX[0] >= posX) enemyMoveX--;
					if(enemyX[0] < posX) enemyMoveX++;
				}
				if(enemyMoveY < 3 && enemyMoveY > -3) {
					if(enemyY[0] >= posY) enemyMoveY--;
					if(enemyY[0] < posY) enemyMoveY++;
				}
				enemyTimer = 5;
			}
			
			// 移動
			for(int pp=38;pp>=0;pp-=2) {
				enemyData[pp+2] = enemyData[pp];
				enemyData[pp+3] = enemyData[pp+1];
			}
			
			// 先頭以外は軌跡をたどる
			for(int i=0;i<3;i++) {
				// Members 1 and 2 read trail pairs 4 and 8, so they run 4 and 8 frames behind the
				// leader.
				if(enemyUni[i] == 0) {
					if(enemyStatus[i] != 0) continue;
					enemyPosX[i] = enemyData[i*8];
					enemyPosY[i] = enemyData[i*8+1];
				} else {
					// 先頭は自機に向かって進む
					enemyX[i] += enemyMoveX;
					enemyY[i] += enemyMoveY;
					enemyData[i*8] = (short)(enemyX[i]);
					enemyData[i*8+1] = (short)(enemyY[i]);
					if(enemyStatus[i] != 0) continue;
					enemyPosX[i] += enemyMoveX;
					enemyPosY[i] += enemyMoveY;
					enemyData[i*8] = (short)(enemyPosX[i]);
					enemyData[i*8+1] = (short)(enemyPosY[i]);
				}
			}		
		}
		
		/**********************************************
		 * 首狩りジークⅡの破壊
		 **********************************************/
		private void enemy_crashPegB(int en) {
			// 300 points and one ammo, with no kill counted.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 300;
			
			singleAmount++;
		}

		
		
		/**********************************************
		 * 首狩りジークⅡの弾
		 **********************************************/
		public void enemy_moveWeponPegB() {
			
			// Same movement as the Mad shots.
			for(int i=0;i<NUM_WEPON;i++) {
				if(weponType[i] > 0) {
					weponPosX[i] += weponUniA[i];
					weponPosY[i] += weponUniB[i];
					if(weponPosX[i] < 0 || weponPosX[i] > 120) weponType[i] = 0;
					if(weponPosY[i] > 120 || weponPosY[i] < 0) weponType[i] = 0;
				}
			}
		
			enemy_shootWeponPegB();
		}
		  
		private void enemy_shootWeponPegB() {
			
			// target cycles 0..2. A type 3 shot at ±2 on each axis toward the fighter is fired
			// every 30 frames.
			if(fighterTime < 100) return;
			int no = enemy_isWeponTbl();
			if(no < 0) return;
			weponInterval--;
			if(weponInterval > 0) return;

			target++;
			if(target >= 3) target = 0;
			if(enemyType[target] == 0 || enemyStatus[target] != 0) {
				weponInterval = 1;
				return;
			}
			
			weponType[no] = 3;
			weponPosX[no] = enemyPosX[target];
			weponUniA[no] = (enemyPosX[target] < posX) ? 2 : -2;
			weponPosY[no] = enemyPosY[target];
			weponUniB[no] = (enemyPosY[target] < posY) ? 2 : -2;
			weponInterval = 30;
		}



		/**********************************************
		 * デルタ兵Cの出現
		 **********************************************/
		private void enemy_reqDeltaC() {
			
			// The phase is raised first, so phase 3 here is the second DeltaC group (requested at
			// phase 2), which rises from below at x 110. The other groups enter from the left at y
			// 15. enemyUni starts at -20-10i and gains 5 per frame, so member i reaches each turn
			// 2i frames after member 0.
			enemyPhase++;
			for(int i=0;i<8;i++) {
				enemyType[i] = 12;
				enemyStatus[i] = 0;
				if(enemyPhase == 3) {
					enemyPosX[i] = 110;
					enemyPosY[i] = 140 + i * 10;
					enemyAnim[i] = enemy_animReq(45);
					enemyUni[i] = -20 - i * 10;
				} else {
					enemyPosX[i] = enemyUni[i] = -20 - i * 10;
					enemyPosY[i] = 15;
					enemyAnim[i] = enemy_animReq(48);
				}	
			}
		}

		/**********************************************
		 * デルタ兵Cの移動
		 **********************************************/
		public void enemy_moveDeltaC() {
			// Moves each group along a four-leg script keyed on enemyUni.
			if(enemyPhase < 1) return;
			
			for(int i=0;i<8;i++) {
				if(enemyStatus[i] != 0) continue;
				enemyUni[i] += 5;
				if(enemyPhase == 3) {
					if(enemyUni[i] <= 100) enemyPosY[i] -= 5;
					if(enemyUni[i] == 105) enemy_animChange(enemyAnim[i], 47);
					if(enemyUni[i] >= 105 && enemyUni[i] <= 200) enemyPosX[i] -= 5;
					if(enemyUni[i] == 205) enemy_animChange(enemyAnim[i], 46);
					if(enemyUni[i] >= 205 && enemyUni[i] <= 290) enemyPosY[i] += 5;
					if(enemyUni[i] == 295) enemy_animChange(enemyAnim[i], 48);
					if(enemyUni[i] >= 295) enemyPosX[i] += 5;
					
					if(enemyPosX[i] > 130) {
						enemyStatus[i] = 1;
						animType[enemyAnim[i]] = 0;
					}
				} else {
					// Example for member 0 entering from the left: x rises from -20 to 105, then
					// the member moves down during enemyUni 110..195 (y 15 to 105), left during
					// 200..245 (x to 55), and up from 250 until it passes -10.
					if(enemyUni[i] <= 105) enemyPosX[i] += 5;
					if(enemyUni[i] == 110) enemy_animChange(enemyAnim[i], 46);
					if(enemyUni[i] >= 110 && enemyUni[i] <= 195) enemyPosY[i] += 5;
					if(enemyUni[i] == 200) enemy_animChange(enemyAnim[i], 47);
					if(enemyUni[i] >= 200 && enemyUni[i] <= 245) enemyPosX[i] -= 5;
					if(enemyUni[i] == 250) enemy_animChange(enemyAnim[i], 45);
					if(enemyUni[i] >= 250) enemyPosY[i] -= 5;	
					
					if(enemyPosY[i] < (-10)) {
						enemyStatus[i] = 1;
						animType[enemyAnim[i]] = 0;
					}
				}
			}
		}
		
		/**********************************************
		 * デルタ兵Cの破壊
		 **********************************************/
		private void enemy_crashDeltaC(int en) {
			// 100 points and a kill, with no ammo. Single shots cost nothing in the bonus stages.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 100;

			shotHitCount++;
		}


		/**********************************************
		 * バルーの出現
		 **********************************************/
		private void enemy_reqBaru() {
			
			// Eight members at y -20-10i. Phase 1 starts them right of x 75; later phases start
			// them left of x 35.
			for(int i=0;i<8;i++) {
				enemyType[i] = 13;
				enemyStatus[i] = 0;
				if(enemyPhase == 1) {
					enemyPosX[i] = 75 + i * 10;
				} else {
					enemyPosX[i] = 35 - i * 10;
				}
				enemyPosY[i] = enemyUni[i] = -20 - i * 10;
				enemyAnim[i] = enemy_animReq(61);
			}
			enemyPhase++;
		}

		/**********************************************
		 * バルーの移動
		 **********************************************/
		public void enemy_moveBaru() {
			// Four diagonal legs of about ten frames each, mirrored between the two groups.
			if(enemyPhase < 1) return;
			
			for(int i=0;i<8;i++) {
				if(enemyStatus[i] != 0) continue;
				enemyUni[i] += 5;
				if(enemyPhase == 2) {
					if(enemyUni[i] <= 50) {
						enemyPosX[i] -= 5;
						enemyPosY[i] += 5;
					} else 
					if(enemyUni[i] >= 55 && enemyUni[i] <= 100) {
						enemyPosX[i] += 5;
						enemyPosY[i] += 5;
					} else 
					if(enemyUni[i] >= 105 && enemyUni[i] <= 150) {
						enemyPosX[i] += 5;
						enemyPosY[i] -= 5;
					} else
					if(enemyUni[i] >= 155) {
						enemyPosX[i] -= 5;
						enemyPosY[i] -= 5;
					}
					
				} else {
					if(enemyUni[i] <= 50) {
						enemyPosX[i] += 5;
						enemyPosY[i] += 5;
					} else 
					if(enemyUni[i] >= 55 && enemyUni[i] <= 100) {
						enemyPosX[i] -= 5;
						enemyPosY[i] += 5;
					} else 
					if(enemyUni[i] >= 105 && enemyUni[i] <= 150) {
						enemyPosX[i] -= 5;
						enemyPosY[i] -= 5;
					} else
					if(enemyUni[i] >= 155) {
						enemyPosX[i] += 5;
						enemyPosY[i] -= 5;
					}
				}
				
				// Retired once enemyUni passes 210; member 0 reaches that after 47 frames.
				if(enemyUni[i] > 210) {
					enemyStatus[i] = 1;
					animType[enemyAnim[i]] = 0;
				}
			}			
		}
		
		/**********************************************
		 * バルーの破壊
		 **********************************************/
		private void enemy_crashBaru(int en) {
			// 100 points and a kill.
			enemyStatus[en] = 1;
			enemy_animChange(enemyAnim[en], 2);
			score += 100;

			shotHitCount++;
		}


		
		

		// 爆発アニメの終わった敵を解放する
		public void enemy_gcTable() {
			
			// This is how a destroyed enemy's slot returns to type 0: sequence 2 ends with -2,
			// which frees the animation slot, and this pass then frees the enemy.
			for (int i = 0; i < NUM_ENEMY; i++) {
				if (enemyType[i] > 0 && enemyStatus[i] == 1) {
					if (animType[enemyAnim[i]] == 0) {
						enemyType[i] = 0;
					}
				}
			}
		}
		

		/*******************************************************
		 * 描画関数
		 *******************************************************/
		public synchronized void paint(Graphics g) {
		
			// Draws inside a Graphics lock with the origin moved to the centred area. Every helper
			// except fillRectH takes logical units and doubles them. After the current view, the
			// borders outside the 240-pixel square are blacked out, covering anything drawn past
			// it.
			g.lock();
			g.setOrigin(originX,originY);	
			g.setFont(font);
			
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			// Clears -4..124 logical units, which is -8..248 pixels.
			fillRect(g,-4, -4, 128, 128);
			
			switch(status) {			
				// LOAD
		 		case 0:
					g.setColor(Graphics.getColorOfRGB(255, 255, 255));
					drawStringCenter(g,"Now Loading...", 42);
					drawRect(g,8, 62, 104, 14);
					if(loadProgress < 0) {
						g.setColor(Graphics.getColorOfRGB(255, 0, 0));
						fillRect(g,10, 64, (6+loadProgress)*100/6, 10);
					} else {
						g.setColor(Graphics.getColorOfRGB(0, 0, 255));
						// Example: 97 of 195 loads gives a blue bar 49 logical units wide.
						fillRect(g,10, 64, loadProgress*100/195, 10);
					}
					break;	
			
		 		// PLAYING
		 		case 1:
					// Stage 8 paints the sky above the horizon in its own colour.
					if(stage == 8) {
						g.setColor(Graphics.getColorOfRGB(0xe7, 0, 0x5b));
						fillRect(g,0, 0, 120, backPosY);
					}
					
					// Stage 1 uses backImgIdx entries 1 and 2.
					backImgs[0] = backImgIdx[stage*2-1];
					backImgs[1] = backImgIdx[stage*2];
					
					// The band index rotates as scrollPos changes, and the two stage images take
					// turns on bands 1 and 3 of four.
					if((((-scrollPos / 32) + 3) & 3) == 1) 
						drawImage(g, images[backImgs[0]],(60-posX)/2, backPosY-20 + ((scrollPos&31)*24/32));
					if((((-scrollPos / 32) + 3) & 3) == 3) 
						drawImage(g, images[backImgs[1]],(60-posX)/2, backPosY-20 + ((scrollPos&31)*24/32));

					// Splits the stage's 0xRRGGBB ground colour into components.
					g.setColor(Graphics.getColorOfRGB((backColor[stage] >> 16) & 0xff, (backColor[stage] >> 8) & 0xff, backColor[stage] & 0xff));
					fillRect(g,0, backPosY, 120, 50);
					
					g.setColor(Graphics.getColorOfRGB((lineColor[stage] >> 16) & 0xff, (lineColor[stage] >> 8) & 0xff, lineColor[stage] & 0xff));
					for(int band=3;band>=0;band--) {
						// Depth of each grid line. d = 12*band + (scrollPos&31)*12/32, and lineY =
						// 1000000/(10000*d + 1), roughly 100/d. d 12 gives 8, 24 gives 4, 36 gives
						// 2. The +1 keeps band 0 at d 0 from dividing by zero.
						int lineY = 1000000/(10000 * (band * 12 + (((scrollPos&31)*12/32)  ))+1);
						fillRectH(g,0, backPosY*2+lineY-1, 240, Math.max(1,lineY/2));
						
						if(band < 3) {
							if((((-scrollPos / 32) + band) & 3) == 1)
								drawImage(g, images[backImgs[0]],(60-posX)/2, backPosY + (lineY*5/8)-23);
							if((((-scrollPos / 32) + band) & 3) == 3)
								drawImage(g, images[backImgs[1]],(60-posX)/2, backPosY + (lineY*5/8)-23);
						}
					}
					
					// 敵描画
					enemy_enemyPaint(g);

					// ポイント表記
					if (redScore != 0 && redCount != 0) {
						// Clamping x to 92 keeps all four digits inside the 120-unit field (92 +
						// 3*7 + 7 = 120).
						dispRedNumber(g, redScore, 4, Math.min(92,redPosX), Math.max(0,redPosY));
					}
					

					// ビーム描画					
					for (int i = 0; i < 2; i++) {
						if (dualBeam[i]) {
							drawImage(g, images[10], dualBeamX[i],dualBeamY[i]);
						}
					}
					for (int i = 0; i < NUM_SINGLE; i++) {
						if (singleBeam[i]) {
							drawImage(g, images[10],singleBeamX[i],singleBeamY[i]);
						}
					}
					
					// 本体描画
					if (crash == 0) {
						drawImage(g, images[direct],posX,posY);
					} else {
						// Explosion image is 13 + crash/32: 13 up to 31, then 14, 15, and 16 from
						// 96.
						int ep = (crash / 32) + 13;
						drawImage(g, images[ep],posX,posY);
						
						// For crash below 21, five debris images spread outward from (posX+5,
						// posY+10).
						if (crash < 21) {
							drawImage(g, images[16],posX + 5 - crash, posY + 10);
							drawImage(g, images[16],posX + 5 - (crash-3), posY + 10 - (crash-3));
							drawImage(g, images[16],posX + 5, posY + 10 - crash);
							drawImage(g, images[16],posX + 5 + (crash-3), posY + 10 - (crash-3));
							drawImage(g, images[16],posX + 5 + crash, posY + 10);
						}
					}
					
					

					// ＨＵＤ
					g.setColor(Graphics.getColorOfRGB(255, 255, 255));
					// Score in seven cells at the top and remaining ammo in three cells at the
					// bottom.
					dispNumber(g, score, 7, 4, 3);
					dispNumber(g, singleAmount, 3, 80, 110);
					
					// During the start demo, remaining lives are shown next to image 1.
					if (gameStatus == 1) {	// スタート時
						drawImage(g, images[1],10,14);
						dispNumber(g, remain, 1, 24, 16);
				
						drawImage(g, images[68],26,56);
					}
					if (gameStatus == 2) {	// ゲームオーバー時
						drawImage(g, images[35],25,40);
						drawImage(g, images[36],65,40);
					}
					if((flags & 4) != 0) {
						drawStringCenter(g,"PAUSE",34);
					}

					break;
					
				// TITLE
				case 2:
					drawImage(g, images[39],0,0);
					
					
					dispNumber(g, hiScore, 7, 70, 0);
					
					// title() decrements manageCount each frame and paint resets it to 20 when it
					// reads 0, so the image shows while the count is above 10.
					if (manageCount > 10) {
						drawImage(g, images[38],26,56);
					} else if (manageCount == 0) {
						manageCount = 20;
					}
					break;
					
				// BONUS
				case 3:
					// Seven stripe pairs of growing height, starting at the horizon.
					int bcPosY = backPosY;
					for(int i=1;i<8;i++) {
						g.setColor(Graphics.getColorOfRGB(0, 255, 0));
						fillRect(g,0, bcPosY, 120, i);
						g.setColor(Graphics.getColorOfRGB(0, 128, 0));
						fillRect(g,0, bcPosY + i, 120, i);
						bcPosY += i*2;
					}
					
					
					// 敵描画
					enemy_enemyPaint(g);
					
					// ポイント表記
					if (redScore != 0 && redCount != 0) {
						dispRedNumber(g, redScore, 4, Math.min(92,redPosX), Math.max(0,redPosY));
						
					}
					
			
					for (int i = 0; i < 2; i++) {
						if (dualBeam[i]) {
							drawImage(g, images[10],dualBeamX[i],dualBeamY[i]);
						}
					}
					for (int i = 0; i < NUM_SINGLE; i++) {
						if (singleBeam[i]) {
							drawImage(g, images[10],singleBeamX[i],singleBeamY[i]);
						}
					}
					
					drawImage(g, images[direct],posX,posY);
					

					g.setColor(Graphics.getColorOfRGB(255, 255, 255));
					dispNumber(g, score, 7, 4, 6);
					dispNumber(g, singleAmount, 3, 90, 104);
					
					if (gameStatus == 1) {
						drawImage(g, images[63], 40,20);
						drawImage(g, images[66], 40,30);
						drawImage(g, images[64], 40,40);
					}
					
					// The result shows the kill count and the ammo countdown, which began at the
					// kill count (or 60 for 40 kills).
					if (gameStatus == 2) {
						drawImage(g, images[67], 30,35);
						dispNumber(g, shotHitCount, 2, 70, 35);
						drawImage(g, images[65], 20,45);
						dispNumber(g, manageCount, 2, 70, 45);
					}
					
					if((flags & 4) != 0) {
						drawStringCenter(g,"PAUSE",34);
					}
					
					break;
				
				
				case 4:
					g.setColor(Graphics.getColorOfRGB(0,0,255));
					// Highlight box for the selected row, using the sizes set in title().
					fillRect(g,menuX[menuIndex], menuY[menuIndex], menuW[menuIndex], H_KOUMOKU);
					g.setColor(Graphics.getColorOfRGB(255, 255, 255));
					drawString(g, "SOUND " + (soundOn ? "ON" : "OFF"), 15, 15);
					drawString(g, "ハイスコア送信", 15, 30);
					drawString(g, "タイトル画面へ", 15, 45);
					
					g.setColor(Graphics.getColorOfRGB(0, 255, 255));
					// speedX selects between help text and the send result (1 is an error).
					if(speedX == 0) {
						drawString(g,"左右でON/OFF切替", 15, 70);
						drawString(g,"タイトル画面へで", 15, 85);
						drawString(g,"設定を保存します", 15, 100);
						drawString(g,"戻るでキャンセル", 15, 115);
					} else {
						if(speedX == 1) {
							drawString(g,"通信エラーです", 15, 70);
						} else {
							drawString(g,"ハイスコア送信に", 15, 70);
							drawString(g,"成功しました", 15, 85);
						}
					}
					break;
			}


 			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			// Blacks out the screen outside the 240-pixel square, in pixels relative to the moved
			// origin.
			if(originX > 0) {
				fillRectH(g,-originX, -originY, originX, screenHeight);
				fillRectH(g,    240, -originY, originX, screenHeight);
			}
			if(originY > 0) {
				fillRectH(g,0,        -originY, screenWidth, originY);
				fillRectH(g,0, 240, screenWidth, originY);
			}

			g.unlock(false);
		}
		
		
		/**
		 * Draws digits right-aligned in len cells 7 units wide, least significant first, stopping
		 * after the highest non-zero digit. Example: 305 with len 7 at px 4 draws 5 at 46, 0 at 39
		 * and 3 at 32. Negative values draw 0, and longer numbers keep only their low digits.
		 */
		public void dispNumber(Graphics g, int score, int len, int px, int py) {
			if(score < 0) score = 0;
			for(int i=len-1;i>=0;i--) {
				int dp = 99+score%10;
				score /= 10;
				drawImage(g, images[dp],px+i*7,py);
				if(score == 0) break;
			}
		}
		/**
		 * Same layout as dispNumber, using the digit images starting at 89.
		 */
		public void dispRedNumber(Graphics g, int score, int len, int px, int py) {
			if(score < 0) score = 0;
			for(int i=len-1;i>=0;i--) {
				int dp = 89+score%10;
				score /= 10;
				drawImage(g, images[dp],px+i*7,py);
				if(score == 0) break;
			}
		}
		/**
		 * Converts logical units to pixels by doubling, so the 120-unit field fills 240 pixels.
		 */
		private void drawImage(Graphics g, Image image, int x, int y) {
			x*=2;
			y*=2;
			g.drawImage(image, x, y);
		}
			
		private void drawString(Graphics g,String s,int px,int py) {
			g.drawString(s, px*2, py*2);
		}
		/**
		 * Centres horizontally in the 240-pixel area; y is in logical units.
		 */
		private void drawStringCenter(Graphics g,String s,int py) {
			g.drawString(s, (240 - font.stringWidth(s) ) / 2, py*2);
		}

		private void drawRect(Graphics g,int x,int y,int w,int h) {
			g.drawRect(x*2, y*2, w*2, h*2);
		}
		private void fillRect(Graphics g,int x,int y,int w,int h) {
			g.fillRect(x*2, y*2, w*2, h*2);
		}

		/**
		 * Unlike fillRect, this takes pixel values as given.
		 */
		private void fillRectH(Graphics g,int x,int y,int w,int h) {
			g.fillRect(x, y, w, h);
		}
		
		/*********************************************************
		 * 乱数
		 ******************************************************/
		private int randomInt(int x) {
			// Masking the sign bit keeps the remainder within 0..x-1; x must be positive.
			return (random.nextInt() & 0x7fffffff) % x;
		}

		/********************************************************
		 * データ操作
		 */
		private void getArrayByteSp(byte[] bytes, int spPos, int length) {
			// Reads length bytes. A failure leaves the remaining bytes as they were.
			try {
				InputStream inx = Connector.openInputStream("scratchpad:///0;pos="+spPos+",length="+length);
				for(int i=0;i<length;i++) bytes[i] = (byte)inx.read();
				inx.close();
				inx = null;
			} catch(Exception e3) {
				
			}
		}
		
		/**
		 * Reads a big-endian int. Any failure returns 0, which init treats as "no data" for the
		 * marker address.
		 */
		private int getIntSp(int spPos) {
			int value = 0;
			try {
				DataInputStream inx = Connector.openDataInputStream("scratchpad:///0;pos="+spPos+",length=4");
				value = inx.readInt();
				inx.close();
				inx = null;
			} catch(Exception e2) {
				
			}
			return(value);
		}

		/**
		 * On failure, entries not yet read keep their previous values, which are 0 for a new
		 * array.
		 */
		private void getArrayIntSp(int[] values, int spPos, int count) {
			try {
				DataInputStream inx = Connector.openDataInputStream("scratchpad:///0;pos="+spPos+",length="+4*count);
				for(int i=0;i<count;i++) {
					values[i] = inx.readInt();
				}
				inx.close();
				inx = null;
			} catch(Exception e2) {
				
			}
		}
		
		/**
		 * Write errors are ignored, so a failed save leaves the old value without notice.
		 */
		private void setIntSp(int spPos, int value) {
			try {
				DataOutputStream outx = Connector.openDataOutputStream("scratchpad:///0;pos="+spPos+",length=4");
				outx.writeInt(value);
				outx.close();
				outx = null;
			} catch(Exception e2) {
				
			}
		}

		
		
		
		/********************************************************
		 * 通信
		 */

		private void dummyConnect() {
			// Opens and closes an HTTP connection without reading from it. Errors are ignored.
			HttpConnection conn = null;
			try {
				String url = "http://imode.gamesite.example/?uid=NULLGWDOCOMO";
				conn = (HttpConnection) Connector.open(url, Connector.READ, true);
				conn.close();
			} catch (Exception e) {
			}
			try { conn.close(); } catch (Exception e) {}
		}
		
		/**
		 * Returns true only when the first response byte is '1'. Any failure, including no
		 * network, returns false, and init then calls abort.
		 */
		private boolean playCheck() {
			HttpConnection conn = null;
			InputStream is = null;
			boolean result = false;
			try {
				String url = "http://imode.gamesite.example/chk/?uid=NULLGWDOCOMO";
				conn = (HttpConnection) Connector.open(url, Connector.READ, true);
				conn.setRequestMethod("GET");
				conn.connect();
				is = conn.openInputStream();
				int rc = is.read();
				if(rc == '1') {
					result = true;
				}
				is.close();
				conn.close();
			} catch (Exception e) {
			}
			try { is.close(); } catch (Exception e) {}
			try { conn.close(); } catch (Exception e) {}
			return result;
		}
		
		
		
		/**
		 * Sends two values derived from the score in the query string and succeeds when the first
		 * response byte is '1'. sendHsStatus is 1 while sending, 2 on success, -2 for another
		 * reply and -1 after an exception.
		 */
		private boolean sendHiscore(int hiScore) {
			HttpConnection conn = null;
			InputStream is = null;
			boolean result = false;
			int gameNo = 23;
			
			sendHsStatus = 1;
			
			try {
				String url = "http://imode.gamesite.example/sc/?uid=NULLGWDOCOMO&gno="+gameNo+"&hc1="+((hiScore+8378)^0x49ff)+"&hc2="+((hiScore+2094)^0x29de);
				conn = (HttpConnection) Connector.open(url, Connector.READ, true);
			
				conn.setRequestMethod("GET");
				conn.connect();
				is = conn.openInputStream();
				int rc = is.read();
				if(rc == '1') {
					sendHsStatus = 2;
					result = true;
				} else {
					sendHsStatus = -2;
				}
			
				is.close();
				conn.close();
				conn = null;
				
			} catch (Exception e) {
				sendHsStatus = -1;
			}
		
			// conn is set to null after a normal close, so these closes run only after an
			// exception.
			if(conn != null) {
				try { is.close(); } catch (Exception e) {}
				try { conn.close(); } catch (Exception e) {}
			}
			return result;
		}
		
		/**
		 * Copies the response byte by byte to the scratchpad at spPos. Returns the byte count, or
		 * -1 on any error, even after partial writes.
		 */
		private int dl2sp(String fileName, int spPos) {
			HttpConnection conn = null;
			InputStream is = null;
			OutputStream os = null;
			
			int total = 0;
			try {
				String url = urlBase + fileName;
				conn = (HttpConnection) Connector.open(url, Connector.READ, true);
				conn.setRequestMethod("GET");
				conn.connect();
				is = conn.openInputStream();

				// The output URL gives only a start position, so the response is written from
				// spPos onward, one byte per call.
				os = Connector.openOutputStream("scratchpad:///0;pos="+spPos);
				int b;
				while (-1 != (b = is.read())) {
					os.write(b);
					total++;
				}
				os.close();
				os = null;
				is.close();
				is = null;
				conn.close();
				
			} catch (Exception e) {
				total = -1;
			}
			try { os.close(); } catch (Exception e) {}
			try { is.close(); } catch (Exception e) {}
			try { conn.close(); } catch (Exception e) {}
			return(total);
		}
		
		/**
		 * Builds image n from its table address. The length runs to dataAddr[198] but is capped at
		 * 12288 bytes. Example: an image at offset 1000 with the data end at 60000 is read with
		 * length 12288. Failure returns null.
		 */
		private Image createImgSp(int n) {
			Image image = null;
			try {
                System.gc(); /* イメージ生成時は明示的にGC 実行 */
                              
                MediaImage mimage =                
                    MediaManager.getImage("scratchpad:///0" 
                    + ";pos="+dataAddr[n]+",length="+Math.min(12288, (dataAddr[198]-dataAddr[n])) );                     
                mimage.use();                                                  
                image = mimage.getImage();
            }catch( Exception e ){}			
			return(image);
		}
		
		/**
		 * Same as createImgSp with a 10240-byte cap. Failure returns null.
		 */
		private MediaSound createSndSp(int n) {
			MediaSound sound = null;
			try {
				sound = MediaManager.getSound("scratchpad:///0"
					+ ";pos="+dataAddr[n]+",length="+ Math.min(10240, (dataAddr[198]-dataAddr[n])) );			
			sound.use();
			} catch( Exception e ) {
				sound = null;
			}
			return(sound);
		}
		
		/**
		 * Stops the current music and, with sound on, starts sounds[num]. playing and playLoop are
		 * set under the lock that mediaAction also takes, so the end-of-play handling sees the new
		 * values. A failure resets them to -1, letting gameManager try the music again on the next
		 * frame.
		 */
		private void sndPlay(int num, boolean loop) {
			synchronized (audioPresenter) {
				try {
					if(playing >= 0) {
						audioPresenter.stop();
					}
					if(soundOn) {
						audioPresenter.setSound(sounds[num]);
						playLoop = loop;
						playing = num;
						audioPresenter.play();
					}
				} catch(Exception e2) {
					playing = -1;
					playLoop = false;
				}
			}
		}
		/**
		 * Returns at once when no second presenter was created. It locks on audioPresenter, the
		 * same monitor as the music calls and mediaAction.
		 */
		private void sndPlaySE(int num) {
			if(audioPresenterSE == null) return;
			
			synchronized (audioPresenter) {
				try {
					if(playingSE >= 0) {
						audioPresenterSE.stop();
					}
					if(soundOn) {
						audioPresenterSE.setSound(sounds[num]);
						playingSE = num;
						audioPresenterSE.play();
					}
				} catch(Exception e2) {
					playingSE = -1;
				}
			}
		}
		
		
		
		/**
		 * Stops both presenters and marks nothing as playing. playLoop false keeps mediaAction
		 * from restarting the music.
		 */
		private void sndStop() {
			synchronized (audioPresenter) {
				try {
					if(playing >= 0) {
						audioPresenter.stop();
					}
					if(audioPresenterSE != null && playingSE >= 0) {
						audioPresenterSE.stop();
					}
				} catch(Exception e) {
				}
				playLoop = false;
				playing = -1;
				playingSE = -1;
			}
		}
		
	    /**
	     * On type 3, looping music restarts. A non-looping sound sets playing or playingSE to -1,
	     * which lets gameManager restart the stage music on the next frame.
	     */
	    public void mediaAction(MediaPresenter provider, int type, int result) {
	        switch (type) {
	            /* 再生終了 */
	            case 3:
	        		synchronized (audioPresenter) {
		            	if(provider == audioPresenter) {
		            		if(playLoop) {
			            		audioPresenter.play();
			            	} else {
			            		playing = -1;
			            	}
		            	} else {
		            		playingSE = -1;
		            	}
	        		}
	                break;
	            default:
	                break;
	        }
	   	}
		
		/********************************************************************
		 * キー状態の更新
		 ********************************************************************/
		private synchronized void renewKeyState() {
			// Runs under the same lock as processEvent. The held state is copied, while the press
			// and release buffers are taken and cleared, so each press is seen for exactly one
			// frame.
			keyDownPrev = keyDownBuf;
			keyPressedPrev = keyPressedBuf;
			keyReleasedPrev = keyReleasedBuf;
			keyPressedBuf = 0;
			keyReleasedBuf = 0;
			keyDownLast = keyDown;
			
			keyDown = 0;
			// Folds the raw key mask into the eight logical bits; several raw bits may map to one
			// logical key.
			if((keyDownPrev & 0x18040248) != 0) keyDown |= KR;
			if((keyDownPrev & 0x24010092) != 0) keyDown |= KL;
			if((keyDownPrev & 0x30080380) != 0) keyDown |= KD; 
			if((keyDownPrev & 0xc02000e) != 0) keyDown |= KU;
			if((keyDownPrev & 0x100020) != 0) keyDown |= K5;
			if((keyDownPrev & 0x800) != 0) keyDown |= KS;
			if((keyDownPrev & 0x1) != 0) keyDown |= K0;
			if((keyDownPrev & 0x400) != 0) keyDown |= KA;

			keyPressed = 0;		

			if((keyPressedPrev & 0x18040248) != 0) keyPressed |= KR;
			if((keyPressedPrev & 0x24010092) != 0) keyPressed |= KL;
			if((keyPressedPrev & 0x30080380) != 0) keyPressed |= KD; 
			if((keyPressedPrev & 0xc02000e) != 0) keyPressed |= KU;
			if((keyPressedPrev & 0x100020) != 0) keyPressed |= K5;
			if((keyPressedPrev & 0x800) != 0) keyPressed |= KS;
			if((keyPressedPrev & 0x1) != 0) keyPressed |= K0;
			if((keyPressedPrev & 0x400) != 0) keyPressed |= KA;

			keyReleased = 0;		

			if((keyReleasedPrev & 0x18040248) != 0) keyReleased |= KR;
			if((keyReleasedPrev & 0x24010092) != 0) keyReleased |= KL;
			if((keyReleasedPrev & 0x30080380) != 0) keyReleased |= KD; 
			if((keyReleasedPrev & 0xc02000e) != 0) keyReleased |= KU;
			if((keyReleasedPrev & 0x100020) != 0) keyReleased |= K5;
			if((keyReleasedPrev & 0x800) != 0) keyReleased |= KS;
			if((keyReleasedPrev & 0x1) != 0) keyReleased |= K0;
			if((keyReleasedPrev & 0x400) != 0) keyReleased |= KA;
		}	
		
		/**
		 * Type 0 sets bit 1<<param in both the held and pressed buffers. Type 1 clears it from
		 * held and marks it released.
		 */
		public synchronized void processEvent(int type, int param) {
				switch (type){
				case 0:		// キー押下
					keyDownBuf |= 1<<param;
					keyPressedBuf |= 1<<param;
					break;
				case 1:		// キー解放
					keyDownBuf &= ~(1<<param);
					keyReleasedBuf |= 1<<param;
					break;
				}

		}		
		
		/*****************************************************
		 * 強制終了
		 ****************************************************/
		private void abort(String errMsg) {
			
			// Shows the message in a dialog and then calls terminate.
			final Dialog dialog = new Dialog(1, "");
  			
			dialog.setText(errMsg);
			dialog.show();
			
			app.terminate();
		}
		
	}
	
}
