/*
 * Covers the start of the program: the logo splash, the music question, moving through the title
 * menu, reading the shipped setting and text files, the array helpers, and releasing the music
 * player. GameCanvas.phase records the stage, and the assertions show 2 for the logos, 1 for the
 * music question and 3 once it is answered. The help and about texts are shown through
 * UiPainter.dialog, which is null again once the menu is back. Tests that load a different
 * AppConfig file reload /01.txt in finally, so later tests see the shipped logos.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * Start of the game: logos, the music question, the title menu and its help and about texts.
 */
public class MainMenuTest {

	/** GameMenu's private screen states that the test looks for. */
	private static final int HELP = 4, SETTINGS = 5, ABOUT = 9;

	@Before
	public void start() {
		GameHost.start();
		// If the start leaves a popup open, right soft closes it so the test's keys reach the
		// screen underneath.
		if (GameCanvas.popupOpen) {
			GameHost.key(KeyCodes.rightSoftKey);
		}
	}

	@Test
	public void logosThenMusicQuestionThenMenuIntoHelpAndBack() {
		long shown = System.currentTimeMillis();
		Main.self.showLogo();
		assertEquals(2, GameCanvas.phase);
		GameHost.waitFor("the music question", new GameHost.Check() {
			public boolean ok() {
				return GameCanvas.phase == 1;
			}
		});
		// 2000 and 1500 are the two logo times read into AppConfig.logoTimes, so the splash must
		// last at least 3500 ms before phase 1.
		assertTrue("both logos stay their time", System.currentTimeMillis() - shown >= 2000 + 1500);

		// Left soft answers yes to the music question, which turns music on before the menu
		// appears.
		GameHost.key(KeyCodes.leftSoftKey);
		assertTrue(GameConfig.musicEnabled);
		GameHost.waitForMenu();

		// 初涉江湖 is first: four steps back wrap round past 归隐山林 to 游戏帮助
		for (int i = 0; i < 4; i++) {
			GameHost.key(GameHost.code(GameHost.LEFT));
		}
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(HELP, GameCanvas.instance.menuScreen.state);
		assertNotNull(UiPainter.dialog);
		assertFalse("the help text is longer than the box", UiPainter.dialog.isAtEnd());
		// Ten DOWN presses scroll the help text to its end; the check before them shows that
		// scrolling is needed at all.
		for (int i = 0; i < 10; i++) {
			GameHost.key(GameHost.code(GameHost.DOWN));
		}
		assertTrue(UiPainter.dialog.isAtEnd());

		// Right soft returns from help to the menu state and drops the dialog.
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(GameMenu.stateMenu, GameCanvas.instance.menuScreen.state);
		assertNull(UiPainter.dialog);
	}

	@Test
	public void settingsTextsAreReadFromTheShippedFiles() {
		// These values come from the shipped settings file. rmsCount is 3 and there are three slot
		// names, one record store per save slot.
		GameConfig.load();
		assertEquals("", GameConfig.model);
		assertTrue(GameConfig.allowMusic);
		assertTrue(GameConfig.useStart);
		assertFalse(GameConfig.allowDebug);
		assertEquals(3, GameConfig.rmsCount);
		assertEquals(3, SaveManager.slotNames.length);
		assertEquals(60, GameConfig.musicVolume);

		// /01.txt lists the logo images together with their display times and background colours,
		// plus an extra menu entry.
		AppConfig.load("/01.txt");
		assertArrayEquals(new String[] { "/logo/logo1.png", "/logo/logo2.png" }, AppConfig.logos);
		assertArrayEquals(new short[] { 2000, 1500 }, AppConfig.logoTimes);
		assertArrayEquals(new int[] { 0xFFFFFF, 0x000000 }, AppConfig.logoBgColors);
		assertEquals("更多游戏", AppConfig.addMenu);
		assertEquals("https://example.com/", AppConfig.addMenuLink);
		assertNull("关于我们 comes from /bin/about.txt", AppConfig.aboutUs);

		// extractSection returns the text between two markers; each check looks for one known line
		// from the help section and the about section.
		String about = ResourceUtil.readText("/bin/about.txt");
		assertTrue(ResourceUtil.extractSection(about, "help:", "helpEnd").indexOf("归隐山林：退出游戏。") >= 0);
		assertTrue(ResourceUtil.extractSection(about, "aboutUs:", "aboutUsEnd").indexOf("版本") >= 0);
		String[] hints = DataInit.loadNote("menu.txt");
		assertEquals("one hint for each of load, settings, help, about", 4, hints.length);
	}

	@Test
	public void withoutTheLogoFileTheGameGoesStraightToTheMusicQuestion() {
		try {
			// A missing file leaves the logos and the extra entry null, so showLogo goes straight
			// to the music question, phase 1.
			AppConfig.load("/missing.txt");
			assertNull(AppConfig.logos);
			assertNull(AppConfig.addMenu);
			Main.self.showLogo();
			assertEquals(1, GameCanvas.phase);
		} finally {
			AppConfig.load("/01.txt");
		}
	}

	@Test
	public void aRowOrANameIsRemovedAtTheIndexAsked() {
		// removeIntArrayAt returns a new array without the row at the index: from {1},{2},{3} at
		// index 1 it keeps {1},{3}.
		int[][] rows = ResourceUtil.removeIntArrayAt(new int[][] { { 1 }, { 2 }, { 3 } }, 1);
		assertEquals(2, rows.length);
		assertArrayEquals(new int[] { 1 }, rows[0]);
		assertArrayEquals(new int[] { 3 }, rows[1]);
		assertArrayEquals("the title's water drops its first row", new int[] { 2 }, ResourceUtil.removeIntArrayAt(new int[][] { { 1 }, { 2 } }, 0)[0]);
		assertArrayEquals(new String[] { "a", "c" }, ResourceUtil.removeStringAt(new String[] { "a", "b", "c" }, 1));
		assertArrayEquals(new String[] { "b", "c" }, ResourceUtil.removeStringAt(new String[] { "a", "b", "c" }, 0));
	}

	@Test
	public void aSplashWithoutAnyLogoGoesToTheMusicQuestion() {
		try {
			AppConfig.load("/missing.txt");
			assertNull(GameConfig.logo);
			GameCanvas.phase = 2;
			// A single paint call, with no frame loop running, moves phase from 2 to 1 when there
			// is no logo to show.
			new SplashScreen().paint(Image.createImage(240, 320).getGraphics());
			assertEquals(1, GameCanvas.phase);
		} finally {
			AppConfig.load("/01.txt");
		}
	}

	@Test
	public void loadingATrackClosesTheStoppedPlayerBeforeIt() throws Exception {
		// The proxy Player records a deallocate call and returns null for every other method. The
		// flag is a one-element final array so the inner handler can write to it.
		final boolean[] released = new boolean[1];
		Player old = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("deallocate")) {
					released[0] = true;
				}
				return null;
			}
		});
		MidiPlayer music = new MidiPlayer();
		// player is a private field, so reflection puts the proxy in place as the player already
		// loaded.
		Field player = MidiPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(music, old);
		music.load("/music/village.mid");
		music.release();
		// The flag shows only that deallocate reached the old player during load and release.
		assertTrue("the player never started is released", released[0]);
	}

	@Test
	public void phoneKeysMapToTheGameKeys() {
		assertEquals(-6, KeyCodes.leftSoftKey);
		assertEquals(-7, KeyCodes.rightSoftKey);

		// the music question: left soft, 5 and fire answer yes, right soft no
		int[] yes = { KeyCodes.leftSoftKey, Canvas.KEY_NUM5, GameHost.code(GameHost.FIRE) };
		// Before each key the question is shown again and music is turned off, so each key has to
		// turn it on by itself.
		for (int i = 0; i < yes.length; i++) {
			Main.self.showSoundSet();
			GameConfig.musicEnabled = false;
			GameHost.key(yes[i]);
			assertEquals(3, GameCanvas.phase);
			assertTrue(GameConfig.musicEnabled);
		}
		Main.self.showSoundSet();
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(3, GameCanvas.phase);
		assertFalse(GameConfig.musicEnabled);
		GameHost.waitForMenu();

		// in the menu 6 and right step forward, 4 steps back; 5 and fire confirm like left soft
		GameHost.key(Canvas.KEY_NUM6);
		GameHost.key(Canvas.KEY_NUM6);
		GameHost.key(Canvas.KEY_NUM5);
		assertEquals(SETTINGS, GameCanvas.instance.menuScreen.state);
		GameHost.key(KeyCodes.rightSoftKey);
		GameHost.key(GameHost.code(GameHost.RIGHT));
		GameHost.key(GameHost.code(GameHost.RIGHT));
		GameHost.key(GameHost.code(GameHost.FIRE));
		assertEquals(ABOUT, GameCanvas.instance.menuScreen.state);
		GameHost.key(KeyCodes.rightSoftKey);
		GameHost.key(Canvas.KEY_NUM4);
		GameHost.key(KeyCodes.leftSoftKey);
		assertEquals(HELP, GameCanvas.instance.menuScreen.state);
		GameHost.key(KeyCodes.rightSoftKey);
		assertEquals(GameMenu.stateMenu, GameCanvas.instance.menuScreen.state);
	}

}
