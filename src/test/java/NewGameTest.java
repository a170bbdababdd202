/*
 * Plays a new game through the keys, the way a player starts one. startNewGame goes from the title
 * menu through the story and the chapter card into scene 2. walk, finishScript and the wait
 * helpers poll the shared static state frame by frame through GameHost.waitFor. Other tests hand
 * scripts to GameScene.sceneScript as ItemData, where each row is a command name followed by its
 * arguments. The last tests check the loaders directly: cell and tile maps, sprites and their
 * boxes, and rich text with an icon.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A new game as a player starts it: 初涉江湖 on the title menu, the opening story, the chapter card, then the
 * first scene 青石村 with its entering event, the village head's talk, the treasure box and the road to 村外山道.
 */
public class NewGameTest {

	/**
	 * GameMenu states for the scrolling story and for the wait for a key after it.
	 */
	private static final int STORY = 7, PRESS_KEY = 8;

	@Test
	public void newGameFromTheMenuWalksIntoTheTalkAndThroughTheExit() {
		startNewGame();
		GameScene scene = GameCanvas.instance.scene;
		Role hero = GameData.getLeader();
		// Scene 2 starts the hero at (240, 340), facing 1.
		assertEquals(2, scene.sceneId);
		assertEquals(480, scene.mapWidth);
		assertEquals("/music/village.mid", Main.musicMaster.source);
		assertEquals(240, hero.x);
		assertEquals(340, hero.y);
		assertEquals(1, hero.direction);

		// the entering event: its first line is shown, the head walks 24 down, two 金疮药 are given, once
		waitForDialog();
		assertEquals("1.总算到青石村了。", scene.dialogBox.pages[0]);
		Role head = scene.findRoleById(101);
		int potions = GameData.countItem(1), qi = GameData.countItem(2);
		finishScript();
		// The head starts at y 240, so a y above 260 and at most 264 accepts a walk of about 24
		// that may stop a few pixels short.
		assertTrue("walked down about 24: " + head.y, head.y > 240 + 20 && head.y <= 264);
		assertEquals(potions + 2, GameData.countItem(1));
		// Event 1, the entering event, is marked done once its script ends.
		assertTrue(GameData.isEventDone(1));

		// up into the head, fire: three pages, each with its speaker's face
		walk(GameHost.UP, null);
		// The head blocks the hero, so walking up stops within 12 pixels below it.
		assertTrue("stopped just below the head: " + hero.y, hero.y > head.y && hero.y <= head.y + 12);
		GameHost.key(GameHost.code(GameHost.FIRE));
		waitForDialog();
		int[] speakers = { 101, 1, 101 };
		for (int page = 0; page < speakers.length; page++) {
			assertEquals(page, scene.dialogBox.pageIndex);
			assertEquals(speakers[page], scene.dialogBox.speakerId);
			assertNotNull("face of " + speakers[page], GameHost.field(scene.dialogBox, "faceImage"));
			// Two fire presses move to the next page; after the third page the dialog closes.
			GameHost.key(GameHost.code(GameHost.FIRE));
			GameHost.key(GameHost.code(GameHost.FIRE));
		}
		assertFalse(scene.dialogActive);

		// the box at (360,300): one 回气散 with the message, then it stays open and empty
		walk(GameHost.RIGHT, new GameHost.Check() {
			public boolean ok() {
				return GameData.getLeader().x >= 360;
			}
		});
		walk(GameHost.DOWN, null);
		// The box's solid area starts at y 292, so the hero's feet stop at most 12 pixels above
		// it.
		assertTrue("stopped on the box (solid 354..366 x 292..300): " + hero.y, hero.y <= 292 && hero.y > 292 - 12);
		GameHost.key(GameHost.code(GameHost.FIRE));
		assertTrue(GameCanvas.popupOpen);
		assertEquals(qi + 1, GameData.countItem(2));
		GameHost.key(GameHost.code(GameHost.FIRE));
		assertFalse(GameCanvas.popupOpen);
		// A second fire on the empty box opens no popup and gives nothing.
		GameHost.key(GameHost.code(GameHost.FIRE));
		assertFalse(GameCanvas.popupOpen);
		assertEquals(qi + 1, GameData.countItem(2));

		// the exit on the east edge leads to scene 3, start position 1, with its name banner and music
		walk(GameHost.UP, new GameHost.Check() {
			public boolean ok() {
				return GameData.getLeader().y <= 200;
			}
		});
		walk(GameHost.RIGHT, new GameHost.Check() {
			public boolean ok() {
				return GameCanvas.instance.scene.sceneId == 3;
			}
		});
		// scriptDone is true here because no event starts when entering scene 3, so the
		// scene-change script must end before the hero is checked.
		waitForScene(3, true);
		// Start position 1 of scene 3 is (24, 208), facing 3.
		assertEquals(24, hero.x);
		assertEquals(208, hero.y);
		assertEquals(3, hero.direction);
		assertEquals("村外山道", GameHost.field(scene, "sceneName"));
		assertTrue(GameScene.bannerShown);
		assertEquals("/music/field.mid", Main.musicMaster.source);

		// and back: position 2 of 青石村; walking into the entering area again starts nothing
		walk(GameHost.LEFT, new GameHost.Check() {
			public boolean ok() {
				return GameCanvas.instance.scene.sceneId == 2;
			}
		});
		waitForScene(2, true);
		// Coming back puts the hero at position 2 of the village, (440, 192).
		assertEquals(440, hero.x);
		assertEquals(192, hero.y);
		walk(GameHost.LEFT, new GameHost.Check() {
			public boolean ok() {
				return GameData.getLeader().x <= 215;
			}
		});
		// Walking down into the entering area starts nothing, because event 1 is already done, and
		// so the potion count stays at two more than before.
		walk(GameHost.DOWN, null);
		assertTrue(hero.y > 312);
		GameHost.frames(10);
		assertFalse(GameScene.sceneScript.running);
		assertEquals(potions + 2, GameData.countItem(1));
	}

	@Test
	public void scriptCommandsGiveItemsTestEventFlagsAndWalkARole() {
		startNewGame();
		waitForDialog();
		finishScript();
		Role head = GameCanvas.instance.scene.findRoleById(101);
		int x = head.x, potions = GameData.countItem(1), qi = GameData.countItem(2);

		ItemData ev = new ItemData();
		ev.id = 7;
		// Event 7 is the running event and is not done while it runs, so the 未发生事件 row gives 1 and
		// the 已发生事件 row gives nothing. 人物走动 moves role 101 in direction 3, which increases x, by
		// 10.
		ev.script = new String[][] { { "获取道具", "2", "3" }, { "未发生事件", "7", "获取道具", "1", "1" },
				{ "已发生事件", "7", "获取道具", "1", "5" }, { "人物走动", "101", "3", "10" }, { "完成事件", "8" } };
		GameScene.sceneScript.start(ev);
		finishScript();
		assertEquals(qi + 3, GameData.countItem(2));
		assertEquals(potions + 1, GameData.countItem(1));
		// An x more than 7 past the start shows the script waited for most of the 10-pixel walk
		// before it ended.
		assertTrue("the script waits for the walk: " + head.x, head.x > x + 10 - 3);
		assertTrue("a once-only event is marked done", GameData.isEventDone(7));
		assertTrue(GameData.isEventDone(8));

		// Event 7 is done by now, so this time the 已发生事件 row gives 5 and the other row gives
		// nothing; the total is potions + 1 + 5.
		ev.id = 9;
		ev.loop = true;
		ev.script = new String[][] { { "已发生事件", "7", "获取道具", "1", "5" }, { "未发生事件", "7", "获取道具", "1", "1" } };
		GameScene.sceneScript.start(ev);
		finishScript();
		assertEquals(potions + 1 + 5, GameData.countItem(1));
		assertFalse("a looping event is not marked", GameData.isEventDone(9));
	}

	@Test
	public void onTheN7610TooTheKeyAfterTheStoryStartsTheGame() {
		GameHost.start();
		if (GameCanvas.popupOpen) {
			GameHost.key(KeyCodes.rightSoftKey);
		}
		GameData.resetState();
		Main.self.showCover();
		GameHost.waitForMenu();
		GameMenu menu = GameCanvas.instance.menuScreen;
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(STORY, menu.state);
		// The state is set by hand to skip the scrolling story.
		menu.state = PRESS_KEY;
		// The model value selects the key path this test checks; it is reset to the empty value
		// the shipped config gives, so no other test sees it.
		GameConfig.model = "N7610";
		try {
			GameHost.key(GameHost.code(GameHost.FIRE));
			assertNull("the menu made way for the new game", GameCanvas.instance.menuScreen);
		} finally {
			GameConfig.model = "";
		}
		// The check presses fire whenever the chapter card is up, so the wait ends only in the
		// village.
		GameHost.waitFor("the village, past the chapter card", new GameHost.Check() {
			public boolean ok() {
				if (ChapterScene.instance != null) {
					GameHost.key(GameHost.code(GameHost.FIRE));
				}
				return ChapterScene.instance == null && GameScene.state == 2 && GameCanvas.instance.scene.sceneId == 2;
			}
		});
	}

	@Test
	public void aTalkLineWithAnIconIsTypedOutAroundTheIcon() {
		GameHost.start();
		RichText line = new RichText("<img>item.png</>金疮药", 200, 0x1e1e1e);
		// The icon tag becomes item 0 of type 1, and only the three characters after it count
		// toward the typed length.
		assertEquals("the icon", 1, ((Byte) line.getItem(0)[0]).byteValue());
		assertEquals("only the text is typed", 3, line.getLineLength(0));
		// The call has to draw the line around the icon without throwing; nothing else is checked
		// after it.
		line.drawClipped(Image.createImage(240, 40).getGraphics(), 0, 2, 0, 0, 20, true, true);
	}

	@Test
	public void scriptGoesOnPastAnAbsentNpcALoadWithoutAnimationAnUnlearnedSkillAndAnEndingThatPlaysOn() {
		GameHost.newGameInVillage();
		GameScene scene = GameCanvas.instance.scene;
		Role hero = GameData.getLeader();
		int qi = GameData.countItem(2);

		ItemData ev = new ItemData();
		ev.id = 10;
		// Removing role 999, which is not in the scene, must not stop the script. Skill 3 of
		// member 1 is not learned, so neither skill test passes and only the last row gives an
		// item.
		ev.script = new String[][] { { "移除NPC", "999" }, { "载入人物", "1", "200", "300", "0", "0", "0" },
				{ "技能等级", "1", "3", "大于", "0", "获取道具", "2", "5" }, { "技能等级", "1", "3", "小于", "9", "获取道具", "2", "5" },
				{ "获取道具", "2", "1" } };
		GameScene.sceneScript.start(ev);
		finishScript();
		assertEquals(200, hero.x);
		assertEquals(300, hero.y);
		assertEquals("only the last line gives", qi + 1, GameData.countItem(2));
		assertTrue(GameData.isEventDone(10));

		ev.id = 11;
		ev.script = new String[][] { { "游戏结局2", "1", "12" } };
		GameScene.sceneScript.start(ev);
		finishScript();
		// The ending leaves GameScene.state at 3 and confirmChoice at 2, and it marks event 12
		// done. The test puts state back to 2 itself.
		assertEquals(3, GameScene.state);
		assertEquals("play goes on after the story", 2, scene.confirmChoice);
		assertTrue(GameData.isEventDone(12));
		GameScene.state = 2;
	}

	@Test
	public void mapWallsAndTheHouseStopAFeetBox() {
		GameHost.start();
		CellMap map = new CellMap();
		assertTrue(map.load("/map/m2.map"));
		assertEquals(480, map.getMapWidth());
		assertEquals(384, map.getMapHeight());
		// Rectangles are x, y, width and height; 16 by 6 is the size of the hero's feet box.
		assertTrue("rock", map.intersectsAny(new short[] { 300, 100, 16, 6 }));
		assertTrue("rock row", map.intersectsAny(new short[] { 40, 280, 16, 6 }));
		assertFalse(map.intersectsAny(new short[] { 232, 334, 16, 6 }));
		assertFalse(map.intersectsAny(new short[] { 300, 112, 16, 6 }));
		assertFalse(new CellMap().load("/map/none.map"));

		TileMap house = new TileMap();
		house.loadMap("/building/b2.dat", "/sprite/", "/sprite/pics/");
		assertTrue(house.collidesWith(new short[] { 100, 144, 16, 6 }, null, 1));
		// The house blocks a feet box at y 144 but not at 110 or 150.
		assertFalse("the roof is drawn, not solid", house.collidesWith(new short[] { 100, 110, 16, 6 }, null, 1));
		assertFalse(house.collidesWith(new short[] { 100, 150, 16, 6 }, null, 1));

		// slots the loader leaves empty, as for a blank image name, stop nothing
		house.slots = new Skin[house.slots.length];
		assertFalse(house.collidesWith(new short[] { 100, 144, 16, 6 }, null, 1));
	}

	@Test
	public void spritesWithoutAnAreaHaveNoRectangleAndAMoverWithoutAnimationNoSize() {
		Sprite[] arealess = { new EmptySprite(), new FrameSprite(), new HitBox() };
		for (int k = 0; k < arealess.length; k++) {
			assertNull(arealess[k].getRect(1));
		}
		// A Mover built on a null animation has no bounds and a size of zero.
		Mover mover = new Mover((AnimatedSprite) null);
		assertNull(mover.getBounds());
		assertEquals(0, mover.width);
		assertEquals(0, mover.height);
	}

	@Test
	public void heroAvHasFourFacingsAndItsBoxesFollowTheAnchor() {
		GameHost.start();
		AnimatedSprite hero = new AnimatedSprite();
		assertTrue(hero.loadWithFlags("/role/hero.av", "/role/pics/", 0));
		assertEquals(4, hero.getAnimCount());
		for (int facing = 0; facing < 4; facing++) {
			assertEquals(2, hero.getAnimFrameCount(facing));
		}
		// The bounds are relative to the anchor: 12 left, 32 up, 24 wide and 32 high.
		assertArrayEquals(new short[] { -12, -32, 24, 32 }, hero.getBounds());
		hero.setPosition(100, 200);
		// The feet box starts 8 left of and 6 above the anchor: at (100, 200) that gives 92, 194,
		// 16 by 6. The head box is 32 above the anchor, at y 168, and 10 high.
		assertArrayEquals("feet", new short[] { 92, 194, 16, 6 }, hero.getHitBoxes(0, 1));
		assertArrayEquals("head", new short[] { 92, 168, 16, 10 }, hero.getHitBoxes(0, 2));

		AnimatedSprite box = new AnimatedSprite();
		assertTrue(box.loadWithFlags("/av/sysAv/box1.av", "/av/sysAv/pics/", 0));
		assertEquals("closed and open", 2, box.getAnimCount());
	}

	/** Leaves any game as 离开游戏 does, then 初涉江湖 through the story and the chapter card into scene 2. */
	private static void startNewGame() {
		GameHost.start();
		if (GameCanvas.popupOpen) {
			GameHost.key(KeyCodes.rightSoftKey);
		}
		// Music is turned on so the scene's track is loaded and the test can check its source.
		GameConfig.musicEnabled = true;
		GameData.resetState();
		DataInit.clearCache();
		Main.self.showCover();
		GameHost.waitForMenu();
		final GameMenu menu = GameCanvas.instance.menuScreen;
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(STORY, menu.state);

		// the story scrolls, several times faster while fire is held
		short y0 = (Short) GameHost.field(menu, "storyY");
		GameHost.frames(5);
		short y1 = (Short) GameHost.field(menu, "storyY");
		int fire = GameHost.code(GameHost.FIRE);
		GameHost.press(fire, true);
		GameHost.frames(5);
		short y2 = (Short) GameHost.field(menu, "storyY");
		assertTrue(y1 < y0);
		assertTrue("held: " + (y1 - y2) + " free: " + (y0 - y1), y1 - y2 > 3 * (y0 - y1));
		GameHost.waitFor("the end of the story", new GameHost.Check() {
			public boolean ok() {
				return menu.state == PRESS_KEY;
			}
		});
		// Fire is released first, so the single key press is the one that leaves the PRESS_KEY
		// state.
		GameHost.press(fire, false);
		GameHost.key(fire);

		// the chapter card scrolls its text; fire closes it once the text has passed
		GameHost.waitFor("the chapter card", new GameHost.Check() {
			public boolean ok() {
				return ChapterScene.instance != null;
			}
		});
		// DOWN is held while the card shows, and fire is pressed on every poll until the card has
		// closed.
		GameHost.press(GameHost.code(GameHost.DOWN), true);
		GameHost.waitFor("the end of the chapter card", new GameHost.Check() {
			public boolean ok() {
				GameHost.key(GameHost.code(GameHost.FIRE));
				return ChapterScene.instance == null;
			}
		});
		GameHost.press(GameHost.code(GameHost.DOWN), false);
		// scriptDone is false because the entering event starts in scene 2 and keeps its script
		// running.
		waitForScene(2, false);
	}

	/** Waits for the scene to be shown and, unless an event starts there, for the scene-change script to end. */
	private static void waitForScene(final int id, final boolean scriptDone) {
		GameHost.waitFor("scene " + id, new GameHost.Check() {
			public boolean ok() {
				GameScene scene = GameCanvas.instance.scene;
				// Phase 5 is the phase in which the scene runs. The wait also needs state 2, a
				// finished screen transition and a scene script object; when scriptDone is true,
				// that script must not be running.
				return GameCanvas.phase == 5 && scene != null && scene.sceneId == id && GameScene.state == 2
						&& !ScreenTransition.instance.isActive() && GameScene.sceneScript != null
						&& !(scriptDone && GameScene.sceneScript.running);
			}
		});
	}

	private static void waitForDialog() {
		GameHost.waitFor("a dialog", new GameHost.Check() {
			public boolean ok() {
				return GameCanvas.instance.scene.dialogActive;
			}
		});
	}

	/** Presses fire until the running scene script has ended. */
	private static void finishScript() {
		GameHost.waitFor("the end of the script", new GameHost.Check() {
			public boolean ok() {
				if (GameCanvas.instance.scene.dialogActive) {
					// Fire is pressed only while a dialog is showing; the wait ends when both the
					// script and the dialog have finished.
					GameHost.key(GameHost.code(GameHost.FIRE));
				}
				return !GameScene.sceneScript.running && !GameCanvas.instance.scene.dialogActive;
			}
		});
	}

	/** Holds a direction until the check holds, or (check null) until the hero has stopped. */
	private static void walk(int action, GameHost.Check until) {
		int raw = GameHost.code(action);
		GameHost.press(raw, true);
		try {
			int still = 0;
			// With no check, the walk ends after 8 frames in a row without the hero moving. The
			// loop runs at most 200 frames, and the assertion after it fails a check that never
			// held.
			for (int i = 0; i < 200 && (until == null ? still < 8 : !until.ok()); i++) {
				int x = GameData.getLeader().x, y = GameData.getLeader().y;
				GameHost.frames(1);
				still = x == GameData.getLeader().x && y == GameData.getLeader().y ? still + 1 : 0;
			}
			assertTrue("walked far enough", until == null || until.ok());
		} finally {
			// The key is released in finally, so a failed walk does not leave a direction held for
			// the next steps.
			GameHost.press(raw, false);
		}
		GameHost.frames(2);
	}

}
