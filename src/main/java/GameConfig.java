/**
 * Holds the game's shared constants and a set of mutable static fields that other classes read and
 * write directly; it has no instances and no methods. The final int groups serve as id sets
 * (tiles, actors, boss phases, screens, menu entries, bonuses and actions), pixel sizes and
 * offsets for drawing, timing values, score awards and key codes. The String arrays hold text one
 * display row per entry. The non-final fields start at 0, or false for debugEnabled, and keep
 * whatever value was last assigned, so code that reads them depends on some other code having set
 * them first. RecordStorage takes its default store name from here.
 */
public class GameConfig
{
	/**
	 * Non-final, so it can be switched at run time; it starts false and nothing in this class
	 * changes it.
	 */
	public static boolean debugEnabled = false;
	
	/**
	 * Cell values 1, 2 and 5 do not line up with the tile ids further down, where ice is 2 and
	 * wall is 3, so a stored value must be compared against the constant group it was written
	 * with.
	 */
	public static final int cellIce = 1;
	public static final int cellWall = 2;
	public static final int cellPush = 5;
	/**
	 * The values 2 and 6 are also used by constants in other groups, such as cellWall and
	 * bonusPoints, so they only mean a direction where a direction code is expected.
	 */
	public static final int moveLeft = 2;
	public static final int moveRight = 6;
	/**
	 * Both values are negative, so neither can clash with an array index, which starts at 0; they
	 * differ from each other, so the two cases can be told apart.
	 */
	public static final int noneIndex = -1;
	public static final int invalidIndex = -2;
	/**
	 * Mutable and 0 until some other code assigns it.
	 */
	public static int spawnDelay;
	public static final int stageCount = 19;
	public static final int menuFirst = 1;
	public static final int gridSize = 20;
	public static final int gridSizeMax = 21;
	public static final int playerCount = 2;
	public static final int gridRows = 18;
	public static final int lifeStart = 3;
	public static final int hintDelay = 4;
	public static final int gridColumns = 17;
	public static final int startLives = 5;
	/**
	 * bonusPoints through bonusLast run from 6 to 13 without a gap, and itemSlot14 to itemSlot16
	 * continue the run. A loop from bonusPoints to bonusLast inclusive therefore visits eight ids,
	 * and the three slot constants add three more.
	 */
	public static final int bonusPoints = 6;
	public static final int bonusSpeed = 7;
	public static final int bonusBomb = 8;
	public static final int bonusTime = 9;
	public static final int bonusShield = 10;
	public static final int bonusLevel = 11;
	public static final int bonusExtra = 12;
	public static final int bonusLast = 13;
	public static final int itemSlot14 = 14;
	public static final int itemSlot15 = 15;
	public static final int itemSlot16 = 16;
	public static final int rowCount8 = 8;
	public static final int rowCount9 = 9;
	public static final int frameLimit = 110;
	/**
	 * All three delays hold 30, so code that picks one of them over another gets the same delay
	 * until one of the values is edited.
	 */
	public static final int moveDelay = 30;
	public static final int moveDelayFast = 30;
	public static final int moveDelaySlow = 30;
	/**
	 * Screen size in pixels, 240 wide by 270 high; layout offsets elsewhere in this class are
	 * measured within this area.
	 */
	public static final int displayWidth = 240;
	public static final int displayHeight = 270;
	public static final int borderSize = 4;
	public static final int cellWidth = 15;
	public static final int cellHeight = 15;
	public static final int iconSize = 15;
	public static final int iconGap = 4;
	/**
	 * The speed steps stand in the ratio 1:5:10, so speedFast is twice speedNormal and ten times
	 * speedSlow.
	 */
	public static final int speedSlow = 1;
	public static final int speedNormal = 5;
	public static final int speedFast = 10;
	public static final int stepSize = 2;
	public static final int stepCount = 5;
	/**
	 * Equal to noneIndex (-1), so a comparison against either constant matches the same value.
	 */
	public static final int noTarget = -1;
	public static final int maxEnemies = 5;
	public static final int maxItems = 3;
	/**
	 * Tile ids run from 1 to 13 with 4 skipped, so a tile value of 4 matches no named tile.
	 */
	public static final int tileFloor = 1;
	public static final int tileIce = 2;
	public static final int tileWall = 3;
	public static final int tileTrap = 5;
	public static final int tileCow = 6;
	public static final int tileExit = 7;
	/**
	 * The five item tiles hold the consecutive values 8 to 12. A test tileItemFace <= t && t <=
	 * tileItemClock therefore matches exactly these five and excludes tileEnemy (13).
	 */
	public static final int tileItemFace = 8;
	public static final int tileItemBowl = 9;
	public static final int tileItemShoe = 10;
	public static final int tileItemBomb = 11;
	public static final int tileItemClock = 12;
	public static final int tileEnemy = 13;
	/**
	 * Mutable stage index, 0 until assigned elsewhere.
	 */
	public static int currentStage;
	/**
	 * Screen ids 1 to 6 are compared with ==, so each one must stay distinct from the others.
	 */
	public static final int screenLogo = 1;
	public static final int screenTitle = 2;
	public static final int screenMenu = 3;
	public static final int screenGame = 4;
	public static final int screenPause = 5;
	public static final int screenOver = 6;
	/**
	 * Menu ids sit at 100 to 104, well away from the screen ids 1 to 6, so a value can't be taken
	 * for both. The five values match menuItemCount: 104 - 100 + 1 = 5.
	 */
	public static final int menuStart = 100;
	public static final int menuContinue = 101;
	public static final int menuHelp = 102;
	public static final int menuAbout = 103;
	public static final int menuExit = 104;
	/**
	 * Like the other non-final ints here, it holds only what was last assigned; this class never
	 * resets it.
	 */
	public static int lastScore;
	public static final int hudLeft = 1;
	public static final int hudTop = 2;
	public static final int hudPadding = 6;
	public static final int hudLineHeight = 10;
	public static final int hudFontHeight = 14;
	public static final int hudIconWidth = 20;
	public static final int hudIconHeight = 16;
	public static final int digitGap = 4;
	public static final int lifeIconGap = 4;
	public static final int timeIconGap = 4;
	public static final int digitWidth = 11;
	public static final int digitSpacing = 5;
	public static final int numberWidth = 12;
	public static final int numberHeight = 12;
	public static final int barLeft = 2;
	public static final int barTop = 2;
	public static final int barWidth = 8;
	public static final int barHeight = 2;
	public static final int clockWidth = 11;
	public static final int clockHeight = 13;
	public static final int frameGap = 2;
	public static int lastLevel;
	/**
	 * These Y offsets rise from 16 to 108 in the order listed, so each row sits below the previous
	 * one. Raising one past the next value makes the two rows overlap.
	 */
	public static final int logoY = 16;
	public static final int menuY = 20;
	public static final int menuItemY = 24;
	public static final int menuHintY = 28;
	public static final int scoreLabelY = 39;
	public static final int scoreValueY = 44;
	public static final int livesY = 56;
	public static final int timeLabelY = 68;
	public static final int timeValueY = 70;
	public static final int levelLabelY = 72;
	public static final int levelValueY = 80;
	public static final int itemLabelY = 82;
	public static final int itemValueY = 93;
	public static final int footerY = 106;
	public static final int footerBottom = 108;
	public static final int menuItemGap = 3;
	public static final int menuItemCount = 5;
	public static final int cursorWidth = 2;
	public static final int cursorHeight = 2;
	public static final int cursorGap = 2;
	public static final int textShadow = 2;
	public static int maxHeight;
	public static final int animFrameCount = 3;
	public static final int playerWidth = 8;
	public static final int playerHeight = 10;
	public static final int enemyWidth = 12;
	public static final int enemyHeight = 14;
	public static final int cowFrames = 6;
	public static final int iceFrames = 6;
	public static final int breakFrames = 6;
	public static final int blinkFrames = 3;
	public static final int walkFrames = 4;
	public static final int deathFrames = 6;
	public static final int flashFrames = 3;
	public static final int idleFrames = 1;
	public static int tileWidth;
	public static final int mapOffsetX = 6;
	public static final int mapOffsetY = 12;
	public static final int mapCellSize = 18;
	public static final int mapColumns = 21;
	public static final int mapRows = 25;
	public static final int mapWidth = 31;
	public static final int mapHeight = 34;
	/**
	 * Fixed strings; they are final, so they can't be changed at run time.
	 */
	public static final String rankUrl = "http://203.0.113.10:9090/rank/demo/score.jsp";
	public static final String appId = "APP_ID_PLACEHOLDER";
	public static final String gameCode = "102";
	// name of the record store used for saved data
	public static final String recordStoreName = "ic";
	public static int activeCount;
	/**
	 * With maxActive at 1, a check of activeCount < maxActive passes only while activeCount is 0.
	 */
	public static final int maxActive = 1;
	public static int mainScore;
	/**
	 * Difficulty ids 1 to 3, distinct so that each one can be tested with ==.
	 */
	public static final int modeEasy = 1;
	public static final int modeNormal = 2;
	public static final int modeHard = 3;
	public static final int levelsPerWorld = 12;
	/**
	 * This limit is in milliseconds, 170000 ms = 170 s, while bonusSeconds is in seconds. Adding
	 * the bonus to a millisecond count therefore needs 30 * 1000 = 30000, which gives 200000 ms.
	 */
	public static final int timeLimitMs = 170000;
	/**
	 * Score awards are plain point amounts. For example, two cows plus a level clear add 2 * 100 +
	 * 600 = 800.
	 */
	public static final int scoreCow = 100;
	public static final int scoreEnemy = 60;
	public static final int scoreIceBreak = 60;
	public static final int scoreIcePush = 14;
	public static final int scoreTrapFill = 20;
	public static final int scoreTimeBonus = 20;
	public static final int scoreLevelClear = 600;
	public static final int scoreStageClear = 750;
	public static final int scoreBossHit = 250;
	public static final int scoreBossKill = 400;
	public static final int bonusSeconds = 30;
	public static final int scoreBonus = 50;
	public static final int scoreMin = 10;
	public static final int initialLives = 3;
	public static final int extraLifeStep = 1;
	public static final int speedStepUp = 2;
	public static final int maxLivesBonus = 3;
	/**
	 * Mutable boss health, 0 until set. bossHpMax below gives its largest value.
	 */
	public static int bossHp;
	/**
	 * Actor ids 1 to 9 are all distinct, so a single int field can tell the actor kind.
	 */
	public static final int actorPlayer = 1;
	public static final int actorCow = 2;
	public static final int actorBandit = 3;
	public static final int actorMonster = 4;
	public static final int actorBoss = 5;
	public static final int actorIce = 6;
	public static final int actorItem = 7;
	public static final int actorEffect = 8;
	public static final int actorTrap = 9;
	/**
	 * Holds one of the phase ids 1 to 6 below once it has been assigned; it is 0 before that,
	 * which matches no phase.
	 */
	public static int bossPhase;
	public static final int phaseIntro = 1;
	public static final int phaseWalk = 2;
	public static final int phaseAttack = 3;
	public static final int phaseHurt = 4;
	public static final int phaseRetreat = 5;
	public static final int phaseDead = 6;
	public static final int bossMoveDelay = 5;
	public static final int bossAttackDelay = 4;
	public static final int bossHitFrames = 8;
	public static final int bossSpeed = 2;
	/**
	 * 12 is an exact multiple of bossHitsPerPhase (3), so the full value divides into four groups
	 * of three hits with none left over.
	 */
	public static final int bossHpMax = 12;
	public static final int bossHitsPerPhase = 3;
	/**
	 * Meant to hold one of the hudAlign values 1 to 3; its default of 0 matches none of them.
	 */
	public static int hudLayout;
	public static final int hudAlignLeft = 1;
	public static final int hudAlignCenter = 2;
	public static final int hudAlignRight = 3;
	public static final int hudMarginX = 2;
	public static final int hudMarginY = 4;
	/**
	 * Mutable base value; speedIncrement is a step of 1 that can be added to it.
	 */
	public static int speedBase;
	public static final int speedIncrement = 1;
	public static int lastAction;
	/**
	 * The action values 1, 2 and 4 are distinct powers of two, so they can be combined as bit
	 * flags in lastAction. For example, 1 | 4 = 5 records a move and a break, and (lastAction &
	 * actionBreak) != 0 tests for the break.
	 */
	public static final int actionMove = 1;
	public static final int actionPush = 2;
	public static final int actionBreak = 4;
	public static int rowOffset;
	public static final int rowGap = 2;
	public static final int rowPadding = 2;
	public static final int rowMargin = 4;
	public static final int rowHeightSmall = 6;
	/**
	 * The row heights rise small 6 < normal 10 < large 16; the gap and margin values are smaller
	 * than all three.
	 */
	public static final int rowHeight = 10;
	public static final int rowHeightLarge = 16;
	// key codes
	public static final int keyNum0 = 48;
	/**
	 * Digit codes 48 to 57 equal the character codes of '0' to '9', so key - keyNum0 gives the
	 * digit. For example, 53 - 48 = 5.
	 */
	public static final int keyNum1 = 49;
	public static final int keyNum2 = 50;
	public static final int keyNum3 = 51;
	public static final int keyNum4 = 52;
	public static final int keyNum5 = 53;
	public static final int keyNum6 = 54;
	public static final int keyNum7 = 55;
	public static final int keyNum8 = 56;
	public static final int keyNum9 = 57;
	/**
	 * 42 and 35 are the character codes of '*' and '#'.
	 */
	public static final int keyStar = 42;
	public static final int keyPound = 35;
	/**
	 * The remaining key codes are negative, outside the character range, so none of them can equal
	 * a digit, '*' or '#' code.
	 */
	public static final int keyClear = -8;
	public static final int keyUp = -1;
	public static final int keyDown = -2;
	public static final int keyLeft = -3;
	public static final int keyRight = -4;
	public static final int keyFire = -5;
	public static final int keySoftLeft = -6;
	public static final int keySoftRight = -7;
	public static final int keyAltLeft = -13;
	public static final int keyAltRight = -14;
	/**
	 * Each entry is one display row, and empty strings give blank rows. The entries at indexes 18
	 * to 23 repeat the strings of dialogTextControls, and those at 24 to 29 repeat dialogTextMove.
	 * Editing one copy does not change the other.
	 */
	public static String[] dialogTextMain = new String[] {"\u6e38\u620f\u4e2d\u7684\u4e3b\u4eba", "\u516c\u667a\u827a\u9700\u8981\u907f", "\u5f00\u76d7\u532a\u4eec\u7684\u91cd", "\u91cd\u59a8\u788d\uff0c\u62ef\u6551", "\u6328\u51bb\u7684\u5976\u725b\u8d70", "\u51fa\u8fd9\u4e2a\u6d1e\u7a9f\u3002", "\u5229\u7528\u6e38\u620f\u4e2d\u51fa", "\u73b0\u7684\u51b0\u5757\u907f\u5f00", "\u76d7\u532a\u4eec\u7684\u91cd\u91cd", "\u59a8\u788d\uff0c\u94fa\u5f00\u9053", "\u8def\uff0c\u6700\u7ec8\u62ef\u6551", "\u5168\u90e8\u5976\u725b\u3002", "\u6253\u788e\u67d0\u4e9b\u51b0\u5757", "\u4f1a\u5f97\u5230\u4e00\u4e9b\u9053", "\u5177\u3002", "", "\u5de6\u8f6f\u952e:\u83dc\u5355", "\u53f3\u8f6f\u952e:\u6682\u505c", "\u4e0a : 2, \u4e0a\u65b9", "\u4e0b : 8, \u4e0b\u65b9", "\u5de6 : 4, \u5de6\u4fa7", "\u53f3 : 6, \u53f3\u4fa7", "\u63a8\u5f00\uff0f\u6253\u788e\u51b0", "\u5757 :  \u65b9\u5411\u952e", "\u6309\u4f4f\u65b9\u5411\u952e\u53ef", "\u4ee5\u8fde\u7eed\u79fb\u52a8\uff0c", "\u8fd8\u53ef\u4ee5\u63a8\u52a8\u5e76", "\u6253\u788e\u51b0\u5757\u3002\u653e", "\u5f00\u6309\u952e\u4eba\u7269\u5c31", "\u4f1a\u505c\u4e0b\u6765\u3002", "", "\u9053\u5177\u8bf4\u660e", "\u667a\u827a\u8138\u5e9e:", "    \u751f\u547d+1", "\u996d\u7897    :", "    \u5206\u6570+500", "\u978b\u5b50    : ", "    \u52a0\u5feb\u901f\u5ea6", "\u70b8\u5f39    : ", "    \u4fdd\u9669", "\u65f6\u949f    : ", "    +30\u79d2", "", "\u6e38\u620f\u5206\u7b80\u5355\u3001", "\u666e\u901a\u3001\u56f0\u96be\u4e09", "\u79cd\u96be\u5ea6\uff0c\u5404\u6709", "50\u5173\u3002"};
	/**
	 * These arrays are not final, so the references can be replaced at run time as well as their
	 * elements.
	 */
	public static String[] dialogTextIntro = new String[] {"\u6e38\u620f\u4e2d\u7684\u4e3b\u4eba", "\u516c\u667a\u827a\u9700\u8981\u907f", "\u5f00\u76d7\u532a\u4eec\u7684\u91cd", "\u91cd\u59a8\u788d\uff0c\u62ef\u6551", "\u6328\u51bb\u7684\u5976\u725b\uff0c", "\u8d70\u51fa\u8fd9\u4e2a\u6d1e\u7a9f\u3002"};
	public static String[] dialogTextControls = new String[] {"\u4e0a : 2, \u4e0a\u65b9", "\u4e0b : 8, \u4e0b\u65b9", "\u5de6 : 4, \u5de6\u4fa7", "\u53f3 : 6, \u53f3\u4fa7", "\u63a8\u5f00\uff0f\u6253\u788e\u51b0", "\u5757 :  \u65b9\u5411\u952e"};
	public static String[] dialogTextWarning = new String[] {"\u63a8\u52a8\u51b0\u5757\u586b\u6ee1", "\u9677\u9631\u53ef\u4ee5\u817e\u632a", "\u51fa\u7a7a\u95f4\uff0c\u5c24\u5176", "\u662f\u5f53\u5de1\u903b\u7684\u654c", "\u4eba\u903c\u8fd1\u65f6\uff0c\u53ef", "\u4ee5\u53e6\u8f9f\u8e4a\u5f84\uff0c", "\u9669\u8c61\u73af\u751f\u3002"};
	public static String[] dialogTextMove = new String[] {"\u6309\u4f4f\u65b9\u5411\u952e\u53ef", "\u4ee5\u8fde\u7eed\u79fb\u52a8\uff0c", "\u8fd8\u53ef\u4ee5\u63a8\u52a8\u5e76", "\u6253\u788e\u51b0\u5757\u3002\u653e", "\u5f00\u6309\u952e\u4eba\u7269\u5c31", "\u4f1a\u505c\u4e0b\u6765\u3002"};
	public static String[] dialogTextItems = new String[] {"\u9053\u5177\u8bf4\u660e", "\u667a\u827a\u8138\u5e9e:\u751f\u547d+1", "\u996d\u7897:\u5206\u6570+500", "\u978b\u5b50:\u52a0\u901f ", "\u70b8\u5f39:\u4fdd\u9669", "\u65f6\u949f:+30\u79d2"};
	public static String[] dialogTextOpening1 = new String[] {"\u7ecf\u8425\u7267\u573a\u7684\u5c39", "\u667a\u827a\u517b\u7740\u7236\u4eb2", "\u7559\u7ed9\u5979\u7684\u5976\u725b\uff0c", "\u5374\u88ab\u76d7\u532a\u5077\u8d70", "\u4e86\u3002\u4e3a\u4e86\u5bfb\u627e", "\u5931\u53bb\u7684\u5976\u725b\uff0c", "\u667a\u827a\u4e00\u76f4\u8ddf\u8e2a", "\u76d7\u532a\u76f4\u5230\u51b0\u96ea", "\u8986\u76d6\u7684\u5c71\u9876\u4e0a", "\u7684\u4e00\u4e2a\u6d1e\u7a9f\u3002", "\u4e3a\u62ef\u6551\u5976\u725b\uff0c", "\u667a\u827a\u548c\u76d7\u532a\u5927", "\u5934\u76ee\u4e4b\u95f4\u7684\u80dc", "\u8d1f\u5bf9\u51b3\u62c9\u5f00\u4e86", "\u6218\u5e55......"};
	public static String[] dialogTextOpening2 = new String[] {"\u8d8a\u5230\u6d1e\u7a9f\u7684\u4e0b\u5c42", "...", "", "\u4e0d\u4ec5\u4f1a\u53d7\u5230\u5976\u725b", "\u76d7\u532a\u4eec\u7684\u59a8\u788d\uff0c", "\u539f\u6765\u751f\u6d3b\u5728\u6d1e\u7a9f", "\u91cc\u7684\u602a\u7269\u4eec\u4e5f\u4f1a", "\u59a8\u788d\u7740\u4f60\u7684\u6551\u63f4", "\u5de5\u4f5c\u3002", "", "", "\u5c39\u667a\u827a\u80fd\u5426\u62ef\u6551", "\u6240\u6709\u7684\u5976\u725b\u5462?"};
	public static String[] dialogTextOpening3 = new String[] {"\u5c39 \u667a\u827a.\u5230\u8fbe\u6d1e", "\u7a9f\u7684\u6700\u4e0b\u5c42\u3002", "", "", "\u7ec8\u4e8e\u514b\u670d\u4e86\u91cd\u91cd", "\u56f0\u96be\u3002", "", "", "\u53ea\u5269\u4e0b\u4e0e\u571f\u532a\u5927", "\u5934\u76ee\u7684\u5bf9\u51b3...", "", "\u667a\u827a\u80fd\u591f\u5b89\u5168\u5730", "\u62ef\u6551\u6240\u6709\u5976\u725b\u5417?", "\u6211\u4eec\u62ed\u76ee\u4ee5\u5f85", "...."};
	/**
	 * Most entries are empty strings that only add blank rows around the two non-empty lines.
	 */
	public static String[] dialogTextContact = new String[] {"", "", "\u5ba2\u670d\u7535\u8bdd\uff1a", "", "000-00000000", "", "", ""};
	public static String[] dialogTextClear1 = new String[] {"\u628a\u5976\u725b\u5708\u5728\u54ea\u91cc", "\u4e86\u5462?", "\u5976\u725b\u4eec\u4e00\u5b9a\u8981\u5b89", "\u7136\u65e0\u6059\u54e6\u3002", "\u592a\u665a\u4e86\u7684\u8bdd\u5976\u725b", "\u4eec\u4f1a\u51bb\u6b7b\u7684\u3002", "\u52a0\u6cb9\u963f\uff0c\u52a0\u6cb9!!"};
	public static String[] dialogTextClear2 = new String[] {"\u73b0\u5728\u6ca1\u5269\u51e0\u53ea\u4e86\u3002", "\u5976\u725b\u662f\u7238\u7238\u7559\u7ed9", "\u6211\u7684\u751f\u547d\u822c\u7684\u4e1c", "\u897f. \u4e00\u5b9a\u8981\u5168\u90e8", "\u6551\u6d3b\u5b83\u4eec\u3002"};
	public static String[] dialogTextClear3 = new String[] {"\u5c39\u667a\u827a\u7ec8\u4e8e\u6551\u51fa", "\u4e86\u5168\u90e8\u5976\u725b\u3002", "", "\u5168\u90fd\u5b89\u7136\u65e0\u6059\u554a\u3002", "\u771f\u7684\u5f88\u5e86\u5e78\u3002", "\u771f\u7684\u3002", "", "\u54a6~", "\uff08\u5976\u725b\u4eec\u6f20\u4e0d\u5173", "\u5fc3\u5730\u8d70\u5f00\u4e86\u3002\uff09", "\u8fc7\u6765\u554a?", "\u670b\u53cb\u4eec\uff0c\u662f\u6211\u554a", "\u7b49\u7b49\u6211~", "-\u672a\u5b8c\u5f85\u7eed-"};
}
