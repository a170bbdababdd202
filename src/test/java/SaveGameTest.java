/*
 * Saves and loads games through RMS record stores. Tests use the in-game system menu (screen 5,
 * save slots at screen 20, settings at screen 22) and the title menu's load screen, and they also
 * call SaveManager directly. The shop and purchase record lives in its own store and is read back
 * when the title menu appears. The @Before method starts a game in the village with music on. The
 * @After method waits for the scene name to go, resets the shop statics and deletes the shop
 * store, so no test sees another test's purchases. The music tests read the private player through
 * reflection to check its state and looping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Saving from the in-game system menu (SaveManager), continuing from 再续情缘 after a new start, the
 * shop record in its own store, and the music that follows the game.
 */
public class SaveGameTest {

	/** GameMenu's screen for the save slots. */
	private static final int LOAD = 10;

	@Before
	public void inTheVillage() {
		GameHost.start();
		// Music is turned on before the new game so the village track is playing when the music
		// test starts.
		GameConfig.musicEnabled = true;
		GameHost.newGameInVillage();
	}

	/** The scene's name shows for a while after it loads; keys wait for it. */
	private static void waitForTheSceneName() {
		GameHost.waitFor("the scene name to go", new GameHost.Check() {
			public boolean ok() {
				return !GameScene.bannerShown;
			}
		});
	}

	/** Leaves no shop record and no scene name on the screen behind for the other tests. */
	@After
	public void forgetTheShopRecord() throws Exception {
		waitForTheSceneName();
		ShopScreen.spentTotal = 0;
		ShopScreen.ownedFlags = new byte[] { 1, 0, 0 };
		BuyMoneyScreen.purchaseCount = 0;
		try {
			// A missing shop store is expected when a test never wrote one, so the exception is
			// ignored.
			RecordStore.deleteRecordStore(SaveManager.shopRecordName);
		} catch (RecordStoreNotFoundException e) {
		}
	}

	@Test
	public void savedInTheVillageAndContinuedAfterANewStart() throws Exception {
		Role hero = GameData.getLeader();
		// Each value differs from a fresh game's, so the comparison after loading shows that it
		// really came from the save.
		hero.stats[0] = 3;
		hero.setPosition(320, 330);
		hero.setDirection(2);
		GameHost.frames(2);
		GameData.money = 321;
		GameData.addItem(2, 1);
		GameData.unlockedIds = ResourceUtil.appendShort(GameData.unlockedIds, (short) 1);
		Equipment sword = Equipment.addEquipment(1, 2);
		hero.equipped[0] = Equipment.addEquipment(9, 3);
		// addEquipment puts new pieces at the end of the bag place, so removing the last one takes
		// out the piece just worn and leaves the sword last, as the check after loading expects.
		GameData.bagSlots[0] = Equipment.removeAt(GameData.bagSlots[0], GameData.bagSlots[0].length - 1);
		ShopScreen.spentTotal = 6;
		ShopScreen.ownedFlags = new byte[] { 1, 1, 0 };
		BuyMoneyScreen.purchaseCount = 1;
		SaveManager.saveShopState();

		saveFromTheSystemMenu(0);
		// The slot info row holds the leader's name at index 1 and the level text at index 2.
		assertEquals("林风", SaveManager.slotInfo[0][1]);
		assertEquals("LV 3", SaveManager.slotInfo[0][2]);
		short[][] items = GameData.itemBag;
		Equipment[] weapons = GameData.bagSlots[0];
		short[] events = GameData.doneEvents;
		int[] stats = (int[]) hero.stats.clone();
		int x = hero.x, y = hero.y;

		// 离开游戏, then the statics a fresh start would have
		GameHost.key(KeyCodes.rightSoftKey);
		for (int i = 0; i < 5; i++) {
			GameHost.key(GameHost.code(GameHost.DOWN));
		}
		ShopScreen.spentTotal = 0;
		ShopScreen.ownedFlags = null;
		BuyMoneyScreen.purchaseCount = 0;
		SaveManager.slotInfo = null;
		GameHost.key(KeyCodes.leftSoftKey);
		assertNull(GameData.members);
		GameHost.waitForMenu();
		// These values come back from the shop store when the title menu appears, not from the
		// game save.
		assertEquals(6, ShopScreen.spentTotal);
		assertArrayEquals(new byte[] { 1, 1, 0 }, ShopScreen.ownedFlags);
		assertEquals(1, BuyMoneyScreen.purchaseCount);

		// RIGHT moves to 再续情缘, the second entry; the slot info is read again from the stores.
		GameHost.key(GameHost.code(GameHost.RIGHT));
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(LOAD, GameCanvas.instance.menuScreen.state);
		assertEquals("LV 3", SaveManager.slotInfo[0][2]);
		GameHost.key(KeyCodes.leftSoftKey);
		waitForVillage();
		GameHost.frames(10);

		// The leader is fetched again because the load builds new members.
		hero = GameData.getLeader();
		assertEquals(1, GameData.members.length);
		assertArrayEquals(new byte[] { 1 }, GameData.teamIds);
		assertEquals(2, GameCanvas.instance.scene.sceneId);
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(2, hero.direction);
		assertArrayEquals(stats, hero.stats);
		assertEquals(2, hero.skills.length);
		assertEquals(1, hero.skills[0].skillId);
		assertEquals(321, GameData.money);
		assertEquals(items.length, GameData.itemBag.length);
		for (int i = 0; i < items.length; i++) {
			assertArrayEquals(items[i], GameData.itemBag[i]);
		}
		assertEquals(weapons.length, GameData.bagSlots[0].length);
		for (int i = 0; i < weapons.length; i++) {
			assertEquals(weapons[i].typeId, GameData.bagSlots[0][i].typeId);
			assertEquals(weapons[i].quality, GameData.bagSlots[0][i].quality);
			assertEquals(weapons[i].attackValue, GameData.bagSlots[0][i].attackValue);
		}
		assertEquals(sword.powerValue, GameData.bagSlots[0][weapons.length - 1].powerValue);
		assertEquals(9, hero.equipped[0].typeId);
		assertEquals(3, hero.equipped[0].quality);
		assertArrayEquals("the entering event stays done", events, GameData.doneEvents);
		assertFalse(GameScene.sceneScript.running);
		assertTrue(ResourceUtil.containsShort(GameData.unlockedIds, (short) 1));
		// The box that was opened stays empty after loading, so opened boxes are part of the save.
		assertNull("the box stays empty", box(1).items);
		assertEquals("/music/village.mid", Main.musicMaster.source);
	}

	@Test
	public void aUsedSlotIsSavedOverAndAnEmptySlotHasNoData() throws Exception {
		ShopScreen.ownedFlags = new byte[] { 1, 0, 0 };
		GameData.money = 100;
		saveFromTheSystemMenu(0);
		GameData.money = 200;
		// Left soft on the same slot saves again, now with 200; the store still holds one record,
		// so the save replaced the old one.
		GameHost.key(KeyCodes.leftSoftKey);
		RecordStore store = RecordStore.openRecordStore(SaveManager.slotNames[0], false);
		assertEquals("one record in the slot's store", 1, store.getNumRecords());
		store.closeRecordStore();
		GameHost.key(GameHost.code(GameHost.DOWN));
		GameHost.key(KeyCodes.leftSoftKey);
		// Confirming on the second slot opens state 7 instead of saving, and right soft leaves it.
		assertNull("the second slot is bought first", SaveManager.slotInfo[1]);
		assertEquals(7, GameScene.subState);
		GameHost.key(KeyCodes.rightSoftKey);

		SaveManager.slotInfo = null;
		Main.self.showCover();
		GameHost.waitForMenu();
		GameHost.key(GameHost.code(GameHost.RIGHT));
		GameHost.key(KeyCodes.leftSoftKey);
		GameHost.key(GameHost.code(GameHost.DOWN));
		GameHost.key(GameHost.code(GameHost.DOWN));
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals("没有存档数据", GameHost.popup());
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(LOAD, GameCanvas.instance.menuScreen.state);
		// Slot 2 has no store, so loading it fails and the load screen stays open.
		assertFalse(SaveManager.loadSlot(2));
		// Two UP presses go back to slot 0, whose last save holds 200.
		GameHost.key(GameHost.code(GameHost.UP));
		GameHost.key(GameHost.code(GameHost.UP));
		GameHost.key(KeyCodes.leftSoftKey);
		waitForVillage();
		assertEquals("the last save counts", 200, GameData.money);
	}

	@Test
	public void aBagPlaceLeftEmptyByTheLoaderIsSavedAsAnEmptyPlace() throws Exception {
		try {
			// Deleting the slot first makes the save create a fresh store.
			RecordStore.deleteRecordStore(SaveManager.slotNames[0]);
		} catch (RecordStoreNotFoundException e) {
		}
		Equipment sword = GameData.bagSlots[0][0];
		// An empty entry in a bag place has to survive the save and load as an empty entry, at the
		// same index.
		GameData.bagSlots[0] = new Equipment[] { sword, null };
		assertTrue(SaveManager.saveSlot(0));
		GameData.bagSlots[0] = null;
		assertTrue(SaveManager.loadSlot(0));
		assertEquals(2, GameData.bagSlots[0].length);
		assertEquals(sword.typeId, GameData.bagSlots[0][0].typeId);
		assertNull(GameData.bagSlots[0][1]);
	}

	@Test
	public void musicFollowsTheGameStopsWhenOffAndPausesWithTheMidlet() throws Exception {
		assertPlaying("/music/village.mid");
		// Pausing the MIDlet drops the player, and starting it again brings back the scene's
		// track.
		Main.self.pauseApp();
		assertNull(Main.musicMaster);
		Main.self.startApp();
		assertPlaying("/music/village.mid");

		// 游戏设置 in the system menu: fire turns the music off and on again
		openSystemMenu();
		GameHost.key(GameHost.code(GameHost.DOWN));
		GameHost.key(GameHost.code(GameHost.DOWN));
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(22, InGameMenu.screenState);
		// In the settings screen, left soft turns music off and on. While it is off, neither the
		// toggle nor startApp creates a player.
		GameHost.key(KeyCodes.leftSoftKey);
		assertFalse(GameConfig.musicEnabled);
		assertNull(Main.musicMaster);
		Main.self.pauseApp();
		Main.self.startApp();
		assertNull("no music comes back while it is off", Main.musicMaster);
		GameHost.key(KeyCodes.leftSoftKey);
		assertTrue(GameConfig.musicEnabled);
		assertPlaying("/music/village.mid");

		assertEquals("/music/battle.mid", GameData.battleMusic);
		// Going back to the title switches to the title track.
		Main.self.showCover();
		GameHost.waitForMenu();
		assertPlaying("/music/title.mid");
	}

	@Test
	public void everyMusicTheDataNamesIsASmallValidMidiFile() throws Exception {
		Vector names = new Vector();
		// The names come from the story start, the battle, win and lose settings, column 7 of each
		// scene row and each chapter's music, plus every file shipped in /music.
		names.addElement(ResourceUtil.getValue(ResourceUtil.readText("/bin/story.txt"), "startMusic"));
		String set = ResourceUtil.readText("/bin/gameSet.txt");
		names.addElement(ResourceUtil.getValue(set, "inbattleMusic"));
		names.addElement(ResourceUtil.getValue(set, "winMusic"));
		names.addElement(ResourceUtil.getValue(set, "loseMusic"));
		String[][] scenes = ResourceUtil.readStringMatrixBetween(ResourceUtil.readText("/bin/scene.txt"), "data:", "dataEnd", null, "\t");
		for (int i = 0; i < scenes.length; i++) {
			names.addElement("/music/" + scenes[i][7] + ".mid");
		}
		String chapters = ResourceUtil.readText("/bin/chapter.txt");
		// Chapters are read as chapter1, chapter2 and so on, until the first number with no
		// section.
		for (int i = 1; ResourceUtil.extractSection(chapters, "chapter" + i + ":", "chapter" + i + "End") != null; i++) {
			String music = ResourceUtil.getValue(ResourceUtil.extractSection(chapters, "chapter" + i + ":", "chapter" + i + "End"), "music");
			if (music != null && !music.equals("")) {
				names.addElement(music);
			}
		}
		File[] shipped = new File(SaveGameTest.class.getResource("/music").toURI()).listFiles();
		for (int i = 0; i < shipped.length; i++) {
			names.addElement("/music/" + shipped[i].getName());
		}
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			byte[] data = ResourceUtil.readFile(name);
			assertNotNull(name, data);
			// Each file must be readable, under 4096 bytes, and parse as a MIDI sequence with a
			// tick length above zero.
			assertTrue(name, data.length < 4096);
			Sequence midi = MidiSystem.getSequence(new ByteArrayInputStream(data));
			assertTrue(name, midi.getTickLength() > 0);
		}
	}

	private static void assertPlaying(String music) throws Exception {
		assertNotNull(Main.musicMaster);
		assertEquals(music, Main.musicMaster.source);
		Field f = MidiPlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		Player player = (Player) f.get(Main.musicMaster);
		assertEquals(Player.STARTED, player.getState());
		// iLoopCount is read from the class of the Player that MidiPlayer holds; -1 means the
		// track repeats without end.
		Field loops = player.getClass().getDeclaredField("iLoopCount");
		loops.setAccessible(true);
		assertEquals("the music loops", -1, loops.getInt(player));
	}


	/** Opens the menu bar with the left soft key and steps back from the first entry to 系统. */
	private static void openSystemMenu() {
		GameHost.key(KeyCodes.leftSoftKey);
		GameHost.waitFor("the menu bar", new GameHost.Check() {
			public boolean ok() {
				// Both the bar's state and a nonzero animation index are needed before LEFT
				// reaches 系统.
				return GameScene.subState == 1 && GameScene.popupAnim.getAnimIndex() != 0;
			}
		});
		GameHost.key(GameHost.code(GameHost.LEFT));
		GameHost.key(KeyCodes.leftSoftKey);
	}

	/** Opens the menu bar with the left soft key, steps back to 系统 and chooses 存储记录, then the slot. */
	private static void saveFromTheSystemMenu(int slot) {
		openSystemMenu();
		assertEquals(5, InGameMenu.screenState);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(20, InGameMenu.screenState);
		for (int i = 0; i < slot; i++) {
			GameHost.key(GameHost.code(GameHost.DOWN));
		}
		GameHost.key(KeyCodes.leftSoftKey);
	}

	private static ImageSprite box(int id) {
		Sprite[] sprites = GameCanvas.instance.scene.tileMap.sprites;
		for (int i = 0; i < sprites.length; i++) {
			// Sprites of kind 2 are boxes; the first with the given id is returned.
			if (sprites[i] != null && sprites[i].kind == 2 && sprites[i].id == id) {
				return (ImageSprite) sprites[i];
			}
		}
		// A missing box throws AssertionError so the test fails with the id in its message.
		throw new AssertionError("no box " + id);
	}

	private static void waitForVillage() {
		GameHost.waitFor("the village", new GameHost.Check() {
			public boolean ok() {
				// The wait ends in scene 2, with the scene running and no bar or menu open.
				return GameScene.state == 2 && GameScene.subState == 0 && GameCanvas.instance.scene != null
						&& GameCanvas.instance.scene.sceneId == 2;
			}
		});
	}

}
