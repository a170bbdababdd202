/*
 * Draws a bordered message box whose text is laid out by RichText and paged a fixed number of rows
 * at a time, with two labels along the bottom. setSize must come before setText, because setText
 * derives the wrap width and row count from the box size. scrollUp, scrollDown and isAtEnd move
 * and test the first shown row, and hitTest maps touches on the bottom strip to the left or right
 * button.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 消息框：多行文字（"|"分行，可带颜色标记），上下翻行，底部有确定/返回（是/否）按钮
 */
public final class DialogBox {
	/** 0 提示（确定翻到最后一行后关闭），1 是/否，其他值由调用者自己处理 */
	byte type;
	boolean visible;
	/** 文字还没显示完 */
	boolean waiting;
	/** 没显示完也可以按键 */
	boolean canSkip;
	/** 对话框距屏幕左右边的距离 */
	int margin = 10;
	/** 边框样式（UiPainter.drawBorderedBox） */
	byte style;

	private short boxX;
	private short boxY;
	private short boxWidth;
	private short boxHeight;
	private RichText text;
	private short scroll;
	private short rows;
	private boolean extraButton;

	public DialogBox() {
		visible = true;
	}

	public final void setPosition(int x, int y) {
		boxX = (short) x;
		boxY = (short) y;
	}

	public final void setSize(int w, int h) {
		boxWidth = (short) w;
		boxHeight = (short) h;
	}

	private int buttonHeight() {
		return WidgetUtil.rowHeight + 4;
	}

	public final void setText(String msg, int type) {
		this.type = (byte) type;
		// Wraps 20 pixels narrower than the box, so setSize must already have run.
		text = new RichText(msg, boxWidth - 20, 0x1e1e1e);
		// Example: boxHeight 100 and rowHeight 16 give a 20-pixel button strip, so (100 - 20 - 4)
		// / 16 = 4 rows; a box too small for one row still gets 1.
		rows = (short) ((boxHeight - buttonHeight() - 4) / WidgetUtil.rowHeight);
		if (rows < 1) {
			rows = 1;
		}
		scroll = 0;
		visible = true;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** 显示关闭按钮（不画确定/返回按钮时也画） */
	public final void showExtraButton() {
		extraButton = true;
	}

	public final void scrollUp() {
		if (scroll > 0) {
			scroll--;
		}
	}

	public final void scrollDown() {
		if (!isAtEnd()) {
			scroll++;
		}
	}

	/** 已显示到最后一行 */
	public final boolean isAtEnd() {
		// True with no text, so scrolling a box without text does nothing.
		return text == null || scroll + rows >= text.getLineCount();
	}

	/**
	 * @return 1 确定按钮，2 返回按钮，0 其他地方
	 */
	public final byte hitTest(int x, int y) {
		// Only the bottom strip, buttonHeight() tall, counts as buttons.
		if (x >= boxX && x < boxX + boxWidth && y >= boxY + boxHeight - buttonHeight() && y < boxY + boxHeight) {
			// Example: width 90 makes x < 30 the left button and x >= 60 the right one, while the
			// middle third returns 0.
			if (x < boxX + boxWidth / 3) {
				return 1;
			} else if (x >= boxX + boxWidth * 2 / 3) {
				return 2;
			}
		}
		return 0;
	}

	public final void paint(Graphics g) {
		paint(g, true);
	}

	public final void paint(Graphics g, boolean buttons) {
		if (!visible) {
			return;
		}
		g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		UiPainter.drawBorderedBox(g, boxX, boxY, boxWidth, boxHeight, style);
		RichText.drawPage(g, text, boxX + 3, boxY, boxWidth - 3, boxHeight - buttonHeight(), scroll, rows, false);
		// Sets the clip back to the full screen so the button labels below the text area still
		// draw, whatever clip drawPage leaves.
		g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		g.setColor(0x1e1e1e);
		int y = boxY + boxHeight - 4;
		if (buttons) {
			g.drawString(type == 1 ? "是" : "确定", boxX + 8, y, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(type == 1 ? "否" : "返回", boxX + boxWidth - 8, y, Graphics.RIGHT | Graphics.BOTTOM);
		} else if (extraButton) {
			g.drawString("返回", boxX + boxWidth - 8, y, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * 脚本的提示信息，关闭后脚本继续
	 */
	static void show(String[] parts, int start) {
		// Joins parts from start onward with "|" between them and none at the end, so each part
		// becomes a line; for example {"a","b","c"} with start 1 gives "b|c".
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < parts.length; i++) {
			sb.append(parts[i]);
			if (i < parts.length - 1) {
				sb.append("|");
			}
		}
		GameCanvas.showDialog(sb.toString(), 0, 4);
		GameCanvas.dialogAction = 5;
	}
}
