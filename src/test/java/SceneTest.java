/*
 * Covers the first scene once a new game is in play: where the hero and roles stand, walking on a
 * held key until a wall, an NPC wandering in its box, pointer taps and drags, and pack files read
 * across parts and cached by level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SceneTest {
	@Test
	public void newGameReachesSceneOneWithHeroPlaced() throws Exception {
		Play.newGame();
		GameScene s = GameCanvas.instance.battleScene;
		assertEquals(1, GameData.savedChapter);
		assertEquals(2, s.state);
		assertEquals(1, s.mode);
		assertEquals(80, GameData.heroes[0].x);
		assertEquals(200, GameData.heroes[0].y);
		// Scene 1 has three actors on its sprite layer.
		assertEquals(3, s.spriteLayer.actors.length);
		assertEquals("the first block whose days hold the date places the role", 300, s.spriteLayer.findActor(3).x);
		assertEquals(GameData.maxHp, GameData.currentHp);
	}

	@Test
	public void heldArrowWalksUntilWallAndCameraFollows() throws Exception {
		Play.newGame();
		final MovingSprite hero = GameData.heroes[0];
		// keyPressed without keyReleased holds the arrow, so each of the 40 frames can step the
		// hero.
		GameCanvas.instance.keyPressed(KeyCodes.KEY_LEFT);
		Play.frames(40);
		GameCanvas.instance.keyReleased(KeyCodes.KEY_LEFT);
		assertTrue(hero.x < 80);
		assertTrue("the left wall stops the hero", hero.x >= 16 + 8);
		int stopped = hero.x;
		// Five more frames with no key held must leave x unchanged.
		Play.frames(5);
		assertEquals(stopped, hero.x);
		GameCanvas.instance.keyPressed(KeyCodes.KEY_RIGHT);
		Play.frames(60);
		GameCanvas.instance.keyReleased(KeyCodes.KEY_RIGHT);
		assertTrue(hero.x > 200);
		assertTrue("the camera follows", GameCanvas.instance.battleScene.cameraX > 0);
	}

	@Test
	public void npcWandersInItsRange() throws Exception {
		Play.newGame();
		MovingSprite npc = (MovingSprite) GameCanvas.instance.battleScene.spriteLayer.findActor(2);
		// no random turn during the test: she keeps the direction set here
		npc.turnInterval = Long.MAX_VALUE;
		npc.setDirection(0);
		// Direction 0 raises y, so she walks down; up to 100 frames are allowed for her to pass y
		// 300.
		for (int i = 0; i < 100 && npc.y <= 300; i++) {
			Play.frames(1);
		}
		assertTrue("she walks down to the bottom edge", npc.y > 300);
		int y = npc.y;
		Play.frames(5);
		assertEquals("facing outward at the edge she stands still", y, npc.y);
		npc.setDirection(1);
		Play.frames(3);
		assertTrue("turned inward she steps again", npc.y < y);
		// Her box is 160 to 280 by 220 to 300. One step of speed past an edge is allowed, because
		// she stops only after crossing it.
		assertTrue(npc.x >= 160 - npc.speed && npc.x <= 280 + npc.speed && npc.y >= 220 - npc.speed && npc.y <= 300 + npc.speed);
	}

	@Test
	public void cornerTapsActAsSoftKeysAndDragIsRecorded() throws Exception {
		Play.newGame();
		GameScene s = GameCanvas.instance.battleScene;
		GameCanvas.instance.pointerPressed(100, 100);
		GameCanvas.instance.pointerDragged(150, 140);
		GameCanvas.instance.pointerReleased(160, 150);
		// Pointer positions are stored in world coordinates: screen x plus cameraX minus offsetX,
		// and the same for y.
		assertEquals(100 + s.cameraX - s.offsetX, s.selectX1);
		assertEquals(150 + s.cameraY - s.offsetY, s.selectY2);
		// A tap at (10, 315) in the lower left corner acts as the select soft key and opens the
		// side menu in mode 3.
		GameCanvas.instance.pointerPressed(10, 315);
		Play.frames(3);
		assertEquals(3, s.mode);
		assertNotNull(s.sideMenu);
	}

	@Test
	public void packFilesAreReadAcrossPartsAndCachedByLevel() throws Exception {
		Play.start();
		// Opening pack 00 lets readResourceBytes find joined.txt, whose text is split across two
		// parts and comes back joined.
		assertTrue(ResourceLoader.open("/pack/00"));
		byte[] joined = ResourceUtil.readResourceBytes("/packed/joined.txt");
		assertEquals("第一段与第二段相连的文字", new String(joined, "UTF-8"));
		byte[] part = ResourceCache.getData("/pack/p1", 1);
		// The same path and level return the same array until evictLevel(1) drops that level's
		// entries.
		assertSame(part, ResourceCache.getData("/pack/p1", 1));
		ResourceCache.evictLevel(1);
		assertNotSame(part, ResourceCache.getData("/pack/p1", 1));
		// A path the pack does not list reads as null.
		assertNull(ResourceUtil.readResourceBytes("/packed/missing.txt"));
	}
}
