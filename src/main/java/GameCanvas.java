/*
 * Runs a quiz-driven adventure game on one full-screen canvas whose integer field state decides
 * both what paint draws and how handleKey reacts. A single game thread loops through updateGame, a
 * sleep, a repaint it waits for, and then at most one queued key, so every state change happens on
 * that thread in a fixed order. Most screen changes go through showTextAndReturn or startFade,
 * which animate a text box opening or closing and then switch to nextState. Walking moves the
 * player over midlet.map with a follower replaying queued moves, and tile checks start dialogs,
 * map changes, school quizzes and battles. Quizzes, battles and duels draw questions from UTF-16
 * text resources through pickRandomText, and progress lives in the record store "save", with
 * settings in record 1 and the game in record 2.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One object holds the whole game: it is the canvas that paints, the Runnable whose thread ticks,
 * and the owner of all game, quiz, battle and duel state. Every method below reads and writes the
 * same fields, and the only locking is the pending-key handoff between keyPressed and run.
 */
public class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Set once the closing dialog of the 3000-HP battle is queued; updateGame then switches the
   * walking state to STATE_ENDING.
   */
  boolean finished = false;

  /**
   * The splash states are consecutive, so updateGame can move on with state++. SPLASH_4 is the
   * highest of them, and paint treats any state above it as a game state when it sets the frame
   * sleep.
   */
  static final int SPLASH_1 = 100001;
  static final int SPLASH_2 = 100002;
  static final int SPLASH_3 = 100003;
  static final int SPLASH_4 = 100004;

  /**
   * Splash images. titleImage is shown in SPLASH_1, pauseImage in SPLASH_2, and logoImage with
   * textImage in SPLASH_3. Paint drops the first three references there once they are drawn, and
   * the pause screen reloads the logo when it needs it.
   */
  Image titleImage;
  Image pauseImage;
  Image logoImage;
  /**
   * Counts game ticks. In the splash states ten ticks move on to the next screen; in the menu-like
   * states every 60th tick restarts the background scroll.
   */
  int stateTimer;
  Image textImage;

  /**
   * State codes are compared for equality, apart from paint's state > SPLASH_4 test. A new code
   * must therefore differ from every other one and lie above SPLASH_4. The *_OPEN, box and paused
   * codes further down follow the same rule.
   */
  static final int STATE_MAIN_MENU = 200000;
  static final int STATE_200001 = 200001;
  static final int STATE_200002 = 200002;
  static final int STATE_200003 = 200003;
  static final int STATE_200004 = 200004;
  static final int STATE_200005 = 200005;
  static final int STATE_200006 = 200006;
  static final int STATE_200007 = 200007;
  static final int STATE_200008 = 200008;
  static final int STATE_200009 = 200009;
  static final int STATE_200010 = 200010;
  static final int STATE_HELP = 200011;
  static final int STATE_ABOUT = 200012;
  static final int STATE_EXIT = 200013;
  static final int STATE_CONFIRM_MENU = 200014;
  static final int STATE_WALKING = 300001;
  static final int STATE_BATTLE_INTRO = 300002;
  static final int STATE_DUEL_INTRO = 300003;
  static final int STATE_ENDING = 300004;
  static final int STATE_310001 = 310001;
  static final int STATE_310002 = 310002;
  static final int STATE_PAUSE_MENU = 310003;
  static final int STATE_310004 = 310004;
  static final int STATE_ENTRANCE_INTRO = 310005;
  static final int STATE_QUIZ = 310006;
  static final int STATE_310007 = 310007;
  static final int STATE_QUIZ_CORRECT = 310008;
  static final int STATE_QUIZ_WRONG = 310009;
  static final int STATE_LEVEL_TOO_HIGH = 310010;
  static final int STATE_NOTICE = 310011;
  static final int STATE_BLOCKED_MANOR = 310012;
  static final int STATE_BLOCKED_ROAD = 310013;
  static final int STATE_BLOCKED = 310014;
  static final int STATE_CAVE_MENU = 3100131;
  static final int STATE_310015 = 310015;
  static final int STATE_STATUS = 310016;
  static final int STATE_STATUS_OPEN = 310017;
  static final int STATE_SAVED = 310018;
  static final int STATE_SAVED_OPEN = 310019;

  /**
   * Stays true until the first school quiz ends off map 0. That result sets level straight from
   * the number of correct answers instead of adding one.
   */
  boolean firstQuiz = true;

  static final int STATE_320001 = 320001;
  static final int STATE_320002 = 320002;
  static final int STATE_320003 = 320003;
  static final int STATE_320004 = 320004;
  static final int STATE_320005 = 320005;
  static final int STATE_BATTLE = 320006;
  static final int STATE_PLAYER_ATTACK = 320007;
  static final int STATE_ENEMY_ATTACK = 320008;
  static final int STATE_ESCAPE_MENU = 320009;
  static final int STATE_BATTLE_WON = 320010;
  static final int STATE_BATTLE_LOST = 320012;
  static final int STATE_ESCAPE_FAILED = 320013;
  static final int STATE_QUIZ_GRADE = 3290014;
  static final int STATE_DUEL = 330001;
  static final int STATE_330002 = 330002;
  static final int STATE_DUEL_MENU = 330003;
  static final int STATE_330004 = 330004;
  static final int STATE_DUEL_LEFT_CORRECT = 330005;
  static final int STATE_DUEL_LEFT_WRONG = 330006;
  static final int STATE_DUEL_RIGHT_CORRECT = 330007;
  static final int STATE_DUEL_RIGHT_WRONG = 330008;
  static final int STATE_DUEL_RULES = 330009;

  /**
   * The sound switch as it was when the canvas was hidden. Leaving STATE_PAUSED writes it back to
   * midlet.soundOn.
   */
  boolean soundBeforePause = true;
  /**
   * Entered from hideNotify. Paint then draws only the pause screen, and handleKey waits for FIRE
   * or the select soft key.
   */
  static final int STATE_PAUSED = 123412125;
  /**
   * State to restore when leaving STATE_PAUSED. hideNotify writes it only when the game is not
   * already paused, so a repeated hide keeps the real state.
   */
  int stateBeforePause = 0;

  Thread gameThread;
  Midletclass midlet;
  int state;
  /**
   * State that was current when the last text box began to open or close. Paint in
   * STATE_BOX_CLOSING reads it to pick the background behind the shrinking box.
   */
  int savedState = -10;
  int screenWidth;
  int screenHeight;
  /**
   * Top-left corner of the visible part of the map, in map pixels. Paint and setPosition recompute
   * it from the player position.
   */
  int cameraX;
  int cameraY;
  /**
   * Scroll position of the laid-out text. 0 shows the first line and -n puts line n at the top;
   * the value stays between -scrollRange and 0.
   */
  int lineOffset;
  /**
   * Number of lines the text can scroll, set by layoutText. Zero or less means everything fits,
   * and scrollUp then refuses to move.
   */
  int scrollRange;
  Image upDownImage;
  /**
   * True while a key is down. In STATE_WALKING, run keeps handling the pending key while this is
   * true, which gives continuous walking; drawPlayer animates the walk only then.
   */
  boolean keyHeld;
  /**
   * Key code handed from keyPressed to the game thread. -1000000 means no key is waiting.
   */
  int pendingKey = -1000000;
  /**
   * Result of mapKey for the key being handled. handleDigit reads this field, not its own
   * argument, for scrolling and the select soft key.
   */
  int action;
  /**
   * Stage of the text box animation, shared by opening and closing. STATE_BOX_OPENING counts it up
   * to 7 and STATE_BOX_CLOSING counts it back down to 0, so an opening that starts at 7 shows the
   * full box at once.
   */
  static int transitionFrame = 0;
  /**
   * Flipped on every drawTextBox call. The scroll arrows are drawn only on calls that leave it
   * false, which makes them blink.
   */
  static boolean blinkFlag = true;
  static boolean spareFlag = false;
  /**
   * Rectangle of the current text box, written by layoutText, showTextAndReturn and showDialog.
   * Paint uses it for the panel, the box animation and the dialog box.
   */
  int textX;
  int textY;
  int textW;
  int textH;

  /**
   * STATE_BOX_OPENING grows a text box and then switches to nextState. STATE_BOX_CLOSING shrinks
   * it and then switches, except that the duel intro goes through startTransition.
   */
  static final int STATE_BOX_CLOSING = 8000001;
  static final int STATE_BOX_OPENING = 8000002;
  /**
   * Target of the running box animation, set by showTextAndReturn or startFade and read by paint
   * when the animation ends.
   */
  int nextState;
  /**
   * Text given to the last showTextAndReturn call. Several paint branches pass it to drawLabel,
   * and the duel keeps the current question in it.
   */
  String message = " ";
  /**
   * Transient states. updateGame sees each one on the next tick and replaces it with a
   * showTextAndReturn call that opens the matching screen.
   */
  static final int STATE_HELP_OPEN = 8000003;
  static final int STATE_ABOUT_OPEN = 8000004;
  static final int STATE_MAIN_MENU_OPEN = 8000005;
  static final int STATE_DUEL_MENU_OPEN = 8000006;
  static final int STATE_DUEL_RESUME = 8000007;
  static final int STATE_DUEL_RESULT_OPEN = 8000008;
  static final int STATE_PAUSE_MENU_OPEN = 8000009;
  static final int STATE_8000010 = 8000010;
  static final int STATE_QUIZ_RESULT = 800000011;
  static final int STATE_81000001 = 81000001;
  static final int STATE_81000002 = 81000002;
  /**
   * State to go back to after a duel answer animation, or after the growing-square transition
   * started by startTransition.
   */
  int returnState;

  /**
   * One MenuPanel serves the main, pause and duel menus. Its itemEnabled flags double as context:
   * the help, about and back handlers take item 1 enabled to mean the main menu, item 3 enabled to
   * mean the pause menu, and neither to mean the duel menu.
   */
  MenuPanel menu;
  /**
   * Item positions are the case numbers of the select switch in handleKey and the indices that the
   * set*Menu methods enable.
   */
  String[] mainMenuItems = { "\u8fd4\u56de\u6e38\u620f", "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u5b58\u50a8\u8fdb\u5ea6", "\u56de\u4e3b\u83dc\u5355", "\u53cc\u4eba\u6e38\u620f", "\u58f0\u97f3->\u5f00", "\u58f0\u97f3->\u5173", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f", "\u4eba\u7269\u72b6\u6001" };
  /**
   * Offset of the scrolling menu background. updateGame adds 2 per tick and zeroes it every 60
   * ticks.
   */
  int animOffsetX;
  int animOffsetY;
  /**
   * Current map index passed to midlet.map. The story maps run from 0 to 7. On the menu screens
   * the background uses 1 + mapId % 4 instead, while updateGame cycles mapId through 0 to 6.
   */
  int mapId = 7;
  /**
   * Shown in a battle after the select soft key. handleKey reads its indices as 0 resume, 1 try to
   * escape and 2 go to the main menu.
   */
  MenuPanel escapeMenu;
  String[] escapeItems = { "\u8fd4\u56de\u6e38\u620f", "\u9003        \u8dd1", "\u56de\u4e3b\u83dc\u5355" };
  /**
   * Shown in a school quiz after the select soft key. Index 0 returns to the quiz and index 1
   * leaves it.
   */
  MenuPanel confirmMenu;
  String[] confirmItems = { "\u8fd4       \u56de", "\u79bb        \u5f00" };
  /**
   * Answer menu of the poem riddle. handleKey treats selected index 2 as the right answer and
   * every other index as wrong.
   */
  MenuPanel caveMenu;
  String[] caveItems = { "\u9ed1\u98ce\u6d1e", "\u9ad8\u8001\u5e84\u540e\u5c71\u5c71\u6d1e", "\u798f\u9675\u5c71\u4e91\u6808\u6d1e", "\u9ad8\u8001\u5e84\u4e2d" };

  /**
   * Closed and set to null in hideNotify. handleKey creates a new one when the game leaves the
   * pause screen.
   */
  SoundPlayer soundPlayer;

  /**
   * Platform drawn under the battle and duel figures by drawGround, and slid in by
   * drawBattleIntro.
   */
  Image platformImage;
  /**
   * Source for nextRandom, which every question pick, damage roll and escape chance goes through.
   */
  Random random;
  /**
   * Positions of questions already asked, two chars per position (see isQuestionUsed). It is
   * replaced by an empty buffer every 80 picks, when a new question bank is loaded, and when a
   * scan finds no unused question.
   */
  StringBuffer textBuffer;
  Image pigImage;

  /**
   * Pig sprite-sheet frames, four ints each: x, y, width and height inside pigImage. The 48 ints
   * make frames 0 to 11, which drawCharacter selects by index.
   */
  static final int[] pigFrames = { 
    184, 0, 19, 6, 184, 6, 6, 19, 190, 6, 
    19, 6, 209, 0, 6, 19, 0, 0, 23, 25, 
    23, 0, 23, 25, 46, 0, 23, 25, 69, 0, 
    23, 25, 92, 0, 23, 25, 115, 0, 23, 25, 
    138, 0, 23, 25, 161, 0, 23, 25 };

  Image rabbitImage;

  /**
   * Rabbit sprite-sheet frames in the same x, y, width, height layout: 40 ints, frames 0 to 9.
   */
  static final int[] rabbitFrames = { 
    0, 0, 23, 26, 156, 0, 21, 22, 46, 0, 
    21, 26, 114, 0, 21, 23, 23, 0, 23, 26, 
    177, 0, 21, 22, 67, 0, 21, 26, 135, 0, 
    21, 23, 88, 0, 26, 21, 198, 0, 20, 15 };

  /**
   * Questions picked since the used-question list was last cleared. pickRandomText clears the list
   * when this reaches 80.
   */
  int randomCounter = 0;
  /**
   * Wall-clock stamps taken around the drawing steps of STATE_WALKING in paint.
   */
  long stampA;
  long stampB;
  long stampC;
  long stampD;
  /**
   * True while the growing-square transition plays at the end of paint. Any key cuts it short in
   * handleKey.
   */
  boolean transitionActive = false;
  boolean fadeDone = true;
  /**
   * General animation counter shared by many states. A state usually resets it to 0 on entry and
   * counts it up by one per painted frame.
   */
  int frame = 0;
  /**
   * Screen x of the pig in battles and duels; npcX is the screen x of the rabbit there. In a duel
   * both move together, and npcX decides the winner in checkRaceResult.
   */
  int itemX;
  int npcX;
  /**
   * While true, the duel and duel-rule text scroll by themselves. Pressing up or down turns this
   * off until an answer or the start key turns it back on.
   */
  boolean autoAdvance = true;
  /**
   * Ticks between automatic scroll steps: every 10 ticks in STATE_DUEL and every 20 in
   * STATE_DUEL_RULES.
   */
  int frameDelay = 10;
  /**
   * While above zero, paint shows the map-name banner and counts it down. Map changes set it to
   * 20, and -20 is the idle value.
   */
  int bannerTimer = -20;
  /**
   * Ticks spent in STATE_WALKING. Every 200th tick on maps 0, 1 and 6 starts a random battle.
   */
  long tickCount = 0L;
  /**
   * Sleep for the next loop turn. Paint sets it from the time the frame took, and run never sleeps
   * less than 60 ms.
   */
  int sleepMs = 50;
  /**
   * Set while the canvas is hidden. run then skips the whole tick and sleeps in 3 s steps.
   */
  boolean paused = false;
  /**
   * Result screens of the duel, chosen in updateGame from where the rabbit ended up.
   */
  final int STATE_PIG_WON = 12300001;
  final int STATE_RABBIT_WON = 12300002;
  /**
   * Duel question text saved when the duel menu opens. It is written back into message when the
   * menu returns to the duel.
   */
  String savedMessage;

  /**
   * Codes that mapKey returns for the select and back soft keys. They lie far above the Canvas
   * game-action constants, so they never equal a game action.
   */
  static final int KEY_SELECT = 900001;
  static final int KEY_BACK = 900002;
  boolean introPending = true;
  /**
   * Question bank loaded by loadText. pickRandomText parses questions out of it and loads the
   * chapter bank when it is null.
   */
  String scriptText;
  /**
   * Question built by pickRandomText: the question text, then each option on its own line numbered
   * from 1, with "!*" as the line break.
   */
  String currentText;
  /**
   * Number of the right option, counted from 1, as returned by pickRandomText.
   */
  int answerIndex;
  /**
   * Highest option number of the current question. Number keys above it are ignored rather than
   * counted as a wrong answer.
   */
  int optionCount = 2;
  /**
   * Lines from the last layoutText call. drawTextBox draws them, and paint draws the first one
   * directly for one-line messages.
   */
  String[] lines;
  int spare3;

  /**
   * Sheet for the small effect drawn in 16x16 clips after quiz and duel answers. The offset of the
   * sheet inside the clip picks the frame.
   */
  Image wokImage;
  /**
   * Screen width / 10, which is 17 for the fixed 176 px width. Duel positions are multiples of it,
   * so the pig starts at 17 * 5 - 20 = 65 and the rabbit at 176 - 85 = 91.
   */
  int unit;
  /**
   * Length of the shove phases in drawDuelIntro; each phase takes stepCount / 2 = 3 steps.
   */
  int stepCount = 6;
  /**
   * Frames of the growing-square transition. The square gains 16 px per frame, so after 16 frames
   * it is 256 px wide, more than the 176x208 screen.
   */
  int fadeSteps = 16;

  /**
   * "!*" splits lines for layoutText. In STATE_HELP the text scrolls four lines per up or down
   * key.
   */
  String helpText = "=====\u64cd\u4f5c\u8bf4\u660e====!*\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\uff0c\u6570\u5b575\u952e\u5de6\u8f6f\u952e\u6216\u62d4\u53f7\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\u65b9\u5411\u952e\u6216\u6570\u5b572\u30014\u30016\u30018\u63a7\u5236\u65b9\u5411\u3002\u62d4\u53f7\u952e\u4e0e\u6570\u5b575\u952e\u5f39\u51fa\u5bf9\u8bdd\uff0c\u4e0a\u4e0b\u952e\u7ffb\u9875\u3002\u6218\u6597\u4e2d\u6309\u76f8\u5e94\u7684\u6570\u5b57\u952e\u9009\u62e9\u7b54\u6848\u3002\u53cc\u4eba\u5bf9\u6218\u65f6\u5de6\u8fb9\u73a9\u5bb61\u30014\u30017\u3001\uff0a\u952e\uff0c\u9009\u62e9\u7b2c\u4e00\u4e8c\u4e09\u56db\u9879\uff0c\u53f3\u8fb9\u73a9\u5bb63\u30016\u30019\u3001#\u9009\u62e9\u7b2c\u4e00\u4e8c\u4e09\u56db\u9879\u3002\u628a\u5bf9\u65b9\u6253\u51fa\u64c2\u53f0\u5373\u83b7\u5f97\u80dc\u5229\u3002!*=====\u6e38\u620f\u4ecb\u7ecd====!*RPG\u52a0\u89e3\u9898\u7c7b\u6e38\u620f\uff0c\u5c0f\u732a\u8587\u8587\u548c\u7389\u5154\u540e\u4ee3\u6ce2\u6ce2\u4e3a\u4e86\u5bfb\u627e\u732a\u516b\u6212\u5f53\u5e74\u7559\u4e0b\u7684\u6cd5\u672f\u79d8\u7c4d\uff0c\u8e0f\u4e0a\u4e86\u4ed6\u4eec\u7684\u5192\u9669\u5386\u7a0b\u3002\u8d76\u5feb\u6765\u6e38\u620f\u5427\uff01!*=====\u767e\u5b9d\u7bb1=====!* !*\u66f4\u591a\u7cbe\u5f69\u8bf7\u8bbf\u95ee!*http://www.publisher.example!*!*=====\u5ba2\u6237\u670d\u52a1====!*\u793a\u4f8b\u53d1\u884c\u5546!*\u7535\u8bdd\uff1a000-00000000!*\u7535\u5b50\u90ae\u4ef6\uff1asupport@publisher.example!*=====\u5e2e\u52a9\u7ed3\u675f====!*";

  /**
   * Help and about box, set at the end of the constructor: x 7, y 7, width 176 - 14 = 162 and
   * height 208 - 18 - 16 = 174.
   */
  int boxX;
  int boxY;
  int boxW;
  int boxH;

  String aboutText = "西游外传!*版本1.0!*!*=====发行商=====!*示例发行商!*更多精彩请访问!*http://www.publisher.example!*=====制作商====!*示例制作商!*www.studio.example!*=====关于结束====!*";

  /**
   * Follower position in map pixels. setPosition puts it 5 px right of and 3 px above the player,
   * and drawPlayer moves it by replaying moveQueue.
   */
  public int followX = 53;
  public int followY = 80;
  /**
   * Direction of the follower's last step, as a DIR_ value. drawPlayer draws it with pose
   * followDir * 2 + followFrame.
   */
  public int followDir;
  /**
   * Moves waiting for the follower, oldest first, filled by pushMove and drained by popMove. It
   * has 20 slots, of which queueLength are in use.
   */
  int[] moveQueue;
  int spareInt = 0;
  int spare1 = 7;
  int spare2 = 10;
  public int markerX = -100;
  public int markerY = -100;
  int spare4;
  int spare5;
  int spare6;
  int spare7;

  /**
   * Direction codes for facing and followDir. drawCharacter and drawNpcSprite take pose =
   * direction * 2 + step frame, so left uses poses 0 and 1, right 2 and 3, up 4 and 5, and down 6
   * and 7.
   */
  static final int DIR_UP = 2;
  static final int DIR_DOWN = 3;
  static final int DIR_LEFT = 0;
  static final int DIR_RIGHT = 1;

  /**
   * Step frame of the player, 0 or 1. drawPlayer flips it while a key is held in STATE_WALKING.
   */
  int walkFrame = 0;
  int facing;
  /**
   * Player position in map pixels. The camera follows it with a 60 px offset.
   */
  int playerX = 60;
  int playerY = 60;
  /**
   * Size of the box that the tryMove methods test against the map and that the event checks turn
   * into tile corners.
   */
  int width = 5;
  int height = 5;
  /**
   * Pixels per walking step. Every setPosition call in this class sets it to 3.
   */
  int moveStep = 5;
  /**
   * Point in front of the player that the last tryMove call probed. The event checks read it, and
   * -100 marks that no probe is pending.
   */
  public int probeX = -100;
  public int probeY = -100;
  int followFrame = 0;
  /**
   * Page of currentDialog on screen. advanceDialog moves it on and resets it to 0 after the last
   * page.
   */
  int dialogIndex;

  /**
   * Dialog scripts. Each array element is one page that showDialog and advanceDialog lay out and
   * page through in order, and "!*" inside an element breaks the line.
   */
  String[] introLines = { "\u8587\u8587:\u96be\u9053\u90a3\u4e2a\u4f20\u8bf4\u662f\u771f\u7684\uff1f\u732a\u516b\u6212\u771f\u7684\u628a\u4ed6\u7684\u6cd5\u672f\u4e66\u85cf\u5728\u4e86\u9ad8\u8001\u5e84\uff1f\u563f\u563f\u2026\u2026\u5982\u679c\u88ab\u6211\u627e\u5230\u4e86\uff0c\u4e0d\u5c31\u53ef\u4ee5\u98de\u6765\u98de\u53bb\uff0c\u60f3\u53d8\u591a\u5e05\u53d8\u591a\u5e05\u2026\u2026\u54c7\u54c8\u54c8\u54c8\u2026\u2026\u3002\u597d\uff01\u53bb\u5411\u6751\u957f\u7237\u7237\u544a\u522b\u3002" };
  String[] chiefLines = { "\u6751\u957f\uff1a\u4f60\u771f\u7684\u51b3\u5b9a\u8981\u53bb\uff1f",
      "\u8587\u8587\uff1a\u55ef\uff0c\u6211\u8981\u5b66\u4f1a\u6cd5\u672f\uff0c\u9020\u798f\u6751\u6c11\u3002",
      "\u6751\u957f\uff1a\u597d\u5b69\u5b50\uff01\u4e0d\u8fc7\u73b0\u5728\u4e16\u9053\u5f88\u4e71\uff0c\u6700\u597d\u521d\u4e2d\u6bd5\u4e1a\uff0c\u5426\u5219\u6211\u662f\u4e0d\u653e\u5fc3\u4f60\u53bb\u7684\u3002",
      "\u8587\u8587\uff1a\u55ef\u2026\u2026\u597d\u5427\uff0c\u90a3\u6211\u53bb\u5b66\u6821\u4e86\u3002" };
  String[] chiefRepeatLines = { "\u6751\u957f\uff1a\u53bb\u5b66\u6821\u4e86\u5417\uff1f\u4e00\u5b9a\u8981\u597d\u597d\u5b66\u4e60\u3002" };
  String[] currentDialog;
  String[] manorHintLines = { "\u6ce2\u6ce2\uff1a\u7b49\u4e00\u4e0b\uff0c\u6211\u4eec\u4e0d\u80fd\u76f4\u63a5\u5c31\u8bf4\u6211\u4eec\u662f\u627e\u79d8\u7c4d\u7684\uff0c\u8fd9\u6837\u5e84\u4e3b\u80af\u5b9a\u4e0d\u544a\u6211\u4eec\u3002",
      "\u8587\u8587\uff1a\u90a3\u600e\u4e48\u529e\uff1f",
      "\u6ce2\u6ce2\uff1a\u6ca1\u4e8b\uff0c\u770b\u6211\u7684\u5427\uff0c\u6211\u6765\u8bf4\u3002" };
  String[] manorVillagerLines1 = { "\u4eca\u5929\u5929\u6c14\u4e0d\u9519\u54e6\uff0c\u662f\u627e\u79d8\u7c4d\u7684\u597d\u5929\u6c14\uff01\u5b66\u6821\u5728\u5e84\u5b50\u7684\u4e1c\u5317\u89d2\uff0c\u6211\u4eec\u7684\u6e05\u98ce\u9ad8\u4e2d\u53ef\u662f\u5168\u56fd\u6709\u540d\u7684\u3002" };
  String[] manorVillagerLines2 = { "\u5e84\u4e3b\u7684\u623f\u5b50\u5c31\u662f\u8fd9\u91cc\u6700\u5927\u7684\u623f\u5b50\u3002\u6cbf\u7740\u8def\u8fc7\u53bb\u5c31\u662f\u4e86\u3002" };
  String[] manorVillagerLines3 = { "\u542c\u8bf4\u732a\u516b\u6212\u7684\u8001\u5bb6\u798f\u9675\u5c71\u5728\u5f88\u8fdc\u7684\u4e1c\u5317\u8fb9\u3002\u6700\u597d\u5148\u51fa\u4e86\u5e84\u5f80\u4e1c\u5357\u8d70\u90a3\u91cc\u6709\u4e00\u4e2a\u5b89\u9633\u9547\uff0c\u90a3\u513f\u4ea4\u901a\u5f88\u53d1\u8fbe\uff0c\u5e94\u8be5\u4f1a\u6709\u4eba\u77e5\u9053\u5177\u4f53\u7684\u65b9\u4f4d\u3002" };
  String[] masterLines = { "\u5e84\u4e3b\uff1a\u6765\u6211\u4eec\u9ad8\u8001\u5e84\u6709\u4ec0\u4e48\u4e8b\u60c5\u5417\uff1f\u8fd9\u91cc\u4e0d\u6b22\u8fce\u732a\u548c\u5154\u5b50!",
      "\u6ce2\u6ce2\uff1a\u5e84\u4e3b\u4f60\u597d\uff0c\u6211\u662f\u7389\u5154\u540e\u4ee3\u6ce2\u6ce2\u3002\u662f\u8fd9\u6837\u7684\u3002\u6211\u4eec\u89c9\u7684\u897f\u6e38\u8bb0\u7684\u6709\u4e9b\u5730\u65b9\u63cf\u8ff0\u7684\u4e0d\u592a\u5408\u7406\uff0c\u6240\u4ee5\u60f3\u91cd\u65b0\u8c03\u67e5\u4e00\u4e0b\u3002",
      "\u5e84\u4e3b\uff1a\u90a3\u4f60\u4eec\u89c9\u5f97\u54ea\u4e9b\u5730\u65b9\u4e0d\u5408\u7406\u5462\u3002",
      "\u8587\u8587\uff1a\u6bd4\u5982\u8bf4\uff1a\u732a\u516b\u6212\u521a\u5f00\u59cb\u90a3\u4e48\u5389\u5bb3\uff0c\u8ddf\u5b59\u609f\u7a7a\u6253\u4e86\u4e00\u5929\u4e00\u591c\uff0c\u540e\u9762\u600e\u4e48\u53d8\u90a3\u4e48\u83dc\u4e86\uff1f",
      "\u5e84\u4e3b\uff1a\u55ef\uff0c\u662f\u6709\u4e00\u70b9\u3002\u4f60\u4eec\u60f3\u77e5\u9053\u4ec0\u4e48\uff1f",
      "\u6ce2\u6ce2\uff1a \u516b\u6212\u88ab\u6293\u53bb\u6311\u62c5\u524d\uff0c   \u6709\u6ca1\u6709\u8bf4\u4ec0\u4e48\u8bdd\uff1f",
      "\u5e84\u4e3b\uff1a\u8bf4\u4e86\u4e00\u9996\u8bd7\uff0c\u6ca1\u60f3\u5230\u516b\u6212\u8fd8\u4f1a\u5199\u8bd7\u3002",
      "\u53bb\u5e74\u9ad8\u5e84\u5a5a\u59fb\u7ed3!*\u4e91\u6563\u82b1\u5f00\u53c8\u4e00\u5e74!*\u6808\u522b\u897f\u53bb\u6210\u6b63\u679c!*\u6d1e\u5929\u5df2\u662f\u4e5d\u9704\u5929",
      "\u8587\u8587\uff1a\u8fd9\u6837\u7684\uff0c\u597d\u7684\uff0c\u8c22\u8c22\u5e84\u4e3b\u3002\u6211\u4eec\u53bb\u5176\u5b83\u5730\u65b9\u770b\u770b\u5427\u3002" };
  String[] poemLines = { "\u53bb\u5e74\u9ad8\u5e84\u5a5a\u59fb\u7ed3!*\u4e91\u6563\u82b1\u5f00\u5df2\u4e00\u5e74!*\u6808\u522b\u897f\u53bb\u6210\u6b63\u679c!*\u6d1e\u5929\u5df2\u662f\u4e5d\u9704\u5929" };
  String[] crowdLines = { "\u6ce2\u6ce2\uff1a\u54a6\uff01\u90a3\u91cc\u597d\u591a\u4eba\uff0c\u51fa\u4ec0\u4e48\u4e8b\u4e86\u5417\uff1f\u53bb\u770b\u770b\u3002" };
  String[] passerbyLines = { "\u8def\u4eba\uff1a\u5973\u513f\u56fd\u7684\u9644\u9a6c\uff01\u597d\u723d\u554a\uff0c\u6211\u4e5f\u8981\u5b66\u533b\u3002",
      "\u8587\u8587\uff1a\u600e\u4e48\u56de\u4e8b\u554a\uff1f",
      "\u8def\u4eba\uff1a\u5973\u513f\u56fd\u53d1\u4e86\u4e00\u573a\u5927\u761f\u75ab\uff0c\u5973\u738b\u675f\u624b\u65e0\u7b56\uff0c\u53ea\u597d\u8d34\u699c\uff1a\u53ea\u8981\u80fd\u6cbb\u597d\u761f\u75ab\uff0c\u4e0d\u8bba\u8001\u5c11\u7f8e\u4e11\u4e00\u6982\u62db\u4e3a\u9644\u9a6c\u3002",
      "\u6ce2\u6ce2\uff1a\u54c8\u54c8\u3002\u3002\u592a\u597d\u4e86\uff0c\u9644\u9a6c\uff0c\u6211\u4eec\u53bb\u5f53\u5427\uff1f",
      "\u8587\u8587\uff1a\u6211\u53c8\u4e0d\u4f1a\u533b\uff0c\u600e\u4e48\u5f53\u554a\uff1f",
      "\u6ce2\u6ce2\uff1a\u5f53\u7136\u662f\u6211\u4f1a\u62c9\u3002\u3002\u3002\u4e0d\u770b\u770b\u6211\u662f\u8c01\u7684\u540e\u4ee3\u3002\u7389\u5154\uff01\u662f\u7389\u5154\u3002\u6363\u836f\u7684\u7389\u5154\uff01",
      "\u8587\u8587\uff1a\u90a3\u8c01\u5f53\u9644\u9a6c\u5462\uff1f",
      "\u6ce2\u6ce2\uff1a\u5f53\u7136\u662f\u4f60\u62c9\u3002\u3002\u3002\u6211\u8fd8\u662f\u5e0c\u671b\u627e\u4e00\u4e2a\u6e29\u67d4\u8d24\u6167\u5065\u5eb7\u7f8e\u4e3d\u7684\u6bcd\u5154\u5b50\u3002",
      "\u8587\u8587\uff1a\u54c7\u54c8\u54c8\u54c8\u2026\u2026\u597d\u7684\uff0c\u6211\u540c\u610f\u3002\u4f46\u662f\uff0c\u90a3\u6cd5\u672f\u79d8\u7c4d\u5462\uff1f\u4ec0\u4e48\u65f6\u5019\u53bb\u554a\uff1f",
      "\u6ce2\u6ce2\uff1a\u5f53\u4e86\u9644\u9a6c\u518d\u8bf4\u561b\uff0c\u79d8\u7c4d\u4ec0\u4e48\u65f6\u5019\u90fd\u80fd\u6316\u3002\u673a\u4f1a\u53ea\u6709\u4e00\u6b21\u3002" };
  String[] lateLines = { "\u53ef\u60dc\u554a\uff0c\u5973\u513f\u56fd\u7684\u761f\u75ab\u88ab\u522b\u4eba\u6cbb\u597d\u4e86\u3002" };
  String[] townLines1 = { "\u77e5\u8bc6\u624d\u662f\u529b\u91cf\uff0c\u6211\u4eec\u8fd9\u91cc\u6709\u5168\u56fd\u6700\u597d\u7684\u5927\u5b66\u3002\u5c31\u5728\u9547\u4e2d\u5fc3\u3002" };
  String[] townLines2 = { "\u542c\u8bf4\u4e91\u6808\u6d1e\u73b0\u5728\u5df2\u7ecf\u88ab\u4e00\u4f19\u5f88\u5f3a\u7684\u5f3a\u76d7\u5360\u4e86\u3002" };
  String[] townLines3 = { "\u5509\uff0c\u611f\u89c9\u73b0\u5728\u672c\u79d1\u8d8a\u6765\u8d8a\u591a\u4e86\uff0c\u771f\u60f3\u53bb\u8bfb\u7814\u7a76\u751f\u3002" };
  String[] plagueIntroLines = { "\u6ce2\u6ce2\uff1a\u6211\u4eec\u5148\u770b\u770b\u75c5\u60c5\u5427\u3002" };
  String[] girlLines1 = { "\u8d81\u8fd8\u6ca1\u6709\u60f9\u4e0a\u761f\u75ab\u8fd8\u662f\u51fa\u53bb\u907f\u907f\u5427\u3002\u5916\u6765\u4eba\u554a\uff0c\u4f60\u4eec\u8fd8\u662f\u8d76\u5feb\u8d70\u5427\u3002" };
  String[] patientLines1 = { "\u5168\u8eab\u53d1\u70ed\uff0c\u5934\u75db\uff0c\u5168\u8eab\u9178\u75db\u4e0d\u9002\u3001\u4e4f\u529b\u6709\u65f6\u8fd8\u5e72\u54b3\u3001\u5c11\u75f0\u3001\u547c\u5438\u56f0\u96be\u3002\u5509\u2026\u2026\u4e0d\u77e5\u9053\u6709\u6ca1\u6709\u6551\u4e86\u3002" };
  String[] patientLines2 = { "\u597d\u96be\u53d7\u554a\u3002" };
  String[] patientLines3 = { "\u516c\u4e3b\u53bb\u627e\u533b\u751f\u4e86\uff0c\u600e\u4e48\u8fd8\u6ca1\u56de\u6765\u3002" };
  String[] thanksLines = { "\u795e\u533b\u554a\uff0c\u8c22\u8c22\u4f60\u3002" };
  String[] queenLines = { "\u5973\u738b\uff1a\u4f60\u4eec\u4e5f\u662f\u6765\u6cbb\u761f\u75ab\u7684\uff1f",
      "\u6ce2\u6ce2\uff1a\u4f60\u4e0d\u8981\u5c0f\u770b\u6211\u4eec\uff0c\u6211\u53ef\u662f\u7389\u5154\u7684\u540e\u4ee3\u3002\u4ed6\u66f4\u5389\u5bb3\uff0c\u4e0d\u8fc7\u4e0d\u80fd\u8bf4\u3002",
      "\u5973\u738b\uff1a\u90a3\uff0c\u6211\u8ba9\u4eba\u5e26\u4f60\u53bb\u770b\u770b\u60c5\u51b5\u5427\u3002",
      "\u6ce2\u6ce2\uff1a\u4e0d\u7528\u4e86\uff0c\u6211\u4eec\u521a\u521a\u5df2\u7ecf\u770b\u8fc7\u4e86\uff0c\u53ea\u5b9e\u8fd8\u662f\u6709\u529e\u6cd5\u7684\uff0c\u4e0d\u8fc7\u2026\u2026",
      "\u5973\u738b\uff1a\u4e0d\u8fc7\u4ec0\u4e48\uff1f",
      "\u6ce2\u6ce2\uff1a\u4e0d\u8fc7\u7f3a\u4e00\u5473\u836f\u3002\u4e0d\u592a\u597d\u627e\u3002",
      "\u5973\u738b\uff1a\u4ec0\u4e48\u836f\uff1f", "\u6ce2\u6ce2\uff1a\u7530\u4e03",
      "\u5973\u738b\uff1a\u5728\u5973\u513f\u56fd\u4e1c\u5317\u89d2\u6709\u4e00\u4e2a\u5c71\u6d1e\uff0c\u91cc\u9762\u4f4f\u7740\u4e00\u4e2a\u9053\u58eb\uff0c\u6709\u5f88\u591a\u73cd\u60dc\u836f\u6750\u3002\u4ed6\u6709\u4e00\u4e2a\u89c4\u8ddd\uff0c\u53ea\u8981\u80fd\u7b54\u5bf9\u4ed6\u7684\u95ee\u9898\uff0c\u4ed6\u7684\u836f\u5c31\u4efb\u4f60\u6311\u3002",
      "\u8587\u8587\uff1a\u597d\u5427\uff0c\u6211\u4eec\u53bb\u627e\u4ed6\u3002" };
  String[] queenCuredLines = { "\u8587\u8587\uff1a\u836f\u5df2\u7ecf\u914d\u597d\u4e86\uff0c\u62ff\u53bb\u7ed9\u75c5\u4eba\u5403\u5427\u3002",
      "\u5973\u738b\uff1a\u771f\u662f\u592a\u611f\u8c22\u4f60\u4e86\u3002",
      "\u6ce2\u6ce2\uff1a\u90a3\u2026\u2026\u516c\u4e3b\u2026\u2026\u9644\u9a6c\u2026\u2026\u8fd9\u4e2a\u2026",
      "\u5973\u738b\uff1a\u597d\u7684\uff0c\u4e0d\u8fc7\u516c\u4e3b\u53bb\u4e86\u5916\u5730\u627e\u533b\u751f\u53ef\u80fd\u8fd8\u8981\u534a\u4e2a\u6708\u5de6\u53f3\u56de\u6765\uff0c\u4f60\u4eec\u5148\u5728\u8fd9\u91cc\u4f4f\u4e0b\u7b49\u4e00\u7b49\u5427\u3002\u4e0d\u8fc7\u5728\u5973\u513f\u56fd\u5a5a\u59fb\u8fd8\u662f\u6bd4\u8f83\u81ea\u7531\u7684\uff0c\u6240\u4ee5\u7b49\u516c\u4e3b\u56de\u6765\u6211\u60f3\u8ba9\u5979\u8ddf\u4f60\u4eec\u51fa\u53bb\u6e38\u5386\u4e00\u756a\u3002\u987a\u4fbf\u589e\u957f\u4e00\u4e0b\u4f60\u4eec\u7684\u611f\u60c5\u3002",
      "\u8587\u8587\uff1a\u563f\u563f\u2026\u2026\u597d\u7684\uff0c\u8c22\u8c22\u5cb3\u6bcd\u5927\u4eba\u3002\u4e0d\u8fc7\u6211\u4eec\u8fd8\u6709\u70b9\u4e8b\u60c5\uff0c\u8981\u5148\u53bb\u798f\u9675\u5c71\u4e91\u6808\u6d1e\u4e00\u6b21\u3002",
      "\u5973\u738b\uff1a\u90a3\u91cc\u554a\uff0c\u51fa\u4e86\u5973\u513f\u56fd\uff0c\u7ecf\u8fc7\u5b89\u9633\u9547\u540e\uff0c\u4e00\u76f4\u5f80\u5317\u8d70\u5c31\u5230\u4e86\u3002\u4e0d\u8fc7\u90a3\u91cc\u5f88\u5371\u9669\uff0c\u6700\u597d\u53bb\u6211\u4eec\u7684\u5b66\u6821\u6df1\u9020\u4e00\u4e0b\u3002" };

  /**
   * State that was current when showDialog opened the dialog.
   */
  int stateBeforeDialog = -10;
  final int STATE_DIALOG = 32100001;
  /**
   * Player battle stats, refilled from getHealth, getAttack and getDefense for the current level
   * before each battle.
   */
  int playerHp;
  int playerAttack;
  /**
   * Player grade, 0 to 18. It drives the battle stats, which school quizzes may be taken, and the
   * question bank on the village map.
   */
  int level;
  int playerDefense;
  int enemyType;
  /**
   * Enemy HP left in the running battle. enemyHp holds the full amount for the health bar, and its
   * value 3000 marks the final battle.
   */
  int enemyHpLeft;
  int enemyDefense;
  /**
   * Enemy attack. shouldEscape reads its value to tell the enemy tiers apart, and 205 belongs to
   * the final battle.
   */
  int enemyAttack;
  int enemyGroup;
  int spare8;
  int spare9;
  /**
   * State that was current when startBattle began the battle intro.
   */
  int stateBeforeBattle;
  /**
   * Steps of the platform slide in drawBattleIntro. Step introSteps places the figures, and the
   * step after it opens the first question.
   */
  int introSteps = 5;
  int spare10;
  Image enemyImage;
  /**
   * Screen x of the enemy in a battle, set by drawBattleIntro.
   */
  int enemyX;

  /**
   * Enemy sprite frames, x, y, width and height each: 20 ints, frames 0 to 4. Frame 0 is the body,
   * which every pose draws.
   */
  static final int[] enemyFrames = { 0, 0, 19, 26, 19, 22, 6, 4, 19, 0, 
    12, 10, 19, 10, 10, 12, 29, 10, 7, 10 };

  /**
   * Damage rolled on the first step of an attack animation. Later steps display it, and the
   * player's attack applies it a second time.
   */
  int damage;
  /**
   * Quiz rules set by startQuiz: the number of questions and the correct-answer counts for each
   * grade. Only passScore decides pass or fail in paint.
   */
  int quizTotal;
  int excellentScore;
  int goodScore;
  int passScore;
  /**
   * Questions finished in the running quiz. Paint ends the quiz when this reaches quizTotal.
   */
  int answeredCount;
  /**
   * True for the entrance quiz, which skips the grade announcement in startQuiz.
   */
  boolean entranceQuiz = true;
  int correctCount = 0;
  int enemyHp;
  /**
   * When true, the next switch into STATE_WALKING at the end of a box closing puts the player on
   * map 7 and shows introLines.
   */
  boolean showIntro = true;
  /**
   * Hysteresis for the follower. drawPlayer starts it moving once more than 15 moves are queued
   * and stops it when fewer than 8 remain.
   */
  boolean followerWaiting = true;
  int queueLength = 5;
  /**
   * Story progress flags. saveGame and loadGame handle each one at a fixed position, so a new flag
   * must be added to both at the same place.
   */
  boolean firstChiefTalk = true;
  boolean manorPending = true;
  boolean storyFlag = true;
  boolean firstMasterTalk = true;
  boolean poemQuizActive = false;
  boolean needRoad = true;
  boolean spareC = true;
  boolean needGirlState = true;
  boolean spareP = true;
  boolean caveLocked = true;
  boolean cureState = true;
  boolean herbObtained = false;
  boolean plagueActive = true;
  boolean savedMark = false;
  /**
   * Question bank chosen by updateChapter. loadChapterText loads "/" + mapTier + ".txt".
   */
  int mapTier = 2;
  /**
   * -1 matches none of the tiers that updateChapter sets (2, 3 or 4), so loadChapterText sees a
   * change and loads the bank.
   */
  int lastTier = -1;

  /**
   * Only lets run tick again. The game stays on STATE_PAUSED, with sound off, until keyPressed or
   * handleKey sees FIRE or the select soft key.
   */
  protected void showNotify(){
      paused=false;
  }
  protected void hideNotify(){
      try{
          paused=true;
          // The player is closed and dropped rather than just stopped; handleKey builds a new one
          // on resume.
          if(soundPlayer!=null){
              stopMusic();
              soundPlayer.close();
              soundPlayer = null;
          }
          // Without this guard, a second hide while paused would save STATE_PAUSED as the state to
          // return to.
          if(state!=STATE_PAUSED){
              stateBeforePause = state;
              state = STATE_PAUSED;
              soundBeforePause = midlet.soundOn;
          }
          // Forced off so nothing starts music while hidden; soundBeforePause keeps the player's
          // real choice.
          midlet.soundOn = false;
      }catch(Exception e){
      }
  }
  /**
   * A fixed size instead of the device size. screenWidth and screenHeight, and with them every
   * layout in this class, assume 176x208.
   */
  public int getWidth(){
        return 176;
    }
  public int getHeight(){
        return 208;
  }
  public void playMusic(){
      if(soundPlayer!=null)
      soundPlayer.play();
  }
  public void stopMusic(){
      if(soundPlayer!=null)
          soundPlayer.stop();
  }
  /**
   * Enables the entries whose handleKey cases start a new game (1), start a duel (5), show about
   * (9) and exit (10). Load (2) is enabled only when savedMark is set, and of the sound switches 6
   * and 7 only the one that changes the current setting. Resume (0), save (3), main menu (4) and
   * status (11) are off.
   */
  public void setMainMenu(){
      if(menu==null) return;
        menu.itemEnabled[0] = false;
        menu.itemEnabled[1] = true;
        menu.itemEnabled[2] = savedMark;
        menu.itemEnabled[3] = false;
        menu.itemEnabled[4] = false;
        menu.itemEnabled[5] = true;
        menu.itemEnabled[6] = midlet.soundOn;
        menu.itemEnabled[7] = !midlet.soundOn;
        menu.itemEnabled[9] = true;
      menu.itemEnabled[10] = true;
      menu.itemEnabled[11] = false;
  }
  /**
   * Enables resume (0), save (3), main menu (4), exit (10) and status (11), plus one sound switch.
   * Item 3 being on marks the pause context for help, about and back.
   */
  public void setPauseMenu(){
      if(menu==null) return;
        menu.itemEnabled[0] = true;
        menu.itemEnabled[1] = false;
        menu.itemEnabled[2] = false;
        menu.itemEnabled[3] = true;
        menu.itemEnabled[4] = true;
        menu.itemEnabled[5] = false;
        menu.itemEnabled[6] = midlet.soundOn;
        menu.itemEnabled[7] = !midlet.soundOn;
        menu.itemEnabled[9] = false;
      menu.itemEnabled[10] = true;
      menu.itemEnabled[11] = true;
  }
  /**
   * Enables resume (0), main menu (4), about (9) and exit (10), plus one sound switch. Items 1 and
   * 3 both off mark the duel context.
   */
  public void setDuelMenu(){
        if(menu==null) return;
        menu.itemEnabled[0] = true;
        menu.itemEnabled[1] = false;
        menu.itemEnabled[2] = false;
        menu.itemEnabled[3] = false;
        menu.itemEnabled[4] = true;
        menu.itemEnabled[5] = false;
        menu.itemEnabled[6] = midlet.soundOn;
        menu.itemEnabled[7] = !midlet.soundOn;
        menu.itemEnabled[9] = true;
      menu.itemEnabled[10] = true;
      menu.itemEnabled[11] = false;
  }

  /**
   * Adds a time term to the generator output. The cast binds before %, so the term is the time cut
   * to an int and then taken modulo 10000, between -9999 and 9999. Callers reduce the result
   * further with %.
   */
  public int nextRandom() {
    return Math.abs(random.nextInt() + (int)System.currentTimeMillis() % 10000);
  }

  /**
   * Order matters here. loadResources sets screenWidth and screenHeight, which unit and every
   * MenuPanel size read. loadSettings writes midlet.soundOn, so it must follow the assignment of
   * midlet. saveSettings then writes record 1 back, so the store has it from the first launch.
   */
  public GameCanvas(Midletclass midlet) {
    // Created before anything can call playMusic, which only checks for null.
    soundPlayer = new SoundPlayer();
    textBuffer = new StringBuffer();
    // Room for 20 queued follower moves; pushMove stops adding at 19 entries.
    moveQueue = new int[20];
    random = new Random();
    loadResources();
    // 17 for the fixed 176 px width.
    unit = (screenWidth / 10);
    this.midlet = midlet;
    // All four menus get the same placement. The main menu object is reused for the pause and duel
    // menus by switching its enable flags.
    menu = new MenuPanel(mainMenuItems,  25, screenHeight - 5, screenWidth, screenHeight);
    escapeMenu = new MenuPanel(escapeItems,25, screenHeight - 5, screenWidth, screenHeight);
    confirmMenu = new MenuPanel(confirmItems,25, screenHeight - 5, screenWidth, screenHeight);
    caveMenu = new MenuPanel(caveItems,  25, screenHeight - 5, screenWidth, screenHeight);    
    loadSettings();
    saveSettings();
    setMainMenu();
    menu.layout();
    // The loop starts right away in SPLASH_1, whose state and timer loadResources has already set.
    gameThread = new Thread(this);
    gameThread.start();
    boxX = 7;
    boxY = 7;
    boxW = screenWidth - 14 ;
    boxH = screenHeight - 18-16;

  }

  /**
   * Resets the splash sequence and loads its images. logo.png is loaded directly, not through
   * loadImage, so if it fails to load logoImage stays null instead of the MIDlet ending.
   */
  public void loadResources() {
    keyHeld = false;
    state = SPLASH_1;
    stateTimer = 0;

    titleImage = loadImage("/ydmw.png");
    pauseImage = loadImage("/bbx.png");
    try{
        logoImage = Image.createImage("/logo.png");
    }catch(Exception e){
    }
 
    textImage = loadImage("/text.png");

    // getWidth and getHeight are overridden, so these are always 176 and 208.
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  /**
   * Per-tick logic; run calls it once per loop turn, before the repaint. It advances splash
   * screens, triggers random battles, scrolls duel text, animates menu backgrounds and turns each
   * *_OPEN state into the text box it names. Any exception is swallowed, so a failing step only
   * loses that tick.
   */
  public void updateGame() {
    try {
      // Each splash screen lasts 10 ticks. Paint sets the sleep to 100 ms in these states, so each
      // screen shows for about one second.
      if ((state == SPLASH_1) || (state == SPLASH_2) || (state == SPLASH_3) || (state == SPLASH_4)) {
        stateTimer++;
        if (stateTimer < 10) {
          return;
        }
        if (state == SPLASH_1) {
          state++;
          stateTimer = 0;

        }
        else if (state == SPLASH_2)
        {
          state++;
          stateTimer = 0;
        }
        else if (state == SPLASH_3)
        {
          // Undoing the increment holds SPLASH_3 until handleKey sees FIRE or the select soft key
          // and moves to SPLASH_4.
          stateTimer--;
        }
        else
        {
          // Game sprites are loaded only once, when the splash sequence ends.
          loadImages();
          state = STATE_MAIN_MENU;
          menu.layout();
          // Opens the main menu through the text box animation with no text; paint draws the menu
          // itself.
          showTextAndReturn("", menu.boxX,  menu.boxY, menu.boxWidth, menu.boxHeight, state);
          stateTimer = 0; }
      }
      else if (state == STATE_WALKING) {
        tickCount += 1L;
        // random encounter in the wild areas
        if((tickCount%200==0) &&(mapId ==1 ||  mapId ==0 ||mapId ==6) ){
          // The question bank and the enemy stats both depend on the current map and the player's
          // position, and the player's stats are refilled before startBattle enters the intro.
          loadChapterText();
          setEnemyStats();
          playerHp = getHealth(level);
          playerAttack = getAttack(level);
          playerDefense = getDefense(level);
          startBattle(1, enemyHpLeft, enemyDefense, enemyAttack, 1, 0);
        }

        if(finished){
            state = STATE_ENDING;
        }
      }
      else if (state != STATE_DUEL_INTRO)
      {
        if (state == STATE_DUEL) {
          // Auto-scrolls one line every frameDelay ticks. frame is wrapped long before it could
          // overflow.
          if (autoAdvance) {
            frame += 1;
            if (frame % frameDelay == 0) {
              scrollUp();
            }
            if (frame == 10000000) {
              frame = 0;
            }
          }
        }
        else if (state == STATE_DUEL_RULES) {
          if (autoAdvance) {
            frame += 1;
            if (frame % (frameDelay * 2) == 0) {
              scrollUp();
            }
            if (frame == 10000000) {
              frame = 0;
            }
          }
        }
        else
        {
          if ((state == STATE_MAIN_MENU) || (state == STATE_HELP) || (state == STATE_ABOUT) || (state == STATE_BOX_OPENING) || (state == STATE_BOX_CLOSING))
          {
            // scroll the menu background and switch the map every 60 ticks
            stateTimer++;
            animOffsetX += 2;
            if (stateTimer % 60 == 0) {
              animOffsetX = 0;
              // The map cycles only while resume (item 0) is off, which is the main menu context,
              // and never during the box animations.
              if (state != STATE_BOX_OPENING && state != STATE_BOX_CLOSING && !menu.itemEnabled[0]) {
                mapId = (mapId + 1) % 7;
              }
            }
          }
          else if (state == STATE_EXIT)
          {
            midlet.notifyDestroyed();
          }
          else if (state == STATE_HELP_OPEN)
          {
            // Width and height are cut down to whole 16 px text lines, so 162 becomes 160 and 174
            // becomes 160.
            showTextAndReturn(
              helpText,boxX,
              boxY,
              boxW / 16 * 16,
              boxH / 16 * 16,
              STATE_HELP);
          }
          else if (state == STATE_MAIN_MENU_OPEN)
          {
            // The flags are reset and the menu is laid out again before the box opens, because the
            // main menu can be reached from a game or a duel. The help text is only laid out to
            // fill lines; the menu states draw menu.paint, not those lines.
            setMainMenu();
            menu.layout();
            showTextAndReturn(
              helpText,
              menu.boxX,
              menu.boxY,
              menu.boxWidth / 16 * 16,
              menu.boxHeight / 16 * 16,
              STATE_MAIN_MENU);
          }
          else if (state == STATE_ABOUT_OPEN)
          {
            showTextAndReturn(
              aboutText, 
              boxX,
              boxY,
              boxW / 16 * 16,
              boxH / 16 * 16,
              STATE_ABOUT);
          }
          else if (state == STATE_PAUSE_MENU_OPEN)
          {
            setPauseMenu();
            menu.layout();

            // Each return to the pause menu starts on item 0.
            menu.selectedIndex = 0;

            showTextAndReturn(
              helpText, 
              menu.boxX, 
              menu.boxY, 
              menu.boxWidth / 16 * 16, 
              menu.boxHeight / 16 * 16, 
              STATE_PAUSE_MENU);

          }
          else if (state == STATE_DUEL_MENU_OPEN)
          {
            setDuelMenu();
            menu.layout();
            showTextAndReturn(
              helpText, 
              menu.boxX, 
              menu.boxY, 
              menu.boxWidth / 16 * 16, 
              menu.boxHeight / 16 * 16, 
              STATE_DUEL_MENU);

          }
          else if (state == STATE_DUEL_RESUME)
          {
            // Reopens the duel question box. message was set back to savedMessage when the menu
            // was left.
            showTextAndReturn(
              message, 
              8, 
              8, 
              (screenWidth - 8) / 16 * 16, 
              (screenHeight - 58) / 16 * 16, 
              STATE_DUEL);
          }
          else if (state == STATE_SAVED_OPEN){
              lineOffset = 0;
              showTextAndReturn("保存完毕！", 8, 8, (screenWidth - 8) / 16 * 16, 32, STATE_SAVED);

          }
          else if (state == STATE_DUEL_RESULT_OPEN)
          {
            // checkRaceResult leads here only once the rabbit is below 61 px or past 121 px. A
            // position left of the screen middle gives STATE_RABBIT_WON, and one right of it gives
            // STATE_PIG_WON.
            if (npcX < screenWidth / 2) {
              showTextAndReturn(
                message, 
                8, 
                8, 
                (screenWidth - 8) / 16 * 16, 
                (screenHeight - 58) / 16 * 16, 
                STATE_RABBIT_WON);

            }
            else
            {
              showTextAndReturn(
                message, 
                8, 
                8, 
                (screenWidth - 8) / 16 * 16, 
                (screenHeight - 58) / 16 * 16, 
                STATE_PIG_WON);

            }

          }
          else if (state == STATE_STATUS_OPEN){
              // Attack and defense are shown at half their battle value. At level 5 that is 17 / 2
              // = 8 and 16 / 2 = 8, with 120 HP.
              showTextAndReturn(
                "等级："+gradeName(level)+"!*攻击力："+getAttack(level)/2
                +"!*防御:"+getDefense(level)/2+"!*生命："+getHealth(level),
                8,8,(screenWidth - 8) / 16 * 16,(screenHeight - 58) / 16 * 16,STATE_STATUS);

          }
        }
      }
    } catch (Exception e) {
    }

  }

  /**
   * Draws the frame for the current state and also moves the game on: many branches count frame,
   * apply damage or change state. Paint is therefore part of the game logic, and run's
   * serviceRepaints waits for it before keys are handled.
   */
  protected void paint(Graphics graphics)
  {
        try{  
    long startTime = System.currentTimeMillis();
    // The camera keeps the player 60 px from its top-left corner and is then clamped to the map.
    // For example, playerX 30 gives -30, which is clamped to 0; near the right edge it stops at
    // map width - 176.
    cameraX = playerX - 60;
    cameraY = playerY - 60;
    if (cameraX > midlet.map.pixelWidth - screenWidth) {
      cameraX = midlet.map.pixelWidth - screenWidth;
    }
    if (cameraY > midlet.map.pixelHeight - screenHeight) {
      cameraY = midlet.map.pixelHeight - screenHeight;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    // Returns early, so the banner, the transition square and the sleep update at the end are
    // skipped while paused.
    if(state==STATE_PAUSED){
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // SPLASH_3 drops logoImage, so the pause screen reloads it and ignores a failed load.
        if(logoImage==null){
            try{
                 logoImage = Image.createImage("/logo.png");
            }catch(Exception e){}
        }
        if(logoImage!=null){
        graphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2,screenHeight / 2 - logoImage.getHeight() / 2,
                                    Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(0x00ffffff);
        graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        graphics.drawString("暂停中...",screenWidth / 2,screenHeight / 2,
                                    Graphics.HCENTER|Graphics.TOP);
        // (208 - 128) / 2 + 128 - 20 = 148 px from the top.
        graphics.drawString("按确定键返回游戏",screenWidth / 2,
                (screenHeight - 128)/ 2 +128-20,
                            Graphics.HCENTER|Graphics.TOP);

        return;
    }
    if (state == SPLASH_1) {
      if (titleImage != null) {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2, screenHeight / 2 - titleImage.getHeight() / 2, 
          Graphics.LEFT | Graphics.TOP);
      }

    }
    else if (state == SPLASH_2) {
      if (pauseImage != null) {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(pauseImage,  screenWidth / 2 - pauseImage.getWidth() / 2,screenHeight / 2 - pauseImage.getHeight() / 2, 
          Graphics.LEFT | Graphics.TOP);
      }

    }
    else if (state == SPLASH_3) {
      if (logoImage != null) {
        graphics.setColor(0x00ffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, screenHeight / 2 - logoImage.getHeight() / 2, 
          Graphics.LEFT | Graphics.TOP);

        graphics.drawImage(textImage, screenWidth / 2 - textImage.getWidth() / 2, screenHeight / 2 - textImage.getHeight() / 2 + 20, 
          Graphics.LEFT | Graphics.TOP);

        graphics.setColor(0x00ffffff);
        graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));

        graphics.drawString("按确定键进入游戏...", screenWidth / 2, (screenHeight - 208) / 2 + 208-34, 
          Graphics.HCENTER | Graphics.TOP);
        //Begin 删除多余图片
       titleImage = null;
       pauseImage = null;
       logoImage = null;
       System.gc();
        //End 删除多余图片
        if(midlet.soundOn )playMusic();
      }
    } else if (state == STATE_WALKING) {
            stampA=System.currentTimeMillis();
        // drawMapLayers is called after the player, so whatever it draws covers the sprites.
        midlet.map.paintMap(graphics, mapId, cameraX, cameraY, 
        screenWidth, screenHeight);
            stampB=System.currentTimeMillis();
    drawPlayer(graphics);
            stampC=System.currentTimeMillis();
    midlet.map.drawMapLayers(graphics, mapId, 
        cameraX, cameraY, screenWidth, screenHeight);

      drawMenuBar(graphics, "菜单", "");
      stampD=System.currentTimeMillis();

    } else if (state == STATE_DIALOG) {
    midlet.map.paintMap(graphics, mapId,cameraX, cameraY, screenWidth, screenHeight);

    drawPlayer(graphics);
    midlet.map.drawMapLayers(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);

    drawDialog(graphics);
    } else if (state == STATE_ENTRANCE_INTRO) {
    // drawWorld runs drawPlayer, which still steps the follower, before the black fill hides the
    // map. The quiz screens show only the platform, the pig and the text box.
    drawWorld(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawGround(graphics);
    drawCharacter(graphics, screenWidth / 2, screenHeight - 10, 6);
    menu.drawPanel(graphics, textX, textY, textW, textH);
    drawLabel(graphics, message);
    } else if (state == STATE_QUIZ) {
    drawWorld(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawGround(graphics);
    drawCharacter(graphics, screenWidth / 2, screenHeight - 10, 6);
    menu.drawPanel(graphics, textX, textY, textW, textH);
    drawLabel(graphics, message);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(16777215);
    drawMenuBar(graphics, "菜单", "");
    } else if (state == STATE_QUIZ_GRADE) {
    drawWorld(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawGround(graphics);
    drawCharacter(graphics, screenWidth / 2, screenHeight - 10, 6);
    menu.drawPanel(graphics, textX, textY, textW, textH);
    drawLabel(graphics, message);
    } else if (state == STATE_QUIZ_CORRECT)
    {
      keyHeld = false;
      // The effect sheet is clipped to one 16x16 cell and shifted 32 or 48 px left to choose the
      // frame; on frame 1 only the first draw appears.
      if (this.wokImage != null) {
        graphics.setClip(screenWidth / 2, screenHeight - 54, 16, 16);
        graphics.drawImage(this.wokImage, screenWidth / 2 - 32,screenHeight - 54, Graphics.LEFT | Graphics.TOP);
        if (frame != 1) {
          graphics.setClip(screenWidth / 2,screenHeight - 54,16, 16);
          graphics.drawImage(this.wokImage, screenWidth / 2 - 48,screenHeight - 54, 
            Graphics.LEFT | Graphics.TOP);

        }

      }

      // The effect runs until frame passes 5; then the next question is taken.
      frame += 1;

      drawCharacter(graphics, screenWidth / 2, 
        screenHeight - 10, 6);
      if (frame > 5) {
        frame = 0;
        state = STATE_QUIZ;
        // The next question is picked and laid out even after the last answer, and a result text
        // below then replaces it.
        answerIndex = pickRandomText();

        lineOffset = 0;
        answeredCount += 1;

        layoutText(currentText, textX, textY, textW, textH);

        // Result rules once the last question is answered. A first quiz off map 0 sets level to
        // the correct count, so 7 of 9 gives level 7. Otherwise fewer than passScore correct
        // fails, and a pass adds one level. On map 0, the cave quiz, the result is a dialog
        // instead, and only a pass sets herbObtained.
        if (answeredCount >= quizTotal)
          if ((firstQuiz) && (mapId != 0))
          {
            firstQuiz = false;
            level = correctCount;
            layoutText("\u60a8\u5bf9\u4e86" + correctCount + "\u9053\u9898\u3002" + "\u60a8\u7684\u7b49\u7ea7\u4e3a" + gradeName(level), textX, textY, textW, textH);

            state = STATE_QUIZ_RESULT;

          }
          else if (correctCount < passScore) {
            if (mapId != 0) {
              layoutText("\u60a8\u5bf9\u4e86" + correctCount + "\u9053\u9898\u3002" + "\u9519\u4e86" + (quizTotal - correctCount) + "\u9053\u9898\u3002\u5bf9\u4e0d\u8d77\uff01\u60a8\u6ca1\u6709\u53ca\u683c\uff01\u4e0b\u6b21\u518d\u6765\uff01", textX, textY, textW, textH);

              state = STATE_QUIZ_RESULT;
            }
            else
            {
              // With cureState true and herbObtained still false, advanceDialog sends the player
              // back to map 2 after this dialog.
              showDialog(new String[] { "\u9053\u58eb\uff1a\u56de\u53bb\u591a\u8bfb\u70b9\u4e66\u5427\u3002" }, 0, screenHeight - 35, screenWidth, 35);

              cureState = true;
            }

          }
          else if (mapId != 0) {
            level += 1;
            layoutText("\u60a8\u5bf9\u4e86" + correctCount + "\u9053\u9898\u3002" + "\u9519\u4e86" + (quizTotal - correctCount) + "\u9053\u9898\u3002\u60a8\u987a\u5229\u901a\u8fc7\u4e86" + gradeName(level) + "\u7684\u8003\u8bd5\u3002", textX, textY, textW, textH);

            state = STATE_QUIZ_RESULT;
          }
          else {
            showDialog(new String[] { "\u597d\u5427\uff0c\u6765\u6311\u4f60\u4eec\u8981\u7684\u836f\u6750\u5427\u3002" }, 0, screenHeight - 35, screenWidth, 35);

            cureState = true;
            herbObtained = true;
          }

      }

    }
    else if (state == STATE_QUIZ_WRONG)
    {
      // Wrong-answer counterpart of STATE_QUIZ_CORRECT. It applies the same result rules, and only
      // the animation offsets differ.
      keyHeld = false;

      if (this.wokImage != null) {
        graphics.setClip(screenWidth / 2, screenHeight - 54, 16, 16);
        graphics.drawImage(this.wokImage, screenWidth / 2 - 16, screenHeight - 54,Graphics.LEFT | Graphics.TOP);
        if (frame != 1) {
          graphics.setClip(screenWidth / 2, screenHeight - 54,
            16, 16);
          graphics.drawImage(this.wokImage, screenWidth / 2,screenHeight - 54, 
            Graphics.LEFT | Graphics.TOP);

        }

      }

      frame += 1;

      drawCharacter(graphics, screenWidth / 2, screenHeight - 10,  6);
      if (frame > 5) {
        frame = 0;
        state = STATE_QUIZ;
        answerIndex = pickRandomText();
        lineOffset = 0;
        answeredCount += 1;
        layoutText(currentText, textX, textY, textW, textH);

        if (answeredCount >= quizTotal) {
          if ((firstQuiz) && (mapId != 0)) 
          {
            firstQuiz = false;
            level = correctCount;
            layoutText("\u60a8\u5bf9\u4e86" + correctCount + "\u9053\u9898\u3002" + "\u60a8\u7684\u7b49\u7ea7\u4e3a" + gradeName(level), textX, textY, textW, textH);

            state = STATE_QUIZ_RESULT;

          }
          else if (correctCount < passScore) {
            if (mapId != 0) {
              layoutText("\u60a8\u5bf9\u4e86" + correctCount + "\u9053\u9898\u3002" + "\u9519\u4e86" + (quizTotal - correctCount) + "\u9053\u9898\u3002\u5bf9\u4e0d\u8d77\uff01\u60a8\u6ca1\u6709\u53ca\u683c\uff01\u4e0b\u6b21\u518d\u6765\uff01", textX, textY, textW, textH);

              state = STATE_QUIZ_RESULT;
            }
            else
            {
              showDialog(new String[] { "\u9053\u58eb\uff1a\u56de\u53bb\u591a\u8bfb\u70b9\u4e66\u5427\u3002" }, 0, screenHeight - 35, screenWidth, 35);

              cureState = true;
            }

          }
          else if (mapId != 0) {
            level += 1;
            layoutText("\u60a8\u5bf9\u4e86" + correctCount + "\u9053\u9898\u3002" + "\u9519\u4e86" + (quizTotal - correctCount) + "\u9053\u9898\u3002\u60a8\u987a\u5229\u901a\u8fc7\u4e86" + gradeName(level) + "\u7684\u8003\u8bd5\u3002", textX, textY, textW, textH);

            state = STATE_QUIZ_RESULT;
          }
          else {
            showDialog(new String[] { "\u597d\u5427\uff0c\u6765\u6311\u4f60\u4eec\u8981\u7684\u836f\u6750\u5427\u3002" }, 0, screenHeight - 35, screenWidth, 35);

            cureState = true;
            herbObtained = true;
          }


        }

      }

    }
    else if (state == STATE_QUIZ_RESULT) {
    drawWorld(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawGround(graphics);
    drawCharacter(graphics, screenWidth / 2, screenHeight - 10, 6);
    menu.drawPanel(graphics, textX, textY, textW, textH);
    drawLabel(graphics, message);
    }
    else if (state == STATE_LEVEL_TOO_HIGH)
    {
    drawWorld(graphics);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawGround(graphics);
    drawCharacter(graphics, screenWidth / 2, screenHeight - 10, 6);
    menu.drawPanel(graphics, textX, textY, textW, textH);
    drawLabel(graphics, message);
    }
    else if ((state != STATE_NOTICE) && (state != STATE_SAVED))
    {
      if ((state == STATE_BLOCKED_MANOR) || (state == STATE_BLOCKED_ROAD) || (state == STATE_BLOCKED))
      {
        drawWorld(graphics);
        menu.drawPanel(graphics, textX, textY, textW, textH);
        // drawTextBox does not read the text argument, so this draws the lines that
        // checkTownEvents laid out.
        drawLabel(graphics, "");

      }
      else if (state == STATE_PAUSE_MENU)
      {
        drawWorld(graphics);
        menu.paint(graphics);
        drawMenuBar(graphics, "选择", "返回");
      }
      else if (state == STATE_STATUS)
      {
        drawWorld(graphics);
        menu.drawPanel(graphics, textX, textY, textW, textH);
        drawLabel(graphics, "");
        drawMenuBar(graphics, "确定", "返回");
      }
      else if (state == STATE_CONFIRM_MENU)
      {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawWorld(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawGround(graphics);
        drawCharacter(graphics, screenWidth / 2, 
          screenHeight - 10, 6);
        menu.drawPanel(graphics, confirmMenu.boxX, confirmMenu.boxY, 
          confirmMenu.boxWidth, 
          confirmMenu.boxHeight);
        confirmMenu.paint(graphics);
        drawMenuBar(graphics, "选择", "返回");

      } else if (state == STATE_ESCAPE_MENU) {
      // The battle scene stays visible behind the escape menu.
      midlet.map.paintMap(graphics, mapId, cameraX, cameraY, 
        screenWidth, screenHeight);
      midlet.map.drawMapLayers(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);

      drawGround(graphics);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, escapeMenu.boxX, escapeMenu.boxY, 
        escapeMenu.boxWidth, 
        escapeMenu.boxHeight);
      escapeMenu.paint(graphics);
      drawMenuBar(graphics, "选择", "返回");
      } else if (state == STATE_ESCAPE_FAILED)
      {
        midlet.map.paintMap(graphics, mapId, cameraX, cameraY, 
        screenWidth, screenHeight);
      midlet.map.drawMapLayers(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);

      drawGround(graphics);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, screenWidth / 6, screenHeight / 6, screenWidth * 
        2 / 3, 16);

      drawText(graphics, "逃跑失败！", 
        screenWidth / 6, 
        screenHeight / 6);

      // frame++ > 10 is first true when frame is 11, so the message stays for 12 frames before the
      // enemy attacks.
      if (frame++ > 10) {
        frame = 0;
        state = STATE_ENEMY_ATTACK;
        lineOffset = 0;
      }
      }
      else if (state == STATE_BATTLE_INTRO) {
      // drawBattleIntro steps 0 to 4 slide the platform in, step 5 places the three figures, and
      // step 6 opens the first question, which leaves this state.
      if (frame < 7) {
        drawBattleIntro(graphics, frame);
        frame += 1;
      } else {
        state = STATE_WALKING;
      }
      }
      else if (state == STATE_BATTLE) {
      // Draw order: map, platform, rabbit, pig and enemy, then the question panel and both health
      // bars.
      midlet.map.paintMap(graphics, mapId, 
        cameraX, 
        cameraY, screenWidth, 
        screenHeight);

      midlet.map.drawMapLayers(graphics, mapId, 
        cameraX, 
        cameraY, screenWidth, 
        screenHeight);

      drawGround(graphics);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16,  (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(65280);
      // The enemy bar sits at the left edge and the player bar at x = 176 - 6 = 170. A negative
      // player HP is shown as empty.
      drawHealthBar(graphics, 2, screenHeight - 48,enemyHpLeft, enemyHp);

      drawHealthBar(graphics, 
        screenWidth - 6, 
        screenHeight - 48, 
        playerHp>=0?playerHp:0,
        getHealth(level));

      // Victory needs the enemy's HP below zero; with exactly 0 left the battle goes on. The final
      // battle is recognised by its maximum of 3000.
      if (enemyHpLeft < 0) {
        if(enemyHp==3000){
              showTextAndReturn(
                "找到秘籍学会法术", 
                8, 
                8, 
                screenWidth - 16, 
                32, 
                STATE_NOTICE);
              // This overrides the STATE_BOX_OPENING set by showTextAndReturn, so the message
              // appears at once without the opening animation. The laid-out lines are kept.
              state = STATE_NOTICE;

        }else{

          showTextAndReturn(
            "战斗胜利！", 
            screenWidth / 6, 
            screenHeight / 6, 
            screenWidth * 2 / 3, 
            16, 
            STATE_BATTLE_WON);

          // Set directly, as for STATE_NOTICE above. In STATE_BATTLE_WON, handleKey returns to
          // walking on FIRE, select or back.
          state = STATE_BATTLE_WON;
          enemyHpLeft = 200;
        }
      }
      // Checked after the victory test, so if both sides drop below zero on the same frame, the
      // loss wins.
      if (playerHp < 0) {
        showTextAndReturn(
          "战斗失败！", 
          screenWidth / 6, 
          screenHeight / 6, 
          screenWidth * 2 / 3, 
          16, 
          STATE_BATTLE_LOST);

        state = STATE_BATTLE_LOST;
      }

      drawMenuBar(graphics, "菜单", "");
      } else if ((state == STATE_BATTLE_LOST) || (state == STATE_BATTLE_WON)) {
      // Only the first laid-out line is drawn, which is enough for the single-line result boxes.
      menu.drawPanel(graphics, textX, textY, textW, textH);
      drawText(graphics, lines[0], textX, textY);
      } else if (state == STATE_PLAYER_ATTACK) {
      midlet.map.paintMap(graphics, mapId, 
        cameraX, 
        cameraY, 
        screenWidth, 
        screenHeight);

      midlet.map.drawMapLayers(graphics, mapId, 
        cameraX, 
        cameraY, 
        screenWidth, 
        screenHeight);

      drawGround(graphics);
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      // drawPlayerAttack draws the figures for this step and lowers enemyHpLeft on its damage
      // steps.
      drawPlayerAttack(graphics, frame);
      drawHealthBar(graphics, 2, screenHeight - 48, 
        enemyHpLeft, 
        enemyHp);

      drawHealthBar(graphics, 
        screenWidth - 6, 
        screenHeight - 48, 
        playerHp, 
        getHealth(level));
      // After twelve frames of the player's attack, the next question replaces the text.
      // drawPlayerAttack has already applied the damage on steps 0 and 8.
      if (frame++ > 10) {
        state = STATE_BATTLE;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, 
          (screenWidth - 8) / 16 * 16, 
          (screenHeight - 58) / 16 * 16);

        frame = 0;
        lineOffset = 0;
      }
      } else if (state == STATE_ENEMY_ATTACK) {
      midlet.map.paintMap(graphics, mapId, 
        cameraX, 
        cameraY, 
        screenWidth, 
        screenHeight);

      midlet.map.drawMapLayers(graphics, mapId, 
        cameraX, 
        cameraY, 
        screenWidth, 
        screenHeight);

      drawGround(graphics);
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      drawHealthBar(graphics, 2, screenHeight - 48, 
        enemyHpLeft, 
        enemyHp);

      drawHealthBar(graphics, 
        screenWidth - 6, 
        screenHeight - 48, 
        playerHp, 
        getHealth(level));
      // The enemy attack runs for steps 0 to 10, and drawEnemyAttack applies its damage on step 0.
      if (frame > 10) {
        drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
        drawCharacter(graphics, itemX, screenHeight - 10, 1);
        drawEnemy(graphics, enemyX, screenHeight - 10, 0);

        state = STATE_BATTLE;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, 
          (screenWidth - 8) / 16 * 16, 
          (screenHeight - 58) / 16 * 16);

        frame = 0;
        lineOffset = 0;
      } else {
        drawEnemyAttack(graphics, frame);
        frame++;
      }
      }
      else if (state == STATE_CAVE_MENU) {
      drawWorld(graphics);
      menu.drawPanel(graphics, caveMenu.boxX, caveMenu.boxY, 
        caveMenu.boxWidth, 
        caveMenu.boxHeight);
      caveMenu.paint(graphics);
      drawMenuBar(graphics, "选择", "返回");

      }
      else if (state == STATE_ENDING) {
      // Lays the closing text out again on every frame; handleKey only listens for FIRE or select
      // here.
      drawWorld(graphics);
      layoutText("以后的故事会更精彩，请期待续集。", 
        8, 8, screenWidth-16, (screenHeight - 58) / 16 * 16);
      menu.drawPanel(graphics, textX, textY, textW, textH);
      drawLabel(graphics, "");
      } else if (state == STATE_DUEL_INTRO) {
      drawArena(graphics);
      if (!transitionActive) {
        drawDuelIntro(graphics, frame++);
        sleepMs = 50;
      }
      } else if (state == STATE_DUEL) {
      drawArena(graphics);
      drawGround(graphics);
      // For unit 17, unit % 2 + 2 is 3 and unit % 2 is 1, fixed poses for both figures between
      // answers.
      drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
      drawNpcSprite(graphics, npcX, screenHeight - 10,  unit % 2);
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);
      drawMenuBar(graphics, "菜单", "");
      } else if (state == STATE_DUEL_LEFT_CORRECT) {
      drawArena(graphics);
      drawGround(graphics);
      // Frames 0 to 2 show the push. At frame 3 both figures shift 5 px right, and at frame 5 the
      // next question is taken and the race is checked.
      if (frame < 3) {
        drawNpcSprite(graphics, npcX + (frame == 2 ? 3 : 0), 
          screenHeight - 10, 0);
        drawCharacter(graphics, itemX, screenHeight - 10, 7 + 
          (frame == 0 ? -5 : frame));

      }
      else {
        drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
        drawNpcSprite(graphics, npcX, screenHeight - 10,  unit % 2);
      }

      frame += 1;
      if (frame == 3) {
        itemX += 5;
        npcX += 5;
      }

      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      // The effect is drawn at the pig and moves with the 5 px shift.
      if (wokImage != null) {
        graphics.setClip(itemX + (frame < 3 ? 0 : -5), 
          screenHeight - 54, 16, 16);

        graphics.drawImage(this.wokImage, itemX + (frame < 3 ? 0 : -5) - 32, 
          screenHeight - 54,  Graphics.LEFT | Graphics.TOP);

        if (frame != 1) {
          graphics.setClip(itemX + (frame < 3 ? 0 : -5), 
            screenHeight - 54, 16, 16);

          graphics.drawImage(this.wokImage, itemX + (frame < 3 ? 0 : -5) - 48, 
            screenHeight - 54, 
            Graphics.LEFT | Graphics.TOP);

        }

      }

      if (frame == 5) {
        frame = 0;
        state = returnState;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, 
          (screenWidth - 8) / 16 * 16, 
          (screenHeight - 58) / 16 * 16);

        lineOffset = 0;

        // Starts the result screen if this push carried the rabbit past a mark.
        checkRaceResult();
      }
      } else if (state == STATE_DUEL_LEFT_WRONG) {
      drawArena(graphics);
      drawGround(graphics);
      if (frame < 3) {
        drawCharacter(graphics, itemX - (frame % 3 == 2 ? 3 : 
          0), screenHeight - 10, 
          frame % 3 == 2 ? 7 : 2);

        drawNpcSprite(graphics, npcX, screenHeight - 10, 
          7 + (frame % 3 == 0 ? -7 : frame % 3));

      }
      else {
        drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
        drawNpcSprite(graphics, npcX, screenHeight - 10,  unit % 2);
      }

      frame += 1;
      if (frame == 3) {
        itemX -= 5;
        npcX -= 5;
      }

      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      if (wokImage != null) {
        graphics.setClip(itemX + (frame < 3 ? 0 : 5), screenHeight - 54, 16, 16);

        graphics.drawImage(this.wokImage, itemX + (frame < 3 ? 0 : 5) - 16, 
          screenHeight - 54,  Graphics.LEFT | Graphics.TOP);

        if (frame != 1) {
          graphics.setClip(itemX + (frame < 3 ? 0 : 5), screenHeight - 54, 16, 16);

          graphics.drawImage(this.wokImage, 
            itemX + (frame < 3 ? 0 : 5), 
            screenHeight - 54,  Graphics.LEFT | Graphics.TOP);

        }

      }

      if (frame == 5) {
        frame = 0;
        state = returnState;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16);

        lineOffset = 0;
        checkRaceResult();
      }
      } else if (state == STATE_DUEL_RIGHT_CORRECT) {
      // Right player answered correctly: the same 5 px left shift as STATE_DUEL_LEFT_WRONG, with the
      // wok drawn at the rabbit.
      drawArena(graphics);
      drawGround(graphics);
      if (frame < 3) {
        drawCharacter(graphics, itemX - (frame % 3 == 2 ? 3 : 
          0), screenHeight - 10, 
          frame % 3 == 2 ? 7 : 2);

        drawNpcSprite(graphics, npcX, screenHeight - 10, 
          7 + (frame % 3 == 0 ? -7 : frame % 3));

      }
      else {
        drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
        drawNpcSprite(graphics, npcX, screenHeight - 10,  unit % 2);
      }

      frame += 1;
      if (frame == 3) {
        itemX -= 5;
        npcX -= 5;
      }

      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      if (wokImage != null) {
        graphics.setClip(npcX + (frame < 3 ? 0 : 5), 
          screenHeight - 54, 16, 16);

        graphics.drawImage(this.wokImage, npcX + (frame < 3 ? 0 : 5) - 32, 
          screenHeight - 54,  Graphics.LEFT | Graphics.TOP);

        if (frame != 1) {
          graphics.setClip(npcX + (frame < 3 ? 0 : 5), 
            screenHeight - 54, 16, 16);

          graphics.drawImage(this.wokImage, npcX + (frame < 3 ? 0 : 5) - 48, 
            screenHeight - 54, 
            Graphics.LEFT | Graphics.TOP);

        }

      }

      if (frame == 5) {
        frame = 0;
        state = returnState;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, 
          (screenWidth - 8) / 16 * 16, 
          (screenHeight - 58) / 16 * 16);

        lineOffset = 0;
        checkRaceResult();
      }
      } else if (state == STATE_DUEL_RIGHT_WRONG) {
      // Right player answered wrong: the same 5 px right shift as STATE_DUEL_LEFT_CORRECT.
      drawArena(graphics);
      drawGround(graphics);
      if (frame < 3) {
        drawNpcSprite(graphics, npcX + (frame == 2 ? 3 : 0), 
          screenHeight - 10, 0);
        drawCharacter(graphics, itemX, screenHeight - 10, 7 + 
          (frame == 0 ? -5 : frame));

      }
      else {
        drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
        drawNpcSprite(graphics, npcX, screenHeight - 10,  unit % 2);
      }

      frame += 1;
      if (frame == 3) {
        itemX += 5;
        npcX += 5;
      }

      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 8, 8, 
        (screenWidth - 8) / 16 * 16, 
        (screenHeight - 58) / 16 * 16);

      drawLabel(graphics, currentText);

      if (wokImage != null) {
        graphics.setClip(npcX + (frame < 3 ? 0 : -5), screenHeight - 54, 16, 16);

        graphics.drawImage(this.wokImage, npcX + (frame < 3 ? 0 : -5) - 16, 
          screenHeight - 54,  Graphics.LEFT | Graphics.TOP);

        if (frame != 1) {
          graphics.setClip(npcX + (frame < 3 ? 0 : -5), 
            screenHeight - 54, 16, 16);

          graphics.drawImage(this.wokImage, npcX + (frame < 3 ? 0 : -5), 
            screenHeight - 54, 
            Graphics.LEFT | Graphics.TOP);

        }

      }

      if (frame == 5) {
        frame = 0;
        state = returnState;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, 
          (screenWidth - 8) / 16 * 16, 
          (screenHeight - 58) / 16 * 16);

        lineOffset = 0;
        checkRaceResult();
      }
      } else if (state == STATE_MAIN_MENU) {
      // Menu background: one of maps 1 to 4, picked by mapId and scrolled by animOffsetX.
      midlet.map.paintMap(graphics, 
        1 + mapId % 4, 0 + animOffsetX, 0 + animOffsetY, 
        screenWidth, screenHeight);

      midlet.map.drawMapLayers(graphics, 1 + mapId % 4,
        0 + animOffsetX, 
        0 + animOffsetY, screenWidth, 
        screenHeight);

      menu.paint(graphics);
      drawMenuBar(graphics, "选择", "");

      } else if (state == STATE_HELP) {
      // The background follows the menu context flags: the main menu scene, the duel scene or the
      // game world.
      if (menu.itemEnabled[1]) {
        midlet.map.paintMap(graphics, 1 + mapId % 4, 0 + 
          animOffsetX, 
          0 + animOffsetY, screenWidth, 
          screenHeight);

        midlet.map.drawMapLayers(graphics, 1 + mapId % 4, 0 + 
          animOffsetX, 
          0 + animOffsetY, screenWidth, 
          screenHeight);

      }

      else if (!menu.itemEnabled[3]) {
        drawScene(graphics);
      }
      else {
        drawWorld(graphics);
      }

      drawHelp(graphics);
      drawMenuBar(graphics, "确定", "返回");
      } else if (state == STATE_ABOUT) {
      if (menu.itemEnabled[1]) {
        midlet.map.paintMap(graphics, 1 + mapId % 4, 0 + 
          animOffsetX, 
          0 + animOffsetY, screenWidth, 
          screenHeight);

        midlet.map.drawMapLayers(graphics, 1 + mapId % 4, 0 + 
          animOffsetX, 
          0 + animOffsetY, screenWidth, 
          screenHeight);

      }

      else if (!menu.itemEnabled[3]) {
        drawScene(graphics);
      }
      else {
        drawWorld(graphics);
      }

      drawAbout(graphics);
      drawMenuBar(graphics, "确定", "返回");
      } else if (state == STATE_DUEL_RULES) {
      midlet.map.paintMap(graphics, 2, 123, 123, screenWidth, screenHeight);
      menu.drawPanel(graphics, 8, 8, screenWidth - 8, screenHeight - 58);

      drawLabel( graphics, message);
      drawGround(graphics);

        drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
        drawNpcSprite(graphics, npcX, screenHeight - 10,  unit % 2);
      } else if (state == STATE_DUEL_MENU) {
      drawScene(graphics);
      menu.paint(graphics);
      drawMenuBar(graphics, "选择", "返回");

      }
      else if ((state == STATE_PIG_WON) || (state == STATE_RABBIT_WON)) {
      drawScene(graphics);
      menu.drawPanel(graphics, 8, 8, screenWidth - 8, screenHeight - 58);

      drawLabel( graphics, message);

      } else if (state == STATE_BOX_OPENING) {
      // The background is chosen by the state the box opens into, so it matches what follows; the
      // box itself is drawn below.
      if (nextState == STATE_MAIN_MENU)
      {
        midlet.map.paintMap(graphics, 
          1 + mapId % 4, 
          0 + animOffsetX,
          0 + animOffsetY, 
          screenWidth, 
          screenHeight);
      }
      else if ((nextState == STATE_HELP) || (nextState == STATE_ABOUT))
      {
        if (menu.itemEnabled[1]) {
          midlet.map.paintMap(graphics, 1 + mapId % 4, 0 + 
            animOffsetX, 
            0 + animOffsetY, screenWidth, 
            screenHeight);

          midlet.map.drawMapLayers(graphics, 1 + mapId % 4, 0 + 
            animOffsetX, 
            0 + animOffsetY, screenWidth, 
            screenHeight);

        }

        else if (!menu.itemEnabled[3]) {
          drawScene(graphics);
        }
        else {
          drawWorld(graphics);
        }

      }
      else if (nextState == STATE_DUEL_RULES) {
        drawScene(graphics);
      }
      else if (nextState == STATE_DUEL) {
        drawScene(graphics);
      }
      else if (nextState == STATE_DUEL_MENU) {
        drawScene(graphics);
      }
      else if ((nextState == STATE_PIG_WON) || (nextState == STATE_RABBIT_WON)) {
        drawScene(graphics);
      } else if (nextState == STATE_BATTLE) {
        midlet.map.paintMap(graphics, mapId, 
          cameraX, 
          cameraY, 
          screenWidth, 
          screenHeight);

        midlet.map.drawMapLayers(graphics, mapId, 
          cameraX, 
          cameraY, 
          screenWidth, 
          screenHeight);

      }
      else if ((nextState == STATE_PAUSE_MENU) || (nextState == STATE_NOTICE) || (nextState == STATE_STATUS) || (nextState == STATE_SAVED))
      {
        drawWorld(graphics);

      }
      else if ((nextState == STATE_QUIZ) || (nextState == STATE_ENTRANCE_INTRO) || (nextState == STATE_LEVEL_TOO_HIGH))
      {
        drawWorld(graphics);
        drawWorld(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawGround(graphics);
        drawCharacter(graphics, screenWidth / 2, 
          screenHeight - 10, 6);

      }

      // the text box opens over seven frames, then the target state takes over
      if (transitionFrame != 7) {
        // Stages 0 to 6 are drawn on successive frames. The eighth frame repeats stage 6 and hands
        // over to nextState, leaving transitionFrame at 7 for the closing animation.
        graphics.setColor(255, 255, 255);
        drawBoxStage(graphics, 
          textX, 
          textY, 
          textW, 
          textH, 
          transitionFrame);

        transitionFrame++;
      } else {
        graphics.setColor(255, 255, 255);
        drawBoxStage(graphics, 
          textX, 
          textY, 
          textW, 
          textH, 
          transitionFrame - 1);

        state = nextState;
      }
      } else if (state == STATE_BOX_CLOSING) {
      // The background is the screen the box belonged to, taken from savedState.
      if ((savedState == STATE_HELP) || (savedState == STATE_ABOUT)) {
        if (menu.itemEnabled[1]) {
          midlet.map.paintMap(graphics, 1 + mapId % 4, 0 + 
            animOffsetX, 
            0 + animOffsetY, screenWidth, 
            screenHeight);

          midlet.map.drawMapLayers(graphics, 1 + mapId % 4, 0 + 
            animOffsetX, 
            0 + animOffsetY, screenWidth, 
            screenHeight);

        }

        else if (!menu.itemEnabled[3]) {
          drawScene(graphics);
        }
        else {
          drawWorld(graphics);
        }

      }
      else if (savedState == STATE_MAIN_MENU) {
        midlet.map.paintMap(graphics, 
          1 + mapId % 4, 
          0 + animOffsetX, 
          0 + animOffsetY, screenWidth, 
          screenHeight);

        midlet.map.drawMapLayers(graphics, 1 + mapId % 4, 0 + 
          animOffsetX, 
          0 + animOffsetY, screenWidth, 
          screenHeight);

      }
      else if (savedState == STATE_DUEL) {
        drawScene(graphics);
      }
      else if (savedState == STATE_DUEL_MENU) {
        drawScene(graphics);
      }
      else if ((savedState == STATE_PIG_WON) || (savedState == STATE_RABBIT_WON)) {
        drawScene(graphics);
      }
      else if ((savedState == STATE_PAUSE_MENU) || (savedState == STATE_NOTICE) || (savedState == STATE_STATUS) || (savedState == STATE_SAVED))
      {
        drawWorld(graphics);

      }
      else if ((savedState == STATE_QUIZ) || (savedState == STATE_ENTRANCE_INTRO))
      {
        drawWorld(graphics);
      }

      // the text box closes frame by frame before the next state starts
      if (transitionFrame > 0) {
        transitionFrame--;

        graphics.setColor(255, 255, 255);
        drawBoxStage(graphics, 
          textX, 
          textY, 
          textW, 
          textH, 
          transitionFrame);

      }
      else if (nextState == STATE_DUEL_INTRO) {
        // 111 matches no paint branch, so only the growing transition square is drawn. It then
        // hands over to STATE_DUEL_INTRO through returnState.
        state = 111;
        startTransition(STATE_DUEL_INTRO);
      }
      else
      {
        // New games reach walking with showIntro set, so the intro dialog starts on map 7;
        // resetGame does not set the map itself.
        state = nextState;
        if( (showIntro) && (state == STATE_WALKING) ) {

            mapId = 7;
            showDialog(introLines, 0, screenHeight - 35, screenWidth, 35);
            showIntro = false;
        }

      }
      }
    }
    else
    {
      drawWorld(graphics);
      menu.drawPanel(graphics, textX, textY, textW, textH);
      drawText(graphics, lines[0], textX + 20, textY);
    }
      // Map-entry banner, shown while bannerTimer is above zero and counted down once per frame.
      if (bannerTimer > 0) {
      String banner = "";
          // On map 0 the text depends on the timer: up to 20 shows one text, above 21 another, and
          // exactly 21 ends the banner.
          if(mapId == 0 ){
         if(bannerTimer <= 20){
            banner = new String("      \u8fdb\u5165\u6d1e\u5185");
         }else if( bannerTimer == 21 ){
            bannerTimer = -20;
         }else{
            banner = new String("      \u5f97\u5230\u7530\u4e03");
         }
      }else{
             // Map 1 shows no banner. The return also skips the transition square and the sleep
             // update for this frame.
             if(mapId == 1 ){
                bannerTimer = -20;
                return;
             }
              if( mapId == 2 )
                banner = new String("     \u8fdb\u5165\u5973\u513f\u56fd");
              else if( mapId == 3 )
                banner = new String("      \u8fdb\u5165\u5b89\u9633");
              else if( mapId == 4 )
                banner = new String("      \u8fdb\u5165\u9ad8\u8001\u5e84");
              else if( mapId == 5 )
                banner = new String("      \u8fdb\u5165\u738b\u5bab");
              else if( mapId == 6 )
                banner = new String("      \u8fdb\u5165\u4e91\u6808\u6d1e");
              else if( mapId == 7 )
                banner = new String("       \u8fdb\u5165\u6751\u5185");
              
      }
      graphics.setColor(255, 255, 255);
      menu.drawPanel(graphics, 
          screenWidth / 6, 
          screenHeight / 6, 
          screenWidth * 2 / 3, 16);

      drawText(graphics, banner, screenWidth / 6, screenHeight / 6);

        bannerTimer--;
      }
      // Growing-square transition: map 2 is painted into a frame * 16 px square each frame, and
      // after fadeSteps frames the state becomes returnState.
      if (transitionActive) {
      if (frame++ < fadeSteps) {
        midlet.map.paintMap(graphics, 2, 123, 123, frame * 16, frame * 16);

      } else {
        transitionActive = false;
        frame = 0;
        fadeDone = true;
        state = returnState;
        midlet.map.paintMap(graphics, 2, 123, 123, frame * 16, frame * 16);

      }
      }
    long endTime = System.currentTimeMillis();
        // Game states are all above SPLASH_4. For them the sleep equals this frame's draw time,
        // still subject to the 60 ms floor in run. Splash states use 100 ms.
        if(state>SPLASH_4){
            sleepMs = (int)(endTime - startTime);
        }else{
            sleepMs = 100;
        }
    graphics.setClip(0,0,getWidth(),getHeight());
        }catch(Exception e){
 
        }
    }
     /**
      * Draws the current lines three times, olive at (8, 8) and (8, 9) and then white at (7, 8),
      * which gives the text a shadow. The text argument is passed on, but drawTextBox does not
      * read it.
      */
     public void drawLabel(Graphics graphics,String text){
        graphics.setColor(148, 150, 57);
        drawTextBox(graphics, text, 8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16);
        drawTextBox(graphics, text, 8, 9, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16);
        graphics.setColor(0x00ffffff);
        drawTextBox(graphics, text, 7, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16);
     
    }
  /**
   * Game loop: tick, sleep, repaint and wait for the paint, then handle at most one queued key.
   * Running all four steps on this one thread keeps state changes in a fixed order.
   */
  public void run(){
      while(true){
          // While the canvas is hidden nothing runs; the loop only checks the flag every 3 s.
          if(paused){
              try{
                  Thread.sleep(3000L);
              }catch(Exception e){
              }
              continue;
          }
        this.updateGame();
        
      try {
        // The wait is the last frame's paint time, but never below 60 ms: a 20 ms frame waits 60
        // ms and a 90 ms frame waits 90 ms.
        Thread.sleep((sleepMs > 60) ? sleepMs : 60L);
      }
      catch (Exception e) {
      }
      repaint();
      serviceRepaints();

      // Keys are handled on this thread, so handleKey and updateGame never run at the same time,
      // and serviceRepaints has waited for paint, which changes state too. Outside the walking
      // state a key acts once. While walking, a held key repeats every tick until keyReleased
      // clears keyHeld. keyPressed waits for this block, so a key pressed meanwhile is kept.
      synchronized (this) {
      if (pendingKey != -1000000) {
        handleKey(pendingKey);
        if (state != STATE_WALKING) {
            keyHeld = false;
        }
        if (!keyHeld)
          pendingKey = -1000000;
      }
      }
    }

  }

  /**
   * Ends the duel when the rabbit has been pushed more than 30 px from its start either way. It
   * starts at 176 - 85 = 91, the marks are 121 and 61, and each answer shifts it 5 px, so seven
   * net shifts in one direction win.
   */
  public void checkRaceResult() {
    if (npcX > screenWidth - unit * 5 + 30) {
      // startFade closes the duel box first; updateGame then opens the result screen with this
      // message.
      startFade(STATE_DUEL_RESULT_OPEN);
      message = "\u732a\u8d62\u4e86\u732a\u8d62\u4e86";
    } else if (npcX < screenWidth - unit * 5 - 30) {
      startFade(STATE_DUEL_RESULT_OPEN);

      message = "\u5154\u8d62\u4e86\u5154\u8d62\u4e86\u5154\u8d62\u4e86\u5154\u8d62\u4e86\u5154\u8d62\u4e86\u5154\u8d62\u4e86";
    }
  }

  /**
   * Any failure to load ends the MIDlet, so every image loaded through here is required.
   */
  public Image loadImage(String name) {
    Image img = null;

    try {
      img = Midletclass.loadImage(name);
    }
    catch (Exception e) {
            midlet.notifyDestroyed();
    }
    return img;
  }

  // splits text into lines that fit the box; "!*" forces a line break
  public void layoutText(String text, int x, int y, int w, int h)
  {
    // The box is stored first, so paint and the box animation use the same rectangle as the lines.
    textX = x;
    textY = y;
    textW = w;
    textH = h;

    // Four trailing spaces make sure the end-of-text test fires after the real last character.
    String temp = text + "    ";
    Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    int segmentStart = 0;
    int i = 0;
    for (int j = 0; j < temp.length(); ) {
      String substr = temp.substring(segmentStart, j);

      // A line ends when the text so far is wider than the box less 6 px, at the end of the text,
      // or at "!*". The line takes the text up to one character before j, and the next line starts
      // there; at "!*" the '!' is dropped and the start skips past the '*'.
      if ((font.stringWidth(substr) > w - 6) || (j == temp.length() - 1) || ((temp.charAt(j) == '*') && (temp.charAt(j - 1) == '!')))
      {
        substr = temp.substring(segmentStart, j - 1);

        i++;

        segmentStart = j - 1;
        if (temp.charAt(j) == '*') {
          segmentStart += 2;
        }
      }

      j++;
    }

    // Lines that do not fit. With 12 lines in a 144 px box, 144 / 16 = 9 are visible and
    // scrollRange is 12 - 9 + 1 = 4.
    scrollRange = (i - h / 16 + 1);

    lines = null;
    // Sized by the count from the first pass; the second pass fills it.
    lines = new String[i];

    int j = 0;
    int count = 0;

    for (int j1 = 0; j1 < temp.length(); ) {
      String substr = temp.substring(j, j1);
      if ((font.stringWidth(substr) > w - 6) || (j1 == temp.length() - 1) || (temp.charAt(j1) == '*'))
      {
        substr = temp.substring(j, j1 - 1);
        lines[count] = new String(substr);
        count++;

        j = j1 - 1;
        if (temp.charAt(j1) == '*') {
          j += 2;
        }

      }

      j1++;
    }
  }

  /**
   * Moves the text back toward the first line. 0 is the top and is never passed.
   */
  public void scrollDown()
  {
    lineOffset += 1;
    if (lineOffset > 0)
      lineOffset = 0;
  }

  /**
   * Moves the text on by one line. It returns -1 when the text fits or the end is reached, which
   * advanceDialog takes as the end of a page, and 1 when it moved.
   */
  public int scrollUp()
  {
    if (scrollRange <= 0) {
      return -1;
    }
    lineOffset -= 1;

    if (lineOffset < -scrollRange)
    {
      lineOffset = -scrollRange;
      return -1;
    }
    return 1;
  }

  /**
   * Lays the text out at once and enters STATE_BOX_OPENING; paint switches to nextState when the
   * box is fully open. The state left behind is kept in savedState.
   */
  public void showTextAndReturn(String message, int x, int y, int w, int h, int nextState) {
    textX = x;
    textY = y;
    textW = w;
    textH = h;
    this.nextState = nextState;

    this.message = message;
    layoutText(this.message, x, y, w, h);

    savedState = state;
    state = STATE_BOX_OPENING;
  }

  /**
   * Starts STATE_BOX_CLOSING toward nextState without laying out new text, so the box shrinks with
   * the rectangle of the last layout.
   */
  public void startFade(int nextState)
  {
    this.nextState = nextState;
    lineOffset = 0;
    savedState = state;
    state = STATE_BOX_CLOSING;
  }

  /**
   * Stage 0 is a 6 px bar across the middle of the box. Stage s is h / 6 * s high and centred: for
   * h = 144, stage 3 is 72 px high and starts 36 px above the middle. Other stages draw nothing.
   */
  public void drawBoxStage(Graphics graphics, int x, int y, int w, int h, int stage)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (stage == 0) {
      menu.drawPanel(graphics, x, y + h / 2 - 3 + 1, w, 6);
    }
    else if (stage < 7)
     {
        menu.drawPanel(graphics, x, y + h / 2 - h/12*stage + 1, w+3,h/6*stage);
    }
  }

  /**
   * Draws the lines from the last layoutText, not its text argument. They sit 16 px apart, shift
   * up by lineOffset lines and are clipped 3 px inside the box; the scroll arrows follow on every
   * other call.
   */
  public void drawTextBox(Graphics graphics, String text, int x, int y, int w, int h)
  {
    if (lines == null) {
      return;
    }
    int savedColor = graphics.getColor();
    int charHeight = 15;
    // With lineOffset -2, every line moves up 32 px, so the third line is at the top.
    int i = y + lineOffset * (charHeight + 1) + 1;
    int j = x;
    graphics.setClip(x + 3, y + 3, w - 6, h - 3);
    graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
    int k = 0;
    for (int l = 0; l < lines.length; l++) {
      if (lines[l] != null) {
        graphics.drawString(lines[l], j + 4, i + 3 + (charHeight + 1) * k++, 20);
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);

    // scroll arrows blink: drawn on every other call only
    blinkFlag = !blinkFlag;
    if (blinkFlag) {
      graphics.setColor(savedColor);
      return;
    }
    
    // Shows the up arrow whenever the text is scrolled, except in dialogs.
    if ((lineOffset != 0) && (state != STATE_DIALOG)) {
      if (upDownImage == null) {
        graphics.drawString("^", x + w - 6,
          y + 2, 20);
      }
      else
      {
        graphics.setClip(x + w - 6,  y + 2, 8, 8);
        graphics.drawImage(upDownImage,x + w - 6 - 8,
          y + 2, 20);
      }
    }

    // Shows the down arrow while more lines are below. Dialogs always show it, 5 px further left.
    if ((state == STATE_DIALOG) || (lineOffset != -scrollRange) && (scrollRange > 0)) {
      if (upDownImage == null) {
        graphics.drawString("v", x + (state != STATE_DIALOG ? 0 : -5) + w - 6, y + h - 8, 20);
      }
      else
      {
        graphics.setClip(x + (state != STATE_DIALOG ? 0 : -5) + w - 6, y + h - 8, 8, 8);
        graphics.drawImage(upDownImage, x + (state != STATE_DIALOG ? 0 : -5) + w - 6, y + h - 8, 20);
      }
    }
    graphics.setColor(savedColor);
  }

  /**
   * Runs on the UI thread and only queues the key, once run has handled the one before. Leaving
   * the pause must also happen here, because run sleeps in 3 s steps while paused and never
   * reaches handleKey.
   */
  public synchronized void keyPressed(int key)
  {
        keyHeld = true;
        pendingKey = key;
// 8 is the Canvas FIRE action. The state itself is restored in handleKey once run resumes, since
// pendingKey is still set.
if((mapKey(key)==8 || mapKey(key)==KEY_SELECT) && state == STATE_PAUSED){
                paused = false;
                midlet.soundOn = soundBeforePause;
}
    }

  /**
   * pendingKey is kept, and run drops it after handling it once more.
   */
  public void keyReleased(int key)
  {
    keyHeld = false;
  }

  /**
   * Acts on one key for the current state, on the game thread. Game actions come from mapKey (1
   * UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, plus KEY_SELECT and KEY_BACK), and the quiz, battle and
   * duel branches also read raw digit codes.
   */
  public void handleKey(int key) {
    try {
        action = mapKey(key);
        // A key during the transition square only ends it and does nothing else.
        if (transitionActive) {
            transitionActive = false;
            state = returnState;

            frame = 0;
            fadeDone = true;
            sleepMs = 50;
            return;
        }
      if(state==STATE_PAUSED){
          if(action==8 || action==KEY_SELECT){
              state = stateBeforePause;
              paused = false;
              midlet.soundOn = soundBeforePause;
              // hideNotify dropped the player, so it is rebuilt before music can play.
              if(soundPlayer==null) soundPlayer = new SoundPlayer();
                if(midlet.soundOn){
                        playMusic();
                }
          }
          return;
      }
      if (state == SPLASH_3) {
        if ((action == KEY_SELECT)||(action==8))
         {
          state = SPLASH_4;
        }
      } else if (state == STATE_WALKING) {
        // Each move is followed by the town check and then the map check. checkMapEvents resets
        // the probe to -100 after reading it, so checkTownEvents has to run first to see it.
        if (action == 1) {
          tryMoveUp();
          checkTownEvents(mapId);
          checkMapEvents(mapId);
        }
        if (action == 6) {
          tryMoveDown();
          checkTownEvents(mapId);
          checkMapEvents(mapId);
        }
        if (action == 2) {
          tryMoveLeft();
          checkTownEvents(mapId);
          checkMapEvents(mapId);
        }
        if (action == 5) {
          tryMoveRight();
          checkTownEvents(mapId);
          checkMapEvents(mapId);
        }
        if (action == KEY_SELECT) {
            setPauseMenu();
            menu.layout();
            showTextAndReturn("", 
              menu.boxX, 
              menu.boxY, 
              menu.boxWidth, 
              menu.boxHeight, 
              STATE_PAUSE_MENU);
            // The pause menu always opens on its first item.
            menu.selectedIndex = 0;
        }
      } else if (state == STATE_STATUS){
        if ((action == 8)||(action==KEY_SELECT)||(action==KEY_BACK)) {
        lineOffset = 0;
        startFade(STATE_PAUSE_MENU_OPEN);
        }else if(action==6)
            scrollUp();
          else if(action==1)
            scrollDown();

       }
      else if (state == STATE_DIALOG)
       {
        // FIRE, select and down scroll on, and advanceDialog turns the page once it cannot scroll
        // further. Up scrolls back two lines.
        if ((action == 8)||(action==KEY_SELECT) || (action == 6)) {
          scrollUp();
          advanceDialog();
        }
        else if (action == 1) {
          scrollDown();
          scrollDown();
        }
        // Cleared so that a held key does not page through the dialog.
        keyHeld = false;

       }
      else if (state == STATE_SAVED) {
        if ((action == 8)||(action==KEY_SELECT)) {
          startFade(STATE_WALKING);

        }
      }
      else if (state == STATE_ENEMY_ATTACK) {
        // Any key skips the rest of the enemy's attack. Its damage is already applied, because
        // paint ran the first animation step before this key was handled.
        state = STATE_BATTLE;
        answerIndex = pickRandomText();
        layoutText(currentText, 8, 8, 
          (screenWidth - 8) / 16 * 16, 
          (screenHeight - 58) / 16 * 16);

        frame = 0;
        lineOffset = 0;
      }
      else if (state == STATE_ENTRANCE_INTRO) {
        if (action == 1) {
          scrollDown();
        }
        if (action == 6) {
          scrollUp();
        }

        if ((action == 8)||(action==KEY_SELECT)) {
          // Entrance quiz: 9 questions, scores 9, 6 and 3, and the entrance flag set, so startQuiz
          // goes straight to STATE_QUIZ.
          startQuiz(9, 9, 6, 3, true);
          lineOffset = 0;
          answerIndex = pickRandomText();
          // Only the entrance quiz shows its first question at once; other quizzes enter
          // STATE_QUIZ_GRADE with a grade announcement first.
          if (state != STATE_QUIZ_GRADE) {
            layoutText(currentText, textX, textY, 
              textW, textH);
          }
        }
      } else if (state == STATE_QUIZ)
       {
        handleDigit(key, action);
      } else if (state == STATE_QUIZ_GRADE)
       {
        // Leaving the grade announcement shows the first question.
        if ((action == 8)||(action==KEY_SELECT)) {
          lineOffset = 0;
          state = STATE_QUIZ;
          answerIndex = pickRandomText();
          layoutText(currentText, textX, textY, 
            textW, textH);
        }
        else if (action == 1) {
          scrollDown();
        }
        else if (action == 6) {
          scrollUp();
        }
      }
      else if (state == STATE_QUIZ_WRONG) {
      }
      else if (state == STATE_LEVEL_TOO_HIGH) {
        if ((action == 8)||(action==KEY_SELECT)) {
        // Back to walking one 16 px tile lower, with the follower and the probe moved alike.
        state = STATE_WALKING;
        playerY += 16;
        followY += 16;
        probeY += 16;
        keyHeld = false;

        lineOffset = 0;
        } else if (action == 1) {
          scrollDown();
        }
        else if (action == 6) {
          scrollUp();
        }

      }
      else if (state == STATE_QUIZ_RESULT) {
        if ((action == 8)||(action==KEY_SELECT)) {
        state = STATE_WALKING;
        playerY += 16;
        followY += 16;
        probeY += 16;
        keyHeld = false;

        }
        else if (action == 1) {
          scrollDown();
        }
        else if (action == 6) {
          scrollUp();
        }

      } else if (state == STATE_NOTICE) {
        if ((action == 8)||(action==KEY_SELECT)) {
        // startFade closes the notice toward walking, and the player steps back off the tile that
        // raised it.
        startFade(STATE_WALKING);
        undoStep();
        keyHeld = false;
            // Leaving the cave (map 0) goes straight to map 2 at (368, 32) instead, cutting the
            // closing animation short.
            if(mapId == 0){
               mapId = 2;
               state = STATE_WALKING;
               setPosition(368, 32, 3, 3);
            }
            // After the final battle the closing dialog follows and finished is set.
            if(enemyHp==3000){
                showDialog(
                new String[]{"\u6ce2\u6ce2\uff1a\u6211\u4eec\u53bb\u627e\u7f8e\u4e3d\u7684\u5973\u513f\u56fd\u516c\u4e3b\u5427\u3002",
                    "\u8587\u8587\uff1a\u597d\u7684\uff0c\u56de\u5934\u6211\u4e00\u5b9a\u5e2e\u4f60\u627e\u53ea\u4e16\u754c\u4e0a\u6700\u6f02\u4eae\u7684\u5154\u5b50\u3002",
                    "\u6ce2\u6ce2\uff1a\u5404\u4f4d\u73a9\u5bb6\uff0c\u4ee5\u540e\u6545\u4e8b\u66f4\u7cbe\u5f69\uff0c\u66f4\u6709\u7f8e\u4e3d\u7684\u5973\u513f\u56fd\u516c\u4e3b\u52a0\u76df\uff0c\u8bf7\u7b49\u5f85\u7eed\u96c6"},
                    0, screenHeight - 35, screenWidth, 35);
                finished = true;

            }
        }
      }
      else if ((state == STATE_BLOCKED_MANOR) || (state == STATE_BLOCKED_ROAD) || (state == STATE_BLOCKED)) {
        if ((action == 8)||(action==KEY_SELECT)) {
          state = STATE_WALKING;
          keyHeld = false;
          probeX = -100;
          probeY = -100;
        }
      }
      else if (state == STATE_CAVE_MENU) {
        if ((action == 8)||(action==KEY_SELECT)) {
          switch (caveMenu.selectedIndex) {
          case 2:
              // The right answer clears manorPending, which opens the manor exit and stops the
              // manor hint dialog.
              manorPending = false;
              poemQuizActive = false;
          showDialog(new String[]{"\u6ce2\u6ce2\uff1a\u554a\uff01\u6211\u77e5\u9053\u4e86\uff0c\u662f\u85cf\u5934\u8bd7\uff0c\u516b\u6212\u544a\u6211\u4eec\u8981\u53bb\u4e91\u6808\u6d1e\u3002",
                    "\u8587\u8587\uff1a\u592a\u597d\u4e86\uff0c\u6211\u4eec\u53bb\u627e\u4eba\u95ee\u4e00\u4e0b\u4e91\u6808\u6d1e\u600e\u4e48\u8d70\u5427\u3002"},
                    0, screenHeight - 35, screenWidth, 35);

          break;
          default:
             poemQuizActive = false;
          showDialog(new String[]{"\u6ce2\u6ce2\uff1a\u4e0d\u592a\u50cf\u54e6\u3002\u518d\u56de\u53bb\u95ee\u95ee\u5e84\u4e3b\u5427\u3002"},
                    0, screenHeight - 35, screenWidth, 35);

          break;
          }

        } else if (action == 1) {
          caveMenu.previousItem();
        }
        else if (action == 6) {
          caveMenu.nextItem();
        }

        keyHeld = false;
      } else if (state == STATE_CONFIRM_MENU)
       {
        if ((action == 8)||(action==KEY_SELECT)) {
          if (confirmMenu.selectedIndex == 1) {
            state = STATE_WALKING;
            playerY += 16;
            followY += 16;
            probeY += 16;
          }
          else if (confirmMenu.selectedIndex == 0) {
            state = STATE_QUIZ;
          }
          keyHeld = false;
        }
        else if (action == KEY_BACK) {
          state = STATE_QUIZ;
        }
        else if (action == 1) {
          confirmMenu.previousItem();
        }
        else if (action == 6) {
          confirmMenu.nextItem();
        }
      } else if (state == STATE_ESCAPE_MENU)
       {
        if ((action == 8)||(action==KEY_SELECT)) {
          if (escapeMenu.selectedIndex == 1) {
            // The escape chance depends on level and enemy tier; see shouldEscape.
            if(shouldEscape())
              state = STATE_WALKING;
            else{
              frame = 0;
              state = STATE_ESCAPE_FAILED;
            }
              
          }
          else if (escapeMenu.selectedIndex == 0) {
            state = STATE_BATTLE;
          }
          else if (escapeMenu.selectedIndex == 2) {
            setMainMenu();
            menu.layout();
            frame = 0;
            menu.selectedIndex = 1;
            // Leaving for the main menu abandons the battle, and the menu opens with the new-game
            // entry selected.
            showTextAndReturn("", 
              menu.boxX, 
              menu.boxY, 
              menu.boxWidth, 
              menu.boxHeight, 
              STATE_MAIN_MENU);
          }

          keyHeld = false;
        }
        else if (action == KEY_BACK) {
          state = STATE_BATTLE;
        }
        else if (action == 1) {
          escapeMenu.previousItem();
        }
        else if (action == 6) {
          escapeMenu.nextItem();
        }
      } else if (state == STATE_BATTLE) {
        if (action == 1) {
          scrollDown();
        }
        else if (action == 6) {
          scrollUp();
        }
        else if (action == KEY_SELECT) {
          escapeMenu.layout();
          escapeMenu.selectedIndex = 0;
          state = STATE_ESCAPE_MENU;
        }
        // Raw key codes 48 to 56 are the digits 0 to 8. The right digit starts the player's
        // attack, a wrong digit up to optionCount starts the enemy's, and higher digits do
        // nothing.
        if ((key < 57) && (key >= 48)) {
          if (key - 48 == answerIndex) {
            state = STATE_PLAYER_ATTACK;
            frame = 0;
          }
          else if( key - 48 <=optionCount ){
            frame = 0;
            state = STATE_ENEMY_ATTACK;
            lineOffset = 0;

          }

        }

      } else if (state == STATE_ENDING) {
      if ((action == KEY_SELECT)||(action==8)) {
        setMainMenu();
        menu.layout();
        menu.selectedIndex = 1;
        frame = 0;
        state = STATE_MAIN_MENU;

        // Drops the 3000 marker of the final battle so that later checks do not see it.
        enemyHp = 10;
      }

      }
      else if (state == STATE_DUEL_INTRO) {
        // Any key skips the rest of the duel intro and places both figures at their start.
        state = STATE_DUEL_RULES;

    itemX = unit * 5 - 20;
    npcX = screenWidth - unit * 5;

    frame = 0;

        showTextAndReturn("\u5bf9\u6218\u65f6\u5de6\u8fb9\u73a9\u5bb61\u30014\u30017\u3001\uff0a\u952e\uff0c\u9009\u62e9\u7b2c\u4e00\u4e8c\u4e09\u56db\u9879\uff0c\u53f3\u8fb9\u73a9\u5bb63\u30016\u30019\u3001#\u9009\u62e9\u7b2c\u4e00\u4e8c\u4e09\u56db\u9879\u3002\u628a\u5bf9\u65b9\u6253\u51fa\u64c2\u53f0\u5373\u83b7\u5f97\u80dc\u5229\u3002", 
                8,8,(screenWidth-8)/16*16, (screenHeight-58)/16*16,STATE_DUEL_RULES);
       
      } else if (state == STATE_BATTLE_WON) {
      if ((action == 8)||(action==KEY_SELECT) || (action == KEY_BACK)) {
      state = STATE_WALKING;
      keyHeld = false;
      }

      }
      else if (state == STATE_BATTLE_LOST) {
      if ((action == 8)||(action==KEY_SELECT) || (action == KEY_BACK)) {
        setMainMenu();
        menu.layout();
        menu.selectedIndex = 1;
        frame = 0;
        showTextAndReturn("", 
          menu.boxX, 
          menu.boxY, 
          menu.boxWidth, 
          menu.boxHeight, 
          STATE_MAIN_MENU);
      }
      }
      else if (state == STATE_DUEL_RULES) {
        if (action == 1) {
          autoAdvance = false;
          scrollDown();
        }
        else if (action == 6) {
          scrollUp();
          autoAdvance = false;
        }
        else if ((action == 8)||(action==KEY_SELECT)) {
          state = STATE_DUEL;
          autoAdvance = true;

          lineOffset = 0;

          // The duel uses its own question bank, so the used list and the pick counter start over
          // with it.
          scriptText = null;
          randomCounter = 0;
          textBuffer = null;
          textBuffer = new StringBuffer();

          loadText("/4.txt");
          answerIndex = pickRandomText();

          message = currentText;

          layoutText(currentText, 8, 8, 
            (screenWidth - 8) / 16 * 16, 
            (screenHeight - 58) / 16 * 16);

          frame = 0;
        }
      }
      else if (state == STATE_DUEL) {
        if (action == 1) {
          autoAdvance = false;
          frame = 0;
          scrollDown();
        }
        else if (action == 6) {
          autoAdvance = false;
          frame = 0;
          scrollUp();
        }
        else if (action == KEY_SELECT) {

          setDuelMenu();
          menu.layout();
          menu.selectedIndex = 0;
          startFade(STATE_DUEL_MENU_OPEN);
          // The question text is kept so that leaving the menu can restore it in STATE_DUEL_RESUME.
          savedMessage = message;
        }
        else if ((key == 49) || (key == 52) || (key == 55) || (key == 42))
        {
          // left player answers with 1, 4, 7 and *
          autoAdvance = true;
          frame = 0;
          // An answerIndex of n must match the nth key of the player's column.
          if (((answerIndex == 1) && (key == 49)) || ((answerIndex == 2) && (key == 52)) || ((answerIndex == 3) && (key == 55)) || ((answerIndex == 4) && (key == 42)))
          {
            frame = 0;
            returnState = state;
            state = STATE_DUEL_LEFT_CORRECT;
          }
          else
          {
            returnState = state;
            state = STATE_DUEL_LEFT_WRONG;
          }
        } else if ((key == 51) || (key == 54) || (key == 57) || (key == 35))
        {
          // right player answers with 3, 6, 9 and #
          frame = 0;
          autoAdvance = true;
          if (((answerIndex == 1) && (key == 51)) || ((answerIndex == 2) && (key == 54)) || ((answerIndex == 3) && (key == 57)) || ((answerIndex == 4) && (key == 35)))
          {
            frame = 0;
            returnState = state;
            state = STATE_DUEL_RIGHT_CORRECT;
          }
          else {
            returnState = state;
            state = STATE_DUEL_RIGHT_WRONG;
          }

        }

      } else if ((state != STATE_MAIN_MENU) && (state != STATE_200001) && (state != STATE_DUEL_MENU) && (state != STATE_PAUSE_MENU))
      {
        // Help scrolls four lines per key.
        if (state == STATE_HELP) {
          if (action == 1) {
          scrollDown();
          scrollDown();
          scrollDown();
          scrollDown();

          }
          else if (action == 6) {
          scrollUp();
          scrollUp();
          scrollUp();
          scrollUp();

          }
          else if ((action == 8)||(action==KEY_SELECT) || (action == KEY_BACK)) {
            // Returns to the menu that the help was opened from, recognised by the enable flags.
            if (menu.itemEnabled[1]) startFade(STATE_MAIN_MENU_OPEN); else if( menu.itemEnabled[3])
              startFade(STATE_PAUSE_MENU_OPEN);else
              startFade(STATE_DUEL_MENU_OPEN);
          }

        }
        else if (state == STATE_ABOUT) {
          if (action == 1) {
          scrollDown();
          }
          else if (action == 6) {
          scrollUp();
          }
          else if ((action == 8)||(action==KEY_SELECT) || (action == KEY_BACK)) {
            if (menu.itemEnabled[1]) startFade(STATE_MAIN_MENU_OPEN); else if( menu.itemEnabled[3])
              startFade(STATE_PAUSE_MENU_OPEN);else
              startFade(STATE_DUEL_MENU_OPEN);
          }

        }
        else if ((state == STATE_PIG_WON) || (state == STATE_RABBIT_WON)) {
          if (action == 1) {
          scrollDown();
          }
          else if (action == 6) {
          scrollUp();
          }
          else if ((action == 8)||(action==KEY_SELECT) || (action == KEY_BACK)) {
            startFade(STATE_MAIN_MENU_OPEN);
            menu.selectedIndex = 1;
          }

        }

      }
      else
      {
        if (state == STATE_MAIN_MENU) {
          // The flags are reapplied on every key, so a sound switch or a save made meanwhile shows
          // up.
          setMainMenu();
          menu.layout();
        } else if (state == STATE_DUEL_MENU) {
          setDuelMenu();
          menu.layout();
        }
        else if (state == STATE_PAUSE_MENU) {
          setPauseMenu();
          menu.layout();
        }
        if (action == 1)
          menu.previousItem();
        else if ((action == 2)||(action == 5)) {
        } else if (action == 6)
          menu.nextItem();
        else if (action == KEY_BACK)
        {
        // Back only acts where resume (item 0) is enabled. Without save enabled it is the duel
        // menu and resumes the duel; otherwise it resumes walking.
        if (menu.itemEnabled[0]) {
            if( !menu.itemEnabled[3]) {
              startFade(STATE_DUEL_RESUME);
              message = savedMessage;
            }else{
                startFade(STATE_WALKING);
            }
          }
        }else if ((action == 8)||(action==KEY_SELECT)) {
          switch (menu.getSelectedIndex()) {
          case 0:

            if (!menu.itemEnabled[3]) {
              startFade(STATE_DUEL_RESUME);
              message = savedMessage;
              break;
            }
            startFade(STATE_WALKING);
            break;
          case 1:
            // resetGame clears progress, and setPosition starts the player at (32, 80). showIntro
            // makes the end of the closing animation show the intro on map 7.
            resetGame();

            startFade(STATE_WALKING);

            setPosition(32, 80, 3, 3);
            showIntro = true;
            break;
          case 2:
            resetGame();
            startFade(STATE_WALKING);
            // loadGame runs at once, while the box is closing, so the loaded flags and map are in
            // place when walking starts.
            loadGame();
            break;
          case 3:
            // savedMark is set before saveSettings, so record 1 notes that a save exists and load
            // is enabled on the next main menu.
            savedMark = true;
            saveGame();
            saveSettings();
            startFade(STATE_SAVED_OPEN);
            break;
          case 4:
            startFade(STATE_MAIN_MENU_OPEN);
            setMainMenu();
            menu.layout();
            menu.selectedIndex = 1;
            break;
          case 5:
            // Duel mode: the closing box ends in the growing-square transition before
            // STATE_DUEL_INTRO.
            startFade(STATE_DUEL_INTRO);
            break;
          case 6:
            // The selection moves to the switch that is now enabled, so pressing again turns sound
            // back on.
            midlet.soundOn = false;
            stopMusic();
        menu.itemEnabled[6] = false;
        menu.itemEnabled[7] = true;
        menu.selectedIndex = 7;

            break;
          case 7:
            midlet.soundOn = true;
        playMusic();
        menu.itemEnabled[7] = false;
        menu.itemEnabled[6] = true;

        menu.selectedIndex = 6;

            break;
          case 8:
            startFade(STATE_HELP_OPEN);
            break;
          case 9:
            startFade(STATE_ABOUT_OPEN);
            break;
          case 10:
            // Settings are saved while the box closes; updateGame then ends the MIDlet in
            // STATE_EXIT.
            startFade(STATE_EXIT);
            saveSettings();
            break;
          case 11:
            startFade(STATE_STATUS_OPEN);
            lineOffset = 0;
            break;
          default:
            break;
          }

        }

        } }
    catch (Exception e) { }
  }

  // left soft key selects, right soft key goes back
  public int mapKey(int key) {
    // Results 1, 2, 5, 6 and 8 of getGameAction are the Canvas constants UP, LEFT, RIGHT, DOWN and
    // FIRE that the handlers compare with.
    if (key != -6 && key != 21 && key != -21) {
      if (key != -7 && key != 22 && key != -22) {
        return getGameAction(key);
      }
      return KEY_BACK;
    }
    return KEY_SELECT;
  }

  // reads a UTF-16 resource; a leading FF FE selects little-endian, anything else big-endian
  public void loadText(String name) {
    // Each character takes two bytes, so FF FE 41 00 reads as 'A'. scriptText changes only if the
    // whole read succeeds.
    InputStream in = getClass().getResourceAsStream(name);
    try {
      int first = in.read();
      int second = in.read();
      StringBuffer buffer = new StringBuffer();
      if (first == 255 && second == 254) {
        int low;
        while ((low = in.read()) >= 0) {
          buffer.append((char) (in.read() << 8 | low));
        }
      } else {
        int high;
        while ((high = in.read()) >= 0) {
          buffer.append((char) (high << 8 | in.read()));
        }
      }
      in.close();
      scriptText = buffer.toString();
    } catch (Exception e) {
    }
  }

  /**
   * Finds the first "n." for the single digit n and returns what follows it, up to and including
   * the next "!*" or to the end. For example, number 2 in "1.ab!*2.cd!*" gives "cd!*", and no
   * match gives an empty string.
   */
  public String extractItem(int number, String text) {
    StringBuffer buffer = new StringBuffer();
    int i = 0;
    while (i < text.length() - 1) {
      if (text.charAt(i) != number + 48 || text.charAt(i + 1) != '.') {
        i++;
        continue;
      }
      if (i + 1 != text.length() - 1) {
        for (int j = i + 2; j < text.length(); j++) {
          buffer.append(text.charAt(j));
          if (buffer.length() > 2 && buffer.charAt(buffer.length() - 1) == '*'
              && buffer.charAt(buffer.length() - 2) == '!') {
            return buffer.toString();
          }
        }
      }
      break;
    }
    return buffer.toString();
  }

  // picks an unused question: '+' starts a question, '*' ends its text,
  // '/' separates the options, '-' precedes the answer digit
  public int pickRandomText() {
    // The current chapter bank is loaded on first use.
    if (scriptText == null) {
      loadChapterText();
    }
    // Scanning starts at a random position. At a '+' whose position is unused, the question starts
    // after it; a used '+' or a '~' jumps to a new random position.
    int pos = nextRandom() % scriptText.length();
    int length = scriptText.length();
    int start = 0;
    randomCounter++;
    if (randomCounter >= 80) {
      randomCounter = 0;
      textBuffer = null;
      textBuffer = new StringBuffer();
    }
    StringBuffer buffer = new StringBuffer();
    for (; pos < length; pos++) {
      char ch = scriptText.charAt(pos);
      if (ch == '+') {
        if (!isQuestionUsed(pos)) {
          start = pos + 1;
          break;
        }
        pos = nextRandom() % scriptText.length();
      }
      if (ch == '~') {
        pos = nextRandom() % scriptText.length();
      }
    }
    // If the scan ran off the end, the used list is cleared and the scan repeats from a new random
    // position.
    if (pos == length) {
      textBuffer = null;
      textBuffer = new StringBuffer();
      for (int i = nextRandom() % scriptText.length(); i < length; i++) {
        char ch = scriptText.charAt(i);
        if (ch == '+') {
          if (!isQuestionUsed(i)) {
            start = i + 1;
            break;
          }
          i = nextRandom() % scriptText.length();
        }
        if (ch == '~') {
          i = nextRandom() % scriptText.length();
        }
      }
    }
    // Parses from the chosen start. For "+Q*a/b/c-2" it builds Q, then "!*1.a", "!*2.b" and
    // "!*3.c", sets optionCount to 3 and returns 2.
    int readQuestion = 2000001;
    int readOptions = 2000002;
    int readAnswer = 2000003;
    int optionNumber = 2;
    int index = start;
    int mode = readQuestion;
    while (true) {
      if (mode == readQuestion) {
        char ch = scriptText.charAt(index);
        if (ch == '*') {
          mode = readOptions;
          buffer.append('!');
          buffer.append('*');
          buffer.append('1');
          buffer.append('.');
        } else {
          buffer.append(ch);
        }
        index++;
        continue;
      }
      if (mode != readOptions) {
        int answer = scriptText.charAt(index) - 48;
        currentText = buffer.toString();
        return answer;
      }
      char ch = scriptText.charAt(index);
      if (ch == '-') {
        mode = readAnswer;
      } else if (ch == '/') {
        buffer.append('!');
        buffer.append('*');
        buffer.append((char) (optionNumber + 48));
        optionCount = optionNumber;
        optionNumber++;
        buffer.append('.');
      } else {
        buffer.append(ch);
      }
      index++;
    }
  }

  // used question positions are kept in textBuffer as two chars each
  public boolean isQuestionUsed(int pos) {
    // Checks whether pos was picked before and records it if not, so the first call for a position
    // returns false and later ones return true. Each position takes two chars, its high and low 16
    // bits: 70000 is stored as 1 and 4464, and (1 << 16) + 4464 = 70000.
    int length = textBuffer.length();
    if (length == 0) {
      char high = (char) (pos >> 16);
      char low = (char) pos;
      textBuffer.append(high);
      textBuffer.append(low);
      return false;
    }
    for (int i = 0; i < length - 1; i += 2) {
      if (pos == (textBuffer.charAt(i) << 16) + textBuffer.charAt(i + 1)) {
        return true;
      }
    }
    char high = (char) (pos >> 16);
    char low = (char) pos;
    textBuffer.append(high);
    textBuffer.append(low);
    return false;
  }

  /**
   * The duel arena is always map 2, viewed from (123, 123).
   */
  public void drawArena(Graphics graphics) {
    midlet.map.paintMap(graphics, 2, 123, 123, screenWidth, screenHeight);
  }

  /**
   * Arena, platform and both duel figures in their resting poses, used as the background behind
   * duel menus and boxes.
   */
  public void drawScene(Graphics graphics) {
    drawArena(graphics);
    drawGround(graphics);
    drawCharacter(graphics, itemX, screenHeight - 10, unit % 2 + 2);
    drawNpcSprite(graphics, npcX, screenHeight - 10, unit % 2);
  }

  public void drawGround(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Anchored bottom-left at x = 88 - 64 = 24 and 10 px below the screen, so only its top part
    // shows.
    graphics.drawImage(platformImage, screenWidth / 2 - 64, screenHeight + 10, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Every game sprite is required, since loadImage ends the MIDlet when one fails to load.
   */
  public void loadImages() {
    pigImage = loadImage("/pig.png");
    rabbitImage = loadImage("/rabbit.png");
    upDownImage = loadImage("/updown.png");
    wokImage = loadImage("/wok.png");
    platformImage = loadImage("/plateform.png");
    enemyImage = loadImage("/enemy.png");
  }

  /**
   * Maps a pose to a rabbit frame. Poses 0 to 7 are the walking poses by direction, and 8 and 9
   * appear in attacks and shoves, with 9 adding frame 9 beside frame 8. Other poses draw nothing.
   */
  public void drawNpcSprite(Graphics graphics, int x, int y, int pose) {
    if (pose == 0) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 7, x, y);
    } else if (pose == 1) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 6, x, y);
    } else if (pose == 2) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 3, x, y);
    } else if (pose == 3) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 2, x, y);
    }
    if (pose == 4) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 5, x, y);
    } else if (pose == 5) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 4, x, y);
    } else if (pose == 6) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 1, x, y);
    } else if (pose == 7) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 0, x, y);
    } else if (pose == 8) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 8, x, y);
    } else if (pose == 9) {
      drawFrame(graphics, rabbitImage, rabbitFrames, 8, x - 6, y);
      drawFrame(graphics, rabbitImage, rabbitFrames, 9, x - 19, y - 6);
    }
  }

  /**
   * Maps a pose to pig frames. Poses 0 to 7 are the walking poses, and 8 to 11 are composites with
   * extra frames used in attacks and duel pushes; poses 9 and 11 also draw rabbit frame 9.
   */
  public void drawCharacter(Graphics graphics, int x, int y, int pose) {
    if (pose == 0) {
      drawFrame(graphics, pigImage, pigFrames, 10, x, y);
    } else if (pose == 1) {
      drawFrame(graphics, pigImage, pigFrames, 11, x, y);
    } else if (pose == 2) {
      drawFrame(graphics, pigImage, pigFrames, 6, x, y);
    } else if (pose == 3) {
      drawFrame(graphics, pigImage, pigFrames, 7, x, y);
    }
    if (pose == 4) {
      drawFrame(graphics, pigImage, pigFrames, 8, x, y);
    } else if (pose == 5) {
      drawFrame(graphics, pigImage, pigFrames, 9, x, y);
    } else if (pose == 6) {
      drawFrame(graphics, pigImage, pigFrames, 4, x, y);
    } else if (pose == 7) {
      drawFrame(graphics, pigImage, pigFrames, 5, x, y);
    } else if (pose == 8) {
      drawFrame(graphics, pigImage, pigFrames, 1, x + 10, y - 12);
      drawFrame(graphics, pigImage, pigFrames, 6, x, y);
    } else if (pose == 9) {
      drawFrame(graphics, pigImage, pigFrames, 0, x + 10, y - 2);
      drawFrame(graphics, rabbitImage, rabbitFrames, 9, x + 19, y - 5);
      drawFrame(graphics, pigImage, pigFrames, 7, x, y);
    } else if (pose == 10) {
      drawFrame(graphics, pigImage, pigFrames, 3, x + 2, y - 13);
      drawFrame(graphics, pigImage, pigFrames, 11, x, y);
    } else if (pose == 11) {
      drawFrame(graphics, pigImage, pigFrames, 2, x - 8, y);
      drawFrame(graphics, rabbitImage, rabbitFrames, 9, x - 19, y + 2);
      drawFrame(graphics, pigImage, pigFrames, 10, x, y);
    }
  }

  // opening animation of the two-player duel
  public void drawDuelIntro(Graphics graphics, int step) {
    // Step plan for unit 17: steps 0 to 16 walk both figures in, 17 to 19 the rabbit shoves, 20 to
    // 22 both stand 10 px further left, and 23 to 25 the pig shoves back. From step 26 the figures
    // go back to their start and the rules box opens, which leaves this state.
    drawGround(graphics);
    if (step < unit) {
      // The pig walks in from -20 and the rabbit from the right edge, 5 px per step; at step 16
      // they are at 60 and 96.
      drawCharacter(graphics, step * 5 - 20, screenHeight - 10, step % 2 + 2);
      drawNpcSprite(graphics, screenWidth - step * 5, screenHeight - 10, step % 2);
    } else if (step < unit + stepCount / 2) {
      drawCharacter(graphics, unit * 5 - 20 - ((step - unit) % 3 == 2 ? 3 : 0), screenHeight - 10, (step - unit) % 3 == 2 ? 7 : 2);
      drawNpcSprite(graphics, screenWidth - unit * 5, screenHeight - 10, 7 + ((step - unit) % 3 == 0 ? -7 : (step - unit) % 3));
    } else if (step < unit + stepCount / 2 + 3) {
      drawCharacter(graphics, unit * 5 - 20 - 10, screenHeight - 10, unit % 2 + 2);
      drawNpcSprite(graphics, screenWidth - unit * 5 - 10, screenHeight - 10, unit % 2);
    } else if (step < unit + stepCount / 2 + 3 + stepCount / 2) {
      int phase = (step - unit + stepCount / 2 + 3) % 3;
      drawNpcSprite(graphics, screenWidth - unit * 5 + (phase == 2 ? 3 : 0) - 10, screenHeight - 10, 0);
      drawCharacter(graphics, unit * 5 - 20 - 10, screenHeight - 10, 7 + (phase == 0 ? -5 : phase));
    } else {
      drawCharacter(graphics, unit * 5 - 20, screenHeight - 10, unit % 2 + 2);
      drawNpcSprite(graphics, screenWidth - unit * 5, screenHeight - 10, unit % 2);
      showTextAndReturn("\u5de6\u8fb9\u73a9\u5bb61\u30014\u30017\u3001\uff0a\u952e\uff0c\u9009\u62e9\u7b2c\u4e00\u4e8c\u4e09\u56db\u9879\uff0c\u53f3\u8fb9\u73a9\u5bb63\u30016\u30019\u3001#\u9009\u62e9\u7b2c\u4e00\u4e8c\u4e09\u56db\u9879\u3002\u628a\u5bf9\u65b9\u6253\u51fa\u64c2\u53f0\u5373\u83b7\u5f97\u80dc\u5229\u3002",
          8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16, STATE_DUEL_RULES);
      frame = 0;
      itemX = unit * 5 - 20;
      npcX = screenWidth - unit * 5;
    }
  }

  /**
   * Starts the growing square drawn at the end of paint. When it finishes, or a key cuts it short,
   * the state becomes nextState.
   */
  public void startTransition(int nextState) {
    returnState = nextState;
    sleepMs = 20;
    frame = 0;
    transitionActive = true;
  }

  // frames are stored as x, y, width, height; drawn with the top-left corner at (x, y)
  public void drawFrameTopLeft(Graphics graphics, Image image, int[] frames, int index, int x, int y) {
    // Clips to one frame, then shifts the whole sheet so that frame lands at (x, y).
    int base = index << 2;
    graphics.setClip(x, y, frames[base + 2], frames[base + 3]);
    graphics.drawImage(image, x - frames[base], y - frames[base + 1], 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  // draws a frame standing on (x, y)
  public void drawFrame(Graphics graphics, Image image, int[] frames, int index, int x, int y) {
    // For pig frame 4, (0, 0, 23, 25), at (x, y) the clip covers x to x + 23 and y - 25 to y, and
    // the sheet is drawn at (x, y - 25), so the frame's bottom edge sits on y.
    int base = index << 2;
    graphics.setClip(x, y - frames[base + 3], frames[base + 2], frames[base + 3]);
    graphics.drawImage(image, x - frames[base], y - frames[base + 3] - frames[base + 1], 0);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public void drawHelp(Graphics graphics) {
    // Same three-pass shadow as drawLabel, inside the fixed help box.
    menu.drawPanel(graphics, boxX, boxY, boxW, boxH);
    graphics.setColor(148, 150, 57);
    drawTextBox(graphics, helpText, boxX - 2, boxY, boxW / 16 * 16, boxH / 16 * 16);
    drawTextBox(graphics, helpText, boxX - 2, boxY + 1, boxW / 16 * 16, boxH / 16 * 16);
    graphics.setColor(16777215);
    drawTextBox(graphics, helpText, boxX + 1 - 2, boxY, boxW / 16 * 16, boxH / 16 * 16);
  }

  public void drawAbout(Graphics graphics) {
    menu.drawPanel(graphics, boxX, boxY, boxW, boxH);
    graphics.setColor(148, 150, 57);
    drawTextBox(graphics, aboutText, boxX - 2, boxY, boxW / 16 * 16, boxH / 16 * 16);
    drawTextBox(graphics, aboutText, boxX - 2, boxY + 1, boxW / 16 * 16, boxH / 16 * 16);
    graphics.setColor(16777215);
    drawTextBox(graphics, aboutText, boxX + 1 - 2, boxY, boxW / 16 * 16, boxH / 16 * 16);
  }

  // queues the player's last direction so the follower can replay it
  public int pushMove(int dir) {
    // Entries stop at 19: once queueLength passes 18 the move is dropped and -23 is returned. The
    // entry is facing, which the tryMove methods change only after this call, so it holds the
    // direction from before the current move; dir is only returned.
    if (queueLength > 18) {
      return -23;
    }
    moveQueue[queueLength++] = facing;
    return dir;
  }

  public int popMove() {
    // Removes the head and shifts the rest down. queueLength shrinks only while it is at least 8,
    // so pops alone never take it below 7, where drawPlayer has already stopped the follower.
    int first = moveQueue[0];
    if (queueLength >= 8) {
      queueLength--;
    }
    for (int i = 0; i < queueLength + 1; i++) {
      moveQueue[i] = moveQueue[i + 1];
    }
    return first;
  }

  public void idle() {
  }

  /**
   * Follower moves use the player's moveStep and set followDir to the matching DIR_ value.
   */
  public void moveFollowerUp() {
    followY -= moveStep;
    followDir = 2;
  }

  public void moveFollowerDown() {
    followY += moveStep;
    followDir = 3;
  }

  public void moveFollowerLeft() {
    followX -= moveStep;
    followDir = 0;
  }

  public void moveFollowerRight() {
    followX += moveStep;
    followDir = 1;
  }

  /**
   * Places the player for a map change or a new game and clamps the camera as paint does. It
   * empties the follow queue and puts the follower beside the player, so nothing from the old map
   * is replayed.
   */
  public void setPosition(int x, int y, int dir, int step) {
    playerX = x;
    playerY = y;
    facing = dir;
    moveStep = step;
    cameraX = playerX - 60;
    cameraY = playerY - 60;
    if (cameraX > midlet.map.pixelWidth - screenWidth) {
      cameraX = midlet.map.pixelWidth - screenWidth;
    }
    if (cameraY > midlet.map.pixelHeight - screenHeight) {
      cameraY = midlet.map.pixelHeight - screenHeight;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    queueLength = 0;
    followX = playerX + 5;
    followY = playerY - 3;
  }

  public void drawPlayer(Graphics graphics) {
    // Whoever is lower on screen is drawn last, so it overlaps the other.
    if (followY >= playerY) {
      drawCharacter(graphics, playerX - cameraX, playerY - cameraY, facing * 2 + walkFrame);
      drawNpcSprite(graphics, followX - cameraX - 5, followY - cameraY, followDir * 2 + followFrame);
    } else {
      drawNpcSprite(graphics, followX - cameraX - 5, followY - cameraY, followDir * 2 + followFrame);
      drawCharacter(graphics, playerX - cameraX, playerY - cameraY, facing * 2 + walkFrame);
    }
    // The follower waits until more than 15 moves are queued and then moves until fewer than 8 are
    // left, so it trails the player by 7 to 15 moves.
    if (queueLength > 15) {
      followerWaiting = false;
    } else if (queueLength < 8) {
      followerWaiting = true;
    }
    // The follower steps once per painted frame, not once per key, using the oldest queued
    // direction.
    if (!followerWaiting) {
      followFrame = 1 - followFrame;
      int dir = popMove();
      if (dir == 2) {
        moveFollowerUp();
      } else if (dir == 3) {
        moveFollowerDown();
      } else if (dir == 0) {
        moveFollowerLeft();
      } else if (dir == 1) {
        moveFollowerRight();
      }
    }
    if (keyHeld && state == STATE_WALKING) {
      walkFrame = 1 - walkFrame;
    }
  }

  public void tryMoveUp() {
    // The probe is 7 px right of the player and 2 px up, one step ahead. The event checks after
    // the move read it.
    probeX = playerX + 7;
    probeY = playerY - moveStep - 2;
    if (!midlet.map.isBlocked(playerX + 7, playerY - moveStep - 2, width, height)) {
      playerY -= moveStep;
      pushMove(2);
    }
    // Facing changes even when the way is blocked, so the player turns toward the blocked tile.
    facing = 2;
  }

  public void tryMoveDown() {
    probeX = playerX + 7;
    probeY = playerY + moveStep - 2;
    if (!midlet.map.isBlocked(playerX + 7, playerY + moveStep - 2, width, height)) {
      playerY += moveStep;
      pushMove(3);
    }
    facing = 3;
  }

  public void tryMoveLeft() {
    probeX = playerX - moveStep + 7;
    probeY = playerY - 2;
    if (!midlet.map.isBlocked(playerX - moveStep + 7, playerY - 2, width, height)) {
      playerX -= moveStep;
      pushMove(0);
    }
    facing = 0;
  }

  public void tryMoveRight() {
    probeX = playerX + moveStep + 7;
    probeY = playerY - 2;
    if (!midlet.map.isBlocked(playerX + moveStep + 7, playerY - 2, width, height)) {
      playerX += moveStep;
      pushMove(1);
    }
    facing = 1;
  }

  /**
   * Half-open box test: with playerX 60 and width 5 the player covers 60 to 64, so a box starting
   * at x 65 does not overlap.
   */
  public boolean overlapsPlayer(int x, int y, int w, int h) {
    if (playerX < x + w && playerY < y + h && x < playerX + width && y < playerY + height) {
      return true;
    }
    return false;
  }

  /**
   * Same half-open test for two given boxes, so boxes that only touch do not overlap.
   */
  public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    if (x2 < x1 + w1 && y2 < y1 + h1 && x1 < x2 + w2 && y1 < y2 + h2) {
      return true;
    }
    return false;
  }

  /**
   * Unlike the walking screen, this draws the map layers before the player, so the sprites stay on
   * top. drawPlayer also steps the follower here.
   */
  public void drawWorld(Graphics graphics) {
    midlet.map.paintMap(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);
    midlet.map.drawMapLayers(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);
    drawPlayer(graphics);
  }

  /**
   * Opens a paged dialog at once, without the box animation. Its height is cut to whole lines, so
   * 35 becomes 32, and advanceDialog decides where the game goes after the last page.
   */
  public void showDialog(String[] dialog, int x, int y, int w, int h) {
    currentDialog = dialog;
    int boxHeight = h / 16 * 16;
    layoutText(currentDialog[0], x, y, w, boxHeight);
    textX = x;
    textY = y;
    textW = w;
    textH = boxHeight;
    stateBeforeDialog = state;
    state = STATE_DIALOG;
  }

  /**
   * handleKey has already scrolled one line before this call, so this tries a second line. When a
   * page is used up it shows the next one, and after the last page it picks the next state from
   * the story flags.
   */
  public void advanceDialog() {
    if (scrollUp() < 0) {
      lineOffset = 0;
      if (dialogIndex < currentDialog.length - 1) {
        dialogIndex++;
        layoutText(currentDialog[dialogIndex], textX, textY, textW, textH);
      } else {
        // The riddle menu opens only when (tile x - 9) + (tile y - 11) of the player exceeds 2;
        // tile (12, 11), for example, gives 3.
        if (poemQuizActive && playerX / 16 - 9 + playerY / 16 - 11 > 2) {
          state = STATE_CAVE_MENU;
          caveMenu.selectedIndex = 0;
          caveMenu.layout();
        } else if (mapId == 0 && !cureState) {
          answerIndex = pickRandomText();
          state = STATE_QUIZ;
          answeredCount = 0;
          correctCount = 0;
          quizTotal = 10;
          excellentScore = 9;
          goodScore = 8;
          passScore = 7;
          layoutText(currentText, 8, 8, screenWidth - 16, screenHeight - 58);
          state = STATE_QUIZ;
        } else if (mapId == 0 && cureState) {
          if (herbObtained) {
            showTextAndReturn("\u5f97\u5230\u7530\u4e03", 8, 8, screenWidth - 16, (screenHeight - 58) / 16 * 16, STATE_NOTICE);
          } else {
            mapId = 2;
            state = STATE_WALKING;
            setPosition(368, 32, 3, 3);
          }
        } else if (enemyHp == 3000) {
          layoutText("以后的故事会更精彩，请期待续集。",
              8, 8, screenWidth - 16, (screenHeight - 58) / 16 * 16);
          state = STATE_ENDING;
        } else {
          state = STATE_WALKING;
        }
        // Reset so the next dialog starts on its first page.
        dialogIndex = 0;
        keyHeld = false;
      }
    }
  }

  public void drawDialog(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    menu.drawDialogBox(graphics, textX, textY, textW, textH);
    graphics.setColor(148, 150, 57);
    // Drawn 5 px higher than the box, with the same three-pass shadow as drawLabel.
    drawTextBox(graphics, "", textX, textY - 5, textW, textH);
    drawTextBox(graphics, "", textX - 1, textY - 5, textW, textH);
    graphics.setColor(16777215);
    drawTextBox(graphics, "", textX, textY + 1 - 5, textW, textH);
  }

  // talks to whoever stands on the tile in front of the player
  public boolean checkMapEvents(int map) {
    // These are the tiles under the four corners of the width x height box at the probe point. A
    // match on any corner triggers the event.
    int[] tileX = new int[4];
    int[] tileY = new int[4];
    tileX[0] = midlet.map.toTile(probeX, probeY)[0];
    tileY[0] = midlet.map.toTile(probeX, probeY)[1];
    tileX[1] = midlet.map.toTile(probeX + width, probeY)[0];
    tileY[1] = midlet.map.toTile(probeX + width, probeY)[1];
    tileX[2] = midlet.map.toTile(probeX, probeY - height)[0];
    tileY[2] = midlet.map.toTile(probeX, probeY - height)[1];
    tileX[3] = midlet.map.toTile(probeX + width, probeY - height)[0];
    tileY[3] = midlet.map.toTile(probeX + width, probeY - height)[1];
    // The probe is used up here, after checkTownEvents has read it in handleKey.
    probeX = -100;
    probeY = -100;
    // The first matching corner wins, and each event returns at once.
    for (int i = 0; i < tileX.length; i++) {
      if (map == 0) {
        if (tileX[i] == 25 && tileY[i] == 2) {
          String[] ss = {"\u9053\u58eb\uff1a  \u4f60\u4e5f\u662f\u60f3\u8981\u836f\u7684\u561b\uff0c  \u90a3\u5c31\u6309\u89c4\u77e9\u6765\u5427\u3002"};
          // Clearing cureState makes advanceDialog start the cave quiz after this greeting.
          cureState = false;
          showDialog(ss, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
      } else if (map == 1) {
        if (tileX[i] == 8 && tileY[i] == 2) {
          showTextAndReturn("\u524d\u5f80\u9ad8\u8001\u5e84", 8, 8, screenWidth - 16, 32, STATE_NOTICE);
          // Setting the state directly skips the box opening; closing the notice steps the player
          // back off the tile in handleKey.
          state = STATE_NOTICE;
          return true;
        }
        if (tileX[i] == 6 && tileY[i] == 12) {
          showTextAndReturn("\u524d\u5f80\u5b89\u9633", 8, 8, screenWidth - 16, 32, STATE_NOTICE);
          state = STATE_NOTICE;
          return true;
        }
        if (tileX[i] == 14 && tileY[i] == 23) {
          showTextAndReturn("\u524d\u5f80\u5973\u513f\u56fd", 8, 8, screenWidth - 16, 32, STATE_NOTICE);
          state = STATE_NOTICE;
          return true;
        }
        if (tileX[i] == 19 && tileY[i] == 18) {
          showTextAndReturn("\u524d\u5f80\u4e91\u6808\u6d1e", 8, 8, screenWidth - 16, 32, STATE_NOTICE);
          state = STATE_NOTICE;
          return true;
        }
      } else if (map == 2) {
        if (tileX[i] == 20 && tileY[i] == 16) {
          // Villagers switch to the thanks line once the queen clears plagueActive after the herb
          // is found.
          showDialog(plagueActive ? girlLines1 : thanksLines, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          // Talking here also clears needRoad.
          needRoad = false;
          return true;
        }
        if (tileX[i] == 24 && tileY[i] == 11) {
          showDialog(plagueActive ? patientLines1 : thanksLines, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 22 && tileY[i] == 5) {
          showDialog(plagueActive ? patientLines2 : thanksLines, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 27 && tileY[i] == 27) {
          showDialog(plagueActive ? patientLines3 : thanksLines, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 20 && tileY[i] == 29) {
          showTextAndReturn("\u524d\u5f80\u738b\u5bab", 8, 8, screenWidth - 16, 32, STATE_NOTICE);
          state = STATE_NOTICE;
          return true;
        }
        if (tileX[i] == 21 && tileY[i] == 24) {
          showTextAndReturn("\u524d\u5f80\u5c71\u6d1e", 8, 8, screenWidth - 16, 32, STATE_NOTICE);
          state = STATE_NOTICE;
          return true;
        }
      } else if (map == 3) {
        if (tileX[i] == 15 && tileY[i] == 24) {
          showDialog(plagueActive ? passerbyLines : lateLines, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          needRoad = false;
          return true;
        }
        if (tileX[i] == 5 && tileY[i] == 17) {
          showDialog(townLines1, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 25 && tileY[i] == 18) {
          showDialog(townLines2, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 22 && tileY[i] == 7) {
          showDialog(townLines3, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
      } else if (map == 4) {
        if (tileX[i] == 16 && tileY[i] == 17) {
          showDialog(manorVillagerLines1, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 1 && tileY[i] == 14) {
          showDialog(manorVillagerLines2, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 4 && tileY[i] == 8) {
          showDialog(manorVillagerLines3, 0, screenHeight - 35, screenWidth, 35);
          undoStep();
          return true;
        }
        if (tileX[i] == 9 && tileY[i] == 11) {
          if (firstMasterTalk) {
            showDialog(masterLines, 0, screenHeight - 35, screenWidth, 35);
            firstMasterTalk = false;
            poemQuizActive = true;
          } else {
            showDialog(poemLines, 0, screenHeight - 35, screenWidth, 35);
            if (manorPending) {
              poemQuizActive = true;
            } else {
              poemQuizActive = false;
            }
          }
          undoStep();
          return true;
        }
      } else if (map == 5) {
        if (tileX[i] == 4 && tileY[i] == 1) {
          showDialog(herbObtained ? queenCuredLines : queenLines, 0, screenHeight - 35, screenWidth, 35);
          // Meeting the queen unlocks the cave gate on map 2. With the herb it also ends the
          // plague and lifts the block on the map 2 exit.
          caveLocked = false;
          if (herbObtained) {
            plagueActive = false;
            needGirlState = false;
          }
          undoStep();
          return true;
        }
      } else if (map == 6) {
        if (tileX[i] == 40 && tileY[i] == 4) {
          // Final battle: the player's stats are refilled, and the enemy gets HP 3000, defense 80
          // and attack 205. setEnemyStats is not called, so the full HP is set here for the health
          // bar and the endgame checks.
          playerHp = getHealth(level);
          playerAttack = getAttack(level);
          playerDefense = getDefense(level);
          startBattle(1, 3000, 80, 205, 1, 0);
          enemyHp = 3000;
          return true;
        }
      } else if (map == 7 && tileX[i] == 11 && tileY[i] == 3) {
        // The first talk shows the full chief script, and later talks the short line.
        showDialog(firstChiefTalk ? chiefLines : chiefRepeatLines, 0, screenHeight - 35, screenWidth, 35);
        firstChiefTalk = false;
        undoStep();
        return true;
      }
    }
    return false;
  }

  // handles exits, gates and schools on the tile in front of the player
  public boolean checkTownEvents(int map) {
    // Uses the same four probe corners as checkMapEvents but leaves the probe in place for it.
    int[] tileX = new int[4];
    int[] tileY = new int[4];
    tileX[0] = midlet.map.toTile(probeX, probeY)[0];
    tileY[0] = midlet.map.toTile(probeX, probeY)[1];
    tileX[1] = midlet.map.toTile(probeX + width, probeY)[0];
    tileY[1] = midlet.map.toTile(probeX + width, probeY)[1];
    tileX[2] = midlet.map.toTile(probeX, probeY - height)[0];
    tileY[2] = midlet.map.toTile(probeX, probeY - height)[1];
    tileX[3] = midlet.map.toTile(probeX + width, probeY - height)[0];
    tileY[3] = midlet.map.toTile(probeX + width, probeY - height)[1];
    for (int i = 0; i < tileX.length; i++) {
      if (map == 0) {
        // Cave exit: any corner on row 30 between x 0 and 9 leads to map 2; the loop still checks
        // the other corners.
        if (tileX[i] >= 0 && tileX[i] <= 9 && tileY[i] == 30) {
          mapId = 2;
          bannerTimer = 20;
          setPosition(368, 32, 3, 3);
        }
      } else if (map == 1) {
        if (tileX[i] == 11 && tileY[i] == 0) {
          // Each exit sets the new map, shows its banner and places the player, and some also
          // start a story dialog while their flag is still set.
          mapId = 7;
          bannerTimer = 20;
          setPosition(96, 256, 3, 3);
          return true;
        }
        if (tileX[i] == 1 && tileY[i] == 10) {
          mapId = 4;
          bannerTimer = 20;
          setPosition(256, 368, 3, 3);
          if (manorPending) {
            showDialog(manorHintLines, 0, screenHeight - 35, screenWidth, 35);
          }
          return true;
        }
        if (tileX[i] == 17 && tileY[i] == 21) {
          mapId = 3;
          bannerTimer = 20;
          setPosition(240, 464, 3, 3);
          if (needRoad) {
            showDialog(crowdLines, 0, screenHeight - 35, screenWidth, 35);
          }
          return true;
        }
        if (tileX[i] == 3 && tileY[i] == 19) {
          mapId = 2;
          bannerTimer = 20;
          setPosition(352, 464, 3, 3);
          if (needGirlState) {
            showDialog(plagueIntroLines, 0, screenHeight - 35, screenWidth, 35);
          }
          return true;
        }
        if (tileX[i] == 28 && tileY[i] == 1) {
          mapId = 6;
          bannerTimer = 20;
          setPosition(0, 128, 3, 3);
          return true;
        }
        // Road blocks on map 1 depend on story flags. Each lays out its message and steps the
        // player back without returning, so the later corners are still tested.
        if (tileX[i] <= 10 && tileX[i] >= 6 && tileY[i] == 13 && manorPending) {
          state = STATE_BLOCKED_MANOR;
          layoutText("\u4f60\u8fd8\u6ca1\u6709\u53bb\u9ad8\u8001\u5e84\u627e\u79d8\u7c4d\u3002", 8, 8, screenWidth - 16, 32);
          undoStep();
        } else if (tileX[i] == 13 && tileY[i] == 24 && needRoad) {
          state = STATE_BLOCKED_ROAD;
          layoutText("\u4f60\u8fd8\u6ca1\u6709\u53bb\u5b89\u9633\u95ee\u8def\u3002", 8, 8, screenWidth - 16, 32);
          undoStep();
        } else if (tileX[i] == 20 && tileY[i] == 16 && needGirlState) {
          state = STATE_BLOCKED;
          layoutText("\u4f60\u8fd8\u6ca1\u6709\u53bb\u5973\u513f\u56fd\u3002", 8, 8, screenWidth - 16, 32);
          undoStep();
        }
      } else if (map == 2) {
        if (tileX[i] >= 22 && tileX[i] <= 24 && tileY[i] == 30) {
          // The exit to map 1 stays closed until the queen ends the plague.
          if (!needGirlState) {
            mapId = 1;
            setPosition(48, 336, 3, 3);
            return true;
          }
          state = STATE_BLOCKED;
          layoutText("\u4f60\u8fd8\u6ca1\u6709\u6cbb\u597d\u5973\u513f\u56fd\u7684\u761f\u75ab\uff01", 8, 8, screenWidth - 16,
              32);
          undoStep();
          probeX = -100;
          probeY = -100;
        } else {
          // The cave gate opens after the queen has been met.
          if (tileX[i] == 23 && tileY[i] == 0) {
            if (caveLocked) {
              state = STATE_BLOCKED;
              layoutText("\u7981\u6b62\u901a\u8fc7\uff01", 8, 8, screenWidth - 16, 32);
              undoStep();
            } else {
              mapId = 0;
              bannerTimer = 20;
              setPosition(64, 464, 2, 3);
            }
            return true;
          }
          if (tileX[i] >= 4 && tileX[i] <= 5 && tileY[i] == 14) {
            mapId = 5;
            bannerTimer = 20;
            setPosition(64, 320, 2, 3);
            return true;
          }
          if (tileX[i] >= 3 && tileX[i] <= 4 && tileY[i] == 2) {
            startSchoolQuiz();
            return true;
          }
        }
      } else if (map == 3) {
        if (tileX[i] >= 14 && tileX[i] <= 18 && tileY[i] == 30) {
          if (!needRoad) {
            mapId = 1;
            setPosition(272, 368, 3, 3);
            return true;
          }
          state = STATE_BLOCKED;
          layoutText("\u4f60\u8fd8\u6ca1\u6709\u95ee\u8def", 8, 8, screenWidth - 16, 32);
          undoStep();
          probeX = -100;
          probeY = -100;
        } else if (tileX[i] >= 15 && tileX[i] <= 16 && tileY[i] == 18) {
          startSchoolQuiz();
          return true;
        }
      } else if (map == 4) {
        if (tileX[i] >= 8 && tileX[i] <= 19 && tileY[i] == 24) {
          if (!manorPending) {
            mapId = 1;
            setPosition(16, 192, 3, 3);
            return true;
          }
          state = STATE_BLOCKED;
          layoutText("\u4f60\u8fd8\u6ca1\u6709\u627e\u5230\u79d8\u7c4d\uff01", 8, 8, screenWidth - 16, 32);
          undoStep();
          probeX = -100;
          probeY = -100;
        } else {
          if (tileX[i] >= 16 && tileX[i] <= 17 && tileY[i] == 7) {
            startSchoolQuiz();
            return true;
          }
          // After the master's poem, walking far enough from tile (9, 11) on this map brings up
          // the riddle dialog; its end opens the cave menu through advanceDialog.
          if (poemQuizActive && tileX[i] - 9 + (tileY[i] - 11) > 3) {
            showDialog(new String[]{"\u6ce2\u6ce2\uff1a\u4ec0\u4e48\u610f\u601d\u5462\uff1f!*\u53bb\u5e74\u9ad8\u5e84\u5a5a\u59fb\u7ed3\uff0c!*\u4e91\u6563\u82b1\u5f00\u53c8\u4e00\u5e74\uff0c!*\u6808\u522b\u897f\u53bb\u6210\u6b63\u679c\uff0c!*\u6d1e\u5929\u5df2\u662f\u4e5d\u9704\u5929",
                "\u8587\u8587\uff1a\u4f1a\u662f\u54ea\u91cc\u5462\uff1f"}, 0, screenHeight - 35, screenWidth, 35);
          }
        }
      } else if (map == 5) {
        if (tileX[i] >= 2 && tileX[i] <= 7 && tileY[i] == 21) {
          mapId = 2;
          bannerTimer = 20;
          setPosition(64, 256, 2, 3);
          return true;
        }
      } else if (map == 6) {
        if (tileX[i] >= 0 && tileX[i] <= 1 && tileY[i] == 9) {
          mapId = 1;
          bannerTimer = 20;
          setPosition(448, 96, 2, 3);
          return true;
        }
      } else if (map == 7) {
        if (tileX[i] >= 5 && tileX[i] <= 8 && tileY[i] == 16) {
          mapId = 1;
          setPosition(176, 32, 3, 3);
          return true;
        }
        if ((tileX[i] == 6 || tileX[i] == 7) && tileY[i] == 8) {
          startSchoolQuiz();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Chooses the school quiz. The first is the entrance quiz, and map 0 runs the cave quiz.
   * Elsewhere a level cap per map applies (below 9 on map 7, 12 on map 4, 16 on map 3 and 18 on
   * map 2); past it the level-too-high text is shown.
   */
  public void startSchoolQuiz() {
    if (firstQuiz) {
      showTextAndReturn("\u5bf9\u6bcf\u4e00\u4e2a\u6765\u5730\u72f1\u5b66\u5e9c\u7684\u5b66\u751f\u6211\u4eec\u90fd\u4e3a\u4ed6\u51c6\u5907\u4e00\u6b21\u5165\u5b66\u8003\u8bd5\uff0c\u6765\u5427\u770b\u770b\u4f60\u7684\u6c34\u5e73\u600e\u4e48\u6837\u3002\u770b\u5230\u95ee\u9898\u540e\u6309\u76f8\u5e94\u7684\u6570\u5b57\u952e\u9009\u62e9\u4f60\u8ba4\u4e3a\u6b63\u786e\u7684\u7b54\u6848\u3002",
          8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16, STATE_ENTRANCE_INTRO);
    } else if (mapId == 0) {
      startQuiz(10, 9, 8, 6, false);
    } else if (level < 9 && mapId == 7 || level < 12 && mapId == 4 || level < 16 && mapId == 3 || level < 18 && mapId == 2) {
      // Question count and pass mark grow with the level: 5 questions needing 3 up to level 11, 6
      // needing 4 up to 15, and 10 needing 6 up to 17.
      if (level < 9) {
        startQuiz(5, 5, 4, 3, false);
      } else if (level < 12) {
        startQuiz(5, 5, 4, 3, false);
      } else if (level < 16) {
        startQuiz(6, 6, 5, 4, false);
      } else if (level < 18) {
        startQuiz(10, 9, 8, 6, false);
      }
      lineOffset = 0;
      answerIndex = pickRandomText();
      textX = 8;
      textY = 8;
      textW = (screenWidth - 8) / 16 * 16;
      textH = (screenHeight - 58) / 16 * 16;
      // For these quizzes startQuiz always announces the grade first with STATE_QUIZ_GRADE, so the
      // question box is opened from that state.
      if (state != STATE_QUIZ_GRADE) {
        layoutText(currentText, textX, textY, textW, textH);
        showTextAndReturn(currentText, 8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16, STATE_QUIZ);
      }
    } else {
      textX = 8;
      textY = 8;
      textW = (screenWidth - 8) / 16 * 16;
      textH = (screenHeight - 58) / 16 * 16;
      showTextAndReturn("\u4f60\u7684\u7b49\u7ea7\u592a\u9ad8\u4e86\uff0c\u6211\u6ca1\u4ec0\u4e48\u80fd\u591f\u6559\u4f60\u4e86\uff0c\u4f60\u53ef\u4ee5\u51fa\u53bb\u95ef\u8361\u4e86\uff01",
          8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16, STATE_LEVEL_TOO_HIGH);
    }
  }

  // steps the player and follower back one move
  public void undoStep() {
    // Moves the player and follower one step back against facing. It is used after a talk or a
    // block so the player no longer stands on the trigger tile.
    if (facing == 3) {
      playerY -= moveStep;
      followY -= moveStep;
    } else if (facing == 2) {
      playerY += moveStep;
      followY += moveStep;
    } else if (facing == 0) {
      playerX += moveStep;
      followX += moveStep;
    } else if (facing == 1) {
      playerX -= moveStep;
      followX -= moveStep;
    }
  }

  /**
   * Stores the enemy values and starts the battle intro from frame 0. enemyHp, the full HP for the
   * health bar, is set by the caller.
   */
  public void startBattle(int type, int hpLeft, int defense, int attack, int group, int variant) {
    enemyType = type;
    enemyHpLeft = hpLeft;
    enemyDefense = defense;
    enemyAttack = attack;
    enemyGroup = group;
    stateBeforeBattle = state;
    state = STATE_BATTLE_INTRO;
    lineOffset = 0;
    frame = 0;
  }

  public void resumeWalking() {
    state = STATE_WALKING;
  }

  public void drawBattleIntro(Graphics graphics, int step) {
    // Steps 0 to 4 slide the platform in along x = (88 - 64 + 128) / 4 * step - 128 = 38 * step -
    // 128, from -128 to 24, the x that drawGround uses.
    if (step < introSteps) {
      midlet.map.paintMap(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);
      midlet.map.drawMapLayers(graphics, mapId, cameraX, cameraY, screenWidth, screenHeight);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(platformImage, (screenWidth / 2 - 64 + 128) / 4 * step - 128, screenHeight + 10, Graphics.BOTTOM | Graphics.LEFT);
    } else if (step < introSteps + 1) {
      // On a 176 px screen the rabbit stands at 112, the pig at 122 and the enemy at 34.
      npcX = screenWidth / 2 + 64 - 40;
      itemX = screenWidth / 2 + 64 - 30;
      enemyX = screenWidth / 2 - 64 + 10;
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
    } else {
      // Picks the first question and opens it in a box that ends in STATE_BATTLE.
      answerIndex = pickRandomText();
      showTextAndReturn(currentText, 8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16, STATE_BATTLE);
    }
  }

  /**
   * Poses 1 and 2 add effect frames beside the body, and frame 0 is always drawn last, on top.
   */
  public void drawEnemy(Graphics graphics, int x, int y, int pose) {
    if (pose == 1) {
      drawFrame(graphics, enemyImage, enemyFrames, 3, x + 11, y - 16);
      drawFrame(graphics, enemyImage, enemyFrames, 4, x + 14, y - 7);
    } else if (pose == 2) {
      drawFrame(graphics, enemyImage, enemyFrames, 1, x + 13, y - 6);
      drawFrame(graphics, enemyImage, enemyFrames, 2, x + 17, y - 6);
    }
    drawFrame(graphics, enemyImage, enemyFrames, 0, x, y);
  }

  /**
   * Same olive-then-white shadow as drawLabel, for a single string with no clipping box.
   */
  public void drawText(Graphics graphics, String text, int x, int y) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
    graphics.setColor(148, 150, 57);
    graphics.drawString(text, x, y, 20);
    graphics.drawString(text, x, y + 1, 20);
    graphics.setColor(16777215);
    graphics.drawString(text, x + 1, y, 20);
  }

  // player's attack animation; damage is applied on frames 0 and 8
  public void drawPlayerAttack(Graphics graphics, int step) {
    if (step == 0) {
      // Damage is (attack - enemy defense - 5) * 3 plus 0 to 9, or 2 to 10 when that is not
      // positive, then halved. Level 9 (attack 29) against defense 14 rolls 30 to 39, so 15 to 19
      // per hit.
      damage = (playerAttack - enemyDefense - 5) * 3 + nextRandom() % 10;
      if (damage <= 0) {
        damage = nextRandom() % 9 + 1 + 1;
      }
      damage /= 2;
      enemyHpLeft -= damage;
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, enemyX + 20, screenHeight - 10, 10);
    } else if (step == 1) {
      drawEnemy(graphics, enemyX - 5, screenHeight - 10, 0);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, enemyX + 20, screenHeight - 10, 11);
    } else if (step == 2) {
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
    } else if (step < 6) {
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawText(graphics, "-" + damage, enemyX, screenHeight - 10 - step - 20 - 10);
    } else if (step - 3 == 3) {
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawNpcSprite(graphics, enemyX + 20, screenHeight - 10, 8);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
    } else if (step - 3 == 4) {
      drawEnemy(graphics, enemyX - 5, screenHeight - 10, 0);
      drawNpcSprite(graphics, enemyX + 20, screenHeight - 10, 9);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
    } else if (step - 3 == 5) {
      // A second hit of the same damage, so a correct answer costs the enemy twice the number
      // shown.
      enemyHpLeft -= damage;
      drawEnemy(graphics, enemyX - 5, screenHeight - 10, 0);
      drawNpcSprite(graphics, enemyX + 20, screenHeight - 10, 9);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
    } else if (step < 12) {
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawText(graphics, "-" + damage, enemyX, screenHeight - 10 - step - 20 - 6);
    }
  }

  // enemy's attack animation after a wrong answer
  public void drawEnemyAttack(Graphics graphics, int step) {
    drawNpcSprite(graphics, npcX, screenHeight - 20, 1);
    if (step == 0) {
      // Same roll as the player's attack, but not halved and applied only once. Attack 40 against
      // level 1 defense 4 rolls 93 to 102, more than the 80 HP of level 1.
      damage = (enemyAttack - playerDefense - 5) * 3 + nextRandom() % 10;
      if (damage <= 0) {
        damage = nextRandom() % 9 + 1 + 1;
      }
      playerHp -= damage;
      drawEnemy(graphics, itemX - 20, screenHeight - 10, 1);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
    } else if (step == 1) {
      drawEnemy(graphics, itemX - 20, screenHeight - 10, 0);
      drawCharacter(graphics, itemX + 5, screenHeight - 10, 1);
    } else if (step == 2) {
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
    } else if (step < 9) {
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawText(graphics, "-" + damage, itemX, screenHeight - 10 - step - 20 - 6);
    } else {
      drawCharacter(graphics, itemX, screenHeight - 10, 1);
      drawEnemy(graphics, enemyX, screenHeight - 10, 0);
    }
  }

  /**
   * A black 4x16 frame with two red lines filled from the bottom in proportion: value 40 of 80
   * fills from y + 9 to y + 16. Negative values show empty, and a zero max is treated as 1.
   */
  public void drawHealthBar(Graphics graphics, int x, int y, int value, int max) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (value < 0) {
      value = 0;
    }
    if (max == 0) {
      max = 1;
    }
    graphics.setColor(0);
    graphics.fillRect(x, y, 4, 16);
    graphics.setColor(16711680);
    graphics.drawLine(x + 1, y + 1 + 15 - 15 * value / max, x + 1, y + 16);
    graphics.drawLine(x + 2, y + 1 + 15 - 15 * value / max, x + 2, y + 16);
  }

  /**
   * Resets the counters and sets the rules. Quizzes other than the entrance quiz and the cave quiz
   * first show a grade announcement in STATE_QUIZ_GRADE.
   */
  public void startQuiz(int total, int excellent, int good, int pass, boolean entrance) {
    answeredCount = 0;
    correctCount = 0;
    entranceQuiz = entrance;
    quizTotal = total;
    excellentScore = excellent;
    goodScore = good;
    passScore = pass;
    if (mapId != 0 && !entranceQuiz) {
      layoutText("\u60a8\u7684\u7b49\u7ea7\u4e3a" + gradeName(level)
          + "\u4f60\u5c06\u8981\u8fdb\u884c\u7684\u662f" + gradeName(level + 1)
          + "\u7684\u8003\u8bd5\uff01", 8, 8, (screenWidth - 8) / 16 * 16, (screenHeight - 58) / 16 * 16);
      state = STATE_QUIZ_GRADE;
    } else {
      state = STATE_QUIZ;
    }
  }

  /**
   * Scrolls on up and down, opens the confirm menu on select, and grades the digit keys 1 to 4 by
   * raw code. The right digit counts a correct answer; a wrong one up to optionCount starts the
   * wrong-answer animation.
   */
  public void handleDigit(int key, int gameAction) {
    if (gameAction == 1) {
      scrollDown();
    } else if (action == 6) {
      scrollUp();
    } else if (action == KEY_SELECT) {
      confirmMenu.selectedIndex = 0;
      state = STATE_CONFIRM_MENU;
      confirmMenu.layout();
    }
    if (key == 49 || key == 50 || key == 51 || key == 52) {
      if (key == 49 && answerIndex == 1 || key == 50 && answerIndex == 2 || key == 51 && answerIndex == 3 || key == 52 && answerIndex == 4) {
        state = STATE_QUIZ_CORRECT;
        correctCount++;
      } else if (key - 48 <= optionCount) {
        state = STATE_QUIZ_WRONG;
        lineOffset = 0;
      }
    }
  }

  /**
   * Names for grades 0 to 18; any other value gives null.
   */
  String gradeName(int grade) {
    String name = null;
    if (grade == 0) {
      name = "\u6587\u76f2";
    } else if (grade == 1) {
      name = "\u5c0f\u5b66\u4e00\u5e74\u7ea7";
    } else if (grade == 2) {
      name = "\u5c0f\u5b66\u4e8c\u5e74\u7ea7";
    } else if (grade == 3) {
      name = "\u5c0f\u5b66\u4e09\u5e74\u7ea7";
    } else if (grade == 4) {
      name = "\u5c0f\u5b66\u56db\u5e74\u7ea7";
    } else if (grade == 5) {
      name = "\u5c0f\u5b66\u4e94\u5e74\u7ea7";
    } else if (grade == 6) {
      name = "\u5c0f\u5b66\u516d\u5e74\u7ea7";
    } else if (grade == 7) {
      name = "\u521d\u4e2d\u4e00\u5e74\u7ea7";
    } else if (grade == 8) {
      name = "\u521d\u4e2d\u4e8c\u5e74\u7ea7";
    } else if (grade == 9) {
      name = "\u521d\u4e2d\u4e09\u5e74\u7ea7";
    } else if (grade == 10) {
      name = "\u9ad8\u4e2d\u4e00\u5e74\u7ea7";
    } else if (grade == 11) {
      name = "\u9ad8\u4e2d\u4e8c\u5e74\u7ea7";
    } else if (grade == 12) {
      name = "\u9ad8\u4e2d\u4e09\u5e74\u7ea7";
    } else if (grade == 13) {
      name = "\u5927\u5b66\u4e00\u5e74\u7ea7";
    } else if (grade == 14) {
      name = "\u5927\u5b66\u4e8c\u5e74\u7ea7";
    } else if (grade == 15) {
      name = "\u5927\u5b66\u4e09\u5e74\u7ea7";
    } else if (grade == 16) {
      name = "\u5927\u5b66\u56db\u5e74\u7ea7";
    } else if (grade == 17) {
      name = "\u7814\u7a76\u751f";
    } else if (grade == 18) {
      name = "\u535a\u58eb";
    }
    return name;
  }

  /**
   * HP by grade: 30 at 0, 80 + 10 per grade from 1 to 9 (160 at 9), 250 from 10, 650 from 13, then
   * 1600 and 3000; anything else gives 1.
   */
  public int getHealth(int grade) {
    int result = 1;
    if (grade == 0) {
      return 30;
    }
    if (grade > 0 && grade <= 9) {
      return 80 + 10 * (grade - 1);
    }
    if (grade > 9 && grade <= 12) {
      return 250 + 10 * (grade - 10);
    }
    if (grade > 12 && grade <= 16) {
      return 650 + 10 * (grade - 13);
    }
    if (grade == 17) {
      return 1600;
    }
    if (grade == 18) {
      return 3000;
    }
    return result;
  }

  /**
   * Attack by grade: 2 at 0, 5 + 3 per grade from 1 (29 at 9), 41 from 10, 68 from 13, then 107
   * and 140; anything else gives 0.
   */
  public int getAttack(int grade) {
    int result = 0;
    if (grade == 0) {
      return 2;
    }
    if (grade > 0 && grade <= 9) {
      return 5 + 3 * (grade - 1);
    }
    if (grade > 9 && grade <= 12) {
      return 41 + 3 * (grade - 10);
    }
    if (grade > 12 && grade <= 16) {
      return 68 + 3 * (grade - 13);
    }
    if (grade == 17) {
      return 107;
    }
    if (grade == 18) {
      return 140;
    }
    return result;
  }

  /**
   * Defense is one below attack for every grade from 1 to 18, and 2 at grade 0.
   */
  public int getDefense(int grade) {
    int result = 0;
    if (grade == 0) {
      return 2;
    }
    if (grade > 0 && grade <= 9) {
      return 4 + 3 * (grade - 1);
    }
    if (grade > 9 && grade <= 12) {
      return 40 + 3 * (grade - 10);
    }
    if (grade > 12 && grade <= 16) {
      return 67 + 3 * (grade - 13);
    }
    if (grade == 17) {
      return 106;
    }
    if (grade == 18) {
      return 139;
    }
    return result;
  }

  // enemy strength depends on the map and the area of the world map
  public void setEnemyStats() {
    // The cave and map 6 use fixed tiers. On other maps the tier comes from the player's tile
    // region, with the first matching region winning; outside all regions the previous enemy
    // values stay.
    if (mapId == 0) {
      enemyAttack = 100;
      enemyDefense = 38;
      enemyHpLeft = 550;
      enemyHp = 550;
      return;
    }
    if (mapId == 6) {
      enemyAttack = 155;
      enemyDefense = 60;
      enemyHpLeft = 1200;
      enemyHp = 1200;
      return;
    }
    // A player at (200, 150) is on tile (12, 9), inside the first region: attack 40, defense 14,
    // HP 80.
    if (playerX / 16 >= 0 && playerX / 16 <= 17 && playerY / 16 >= 0 && playerY / 16 <= 12) {
      enemyAttack = 40;
      enemyDefense = 14;
      enemyHpLeft = 80;
      enemyHp = 80;
    } else if (playerX / 16 >= 8 && playerX / 16 <= 29 && playerY / 16 >= 13 && playerY / 16 <= 24) {
      enemyAttack = 60;
      enemyDefense = 22;
      enemyHpLeft = 250;
      enemyHp = 250;
    } else if (playerX / 16 >= 0 && playerX / 16 <= 7 && playerY / 16 >= 15 && playerY / 16 <= 29
        || playerX / 16 >= 8 && playerX / 16 <= 13 && playerY / 16 >= 23 && playerY / 16 <= 29) {
      enemyAttack = 100;
      enemyDefense = 38;
      enemyHpLeft = 550;
      enemyHp = 550;
    } else if (playerX / 16 >= 16 && playerX / 16 <= 29 && playerY / 16 >= 0 && playerY / 16 <= 17
        || playerX / 16 >= 15 && playerX / 16 <= 29 && playerY / 16 >= 25 && playerY / 16 <= 29) {
      enemyAttack = 155;
      enemyDefense = 60;
      enemyHpLeft = 1200;
      enemyHp = 1200;
    }
  }

  /**
   * Clears the story, level and position for a new game or before a load; mapId is left as it is.
   * The follow queue starts with five entries so the follower has moves ready.
   */
  public void resetGame() {
    level = 0;
    playerX = 0;
    playerY = 0;
    followX = 0;
    followY = 0;
    cameraX = 0;
    cameraY = 0;
    firstChiefTalk = true;
    firstQuiz = true;
    entranceQuiz = true;
    showIntro = true;
    manorPending = true;
    storyFlag = true;
    firstMasterTalk = true;
    poemQuizActive = false;
    needRoad = true;
    needGirlState = true;
    spareP = true;
    spareC = true;
    caveLocked = true;
    cureState = true;
    herbObtained = false;
    finished = false;
    plagueActive = true;
    moveQueue[0] = 0;
    moveQueue[1] = 0;
    moveQueue[2] = 0;
    moveQueue[3] = 0;
    moveQueue[4] = 0;
    queueLength = 5;
    followerWaiting = true;
  }

  /**
   * Escape chance by level against the enemy tier, told apart by enemyAttack. Escape always fails
   * against the final battle and at level 0. Levels 1 to 9 get an even chance against the 40 tier
   * only; 10 to 12 always escape 40 and get an even chance at 60; 13 to 15 always escape 40 and 60
   * and get an even chance at 100. Level 16 gets an even chance at 155 and escapes anything else,
   * and higher levels always escape.
   */
  boolean shouldEscape() {
    if (enemyAttack == 205) {
      return false;
    }
    if (level == 0) {
      return false;
    }
    if (level <= 9) {
      if (enemyAttack == 40) {
        return nextRandom() % 2 != 0;
      }
      return false;
    }
    if (level <= 12) {
      if (enemyAttack == 40) {
        return true;
      }
      if (enemyAttack == 60) {
        return nextRandom() % 2 != 0;
      }
      return false;
    }
    if (level <= 15) {
      if (enemyAttack == 40) {
        return true;
      }
      if (enemyAttack == 60) {
        return true;
      }
      if (enemyAttack == 100) {
        return nextRandom() % 2 != 0;
      }
      return false;
    }
    if (level == 16) {
      if (enemyAttack == 155) {
        return nextRandom() % 2 != 0;
      }
      return true;
    }
    return true;
  }

  /**
   * Record 1 holds the sound switch and the save flag. RecordStore numbers records from 1 in the
   * order they are added. Only an empty store gets a new record; otherwise record 1 is rewritten.
   */
  public  void saveSettings(){
      // Two booleans, so record 1 is two bytes.
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
      try {
          dos.writeBoolean(midlet.soundOn);
          dos.writeBoolean(savedMark);

          final byte[] data = bos.toByteArray();
          final RecordStore rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(data, 0, data.length);

            } else {
                rs.setRecord(1, data, 0, data.length);
            }
          rs.closeRecordStore();

      } catch (Exception e) {
      }

  }
  /**
   * Record 2 holds level, positions, camera, the story flags, the 20 follow-queue entries,
   * queueLength, followerWaiting and mapId, in exactly the order loadGame reads them.
   */
  void saveGame(){
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
      try {
          RecordStore rs;
          dos.writeInt(level);
          dos.writeInt(playerX);
          dos.writeInt(playerY);
          dos.writeInt(followX);
          dos.writeInt(followY);
          dos.writeInt(cameraX);
          dos.writeInt(cameraY);
          dos.writeBoolean(firstChiefTalk);
          dos.writeBoolean(firstQuiz);
          dos.writeBoolean(entranceQuiz);
          dos.writeBoolean(showIntro);
          dos.writeBoolean(manorPending);
          dos.writeBoolean(storyFlag);
          dos.writeBoolean(firstMasterTalk);
          dos.writeBoolean(poemQuizActive);
          dos.writeBoolean(needRoad);
          dos.writeBoolean(needGirlState);
          dos.writeBoolean(spareP);
          dos.writeBoolean(spareC);
          dos.writeBoolean(caveLocked);
          dos.writeBoolean(cureState);
          dos.writeBoolean(herbObtained);
          dos.writeBoolean(plagueActive);
          
          for(int i=0;i<moveQueue.length;i++){
              dos.writeInt(moveQueue[i]);
          }
          dos.writeInt(queueLength);
          dos.writeBoolean(followerWaiting);
          dos.writeInt(mapId);
        byte[] data = bos.toByteArray();
        
            rs = RecordStore.openRecordStore("save", true);

            // The constructor runs saveSettings before any game can be saved, so a record added
            // here gets id 2.
            if (rs.getNumRecords() < 2) {
                rs.addRecord(data, 0, data.length);

            } else {
                rs.setRecord(2, data, 0, data.length);
            }
            rs.closeRecordStore();

      } catch (Exception e) {
      }
  }
  /**
   * On a fresh store record 1 does not exist yet, so getRecord throws and the defaults stay; the
   * constructor then writes them with saveSettings.
   */
  void loadSettings(){
      RecordStore rs = null;
      try {
            rs = RecordStore.openRecordStore("save", true);
            rs.getNumRecords();
            byte[] data = rs.getRecord(1);

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            midlet.soundOn = dis.readBoolean();
            savedMark = dis.readBoolean();
        } catch (Exception e) {
        } finally {
            try {
                // rs is null if the store could not be opened; the resulting exception is caught
                // here.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
  }
  /**
   * Reads record 2 in saveGame order. A short or absent record stops at the first failing read,
   * keeping what was read so far and the resetGame values for the rest.
   */
  void loadGame(){
      RecordStore rs = null;
      try {
            rs = RecordStore.openRecordStore("save", true);
            rs.getNumRecords();

            byte[] data = rs.getRecord(2);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bis);
          level = dis.readInt();
          playerX = dis.readInt();
          playerY = dis.readInt();
          followX = dis.readInt();
          followY = dis.readInt();
          cameraX = dis.readInt();
          cameraY = dis.readInt();
          firstChiefTalk = dis.readBoolean();
          firstQuiz = dis.readBoolean();
          entranceQuiz = dis.readBoolean();
          showIntro = dis.readBoolean();
          manorPending = dis.readBoolean();
          storyFlag = dis.readBoolean();
          firstMasterTalk = dis.readBoolean();
          poemQuizActive = dis.readBoolean();
          needRoad = dis.readBoolean();
          needGirlState =  dis.readBoolean();
          spareP = dis.readBoolean();
          spareC = dis.readBoolean();
          caveLocked = dis.readBoolean();
          cureState = dis.readBoolean();
          herbObtained = dis.readBoolean();
          plagueActive = dis.readBoolean();
          for(int i1=0;i1<moveQueue.length;i1++){
              moveQueue[i1] = dis.readInt();
          }
          queueLength = dis.readInt();
          followerWaiting = dis.readBoolean();
          mapId = dis.readInt();
        } catch (Exception e) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }

  }
  /**
   * Chooses the question bank. On map 7 it is tier 2 below level 6 and tier 3 for levels 6 to 8;
   * on map 1 the first two tile regions of setEnemyStats give tiers 2 and 3; everything else gets
   * tier 4.
   */
  void updateChapter(){
     if( mapId ==7  && level < 6)
        mapTier = 2;
     else if(mapId ==7 && level >= 6 && level < 9)
        mapTier = 3;
     else if( mapId ==1 && playerX/16 >= 0 && playerX/16 <=17 && playerY/16>=0 && playerY/16 <=12)
        mapTier = 2;
     else if	(mapId ==1 && playerX/16 >= 8 && playerX/16 <=29 && playerY/16>=13 && playerY/16 <=24)	
        mapTier = 3;
     else if( mapId != 1  && mapId !=0 && mapId !=6 )
        mapTier = 4;
     else
        mapTier = 4;
          
     
  }
  /**
   * Loads the tier's bank and starts a fresh used list and pick counter with it.
   */
  void loadChapterText(){
     updateChapter();
    if(mapTier!=lastTier){
      scriptText = null;
      randomCounter = 0;
      textBuffer = null;
      textBuffer = new StringBuffer();
          loadText("/" + mapTier + ".txt");
    }
  }
  /**
   * Soft-key labels on the bottom line: the left one at x 3 and the right one ending 3 px from the
   * right edge, both one small-font height plus 5 px above the bottom.
   */
  public void drawMenuBar(Graphics g,String leftLabel,String rightLabel){
    int menuBarHeight = getHeight()-Font.getFont(0, 0, Font.SIZE_SMALL).getHeight()-5;
   drawText(g,leftLabel,3,menuBarHeight);
   drawText(g,rightLabel,getWidth()-Font.getFont(0, 0, Font.SIZE_SMALL).stringWidth(rightLabel)-3,menuBarHeight);
  }
}
