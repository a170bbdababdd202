/*
 * Runs the quick shop screen as a four-step state machine held in the static state field: 0 lists
 * shop categories read from the easyShop text, 1 lists the ids offered for the chosen category, 2
 * shows a confirmation with the price, and 3 shows what was bought. open must run first: it stores
 * the scene sub-state, switches it to 10 and loads the text, and buildMenu then builds a fresh
 * ListMenu for each list step. handleKey moves between steps, checks money and bag room and
 * changes GameData, while paint draws only the bottom text band and soft keys. Category 0 is a
 * prize draw through ShopScreen, 1 sells equipment, 2–5 items and 6–9 materials. Leaving from step
 * 0 restores the sub-state and clears the shared text and ShopScreen lists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {
   /**
    * Single shared instance; handleKey sets it to null when the player leaves the shop.
    */
   static ShopMenu instance;
   /**
    * Scene sub-state in force before open, put back on exit.
    */
   private byte savedState;
   /**
    * Current step, static and so shared by all code: 0 category menu, 1 item list, 2 confirmation,
    * 3 purchase result.
    */
   static byte state;
   /**
    * Row picked in the category menu; it selects the data tables, price rule and purchase branch
    * used in every later step.
    */
   private byte category;
   ListMenu menu;
   /**
    * In the category menu these are row labels; in an item list they are id strings that
    * parseShort turns into 1-based ids.
    */
   private String[] itemNames = null;
   /**
    * Column 1 of the category menu rows, indexed by the same row number as menu.selected.
    */
   private short[] itemPrices;
   /**
    * Last total from getPrice; the confirmation text and the purchase both read it, so it must be
    * current before either runs.
    */
   private int price;
   /**
    * Units per purchase, read from the sellNum entry of the chosen shop; it multiplies the price
    * and the units added. It is only reread when an item list is built for a category other than
    * 0.
    */
   private short count;
   short padding = 10;
   /**
    * These start-up values need GameCanvas.instance to exist; buildMenu overwrites menuTop and
    * menuHeight with its own layout.
    */
   short menuTop = (short)(6 + WidgetUtil.rowHeight + 2);
   short menuWidth = (short)(GameCanvas.instance.screenWidth - (this.padding << 1));
   short menuHeight = (short)(GameCanvas.instance.screenHeight - this.menuTop - (WidgetUtil.rowHeight << 1) - 4 + 6);
   /**
    * Text rows that fit in the menu area, used to stop message-box scrolling; a 320 pixel screen
    * with 20 pixel rows gives menuTop 28, menuHeight 254 and (254 - 4) / 20 = 12 rows.
    */
   short visibleRows = (short)((this.menuHeight - 4) / WidgetUtil.rowHeight);
   /**
    * Confirmation text in step 2 and result text in step 3.
    */
   RichText messageBox;
   /**
    * First message-box line shown; reset to 0 each time a new box is built.
    */
   short scrollIndex;

  /**
   * Must be called before paint or handleKey so the shop text and tip lines are loaded and step 0
   * is built.
   */
  public final void open() {
      this.savedState = GameScene.subState;
      GameScene.subState = 10;
      // The shop text is loaded once and kept until the exit path clears it.
      if(DataInit.easyShopText == null) {
         DataInit.easyShopText = ResourceUtil.readText("/bin/easyShop.txt");
      }

      state = 0;
      this.buildMenu(state);
      DataInit.tipLines = DataInit.loadNote("easyShop.txt");
      Cleaner.clean();
   }

   /**
    * Replaces the menu with a new ListMenu for mode 0 (categories from the "menu:" block) or mode
    * 1 (ids from the chosen "shopN:" block), so any earlier cursor position is lost.
    */
   private void buildMenu(int mode) {
      Image icon = null;
      int iconX = 0;
      int iconY = 0;
      int frame = 0;
      this.itemNames = null;
      // Fixed top of 38 and a height that leaves room for the footer plus 7 pixels, replacing the
      // start-up layout.
      this.menuTop = 38;
      this.menuHeight = (short)(GameCanvas.instance.screenHeight - this.menuTop - GameCanvas.footerHeight - 7);
      this.menu = new ListMenu(this.padding, this.menuTop, this.menuWidth, this.menuHeight);
      if(mode == 1) {
         // Config type 3 shows a label with an icon (style 3); any other value shows a label only;
         // style 2 is never chosen here.
         if(GameConfig.pansShowType == 3) {
            this.menu.itemStyle = 3;
         } else {
            this.menu.itemStyle = 1;
         }

         this.menu.showQuantity = 1;
         // For category 0 nothing is read, so itemNames stays null and the list is empty.
         if(this.category != 0) {
            // Shop blocks are numbered from 1: category 1 reads sellNum2 and the lines between
            // "shop2:" and "end".
            int shopNo = this.category + 1;
            this.count = (short)ResourceUtil.getByteValue(DataInit.easyShopText, "sellNum" + shopNo);
            String[] lines = ResourceUtil.readStrings(DataInit.easyShopText, "shop" + shopNo + ":", "end", "=");

            // Each line may hold several comma-separated ids; lines "3,5" and "7" give the names
            // 3, 5, 7 in that order.
            for(int i = 0; lines != null && i < lines.length; ++i) {
               String[] ids = ResourceUtil.split(lines[i], ",");
               this.itemNames = WidgetUtil.concatStrings(this.itemNames, ids);
            }
         }
      } else if(mode == 0) {
         this.menu.itemStyle = 1;
         this.menu.showQuantity = 0;
         // Each row's column 0 is its label and column 1 its price.
         String[][] entries = ResourceUtil.readStringMatrix(DataInit.easyShopText, "menu:", "end", "=");
         this.itemNames = WidgetUtil.firstColumn(entries, 0);
         this.itemPrices = WidgetUtil.columnValues(entries, 1);
      }

      // 0 = items, 1 = equipment, 2 = materials
      byte dataKind = -1;
      // The category picks which tables to load before the lookup loop: 1 equipment, 2–5 items,
      // 6–9 materials; any other category keeps -1 and its names are used as plain labels.
      if(mode == 1) {
         if(this.category != 2 && this.category != 3 && this.category != 4 && this.category != 5) {
            if(this.category == 1) {
               dataKind = 1;
               Equipment.loadData();
            } else if(this.category == 6 || this.category == 7 || this.category == 8 || this.category == 9) {
               dataKind = 2;
               DataInit.loadStuff();
            }
         } else {
            dataKind = 0;
            DataInit.loadItems();
         }
      }

      // Ids are 1-based, so id-1 indexes the name and icon-index tables; the icon index holds a
      // 1-based row into the icon path table (columns image name, x, y) and a 1-based frame. An id
      // of 4 whose icon index is {2, 3} uses icon path row 1 and frame 2.
      for(int i = 0; this.itemNames != null && i < this.itemNames.length; ++i) {
         String label = null;
         if(dataKind >= 0) {
            short id;
            if(dataKind == 0) {
               id = ResourceUtil.parseShort(this.itemNames[i]);
               label = GameData.itemNames[id - 1];
               String imageName = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][0];
               icon = ResourceCache.loadImage(imageName, 1);
               iconX = ResourceUtil.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][1]);
               iconY = ResourceUtil.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][2]);
               frame = GameData.itemIconIndex[id - 1][1] - 1;
            } else if(dataKind == 1) {
               id = ResourceUtil.parseShort(this.itemNames[i]);
               label = Equipment.equipNames[id - 1];
               String imageName = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][0];
               icon = ResourceCache.loadImage(imageName, 1);
               iconX = ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][1]);
               iconY = ResourceUtil.parseInt(Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][2]);
               frame = Equipment.iconIndex[id - 1][1] - 1;
            } else if(dataKind == 2) {
               id = ResourceUtil.parseShort(this.itemNames[i]);
               label = GameData.stuffNames[id - 1];
               String imageName = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][0];
               icon = ResourceCache.loadImage(imageName, 1);
               iconX = ResourceUtil.parseInt(GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][1]);
               iconY = ResourceUtil.parseInt(GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][2]);
               frame = GameData.stuffIconIndex[id - 1][1] - 1;
            }
         } else {
            // Category-menu rows keep their text as the label.
            label = this.itemNames[i];
         }

         // Each row's value is its position i, the same number menu.selected later uses to index
         // itemNames; count is passed as the quantity shown.
         if(this.menu.itemStyle == 1) {
            this.menu.addItem(label, i, this.count, 255);
         } else if(this.menu.itemStyle == 2) {
            this.menu.addItem(icon, iconX, iconY, frame, i, this.count, 255);
         } else if(this.menu.itemStyle == 3) {
            this.menu.addItem(label, icon, iconX, iconY, frame, i, this.count, 255);
         }
      }

      // Row gap is one text row and column gap splits the width, less 6, across the menu's
      // columns.
      this.menu.setGaps(WidgetUtil.rowHeight, (this.menuWidth - 6) / this.menu.columns);
      // Passes as many rows as fit in menuHeight at the row gap, with 1 column; a height of 200
      // and a gap of 20 passes 10.
      this.menu.setGrid(this.menuHeight / this.menu.rowGap, 1);
      this.menu.setFocused(true);
      // On an empty list the selection is left as ListMenu sets it.
      if(this.menu.getItemCount() > 0) {
         this.menu.selected = 0;
      }

   }

  /**
   * Draws the bottom text band for the current step plus the soft keys; the list and the message
   * box are not drawn here.
   */
  public final void paint(Graphics graphics) {
      String text = " ";
      if(state == 0) {
         if(DataInit.tipLines != null) {
            text = DataInit.tipLines[0];
         }
      } else if(state == 1) {
         this.price = this.getPrice(this.category);
         text = "\u4ef7\u683c\uff1a" + this.price + "\uff0c\u62e5\u6709\u91d1\u94b1\uff1a" + GameData.money;
      } else if(state == 2) {
         text = "\u62e5\u6709\u91d1\u94b1\uff1a" + GameData.money;
      } else if(state == 3 && DataInit.tipLines != null) {
         text = DataInit.tipLines[1];
      }

      // Steps 2 and 3 draw one text row on a tiled background; steps 0 and 1 draw two rows of
      // scrolling text with no background.
      if(state != 0 && state != 1) {
         short width = (short)(GameCanvas.instance.getWidth() - 6);
         byte height = (byte)WidgetUtil.rowHeight;
         short top = (short)(GameCanvas.instance.getHeight() - height - 3);
         UiPainter.drawTiledBackground(graphics, 3, top, width, height, (byte)1);
         WidgetUtil.drawScrollingText(graphics, text, 19, top, width - 32, height, 10, 1);
      } else {
         short width = (short)(GameCanvas.instance.getWidth() - 6);
         short height = (short)(WidgetUtil.rowHeight << 1);
         short top = (short)(GameCanvas.instance.getHeight() - height - 3);
         WidgetUtil.drawScrollingText(graphics, text, 1973790, 19, top, width - 32, height, 10, 1, false);
      }

      // The left key is hidden on the result screen, where only the right key acts.
      if(state != 3) {
         GameCanvas.drawLeftSoftKey(graphics);
      }

      GameCanvas.drawRightSoftKey(graphics);
   }

  /**
   * Key 8 and the left soft key confirm, the right soft key goes back, and keys 1 and 6 move up
   * and down in lists or scroll the message box.
   */
  public final void handleKey(int key) {
      if(state == 0) {
         if(key == 8 || key == KeyCodes.leftSoftKey) {
            // The chosen row becomes the category used by every later step.
            this.category = (byte)this.menu.selected;
            // Row 0 skips the item list and goes straight to confirmation, priced from
            // itemPrices[0]; index -1 is passed because that confirmation names no item.
            if(this.menu.selected == 0) {
               state = 2;
               this.price = this.getPrice(0);
               this.messageBox = this.buildConfirm(this.category, -1, this.menuWidth - 10);
               this.scrollIndex = 0;
               // ShopScreen is given the shop text before a draw can run from step 2.
               ShopScreen.loadConfig(DataInit.easyShopText);
            } else {
               state = 1;
               this.buildMenu(state);
            }

            return;
         }

         // Leaving restores the saved sub-state, drops the instance and releases the shop text,
         // tips and ShopScreen lists so a later open starts fresh.
         if(key == KeyCodes.rightSoftKey) {
            GameScene.subState = this.savedState;
            instance = null;
            DataInit.easyShopText = null;
            DataInit.tipLines = null;
            ShopScreen.resultKinds = null;
            ShopScreen.resultIndexes = null;
            ShopScreen.moneyList = null;
            ShopScreen.itemList = null;
            ShopScreen.equipList = null;
            ShopScreen.stuffList = null;
            // The cache is cleared for every model except the one compared here.
            if(!GameConfig.model.equals("N7610")) {
               ResourceCache.clearAll();
            }

            Cleaner.clean();
            // With moreSleep set, a 200 ms pause follows.
            if(GameConfig.moreSleep) {
               GameCanvas.sleep(200, true);
            }

            return;
         }

         if(key == 1) {
            this.menu.moveUp(true);
            return;
         }

         if(key == 6) {
            this.menu.moveDown(true);
            return;
         }
      } else if(state == 1) {
         // The confirmation uses this.price from the last paint of the list, and the full menu
         // width rather than the narrower width used for category 0.
         if(key == 8 || key == KeyCodes.leftSoftKey) {
            state = 2;
            this.messageBox = this.buildConfirm(this.category, this.menu.selected, this.menuWidth);
            this.scrollIndex = 0;
            return;
         }

         if(key == KeyCodes.rightSoftKey) {
            // Rebuilding the category menu puts the cursor back on row 0.
            state = 0;
            this.buildMenu(state);
            return;
         }

         if(key == 1) {
            this.menu.moveUp(true);
            return;
         }

         if(key == 6) {
            this.menu.moveDown(true);
            return;
         }
      } else if(state == 2) {
         if(key == 8 || key == KeyCodes.leftSoftKey) {
            // Money is taken only after every check for the branch passes, and a category outside
            // 0–9 falls through the default case to step 3 with an empty result text.
            StringBuffer buffer = new StringBuffer();
            RichText result;
            // leaving this block early keeps the current message box and state
            purchase: {
               switch(this.category) {
               case 0:
                  // The draw returns text describing the prize, which becomes the result message.
                  if(GameData.money >= this.price) {
                     GameData.money -= this.price;
                     buffer.append(ShopScreen.drawLottery(false));
                     break;
                  }
                  GameCanvas.showDialog(GameCanvas.noMoneyTip, 1, 4);
                  result = this.messageBox;
                  break purchase;
               case 1:
                  if(GameData.money >= this.price) {
                     short id = ResourceUtil.parseShort(this.itemNames[this.menu.selected]);
                     // Each unit takes its own equipment slot; with 48 slots used, count 3 and a
                     // limit of 50, 51 > 50 refuses the sale.
                     if(GameData.totalBagSlots() + this.count > GameData.equipBoxSum) {
                        GameCanvas.instance.showTip("装备格不够");
                        result = this.messageBox;
                        break purchase;
                     }

                     GameData.money -= this.price;

                     // Adds count separate pieces of equipment, one call each.
                     for(int i = 0; i < this.count; ++i) {
                        Equipment.addEquipment(id, -1);
                     }

                     String imageName = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][0];
                     String iconX = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][1];
                     String iconY = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][2];
                     int frame = Equipment.iconIndex[id - 1][1] - 1;
                     // Same markup that iconMarkup builds for kind 1.
                     String iconTag = "<img1>" + imageName + "-" + iconX + "-" + iconY + "-" + frame + "</>";
                     buffer.append("您获得了");
                     buffer.append(iconTag + Equipment.equipNames[id - 1]);
                     buffer.append(this.count + "件");
                     break;
                  }
                  GameCanvas.showDialog(GameCanvas.noMoneyTip, 1, 4);
                  result = this.messageBox;
                  break purchase;
               case 2:
               case 3:
               case 4:
               case 5:
                  if(GameData.money >= this.price) {
                     short id = ResourceUtil.parseShort(this.itemNames[this.menu.selected]);
                     // Stack limit: holding 95 with count 10 and a cap of 99 gives 105 > 99, so
                     // the sale is refused.
                     if(GameData.countItem(id) + this.count > GameData.itemCap) {
                        GameCanvas.instance.showTip("\u53e0\u52a0\u5df2\u8d85" + GameData.itemCap);
                        result = this.messageBox;
                        break purchase;
                     }

                     // A new slot is only needed when the item is not already held, so a held item
                     // can still stack when all item slots are used.
                     if(GameData.itemKindCount() >= GameData.itemBoxSum && GameData.countItem(id) <= 0) {
                        GameCanvas.instance.showTip("道具格不够");
                        result = this.messageBox;
                        break purchase;
                     }

                     GameData.money -= this.price;
                     GameData.addItem(id, this.count);
                     String imageName = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][0];
                     String iconX = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][1];
                     String iconY = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][2];
                     int frame = GameData.itemIconIndex[id - 1][1] - 1;
                     String iconTag = "<img1>" + imageName + "-" + iconX + "-" + iconY + "-" + frame + "</>";
                     buffer.append("您获得了");
                     buffer.append(iconTag + GameData.itemNames[id - 1]);
                     buffer.append(this.count + "个");
                     break;
                  }
                  GameCanvas.showDialog(GameCanvas.noMoneyTip, 1, 4);
                  result = this.messageBox;
                  break purchase;
               case 6:
               case 7:
               case 8:
               case 9:
                  if(GameData.money >= this.price) {
                     short id = ResourceUtil.parseShort(this.itemNames[this.menu.selected]);
                     // Same stack check as for items, against the material cap.
                     if(GameData.countStuff(id) + this.count > GameData.stuffCap) {
                        GameCanvas.instance.showTip("\u53e0\u52a0\u5df2\u8d85" + GameData.stuffCap);
                        result = this.messageBox;
                        break purchase;
                     }

                     // As with items, a new kind needs a free material slot while an already held
                     // material does not.
                     if(GameData.stuffKindCount() >= GameData.stuffBoxSum && GameData.countStuff(id) <= 0) {
                        GameCanvas.instance.showTip("材料格不够");
                        result = this.messageBox;
                        break purchase;
                     }

                     GameData.money -= this.price;
                     GameData.addStuff(id, this.count);
                     String imageName = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][0];
                     String iconX = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][1];
                     String iconY = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][2];
                     int frame = GameData.stuffIconIndex[id - 1][1] - 1;
                     String iconTag = "<img1>" + imageName + "-" + iconX + "-" + iconY + "-" + frame + "</>";
                     buffer.append("您获得了");
                     buffer.append(iconTag + GameData.stuffNames[id - 1]);
                     buffer.append(this.count + "个");
                     break;
                  }
                  GameCanvas.showDialog(GameCanvas.noMoneyTip, 1, 4);
                  result = this.messageBox;
                  break purchase;
               default:
                  break;
               }

               // Reached on success or for a category outside 0–9, which leaves the buffer empty.
               state = 3;
               this.scrollIndex = 0;
               result = new RichText(buffer.toString(), this.menuWidth, 1973790);
            }

            // On refusal this reassigns the current box, so the confirmation stays on screen.
            this.messageBox = result;
            return;
         } else {
            if(key == KeyCodes.rightSoftKey) {
               // Back from confirmation: category 0 came from the category menu, others from the
               // item list, which buildMenu rebuilds with the cursor on row 0 and the unit count
               // reread.
               if(this.category == 0) {
                  state = 0;
               } else {
                  state = 1;
               }

               this.buildMenu(state);
               return;
            }

            // Scrolling needs a box with at least one line.
            if((key == 1 || key == 6) && this.messageBox != null && this.messageBox.getLineCount() > 0) {
               if(key != 1) {
                  short lineCount = (short)this.messageBox.getLineCount();
                  if(lineCount - (this.scrollIndex + 1) > this.visibleRows - 1 && this.scrollIndex + 1 < lineCount) {
                     ++this.scrollIndex;
                  }

                  return;
               }

               // Up stops at the first line.
               if(this.scrollIndex > 0) {
                  --this.scrollIndex;
               }
            }
         }
      } else if(state == 3 && key != 8 && key != KeyCodes.leftSoftKey && key == KeyCodes.rightSoftKey) {
         if(this.category == 0) {
            state = 0;
            this.buildMenu(state);
            return;
         }

         state = 1;
      }

   }

   /**
    * Total for the selected row at the current unit count; the menu must hold the row being
    * priced.
    */
   private int getPrice(int shopCategory) {
      short id;
      int total;
      switch(shopCategory) {
      case 0:
         // Category 0 uses the configured menu price directly, with no unit count.
         total = this.itemPrices[this.menu.selected];
         break;
      case 1:
         id = ResourceUtil.parseShort(this.itemNames[this.menu.selected]);
         // Equipment costs 150% of its buy price times the count, with integer division: a price
         // of 33 gives 4950 / 100 = 49, and count 2 gives 98; the product is narrowed to short.
         total = (short)(Equipment.equipBuyPrices[id - 1] * 150 / 100 * this.count);
         break;
      case 2:
      case 3:
      case 4:
      case 5:
         id = ResourceUtil.parseShort(this.itemNames[this.menu.selected]);
         // Items and materials cost their buy price times the count, with no markup.
         total = GameData.itemBuyPrices[id - 1] * this.count;
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         id = ResourceUtil.parseShort(this.itemNames[this.menu.selected]);
         total = GameData.stuffBuyPrices[id - 1] * this.count;
         break;
      default:
         // Categories outside 0–9 cost nothing.
         total = 0;
      }

      return total;
   }

   /**
    * Builds the confirmation box at the given width from this.price and this.count, so both must
    * be set first; '|' separates the parts of the text, and index picks the id in itemNames except
    * for category 0, which does not read it.
    */
   private RichText buildConfirm(int shopCategory, int index, int width) {
      StringBuffer buffer = new StringBuffer();
      short id;
      switch(shopCategory) {
      case 0:
         // Category 0 shows fixed text followed by the price question.
         buffer.append("2010\u65b0\u5e74\u65b0\u6c14\u8c61\uff0c\u652f\u6301\u6b63\u7248\u5c31\u9001\u60a8\u65b0\u5e74\u5927\u7ea2\u5305\uff0c\u6253\u5f00\u7ea2\u5305\u7edd\u5bf9\u53ef\u4ee5\u83b7\u5f97\u5956\u54c1\uff0c\u6709\u51e0\u7387\u83b7\u5f97\u53f2\u8bd7\u7ea7\u88c5\u5907\u548c\u7edd\u4e16\u6b66\u529f\uff0c\u5f97\"\u725b\u903c\"\u7ea2\u5305\u8ba9\u4f60\u4e00\u5e74\u90fd\"\u725b\u6c14\u51b2\u5929\"^_^");
         buffer.append("|" + "\u9700\u82b1\u8d39" + this.price + "\u91d1\u94b1\uff0c\u662f\u5426\u8d2d\u4e70\uff1f");
         break;
      case 1:
         // Item text is icon markup and name, then details, then the count and price question,
         // joined by '|'.
         id = ResourceUtil.parseShort(this.itemNames[index]);
         String equipIcon = iconMarkup(1, id);
         buffer.append(equipIcon + Equipment.equipNames[id - 1] + "|" + Equipment.equipDetails[id - 1]);
         buffer.append("|" + "\u8d2d\u4e70" + this.count + "\u4ef6" + "\u9700\u82b1\u8d39" + this.price + "\u91d1\u94b1\uff0c\u662f\u5426\u8d2d\u4e70\uff1f");
         break;
      case 2:
      case 3:
      case 4:
      case 5:
         id = ResourceUtil.parseShort(this.itemNames[index]);
         String itemIcon = iconMarkup(0, id);
         buffer.append(itemIcon + GameData.itemNames[id - 1] + "|" + GameData.itemDetails[id - 1]);
         buffer.append("|" + "\u8d2d\u4e70" + this.count + "\u4e2a" + "\u9700\u82b1\u8d39" + this.price + "\u91d1\u94b1\uff0c\u662f\u5426\u8d2d\u4e70\uff1f");
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         id = ResourceUtil.parseShort(this.itemNames[index]);
         String stuffIcon = iconMarkup(2, id);
         buffer.append(stuffIcon + GameData.stuffNames[id - 1] + "|" + GameData.stuffDetails[id - 1]);
         buffer.append("|" + "\u8d2d\u4e70" + this.count + "\u4e2a" + "\u9700\u82b1\u8d39" + this.price + "\u91d1\u94b1\uff0c\u662f\u5426\u8d2d\u4e70\uff1f");
         break;
      default:
         // An unknown category shows the literal text "null".
         buffer.append("null");
      }

      RichText text = new RichText(buffer.toString(), width, 1973790);
      return text;
   }

   // Builds the "<img1>image-x-y-frame</>" icon markup for an item (0), equipment (1) or material (2).
   public static String iconMarkup(int kind, int itemId) {
      // Stays null for any kind other than 0, 1 or 2; itemId is narrowed to short and read as a
      // 1-based id, with the icon index giving a 1-based icon row and frame as in buildMenu.
      String iconTag = null;
      if(kind == 0) {
         short id = (short)itemId;
         String imageName = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][0];
         String iconX = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][1];
         String iconY = GameData.itemIconPaths[GameData.itemIconIndex[id - 1][0] - 1][2];
         int frame = GameData.itemIconIndex[id - 1][1] - 1;
         iconTag = "<img1>" + imageName + "-" + iconX + "-" + iconY + "-" + frame + "</>";
      } else if(kind == 1) {
         short id = (short)itemId;
         String imageName = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][0];
         String iconX = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][1];
         String iconY = Equipment.iconInfo[Equipment.iconIndex[id - 1][0] - 1][2];
         int frame = Equipment.iconIndex[id - 1][1] - 1;
         iconTag = "<img1>" + imageName + "-" + iconX + "-" + iconY + "-" + frame + "</>";
      } else if(kind == 2) {
         short id = (short)itemId;
         String imageName = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][0];
         String iconX = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][1];
         String iconY = GameData.stuffIconPaths[GameData.stuffIconIndex[id - 1][0] - 1][2];
         int frame = GameData.stuffIconIndex[id - 1][1] - 1;
         iconTag = "<img1>" + imageName + "-" + iconX + "-" + iconY + "-" + frame + "</>";
      }

      return iconTag;
   }
}
