/*
 * Runs the game's frame loop on its own thread. It routes painting and key input to whichever
 * screen the static phase selects: the music question, the splash, the title menu or the scene.
 * The constructor publishes the one instance through the static instance field, which setup and
 * the static dialog helpers read, so it must run before either. One message or yes/no dialog and
 * one short tip live in static fields and are drawn over every phase, and while a dialog exists it
 * takes every key and tap. Confirming a yes/no dialog runs the follow-up stored in dialogAction,
 * such as healing the party, forcing an equipment swap, saving or opening the shop.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：主循环、按键、各阶段界面的分发，以及提示、消息框和是/否对话框
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set by the constructor; setup, the dialog helpers and drawSoftKey read the screen size
	 * through it, so the canvas must be built first.
	 */
	static GameCanvas instance;
	static final Random random = new Random();

	/** 阶段：1 是否开启音乐，2 logo，3 标题和主菜单，5 游戏中 */
	static byte phase;
	/** E2、V8 机型（软键键值为 -21/-22） */
	static boolean specialModel;
	/** 非正版提示代码，0 为无 */
	static byte alertCode;

	/** 左右软键的触摸区域 {x, y, w, h} */
	static short[] leftSoftArea;
	/**
	 * Same {x, y, w, h} layout as leftSoftArea; here both are only tested for taps during phase 1.
	 */
	static short[] rightSoftArea;
	/** 底部提示栏高度 */
	static short footerHeight;
	/**
	 * showMessageBox compares dialog text with this string by content to pick the buy-money
	 * action, so callers must pass exactly this text.
	 */
	static String noMoneyTip = "银两不够，是否购买银两？";

	/** 提示文字及剩余帧数 */
	private static String tipText;
	/**
	 * Frames left before the tip is cleared; the loop counts it down only while not paused.
	 */
	private static byte tipTime;
	/** 当前消息框/对话框 */
	private static DialogBox dialog;
	/** 对话框确定后要做的事：1 全队回满，2 强行装备，3 保存到第1个记录档，4 购买银两，5 脚本继续 */
	static byte dialogAction;
	/** 有消息框/对话框打开 */
	static boolean popupOpen;

	/**
	 * Target milliseconds per frame; the loop sleeps the remainder, but never less than 10 ms.
	 */
	private static final int FRAME_TIME = 60;

	/**
	 * Read once, right after full-screen mode is requested in the constructor.
	 */
	short screenWidth;
	short screenHeight;
	/**
	 * While set, the loop stops counting frames and repainting but keeps sleeping, so the thread
	 * stays alive.
	 */
	boolean paused;
	/**
	 * Checked once per frame, so stop() ends the thread after the current frame's sleep at the
	 * latest.
	 */
	private boolean running;
	private Thread thread;

	GameScene scene;
	GameMenu menuScreen;
	SplashScreen splashScreen;

	/**
	 * Wraps to 0 after 29999, so the short never overflows.
	 */
	short frameCount;
	/** 闪烁箭头的偏移 */
	byte arrowOffset;
	/** 按住的方向键和确定键 */
	int[] keyState;

	public GameCanvas() {
		// Published first so the static helpers can reach this canvas.
		instance = this;
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
	}

	/**
	 * 读完配置后调用一次
	 * @param softAreas 左右软键的触摸区域，为 null 时按屏幕尺寸计算
	 */
	static void setup(short[][] softAreas) {
		// Caller-supplied areas must hold two arrays, left first, then right.
		if (softAreas != null) {
			leftSoftArea = softAreas[0];
			rightSoftArea = softAreas[1];
		} else {
			// The default areas are 32-pixel squares in the bottom corners; on a 240x320 screen
			// the right one is {208, 288, 32, 32}.
			leftSoftArea = new short[] { 0, (short) (instance.screenHeight - 32), 32, 32 };
			rightSoftArea = new short[] { (short) (instance.screenWidth - 32), (short) (instance.screenHeight - 32), 32, 32 };
		}
		// Two text rows plus 6 pixels; with 16-pixel rows that is 38.
		footerHeight = (short) ((WidgetUtil.rowHeight << 1) + 6);
		ScreenTransition.createInstance();
	}

	public void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		running = false;
	}

	public void run() {
		while (running) {
			long time = System.currentTimeMillis();
			if (!paused) {
				frameCount = (short) ((frameCount + 1) % 30000);
				if (frameCount % 4 == 0) {
					// Toggles between 0 and 3 every fourth frame, which is every 240 ms at the 60
					// ms frame time.
					arrowOffset = (byte) (arrowOffset == 0 ? 3 : 0);
				}
				// Pre-decrement: a tip set to 25 is cleared on the 25th unpaused frame.
				if (tipText != null && --tipTime <= 0) {
					tipText = null;
				}
				repaint();
				// serviceRepaints waits for paint to finish, so drawing time counts against the
				// frame budget.
				serviceRepaints();
			}
			// Sleeps what is left of the 60 ms budget: a frame that took 45 ms sleeps 15, and one
			// that took 55 ms or more still sleeps 10.
			time = FRAME_TIME - (System.currentTimeMillis() - time);
			sleep(time > 10 ? (int) time : 10, false);
		}
	}

	boolean isPaused() {
		// An open dialog also counts as paused, so callers can freeze game logic while a box is
		// up.
		return paused || dialog != null;
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(ResourceUtil.defaultFont);
		UiPainter.fillScreen(g, 0);
		if (phase == 1) {
			ResourceUtil.drawOutlinedString(g, "是否开启音乐？", screenWidth / 2, screenHeight / 2, 0xffffff, 0, Graphics.HCENTER | Graphics.BASELINE);
			drawSoftKey(g, "是", true);
			drawSoftKey(g, "否", false);
		} else if (phase == 2 && splashScreen != null) {
			splashScreen.paint(g);
		} else if (phase == 3 && menuScreen != null) {
			menuScreen.render(g);
		} else if (phase == 5 && scene != null) {
			scene.paint(g);
		}
		// Phase painters may leave a narrower clip, so it is reset before the overlays: dialog,
		// then tip, then notice, each drawn over the last.
		g.setClip(0, 0, getWidth(), getHeight());
		if (dialog != null) {
			dialog.paint(g);
		}
		// Read once into a local so a clear of tipText from the loop thread cannot fall between
		// the null check and the drawing.
		String tip = tipText;
		if (tip != null) {
			// The box is the text width plus 12 pixels on each side and one row plus 12 tall,
			// centred on the screen.
			int w = ResourceUtil.defaultFont.stringWidth(tip) + 24;
			int h = WidgetUtil.rowHeight + 12;
			UiPainter.drawBorderedBox(g, (screenWidth - w) / 2, (screenHeight - h) / 2, w, h, 1);
			g.setColor(0x1e1e1e);
			g.drawString(tip, screenWidth / 2, (screenHeight - WidgetUtil.rowHeight) / 2, Graphics.HCENTER | Graphics.TOP);
		}
		if (alertCode != 0) {
			ResourceUtil.drawOutlinedString(g, "请使用正版游戏（" + alertCode + "）", screenWidth / 2, 2, 0xff0000, 0, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * 把按键值统一成各界面比较的值：方向和确定为游戏动作，0、1、3、7、9 等数字键为原值，左右软键为 KeyCodes 的值
	 */
	private int toGameKey(int raw) {
		// Soft keys are checked first; on specialModel devices -21/-22 and 21/22 also count.
		if (raw == -6 || specialModel && (raw == -21 || raw == 21)) {
			return KeyCodes.leftSoftKey;
		}
		if (raw == -7 || specialModel && (raw == -22 || raw == 22)) {
			return KeyCodes.rightSoftKey;
		}
		// Keys 2, 8, 4, 6 and 5 map to the directions and FIRE before getGameAction is asked, so
		// they act the same on every device.
		if (raw == KEY_NUM2) {
			return UP;
		} else if (raw == KEY_NUM8) {
			return DOWN;
		} else if (raw == KEY_NUM4) {
			return LEFT;
		} else if (raw == KEY_NUM6) {
			return RIGHT;
		} else if (raw == KEY_NUM5) {
			return FIRE;
		} else if (raw >= KEY_NUM0 && raw <= KEY_NUM9 || raw == KEY_STAR || raw == KEY_POUND) {
			return raw;
		}
		int action = 0;
		// getGameAction throws IllegalArgumentException for invalid codes; action then stays 0 and
		// the raw code is returned.
		try {
			action = getGameAction(raw);
		} catch (IllegalArgumentException e) {
		}
		if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
			return action;
		}
		return raw;
	}

	public void keyPressed(int raw) {
		int key = toGameKey(raw);
		// Held directions and FIRE are recorded once each so screens can read continuous input;
		// keyReleased removes them.
		if ((key == UP || key == DOWN || key == LEFT || key == RIGHT || key == FIRE) && !ResourceUtil.containsInt(keyState, key)) {
			keyState = ResourceUtil.appendInt(keyState, key);
		}
		// An open dialog takes every key, whatever the phase.
		if (dialog != null) {
			dialogKey(key);
		} else if (phase == 1) {
			// FIRE answers yes like the left soft key; either answer moves on through
			// Main.self.showCover.
			if (key == KeyCodes.leftSoftKey || key == FIRE) {
				GameConfig.musicEnabled = true;
				Main.self.showCover();
			} else if (key == KeyCodes.rightSoftKey) {
				GameConfig.musicEnabled = false;
				Main.self.showCover();
			}
		} else if (phase == 2 && splashScreen != null) {
			// Any key advances the splash.
			splashScreen.tick();
		} else if (phase == 3 && menuScreen != null) {
			menuScreen.handleKey(key);
		} else if (phase == 5 && scene != null) {
			scene.keyPressed(key);
		}
	}

	protected void keyReleased(int raw) {
		// Translated the same way as in keyPressed, so the same value is removed.
		keyState = ResourceUtil.removeInt(keyState, toGameKey(raw));
	}

	protected void pointerPressed(int x, int y) {
		short[] point = new short[] { (short) x, (short) y, 0, 0 };
		if (dialog != null) {
			// A tap on the left button confirms, one on the right cancels, and a tap anywhere else
			// acts as FIRE.
			byte b = dialog.hitTest(x, y);
			dialogKey(b == 1 ? KeyCodes.leftSoftKey : b == 2 ? KeyCodes.rightSoftKey : FIRE);
		} else if (phase == 1) {
			// Taps become soft-key presses and run through keyPressed.
			if (ResourceUtil.collidesWith(point, leftSoftArea)) {
				keyPressed(KeyCodes.leftSoftKey);
			} else if (ResourceUtil.collidesWith(point, rightSoftArea)) {
				keyPressed(KeyCodes.rightSoftKey);
			}
		} else if (phase == 3 && menuScreen != null) {
			menuScreen.handlePointer(x, y);
		} else if (phase == 5 && scene != null) {
			scene.pointerPressed(x, y);
		}
	}

	protected void pointerDragged(int x, int y) {
		if (phase == 5 && scene != null) {
			scene.setMouseTarget(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (phase == 5 && scene != null) {
			scene.setTouchTarget(x, y);
		}
	}

	/** 对话框打开时按键只给对话框 */
	private static void dialogKey(int key) {
		if (key == UP) {
			dialog.scrollUp();
		} else if (key == DOWN) {
			dialog.scrollDown();
		} else if (key == KeyCodes.leftSoftKey || key == FIRE) {
			// FIRE confirms a yes/no box at once; on a plain message it first scrolls to the end,
			// then closes without a yes.
			if (dialog.type == 1) {
				closeDialog(true);
			} else if (!dialog.isAtEnd()) {
				dialog.scrollDown();
			} else {
				closeDialog(false);
			}
		} else if (key == KeyCodes.rightSoftKey) {
			closeDialog(false);
		}
	}

	private static void closeDialog(boolean yes) {
		// The action is saved and the dialog cleared first, so an action that opens a new dialog
		// leaves that new one showing.
		byte action = dialogAction;
		dialog = null;
		popupOpen = false;
		dialogAction = 0;
		// Script continuation runs on both yes and no.
		if (action == 5) {
			GameScene.sceneScript.advance(0);
		}
		if (!yes) {
			return;
		}
		if (action == 1) {
			// When money falls short, the buy-money question opens instead, and showMessageBox
			// gives it action 4.
			if (GameData.money < healCost()) {
				showDialog(noMoneyTip, 1, 4);
			} else {
				GameData.money -= healCost();
				for (int i = 0; GameData.members != null && i < GameData.members.length; i++) {
					Role role = (Role) GameData.members[i];
					role.stats[3] = role.getMaxHp();
					role.stats[5] = role.getMaxMp();
				}
			}
		} else if (action == 2) {
			String s;
			// Screen state 13 swaps the equipped item and returns to state 11; otherwise the item
			// under the bag cursor is swapped and state 16 follows.
			if (InGameMenu.screenState == 13) {
				s = instance.scene.inGameMenu.swapEquipment(1, true);
				InGameMenu.screenState = 11;
			} else {
				s = InGameMenu.swapEquipmentAt(instance.scene.inGameMenu.bagCursor, true);
				InGameMenu.screenState = 16;
			}
			if (s != null) {
				showDialog(s, 1, 4);
				// Set after showDialog, because showMessageBox resets dialogAction.
				dialogAction = 3;
			}
		} else if (action == 3) {
			SaveManager.saveSlot(0);
		} else if (action == 4) {
			ShopScreen.open(8);
		}
	}

	/** 全队生命灵力回满的花费：每级10银两 */
	static int healCost() {
		int cost = 0;
		for (int i = 0; GameData.members != null && i < GameData.members.length; i++) {
			// Sum of stats[0] times 10 over the members: two members at 5 and 7 cost 120, and no
			// members cost 0.
			cost += ((Role) GameData.members[i]).stats[0] * 10;
		}
		return cost;
	}

	/** 一行提示，过一会儿自己消失 */
	static void showTip(String text) {
		tipText = text;
		// 25 frames, about 1.5 s at 60 ms per frame.
		tipTime = 25;
	}

	/**
	 * 消息框，"|"分行，按键关闭
	 * @param style 边框样式（UiPainter.drawBorderedBox）
	 */
	static void showMessage(String text, int style) {
		int rows = 1;
		// Rows are one plus the number of '|' separators, capped at 4: "a|b|c" gives 3, and five
		// separators still give 4.
		for (int i = text.indexOf('|'); i >= 0 && rows < 4; i = text.indexOf('|', i + 1)) {
			rows++;
		}
		showDialog(text, 0, rows);
		// Set after showDialog, because the DialogBox is created there.
		dialog.style = (byte) style;
	}

	/**
	 * 对话框
	 * @param type 0 提示，1 是/否
	 * @param rows 显示的文字行数
	 */
	static void showDialog(String text, int type, int rows) {
		// One row more than the text, plus 12 pixels: with 16-pixel rows, 2 text rows give 60; the
		// box sits 10 pixels in from each side and is centred vertically.
		short h = (short) (rows * WidgetUtil.rowHeight + WidgetUtil.rowHeight + 12);
		showMessageBox(text, type, 10, (instance.screenHeight - h) / 2, instance.screenWidth - 20, h);
	}

	static void showMessageBox(String text, int type, int x, int y, int w, int h) {
		// Replaces any dialog already open.
		dialog = new DialogBox();
		dialog.setPosition(x, y);
		dialog.setSize(w, h);
		dialog.setText(text, type);
		popupOpen = true;
		dialogAction = 0;
		// Yes/no boxes choose their follow-up here: the buy-money text gives 4, subState 2 gives
		// 2, anything else gives 1; callers that need 3 or 5 set dialogAction after this call.
		if (type == 1) {
			if (text.equals(noMoneyTip)) {
				dialogAction = 4;
			} else if (GameScene.subState == 2) {
				dialogAction = 2;
			} else {
				dialogAction = 1;
			}
		}
	}

	/** 左软键（确定） */
	static void drawLeftSoftKey(Graphics g) {
		drawSoftKey(g, "确定", true);
	}

	/** 右软键（返回） */
	static void drawRightSoftKey(Graphics g) {
		drawSoftKey(g, "返回", false);
	}

	private static void drawSoftKey(Graphics g, String label, boolean left) {
		// The clip is reset so the label shows whatever clip the caller left; labels sit 3 pixels
		// in from the bottom corner.
		g.setClip(0, 0, instance.getWidth(), instance.getHeight());
		if (left) {
			ResourceUtil.drawOutlinedString(g, label, 3, instance.screenHeight - 3, 0xffffff, 0, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			ResourceUtil.drawOutlinedString(g, label, instance.screenWidth - 3, instance.screenHeight - 3, 0xffffff, 0, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/** 等一会儿，gc 为 true 时先回收内存 */
	static void sleep(int ms, boolean gc) {
		if (gc) {
			System.gc();
		}
		try {
			// An interruption just ends the wait early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
