/*
 * Checks the cold start: a new MIDlet begins in state 0, reaches the main menu (state 2) with the
 * cursor on item 0, and choosing that item opens the story (state 3) at level 0, wave 0, with
 * three lives and a loaded wave whose type array matches the enemy count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheMenuAndArcadeModeOpensThe1960Story() {
        Phone.boot();
        GameCanvas canvas = Phone.midlet().canvas;
        PubBrawlCanvas engine = canvas.engine;
        assertEquals(0, engine.gameState);
        Phone.until(canvas, 2);
        assertEquals(2, engine.gameState);
        assertEquals(0, engine.menuSelection);

        canvas.keyPressed(Canvas.KEY_NUM5);
        Phone.until(canvas, 3);
        assertEquals(3, engine.gameState);
        assertEquals(0, engine.level);
        assertEquals(0, engine.wave);
        assertEquals(3, engine.levelLives);
        assertTrue(engine.enemyCount > 0);
        assertEquals(engine.enemyCount, engine.enemyType.length);
        assertTrue(engine.enemySlot[0] != 0);
    }
}
