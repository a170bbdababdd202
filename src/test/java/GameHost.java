import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run the way the host does (MicroEmulator, headless, 240×320, the
 * game's classes on the system class loader so that tests see its state), and drives it by keys.
 */
final class GameHost {

	private static boolean started;

	private GameHost() {
	}

	static synchronized void start() {
		// The MIDlet is started once per run and kept across tests, so each test resets the game
		// state itself.
		if (!started) {
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Main" });
			waitFor("the canvas", new Check() {
				public boolean ok() {
					return GameCanvas.instance != null && GameCanvas.instance.isShown();
				}
			});
		}
	}

	interface Check {
		boolean ok();
	}

	/** Waits up to thirty seconds for the check, frame by frame; it holds once the paint under way has ended too. */
	static void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + 30000;
		// The check is read again after the event thread's current work ends, so a state seen
		// midway through a paint is not acted on until that paint is done.
		while (!check.ok() || !afterPaint(check)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}

	/** The check again, once the host's event thread has ended what it is running (a paint runs the game's logic). */
	private static boolean afterPaint(Check check) {
		// An empty step: it runs only after what is already queued on the event thread, so waiting
		// for it waits out the paint under way.
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		return check.ok();
	}

	static void frames(int n) {
		try {
			// A frame here is 60 ms of wall time.
			Thread.sleep(60L * n);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key as the phone sends it, then lets two frames pass. */
	static void key(int raw) {
		press(raw, true);
		press(raw, false);
		frames(2);
	}

	/** Presses or releases a key on the host's event thread, between two paints, as the phone delivers it. */
	static void press(final int raw, final boolean down) {
		onEventThread(new Runnable() {
			public void run() {
				if (down) {
					GameCanvas.instance.keyPressed(raw);
				} else {
					GameCanvas.instance.keyReleased(raw);
				}
			}
		});
	}

	/** Runs the step on the host's event thread, between two paints, and waits for it; what it throws is thrown here. */
	private static void onEventThread(final Runnable step) {
		final CountDownLatch done = new CountDownLatch(1);
		// Hands a RuntimeException back from the event thread; an Error there is not carried over,
		// though the latch still opens through finally.
		final RuntimeException[] thrown = new RuntimeException[1];
		Display.getDisplay(Main.self).callSerially(new Runnable() {
			public void run() {
				try {
					step.run();
				} catch (RuntimeException e) {
					thrown[0] = e;
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new AssertionError("the event thread did not answer");
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/** Starts a new game as 初涉江湖 does and plays the village's entering event through. */
	static void newGameInVillage() {
		start();
		// A message left open by a previous test is closed first.
		if (GameCanvas.popupOpen) {
			key(KeyCodes.rightSoftKey);
		}
		waitFor("the scene's name to go", new Check() {
			public boolean ok() {
				return !GameScene.bannerShown;
			}
		});
		GameData.resetState();
		Main.self.newGame();
		waitFor("the village, past the chapter card", new Check() {
			public boolean ok() {
				// The chapter card is dismissed from inside the check, once per poll while it
				// shows.
				if (GameScene.state == 4) {
					key(KeyCodes.rightSoftKey);
				}
				return GameScene.state == 2 && GameScene.subState == 0 && GameCanvas.instance.scene.sceneId == 2;
			}
		});
		// the entering event talks and walks; let it end
		for (int i = 0; i < 150 && (!GameData.isEventDone(1) || GameScene.sceneScript.running || GameCanvas.popupOpen); i++) {
			key(code(FIRE));
			frames(3);
		}
		if (GameScene.sceneScript.running) {
			throw new AssertionError("the entering event did not end");
		}
		waitFor("the scene's name to go", new Check() {
			public boolean ok() {
				return !GameScene.bannerShown;
			}
		});
	}

	/** Waits until the title menu takes keys (the opening and the entry animation are over). */
	static void waitForMenu() {
		waitFor("the main menu", new Check() {
			public boolean ok() {
				GameMenu menu = GameCanvas.instance.menuScreen;
				return GameCanvas.phase == 3 && menu != null && menu.state == GameMenu.stateMenu && !((Boolean) field(menu, "transitioning")).booleanValue();
			}
		});
	}

	/** Text of the canvas's message box, once one shows. */
	static String popup() {
		waitFor("a message", new Check() {
			public boolean ok() {
				return GameCanvas.popupOpen;
			}
		});
		// Reads GameCanvas's static dialog and joins only its String pieces; pieces of other kinds
		// are left out.
		Object[] pieces = ((RichText) field(field(null, GameCanvas.class, "dialog"), DialogBox.class, "text")).items;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i] instanceof String) {
				text.append(pieces[i]);
			}
		}
		return text.toString();
	}

	/** A field the game keeps to itself. */
	static Object field(Object o, String name) {
		return field(o, o.getClass(), name);
	}

	private static Object field(Object o, Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int code(int gameAction) {
		return GameCanvas.instance.getKeyCode(gameAction);
	}

	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
