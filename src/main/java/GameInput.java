/*
 * Turns key presses and screen touches made while exploring the map (GameScene.state 2) into game
 * actions: opening treasure boxes, starting a role's script, opening or closing doors, opening the
 * system bar, shop, panels and flight. handlePointer does no gameplay work of its own. It maps a
 * touch to the soft-key corners, the popup soft areas or one of five quick-bar sections, then
 * hands the matching key to handleKey or to the canvas keyPressed. All state lives in static
 * fields of GameScene, GameCanvas and GameData, so the order of checks in handleKey decides which
 * action wins. drawParticles keeps its own static arrays: the first call builds them, later calls
 * move and draw them, and resetParticles drops them so the next call rebuilds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and the class keeps no per-instance state, so all callers share the
 * particle arrays and selectedRole.
 */
public final class GameInput {
    /**
     * Set to the hovered role when FIRE is pressed on it, before the party-member check. It is
     * cleared only after a script actually starts, so in every other case it still holds the last
     * role picked.
     */
    static Mover selectedRole;
    /**
     * Null means the particle effect is not built yet; drawParticles then builds 20 sprites
     * instead of drawing.
     */
    private static AnimatedSprite[] particles;
    /**
     * Bound for each particle's horizontal step per frame; each step is drawn by randomRange
     * between the negative and positive of this value.
     */
    private static byte driftRange = 2;
    /**
     * Upper bound for each particle's downward step per frame; the lower bound passed to
     * randomRange is 1.
     */
    private static byte fallSpeedMax = 3;
    /**
     * Parallel to particles: entry k is the x change applied to particle k on each drawn frame.
     */
    private static byte[] driftX;
    /**
     * Parallel to particles: entry k is the y change applied to particle k on each drawn frame.
     */
    private static byte[] fallSpeed;
    /**
     * When true, a particle that leaves the view is respawned just above it. When false it is
     * marked inactive, and once every entry is inactive the scene's showParticles is switched off.
     * The first build of the arrays sets it to true.
     */
    static boolean recycleParticles;
    /**
     * Only consulted when recycling is off, to tell when every particle has left the view;
     * resetParticles does not clear it, and the next build replaces it.
     */
    private static boolean[] particleActive;
    /**
     * Animation loaded for every particle; its images are read from the file's parent directory
     * plus "pics/".
     */
    static String particleAnimPath = "/movie/piaohua.av";

    /**
     * Acts only in scene state 2. An open dialog takes every key first. subState 0 is free
     * movement, where FIRE interacts and the soft and number keys open features; subState 1 is the
     * popup system bar. Other substates ignore keys here.
     */
    public static void handleKey(int key) {
        if (GameScene.state == 2) {
            // The dialog consumes the key and nothing else in this method runs, so a confirmation
            // cannot also trigger a map action.
            if (GameCanvas.instance.scene.dialogActive
                    && GameCanvas.instance.scene.dialogBox != null) {
                GameCanvas.instance.scene.dialogBox.handleKey(key);
                return;
            }
            // Free movement on the map.
            if (GameScene.subState == 0) {
                // While a scene script runs or the scene is fading in, all keys are dropped.
                if (GameScene.sceneScript.running || GameCanvas.instance.scene.fadingIn) {
                    return;
                }
                // While the quick bar is locked, only NUM3 is honoured (to unlock it), in the else
                // branch below.
                if (!GameConfig.quickBarLocked) {
                    if (key == Canvas.FIRE) {
                        // A pending script takes priority: FIRE starts it instead of touching
                        // whatever the player faces.
                        if (!GameScene.sceneScript.hasPending) {
                            // The checks run in a fixed order, and only the first match acts:
                            // treasure box, then hovered role, then blocker, then door trigger.
                            if (GameCanvas.instance.scene.hasHitTreasureBox) {
                                ImageSprite box =
                                        GameCanvas.instance.scene.hitTreasureBox;
                                boolean accessible = false;
                                // boxType 0 always opens. boxType 1 opens only after training is
                                // unlocked; otherwise shop page 10 opens and the box is left
                                // alone. Any other type stays inaccessible and shows the locked
                                // message.
                                if (box.boxType == 0) {
                                    accessible = true;
                                } else if (box.boxType == 1) {
                                    if (!ShopScreen.trainingUnlocked) {
                                        ShopScreen.open(10);
                                        return;
                                    }
                                    accessible = true;
                                }
                                if (accessible) {
                                    // Frame 1 shows the box as opened. Its id goes into
                                    // unlockedIds, and containsShort keeps the id from being added
                                    // twice.
                                    box.setFrame(1);
                                    if (!ResourceUtil.containsShort(GameData.unlockedIds,
                                                                       box.id)) {
                                        GameData.unlockedIds =
                                                ResourceUtil.appendShort(GameData.unlockedIds,
                                                                         box.id);
                                    }
                                    // One text line per reward is collected here, then joined into
                                    // a single dialog string.
                                    Vector prizes = new Vector();
                                    // Money is moved into the player's total and zeroed on the
                                    // box, so opening the same box again adds nothing.
                                    if (box.money > 0) {
                                        prizes.addElement("获得银两" +
                                                          box.money);
                                        GameData.money +=
                                                box.money;
                                        box.money = 0;
                                    }
                                    // The name tables are loaded only when the box holds that
                                    // reward kind, because the loops below index them by id.
                                    if (box.items !=
                                        null) {
                                        DataInit.loadItems();
                                    }
                                    if (box.equipment !=
                                        null) {
                                        Equipment.loadData();
                                    }
                                    if (box.stuff !=
                                        null) {
                                        DataInit.loadStuff();
                                    }
                                    // The same index is reused by all three reward loops and reset
                                    // to 0 at the start of each.
                                    int idx;
                                    for (idx = 0;
                                         box.items != null &&
                                         idx < box.items.length;
                                         ++idx) {
                                        // Each items row is {id, count}, and the name table is
                                        // indexed by id minus one. Example: row {3, 2} reads
                                        // itemNames[2], appends the count 2 to the line, and calls
                                        // addItem(3, 2).
                                        prizes.addElement("获得" +
                                                          GameData.itemNames[box.items[idx][0] - 1] +
                                                          box.items[idx][1] +
                                                          "个");
                                        GameData.addItem(box.items[idx][0],
                                                         box.items[idx][1]);
                                    }
                                    // Emptied after granting so the items are given once only.
                                    box.items = null;
                                    for (idx = 0;
                                         box.equipment != null &&
                                         idx < box.equipment.length;
                                         ++idx) {
                                        // Each equipment row is {id, count, attribute}. One line
                                        // is added per row, but addEquipment is called count
                                        // times, once per piece. Example: {4, 2, 1} adds two
                                        // pieces of equipment 4, each with attributeOf(1).
                                        prizes.addElement("获得" +
                                                          Equipment.equipNames[box.equipment[idx][0] - 1] +
                                                          box.equipment[idx][1] +
                                                          "件");
                                        for (int step = 0;
                                             step < box.equipment[idx][1];
                                             ++step) {
                                            Equipment.addEquipment(box.equipment[idx][0],
                                                          Equipment.attributeOf(box.equipment[idx][2]));
                                        }
                                    }
                                    // Emptied after granting so the equipment is given once only.
                                    box.equipment = null;
                                    // Stuff rows follow the items layout, {id, count}, and use
                                    // stuffNames indexed by id minus one.
                                    for (idx = 0;
                                         box.stuff != null &&
                                         idx < box.stuff.length;
                                         ++idx) {
                                        prizes.addElement("获得" +
                                                          GameData.stuffNames[box.stuff[idx][0] - 1] +
                                                          box.stuff[idx][1] +
                                                          "个");
                                        GameData.addStuff(box.stuff[idx][0],
                                                          box.stuff[idx][1]);
                                    }
                                    // Emptied after granting so the stuff is given once only.
                                    box.stuff = null;
                                    // A box with no money, items, equipment or stuff still shows
                                    // one fixed line.
                                    if (prizes.size() <= 0) {
                                        prizes.addElement("空箱子");
                                    }
                                    // The lines are joined with "|" and no trailing separator.
                                    // Example: two lines A and B become "A|B".
                                    String[] items = new String[prizes.size()];
                                    prizes.copyInto(items);
                                    StringBuffer buf =
                                            new StringBuffer();
                                    for (int k = 0;
                                         k < items.length;
                                         ++k) {
                                        buf.append(items[k]);
                                        if (k < items.length - 1) {
                                            buf.append("|");
                                        }
                                    }
                                    // The whole reward list is shown in one dialog, and the method
                                    // returns so no other FIRE action runs.
                                    GameCanvas.showDialog(buf.toString(),
                                                          0,
                                                          4);
                                    return;
                                }
                                // The locked-box path builds its text the same way; with one
                                // message the join yields that message alone.
                                String[] msgs = {
                                                        "锁住了"
                                                };
                                StringBuffer buf =
                                        new StringBuffer();
                                for (int idx = 0;
                                     idx < msgs.length;
                                     ++idx) {
                                    buf.append(msgs[idx]);
                                    if (idx < msgs.length - 1) {
                                        buf.append("|");
                                    }
                                }
                                GameCanvas.showMessage(buf.toString(),
                                                       0);
                                return;
                            } else if (GameCanvas.instance.scene.hasHoverRole) {
                                // The hovered role becomes the talk target.
                                selectedRole =
                                        GameCanvas.instance.scene.hoverRole;
                                boolean occupied = false;
                                // Scans every party member. If the hovered role is one of them,
                                // nothing happens and no script runs.
                                for (int idx = 0;
                                     GameData.members !=
                                             null &&
                                     idx <
                                     GameData.members.length;
                                     ++idx) {
                                    if (selectedRole ==
                                        GameData.members[idx]) {
                                        occupied = true;
                                    }
                                }
                                if (occupied) {
                                    return;
                                }
                                // The role is suspended before the id check, so a role with id 0
                                // or less is stopped but gets no script.
                                selectedRole.suspended = true;
                                if (selectedRole.id <=
                                    0) {
                                    return;
                                }
                                // The scene's script file is found by scene id. Example: scene 12
                                // reads "/bin/s12c.txt". If it cannot be read, nothing starts and
                                // control falls through to the final return.
                                String scripts =
                                        ResourceUtil.readText("/bin/s" +
                                                              GameCanvas.instance.scene.sceneId +
                                                              "c.txt");
                                if (scripts !=
                                    null) {
                                    // The role's block runs from "role<id>:" to "role<id>End", and
                                    // its "amount" value is the number of groups inside.
                                    String section =
                                            ResourceUtil.extractSection(scripts,
                                                                        "role" +
                                                                        selectedRole.id +
                                                                        ":",
                                                                        "role" +
                                                                        selectedRole.id +
                                                                        "End");
                                    byte amount =
                                            ResourceUtil.getByteValue(section,
                                                                      "amount");
                                    String[][] defaultLines =
                                            null;
                                    // the first group without a phase (or with phase 0) is the fallback script
                                    for (byte idx = 0;
                                         idx < amount;
                                         ++idx) {
                                        // Groups are numbered from 1, so loop index 0 reads the
                                        // "group1:" to "group1End" section.
                                        String inner =
                                                ResourceUtil.extractSection(section,
                                                                            "group" +
                                                                            (idx + 1) +
                                                                            ":",
                                                                            "group" +
                                                                            (idx + 1) +
                                                                            "End");
                                        // A group's phase list names the game states it applies
                                        // to.
                                        byte[] requiredStates =
                                                ResourceUtil.getBytesValue(inner,
                                                                           "phase");
                                        // A missing phase list, or a list holding only 0, marks
                                        // the default group; only the first such group is kept.
                                        if (requiredStates ==
                                            null ||
                                            requiredStates.length ==
                                            1 &&
                                            requiredStates[0] ==
                                            0) {
                                            defaultLines =
                                                    ResourceUtil.readStringMatrix(inner,
                                                                                  "script:",
                                                                                  "scriptEnd",
                                                                                  null);
                                            break;
                                        }
                                    }
                                    // This second pass takes the first group whose phase list
                                    // contains the current GameData.state, and that group wins
                                    // over the default. Example: group 1 has no phase and group 2
                                    // has phase 2,3. In state 3, group 2 runs; in state 5, group 1
                                    // runs.
                                    int matched = 0;
                                    String[][] lines =
                                            null;
                                    for (byte idx = 0;
                                         idx < amount;
                                         ++idx) {
                                        String inner =
                                                ResourceUtil.extractSection(section,
                                                                            "group" +
                                                                            (idx + 1) +
                                                                            ":",
                                                                            "group" +
                                                                            (idx + 1) +
                                                                            "End");
                                        byte[] requiredStates =
                                                ResourceUtil.getBytesValue(inner,
                                                                           "phase");
                                        if (ResourceUtil.containsByte(requiredStates,
                                                                      GameData.state)) {
                                            lines =
                                                    ResourceUtil.readStringMatrix(inner,
                                                                                  "script:",
                                                                                  "scriptEnd",
                                                                                  null);
                                            matched = 1;
                                            break;
                                        }
                                    }
                                    // Falls back to the default group only when no phase matched.
                                    if (matched ==
                                        0 &&
                                        defaultLines !=
                                        null) {
                                        lines =
                                                defaultLines;
                                        matched = 1;
                                    }
                                    // A script starts only when lines were read. The ItemData
                                    // carries both the lines and the role so the script knows who
                                    // is speaking; selectedRole is cleared only here.
                                    if (matched !=
                                                0 &&
                                        lines !=
                                        null) {
                                        ItemData info =
                                                new ItemData();
                                        info.script =
                                                lines;
                                        info.npc = selectedRole;
                                        GameScene.sceneScript.start(info);
                                        selectedRole = null;
                                    }
                                    return;
                                }
                            } else {
                                // A blocker only shows its single fixed message and returns.
                                if (GameCanvas.instance.scene.hasHitBlocker) {
                                    String[] warnings =
                                            {
                                                    "此路暂不通行，请绕道"
                                            };
                                    StringBuffer buf =
                                            new StringBuffer();
                                    for (int k = 0;
                                         k <
                                                 warnings.length;
                                         ++k) {
                                        buf.append(warnings[k]);
                                        if (k <
                                            warnings.length - 1) {
                                            buf.append("|");
                                        }
                                    }
                                    GameCanvas.showMessage(buf.toString(),
                                                           0);
                                    return;
                                } else if (GameCanvas.instance.scene.hasHitTrigger) {
                                    // The trigger works as a toggle keyed on whether its id is in
                                    // clearedIds. If absent, the door opens: mode becomes
                                    // phaseCode and the id is recorded. If present, it closes:
                                    // mode 0 and the id is removed.
                                    FrameSprite hitTrigger =
                                            GameCanvas.instance.scene.hitTrigger;
                                    if (!ResourceUtil.containsShort(GameData.clearedIds,
                                                                       hitTrigger.id)) {
                                        hitTrigger.mode =
                                                FrameSprite.phaseCode;
                                        if (!ResourceUtil.containsShort(GameData.clearedIds,
                                                                           hitTrigger.id)) {
                                            GameData.clearedIds =
                                                    ResourceUtil.appendShort(GameData.clearedIds,
                                                                             hitTrigger.id);
                                        }
                                        // Every map sprite of kind 5 whose id is 0 is switched
                                        // along with the trigger and recorded in visitedIds under
                                        // that id. The cast relies on kind 5 sprites being
                                        // EmptySprite.
                                        for (int idx = 0;
                                             idx <
                                                     GameCanvas.instance.scene.tileMap.sprites.length;
                                             ++idx) {
                                            if (GameCanvas.instance.scene.tileMap.sprites[idx] !=
                                                null &&
                                                GameCanvas.instance.scene.tileMap.sprites[idx].kind ==
                                                5) {
                                                if (((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).id ==
                                                    0) {
                                                    ((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).mode =
                                                            EmptySprite.phaseCode;
                                                    if (!ResourceUtil.containsShort(GameData.visitedIds,
                                                                                       ((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).id)) {
                                                        GameData.visitedIds =
                                                                ResourceUtil.appendShort(GameData.visitedIds,
                                                                                         ((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).id);
                                                    }
                                                }
                                            }
                                        }
                                        // The trigger reference and flag are cleared after use, so
                                        // this press does not also act on it again.
                                        GameCanvas.instance.scene.hitTrigger =
                                                null;
                                        GameCanvas.instance.scene.hasHitTrigger =
                                                false;
                                        String[] detail =
                                                {
                                                        "门被打开"
                                                };
                                        StringBuffer buf =
                                                new StringBuffer();
                                        for (int k = 0;
                                             k < detail.length;
                                             ++k) {
                                            buf.append(detail[k]);
                                            if (k <
                                                detail.length - 1) {
                                                buf.append("|");
                                            }
                                        }
                                        // Shows the single door-opened message.
                                        GameCanvas.showMessage(buf.toString(),
                                                               0);
                                    } else {
                                        // Closing path: the reverse of the opening path, resetting
                                        // modes to 0 and removing the ids.
                                        hitTrigger.mode = 0;
                                        if (ResourceUtil.containsShort(GameData.clearedIds,
                                                                          hitTrigger.id)) {
                                            GameData.clearedIds =
                                                    ResourceUtil.removeShort(GameData.clearedIds,
                                                                             hitTrigger.id);
                                        }
                                        // The same kind 5, id 0 sprites as on opening are reset to
                                        // mode 0, and their id is removed from visitedIds.
                                        for (int idx = 0;
                                             idx <
                                                     GameCanvas.instance.scene.tileMap.sprites.length;
                                             ++idx) {
                                            if (GameCanvas.instance.scene.tileMap.sprites[idx] !=
                                                null &&
                                                GameCanvas.instance.scene.tileMap.sprites[idx].kind ==
                                                5) {
                                                if (((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).id ==
                                                    0) {
                                                    ((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).mode =
                                                            0;
                                                    if (ResourceUtil.containsShort(GameData.visitedIds,
                                                                                      ((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).id)) {
                                                        GameData.visitedIds =
                                                                ResourceUtil.removeShort(GameData.visitedIds,
                                                                                         ((EmptySprite)GameCanvas.instance.scene.tileMap.sprites[idx]).id);
                                                    }
                                                }
                                            }
                                        }
                                        // Cleared after closing for the same reason as after
                                        // opening.
                                        GameCanvas.instance.scene.hitTrigger =
                                                null;
                                        GameCanvas.instance.scene.hasHitTrigger =
                                                false;
                                        String[] msgs =
                                                {
                                                        "门被关上"
                                                };
                                        StringBuffer buf =
                                                new StringBuffer();
                                        for (int idx = 0;
                                             idx <
                                                     msgs.length;
                                             ++idx) {
                                            buf.append(msgs[idx]);
                                            if (idx <
                                                msgs.length - 1) {
                                                buf.append("|");
                                            }
                                        }
                                        // Shows the single door-closed message.
                                        GameCanvas.showMessage(buf.toString(),
                                                               0);
                                    }
                                }
                            }
                            // Every FIRE press that reaches here ends the method, whether or not
                            // anything was hit.
                            return;
                        } else {
                            // Starts the script queued as pendingTarget in place of any map
                            // interaction.
                            GameScene.sceneScript.start(GameScene.sceneScript.pendingTarget);
                        }
                    } else if (key == KeyCodes.leftSoftKey) {
                        // Scene 51 ignores both soft keys.
                        if (GameCanvas.instance.scene.sceneId != 51) {
                            // Pauses the scene and switches to subState 1, where LEFT and RIGHT
                            // pick among the bar's entries.
                            GameCanvas.instance.scene.onPause();
                            GameScene.subState = 1;
                            GameScene.popupAnim = new AnimatedSprite();
                            String path = "av/menuAni/sysBar.av";
                            // The bar's images come from the animation file's parent directory
                            // plus "pics/".
                            GameScene.popupAnim.loadWithFlags(path,
                                                              WidgetUtil.parentDirectory(path) +
                                                              "pics/", 0);
                            // On touch screens the bar sits 16 pixels higher, above the bottom
                            // edge.
                            int vOffset = 0;
                            if (GameConfig.useTouchScreen) {
                                vOffset =
                                        16;
                            }
                            // Horizontally the bar is centred minus 10 pixels. Example: a 240-wide
                            // canvas places it at x 110.
                            GameScene.popupAnim.setPosition(GameCanvas.instance.getWidth() /
                                                            2 -
                                                            10,
                                                            GameCanvas.instance.screenHeight -
                                                            vOffset);
                            // The highlighted entry starts at the animation's current index;
                            // subState 1 ignores keys while that index is 0.
                            GameScene.popupState =
                                    (byte)GameScene.popupAnim.getAnimIndex();
                            return;
                        }
                    } else if (key == KeyCodes.rightSoftKey) {
                        if (GameCanvas.instance.scene.sceneId != 51) {
                            // Pauses the scene and shows a three-entry choice menu in subState 6,
                            // with hint text loaded from choose.txt.
                            GameCanvas.instance.scene.onPause();
                            GameCanvas.instance.scene.menuItems =
                                    new String[]
                                    {
                                            "超值服务", "随身商店",
                                            "领取礼品"
                                    };
                            GameScene.subState = 6;
                            DataInit.hintLines =
                                    DataInit.loadNote("choose.txt");
                            return;
                        }
                    } else {
                        // Number keys are shortcuts that match the quick-bar sections
                        // handlePointer maps touches to.
                        if (key == Canvas.KEY_NUM0) {
                            // NUM0 opens the shop without the compound option.
                            openShop(false);
                            return;
                        } else if (key == Canvas.KEY_NUM1) {
                            // In specialMode, NUM1 resumes the scene instead of opening panel
                            // entry 5, which openPanel maps to screen 4.
                            if (!GameConfig.specialMode) {
                                openPanel(5, false);
                            } else {
                                GameCanvas.instance.scene.onResume();
                            }
                            return;
                        } else if (key == Canvas.KEY_NUM3) {
                            // In specialMode, NUM3 starts a random battle instead of locking the
                            // quick bar.
                            if (!GameConfig.specialMode) {
                                setLocked(true);
                            } else {
                                GameCanvas.instance.scene.startRandomBattle();
                            }
                            return;
                        } else if (key == Canvas.KEY_NUM7) {
                            // Flight is allowed by specialMode or by either flag. leaderActive
                            // takes priority and selects the second flight form; otherwise the
                            // first form is toggled. If neither flag is set outside specialMode, a
                            // help dialog is shown.
                            if (GameConfig.specialMode ||
                                    GameData.musicOn ||
                                    GameData.leaderActive) {
                                if (GameData.leaderActive) {
                                    toggleSecondFlight(false);
                                } else {
                                    toggleFlight(false);
                                }
                            } else {
                                String msg =
                                        "您还不能飞行,请先按右软键进入[超级体验]，然后选择[超级服务]到服务面板开启飞行功能！";
                                GameCanvas.showDialog(msg, 0,
                                                      4);
                            }
                            return;
                        } else if (key == Canvas.KEY_NUM9) {
                            // The heal cost is placed into a confirmation dialog of type 1, which
                            // handles the yes or no answer.
                            String prompt =
                                    ("全队生命回满，灵力回满，需花费" +
                                     GameCanvas.healCost() +
                                     "银两，是否使用？");
                            GameCanvas.showDialog(prompt, 1,
                                                  4);
                            return;
                        }
                    }
                } else {
                    // With the quick bar locked, only NUM3 unlocks it, and not in specialMode.
                    if (key == Canvas.KEY_NUM3) {
                        if (!GameConfig.specialMode) {
                            setLocked(false);
                        }
                        return;
                    }
                }
            } else if (GameScene.subState == 1) {
                // Index 0 marks the bar before an entry is chosen; keys are dropped until it
                // changes.
                if (GameScene.popupAnim.getAnimIndex() == 0) {
                    return;
                }
                // Confirm opens the panel for the highlighted entry, which openPanel maps from
                // 1..6 to screens 0..5.
                if (key == KeyCodes.leftSoftKey ||
                    key ==
                    Canvas.FIRE) {
                    openPanel(GameScene.popupState, false);
                } else if (key == KeyCodes.rightSoftKey) {
                    // Right soft closes the bar. If unloadBeforeBattle is set, the scene's
                    // onResume restores play; otherwise subState returns straight to 0.
                    GameScene.popupAnim =
                            null;
                    if (GameConfig.unloadBeforeBattle) {
                        GameCanvas.instance.scene.onResume();
                    } else {
                        GameScene.subState =
                                0;
                    }
                } else if (key == Canvas.LEFT) {
                    // LEFT and RIGHT cycle popupState through 1..6 with wrap-around. Example: LEFT
                    // on 1 gives 6, RIGHT on 6 gives 1.
                    if (GameScene.popupState > 1) {
                        --GameScene.popupState;
                    } else {
                        GameScene.popupState =
                                6;
                    }
                    GameScene.popupAnim.setAnimIndex(GameScene.popupState);
                } else if (key == Canvas.RIGHT) {
                    if (GameScene.popupState <
                        6) {
                        ++GameScene.popupState;
                    } else {
                        GameScene.popupState =
                                1;
                    }
                    GameScene.popupAnim.setAnimIndex(GameScene.popupState);
                }
                return;
            }
        }
    }

    /**
     * First flight form. It needs a leader that can fly, plus the musicOn flag or specialMode. If
     * the leader is already paused and GameData is not dirty, the call lands the leader in place,
     * so the same key toggles flight off. replay=true skips that landing so flight is always
     * (re)started.
     */
    public static void toggleFlight(boolean replay) {
        Role leader = GameData.getLeader();
        if (!leader.canFly) {
            return;
        }
        if (!GameData.musicOn &&
            !GameConfig.specialMode) {
            return;
        }
        // The paused check is what turns a second press into a landing at the current position and
        // facing.
        if (leader.paused &&
            !GameData.dirty && !replay) {
            leader.land(leader.x,
                        leader.y,
                        leader.direction);
            return;
        }
        boolean pinned = false;
        String flyModel = null;
        int flySpeed = 0;
        // Scene 1 uses the small fly model at speed 5 with the first flag true. Every other scene
        // uses the normal model at speed 6 with that flag false.
        if (GameCanvas.instance.scene.sceneId ==
            1) {
            pinned = true;
            flyModel = GameData.smallFlyBody1;
            flySpeed = 5;
        } else {
            pinned = false;
            flyModel = GameData.flyBody1;
            flySpeed = 6;
        }
        // Flight starts from the current x, y and direction (cast to short), in mode 1.
        leader.startFlight(new short[]{ leader.x, leader.y, (short)leader.direction }, new boolean[]{ pinned, false }, 1, flyModel, (byte)flySpeed);
    }

    /**
     * Second flight form, gated by leaderActive or specialMode. It follows the same landing toggle
     * as toggleFlight but uses the second fly models, mode 2, and always sets the first flag to
     * true.
     */
    public static void toggleSecondFlight(boolean replay) {
        Role leader = GameData.getLeader();
        if (!leader.canFly) {
            return;
        }
        if (!GameData.leaderActive &&
            !GameConfig.specialMode) {
            return;
        }
        if (leader.paused &&
            !GameData.dirty && !replay) {
            leader.land(leader.x,
                        leader.y,
                        leader.direction);
            return;
        }
        String flyModel = null;
        int flySpeed = 0;
        // Scene 1 again takes the small model at speed 5; other scenes take the normal one at
        // speed 6.
        if (GameCanvas.instance.scene.sceneId ==
            1) {
            flyModel = GameData.smallFlyBody2;
            flySpeed = 5;
        } else {
            flyModel = GameData.flyBody2;
            flySpeed = 6;
        }
        leader.startFlight(new short[]{ leader.x, leader.y, (short)leader.direction }, new boolean[]{ true, false }, 2, flyModel, (byte)flySpeed);
    }

    /**
     * Only handles touches in scene state 2, with no dialog and no fade-in. Each touch is turned
     * into a key so all behaviour stays in handleKey or the canvas key handler.
     */
    public static void handlePointer(int x, int y) {
        if (GameScene.state == 2) {
            if (GameCanvas.instance.scene.dialogActive) {
                return;
            }
            if (GameCanvas.instance.scene.fadingIn) {
                return;
            }
            if (GameScene.subState == 0) {
                if (!GameConfig.quickBarLocked) {
                    // The bottom corners, 32 by 32 pixels each, act as soft keys. Example: on a
                    // 240x320 canvas, x<32 and y>288 is left soft. There is no return afterwards,
                    // so the same touch is still checked against the quick bar.
                    if (x < 32 &&
                        y > GameCanvas.instance.getHeight() -
                                    32) {
                        handleKey(KeyCodes.leftSoftKey);
                    } else if (x > GameCanvas.instance.getWidth() - 32 &&
                               y > GameCanvas.instance.getHeight() -
                                           32) {
                        handleKey(KeyCodes.rightSoftKey);
                    }
                }
                // The quick bar is only tested while its animation exists.
                if (GameScene.quickInfoAnim != null) {
                    // Bounds entries 2 and 3 are used as the bar's width and height. The bar is
                    // centred horizontally and sits on the bottom edge of screenHeight.
                    short[] area =
                            GameScene.quickInfoAnim.getBounds();
                    short barX =
                            (short)((GameCanvas.instance.screenWidth -
                                     area[2]) /
                                    2);
                    short barY =
                            (short)(GameCanvas.instance.screenHeight -
                                    area[3]);
                    // the quick bar is split into five equal buttons
                    byte sectionWidth =
                            (byte)(area[2] /
                                   5);
                    // The five sections start at barX plus 0, 1, 2, 3 and 4 section widths.
                    // Example: a bar 200 wide gives sections 40 wide, starting at barX, +40, +80,
                    // +120 and +160. sectionWidth is a byte, so it holds widths up to 127.
                    short[] section1 =
                            new short[]{
                                               barX,
                                               barY,
                                               (short)sectionWidth,
                                               area[3]
                                       };
                    short[] section2 =
                            new short[]{
                                               (short)(barX +
                                                       sectionWidth),
                                               barY,
                                               (short)sectionWidth,
                                               area[3]
                                       };
                    short[] section3 =
                            new short[]{
                                               (short)(barX +
                                                       (sectionWidth <<
                                                        1)),
                                               barY,
                                               (short)sectionWidth,
                                               area[3]
                                       };
                    short[] section4 =
                            new short[]{
                                               (short)(barX +
                                                       sectionWidth *
                                                               3),
                                               barY,
                                               (short)sectionWidth,
                                               area[3]
                                       };
                    short[] section5 =
                            new short[]{
                                               (short)(barX +
                                                       (sectionWidth <<
                                                        2)),
                                               barY,
                                               (short)sectionWidth,
                                               area[3]
                                       };
                    // When unlocked, the sections from left to right send NUM7 (flight), NUM3
                    // (lock), NUM0 (shop), NUM9 (heal) and NUM1 (panel) through the canvas key
                    // path. When locked, only the second section works, sending NUM3 to unlock.
                    if (!GameConfig.quickBarLocked) {
                        // The touch point is tested as a zero-size rectangle against each section
                        // in turn; the first hit wins.
                        if (ResourceUtil.collidesWith(new short[]{
                                                                       (short)x,
                                                                       (short)y,
                                                                       0,
                                                                       0
                                                               }, section1)) {
                            GameCanvas.instance.keyPressed(Canvas.KEY_NUM7);
                        } else if (ResourceUtil.collidesWith(new short[]{
                                                                        (short)x,
                                                                        (short)y,
                                                                        0,
                                                                        0
                                                                }, section2)) {
                            GameCanvas.instance.keyPressed(Canvas.KEY_NUM3);
                        } else if (ResourceUtil.collidesWith(new short[]{
                                                                        (short)x,
                                                                        (short)y,
                                                                        0,
                                                                        0
                                                                }, section3)) {
                            GameCanvas.instance.keyPressed(Canvas.KEY_NUM0);
                        } else if (ResourceUtil.collidesWith(new short[]{
                                                                        (short)x,
                                                                        (short)y,
                                                                        0,
                                                                        0
                                                                }, section4)) {
                            GameCanvas.instance.keyPressed(Canvas.KEY_NUM9);
                        } else if (ResourceUtil.collidesWith(new short[]{
                                                                        (short)x,
                                                                        (short)y,
                                                                        0,
                                                                        0
                                                                }, section5)) {
                            GameCanvas.instance.keyPressed(Canvas.KEY_NUM1);
                        }
                    } else if (ResourceUtil.collidesWith(new short[]{
                                                                        (short)x,
                                                                        (short)y,
                                                                        0,
                                                                        0
                                                                }, section2)) {
                        GameCanvas.instance.keyPressed(Canvas.KEY_NUM3);
                    }
                    // Returns after any quick-bar test, even when no section was hit.
                    return;
                }
            } else if (GameScene.subState ==
                       1) {
                // With the popup bar open, touches on the canvas soft-key areas confirm or close
                // it, the same as the soft keys.
                if (ResourceUtil.collidesWith(new short[]{
                                                                 (short)x,
                                                                 (short)y,
                                                                 0,
                                                                 0
                                                         },
                                                 GameCanvas.leftSoftArea)) {
                    handleKey(KeyCodes.leftSoftKey);
                } else if (ResourceUtil.collidesWith(new short[]{
                                                                        (short)x,
                                                                        (short)y,
                                                                        0,
                                                                        0
                                                                },
                                                        GameCanvas.rightSoftArea)) {
                    handleKey(KeyCodes.rightSoftKey);
                }
            }
        }
    }

    /**
     * Builds a fresh InGameMenu and saves the current subState so it can be restored, then
     * switches to subState 2. Entries 1..6 select screens 0..5. Any other entry leaves the static
     * screenState unchanged from its previous value. force is stored as fromScript.
     */
    public static void openPanel(int entry, boolean force) {
        GameCanvas.instance.scene.inGameMenu = new InGameMenu();
        InGameMenu ui = GameCanvas.instance.scene.inGameMenu;
        ui.savedSubState = GameScene.subState;
        GameScene.subState = 2;
        ui.fromScript = force;
        switch (entry) {
            case 1:
                InGameMenu.screenState =
                        0;
                break;
            case 2:
                InGameMenu.screenState =
                        1;
                break;
            case 3:
                InGameMenu.screenState =
                        2;
                break;
            case 4:
                InGameMenu.screenState =
                        3;
                break;
            case 5:
                InGameMenu.screenState =
                        4;
                break;
            // Entry 6 also picks the long or short main menu depending on allowMusic.
            case 6:
                InGameMenu.screenState =
                        5;
                if (GameConfig.allowMusic) {
                    ui.menuItems =
                            ui.mainMenuFull;
                } else {
                    ui.menuItems =
                            ui.mainMenuShort;
                }
                break;
            default:
                break;
        }
        // The hero list is rebuilt from the current party each time the panel opens.
        InGameMenu.heroes =
                Role.toRoleArray(GameData.members);
        // Loads the frame image and the panel hint text, then calls Cleaner.collect to reclaim
        // memory after the allocations.
        ui.frameImage =
                ResourceCache.loadImage("/gf/topic.png", 0);
        DataInit.hintLines =
                DataInit.loadNote("sysPan.txt");
        Cleaner.collect();
    }

    /**
     * Pauses the scene and shows a new Compound view, passing withCompound to its init, then
     * collects memory. The NUM0 shortcut passes false.
     */
    public static void openShop(boolean withCompound) {
        GameCanvas.instance.scene.onPause();
        GameCanvas.instance.scene.compoundView =
                new Compound();
        GameCanvas.instance.scene.compoundView.init(withCompound);
        Cleaner.collect();
    }

    /**
     * The first call only builds the 20 particles and draws nothing. Later calls draw each one,
     * then move it. startAbove places the first batch anywhere from one view height above viewY up
     * to viewY, so they fall in; otherwise they are spread inside the view.
     */
    public static void drawParticles(Graphics graphics, int viewX, int viewY, int width, int height, boolean startAbove) {
        if (particles == null) {
            // Every fresh build recycles particles until a caller turns recycleParticles off.
            recycleParticles = true;
            particleActive =
                    new boolean[20];
            int k;
            for (k = 0;
                 k < particleActive.length;
                 ++k) {
                particleActive[k] =
                        true;
            }
            particles =
                    new AnimatedSprite[20];
            driftX =
                    new byte[particles.length];
            fallSpeed =
                    new byte[particles.length];
            for (k = 0;
                 k < particles.length;
                 ++k) {
                particles[k] =
                        new AnimatedSprite();
                particles[k].loadWithFlags(particleAnimPath,
                                           WidgetUtil.parentDirectory(particleAnimPath) +
                                           "pics/", 0);
                // Each particle gets a random animation, with randomRange given the range 0 to
                // getAnimCount() minus 1.
                byte animId =
                        (byte)GameData.randomRange(GameCanvas.random, 0,
                                                   particles[k].getAnimCount() -
                                                   1);
                particles[k].setAnimIndex(animId);
                // The start x is spread across the view width from viewX.
                particles[k].x =
                        (short)(viewX +
                                GameData.randomRange(GameCanvas.random, 0, width));
                if (startAbove) {
                    particles[k].y =
                            (short)(viewY +
                                    GameData.randomRange(GameCanvas.random, -height,
                                                         0));
                } else {
                    particles[k].y =
                            (short)(viewY +
                                    GameData.randomRange(GameCanvas.random, 0, height));
                }
                // The drift and fall speeds are fixed per particle until it respawns.
                driftX[k] =
                        (byte)GameData.randomRange(GameCanvas.random, -driftRange,
                                                   driftRange);
                fallSpeed[k] =
                        (byte)GameData.randomRange(GameCanvas.random, 1,
                                                   fallSpeedMax);
            }
        } else {
            int j;
            for (j = 0;
                 j < particles.length;
                 ++j) {
                // Drawn before moving, so each frame shows the position from the previous call.
                particles[j].paint(graphics);
                // The animation advances only on every third canvas frame, slowing it relative to
                // movement.
                if (GameCanvas.instance.frameCount % 3 ==
                    0) {
                    particles[j].nextFrame(true);
                }
                particles[j].x +=
                        driftX[j];
                particles[j].y +=
                        fallSpeed[j];
                // A particle counts as gone once it passes 10 pixels beyond the left, right or
                // bottom edge. The top edge is not tested, since fallSpeed is drawn from at least
                // 1. Example: viewX 0, width 240 gives limits x<-10 or x>250.
                if (particles[j].x <
                    viewX - 10 ||
                    particles[j].x >
                    viewX + width + 10 ||
                    particles[j].y >
                    viewY + height + 10) {
                    // Without recycling, the particle is only flagged inactive; the loop still
                    // paints and moves it. Only when every flag is false is showParticles turned
                    // off for the scene.
                    if (!recycleParticles) {
                        particleActive[j] =
                                false;
                        boolean allDeactivated =
                                true;
                        for (int k = 0;
                             k < particleActive.length;
                             ++k) {
                            if (particleActive[k]) {
                                allDeactivated =
                                        false;
                                break;
                            }
                        }
                        if (allDeactivated) {
                            GameCanvas.instance.scene.showParticles =
                                    false;
                        }
                    } else {
                        // A respawned particle gets a new x anywhere across the view plus its
                        // 10-pixel margins, a y from 10 pixels above viewY to viewY, and fresh
                        // drift and fall speeds.
                        particles[j].x =
                                (short)GameData.randomRange(GameCanvas.random,
                                                            viewX -
                                                            10,
                                                            viewX +
                                                            width +
                                                            10);
                        particles[j].y =
                                (short)(viewY +
                                        GameData.randomRange(GameCanvas.random, 0,
                                                             10) -
                                        10);
                        driftX[j] =
                                (byte)GameData.randomRange(GameCanvas.random,
                                                           -driftRange,
                                                           driftRange);
                        fallSpeed[j] =
                                (byte)GameData.randomRange(GameCanvas.random,
                                                           1,
                                                           fallSpeedMax);
                    }
                }
            }
        }
    }

    /**
     * Drops the sprites and speed arrays so the next drawParticles call rebuilds them, with new
     * random positions and recycling turned back on.
     */
    public static void resetParticles() {
        particles = null;
        driftX = null;
        fallSpeed = null;
    }

    /**
     * Repeatedly finds the first occurrence of target from index 0 and splices in replacement
     * until none is left. Example: replaceAll("a-b-c", "-", "+") takes two passes, giving "a+b-c"
     * then "a+b+c".
     */
    public static String replaceAll(String source, String target, String replacement) {
        int idx;
        while (true) {
            if ((idx =
                         source.indexOf(target, 0)) ==
                        -1) {
                return source;
            }
            int targetLen =
                    target.length();
            String prefix =
                    source.substring(0,
                                     idx);
            String suffix =
                    source.substring(idx +
                                     targetLen,
                                     source.length());
            source =
                    prefix + replacement + suffix;
        }
    }

    /**
     * Changes the lock only in free-movement subState 0; in every other subState the call does
     * nothing.
     */
    private static void setLocked(boolean locked) {
        if (GameScene.subState == 0) {
            if (locked) {
                GameConfig.quickBarLocked =
                        true;
            } else {
                GameConfig.quickBarLocked =
                        false;
            }
        }
    }
}
