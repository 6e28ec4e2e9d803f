/*
 * Checks the engine's helpers on hand-built inputs: rank thresholds, the packed image format, the
 * bubble line splitter and the wave tables. One MIDlet, booted once in start(), serves every test.
 * Each test overwrites the engine fields it reads, such as imageData, waveData and energy, so no
 * test relies on another having run first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on: ranks, the image packs, the story's lines and the wave tables. */
public class RulesTest {
    static PubBrawlCanvas engine;

    @BeforeClass
    public static void start() {
        Phone.boot();
        engine = Phone.midlet().canvas.engine;
    }

    @Test
    public void waveRankThresholds() {
        // Per cent to wave rank: 100 gives A, 91–99 B, 81–90 C, 66–80 D, 65 and below E.
        int[] percents = {100, 99, 91, 90, 81, 80, 66, 65, 0};
        String[] ranks = {"A", "B", "B", "C", "C", "D", "D", "E", "E"};
        for (int i = 0; i < percents.length; i++) {
            assertEquals("at " + percents[i] + "%", ranks[i], engine.getResultChar(percents[i]));
        }
    }

    @Test
    public void overallRankingFromTheEnergyLeft() {
        // Energy left to overall rank, worked out by loadScreen(3): 15 gives A, 11–14 B, 6–10 C, 5
        // D, 4 and below E.
        int[] energies = {15, 14, 11, 10, 6, 5, 4, 0};
        String[] ranks = {"A", "B", "B", "C", "C", "D", "E", "E"};
        for (int i = 0; i < energies.length; i++) {
            engine.energy = energies[i];
            engine.loadScreen(3);
            assertEquals("with energy " + energies[i], ranks[i], engine.resultRank);
        }
    }

    @Test
    public void packedImagesUnpackMirroredCellsAndBothPaletteDepths() {
        // palette4 holds three RGB triples: black, red and blue. palette8 has 17 triples; byte 49
        // is the green of the 17th, so index 16 is green.
        byte[] palette4 = {0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255};
        byte[] palette8 = new byte[51];
        palette8[49] = (byte) 255;
        // image 0: two 3x2 cells at 4 bits, the second a mirror of the first; image 1: two 2x1 cells at 8 bits
        byte[] image4 = {0, 3, 2, 2, 1, 0, (byte) 0x80, 0x21, 0x02, 0x12, 0x01};
        byte[] image8 = {1, 2, 1, 2, 1, 0, (byte) 0x80, 16, 0};
        byte[][] parts = {image4, image8, palette4, palette8};
        // The header is 2 bytes, then 6 bytes per part: a 4-byte offset written by writeInt and a
        // 2-byte big-endian length. Here that is 26 + 11 + 9 + 9 + 51 = 106 bytes, with parts
        // starting at 26, 37, 46 and 55.
        int length = 2 + 6 * parts.length;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] pack = new byte[length];
        pack[0] = 2;
        int offset = 2 + 6 * parts.length;
        for (int i = 0; i < parts.length; i++) {
            PubBrawlCanvas.writeInt(pack, 2 + 6 * i, offset);
            pack[6 + 6 * i] = (byte) (parts[i].length >> 8);
            pack[7 + 6 * i] = (byte) parts[i].length;
            System.arraycopy(parts[i], 0, pack, offset, parts[i].length);
            offset += parts[i].length;
        }
        engine.imageData = pack;

        int red = 0xffff0000;
        int blue = 0xff0000ff;
        int green = 0xff00ff00;
        // Two 3×2 cells side by side give a 6×2 image. The right cell mirrors the left: red, blue,
        // blue | blue, blue, red.
        assertPixels(engine.getImage(0), 6, 2, new int[] {red, blue, blue, blue, blue, red, blue, red, red, red, red, blue});
        int[] row = new int[4];
        Image image = engine.getImage(1);
        assertEquals(4, image.getWidth());
        assertEquals(1, image.getHeight());
        // Index 16 shows green and the other pixels have alpha 0, so they are transparent. The
        // mirrored second cell puts green at both ends.
        image.getRGB(row, 0, 4, 0, 0, 4, 1);
        assertEquals(green, row[0]);
        assertEquals(0, row[1] >>> 24);
        assertEquals(0, row[2] >>> 24);
        assertEquals(green, row[3]);
    }

    static void assertPixels(Image image, int width, int height, int[] expected) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        assertArrayEquals(expected, pixels);
    }

    @Test
    public void storyLinesFitTheBubbleAndKeepEveryWord() {
        String text = "Would you Adam an' Eve it? The opening night of my pub and the bar is out of beer! "
                + "Some of the locals are getting rowdy so I better sort it out!";
        // Every piece must be under 122 pixels wide, and joining the pieces must give back the
        // text exactly, so no space or word is dropped at a break.
        engine.splitText(text);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < engine.introTextCount; i++) {
            assertTrue(engine.introTexts[i], engine.mainFont.stringWidth(engine.introTexts[i]) < 122);
            joined.append(engine.introTexts[i]);
        }
        assertEquals(text, joined.toString());
        assertTrue(engine.introTextCount > 1);
    }

    @Test
    public void waveTablesAreLittleEndian() {
        // The header holds little-endian 16-bit offset and length pairs: table 0 starts at 8 with
        // 8 bytes, which is two ints, and table 1 starts at 16 with 4 bytes, which is one int. The
        // bytes fd ff ff ff read as -3, and 02 01 00 00 read as 258.
        engine.waveData = new byte[] {8, 0, 8, 0, 16, 0, 4, 0,
                (byte) 0xfd, (byte) 0xff, (byte) 0xff, (byte) 0xff, 4, 3, 2, 1, 2, 1, 0, 0};
        assertArrayEquals(new int[] {-3, 0x01020304}, engine.readWaveData(0));
        assertArrayEquals(new int[] {258}, engine.readWaveData(1));
    }
}
