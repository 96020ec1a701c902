/*
 * Checks engine helpers directly rather than through play: reading text and packs, drawing
 * animations, dialogs and wrapped text on odd input, cutting image grids, and scaling a PNG
 * palette. The first two tests call Play.start only so the emulator host is up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The engine rules the jobs rest on: reading text and packs, palettes, drawing and boxes. */
public class EngineTest {
	@Test
	public void textSectionsAndPackIndexReadAsWritten() throws Exception {
		Play.start();
		assertEquals("a key on the first line after the byte order mark", "小镇",
				ResourceUtil.getConfigValue(ResourceUtil.readTextFile("/test/plain.txt"), "name"));
		String[] sections = ResourceUtil.extractAllSections("a|b|", null, "|");
		assertEquals("no start marker: one section from the start", 1, sections.length);
		assertEquals("a", sections[0]);
		// A truncated pack index must fail to open and must leave no entry behind for a path the
		// full pack holds.
		assertFalse("an index cut short is refused", ResourceLoader.open("/pack/cut00"));
		assertNull("and leaves no half index", ResourceUtil.readResourceBytes("/packed/joined.txt"));
	}

	@Test
	public void drawingGetsByWithoutFramesCornersOrText() throws Exception {
		Play.start();
		AnimationData noFrames = new AnimationData();
		assertTrue(noFrames.loadFile("/test/noframes.av"));
		assertNull(noFrames.getFrameRectsMirrored(0, 0, 0, 0, 0, false));

		// Empty text with index -1 must draw without throwing; nothing else is checked.
		ResourceUtil.drawWrappedTextScroll(Play.g, "", "|", -1, 0, 0, 100, 40, 1, 0);

		// these models never load the dialog corner image
		GameConfig.model = "L6";
		try {
			Dialog d = new Dialog();
			d.show("确定", -1, 0, false);
			d.paint(Play.g);
			d.show("确定", -1, 2, false);
			d.paint(Play.g);
		} finally {
			// Restoring the model in finally keeps the change from reaching the tests that run
			// after this one.
			GameConfig.model = "PC";
		}

		// cut cells of a strip whose height is not a whole number of cells
		Image strip = Image.createImage(16, 25);
		Graphics blue = strip.getGraphics();
		blue.setColor(0x0000ff);
		// 8 by 10 cells on a 16 wide strip form two columns, so cell 3 is row 1, column 1, at x 8
		// to 15 and y 10 to 19, the blue area. The leftover 5 rows at the bottom make up no whole
		// cell.
		blue.fillRect(8, 10, 8, 10);
		Image cell = Image.createImage(8, 10);
		GameConfig.cutImg = true;
		try {
			ResourceUtil.drawImageGrid(cell.getGraphics(), strip, 8, 10, 3, 0, 0, 20, 0);
		} finally {
			GameConfig.cutImg = false;
		}
		int[] rgb = new int[1];
		// Pixel (4, 5) sits in the middle of the 8 by 10 target and is blue only if cell 3's area
		// was copied there.
		cell.getRGB(rgb, 0, 1, 4, 5, 1, 1);
		assertEquals("cell 3 is drawn", 0x0000ff, rgb[0] & 0xffffff);
	}

	@Test
	public void paletteIsFoundAfterALengthByteThatLooksLikeItsName() throws Exception {
		// 112 entries: 336 = 0x150, so the byte before "PLTE" is 'P'
		byte[] png = new byte[8 + 336 + 4 + 4];
		png[2] = 1;
		png[3] = 0x50;
		System.arraycopy("PLTE".getBytes(), 0, png, 4, 4);
		for (int k = 8; k < 8 + 336; k++) png[k] = (byte) 200;
		System.arraycopy("IDAT".getBytes(), 0, png, 8 + 336 + 4, 4);
		// Scaling by 50 halves each palette byte, 200 becoming 100; checking the first and last
		// bytes shows the whole 336 byte span was found.
		byte[] half = PngColorizer.scalePalette(png, 50);
		assertEquals(100, half[8] & 0xff);
		assertEquals(100, half[8 + 335] & 0xff);
	}
}
