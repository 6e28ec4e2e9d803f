/*
 * Drives the game end to end on the headless phone that Phone boots. Each test starts a MIDlet,
 * walks it by key presses to a menu, a fight or the bonus round, plants enemies straight into the
 * engine's public arrays, and checks scores, messages, states and the saved record. Game time
 * moves only when Phone paints frames. Phone.until stops quietly after 2000 frames, so a state
 * that is never reached shows up as a later failed assertion, not a hang.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each part of the game, through PubFightMIDlet as MicroEmulator creates it. */
public class GameTest {

    /** The record store "PF" as the engine wrote it: sound, high score, survival high score. */
    static int[] saved() throws Exception {
        // Passing false opens an existing store only; the MIDP API throws if the engine has not
        // written "PF" yet.
        RecordStore store = RecordStore.openRecordStore("PF", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        int[] values = new int[3];
        // Folds the first 12 bytes into three big-endian ints, with i >> 2 choosing the int. The
        // bytes 0,0,0,1 become 1. The & 255 stops a negative byte from sign-extending over the
        // bits already shifted in.
        for (int i = 0; i < 12; i++) {
            values[i >> 2] = values[i >> 2] << 8 | record[i] & 255;
        }
        return values;
    }

    /** From the main menu's first item: "Sound is on/off" chosen, then the cursor back on "Arcade mode". */
    static void switchSound(GameCanvas canvas) {
        // The menu wraps, so two ups from item 0 go 0 → 4 → 3, which is the sound item, and two
        // downs go 3 → 4 → 0.
        Phone.press(canvas, Canvas.KEY_NUM2, 0);
        Phone.press(canvas, Canvas.KEY_NUM2, 0);
        Phone.press(canvas, Canvas.KEY_NUM5, 1);
        Phone.press(canvas, Canvas.KEY_NUM8, 0);
        Phone.press(canvas, Canvas.KEY_NUM8, 0);
    }

    @Test
    public void menuCursorWrapsInTheMainAndPauseMenus() {
        GameCanvas canvas = Phone.menu();
        PubBrawlCanvas engine = canvas.engine;
        // Up from item 0 wraps to 4 and down from 4 wraps to 0, so the main menu has five items;
        // the keypad keys and the UP and DOWN game actions move it the same way.
        Phone.press(canvas, Canvas.KEY_NUM2, 1);
        assertEquals(4, engine.menuSelection);
        Phone.press(canvas, Canvas.KEY_NUM8, 1);
        assertEquals(0, engine.menuSelection);
        Phone.press(canvas, canvas.getKeyCode(Canvas.UP), 1);
        assertEquals(4, engine.menuSelection);
        Phone.press(canvas, canvas.getKeyCode(Canvas.DOWN), 1);
        assertEquals(0, engine.menuSelection);

        Phone.select(canvas, 5);
        // State 9 is the pause menu; its cursor wraps between 0 and 2, so it has three items.
        Phone.press(canvas, Canvas.KEY_POUND, 1);
        assertEquals(9, engine.gameState);
        Phone.press(canvas, Canvas.KEY_NUM2, 1);
        assertEquals(2, engine.menuSelection);
        Phone.press(canvas, canvas.getKeyCode(Canvas.DOWN), 1);
        assertEquals(0, engine.menuSelection);
    }

    @Test
    public void arcadeFightScoresHitsMissesRegularsAndKnockDowns() {
        GameCanvas canvas = Phone.fight();
        PubBrawlCanvas engine = canvas.engine;
        assertEquals(0, engine.level);
        // Parking every enemy leaves only those that place puts back, so each press can hit only
        // the planted enemy.
        Phone.park(engine);
        String[] ratings = {"GREAT!", "OK", "POOR"};
        // Hits at 110, 102 and 100 are rated GREAT, OK and POOR, and the running score 10, 15, 17
        // shows they are worth 10, 5 and 2 points.
        int[] distances = {110, 102, 100};
        int[] scores = {10, 15, 17};
        for (int i = 0; i < 3; i++) {
            Phone.place(engine, i, 0, distances[i], -1, 0);
            Phone.press(canvas, Canvas.KEY_NUM3, 8);
            assertEquals(ratings[i], engine.messageText);
            assertEquals(scores[i], engine.levelScore);
            assertEquals(1, engine.enemyState[i]);
        }

        // A press that lands on no one shows "!", leaves the score alone, and leaves the enemy in
        // state 0, so it is parked by hand afterwards.
        Phone.place(engine, 3, 0, 70, 1, 0);
        Phone.press(canvas, Canvas.KEY_NUM4, 8);
        assertEquals("!", engine.messageText);
        assertEquals(17, engine.levelScore);
        assertEquals(0, engine.enemyState[3]);
        engine.enemyState[3] = 4;

        // Hitting type 2 shows "ARSE!" and costs 10 points (17 → 7); the next check shows that
        // type 2 arriving without being hit gives "Thanks!" and 10 points back.
        Phone.place(engine, 4, 2, 110, -1, 0);
        Phone.press(canvas, Canvas.KEY_NUM3, 8);
        assertEquals("ARSE!", engine.messageText);
        assertEquals(7, engine.levelScore);

        Phone.place(engine, 5, 2, 100, -1, 2);
        Phone.frames(canvas, 1);
        assertEquals("Thanks!", engine.messageText);
        assertEquals(17, engine.levelScore);

        // Letting type 1 reach the player costs a life (3 → 2). After 32 frames the wave restarts
        // in state 3 with every enemy back; enemy 1 sits at 191 + 50 × its slot, so slot 2 gives
        // 291.
        Phone.place(engine, 0, 1, 100, -1, 2);
        Phone.frames(canvas, 1);
        assertEquals(2, engine.levelLives);
        assertEquals(0, engine.playerAnim);
        Phone.frames(canvas, 32);
        assertEquals(3, engine.gameState);
        assertEquals(engine.enemySlot.length, engine.enemyCount);
        assertEquals(191 + engine.enemySlot[1] * 50, engine.enemyX[1]);
        assertEquals(0, engine.enemyState[0]);

        Phone.select(canvas, 5);
        Phone.park(engine);
        // With no lives left, the fight runs through state 7 to state 1, and the level score of 17
        // becomes the high score.
        engine.levelLives = 0;
        Phone.place(engine, 0, 0, 76, 1, 2);
        Phone.until(canvas, 7);
        Phone.until(canvas, 1);
        assertEquals(17, engine.highScore);
    }

    @Test
    public void clearedWavesRankScoreAndLeadToTheBonusRoundAndTheEnding() throws Exception {
        GameCanvas canvas = Phone.fight();
        PubBrawlCanvas engine = canvas.engine;
        // Wave 2 is the last wave of a decade, so clearing it leads to the bonus round.
        engine.level = 3;
        engine.wave = 2;
        Phone.park(engine);
        // With one enemy, a single GREAT hit ends the wave at 100%, which RulesTest ranks "A".
        engine.enemyCount = 1;
        Phone.place(engine, 0, 0, 110, -1, 0);
        Phone.press(canvas, Canvas.KEY_NUM3, 8);
        assertTrue(engine.waveOver);
        assertEquals("A", engine.resultChar[3][2]);
        Phone.until(canvas, 10);
        // The score rises from 10 to 60 by state 10, then to 160 once the bonus round is set up.
        assertEquals(60, engine.levelScore);
        Phone.until(canvas, 3);
        assertTrue(engine.bonusRound);
        assertEquals(160, engine.levelScore);

        // Setting waveOver while serving ends the bonus round at once, moving on to level 4 with
        // bonusRound cleared.
        Phone.select(canvas, 6);
        engine.waveOver = true;
        Phone.until(canvas, 3);
        assertEquals(4, engine.level);
        assertFalse(engine.bonusRound);
        Phone.select(canvas, 5);
        engine.wave = 2;
        engine.waveOver = true;
        // The last wave of the last decade leads to state 8 with the overall rank; pressing 5
        // there ends the run, and the level score is stored as the high score.
        Phone.until(canvas, 8);
        assertEquals("A", engine.resultRank);
        Phone.press(canvas, Canvas.KEY_NUM5, 1);
        Phone.until(canvas, 1);
        assertEquals(engine.levelScore, engine.highScore);
        assertEquals(engine.highScore, saved()[1]);
    }

    @Test
    public void bonusRoundServesCheersAndEndsOnWrongDrinkSlownessOrAllServed() {
        GameCanvas canvas = Phone.fight();
        PubBrawlCanvas engine = canvas.engine;
        Phone.bonus(canvas);
        assertTrue(engine.bonusRound);
        int score = engine.levelScore;
        Phone.park(engine);
        engine.enemyCount = 3;
        Phone.place(engine, 0, 0, 120, -1, 0);
        // Serving type 0 the right way gives "Cheers!", 10 points and enemy state 3.
        Phone.press(canvas, Canvas.KEY_NUM3, 6);
        assertEquals("Cheers!", engine.messageText);
        assertEquals(score + 10, engine.levelScore);
        assertEquals(3, engine.enemyState[0]);

        // A type 1 customer left unserved for 11 frames ends the round with "Too slow!". Moving it
        // off at -300 and clearing waveOver, endCounter and deadReason undoes that end so the next
        // case starts from a live round.
        Phone.place(engine, 1, 1, 90, 1, 0);
        Phone.frames(canvas, 11);
        assertEquals("Too slow!", engine.currentText);
        Phone.place(engine, 1, 1, -300, 1, 0);
        engine.waveOver = false;
        engine.endCounter = 0;
        engine.deadReason = 0;

        // Serving type 1 with the 3 key is the wrong drink and ends the round with "ARSE!". The
        // drinks still in flight are cleared along with the end flags.
        Phone.place(engine, 2, 1, 120, -1, 0);
        Phone.press(canvas, Canvas.KEY_NUM3, 16);
        assertEquals("ARSE!", engine.currentText);
        Phone.place(engine, 2, 1, 400, -1, 0);
        Arrays.fill(engine.drinkAlive, false);
        engine.waveOver = false;
        engine.endCounter = 0;
        engine.deadReason = 0;

        // Serving the last of two customers clears the round; the test then expects four lives and
        // moves on to level 1.
        engine.enemyCount = 2;
        Phone.place(engine, 1, 1, 56, 1, 0);
        Phone.press(canvas, Canvas.KEY_NUM4, 16);
        assertEquals("Bonus round clear!", engine.currentText);
        assertEquals(4, engine.levelLives);
        Phone.until(canvas, 3);
        assertEquals(1, engine.level);
        assertFalse(engine.bonusRound);
    }

    @Test
    public void survivalCountsHitsUntilTheFirstKnockDown() throws Exception {
        GameCanvas canvas = Phone.menu();
        PubBrawlCanvas engine = canvas.engine;
        // Item 1 of the main menu is survival mode, which starts at level 1 with 256 enemies. The
        // gap between enemies 15 and 16 is wider than the gap between enemies 47 and 48, so they
        // come closer together later.
        Phone.press(canvas, Canvas.KEY_NUM8, 0);
        Phone.select(canvas, 5);
        assertTrue(engine.survivalMode);
        assertEquals(1, engine.level);
        assertEquals(256, engine.enemyCount);
        assertTrue(engine.enemyX[15] - engine.enemyX[16] > engine.enemyX[47] - engine.enemyX[48]);
        Phone.park(engine);
        // In survival the score is the hit count: one more hit makes it 11 and shows "11". Hitting
        // type 2 then drops it to 7.
        engine.hitCount = 10;
        Phone.place(engine, 0, 0, 110, -1, 0);
        Phone.press(canvas, Canvas.KEY_NUM3, 8);
        assertEquals(11, engine.levelScore);
        assertEquals("11", engine.messageText);
        Phone.place(engine, 1, 2, 110, -1, 0);
        Phone.press(canvas, Canvas.KEY_NUM3, 8);
        assertEquals(7, engine.levelScore);

        // The first knock-down ends the run. Its score goes only to survivalHighScore and the
        // record's third int; the arcade high score stays 0.
        Phone.place(engine, 2, 1, 76, 1, 2);
        Phone.until(canvas, 7);
        Phone.until(canvas, 1);
        assertEquals(7, engine.survivalHighScore);
        assertEquals(0, engine.highScore);
        assertEquals(7, saved()[2]);
    }

    @Test
    public void instructionsTurnAPageOnAnyKeyAndReturnToTheMenu() {
        GameCanvas canvas = Phone.menu();
        PubBrawlCanvas engine = canvas.engine;
        // Item 2 opens the instructions. Each key turns one page up to lastPage, and one more key
        // press returns to the main menu (state 2).
        Phone.press(canvas, Canvas.KEY_NUM8, 0);
        Phone.press(canvas, Canvas.KEY_NUM8, 0);
        Phone.press(canvas, Canvas.KEY_NUM5, 20);
        assertTrue(engine.showingInstructions);
        assertTrue(engine.lastPage > 0);
        for (int page = 1; page <= engine.lastPage; page++) {
            Phone.press(canvas, Canvas.KEY_NUM1, 1);
            assertEquals(page, engine.pageNo);
        }
        Phone.press(canvas, Canvas.KEY_POUND, 1);
        assertFalse(engine.showingInstructions);
        assertEquals(2, engine.gameState);
    }

    @Test
    public void soundIsSwitchedFromBothMenusAndSaved() throws Exception {
        GameCanvas canvas = Phone.menu();
        PubBrawlCanvas engine = canvas.engine;
        switchSound(canvas);
        assertEquals(0, engine.soundOn);
        assertEquals(0, saved()[0]);

        // In the pause menu item 1 switches the sound, and each switch is written to the record
        // store at once.
        Phone.select(canvas, 5);
        Phone.press(canvas, Canvas.KEY_POUND, 0);
        Phone.press(canvas, Canvas.KEY_NUM8, 0);
        Phone.press(canvas, Canvas.KEY_NUM5, 1);
        assertEquals(1, engine.soundOn);
        assertEquals(1, saved()[0]);
    }

    @Test
    public void pauseStopsTheFightAndBonusRoundUntilContinueOrQuit() {
        GameCanvas canvas = Phone.fight();
        PubBrawlCanvas engine = canvas.engine;
        Phone.press(canvas, Canvas.KEY_POUND, 1);
        assertEquals(9, engine.gameState);
        // While paused, painting frames must not move enemies.
        int x = engine.enemyX[0];
        Phone.frames(canvas, 5);
        assertEquals(x, engine.enemyX[0]);
        Phone.press(canvas, Canvas.KEY_NUM5, 1);
        assertEquals(5, engine.gameState);
        // hideNotify pauses a running fight just as the # key does.
        canvas.hideNotify();
        assertEquals(9, engine.gameState);
        Phone.press(canvas, Canvas.KEY_NUM5, 1);

        Phone.bonus(canvas);
        Phone.press(canvas, Canvas.KEY_POUND, 1);
        assertEquals(9, engine.gameState);
        Phone.press(canvas, Canvas.KEY_NUM5, 1);
        assertEquals(6, engine.gameState);
        // Up from item 0 wraps to item 2, which quits to state 1.
        Phone.press(canvas, Canvas.KEY_POUND, 0);
        Phone.press(canvas, Canvas.KEY_NUM2, 0);
        Phone.press(canvas, Canvas.KEY_NUM5, 5);
        assertEquals(1, engine.gameState);
    }

    @Test
    public void highScoresAndSoundAreReadBackByANewMidlet() {
        // boot empties the record store; midlet does not, so pauseApp's save is read back by the
        // second MIDlet.
        Phone.boot();
        PubFightMIDlet midlet = Phone.midlet();
        PubBrawlCanvas engine = midlet.canvas.engine;
        engine.soundOn = 0;
        engine.highScore = 120;
        engine.survivalHighScore = 7;
        midlet.pauseApp();

        engine = Phone.midlet().canvas.engine;
        assertEquals(0, engine.soundOn);
        assertEquals(120, engine.highScore);
        assertEquals(7, engine.survivalHighScore);
    }

    @Test
    public void exitGameSavesAndDestroysTheMidlet() throws Exception {
        GameCanvas canvas = Phone.menu();
        canvas.engine.highScore = 55;
        // One up from item 0 wraps to item 4, the exit item.
        Phone.press(canvas, Canvas.KEY_NUM2, 0);
        Phone.press(canvas, Canvas.KEY_NUM5, 0);
        assertEquals(55, saved()[1]);
        // MIDlet keeps its destroyed flag private, so reflection reads it.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(canvas.midlet));
        assertNull(canvas.loopThread);
    }

    @Test
    public void decadeMusicStartsWithTheFightOnlyWithSoundOn() {
        GameCanvas canvas = Phone.fight();
        // The fight's music is sound[0]. The sound array is static and shared by every MIDlet, so
        // the second half checks that player's state after sound is switched off.
        assertEquals(0, canvas.engine.currentSound);
        assertEquals(Player.STARTED, PubBrawlCanvas.sound[0].getState());

        canvas = Phone.menu();
        switchSound(canvas);
        Phone.select(canvas, 5);
        assertEquals(5, canvas.engine.gameState);
        assertEquals(-1, canvas.engine.currentSound);
        assertTrue(PubBrawlCanvas.sound[0].getState() != Player.STARTED);
    }
}
