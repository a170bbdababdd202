/*
 * Shows a dialogue panel along the bottom of the screen in one of two modes: text pages revealed
 * one character per paint call, or a selectable list of items. loadEntry parses the current page's
 * speaker prefix, wraps its text into pageContent and restarts the reveal. paint advances the
 * reveal, draws the panel, title and scroll arrows, and drives auto-play. handleKey and advance
 * move the reveal, scroll window and page index, or record a list choice and close the dialog. Key
 * handling and auto-play act on the scene's dialogBox instance rather than necessarily on this.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedMenu {
  /**
   * When false, paint returns at once and draws nothing.
   */
  boolean active;
  private String title;
  private boolean leftAligned = true;
  /**
   * One string per text page; an optional "id|align." prefix before the first dot names the
   * speaker, as parsed in loadEntry.
   */
  String[] pages;
  byte pageIndex;
  private byte cursor;
  String[] items;
  private short screenWidth;
  /**
   * Either MODE_TEXT or MODE_LIST; selects which half of paint and handleKey runs.
   */
  byte mode;
  private static byte MODE_TEXT = 0;
  /**
   * In list mode, items are drawn instead of pages, and FIRE records items[cursor] as the choice.
   */
  static byte MODE_LIST = 1;
  private short panelHeight;
  private short contentWidth;
  private short marginX;
  private short offsetX;
  /**
   * Index of the last wrapped line of the current page; set in loadEntry as line count minus one.
   */
  private byte lastLine;
  private byte visibleLines;
  /**
   * First wrapped line shown in the panel; the window spans topLine to topLine + visibleLines - 1.
   */
  private byte topLine;
  private boolean showUpArrow;
  private boolean showDownArrow;
  private boolean atEnd;
  private Image arrowIcon;
  private Image faceImage;
  /**
   * cursorLine and cursorChar mark how far the typewriter reveal has reached; lines before
   * cursorLine are drawn whole, and cursorLine is drawn up to cursorChar characters.
   */
  private byte cursorLine;
  private byte cursorChar;
  short speakerId;
  private byte lineHeight = 18;
  private boolean noSpeaker;
  private RichText pageContent;
  private int scrollIndex = 0;
  private boolean animating;
  private boolean wantsNext;
  /**
   * Shared by every instance; while set, key input is ignored and paint advances pages by itself
   * after a countdown.
   */
  static boolean autoPlay;
  private boolean autoAdvanced;
  /**
   * Frames left before an auto-play advance; counted down in paint only while autoAdvanced is set.
   */
  private short autoDelay = 0;
  private int unusedCounter = 0;
  private int borderColor = 0x1B7EED;

  public PagedMenu() {
    // Row height follows the font but never drops below 18; with 3 visible lines and 18-pixel rows
    // the panel is 3 * 18 + 10 = 64 pixels tall.
    this.lineHeight = (byte) ResourceUtil.defaultFont.getHeight();
    if (this.lineHeight < 18) {
      this.lineHeight = 18;
    }
    this.visibleLines = 3;
    this.panelHeight = (short) (this.visibleLines * this.lineHeight + 10);
    this.marginX = 5;
    this.arrowIcon = ResourceCache.loadImage("/gf/ar.png", 0);
    this.offsetX = 0;
    this.screenWidth = GameCanvas.instance.screenWidth;
    // Text wraps to contentWidth - 8 in loadEntry, so a 240-wide screen gives 235 here and a wrap
    // width of 227.
    this.contentWidth = (short) (GameCanvas.instance.screenWidth - this.marginX);
  }

  /**
   * Returns the dialog to a closed first-page text state, hides the speaker's emotion animation
   * and steps the scene script. The whole resource cache is dropped except on one device model and
   * in scene 0x33.
   */
  public final void reset() {
    this.active = false;
    this.pageIndex = 0;
    this.cursor = 0;
    this.mode = MODE_TEXT;
    GameCanvas.instance.scene.emotionAnim.visible = false;
    GameScene.sceneScript.advance(3);
    if (!GameConfig.model.equals("N7610")
        && GameCanvas.instance.scene.sceneId != 0x33) {
      ResourceCache.clearAll();
    }
    Cleaner.collect();
    if (GameConfig.moreSleep) {
      GameCanvas.sleep(100, true);
    }
  }

  /**
   * If the visible window is not fully revealed yet, jumps the reveal to the end of the last
   * visible line; otherwise scrolls one window down. Example: lastLine 7, three visible lines,
   * topLine 0 moves to 3, then to 6, then stays, because 6 + 2 is not below 7.
   */
  private void pageDown() {
    if (this.cursorLine < this.topLine + this.visibleLines - 1
        && this.cursorLine < this.pageContent.getLineCount() - 1
        || this.cursorChar < this.pageContent
        .getLineLength(this.cursorLine)) {
      this.cursorLine = (byte) (this.topLine + this.visibleLines - 1);
      if (this.cursorLine > this.pageContent.getLineCount() - 1) {
        this.cursorLine = (byte) (this.pageContent.getLineCount() - 1);
      }
      this.cursorChar = (byte) this.pageContent
          .getLineLength(this.cursorLine);
      return;
    }
    if (this.topLine + this.visibleLines - 1 < this.lastLine) {
      this.topLine += this.visibleLines;
    }
    if (this.topLine > this.lastLine) {
      this.topLine = this.lastLine;
    }
  }

  /**
   * Requires pageIndex to point at an existing page: text stays null otherwise and the indexOf
   * call would fail. Speaker title, face and alignment are cleared first so that a page without a
   * prefix shows none of the previous speaker's.
   */
  public final void loadEntry() {
    String text = null;
    if (this.pageIndex >= 0 && this.pages != null
        && this.pageIndex < this.pages.length) {
      text = this.pages[this.pageIndex];
    }
    this.title = null;
    this.faceImage = null;
    this.noSpeaker = false;
    this.marginX = 5;
    int dotIndex;
    // A page such as "5|1.Hello" yields speakerId 5, leftAligned false because the second value is
    // not 0, and body text "Hello"; with no dot, the whole string is shown with noSpeaker set.
    if ((dotIndex = text.indexOf(".")) != -1) {
      short[] parts = ResourceUtil.parseShorts(text.substring(0, dotIndex),
          "|");
      this.speakerId = parts[0];
      if (parts.length > 1) {
        this.leftAligned = parts[1] == 0;
      } else {
        this.leftAligned = true;
      }
      text = text.substring(dotIndex + 1);
      String faceName = null;
      short roleIdx;
      if ((roleIdx = GameData.findRoleSlot(this.speakerId)) >= 0) {
        faceName = GameData.roleFaceSet[roleIdx];
      }
      // Speaker id 1 always takes the leader's title; other ids use the role name only when
      // findRoleSlot finds a slot.
      if (this.speakerId == 1) {
        this.title = GameData.getLeader().title;
      } else if (roleIdx >= 0) {
        this.title = GameData.roleNames[roleIdx];
      }
      // The portrait is skipped on a set of device models and on 128-pixel-wide screens, so the
      // panel then shows text only.
      if (faceName != null
          && !faceName.equals("")
          && !GameConfig.model.equals("E398")
          && !GameConfig.model.equals("L7")
          && !GameConfig.model.equals("K1")
          && !GameConfig.model.equals("L6")
          && !GameConfig.model.equals("N6230i")
          && GameCanvas.instance.screenWidth != 128) {
        this.faceImage = ResourceCache.getImage(faceName);
      }
      this.marginX = 5;
      // Places the scene's emotion animation above the speaking role, 6 pixels right of its x and
      // at the top of its sprite. The first hit box's y is used instead when the role is animated
      // (imageType 1). Any exception is swallowed so that a failed lookup never blocks the dialog.
      try {
        Mover role;
        if ((role = GameCanvas.instance.scene
            .findRoleById(this.speakerId)) != null && role.visible) {
          short spriteY = (short) (role.y - role.height);
          short[] frameBox = null;
          if (role.imageType == 1) {
            frameBox = role.animation.getHitBoxes(0, 2);
          }
          if (frameBox != null) {
            spriteY = frameBox[1];
          }
          GameCanvas.instance.scene.emotionAnim.x = (short) (role.x + 6);
          GameCanvas.instance.scene.emotionAnim.y = spriteY;
          GameCanvas.instance.scene.emotionAnim.visible = true;
        }
      } catch (Exception e) {
      }
    } else {
      this.noSpeaker = true;
      this.marginX = 5;
    }
    if (text != null) {
      if (this.pageContent == null) {
        this.pageContent = new RichText();
      }
      // The same RichText object is reused across pages; lastLine is derived from its fresh wrap.
      this.pageContent.wrap(text, ".", this.contentWidth - 8, 0x1E1E1E);
      this.lastLine = (byte) (this.pageContent.getLineCount() - 1);
    }
    this.mode = MODE_TEXT;
    // The reveal restarts from the first character of the first line, and animating lets paint
    // resume it.
    this.topLine = 0;
    this.cursorLine = this.topLine;
    this.cursorChar = 0;
    this.animating = true;
    Cleaner.collect();
  }

  /**
   * Each call is one frame. It reveals one more character, draws the panel translated to the
   * bottom of the screen, and then handles the auto-play countdown. In text mode it relies on
   * loadEntry having created pageContent.
   */
  public final void paint(Graphics graphics) {
    if (!this.active) {
      return;
    }
    // When the current line is fully shown, the reveal moves to the next line only while that line
    // is inside the visible window and the page. Otherwise it sets wantsNext, which auto-play uses
    // as a shorter pause.
    if (animating) {
      if (cursorChar < pageContent.getLineLength(cursorLine)) {
        cursorChar++;
      } else if (cursorLine < topLine + visibleLines - 1
          && cursorLine < pageContent.getLineCount() - 1) {
        cursorLine++;
        cursorChar = 0;
      } else {
        wantsNext = true;
      }
    }
    // The panel sits 4 pixels above the bottom edge; on a 320-high screen with a 64-pixel panel,
    // drawing starts at y 252 in panel-local coordinates.
    int yOffset = GameCanvas.instance.screenHeight - this.panelHeight - 4;
    graphics.translate(0, yOffset);
    UiPainter.drawFramedBox(graphics, 0, 0,
        GameCanvas.instance.screenWidth, this.panelHeight);
    if (this.mode == MODE_TEXT) {
      if (this.faceImage != null && yOffset > 0) {
        if (this.leftAligned) {
          ResourceUtil.drawImageTile(graphics, this.faceImage,
              this.faceImage.getWidth(),
              this.faceImage.getHeight(), 0,
              GameCanvas.instance.screenWidth - 1, 0, 40, 0);
        } else {
          ResourceUtil.drawImageTile(graphics, this.faceImage,
              this.faceImage.getWidth(),
              this.faceImage.getHeight(), 0, 1, 0, 36, 0);
        }
      }
      // The title box sits just above the panel at negative y, is 32 pixels wider than the name,
      // and is placed at the right edge when the speaker is right-aligned.
      if (this.title != null && yOffset > 0) {
        // 绘制标题面板
        short titleWidth = (short) (ResourceUtil.defaultFont
            .stringWidth(this.title) + 32);
        byte titleHeight = (byte) (WidgetUtil.rowHeight + 8);
        short titleX = 0;
        if (!this.leftAligned) {
          titleX = (short) (GameCanvas.instance.getWidth() - titleWidth);
        }
        short titleY = (short) (0 - titleHeight);
        UiPainter.drawBorderedBox(graphics, titleX, titleY, titleWidth, titleHeight,
            3);
        graphics.setColor(0xAE2B15);
        graphics.drawString(this.title, titleX + titleWidth / 2, titleY + 4, 17);
      }
      // 逐行绘制页内容，光标属于当前行
      for (int row = this.topLine; row < this.topLine
          + this.visibleLines; row++) {
        // Lines past cursorLine are not drawn, which produces the typewriter effect.
        if (pageContent != null && row < pageContent.getLineCount()) {
          if (row < this.cursorLine) {
            pageContent.drawLine(graphics, row, marginX + 5, 5
                + this.lineHeight * (row - this.topLine), 20,
                true);
          } else if (row == this.cursorLine) {
            pageContent.drawClipped(graphics, row, this.cursorChar,
                marginX + 5, 5 + this.lineHeight
                * (row - this.topLine), 20, true,
                true);
          }
        }
      }
      // 是否显示上箭头
      if (this.topLine > 0) {
        showUpArrow = true;
      }
      // 是否显示下箭头
      if (this.topLine + this.visibleLines - 1 < this.lastLine) {
        showDownArrow = true;
        atEnd = false;
      }
      if (this.topLine == 0) {
        showUpArrow = false;
      }
      if (this.topLine + this.visibleLines - 1 >= this.lastLine) {
        showDownArrow = false;
        atEnd = true;
      }
      if (showUpArrow) {
        int half = this.screenWidth / 2;
        if (arrowIcon != null) {
          ResourceUtil.drawImageTile(graphics, this.arrowIcon,
              11, 7, 0, half, 0, 3, 0);
        }
      }
      if (this.showDownArrow) {
        int half = this.screenWidth / 2;
        int bottom = 0 + this.panelHeight;
        if (arrowIcon != null) {
          ResourceUtil.drawImageTile(graphics, this.arrowIcon,
              11, 7, 1, half, bottom, 3, 0);
        }
      }
      if (this.atEnd && arrowIcon != null) {
        int half = this.screenWidth / 2;
        int bottom = 0 + this.panelHeight;
        ResourceUtil.drawImageTile(graphics, this.arrowIcon, 11,
            7, 2, half, bottom, 3, 0);
      }
    } else if (this.mode == MODE_LIST) {
      // scrollIndex is clamped so the cursor stays visible; with 3 rows, cursor 5 and scrollIndex
      // 0, scrollIndex becomes 5 - 3 + 1 = 3.
      byte rows = visibleLines;
      if (cursor < scrollIndex && cursor >= 0) {
        scrollIndex = cursor;
      }
      if (cursor > scrollIndex + rows - 1) {
        scrollIndex = cursor - rows + 1;
      }
      for (int idx = scrollIndex; items != null
          && idx < items.length && idx < scrollIndex + rows; idx++) {
        if (idx == cursor) {
          if (items[idx] != null) {
            GameData.drawScrollingText(graphics,
                items[idx], marginX + 5, 5
                + (idx - scrollIndex)
                * ResourceUtil.defaultFont.getHeight(),
                GameCanvas.instance.screenWidth - 20,
                0xF3EF1E, 1, 0xFF6A00, 1);
          }
        } else if (items[idx] != null) {
          graphics.setColor(0x1E1E1E);
          graphics.drawString(items[idx], marginX + 5, 5
              + (idx - scrollIndex)
              * ResourceUtil.defaultFont.getHeight(), 20);
        }
      }
      // The scroll bar appears only when the items do not fit; thumb size and offset are
      // proportional values on a 100 scale.
      if (this.items.length > rows) {
        short thumbSize = (short) WidgetUtil.scaleProportional(rows,
            this.items.length, 100);
        short thumbOffset = (short) WidgetUtil.scaleProportional(
            this.scrollIndex, this.items.length - rows, 100);
        WidgetUtil.drawVerticalScrollBar(graphics,
            GameCanvas.instance.screenWidth - 7, 0,
            this.panelHeight, 0, this.borderColor, thumbSize, thumbOffset, 2);
      }
    }
    graphics.translate(0, -yOffset);
    // The countdown runs before this frame can re-arm it. A delay of 10 set on one frame therefore
    // triggers the advance on the tenth following frame.
    if (autoAdvanced && this.autoDelay > 0) {
      this.autoDelay--;
    }
    // A fully revealed page arms auto-play with a 10-frame pause. A full window with more text
    // left arms it with 6 frames. Both are armed only if no advance is already pending.
    if (this.animating) {
      if (this.cursorLine >= this.pageContent.getLineCount() - 1
          && this.cursorChar >= this.pageContent.getLineLength(this.pageContent.getLineCount() - 1)) {
        this.animating = false;
        if (autoPlay && !this.autoAdvanced) {
          this.autoAdvanced = true;
          this.autoDelay = 10;
        }
      }
      if (this.wantsNext) {
        this.wantsNext = false;
        if (autoPlay && !this.autoAdvanced) {
          this.autoAdvanced = true;
          this.autoDelay = 6;
        }
      }
    }
    if (autoPlay && this.autoAdvanced && this.autoDelay == 0) {
      this.advance(GameCanvas.instance.scene.dialogBox);
    }
  }

  /**
   * Acts on the scene's dialogBox. In list mode, the choice itself is taken from this instance's
   * items and cursor.
   */
  public final void handleKey(int keyCode) {
    if (autoPlay) {
      return;
    }
    PagedMenu dialog = GameCanvas.instance.scene.dialogBox;
    if (keyCode == Canvas.DOWN) { // KEY_DOWN
      if (dialog.mode == MODE_TEXT) {
        if (dialog != null) {
          dialog.pageDown();
          return;
        }
      } else
      // 在列表模式下向下移动光标
      {
        if (dialog.mode == MODE_LIST) {
          if (dialog.cursor < dialog.items.length - 1) {
            dialog.cursor++;
            return;
          }
        }
      }
    } else if (keyCode == Canvas.UP) { // KEY_UP
      if (dialog.mode == MODE_TEXT) {
        if (dialog != null) {
          // Scrolling up moves only the window, by one page of lines clamped at 0; the reveal
          // position is left unchanged.
          dialog.topLine -= dialog.visibleLines;
          if (dialog.topLine < 0) {
            dialog.topLine = 0;
          }
          return;
        }
      } else
      // 在列表模式下向上移动
      {
        if (dialog.mode == MODE_LIST) {
          if (dialog.cursor > 0) {
            dialog.cursor--;
            return;
          }
        }
      }
    } else if (keyCode == Canvas.FIRE) { // KEY_FIRE
      if (dialog.mode == MODE_TEXT) {
        advance(dialog);
        return;
      } else if (dialog.mode == MODE_LIST) {
        GameScene.sceneScript.recordChoice(this.items[this.cursor]);
        GameCanvas.instance.scene.closeDialog();
      }
    }
  }

  /**
   * Called by FIRE and by auto-play. On a fully shown last page it closes the dialog. On other
   * pages it first completes any unfinished reveal and then loads the next page. If the window
   * does not yet reach the end of the page, it behaves like pageDown.
   */
  private void advance(PagedMenu dialog) {
    // 前进到下一页，或文本滚动
    if (dialog != null) {
      // True when the window reaches the page's last line and the line under the cursor is fully
      // revealed.
      boolean pageShown = (dialog.topLine + dialog.visibleLines
          - 1 >= dialog.lastLine && dialog.cursorChar >= dialog.pageContent.getLineLength(dialog.cursorLine)) ? true : false;
      if (pageShown) {
        if (dialog.pageIndex >= dialog.pages.length - 1) {
          GameCanvas.instance.scene.closeDialog();
        } else {
          if (dialog.cursorLine < dialog.topLine + dialog.visibleLines
              - 1
              && dialog.cursorLine < dialog.pageContent
              .getLineCount()
              - 1
              || dialog.cursorChar < dialog.pageContent
              .getLineLength(dialog.cursorLine)) {
            dialog.cursorLine = (byte) (dialog.topLine
                + dialog.visibleLines - 1);
            if (dialog.cursorLine > dialog.pageContent
                .getLineCount() - 1) {
              dialog.cursorLine = (byte) (dialog.pageContent
                  .getLineCount() - 1);
            }
            dialog.cursorChar = (byte) dialog.pageContent
                .getLineLength(dialog.cursorLine);
            dialog.animating = false;
          } else {
            if (dialog.pageIndex < dialog.pages.length - 1) {
              dialog.pageIndex++;
              if (dialog.pageIndex > dialog.pages.length - 1) {
                dialog.pageIndex = (byte) (dialog.pages.length - 1);
              }
              // topLine is reset here as well as in loadEntry, and loadEntry also clears the
              // reveal and restarts animating for the new page.
              dialog.topLine = 0;
              dialog.loadEntry();
            }
          }
        }
      } else {
        dialog.pageDown();
      }
    }
    // Clearing this lets paint arm auto-play again for the next page or window.
    this.autoAdvanced = false;
  }
}
