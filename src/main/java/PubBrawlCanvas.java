/*
 * Runs a 176x220 MIDP brawler in which each call to showGamePlay draws one frame, picked by
 * gameState, while selectPressed, upPressed, downPressed, attack and serveDrink change that state
 * from input. Pictures come from resource packs that loadData reads into imageData, one pack at a
 * time. getImage decodes them into indexed PNGs built in memory, so callers release and reload
 * packs around each batch of getImage calls. Static scenery is painted once into offscreenImage
 * and copied back every frame, and the score bands are repainted only when scoreUpdate is set.
 * Wave layouts come from the /ra table, sound from ten MIDI players, and the sound setting and
 * high scores persist as one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class PubBrawlCanvas {
   public Image menuCursorImage;
   public Image faceImage;
   public Image fontImage;
   public Image bonusCostumeImage;
   public Image crawlBgImage;
   public Image megaCrystalFrameImage;
   /**
    * Frame counter for the 23-pixel-wide effect strip drawn during the level-2 entrance; it is
    * halved to pick a frame and reset by setLevelData on level 2.
    */
   public int terry3FrameNo;
   /**
    * Final grade letter set by loadScreen(3) from energy. It is compared with == against literals,
    * which works because it is only ever assigned string literals and Java interns those.
    */
   public String resultRank;
   /**
    * Ten MIDI players indexed in the order the constructor creates them; ids 0 to 4 line up with
    * level numbers, which is why returnToIdle can pass the level straight to playSound.
    */
   public static Player[] sound;
   /**
    * Id of the player last started by startSound, or -1 when none; stopCurrentSound uses it to
    * stop and free that player.
    */
   public int currentSound = -1;
   /**
    * Set by startGame so that loadScreen(1) repaints the top and bottom frame art once per game;
    * cleared after that paint.
    */
   public boolean newBackground;
   public int cursorFrame;
   public int menuSignFrame;
   public int slideSpeed;
   public int storyFrameNo;
   public GameCanvas parent;
   public Graphics g;
   public Font mainFont;
   /**
    * Record store name shared by loadHighScore and saveRecord.
    */
   public String savingString = "PF";
   public String[] introTexts;
   public String currentText;
   /**
    * Grade letters indexed [level][wave]. startGame resets them to "-", showScoreMessage fills one
    * when an arcade wave ends, and drawWaveStatus draws them as the ranking table.
    */
   public String[][] resultChar;
   public int introTextCount;
   /**
    * Horizontal reach in pixels added to the sprite for attack animation 3, indexed by level.
    */
   public int[] punchOffsets;
   /**
    * Screen-sized backdrop painted by loadScreen through g. Every frame copies it back, so
    * whatever is drawn into g stays on screen until the next loadScreen.
    */
   public Image offscreenImage;
   /**
    * Scratch picture for loadScreen; getImage clears it before decoding so the previous picture
    * can be collected first.
    */
   public Image temp;
   public Image lifeIconImage;
   public Image hitImage;
   public Image shadowImage;
   public Image mainImage;
   public Image[] drinkImages;
   public Image serveImage;
   public boolean bonusRound;
   public boolean serving;
   public int[] drinkX;
   public int[] drinkDirection;
   /**
    * The drink arrays hold eight slots for the bonus round; a slot is free while its drinkAlive
    * entry is false.
    */
   public int[] drinkType;
   public boolean[] drinkAlive;
   /**
    * Why the bonus round ended: 0 every customer served, 2 a customer reached the middle of the
    * bar, 3 a drink met a customer of the other type.
    */
   public int deadReason;
   public Image[] charImages;
   public int flashIndex;
   public int tileWidth;
   public int tileHeight;
   public int menuSelection;
   /**
    * Set when a wave or bonus round is finished; attack refuses input and the end sequence in
    * drawWaveStatus or drawBonusEnd runs.
    */
   public boolean waveOver;
   public int titleY;
   /**
    * Selects what showGamePlay draws: 0 startup picture, 1 title drop, 2 menu, 3 intro text, 4
    * entrance, 5 fighting, 6 bonus round, 7 game over, 8 ending, 9 pause, 10 closing wipe.
    */
   public int gameState;
   /**
    * State restored when Continue is picked on the pause screen.
    */
   public int previousState;
   public boolean survivalMode;
   /**
    * Asks drawScoreBar to repaint the top and bottom bands; drawScoreBar clears it, and frames
    * without it leave those bands untouched.
    */
   public boolean scoreUpdate;
   public int[] flashColors;
   public int textColor;
   public int level;
   public int wave;
   /**
    * Decade labels for the ranking table, also used as pack names through loadData("/" +
    * years[i]).
    */
   public int[] years;
   public int enemyTypeCount;
   public Image attackerImage;
   public Image[] enemyHitImages;
   public Image[] enemyImages;
   public int[] enemyX;
   public int[] enemyFrame;
   public int enemyFrameCount;
   public int[] enemyDirection;
   public int[] enemySpeed;
   /**
    * Signed arrival order. Slots above 0 start right of the screen and walk left, slots of 0 and
    * below start on the left and walk right, and a larger magnitude means further away.
    */
   public int[] enemySlot;
   public int[] enemyType;
   public int[] enemyFlyTime;
   /**
    * Frame sizes per enemy type: column 0 walking sheet, 1 knocked-away picture, 2 attack picture
    * (filled by playerHit).
    */
   public int[][] enemyFrameWidth;
   public int[][] enemyFrameHeight;
   /**
    * Decade index whose pack supplied each enemy type; on level 4 playerHit reloads that pack to
    * fetch the attack picture.
    */
   public int[] enemyYearIndex;
   /**
    * On level 4, the image set (0 or 1) drawn for enemy type 2, so that checkHits accepts the
    * attack type matching that set.
    */
   public int specialEnemyType;
   public int enemyCount;
   public int attackerIndex;
   public boolean showHit;
   /**
    * Per-enemy phase: 0 walking, 1 knocked away, 2 attacking the player, 3 served and leaving
    * (bonus round only), 4 gone.
    */
   public int[] enemyState;
   /**
    * Index into charImages of the player's current animation: 0 knocked back, 2 idle, 3 and 4 the
    * two attacks, 5 the wave-end pose, 8 the barman in the bonus round.
    */
   public int playerAnim;
   public int attackType;
   public int playerFrame;
   public int clipWidth;
   public int clipX;
   public int introTimer;
   /**
    * Lift in pixels for a knocked-away enemy, indexed by enemyFlyTime / 3. Tick 9 uses entry 3, 15
    * px up, and ticks 0 to 17 cover all six entries.
    */
   public int[] flyArc;
   public int hitTimer;
   public int hitY;
   public int messageSpeed;
   public int messageLinger;
   public int messageX;
   public int messageY;
   public int messageColor;
   public String messageText;
   public boolean messageVisible;
   public int phraseIndex;
   public int enemySpacing;
   /**
    * Ground line y for sprites and shadows, set per level by setLevelData.
    */
   public int baseY;
   public int[] charFrameWidth;
   public int[] charFrameHeight;
   /**
    * Frames across each character sheet. Entry 5 is set per level by setNewLevel before that sheet
    * loads, because loadCharacterDimensions divides the sheet width by it.
    */
   public int[] charFrameCount;
   /**
    * Per-frame sprite offsets for the level-0 entrance; only row 0 is filled, and only level 0
    * reads these tables.
    */
   public int[][] introOffsetX;
   public int[][] introOffsetY;
   public int entranceY;
   public int charX;
   public int animationFrameNo;
   /**
    * -1 for left, 1 for right; drawAnimation maps it to sheet row 0 or 1.
    */
   public int facing;
   public int hitX;
   public int knockback;
   public int levelLives;
   public int levelScore;
   public int highScore;
   public int survivalHighScore;
   public int waveScore;
   /**
    * Starts at 15 and loses 1 for each arcade wave not graded A; loadScreen(3) turns it into the
    * final rank.
    */
   public int energy;
   public int hitCount;
   /**
    * Alternates 1 and 0 each frame; it drives the flicker of knocked enemies and the blinking
    * grade cell.
    */
   public int blink;
   /**
    * Shared timer whose meaning depends on gameState: startup countdown, title settle count, x of
    * the ending scroll, and border width of the closing wipe.
    */
   public int counter;
   public int introTextTimer;
   public int waveLabelWipe;
   public int endCounter;
   public int gameOverTimer;
   public int bounce;
   public int loadCounter;
   public boolean loading;
   public boolean showingInstructions;
   public int pageNo;
   public int lastPage;
   /**
    * 1 when sound is on; saved and loaded as the first value of the record.
    */
   public int soundOn = 1;
   public static Random random = new Random();
   /**
    * The one pack currently resident. loadData replaces it and getImage reads from it, so each
    * picture must be fetched while its own pack is loaded.
    */
   public byte[] imageData;
   /**
    * First 29 bytes of every built PNG; buildPng patches width, height and bit depth into bytes
    * 18–19, 22–23 and 24.
    */
   public static final byte[] PNG_IHDR = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0,
         0, 8, 3, 0, 0, 0};
   /**
    * Closing 12 bytes that buildPng appends verbatim.
    */
   public static final byte[] PNG_IEND = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   /**
    * 13-byte chunk that buildPng inserts verbatim after the palette when transparency is
    * requested.
    */
   public static final byte[] PNG_TRNS = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
   /**
    * Contents of /ra after its 2-byte length prefix; readWaveData indexes into it.
    */
   public byte[] waveData;

   public PubBrawlCanvas(GameCanvas parent) {
      // All ten players are created inside one try, so the first failure leaves that player and
      // the ones after it null.
      sound = new Player[10];

      try {
         sound[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/1960_intro.mid"), "audio/midi");
         sound[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/1970_intro.mid"), "audio/midi");
         sound[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/1980_intro.mid"), "audio/midi");
         sound[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/1990_intro.mid"), "audio/midi");
         sound[4] = Manager.createPlayer(this.getClass().getResourceAsStream("/2000_intro.mid"), "audio/midi");
         sound[5] = Manager.createPlayer(this.getClass().getResourceAsStream("/bonus_intro.mid"), "audio/midi");
         sound[6] = Manager.createPlayer(this.getClass().getResourceAsStream("/death.mid"), "audio/midi");
         sound[7] = Manager.createPlayer(this.getClass().getResourceAsStream("/perfect.mid"), "audio/midi");
         sound[8] = Manager.createPlayer(this.getClass().getResourceAsStream("/punch_0.mid"), "audio/midi");
         sound[9] = Manager.createPlayer(this.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
      } catch (Exception e) {
      }

      try {
         // realize loads each player's data up front; a MediaException stops the loop at that
         // player.
         for(int i = 0; i < sound.length; ++i) {
            sound[i].realize();
         }
      } catch (MediaException e) {
      }

      try {
         InputStream stream = this.getClass().getResourceAsStream("/ra");
         // /ra starts with a 2-byte big-endian length; bytes 0x01 0x20, for example, would give
         // 288 data bytes.
         this.waveData = new byte[(stream.read() & 255) << 8 | stream.read() & 255];
         (new DataInputStream(stream)).readFully(this.waveData);
         stream.close();
      } catch (Exception e) {
      }

      this.loadHighScore();
      this.parent = parent;
      this.mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.resultChar = new String[5][3];
      this.years = new int[5];
      this.years[0] = 1960;
      this.years[1] = 1970;
      this.years[2] = 1980;
      this.years[3] = 1990;
      this.years[4] = 2004;
      // RGB colours cycled through flashIndex to flash a freshly earned A grade.
      this.flashColors = new int[8];
      this.flashColors[0] = 16711680;
      this.flashColors[1] = 16711872;
      this.flashColors[2] = 8257791;
      this.flashColors[3] = 17663;
      this.flashColors[4] = 65532;
      this.flashColors[5] = 65340;
      this.flashColors[6] = 8716032;
      this.flashColors[7] = 16759296;
      this.charImages = new Image[10];
      this.charFrameWidth = new int[10];
      this.charFrameHeight = new int[10];
      this.charFrameCount = new int[10];
      this.charFrameCount[0] = 1;
      this.charFrameCount[1] = 5;
      this.charFrameCount[2] = 4;
      this.charFrameCount[3] = 3;
      this.charFrameCount[4] = 3;
      this.charFrameCount[6] = 1;
      this.charFrameCount[7] = 1;
      this.charFrameCount[8] = 3;
      this.charFrameCount[9] = 1;
      this.introOffsetX = new int[5][5];
      this.introOffsetX[0][0] = 5;
      this.introOffsetX[0][1] = 9;
      this.introOffsetX[0][2] = 6;
      this.introOffsetX[0][3] = 2;
      this.introOffsetX[0][4] = -1;
      this.introOffsetY = new int[5][5];
      this.introOffsetY[0][0] = 76;
      this.introOffsetY[0][1] = 76;
      this.introOffsetY[0][2] = 75;
      this.introOffsetY[0][3] = 67;
      this.introOffsetY[0][4] = 36;
      this.punchOffsets = new int[5];
      this.punchOffsets[0] = 6;
      this.punchOffsets[1] = 6;
      this.punchOffsets[2] = 6;
      this.punchOffsets[3] = 9;
      this.punchOffsets[4] = 5;
      this.flyArc = new int[6];
      this.flyArc[0] = 8;
      this.flyArc[1] = 12;
      this.flyArc[2] = 14;
      this.flyArc[3] = 15;
      this.flyArc[4] = 12;
      this.flyArc[5] = 8;
      this.gameState = 0;
      // Screen-sized backdrop; its Graphics g is what loadScreen paints into.
      this.offscreenImage = Image.createImage(176, 220);
      this.g = this.offscreenImage.getGraphics();
      // The front-end pack must be resident before the getImage calls below, which all read from
      // it.
      this.loadData("/front_end");
      this.mainImage = this.getImage(0);
      this.lifeIconImage = this.getImage(2);
      this.hitImage = this.getImage(3);
      this.shadowImage = this.getImage(4);
      // With gameState 0, showGamePlay counts this down and calls endRound on the third frame,
      // which opens the title.
      this.counter = 2;
      this.menuSelection = 0;
   }

   public final void loadHighScore() {
      try {
         // Opening with create set to false throws when no store exists yet, which leaves soundOn
         // at 1 and both high scores at 0.
         RecordStore store = RecordStore.openRecordStore(this.savingString, false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream stream = new ByteArrayInputStream(record);
         // Three big-endian ints, read in the order saveRecord writes them.
         this.soundOn = ((stream.read() & 255) << 24) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 8) + (stream.read() & 255);
         this.highScore = ((stream.read() & 255) << 24) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 8) + (stream.read() & 255);
         this.survivalHighScore = ((stream.read() & 255) << 24) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 8) + (stream.read() & 255);
         stream.close();
      } catch (Exception e) {
      }

   }

   public final void saveRecord() {
      try {
         // Deleting the whole store first makes addRecord below create record 1 again, the id
         // loadHighScore reads. The exception thrown when no store exists is ignored.
         RecordStore.deleteRecordStore(this.savingString);
      } catch (Exception e) {
      }

      try {
         RecordStore store = RecordStore.openRecordStore(this.savingString, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // ByteArrayOutputStream.write keeps only the low 8 bits, so these shifts emit each int
         // high byte first.
         stream.write(this.soundOn >> 24);
         stream.write(this.soundOn >> 16);
         stream.write(this.soundOn >> 8);
         stream.write(this.soundOn);
         stream.write(this.highScore >> 24);
         stream.write(this.highScore >> 16);
         stream.write(this.highScore >> 8);
         stream.write(this.highScore);
         stream.write(this.survivalHighScore >> 24);
         stream.write(this.survivalHighScore >> 16);
         stream.write(this.survivalHighScore >> 8);
         stream.write(this.survivalHighScore);
         stream.close();
         byte[] bytes = stream.toByteArray();
         store.addRecord(bytes, 0, bytes.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   public final void startGame() {
      // Dropping the previous wave's arrays and all pictures before loading lets the garbage
      // collector reclaim them ahead of the new packs.
      this.enemySlot = null;
      this.enemyType = null;
      this.introTexts = null;
      this.currentText = null;
      this.enemyX = null;
      this.enemyFrame = null;
      this.enemyDirection = null;
      this.enemySpeed = null;
      this.enemyFlyTime = null;
      this.enemyFrameWidth = null;
      this.enemyFrameHeight = null;
      this.enemyYearIndex = null;
      this.releaseDataFromRam();
      this.releaseImages();

      for(int i = 0; i < 5; ++i) {
         for(int j = 0; j < 3; ++j) {
            this.resultChar[i][j] = "-";
         }
      }

      this.level = 0;
      this.energy = 15;
      // Survival runs on level index 1 with no spare lives, so the first hit ends the game through
      // playerHit and drawPlayer.
      if (this.survivalMode) {
         this.level = 1;
         this.levelLives = 0;
      } else {
         this.levelLives = 3;
      }

      this.newBackground = true;
      this.levelScore = 0;
      this.wave = 0;
      this.setNewLevel();
   }

   public final void setNewLevel() {
      this.gameState = 3;
      // loadScreen(1) loads /bg and then releases it, so the level pack has to be loaded after
      // this call.
      this.loadScreen(1);
      if (this.level == 4) {
         this.loadData("/2004");
      } else {
         this.loadData("/" + this.years[this.level]);
      }

      // loadCharFrames only loads an empty slot. Its callers (startGame, and drawBonusEnd via
      // releaseImages) clear the slots first, so these sheets come from the new pack.
      this.loadCharFrames(0);
      if (this.level == 2) {
         this.megaCrystalFrameImage = this.getImage(15);
      }

      if (this.level == 4) {
         this.crawlBgImage = this.getImage(7);
      }

      this.loadCharFrames(1);
      // Entry 5 must be set before loadCharFrames(5), which divides the sheet width by it.
      switch(this.level) {
      case 0:
         this.charFrameCount[5] = 1;
         break;
      case 1:
         this.charFrameCount[5] = 2;
         break;
      case 2:
         this.charFrameCount[5] = 2;
         break;
      case 3:
         this.charFrameCount[5] = 2;
         break;
      case 4:
         this.charFrameCount[5] = 3;
         break;
      default:
         break;
      }

      this.loadCharFrames(5);
      this.storyFrameNo = 0;
      this.mainImage = this.getImage(0);
      this.loadEnemyFrames();
      this.setLevelData();
      this.loading = false;
   }

   public final void setLevelData() {
      // Ground line per level; level 2 also restarts its entrance effect counter.
      switch(this.level) {
      case 2:
         this.terry3FrameNo = 0;
         this.baseY = 133;
         break;
      case 3:
         this.baseY = 128;
         break;
      case 4:
         this.baseY = 122;
         break;
      default:
         this.baseY = 134;
         break;
      }

      this.introTimer = 0;
      this.bonusRound = false;
      boolean generated = false;
      this.messageVisible = false;
      this.waveOver = false;
      this.endCounter = 0;
      this.waveLabelWipe = 0;
      this.introTextTimer = 0;
      this.phraseIndex = randomInt(4);
      this.waveScore = 0;
      this.attackerImage = null;
      // Level 4 reloads its own pack because loadEnemyFrames and playerHit swap in the packs of
      // other decades.
      if (this.level == 4) {
         this.releaseDataFromRam();
         this.loadData("/2004");
      }

      this.loadCharFrames(2);
      this.loadCharFrames(4);
      this.loadCharFrames(3);
      // Wave 0 goes through the intro text (state 3), including a restart after a lost life. Later
      // waves skip it through returnToIdle at the end of this method.
      if (this.wave == 0) {
         this.gameState = 3;
      }

      // loadEnemyFrames leaves some other decade's pack resident, so the 2004 pack is loaded again
      // for the getImage calls that follow.
      if (this.level == 4) {
         this.loadEnemyFrames();
         this.releaseDataFromRam();
         this.loadData("/2004");
      }

      if (this.survivalMode) {
         // Survival lays out 256 enemies: indices 0–127 get left slots -1 to -128, and indices
         // 128–255 get right slots 1 to 128.
         this.splitText("It's all gone pear shaped! I 'aven't got a chance - but I won't go down without a fight...");
         int leftSlot = -1;
         this.enemyCount = 256;
         this.enemySlot = new int[this.enemyCount];
         this.enemyType = new int[this.enemyCount];

         for(int i = 0; i < this.enemyCount >> 1; ++i) {
            this.enemySlot[i] = leftSlot;
            --leftSlot;
            // randomInt(9) gives 0–8. Values 0–3 shifted right by 2 give type 0 and 4–7 give type
            // 1; only 8 gives type 2, a one-in-nine chance.
            int roll = randomInt(9);
            if (roll == 8) {
               this.enemyType[i] = 2;
            } else {
               this.enemyType[i] = roll >> 2;
            }
         }

         int rightSlot = 1;

         for(int i = this.enemyCount >> 1; i < this.enemyCount; ++i) {
            this.enemySlot[i] = rightSlot;
            ++rightSlot;
            int roll = randomInt(9);
            if (roll == 8) {
               this.enemyType[i] = 2;
            } else {
               this.enemyType[i] = roll >> 2;
            }
         }

         this.enemySpacing = 35;
      } else {
         switch(this.level) {
         case 0:
            if (this.wave == 0) {
               this.splitText("Would you Adam an' Eve it? The opening night of my pub and the bar is out of beer! Some of the locals are getting rowdy so I better sort it out!");
            }

            this.enemySpacing = 50;
            break;
         case 1:
            if (this.wave == 0) {
               this.splitText("I've heard word that there's something going down right here in the bogs of my own pub! Time to put a stop to that I think!");
            }

            // The gap narrows per wave: waves 0, 1 and 2 give spacing 46, 44 and 42.
            this.enemySpacing = 46 - this.wave * 2;
            break;
         case 2:
            if (this.wave == 0) {
               this.splitText("No sooner is my back turned than a riot is kicking off! Time to throw these muppets out into the street where they belong!");
            }

            // Waves 0, 1 and 2 give 20, 16 and 12; level 2 positions enemies by speed below, so
            // this value is not used for placement there.
            this.enemySpacing = 20 - this.wave * 4;
            break;
         case 3:
            if (this.wave == 0) {
               this.splitText("Looks like 'Titanic Terry' has to come out of retirement again, these kids will think twice before starting any trouble in my beer garden after this!");
            }

            generated = true;
            // Level 3 builds 16, 20 or 24 enemies; their slots and types are filled in the loop
            // below because generated is set.
            this.enemyCount = 16 + this.wave * 4;
            this.enemySlot = new int[this.enemyCount];
            this.enemyType = new int[this.enemyCount];
            this.enemySpacing = 48 - this.wave * 2;
            break;
         case 4:
            if (this.wave == 0) {
               this.splitText("If these punks think they can mess up my battle cruiser they've got another thing coming; I may be getting on in years but I can still show them what for!");
            }

            generated = true;
            // Level 4 builds 24, 36 or 48 enemies, with types rolled over enemyTypeCount in the
            // loop below.
            this.enemyCount = 24 + this.wave * 12;
            this.enemySlot = new int[this.enemyCount];
            this.enemyType = new int[this.enemyCount];
            this.enemySpacing = 30 - this.wave * 3;
            break;
         default:
            break;
         }
      }

      // Arcade levels 0–2 read fixed layouts from /ra: entry level*6 + wave*2 holds the slots and
      // the next entry holds the types. Level 1 wave 2, for example, uses entries 10 and 11.
      if (this.level < 3 && !this.survivalMode) {
         this.enemySlot = this.readWaveData(this.level * 6 + this.wave * 2);
         this.enemyType = this.readWaveData(1 + this.level * 6 + this.wave * 2);
         this.enemyCount = this.enemySlot.length;
      }

      this.enemyX = new int[this.enemyCount];
      this.enemyFrame = new int[this.enemyCount];
      this.enemyDirection = new int[this.enemyCount];
      this.enemySpeed = new int[this.enemyCount];
      this.enemyFlyTime = new int[this.enemyCount];
      this.enemyState = new int[this.enemyCount];
      // baseSpacing keeps the starting value because the survival branch below rewrites
      // enemySpacing for each enemy.
      int baseSpacing = this.enemySpacing;
      // Survival accumulates positions outward from these edges, while arcade waves offset from
      // them by slot.
      int leftX = -30;
      int rightX = 191;

      for(int i = 0; i < this.enemyCount; ++i) {
         // Speeds: level 2 type 0 walks at 1, every level-3 enemy at 3, and all others at 2.
         if (this.level == 2 && this.enemyType[i] == 0) {
            this.enemySpeed[i] = 1;
         } else if (this.level == 3) {
            this.enemySpeed[i] = 3;
         } else {
            this.enemySpeed[i] = 2;
         }

         if (generated) {
            // Slots are centred on zero. With 16 enemies, (-16 >> 1) + i + 1 runs from -7 to 8,
            // giving eight on the left (-7 to 0) and eight on the right.
            this.enemySlot[i] = (-this.enemyCount >> 1) + i + 1;
            if (this.level == 4) {
               this.enemyType[i] = randomInt(this.enemyTypeCount);
            } else {
               // A roll of 0–9 gives type 0, 10–19 gives type 1, and 20 gives type 2: a one-in-21
               // chance.
               int roll = randomInt(21);
               if (roll < 10) {
                  this.enemyType[i] = 0;
               } else if (roll < 20) {
                  this.enemyType[i] = 1;
               } else {
                  this.enemyType[i] = 2;
               }
            }
         }

         // survival waves close the gap between enemies every 16 arrivals on each side
         if (this.survivalMode) {
            if (i >= 0 && i < 16 || i >= 128 && i < 144) {
               this.enemySpacing = baseSpacing;
            } else if (i >= 16 && i < 32 || i >= 144 && i < 160) {
               this.enemySpacing = baseSpacing - 3;
            } else if (i >= 32 && i < 48 || i >= 160 && i < 176) {
               this.enemySpacing = baseSpacing - 6;
            } else if (i >= 48 && i < 64 || i >= 176 && i < 192) {
               this.enemySpacing = baseSpacing - 9;
            } else if (i >= 64 && i < 80 || i >= 192 && i < 208) {
               this.enemySpacing = baseSpacing - 11;
            } else if (i >= 80 && i < 96 || i >= 208 && i < 224) {
               this.enemySpacing = baseSpacing - 13;
            } else if (i >= 96 && i < 112 || i >= 224 && i < 240) {
               this.enemySpacing = baseSpacing - 15;
            } else if (i >= 112 && i < 128 || i >= 240 && i < 256) {
               this.enemySpacing = baseSpacing - 17;
            }
         }

         if (this.enemySlot[i] > 0) {
            this.enemyDirection[i] = -1;
            if (this.level != 2) {
               if (this.survivalMode) {
                  // Survival puts each right-side enemy one spacing beyond the previous one, so
                  // the first lands at 191 + 35 = 226, and the gap shrinks as enemySpacing drops.
                  rightX += this.enemySpacing;
                  this.enemyX[i] = rightX;
               } else {
                  // Arcade placement by slot: with spacing 50, slot 3 starts at 191 + 150 = 341.
                  // Level 3 adds 120 so its waves begin further away.
                  this.enemyX[i] = rightX + this.enemySlot[i] * this.enemySpacing;
                  if (this.level == 3) {
                     this.enemyX[i] += 120;
                  }
               }
            } else {
               // Level 2 scales the gap by speed, so the distance from x 104 divided by speed is
               // 24 frames per slot. Slot 3 starts at 248 at speed 2 and at 176 at speed 1, both
               // 72 frames out.
               this.enemyX[i] = 104 + this.enemySlot[i] * 24 * this.enemySpeed[i];
            }
         } else {
            this.enemyDirection[i] = 1;
            if (this.level != 2) {
               if (this.survivalMode) {
                  leftX -= this.enemySpacing;
                  this.enemyX[i] = leftX;
               } else {
                  this.enemyX[i] = leftX + this.enemySlot[i] * this.enemySpacing;
                  if (this.level == 3) {
                     this.enemyX[i] -= 120;
                  }
               }
            } else {
               // The left side mirrors this from x 57. Slots there are 0 or negative, so slot 0
               // starts at 57 and slot -2 at speed 2 starts at -39.
               this.enemyX[i] = 57 + this.enemySlot[i] * 24 * this.enemySpeed[i];
            }
         }

         this.enemyState[i] = 0;
         this.enemyFlyTime[i] = 0;
      }

      // Level 1 starts the player at x 136 and y 55 for its walk-in entrance; every other level
      // starts at the centre.
      switch(this.level) {
      case 1:
         this.charX = 136;
         this.entranceY = 55;
         break;
      default:
         this.charX = 88;
         break;
      }

      this.facing = 1;
      this.knockback = 0;
      this.animationFrameNo = 0;
      this.hitCount = 0;
      // Later waves skip the entrance and go straight to fighting.
      if (this.wave > 0) {
         this.returnToIdle();
      }

   }

   public final void startBonusRound() {
      // loadScreen(2) paints the bar and loads the barman, customer and drink pictures that the
      // bonus-round drawing methods use.
      this.loadScreen(2);
      this.deadReason = 0;
      this.messageVisible = false;
      this.waveOver = false;
      this.endCounter = 0;
      this.waveLabelWipe = 0;
      this.introTextTimer = 0;
      this.scoreUpdate = true;
      this.bonusRound = true;
      this.gameState = 3;
      this.drinkX = new int[8];
      this.drinkDirection = new int[8];
      this.drinkType = new int[8];
      this.drinkAlive = new boolean[8];
      this.splitText("The punters are gasping. I'd better get to the bar and sort them out with a few drinks, sharpish!");
      // Level 1, for example, gives 18 customers 35 pixels apart, in slots -8 to 9.
      this.enemyCount = 14 + this.level * 4;
      this.enemySlot = new int[this.enemyCount];
      this.enemyType = new int[this.enemyCount];
      this.enemyX = new int[this.enemyCount];
      this.enemyDirection = new int[this.enemyCount];
      this.enemySpeed = new int[this.enemyCount];
      this.enemyState = new int[this.enemyCount];
      this.enemySpacing = 40 - this.level * 5;

      for(int i = 0; i < this.enemyCount; ++i) {
         this.enemySlot[i] = (-this.enemyCount >> 1) + i + 1;
         // Customer type 0 or 1 has to match the drink type sent by serveDrink.
         this.enemyType[i] = randomInt(2);
         if (this.enemySlot[i] > 0) {
            // Customers start an extra 120 pixels off screen; at level 0, slot 1 starts at 176 +
            // 40 + 120 = 336.
            this.enemyX[i] = 176 + this.enemySlot[i] * this.enemySpacing + 120;
            this.enemyDirection[i] = -1;
         } else {
            this.enemyX[i] = -30 + this.enemySlot[i] * this.enemySpacing - 120;
            this.enemyDirection[i] = 1;
         }

         this.enemySpeed[i] = 2;
         this.enemyState[i] = 0;
      }

      this.charX = 88;
      this.facing = 1;
      this.knockback = 0;
      this.animationFrameNo = 0;
      this.hitCount = 0;
   }

   /**
    * Puts the player into the idle animation at screen centre, starts that level's music (player
    * ids 0–4 equal the level) and switches to fighting state 5.
    */
   public final void returnToIdle() {
      this.playerAnim = 2;
      this.animationFrameNo = 0;
      this.hitCount = 0;
      this.charX = 88;
      this.playSound(this.level);
      this.gameState = 5;
   }

   /**
    * Derives one frame's size from a loaded sheet. Sheets 1 and 5 are single-row strips; 3 and 4
    * are two frames across with one row per facing; the rest have charFrameCount frames across and
    * two facing rows. A 96x60 idle sheet with 4 frames gives 24x30 frames.
    */
   public final void loadCharacterDimensions(int index) {
      switch(index) {
      case 1:
      case 5:
         this.charFrameWidth[index] = this.charImages[index].getWidth() / this.charFrameCount[index];
         this.charFrameHeight[index] = this.charImages[index].getHeight();
         break;
      case 3:
      case 4:
         this.charFrameWidth[index] = this.charImages[index].getWidth() >> 1;
         this.charFrameHeight[index] = this.charImages[index].getHeight() >> 1;
         break;
      default:
         this.charFrameWidth[index] = this.charImages[index].getWidth() / this.charFrameCount[index];
         this.charFrameHeight[index] = this.charImages[index].getHeight() >> 1;
         break;
      }

   }

   /**
    * Also drops serveImage and runs the collector on every call, so releaseImages triggers it once
    * per slot.
    */
   public final void releaseCharImage(int index) {
      this.charImages[index] = null;
      this.serveImage = null;
      System.gc();
   }

   /**
    * Maps each slot to a picture of the resident pack and computes its frame size. An occupied
    * slot is left alone, so callers null it first to reload.
    */
   public final void loadCharFrames(int index) {
      if (this.charImages[index] == null) {
         switch(index) {
         case 0:
            this.charImages[0] = this.getImage(4);
            break;
         case 1:
            this.charImages[1] = this.getImage(5);
            break;
         case 2:
            this.charImages[2] = this.getImage(1);
            break;
         case 3:
            this.charImages[3] = this.getImage(3);
            break;
         case 4:
            this.charImages[4] = this.getImage(2);
            break;
         case 5:
            this.charImages[5] = this.getImage(6);
            break;
         default:
            break;
         }

         this.loadCharacterDimensions(index);
      }

   }

   public final void releaseEnemyImages() {
      this.attackerImage = null;
      this.enemyImages = null;
      this.enemyHitImages = null;
   }

   /**
    * Drops every picture except lifeIconImage, hitImage, shadowImage, menuCursorImage and
    * faceImage; fontImage is reloaded by loadScreen(0) when it finds it null.
    */
   public final void releaseImages() {
      this.drinkImages = null;
      this.serveImage = null;
      this.megaCrystalFrameImage = null;
      this.crawlBgImage = null;
      this.fontImage = null;
      this.bonusCostumeImage = null;
      this.temp = null;
      this.mainImage = null;
      this.releaseEnemyImages();

      for(int i = 0; i < 10; ++i) {
         this.releaseCharImage(i);
      }

      System.gc();
   }

   /**
    * Loads walking and knocked-away sheets for three enemy types and records their frame sizes.
    * Level 4 pulls each type from an earlier decade's pack.
    */
   public final void loadEnemyFrames() {
      this.enemyTypeCount = 3;
      this.enemyHitImages = new Image[this.enemyTypeCount];
      this.enemyImages = new Image[this.enemyTypeCount];
      this.enemyFrameWidth = new int[this.enemyTypeCount][3];
      this.enemyFrameHeight = new int[this.enemyTypeCount][3];
      this.enemyYearIndex = new int[this.enemyTypeCount];
      // Starting decade index for level 4: 0 or 1.
      int yearIndex = randomInt(2);

      for(int i = 0; i < this.enemyTypeCount; ++i) {
         int imageSet = i;
         this.enemyYearIndex[i] = this.level;
         // the 2004 level mixes enemies taken from the earlier decades
         if (this.level == 4) {
            // The decade index moves up by 1 or 2 per type and is clamped to 3. A start of 1 gives
            // 1970, then 1 + 2 = 3 gives 1990, and the next value, 4 or 5, clamps back to 1990.
            if (yearIndex > 3) {
               yearIndex = 3;
            }

            this.releaseDataFromRam();
            this.loadData("/" + this.years[yearIndex]);
            this.enemyYearIndex[i] = yearIndex;
            // Types 0 and 1 keep image sets 0 and 1. Type 2 borrows set 0 or 1 at random, and
            // specialEnemyType ends up holding the value picked for type 2.
            if (i > 1) {
               imageSet = randomInt(2);
            }

            this.specialEnemyType = imageSet;
            yearIndex += 1 + randomInt(2);
         }

         // Each set is three consecutive pictures: walking at 7 + 3*set, knocked away at 8 +
         // 3*set, and attacking at 9 + 3*set, which playerHit fetches later.
         this.enemyImages[i] = this.getImage(7 + imageSet * 3);
         this.enemyHitImages[i] = this.getImage(8 + imageSet * 3);
      }

      for(int i = 0; i < this.enemyTypeCount; ++i) {
         int frames = 4;
         // Walking sheets are four frames across with two facing rows; knocked-away pictures are
         // one frame with two rows.
         this.enemyFrameHeight[i][0] = this.enemyImages[i].getHeight() >> 1;
         this.enemyFrameHeight[i][1] = this.enemyHitImages[i].getHeight() >> 1;
         this.enemyFrameWidth[i][0] = this.enemyImages[i].getWidth() / frames;
         this.enemyFrameWidth[i][1] = this.enemyHitImages[i].getWidth();
      }

   }

   /**
    * Paints a backdrop into offscreenImage through g and loads the pictures that screen needs: 0
    * front-end menu, 1 level background, 2 bonus bar, 3 ending.
    */
   public final void loadScreen(int screen) {
      switch(screen) {
      case 0: {
         this.g.setClip(0, 0, 176, 220);
         this.temp = this.getImage(5);
         int width = this.temp.getWidth();
         int height = this.temp.getHeight();

         // Using <= with integer division draws one extra tile to cover the remainder: a 40-pixel
         // tile gives 176 / 40 = 4, so five tiles reach x 200.
         for(int x = 0; x <= 176 / width; ++x) {
            for(int y = 0; y <= 220 / height; ++y) {
               this.g.drawImage(this.temp, x * width, y * height, 20);
            }
         }

         if (this.fontImage == null) {
            this.fontImage = this.getImage(16);
         }

         if (this.menuCursorImage == null) {
            this.menuCursorImage = this.getImage(13);
         }

         this.temp = this.getImage(9);
         int floorWidth = this.temp.getWidth();
         int floorHeight = this.temp.getHeight();

         for(int x = 0; x <= 176 / floorWidth; ++x) {
            this.g.drawImage(this.temp, x * floorWidth, 220 - floorHeight, 20);
         }

         this.temp = this.getImage(12);
         // Sign frames are 16x29 and sit side by side; the clip shows the one chosen by
         // menuSignFrame.
         this.g.setClip(150, 220 - floorHeight - 29, 16, 29);
         this.g.drawImage(this.temp, 150 - this.menuSignFrame * 16, 220 - floorHeight - 29, 20);
         this.g.setClip(0, 0, 176, 220);
         this.temp = this.getImage(10);
         int segments = 4;
         // Image 10 is drawn in clipped pieces: four 26-pixel segments centred on x 88 (startX 36)
         // plus a piece at each end.
         int leftOffset = 108 - segments * 26 - 2;
         int startX = 88 - (segments * 26 >> 1);

         for(int i = 0; i < segments; ++i) {
            this.g.setClip(startX + i * 26, 0, 26, 17);
            this.g.drawImage(this.temp, startX + i * 26 - 36, 0, 20);
         }

         this.g.setClip(0, 0, 36, 17);
         this.g.drawImage(this.temp, -leftOffset, 0, 20);
         this.g.setClip(startX + segments * 26, 0, 176 - startX + segments * 26, 17);
         this.g.drawImage(this.temp, startX + segments * 26 - 64, 0, 20);
         // During the title drop only the scenery is needed, so mainImage becomes the title
         // picture and the menu panel is skipped. endRound sets state 1 before calling here.
         if (this.gameState == 1) {
            this.mainImage = this.getImage(1);
            break;
         }

         this.temp = this.getImage(6);
         // The panel is stretched by redrawing bands of image 6: a 22-pixel top, five 18-pixel
         // middle bands taken from the same rows, and a 32-pixel foot.
         this.g.setClip(0, 33, 176, 22);
         this.g.drawImage(this.temp, 88, 33, 17);

         for(int i = 0; i < 5; ++i) {
            this.g.setClip(0, 55 + i * 18, 176, 18);
            this.g.drawImage(this.temp, 88, 33 + i * 18, 17);
         }

         this.g.setClip(0, 145, 176, 32);
         this.g.drawImage(this.temp, 88, 105, 17);
         this.temp = this.getImage(7);
         this.g.setClip(0, 0, 176, 220);
         this.g.drawImage(this.temp, 88, 25, 17);
         this.temp = this.getImage(11);
         this.g.drawImage(this.temp, 88, 38, 17);

         // Labels sit at y 70 + 15*i, the same rows used by the cursor in showGamePlay and by the
         // sound toggle in selectPressed (y 115 for item 3).
         for(int i = 0; i < 5; ++i) {
            switch(i) {
            case 0:
               this.currentText = "Arcade mode";
               break;
            case 1:
               this.currentText = "Survival mode";
               break;
            case 2:
               this.currentText = "Instructions";
               break;
            case 3:
               if (this.soundOn == 1) {
                  this.currentText = "Sound is on";
               } else {
                  this.currentText = "Sound is off";
               }
               break;
            case 4:
               this.currentText = "Exit game";
               break;
            default:
               break;
            }

            this.drawBitmapText(this.g, this.currentText, 88, 70 + i * 15, 17);
         }

         this.temp = null;
         System.gc();
         break;
      }
      case 1: {
         // Loads /bg for the frame and background art and releases it at the end, leaving no pack
         // resident.
         this.releaseDataFromRam();
         this.loadData("/bg");
         if (this.newBackground) {
            this.g.setClip(0, 0, 176, 220);
            this.g.setColor(0);
            this.g.fillRect(0, 0, 176, 220);
            this.temp = this.getImage(4);
            this.g.drawImage(this.temp, 88, 0, 17);
            this.temp = this.getImage(5);
            int height = this.temp.getHeight();
            this.g.drawImage(this.temp, 88, 220 - height, 17);
            this.newBackground = false;
         }

         // Level 4 reuses background 0 from /bg.
         int background = this.level;
         if (this.level == 4) {
            background = 0;
         }

         this.temp = this.getImage(background);
         this.g.setClip(0, 0, 176, 220);
         this.g.drawImage(this.temp, 88, 110, 3);
         this.releaseDataFromRam();
         break;
      }
      case 2: {
         this.releaseDataFromRam();
         this.loadData("/bonus");
         // Six tile rows are stacked downward from y 46, each as tall as its own tile.
         int rowY = 46;
         int topY = rowY;
         this.g.setClip(0, rowY, 176, 130);

         for(int i = 0; i < 6; ++i) {
            switch(i) {
            case 0:
               this.temp = this.getImage(11);
               break;
            case 1:
               this.temp = this.getImage(6);
               break;
            case 2:
            case 4:
               this.temp = this.getImage(5);
               break;
            case 3:
            case 5:
               this.temp = this.getImage(4);
               break;
            default:
               break;
            }

            this.tileWidth = this.temp.getWidth();
            this.tileHeight = this.temp.getHeight();

            for(int x = 0; x <= 176 / this.tileWidth; ++x) {
               this.g.drawImage(this.temp, x * this.tileWidth, rowY, 20);
            }

            rowY += this.tileHeight;
         }

         this.temp = this.getImage(10);
         this.g.drawImage(this.temp, 44, topY, 17);
         // Per-level picture placed at a random x from 88 to 131.
         this.temp = this.getImage(12 + this.level);
         this.g.drawImage(this.temp, 88 + randomInt(44), topY, 20);
         this.temp = this.getImage(16);

         for(int i = 0; i < 3; ++i) {
            this.g.drawImage(this.temp, i * 71, topY + 55, 20);
         }

         this.bonusCostumeImage = this.getImage(17);
         // The barman (slot 8) and its lower half (slot 9) use the default two-row layout, with
         // charFrameCount 3 and 1.
         this.playerAnim = 8;
         this.charImages[this.playerAnim] = this.getImage(8);
         this.loadCharacterDimensions(this.playerAnim);
         this.charImages[9] = this.getImage(9);
         this.loadCharacterDimensions(9);
         this.serveImage = this.getImage(7);
         this.drinkImages = new Image[2];
         this.enemyImages = new Image[2];
         this.enemyFrameWidth = new int[2][3];
         this.enemyFrameHeight = new int[2][3];

         // Customer sheets are four frames across, one column per level (moveCustomers picks it),
         // with two facing rows; drink pictures 2 and 3 have one row per direction.
         for(int i = 0; i < 2; ++i) {
            this.enemyImages[i] = this.getImage(i);
            this.enemyFrameHeight[i][0] = this.enemyImages[i].getHeight() >> 1;
            this.enemyFrameWidth[i][0] = this.enemyImages[i].getWidth() >> 2;
            this.drinkImages[i] = this.getImage(2 + i);
         }

         // /bg is loaded again only to paint the same top and bottom pictures, 4 and 5, that case
         // 1 draws; that pack stays resident afterwards.
         this.releaseDataFromRam();
         this.loadData("/bg");
         this.temp = this.getImage(4);
         this.g.drawImage(this.temp, 88, 0, 17);
         this.temp = this.getImage(5);
         int height = this.temp.getHeight();
         this.g.drawImage(this.temp, 88, 220 - height, 17);
         break;
      }
      case 3:
         // energy 15 gives A, 11–14 B, 6–10 C, 5 D, and 4 or below E. Three waves below A leave
         // 12, which is a B.
         this.resultRank = "E";
         if (this.energy == 15) {
            this.resultRank = "A";
         } else if (this.energy > 10) {
            this.resultRank = "B";
         } else if (this.energy > 5) {
            this.resultRank = "C";
         } else if (this.energy > 4) {
            this.resultRank = "D";
         }

         this.releaseDataFromRam();
         this.loadData("/endings");
         this.g.setClip(0, 0, 176, 220);
         this.g.setColor(0);
         this.g.fillRect(0, 0, 176, 220);
         this.temp = this.getImage(3);
         this.g.drawImage(this.temp, 88, 110, 3);
         this.mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
         // == compares identity here. It matches because resultRank is only set from literals,
         // which Java interns.
         if (this.resultRank == "A") {
            this.drawText(this.g, "Pub Might!", 95, 55, 17, false, 0);
            this.temp = this.getImage(2);
         } else if (this.resultRank != "B" && this.resultRank != "C") {
            this.drawText(this.g, "Sorry, You're Barred!", 95, 55, 17, false, 0);
            this.temp = this.getImage(0);
         } else {
            this.drawText(this.g, "Titanic Terry!", 95, 55, 17, false, 0);
            this.temp = this.getImage(1);
         }

         this.g.drawImage(this.temp, 95, 77, 17);
         this.mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
         this.drawText(this.g, "Overall ranking: " + this.resultRank, 95, 155, 17, false, 16777215);
         this.releaseDataFromRam();
         this.playSound(9);
         break;
      default:
         break;
      }

      this.temp = null;
      System.gc();
   }

   /**
    * Draws one frame for the current gameState over the restored backdrop and advances that
    * state's timers; several branches switch gameState or load packs.
    */
   public final void showGamePlay(Graphics graphics) {
      // blink alternates 1, 0, 1, … across frames, and flashIndex cycles 0–7.
      if (--this.blink < 0) {
         this.blink = 1;
      }

      if (++this.flashIndex > 7) {
         this.flashIndex = 0;
      }

      this.drawBackGround(graphics);
      switch(this.gameState) {
      case 0:
         if (--this.counter < 0) {
            this.endRound();
         }
         break;
      case 1:
         // The title falls 20 px a frame from -2 and reaches 98 in five frames. bounce then
         // settles 16, -8, 4, -2, 1, 0, and after 20 frames the menu is painted.
         if (this.titleY < 98) {
            this.titleY += 20;
         } else {
            this.bounce = -(this.bounce >> 1);
            if (++this.counter > 20) {
               this.gameState = 2;
               this.loadScreen(0);
            }
         }

         graphics.drawImage(this.mainImage, 88, this.titleY + this.bounce, 3);
         break;
      case 2:
         if (!this.showingInstructions) {
            // Matches the label row y 70 + 15*selection, less 2. The cursor sheet stacks eight
            // 17-pixel frames vertically, each held for two frames.
            int cursorY = 70 + this.menuSelection * 15 - 2;
            graphics.setClip(4, cursorY, 42, 17);
            graphics.drawImage(this.menuCursorImage, 4, cursorY - (this.cursorFrame >> 1) * 17, 20);
            graphics.setClip(130, cursorY, 42, 17);
            graphics.drawImage(this.menuCursorImage, 88, cursorY - (this.cursorFrame >> 1) * 17, 20);
            if (++this.cursorFrame >> 1 > 7) {
               this.cursorFrame = 0;
            }

            graphics.setClip(0, 0, 176, 220);
         } else {
            graphics.setClip(0, 0, 176, 220);
            // charX doubles as the slide-in position of the instructions picture. From -88 at
            // speed 32, halved while above 4, it reaches -56, -40 and -32, then moves 4 a step
            // until 0, when the text bubble appears.
            if (this.charX >= 0) {
               this.displayDialogueBubble(graphics, 16777215, 50, 8, 118, 102, true);
               graphics.setColor(0);
               graphics.drawRoundRect(50, 8, 118, 102, 9, 9);
               graphics.drawImage(this.faceImage, 79, 110, 20);

               // Five lines per page, starting at pageNo*5; null entries past the end are skipped.
               for(int i = this.pageNo * 5; i < this.pageNo * 5 + 5; ++i) {
                  if (this.introTexts[i] != null) {
                     this.drawText(graphics, this.introTexts[i], 109, 12 + (i - this.pageNo * 5) * 19, 17, false, 0);
                  }
               }
            } else {
               this.charX += this.slideSpeed;
               if (this.slideSpeed > 4) {
                  this.slideSpeed >>= 1;
               }
            }

            graphics.drawImage(this.mainImage, this.charX, 104, 20);
         }

         // selectPressed sets loadCounter to 10, so "Loading..." shows on the next two frames
         // before startGame blocks on the third.
         if (this.loading) {
            if (++this.loadCounter > 10) {
               this.showLoading(graphics);
            }

            if (this.loadCounter > 12) {
               this.startGame();
            }
         }
         break;
      case 3:
         // The story picture is revealed by a clip widening 4 px a frame around x 88. It is fully
         // open by frame 44, and the branch runs until frame 88; the bonus round skips it.
         if (!this.bonusRound && ++this.storyFrameNo <= 88) {
            graphics.setClip(88 - this.storyFrameNo * 2, 0, this.storyFrameNo * 4, 220);
            graphics.drawImage(this.mainImage, 88, 110, 3);
         } else {
            ++this.introTextTimer;
         }

         if (this.introTextTimer > 0) {
            graphics.setClip(0, 0, 176, 220);
            this.displayDialogueBubble(graphics, 8204101, 23, 60, 130, 100, true);
            switch(this.level) {
            case 0:
               this.currentText = "1960, The Bar";
               break;
            case 1:
               this.currentText = "1970, The Gents";
               break;
            case 2:
               this.currentText = "1980, The Lounge";
               break;
            case 3:
               this.currentText = "1990, Outside";
               break;
            case 4:
               this.currentText = "2004, The Bar";
               break;
            default:
               break;
            }

            if (this.bonusRound) {
               this.currentText = "Bonus round";
            }

            if (this.survivalMode) {
               this.currentText = "Survival mode";
            }

            this.drawText(graphics, this.currentText, 88, 66, 17, true, 16777215);
            // playerFrame cycles 0–7, so playerFrame >> 1 steps through four sample frames, two
            // ticks each.
            if (++this.playerFrame >> 1 > 3) {
               this.playerFrame = 0;
            }

            if (this.bonusRound) {
               // In the bonus round the sample customer shows the level's column instead.
               this.playerFrame = this.level << 1;
            }

            // Phases by introTextTimer: 0–69 the first four lines, 70–139 the rest, 140–219 the
            // control hints, which switch at 180; selectPressed jumps to each boundary.
            if (this.introTextTimer < 70) {
               for(int i = 0; i < 4; ++i) {
                  this.drawText(graphics, "" + this.introTexts[i], 88, 85 + 16 * i, 17, false, 16777215);
               }
            } else if (this.introTextTimer < 140) {
               for(int i = 4; i < this.introTextCount; ++i) {
                  this.drawText(graphics, "" + this.introTexts[i], 88, 85 + 16 * (i - 4), 17, false, 16777215);
               }
            } else if (this.introTextTimer < 220) {
               if (this.level != 4) {
                  int sample = 0;

                  for(int line = 0; line < 3; ++line) {
                     switch(line) {
                     case 0:
                        if (this.bonusRound) {
                           if (this.introTextTimer < 180) {
                              this.currentText = "Serve blokes";
                           } else {
                              this.currentText = "Serve birds";
                           }
                        } else if (this.introTextTimer < 180) {
                           this.currentText = "Punch";
                        } else {
                           this.currentText = "Kick";
                        }
                        break;
                     case 1:
                        this.currentText = "using";
                        break;
                     case 2:
                        if (this.introTextTimer < 180) {
                           this.currentText = "'1' or '3'!";
                        } else {
                           this.currentText = "'4' or '6'!";
                           sample = 1;
                        }
                        break;
                     default:
                        break;
                     }

                     this.drawText(graphics, this.currentText, 104, 96 + line * 16, 17, false, 16777215);
                  }

                  this.drawAnimation(graphics, this.enemyImages[sample], 56, 118 - (this.enemyFrameHeight[sample][0] >> 1), this.enemyFrameWidth[sample][0], this.enemyFrameHeight[sample][0], this.playerFrame >> 1, 4, 1);
               } else {
                  // Level 4 skips the hints by pushing the timer past 220.
                  this.introTextTimer = 9999;
               }
            }
         }

         // At 220 the wrapped text is released and play starts: the entrance for a level, or the
         // bonus round with its own music.
         if (this.introTextTimer >= 220) {
            this.introTexts = null;
            System.gc();
            if (!this.bonusRound) {
               this.gameState = 4;
            } else {
               this.gameState = 6;
               this.playSound(5);
            }
         }

         this.scoreUpdate = true;
         this.drawScoreBar(graphics);
         break;
      case 4: {
         switch(this.level) {
         case 0:
            // After 20 frames the five entrance frames play, two ticks each, placed by the
            // per-frame offsets; when the fifth has finished, returnToIdle runs.
            if (this.introTimer > 20) {
               int x = this.charX + this.introOffsetX[this.level][this.animationFrameNo >> 1];
               int y = this.baseY - this.introOffsetY[this.level][this.animationFrameNo >> 1];
               int frame = this.animationFrameNo >> 1;
               this.drawAnimation(graphics, this.charImages[1], x, y, this.charFrameWidth[1], this.charFrameHeight[1], frame, 0, 0);
               if (++this.animationFrameNo >> 1 > 4) {
                  this.returnToIdle();
               }
            }
            break;
         case 1: {
            int startX = this.charX;
            int startY = this.entranceY;
            // Frames 0–2 advance every 8 ticks from tick 20; from tick 44 the walk alternates
            // frames 3 and 4 while moving toward x 88.
            int frame = (this.introTimer - 20) / 8;
            if (frame < 0) {
               frame = 0;
            }

            if (frame > 2) {
               if (this.animationFrameNo < 2) {
                  frame = 3;
               } else {
                  frame = 4;
               }

               if (++this.animationFrameNo > 3) {
                  this.animationFrameNo = 0;
               }

               if (this.charX > 88) {
                  if (this.entranceY < 45) {
                     --this.charX;
                  } else {
                     this.charX -= 3;
                  }
               }

               if (this.entranceY < this.baseY - this.charFrameHeight[this.playerAnim]) {
                  this.entranceY += 2;
               }
            }

            // Drawing uses the position captured before this frame's move, so the step shows up on
            // the next frame.
            this.drawShadow(graphics, startX, startY + this.charFrameHeight[1]);
            this.drawAnimation(graphics, this.charImages[1], startX, startY, this.charFrameWidth[1], this.charFrameHeight[1], frame, 0, 0);
            if (this.charX <= 88) {
               this.returnToIdle();
            }
            break;
         }
         case 2: {
            // This sheet's frames differ in width and sit side by side at x 0, 50, 107, 137 and
            // 166, with widths 50, 57, 30, 29 and 27; clipX and clipWidth select one.
            int effectX = 97;
            int frame = this.animationFrameNo >> 1;
            if (this.introTimer < 20) {
               frame = 0;
               this.clipWidth = 50;
               this.clipX = 0;
            } else if (this.introTimer < 35) {
               frame = 1;
               this.clipWidth = 57;
               this.clipX = 50;
            } else if (this.introTimer < 40) {
               frame = 2;
               this.clipWidth = 30;
               this.clipX = 107;
            } else if (this.introTimer < 45) {
               frame = 3;
               this.clipWidth = 29;
               this.clipX = 137;
            } else if (this.introTimer < 47) {
               frame = 4;
               this.clipWidth = 27;
               this.clipX = 166;
            }

            this.drawShadow(graphics, 88, this.baseY);
            graphics.setClip(74, this.baseY - 41, this.clipWidth, 41);
            graphics.drawImage(this.charImages[1], 74 - this.clipX, this.baseY - 41, 20);
            if (frame > 0) {
               ++this.terry3FrameNo;
            }

            // Effect frames are 23 px wide; terry3FrameNo advances once the entrance is past frame
            // 0 and is halved to pick a frame.
            graphics.setClip(effectX + 25, this.baseY - 25, 23, 8);
            graphics.drawImage(this.megaCrystalFrameImage, effectX + 25 - (this.terry3FrameNo >> 1) * 23, this.baseY - 25, 20);
            if (this.introTimer > 48) {
               this.returnToIdle();
            }
            break;
         }
         case 3: {
            int x = 88;
            int y = this.baseY - this.charFrameHeight[1];
            int frame = this.animationFrameNo >> 1;
            // Levels 3 and 4 also increment introTimer inside their cases, so together with the
            // increment after the switch their timers rise 2 per frame.
            if (++this.introTimer < 60 && ++this.animationFrameNo > 3) {
               this.animationFrameNo = 0;
            }

            this.drawShadow(graphics, x, y + this.charFrameHeight[1]);
            this.drawAnimation(graphics, this.charImages[1], x, y, this.charFrameWidth[1], this.charFrameHeight[1], frame, 0, 0);
            if (this.introTimer > 60 && ++this.animationFrameNo >> 1 >= 5) {
               this.returnToIdle();
            }
            break;
         }
         case 4: {
            int x = 88;
            int frame;
            // The thresholds give frames 0–4 in turn; from tick 79, drawBackGround also overlays
            // crawlBgImage.
            if (++this.introTimer < 20) {
               frame = 0;
            } else if (this.introTimer < 30) {
               frame = 1;
            } else if (this.introTimer < 70) {
               frame = 2;
            } else if (this.introTimer < 78) {
               frame = 3;
            } else {
               frame = 4;
            }

            this.drawShadow(graphics, x, this.baseY);
            this.drawAnimation(graphics, this.charImages[1], x, this.baseY - this.charFrameHeight[1], this.charFrameWidth[1], this.charFrameHeight[1], frame, 0, 0);
            if (this.introTimer > 85) {
               this.returnToIdle();
            }
            break;
         }
         default:
            break;
         }

         ++this.introTimer;
         break;
      }
      case 5:
         this.renderEnemies(graphics);
         this.drawPlayer(graphics);
         this.drawWaveStatus(graphics);
         break;
      case 6:
         this.moveCustomers(graphics);
         this.updateDrinks(graphics);
         this.drawBarman(graphics);
         this.drawBonusEnd(graphics);
         break;
      case 7:
         this.renderEnemies(graphics);
         graphics.setClip(0, 0, 176, 220);
         graphics.drawImage(this.mainImage, 88, 110, 3);
         // gameOverTimer is set to 25 by drawPlayer, so the game-over picture stays for 26 frames
         // before endRound.
         if (--this.gameOverTimer < 0) {
            this.endRound();
         }
         break;
      case 8:
         graphics.setClip(0, 0, 176, 220);
         graphics.drawImage(this.offscreenImage, 88, 110, 3);
         // counter starts at 176 from nextWave and falls 1 px a frame; once it reaches -400 the
         // closing line replaces the scrolling headline.
         if (this.resultRank == "A") {
            this.currentText = "Enigmatic landlord to open chain of pubs after East End success";
         } else if (this.resultRank != "B" && this.resultRank != "C") {
            this.currentText = "Tel's hell as bar is shut down by the rozzers";
         } else {
            this.currentText = "Local landlord honoured for hospitalising known thugs";
         }

         this.drawText(graphics, this.currentText, this.counter, 142, 20, false, 0);
         if (this.counter > -400) {
            --this.counter;
         } else {
            this.drawText(graphics, "Thanks for playing!", 95, 142, 17, false, 0);
         }

         // selectPressed sets loading; endRound follows on the fourth frame after that.
         if (this.loading) {
            this.showLoading(graphics);
            if (++this.loadCounter > 3) {
               this.endRound();
            }
         }
         break;
      case 9: {
         graphics.setClip(0, 0, 176, 220);
         this.displayDialogueBubble(graphics, 8204101, 34, 62, 108, 96, true);
         this.drawText(graphics, "PAUSED", 88, 73, 17, false, 16777215);
         String label = "";

         for(int i = 0; i < 3; ++i) {
            switch(i) {
            case 0:
               label = "Continue";
               break;
            case 1:
               if (this.soundOn == 1) {
                  label = "Sound is on";
               } else {
                  label = "Sound is off";
               }
               break;
            case 2:
               label = "Quit";
               break;
            default:
               break;
            }

            // The highlighted item is white and the others use a darker colour.
            if (this.menuSelection == i) {
               this.textColor = 16777215;
            } else {
               this.textColor = 2559256;
            }

            this.drawText(graphics, label, 88, 96 + i * 18, 17, false, this.textColor);
         }

         this.scoreUpdate = true;
         this.drawScoreBar(graphics);
         if (this.loading) {
            this.showLoading(graphics);
            if (++this.loadCounter > 3) {
               this.endRound();
            }
         }
         break;
      }
      // Black borders close in 4 px a frame from every edge. Once counter passes 98, "Loading..."
      // covers the middle, and past 103 nextWave runs, 26 frames after the start.
      case 10:
         this.drawPlayer(graphics);
         graphics.setClip(0, 0, 176, 220);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, this.counter);
         graphics.fillRect(176 - this.counter, 0, this.counter, 220);
         graphics.fillRect(0, 0, this.counter, 220);
         graphics.fillRect(0, 220 - this.counter, 176, this.counter);
         this.counter += 4;
         if (this.counter > 98) {
            this.showLoading(graphics);
         }

         if (this.counter > 103) {
            this.nextWave();
         }
         break;
      default:
         break;
      }

   }

   public final void showLoading(Graphics graphics) {
      this.displayDialogueBubble(graphics, 8204101, 46, 94, 84, 32, true);
      this.drawText(graphics, "Loading...", 88, 100, 17, true, 16777215);
   }

   /**
    * After the third wave the level ends: 100 points are added and everything is released, then
    * the bonus round starts for levels 0–3 or the ending follows level 4.
    */
   public final void nextWave() {
      switch(++this.wave) {
      case 3:
         this.wave = 0;
         this.levelScore += 100;
         this.releaseDataFromRam();
         this.releaseImages();
         System.gc();
         if (this.level < 4) {
            this.startBonusRound();
            break;
         }

         this.loadScreen(3);
         this.gameState = 8;
         this.counter = 176;
         break;
      default:
         this.setLevelData();
         break;
      }

   }

   /**
    * Shows a rising message and applies the score for one event: -1 wrong attack, 0 regular
    * struck, 1–3 hit quality, 4 regular let through, 5 drink served.
    */
   public final void showScoreMessage(int type, int x, int y) {
      this.messageColor = 16777215;
      int points = 0;
      switch(type) {
      case -1:
         this.messageText = "!";
         this.messageColor = 16711680;
         break;
      case 0:
         if (this.level == 3) {
            this.messageText = "OW!";
            points = 10;
         } else {
            this.messageText = "ARSE!";
            points = -10;
         }

         if (this.survivalMode) {
            this.hitCount -= 5;
         }

         this.playSound(8);
         break;
      case 1:
         this.messageText = "POOR";
         points = 2;
         break;
      case 2:
         this.messageText = "OK";
         points = 5;
         break;
      case 3:
         this.messageText = "GREAT!";
         points = 10;
         break;
      case 4:
         this.messageText = "Thanks!";
         if (this.level == 3) {
            points = 0;
         } else {
            points = 10;
         }

         this.playSound(8);
         break;
      case 5:
         this.messageText = "Cheers!";
         points = 10;
         this.playSound(8);
         break;
      default:
         break;
      }

      this.levelScore += points;
      this.waveScore += points;
      // Every event except -1 counts toward hitCount; outside survival, the wave or bonus round
      // ends when the count reaches enemyCount.
      if (type >= 0 && ++this.hitCount >= this.enemyCount && !this.survivalMode) {
         this.waveOver = true;
         if (!this.bonusRound) {
            // The grade is the percentage of the 10-points-per-enemy maximum: 20 enemies and
            // waveScore 170 give 170*100/200 = 85, a C.
            this.resultChar[this.level][this.wave] = this.getResultChar(this.waveScore * 100 / (this.enemyCount * 10));
            if (this.resultChar[this.level][this.wave] == "A") {
               this.playSound(7);
            } else {
               this.playSound(7);
               --this.energy;
            }
         }
      }

      // The survival score is the hit tally itself. Striking a regular subtracts 5 above and the
      // increment adds 1 back, so a tally of 10 becomes 6.
      if (type >= 0 && this.survivalMode) {
         this.levelScore = this.hitCount;
         if (type == 0) {
            this.messageText = "ARSE!";
         } else {
            this.messageText = "" + this.hitCount;
         }
      }

      this.messageVisible = true;
      // A starting speed of 16 makes drawMessage lift the text 15 px in all before it rests.
      this.messageSpeed = 16;
      this.messageLinger = 0;
      this.messageX = x;
      this.messageY = y;
      this.scoreUpdate = true;
   }

   /**
    * Maps a percentage to a letter: 100 or more A, 91–99 B, 81–90 C, 66–80 D, and anything lower
    * E.
    */
   public final String getResultChar(int percent) {
      String rank = "E";
      if (percent >= 100) {
         rank = "A";
      } else if (percent > 90) {
         rank = "B";
      } else if (percent > 80) {
         rank = "C";
      } else if (percent > 65) {
         rank = "D";
      }

      return rank;
   }

   public final void drawBackGround(Graphics graphics) {
      graphics.setClip(0, 0, 176, 220);
      switch(this.gameState) {
      case 0:
         this.displayDialogueBubble(graphics, 21964, 0, 0, 176, 220, false);
         graphics.drawImage(this.mainImage, 88, 110, 3);
         break;
      case 1:
      case 2:
      case 8:
         graphics.drawImage(this.offscreenImage, 88, 110, 3);
         break;
      default:
         // In play the band from y 46 to 175 is restored, so the score bands keep whatever
         // drawScoreBar last painted there.
         graphics.setClip(0, 46, 176, 130);
         graphics.drawImage(this.offscreenImage, 88, 0, 17);
         // Level 4 overlays crawlBgImage while fighting, and during the entrance after tick 78,
         // until the wave ends.
         if (this.level == 4 && (this.gameState == 5 || this.gameState == 4 && this.introTimer > 78) && !this.waveOver) {
            graphics.drawImage(this.crawlBgImage, 69, 84, 20);
         }
         break;
      }

   }

   public final void drawShadow(Graphics graphics, int x, int y) {
      graphics.setClip(0, 0, 176, 220);
      graphics.drawImage(this.shadowImage, x, y, 3);
   }

   public final void drawBonusEnd(Graphics graphics) {
      this.drawScoreBar(graphics);
      this.drawMessage(graphics);
      if (this.waveOver) {
         graphics.setClip(0, 0, 176, 220);
         if (this.endCounter >= 10) {
            // The result is chosen once, at endCounter 10, so its sound and the extra life for a
            // cleared round happen a single time.
            if (this.endCounter == 10) {
               switch(this.deadReason) {
               case 0:
                  this.currentText = "Bonus round clear!";
                  this.playSound(7);
                  ++this.levelLives;
                  this.scoreUpdate = true;
                  break;
               case 2:
                  this.currentText = "Too slow!";
                  this.playSound(6);
                  break;
               case 3:
                  this.currentText = "ARSE!";
                  this.playSound(8);
                  break;
               default:
                  break;
               }
            }

            this.drawText(graphics, this.currentText, 88, 68, 17, true, 16777215);
         }

         if (++this.endCounter > 28) {
            this.showLoading(graphics);
         }

         // After 30 frames the next level is set up from scratch, with fresh packs and pictures.
         if (this.endCounter > 30) {
            this.bonusRound = false;
            ++this.level;
            this.wave = 0;
            this.releaseDataFromRam();
            this.releaseImages();
            this.setNewLevel();
            this.setLevelData();
         }
      }

   }

   public final void drawBarman(Graphics graphics) {
      this.drawShadow(graphics, this.charX, this.baseY);
      switch(this.playerAnim) {
      case 8:
         if (this.serving) {
            // On the third serving frame the drink being handed over (20x16, row chosen by facing)
            // is drawn beside the barman.
            if (this.playerFrame == 2) {
               int row = this.facing;
               int serveX;
               if (this.facing == -1) {
                  row = 0;
                  serveX = 88 - (this.charFrameWidth[this.playerAnim] >> 1) - 20;
               } else {
                  serveX = 88 + (this.charFrameWidth[this.playerAnim] >> 1);
               }

               graphics.setClip(serveX, 96, 20, 16);
               graphics.drawImage(this.serveImage, serveX, 96 - row * 16, 20);
            }

            // The serve ends after charFrameCount[8] frames of two ticks each; while not serving,
            // the barman holds frame 0.
            if (++this.animationFrameNo >> 1 >= this.charFrameCount[this.playerAnim]) {
               this.serving = false;
               this.animationFrameNo = 0;
            }
         } else {
            this.animationFrameNo = 0;
         }

         this.playerFrame = this.animationFrameNo >> 1;
         this.drawAnimation(graphics, this.charImages[this.playerAnim], this.charX, 118 - this.charFrameHeight[this.playerAnim], this.charFrameWidth[this.playerAnim], this.charFrameHeight[this.playerAnim], this.playerFrame, 3, this.facing);
         this.drawAnimation(graphics, this.charImages[9], this.charX, 118, this.charFrameWidth[9], this.charFrameHeight[9], 0, 1, this.facing);
         // From level 1 on, a 19-pixel-wide column of bonusCostumeImage, column level - 1, is laid
         // over the barman and nudged a pixel on frame 2.
         if (this.level > 0) {
            int offset;
            if (this.facing == -1) {
               offset = -10;
               if (this.playerFrame == 2) {
                  --offset;
               }
            } else {
               offset = -8;
               if (this.playerFrame == 2) {
                  ++offset;
               }
            }

            graphics.setClip(88 + offset, 118 - this.charFrameHeight[this.playerAnim] - 1, 19, 27);
            graphics.drawImage(this.bonusCostumeImage, 88 + offset - (this.level - 1) * 19, 118 - this.charFrameHeight[this.playerAnim] - 1, 20);
         }
         break;
      default:
         break;
      }

   }

   public final void moveCustomers(Graphics graphics) {
      // bounce counts 0–7, and bounce >> 2 lifts walkers by 0 or 1 px; it stops once the round is
      // over.
      if (!this.waveOver && ++this.bounce >> 2 > 1) {
         this.bounce = 0;
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         if (this.enemyState[i] == 0 && !this.waveOver) {
            // A walking customer inside x 83–93 has reached the middle, which ends the round with
            // reason 2.
            if (this.enemyX[i] > 82 && this.enemyX[i] < 94) {
               this.deadReason = 2;
               this.waveOver = true;
            }

            this.enemyX[i] += this.enemyDirection[i] * this.enemySpeed[i];
         } else if (this.enemyState[i] == 3) {
            // Served customers retreat at eight times their speed until they leave the screen,
            // then switch to state 4.
            this.enemyX[i] -= this.enemyDirection[i] * (this.enemySpeed[i] * 8);
            if (this.enemyX[i] < -16 || this.enemyX[i] > 192) {
               this.enemyState[i] = 4;
            }
         }

         if (this.enemyX[i] > -30 && this.enemyX[i] < 206 && this.enemyState[i] != 4) {
            // Customers use the sheet column for the current level.
            this.drawAnimation(graphics, this.enemyImages[this.enemyType[i]], this.enemyX[i], 72 + (this.bounce >> 2), this.enemyFrameWidth[this.enemyType[i]][0], this.enemyFrameHeight[this.enemyType[i]][0], this.level, 4, this.enemyDirection[i]);
         }
      }

   }

   public final void updateDrinks(Graphics graphics) {
      for(int i = 0; i < 8; ++i) {
         if (this.drinkAlive[i]) {
            if (!this.waveOver) {
               this.drinkX[i] += this.drinkDirection[i] * 6;
            }

            for(int j = 0; j < this.enemyCount; ++j) {
               // A drink meets any walking customer within 8 px. A matching type serves them; a
               // mismatch ends the round with reason 3 and freezes the drink.
               if (this.enemyState[j] == 0 && this.drinkX[i] < this.enemyX[j] + 8 && this.drinkX[i] > this.enemyX[j] - 8) {
                  if (this.drinkType[i] == this.enemyType[j]) {
                     this.enemyState[j] = 3;
                     this.drinkAlive[i] = false;
                     this.showScoreMessage(5, this.drinkX[i], 72);
                  } else {
                     this.deadReason = 3;
                     this.waveOver = true;
                     this.drinkDirection[i] = 0;
                  }
               }
            }

            if (this.drinkX[i] < -16 || this.drinkX[i] > 176) {
               this.drinkAlive[i] = false;
            }

            // A leftward drink uses row 0 and a rightward one row 1 of its 19-pixel-tall picture.
            int row = this.drinkDirection[i];
            if (row < 0) {
               row = 0;
            }

            graphics.setClip(0, 87, 176, 19);
            graphics.drawImage(this.drinkImages[this.drinkType[i]], this.drinkX[i], 87 - row * 19, 17);
         }
      }

   }

   /**
    * Takes the first free of the eight slots. When all eight are in flight no drink is added, but
    * the serve animation still plays and the barman still turns.
    */
   public final void serveDrink(int direction, int type) {
      if (this.gameState == 6 && !this.waveOver) {
         for(int i = 0; i < 8; ++i) {
            if (!this.drinkAlive[i]) {
               this.drinkAlive[i] = true;
               this.drinkX[i] = 88;
               this.drinkDirection[i] = direction;
               this.drinkType[i] = type;
               break;
            }
         }

         this.serving = true;
         this.facing = direction;
      }
   }

   public final void drawPlayer(Graphics graphics) {
      // Knockback pushes sprite and shadow 5 px per step away from the attacker, since facing
      // points toward it; 30 steps move them 150 px.
      this.drawShadow(graphics, this.charX + this.knockback * -this.facing * 5, this.baseY);
      switch(this.playerAnim) {
      case 0:
         this.drawAnimation(graphics, this.charImages[0], this.charX + this.knockback * -this.facing * 5, this.baseY - this.charFrameHeight[this.playerAnim], this.charFrameWidth[this.playerAnim], this.charFrameHeight[this.playerAnim], 0, 0, this.facing);
         // At step 20 the attacker switches from its attack picture back to walking.
         if (++this.knockback == 20) {
            this.enemyState[this.attackerIndex] = 0;
         }

         // After 30 steps the wave restarts through setLevelData; with no lives left, the
         // front-end pack is reloaded for the game-over picture and state 7 begins.
         if (this.knockback > 30) {
            if (this.levelLives < 0) {
               this.gameState = 7;
               this.gameOverTimer = 25;
               this.releaseDataFromRam();
               this.loadData("/front_end");
               this.mainImage = this.getImage(15);
               break;
            }

            this.setLevelData();
         }
         break;
      case 2:
         if (++this.animationFrameNo >> 1 >= this.charFrameCount[2]) {
            this.animationFrameNo = 0;
         }

         this.playerFrame = this.animationFrameNo >> 1;
         this.drawAnimation(graphics, this.charImages[2], this.charX, this.baseY - this.charFrameHeight[2], this.charFrameWidth[2], this.charFrameHeight[2], this.playerFrame, 4, this.facing);
         break;
      case 3:
      case 4: {
         // Both attacks run three frames of two ticks. Animation 3 shows frames 0, 1, 0 and is
         // shifted by punchOffsets[level]; animation 4 shows 0, 1, 1.
         int reach = 0;
         this.playerFrame = this.animationFrameNo >> 1;
         if (this.playerAnim == 4) {
            if (this.animationFrameNo >> 1 == 2) {
               this.playerFrame = 1;
            }
         } else {
            reach = this.punchOffsets[this.level];
            if (this.animationFrameNo >> 1 == 2) {
               this.playerFrame = 0;
            }
         }

         // checkHits runs on each strike-frame tick until a hit sets showHit.
         if (this.playerFrame == 1 && !this.showHit) {
            this.checkHits();
         }

         this.drawAnimation(graphics, this.charImages[this.playerAnim], this.charX + reach * this.facing, this.baseY - this.charFrameHeight[this.playerAnim], this.charFrameWidth[this.playerAnim], this.charFrameHeight[this.playerAnim], this.playerFrame, 2, this.facing);
         // After the last frame the player returns to idle.
         if (++this.animationFrameNo >> 1 >= this.charFrameCount[this.playerAnim]) {
            this.animationFrameNo = 0;
            this.playerAnim = 2;
         }
         break;
      }
      case 5:
         this.playerFrame = ++this.animationFrameNo >> 1;
         if (this.playerFrame >= this.charFrameCount[5]) {
            if (this.level != 2 && this.level != 3 && this.level != 4) {
               this.playerFrame = 0;
               this.animationFrameNo = 0;
            } else {
               this.playerFrame = this.charFrameCount[5] - 1;
            }
         }

         this.drawAnimation(graphics, this.charImages[this.playerAnim], this.charX, this.baseY - this.charFrameHeight[this.playerAnim], this.charFrameWidth[this.playerAnim], this.charFrameHeight[this.playerAnim], this.playerFrame, 0, 0);
         break;
      default:
         break;
      }

   }

   /**
    * Scans enemies within 15 px of hitX. Outside level 4, a type-2 enemy counts as a mistaken hit
    * and stops the scan, and a wrong attack type also stops it. A correct hit does not stop it, so
    * one swing can knock away several overlapping enemies.
    */
   public final void checkHits() {
      for(int i = 0; i < this.enemyCount; ++i) {
         if (this.enemyState[i] == 0 && this.hitX > this.enemyX[i] - 15 && this.hitX < this.enemyX[i] + 15) {
            if (this.level != 4 && this.enemyType[i] == 2) {
               this.playSound(8);
               this.enemyState[i] = 1;
               this.showHit = true;
               this.showScoreMessage(0, this.enemyX[i], this.baseY - this.charFrameHeight[2]);
               break;
            } else if (this.attackType != this.enemyType[i] && (this.level != 4 || this.enemyType[i] != 2 || this.attackType != this.specialEnemyType)) {
               this.playSound(8);
               this.showScoreMessage(-1, 88, this.baseY - this.charFrameHeight[2]);
               break;
            } else {
               this.playSound(8);

               this.enemyState[i] = 1;
               this.showHit = true;
               // the further from Terry the enemy is struck, the better the rating
               if (this.enemyDirection[i] == -1 && this.enemyX[i] > 104 || this.enemyDirection[i] == 1 && this.enemyX[i] < 72) {
                  // Bands for an enemy coming from the right are x above 104 GREAT, 101–104 OK,
                  // 97–100 POOR; from the left they are below 72, 72–75 and 76–79.
                  this.showScoreMessage(3, this.enemyX[i], this.baseY - this.charFrameHeight[2]);
               } else if (this.enemyDirection[i] == -1 && this.enemyX[i] > 100 || this.enemyDirection[i] == 1 && this.enemyX[i] < 76) {
                  this.showScoreMessage(2, this.enemyX[i], this.baseY - this.charFrameHeight[2]);
               } else if (this.enemyDirection[i] == -1 && this.enemyX[i] > 96 || this.enemyDirection[i] == 1 && this.enemyX[i] < 80) {
                  this.showScoreMessage(1, this.enemyX[i], this.baseY - this.charFrameHeight[2]);
               }
            }
         }
      }

   }

   public final void renderEnemies(Graphics graphics) {
      for(int i = 0; i < this.enemyCount; ++i) {
         switch(this.enemyState[i]) {
         case 0:
            // Walkers freeze while the player is being knocked back (playerAnim 0).
            if (this.playerAnim != 0) {
               this.updateEnemy(i);
            }

            // Only enemies between x -30 and 206 are drawn; the others keep moving off screen.
            if (this.enemyX[i] > -30 && this.enemyX[i] < 206) {
               this.drawShadow(graphics, this.enemyX[i], this.baseY);
               this.enemyFrameCount = 4;
               this.drawAnimation(graphics, this.enemyImages[this.enemyType[i]], this.enemyX[i], this.baseY - this.enemyFrameHeight[this.enemyType[i]][0], this.enemyFrameWidth[this.enemyType[i]][0], this.enemyFrameHeight[this.enemyType[i]][0], this.enemyFrame[i] >> 1, this.enemyFrameCount, this.enemyDirection[i]);
            }
            break;
         case 1:
            // Knocked enemies flicker on alternate frames, slide 2 px per tick away from the
            // player and rise by flyArc[flyTime / 3]; after 18 ticks they are gone.
            if (this.blink == 0) {
               this.drawAnimation(graphics, this.enemyHitImages[this.enemyType[i]], this.enemyX[i] + this.enemyFlyTime[i] * (-this.enemyDirection[i] * 2), this.baseY - this.enemyFrameHeight[this.enemyType[i]][1] - this.flyArc[this.enemyFlyTime[i] / 3], this.enemyFrameWidth[this.enemyType[i]][1], this.enemyFrameHeight[this.enemyType[i]][1], 0, 0, this.enemyDirection[i]);
            }

            if (++this.enemyFlyTime[i] > 17) {
               this.enemyState[i] = 4;
            }
            break;
         case 2:
            this.drawShadow(graphics, this.enemyX[i], this.baseY);
            this.drawAnimation(graphics, this.attackerImage, this.enemyX[i], this.baseY - this.enemyFrameHeight[this.enemyType[i]][2], this.enemyFrameWidth[this.enemyType[i]][2], this.enemyFrameHeight[this.enemyType[i]][2], 0, 0, this.enemyDirection[i]);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Steps one walker and cycles its frame counter 0–7 (frames 0–3). An enemy reaches the player
    * 11 px from charX: a regular (type 2 outside level 4) leaves with "Thanks!", and any other
    * starts an attack through playerHit.
    */
   public final void updateEnemy(int index) {
      this.enemyX[index] += this.enemyDirection[index] * this.enemySpeed[index];
      if (++this.enemyFrame[index] >> 1 > 3) {
         this.enemyFrame[index] = 0;
      }

      if (this.enemyDirection[index] == 1 && this.enemyX[index] > this.charX - 11 || this.enemyDirection[index] == -1 && this.enemyX[index] < this.charX + 11) {
         if (this.level != 4 && this.enemyType[index] == 2) {
            this.enemyState[index] = 4;
            this.showScoreMessage(4, 88, this.baseY - this.charFrameHeight[2]);
         } else {
            this.playerHit(index);
         }
      }

   }

   /**
    * Shows one frame of a sheet. It clips a frame-sized window centred on x with its top at y,
    * then offsets the sheet so that column frame and row direction fall inside it; direction -1
    * and 0 use row 0. Frame 2 of 24-pixel frames at x 88 clips x 76–99 and draws the sheet at x
    * 28.
    */
   public final void drawAnimation(Graphics graphics, Image image, int x, int y, int frameWidth, int frameHeight, int frame, int frameCount, int direction) {
      graphics.setClip(x - (frameWidth >> 1), y, frameWidth, frameHeight);
      if (direction < 0) {
         direction = 0;
      }

      graphics.drawImage(image, x - (frameWidth >> 1) - frame * frameWidth, y - direction * frameHeight, 20);
   }

   public final void drawWaveStatus(Graphics graphics) {
      this.drawScoreBar(graphics);
      this.drawMessage(graphics);
      graphics.setClip(0, 0, 176, 220);
      if (this.showHit) {
         graphics.drawImage(this.hitImage, this.hitX, this.hitY, 17);
         // The hit spark stays for three frames after a strike.
         if (++this.hitTimer > 2) {
            this.showHit = false;
         }
      }

      // "Wave n" is revealed by a clip widening 4 px a frame over 44 frames; survival shows no
      // label.
      if (this.waveLabelWipe < 88 && !this.survivalMode) {
         this.waveLabelWipe += 2;
         graphics.setClip(88 - this.waveLabelWipe * 2, 0, this.waveLabelWipe * 4, 220);
         this.drawText(graphics, "Wave " + (this.wave + 1), 88, 55, 17, true, 16777215);
      }

      if (this.waveOver) {
         ++this.endCounter;
         // At frame 10 the player switches to the wave-end pose.
         if (this.endCounter == 10) {
            this.playerAnim = 5;
            this.animationFrameNo = 0;
            this.loadCharacterDimensions(5);
         }

         if (this.endCounter > 10 && this.endCounter < 30) {
            switch(this.phraseIndex) {
            case 0:
               this.currentText = "Have it!";
               break;
            case 1:
               this.currentText = "Sorted!";
               break;
            case 2:
               this.currentText = "That'll learn ya!";
               break;
            case 3:
               this.currentText = "Nice one!";
               break;
            default:
               break;
            }

            this.drawText(graphics, this.currentText, 88, 55, 17, true, 16777215);
         }

         if (this.endCounter > 35) {
            this.displayDialogueBubble(graphics, 8204101, 35, 50, 106, 120, true);
            this.drawText(graphics, "Ranking", 88, 55, 17, false, 16777215);

            // The ranking table has one row per level played so far, with three wave cells each;
            // the current cell blinks, and an A there flashes through flashColors.
            for(int i = 0; i <= this.level; ++i) {
               this.drawText(graphics, "" + this.years[i], 41, 74 + i * 18, 20, false, 16777215);

               for(int j = 0; j < 3; ++j) {
                  this.textColor = 16777215;
                  if (this.resultChar[i][j] == "A" && i == this.level && j == this.wave) {
                     this.textColor = this.flashColors[this.flashIndex];
                  }

                  if (i != this.level || j != this.wave || this.blink == 1 || this.endCounter > 55) {
                     this.drawText(graphics, this.resultChar[i][j], 90 + j * 15, 74 + i * 18, 17, false, this.textColor);
                  }
               }
            }
         }

         // From frame 51, on a frame where blink is 0, the wave bonus of 50 is added and play
         // moves on: after the third wave to the closing wipe (state 10), otherwise to the next
         // wave, whose setup clears waveOver.
         if (this.endCounter > 50 && this.blink == 0) {
            this.levelScore += 50;
            this.scoreUpdate = true;
            if (this.wave >= 2) {
               this.gameState = 10;
               this.counter = 0;
            } else {
               this.nextWave();
            }
         }
      }

   }

   public final void drawMessage(Graphics graphics) {
      if (this.messageVisible) {
         graphics.setClip(0, 0, 176, 220);
         // The rise halves each frame (8, 4, 2, 1, 0: 15 px in all); at rest the text lingers
         // until the seventh linger tick hides it.
         this.messageY -= this.messageSpeed >>= 1;
         this.drawText(graphics, this.messageText, this.messageX, this.messageY, 17, true, this.messageColor);
         if (this.messageSpeed <= 0 && ++this.messageLinger > 6) {
            this.messageVisible = false;
         }
      }

   }

   /**
    * Repaints only on request. It restores the band above y 46 and the band from y 176 from the
    * backdrop, then draws the lives (up to three icons, otherwise one icon with a count), the
    * mode's high score, and the current score right-aligned at x 171.
    */
   public final void drawScoreBar(Graphics graphics) {
      if (this.scoreUpdate) {
         graphics.setClip(0, 0, 176, 46);
         graphics.drawImage(this.offscreenImage, 88, 0, 17);
         graphics.setClip(0, 176, 176, 46);
         graphics.drawImage(this.offscreenImage, 88, 0, 17);
         graphics.setClip(0, 0, 176, 220);
         if (this.levelLives < 4) {
            for(int i = 0; i < this.levelLives; ++i) {
               graphics.drawImage(this.lifeIconImage, 6 + i * 13, 18, 6);
            }
         } else {
            graphics.drawImage(this.lifeIconImage, 6, 18, 6);
            this.drawText(graphics, "x " + this.levelLives, 30, 8, 17, true, 16777215);
         }

         if (this.survivalMode) {
            this.drawText(graphics, "" + this.survivalHighScore, 88, 8, 17, true, 16777062);
         } else {
            this.drawText(graphics, "" + this.highScore, 88, 8, 17, true, 16777062);
         }

         this.drawText(graphics, "" + this.levelScore, 171, 8, 24, true, 16777215);
         this.scoreUpdate = false;
      }

   }

   /**
    * Rounded bubbles get a white outline 1 px inside the edge; plain ones are a flat fill.
    */
   public final void displayDialogueBubble(Graphics graphics, int color, int x, int y, int width, int height, boolean rounded) {
      graphics.setColor(color);
      if (rounded) {
         graphics.fillRoundRect(x, y, width, height, 9, 9);
         graphics.setColor(16777215);
         graphics.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 9, 9);
      } else {
         graphics.fillRect(x, y, width, height);
      }

   }

   /**
    * Returns to the title. It saves a beaten high score for the current mode, swaps back to the
    * front-end pack, and sets state 1 before loadScreen(0) so only the scenery and the title
    * picture are prepared.
    */
   public final void endRound() {
      if (this.survivalMode) {
         if (this.levelScore > this.survivalHighScore) {
            this.survivalHighScore = this.levelScore;
            this.saveRecord();
         }
      } else if (this.levelScore > this.highScore) {
         this.highScore = this.levelScore;
         this.saveRecord();
      }

      this.releaseImages();
      this.releaseDataFromRam();
      this.loadData("/front_end");
      this.menuSignFrame = randomInt(7);
      this.showingInstructions = false;
      this.loading = false;
      this.loadCounter = 0;
      this.menuSelection = 0;
      this.pageNo = 0;
      this.counter = 1;
      this.gameState = 1;
      this.loadScreen(0);
      this.titleY = -2;
      this.bounce = 16;
      this.playSound(9);
   }

   public final void attack(int direction, int type) {
      // Accepted from idle before the wave ends, or on the last frame of a running attack, which
      // lets attacks chain.
      if (this.playerAnim == 2 && !this.waveOver || this.animationFrameNo >> 1 == 2 && (this.playerAnim == 3 || this.playerAnim == 4)) {
         // Type 0 becomes animation 3 with the spark high (baseY - 34); type 1 becomes animation 4
         // with the spark low (baseY - 20).
         if (type == 0) {
            this.playerAnim = 3;
            this.hitY = this.baseY - 34;
         } else {
            this.playerAnim = 4;
            this.hitY = this.baseY - 20;
         }

         this.showHit = false;
         this.attackType = type;
         this.hitTimer = 0;
         this.animationFrameNo = 0;
         this.facing = direction;
         // The strike point is 15 px toward the chosen side, the centre of the ±15 window
         // checkHits tests.
         this.hitX = this.charX + direction * 15;
      }

   }

   /**
    * Turns the player toward the attacker, fetches its attack picture, costs a life and starts the
    * knockback that drawPlayer runs. On level 4, the pack for the attacker's decade is loaded
    * first.
    */
   public final void playerHit(int index) {
      if (this.enemyDirection[index] == 1) {
         this.facing = -1;
      } else {
         this.facing = 1;
      }

      int imageSet = this.enemyType[index];
      this.attackerIndex = index;
      if (this.level == 4) {
         this.releaseDataFromRam();
         if (imageSet == 2) {
            imageSet = this.specialEnemyType;
         }

         this.loadData("/" + this.years[this.enemyYearIndex[this.enemyType[index]]]);
      }

      this.enemyState[index] = 2;
      this.attackerImage = this.getImage(9 + imageSet * 3);
      this.enemyFrameWidth[this.enemyType[index]][2] = this.attackerImage.getWidth();
      this.enemyFrameHeight[this.enemyType[index]][2] = this.attackerImage.getHeight() >> 1;
      this.enemyState[index] = 2;
      this.playerAnim = 0;
      --this.levelLives;
      this.knockback = 0;
      this.animationFrameNo = 0;
      // The score bar is not repainted when lives drop below zero, because game over follows.
      if (this.levelLives >= 0) {
         this.scoreUpdate = true;
      }

      this.playSound(6);
   }

   public final void selectPressed() {
      switch(this.gameState) {
      case 2:
         switch(this.menuSelection) {
         case 0:
            // Picking a mode only sets loading; showGamePlay shows "Loading..." and calls
            // startGame a few frames later.
            this.survivalMode = false;
            this.loading = true;
            this.loadCounter = 10;
            break;
         case 1:
            this.survivalMode = true;
            this.loading = true;
            this.loadCounter = 10;
            this.playSound(8);
            break;
         case 2:
            // The first press opens the instructions, switching to the plain font before splitText
            // so that wrapping measures with the font that will draw the text.
            if (!this.showingInstructions) {
               this.mainImage = this.getImage(8);
               this.faceImage = this.getImage(14);
               this.charX = -88;
               this.slideSpeed = 32;
               this.showingInstructions = true;
               this.mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
               this.splitText("My name's Terry and this is my gaff, The Arse 'n' Elbow. Ever since it opened in the 60s this place has had a bit of a reputation. But I won't stand for any nonsense. First sign of trouble and you're out on your ear! Dispatch the thugs with the correct attack (high or low). Don't hit the regulars! In the bonus rounds serve the right drinks to earn points and maybe an extra life. Use # to bring up the options in game.");
               break;
            }

            // Later presses turn pages once the slide-in has finished; passing the last page
            // closes the instructions and restores the bold font.
            if (this.charX >= 0 && ++this.pageNo > this.lastPage) {
               this.pageNo = 0;
               this.introTexts = null;
               this.showingInstructions = false;
               this.mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            }
            break;
         case 3:
            if (this.soundOn == 1) {
               this.soundOn = 0;
               this.currentText = "Sound is off";
               this.stopSound();
            } else {
               this.soundOn = 1;
               this.currentText = "Sound is on";
               this.playSound(8);
            }

            // Only the sound label on the backdrop is redrawn, at y 115, the row of menu item 3.
            this.g.setClip(0, 0, 176, 220);
            this.g.setColor(0);
            this.g.fillRect(39, 115, 98, 15);
            this.drawBitmapText(this.g, this.currentText, 88, 115, 17);
            this.saveRecord();
            break;
         case 4:
            this.stopSound();
            this.saveRecord();
            // Stops sound and saves before handing exit to the parent's midlet.
            this.parent.midlet.exitApp();
            break;
         default:
            break;
         }
         break;
      case 3:
         // Each press jumps to the next intro boundary: storyFrameNo 176 is past the reveal, then
         // the timer goes to 70, 140, 180 and 220.
         if (this.storyFrameNo < 176) {
            this.storyFrameNo = 176;
         } else if (this.introTextTimer < 70) {
            this.introTextTimer = 70;
         } else if (this.introTextTimer < 140) {
            this.introTextTimer = 140;
         } else if (this.introTextTimer < 180) {
            this.introTextTimer = 180;
         } else if (this.introTextTimer < 220) {
            this.introTextTimer = 220;
         }
         break;
      case 8:
         this.loading = true;
         this.loadCounter = 0;
         break;
      case 9:
         switch(this.menuSelection) {
         case 0:
            this.gameState = this.previousState;
            break;
         case 1:
            if (this.soundOn == 1) {
               this.soundOn = 0;
               this.stopSound();
            } else {
               this.soundOn = 1;
               this.playSound(8);
            }

            this.saveRecord();
            break;
         case 2:
            this.loading = true;
            this.loadCounter = 0;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Moves the highlight up, wrapping through five menu items or three pause items.
    */
   public final void upPressed() {
      switch(this.gameState) {
      case 2:
         if (--this.menuSelection < 0) {
            this.menuSelection = 4;
         }
         break;
      case 9:
         if (--this.menuSelection < 0) {
            this.menuSelection = 2;
         }
         break;
      default:
         break;
      }

   }

   public final void downPressed() {
      switch(this.gameState) {
      case 2:
         if (++this.menuSelection > 4) {
            this.menuSelection = 0;
         }
         break;
      case 9:
         if (++this.menuSelection > 2) {
            this.menuSelection = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * In MIDP Graphics, anchor 17 is TOP|HCENTER, 20 TOP|LEFT and 24 TOP|RIGHT. Text is nudged 2 px
    * right, and the shadow is a black copy 1 px down and right.
    */
   public final void drawText(Graphics graphics, String text, int x, int y, int anchor, boolean shadow, int color) {
      graphics.setFont(this.mainFont);
      x += 2;
      if (shadow) {
         graphics.setColor(0);
         graphics.drawString(text, x + 1, y + 1, anchor);
      }

      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Reduces a random int modulo bound; bound must not be zero.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt()) % bound;
   }

   public final void drawBitmapText(Graphics graphics, String text, int x, int y, int anchor) {
      int startX = x;
      // Centred text (anchor 17) starts half its width left of x, at 6 px per glyph.
      if (anchor == 17) {
         startX = x - text.length() * 3;
      }

      // glyphs are 6x13 cells, 24 to a row, starting at '!'
      for(int i = 0; i < text.length(); ++i) {
         // For 'A' (65), glyph 32 is in row 1 (y 13) at column 8 (x 48). A space gives -1: row 0
         // and x -6, which shifts the sheet past the clip, so that cell stays blank.
         int glyph = text.charAt(i) - 33;
         int glyphY = glyph / 24 * 13;
         int glyphX;
         if (glyph < 24) {
            glyphX = glyph * 6;
         } else if (glyph < 48) {
            glyphX = (glyph - 24) * 6;
         } else if (glyph < 72) {
            glyphX = (glyph - 48) * 6;
         } else {
            glyphX = (glyph - 72) * 6;
         }

         graphics.setClip(startX + i * 6, y, 6, 13);
         graphics.drawImage(this.fontImage, startX + i * 6 - glyphX, y - glyphY, 20);
      }

   }

   /**
    * Wraps text by pixel width using mainFont, so the font must be set first: the limit is 122 px,
    * or 110 while the instructions show. The last space or . ! ? seen is the break point. When the
    * line gets too wide or the text ends, the line up to and including the break is stored and
    * scanning resumes after it.
    */
   public final void splitText(String text) {
      String line = "";
      this.introTexts = new String[40];
      int maxWidth = 122;
      if (this.showingInstructions) {
         maxWidth = 110;
      }

      int lineIndex = 0;
      this.introTextCount = 0;
      int breakIndex = 0;
      int breakLength = 0;
      int lineLength = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         ++lineLength;
         line = line + text.charAt(i);
         if (ch == ' ' || ch == '.' || ch == '!' || ch == '?') {
            breakIndex = i;
            breakLength = lineLength;
         }

         if (this.mainFont.stringWidth(line) >= maxWidth || i >= text.length() - 1) {
            this.introTexts[lineIndex] = line.substring(0, breakLength);
            i = breakIndex;
            ++lineIndex;
            ++this.introTextCount;
            line = "";
            lineLength = 0;
         }
      }

      // Pages hold five lines, so 12 lines give lastPage 2.
      this.lastPage = (this.introTextCount - 1) / 5;
   }

   public final void releaseDataFromRam() {
      this.imageData = null;
      System.gc();
   }

   /**
    * Packs start with a 4-byte big-endian length followed by the data; exceptions are ignored, so
    * a failed load gives no signal to the caller.
    */
   public final void loadData(String name) {
      try {
         InputStream stream = this.getClass().getResourceAsStream(name);
         this.imageData = new byte[(stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255];
         (new DataInputStream(stream)).readFully(this.imageData);
         stream.close();
      } catch (Exception e) {
      }

   }

   // rebuilds a tiled, palette-indexed picture from the loaded pack and wraps it as a PNG;
   // tiles with the top bit set are mirrored copies of an earlier tile
   public final Image getImage(int index) {
      this.temp = null;
      System.gc();
      // The index selects a 6-byte directory entry at byte 2 + 6*index: a 4-byte big-endian offset
      // and a 2-byte length.
      int offset = (this.imageData[index * 6 + 2] & 255) << 24 | (this.imageData[index * 6 + 3] & 255) << 16 | (this.imageData[index * 6 + 4] & 255) << 8 | this.imageData[index * 6 + 5] & 255;
      int length = (this.imageData[index * 6 + 6] & 255) << 8 | this.imageData[index * 6 + 7] & 255;
      // Picture header: palette number, cell width and height, and cells across and down, followed
      // by one map byte per cell.
      byte paletteIndex = this.imageData[offset++];
      int cellWidth = this.imageData[offset++] & 255;
      int cellHeight = this.imageData[offset++] & 255;
      int cellsX = this.imageData[offset++] & 255;
      int cellsY = this.imageData[offset++] & 255;
      // Byte 0 of the pack gives the directory index where palettes start, and the picture's
      // palette number is added to it.
      int paletteEntry = this.imageData[0] + paletteIndex;
      int paletteOffset = (this.imageData[paletteEntry * 6 + 2] & 255) << 24 | (this.imageData[paletteEntry * 6 + 3] & 255) << 16 | (this.imageData[paletteEntry * 6 + 4] & 255) << 8 | this.imageData[paletteEntry * 6 + 5] & 255;
      int paletteLength = (this.imageData[paletteEntry * 6 + 6] & 255) << 8 | this.imageData[paletteEntry * 6 + 7] & 255;
      byte[] palette = new byte[paletteLength];
      System.arraycopy(this.imageData, paletteOffset, palette, 0, paletteLength);
      // Raw pixel data starts right after the map and is consumed in cell order.
      int pixelPos = offset + cellsX * cellsY;
      byte[] pixels;
      // More than 48 palette bytes means more than 16 RGB entries, so pixels take a byte each.
      // Otherwise two 4-bit pixels share a byte and each image row is padded to a whole byte: 3
      // cells of 8 px give 12 bytes a row.
      if (palette.length > 48) {
         pixels = new byte[cellsX * cellsY * cellWidth * cellHeight];
      } else {
         pixels = new byte[(cellsX * cellWidth + 1 >> 1) * cellsY * cellHeight];
      }

      for(int row = 0; row < cellsY; ++row) {
         for(int col = 0; col < cellsX; ++col) {
            if ((this.imageData[offset + row * cellsX + col] & 128) == 0) {
               if (palette.length > 48) {
                  for(int y = 0; y < cellHeight; ++y) {
                     for(int x = 0; x < cellWidth; ++x) {
                        pixels[((row * cellHeight + y) * cellsX + col) * cellWidth + x] = this.imageData[pixelPos++];
                     }
                  }
                  continue;
               }

               for(int y = 0; y < cellHeight; ++y) {
                  // Source bytes restart with each cell row, and each byte supplies its low nibble
                  // first, then its high nibble. Even image columns go to the high nibble of the
                  // target byte and odd ones to the low, and the OR relies on the array starting
                  // zeroed.
                  int value = 0;
                  int nibble = 0;
                  int x = 0;

                  while(x < cellWidth) {
                     if (nibble == 0) {
                        value = this.imageData[pixelPos++];
                     } else {
                        value >>= 4;
                     }

                     if ((col * cellWidth + x & 1) == 0) {
                        pixels[(row * cellHeight + y) * (cellsX * cellWidth + 1 >> 1) + (col * cellWidth + x >> 1)] |= (value & 15) << 4;
                     } else {
                        pixels[(row * cellHeight + y) * (cellsX * cellWidth + 1 >> 1) + (col * cellWidth + x >> 1)] |= value & 15;
                     }

                     ++x;
                     nibble = nibble + 1 & 1;
                  }
               }
            } else {
               // A flagged cell copies, mirrored left to right, every cell whose map byte equals
               // its low seven bits. That source cell must come earlier in row-major order,
               // because the copy reads already decoded pixels.
               int source = this.imageData[offset + row * cellsX + col] & 127;

               for(int srcRow = 0; srcRow < cellsY; ++srcRow) {
                  for(int srcCol = 0; srcCol < cellsX; ++srcCol) {
                     if (this.imageData[offset + srcRow * cellsX + srcCol] == source) {
                        if (palette.length > 48) {
                           for(int y = 0; y < cellHeight; ++y) {
                              for(int x = 0; x < cellWidth; ++x) {
                                 pixels[((row * cellHeight + y) * cellsX + col) * cellWidth + x] = pixels[((srcRow * cellHeight + y) * cellsX + srcCol) * cellWidth + cellWidth - 1 - x];
                              }
                           }
                           continue;
                        }

                        for(int y = 0; y < cellHeight; ++y) {
                           int readValue = 0;
                           int readNibble = 0;

                           for(int x = 0; x < cellWidth; ++x) {
                              // Reads the mirrored source pixel; an even column holds it in the
                              // high nibble, hence the shift.
                              int value = pixels[(srcRow * cellHeight + y) * (cellsX * cellWidth + 1 >> 1) + (srcCol * cellWidth + cellWidth - 1 - x >> 1)];
                              if ((srcCol * cellWidth + cellWidth - 1 - x & 1) == 0) {
                                 value >>= 4;
                              }

                              if ((col * cellWidth + x & 1) == 0) {
                                 pixels[(row * cellHeight + y) * (cellsX * cellWidth + 1 >> 1) + (col * cellWidth + x >> 1)] |= (value & 15) << 4;
                              } else {
                                 pixels[(row * cellHeight + y) * (cellsX * cellWidth + 1 >> 1) + (col * cellWidth + x >> 1)] |= value & 15;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // The picture measures cellsX*cellWidth by cellsY*cellHeight: 3 by 2 cells of 8x8 give
      // 24x16.
      byte[] png = buildPng(cellsX * cellWidth, cellsY * cellHeight, palette.length > 48 ? 8 : 4, pixels, palette, true);
      return Image.createImage(png, 0, png.length);
   }

   // writes an uncompressed (stored deflate block) indexed PNG
   public static byte[] buildPng(int width, int height, int bitDepth, byte[] pixels, byte[] palette, boolean transparent) {
      // Bytes per row: 10 px at 4 bits give (40 + 7) >> 3 = 5. Each row also gets a filter byte,
      // so a height of 3 gives 18 data bytes.
      int rowBytes = width * bitDepth + 7 >> 3;
      int dataLength = (rowBytes + 1) * height;
      // The 80 fixed bytes cover the signature, chunk lengths, types and CRCs, the deflate headers
      // and checksum, and the end chunk; data, palette and the optional 13-byte chunk are added to
      // them.
      byte[] png = new byte[80 + dataLength + palette.length + (transparent ? 13 : 0)];
      System.arraycopy(PNG_IHDR, 0, png, 0, 29);
      png[18] = (byte)(width >> 8);
      png[19] = (byte)width;
      png[22] = (byte)(height >> 8);
      png[23] = (byte)height;
      png[24] = (byte)bitDepth;
      // The first CRC covers the 17 bytes ending at 29, the chunk type and 13 header fields; the
      // palette chunk's length and type follow it.
      int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
      System.arraycopy(palette, 0, png, pos, palette.length);
      int paletteEnd = pos + palette.length;
      // The palette CRC covers its type and the palette bytes.
      int chunkPos = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
      if (transparent) {
         System.arraycopy(PNG_TRNS, 0, png, chunkPos, 13);
         chunkPos += 13;
      }

      // The data chunk's length is dataLength + 11: 2 zlib header bytes, 5 stored-block header
      // bytes and the 4-byte Adler-32.
      int dataPos = writeInt(png, writeInt(png, chunkPos, dataLength + 11), 1229209940);
      png[dataPos++] = 120;
      png[dataPos++] = -38;
      png[dataPos++] = 1;
      // Stored-block length and its ones' complement, low byte first. Only 16 bits are written, so
      // dataLength must stay below 65536.
      png[dataPos++] = (byte)dataLength;
      png[dataPos++] = (byte)(dataLength >> 8);
      png[dataPos++] = (byte)(~dataLength);
      png[dataPos++] = (byte)(~dataLength >> 8);

      // Each row starts with filter byte 0, meaning no filtering.
      for(int row = 0; row < height; ++row) {
         png[dataPos++] = 0;
         System.arraycopy(pixels, row * rowBytes, png, dataPos, rowBytes);
         dataPos += rowBytes;
      }

      // Adler-32 of the raw rows, modulo 65521, which the zlib stream ends with.
      int sum1 = 1;
      int sum2 = 0;

      for(int i = dataPos - dataLength; i < dataPos; ++i) {
         sum1 = (sum1 + (png[i] & 255)) % 65521;
         sum2 = (sum2 + sum1) % 65521;
      }

      int crcPos = writeInt(png, dataPos, (sum2 << 16) + sum1);
      // This CRC covers the chunk type and all dataLength + 11 bytes after it.
      int endPos = writeInt(png, crcPos, crc32(png, crcPos, 15 + dataLength));
      System.arraycopy(PNG_IEND, 0, png, endPos, 12);
      return png;
   }

   /**
    * Writes value big-endian and returns the position just past it, which lets calls nest.
    */
   public static int writeInt(byte[] data, int pos, int value) {
      data[pos++] = (byte)(value >> 24);
      data[pos++] = (byte)(value >> 16);
      data[pos++] = (byte)(value >> 8);
      data[pos++] = (byte)value;
      return pos;
   }

   /**
    * Standard CRC-32 (reflected polynomial, one bit at a time) over the length bytes ending just
    * before end; callers pass the position where writeInt then stores the result.
    */
   public static int crc32(byte[] data, int end, int length) {
      int crc = -1;

      for(int i = end - length; i < end; ++i) {
         int value = (crc ^ data[i]) & 255;

         for(int bit = 0; bit < 8; ++bit) {
            if ((value & 1) == 1) {
               value = 0xedb88320 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         crc = value ^ crc >>> 8;
      }

      return ~crc;
   }

   public final void playSound(int id) {
      // Requests for id 8 are dropped here, so calls through playSound never start that player; a
      // player that is already running is left alone.
      if (this.soundOn == 1 && id >= 0) {
         boolean allowed = true;
         switch(id) {
         case 8:
            allowed = false;
            break;
         default:
            break;
         }

         if (allowed && sound[id].getState() != Player.STARTED) {
            this.startSound(id);
         }
      }

   }

   public final void stopSound() {
      this.stopCurrentSound();
   }

   /**
    * Switching ids stops and frees the current player and prefetches the new one, while restarting
    * the same id rewinds it. A loop count of -1 repeats endlessly, and currentSound changes only
    * after start succeeds.
    */
   public final void startSound(int id, boolean loop) {
      if (id != this.currentSound) {
         this.stopCurrentSound();

         try {
            sound[id].prefetch();
         } catch (Exception e) {
         }
      } else if (sound[id].getState() == Player.STARTED) {
         try {
            sound[id].stop();
            sound[id].setMediaTime(0L);
         } catch (MediaException e) {
         }
      }

      try {
         if (loop) {
            sound[id].setLoopCount(-1);
         } else {
            sound[id].setLoopCount(1);
         }

         sound[id].start();
         this.currentSound = id;
      } catch (MediaException e) {
      }

   }

   /**
    * Stops the tracked player, then deallocates it if it is now prefetched, releasing its
    * resources, and clears the id.
    */
   public final void stopCurrentSound() {
      if (this.currentSound != -1) {
         if (sound[this.currentSound].getState() == Player.STARTED) {
            try {
               sound[this.currentSound].stop();
            } catch (MediaException e) {
            }
         }

         if (sound[this.currentSound].getState() == Player.PREFETCHED) {
            sound[this.currentSound].deallocate();
         }

         this.currentSound = -1;
      }

   }

   public final void startSound(int id) {
      this.startSound(id, false);
   }

   // little-endian table of (offset, length) entries followed by 32-bit values
   public final int[] readWaveData(int index) {
      // Entry index sits at byte 4*index: a 2-byte offset and a 2-byte byte length, both low byte
      // first. The length divided by 4 gives the count, so 48 bytes hold 12 values.
      int offset = (this.waveData[index << 2] & 255) + ((this.waveData[(index << 2) + 1] & 255) << 8);
      int[] values = new int[(this.waveData[(index << 2) + 2] & 255) + ((this.waveData[(index << 2) + 3] & 255) << 8) >> 2];

      for(int i = 0; i < values.length; ++i) {
         // Values are signed 32-bit little-endian, so left-side slots come out negative.
         values[i] = (this.waveData[offset + (i << 2)] & 255) + ((this.waveData[offset + (i << 2) + 1] & 255) << 8) + ((this.waveData[offset + (i << 2) + 2] & 255) << 16) + ((this.waveData[offset + (i << 2) + 3] & 255) << 24);
      }

      return values;
   }
}
