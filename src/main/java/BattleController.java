/*
 * Turns key presses and taps during a battle into command choices, target picks and dialog
 * actions, working on static state held by BattleScene. handleKey checks the scene state, sends
 * keys to the open dialog while pauseFlag is set, and otherwise dispatches on phase and subPhase.
 * Each confirm stores the acting hero's battleAction and targets, then advanceToNextUnit moves to
 * the next living hero, or fightScreen.finish ends the input round. Targets are encoded as hero
 * indices from 0 or as enemy indices offset by 10, and they are cycled by stepForward and
 * stepBackward with seek helpers that skip the dead. The remaining helpers build the item panel,
 * show the battle dialog, scale values by shop rates, roll an outcome tier per enemy and draw
 * small stat bars.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleController {
    /**
     * Start value remembered by seekLiveEnemy and seekLiveHero, so a search stops once it wraps
     * back round to where it began. It is -1 until the first seek and is overwritten by each one.
     */
    private static byte seekStart = -1;

    /**
     * Entry point for every key while a battle runs; it does nothing unless GameScene.subState is
     * 3 and BattleScene.state is 1. An open dialog takes every key first, so the menus underneath
     * do not react while pauseFlag is set.
     */
    public static void handleKey(final int key) {
        if (GameScene.subState != 3 || BattleScene.state != 1) {
            return;
        }
        if (BattleScene.pauseFlag) {
            handleDialogKey(key);
            return;
        }
        // Phase 1 is command input, and subPhase picks the screen: 0 command menu, 1 enemy target,
        // 2 skill list, 3 skill target, 4 item list, 5 item target. Each handler moves subPhase
        // forward on confirm and back on the right soft key.
        if (BattleScene.phase == 1) {
            if (BattleScene.subPhase == 0) {
                handleActionKey(key);
            } else if (BattleScene.subPhase == 1) {
                handleTargetKey(key);
            } else if (BattleScene.subPhase == 2) {
                handleSkillKey(key);
            } else if (BattleScene.subPhase == 3) {
                handleSkillTargetKey(key);
            } else if (BattleScene.subPhase == 4) {
                handleItemKey(key);
            } else if (BattleScene.subPhase == 5) {
                handleItemTargetKey(key);
            }
        } else if (BattleScene.phase == 2 || BattleScene.phase == 3) {
            BattleScene.endRequested = false;
            BattleScene.animState = 3;
        } else if (BattleScene.phase != 7) {
            if (BattleScene.phase == 4 || BattleScene.phase == 5) {
                exitBattle();
            }
        }
    }

    /**
     * Keys act only while the renderer exists and is visible. Behaviour depends on the type passed
     * to showDialog: type 0 is plain text, and type 1 is the item confirmation raised from the
     * item list. Type 3 closes on the right soft key and, in phases 4 and 5, also finishes the
     * battle.
     */
    private static void handleDialogKey(final int key) {
        if (BattleScene.textRenderer == null || !BattleScene.textRenderer.visible) {
            return;
        }
        // A waiting dialog ignores every key unless canSkip is set.
        if (!BattleScene.textRenderer.waiting || BattleScene.textRenderer.canSkip) {
            if (key == Canvas.UP) {
                BattleScene.textRenderer.scrollUp();
            } else if (key == Canvas.DOWN) {
                // Scrolling down past the end of a plain type 0 text leaves the battle instead of
                // only closing the dialog.
                if (BattleScene.textRenderer.isAtEnd() && BattleScene.textRenderer.type == 0) {
                    exitBattle();
                } else {
                    BattleScene.textRenderer.scrollDown();
                }
            } else if (key == KeyCodes.rightSoftKey) {
                if (BattleScene.textRenderer.type == 3) {
                    // handled records that the phase 4/5 branch already closed the dialog, so
                    // closeDialog runs once whichever branch is taken.
                    boolean handled = false;
                    if (BattleScene.phase == 4 || BattleScene.phase == 5) {
                        handled = closeDialog();
                        GameCanvas.instance.scene.finishBattle();
                        GameScene.sceneScript.advance(0);
                    }
                    if (!handled) {
                        closeDialog();
                    }
                } else if (BattleScene.textRenderer.type == 1) {
                    // Declining closes the dialog. For any item other than the one named in this
                    // comparison, the turn then moves on through startNextTurn; for that item,
                    // subPhase stays at the item list.
                    closeDialog();
                    if (!GameData.itemNames[BattleScene.itemList[BattleScene.menuIndex][0] - 1].equals("\u571f\u9041\u7b26")) {
                        GameCanvas.instance.scene.fightScreen.startNextTurn();
                    }
                }
            } else if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                if (BattleScene.textRenderer.type == 0) {
                    if (BattleScene.textRenderer.isAtEnd()) {
                        closeDialog();
                    } else {
                        BattleScene.textRenderer.scrollDown();
                    }
                } else if (BattleScene.textRenderer.type == 1) {
                    // Accepting for the named item runs the same steps as a successful escape.
                    // Modes 3, 2 and 4 show a tip and return with the dialog still open. Any other
                    // mode resets heroes, sets resultState to 1, finishes the battle and removes
                    // one of that item. Any other item opens ShopScreen 18 instead.
                    if (GameData.itemNames[BattleScene.itemList[BattleScene.menuIndex][0] - 1].equals("\u571f\u9041\u7b26")) {
                        if (GameCanvas.instance.scene.fightScreen != null) {
                            if (BattleScene.battleMode == 3) {
                                GameCanvas.instance.showTip("\u9003\u8dd1\u65e0\u6548");
                                return;
                            }
                            if (BattleScene.battleMode == 2 || BattleScene.battleMode == 4) {
                                GameCanvas.instance.showTip("\u9003\u8dd1\u65e0\u6548");
                                return;
                            }
                            BattleScene.resetHeroes();
                            GameScene.sceneScript.resultState = 1;
                            GameCanvas.instance.scene.finishBattle();
                            GameData.removeItemByNameSuffix("\u571f\u9041\u7b26", 1);
                        }
                    } else {
                        ShopScreen.open(18);
                    }
                    // Runs after both branches, except when a tip returned early above.
                    closeDialog();
                } else if (BattleScene.textRenderer.type == 3 && (BattleScene.phase == 4 || BattleScene.phase == 5)) {
                    if (BattleScene.textRenderer.isAtEnd()) {
                        exitBattle();
                    } else {
                        BattleScene.textRenderer.scrollDown();
                    }
                }
            }
        }
    }

    /**
     * Handles the command menu for the hero at turnIndex, where animState is the highlighted
     * command. 3 goes to enemy targeting, 2 builds the skill list, 1 the item panel, 6 opens the
     * shop with arguments 0 and 127, 5 tries to escape, 4 ends input for the whole party and 7
     * opens ShopScreen 13. Other keys move the highlight, step back a hero or flip debug toggles.
     */
    private static void handleActionKey(final int key) {
        final Role hero = BattleScene.heroes[BattleScene.turnOrder[BattleScene.turnIndex]];
        if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
            if (BattleScene.animState == 3) {
                // A target list left from a multi-target skill or item, or a missing one, is
                // replaced by a single enemy slot. An existing single enemy target carries over
                // from the previous turn.
                if (hero.targets == null || hero.targets.length > 1) {
                    hero.targets = new byte[] { 10 };
                }
                // A hero target (below 10) is moved to the first enemy, then forward past dead
                // enemies but never beyond the last one. So with every enemy dead it rests on the
                // last slot.
                if (hero.targets[0] < 10) {
                    hero.targets[0] = 10;
                    while (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0 && hero.targets[0] - 10 < BattleScene.enemyCount - 1) {
                        hero.targets[0]++;
                    }
                }
                BattleScene.subPhase = 1;
            } else if (BattleScene.animState == 2) {
                BattleScene.skillSlot = 0;
                BattleScene.skillMenu = null;
                // The skill list is 24 pixels narrower than the screen, 192 pixels tall and
                // centred vertically. For a 320-pixel-high screen, listY is (320 - 192) / 2 = 64.
                final short listWidth = (short)(GameCanvas.instance.screenWidth - 24);
                final short listY = (short)((GameCanvas.instance.getHeight() - 192) / 2);
                (BattleScene.skillMenu = new ListMenu(12, listY, listWidth, 192)).itemStyle = GameConfig.pansShowType;
                BattleScene.skillMenu.showQuantity = 0;
                // The column count is the usable width divided by the cell size from
                // getRowsHeight(2). For a 240-pixel screen (width 216) and a cell of 30, this
                // gives (216 - 4) / 30 = 7 columns across 6 rows.
                final int cellWidth = BattleScene.skillMenu.getRowsHeight(2);
                BattleScene.skillMenu.setGrid(6, (listWidth - 4) / cellWidth);
                BattleScene.skillMenu.setGaps(30, (listWidth - 8) / BattleScene.skillMenu.columns);
                BattleScene.skillMenu.setFocused(true);
                BattleScene.skillMenu.loadAnimation("/av/sysAv/csAni.av");
                // Icon data is loaded only when itemStyle is above 1, so image, w, h and
                // frameIndex are refreshed for every skill that style 2 or 3 actually draws.
                Image image = null;
                int w = 0;
                int h = 0;
                int frameIndex = 0;
                // One row per learned skill of currentHero. Skill ids are 1-based, hence every - 1
                // when indexing the Skill tables. Style 1 adds a name, style 2 an icon and style 3
                // both.
                for (int i = 0; BattleScene.heroes[BattleScene.currentHero].skills != null && i < BattleScene.heroes[BattleScene.currentHero].skills.length; ++i) {
                    if (BattleScene.skillMenu.itemStyle > 1) {
                        image = ResourceCache.loadImage(Skill.skillIconPaths[Skill.skillIconIds[BattleScene.heroes[BattleScene.currentHero].skills[i].skillId - 1][0] - 1][0], 1);
                        w = ResourceUtil.parseInt(Skill.skillIconPaths[Skill.skillIconIds[BattleScene.heroes[BattleScene.currentHero].skills[i].skillId - 1][0] - 1][1]);
                        h = ResourceUtil.parseInt(Skill.skillIconPaths[Skill.skillIconIds[BattleScene.heroes[BattleScene.currentHero].skills[i].skillId - 1][0] - 1][2]);
                        frameIndex = Skill.skillIconIds[BattleScene.heroes[BattleScene.currentHero].skills[i].skillId - 1][1] - 1;
                    }
                    if (BattleScene.skillMenu.itemStyle == 1) {
                        BattleScene.skillMenu.addItem(Skill.skillNames[BattleScene.heroes[BattleScene.currentHero].skills[i].skillId - 1], BattleScene.heroes[BattleScene.currentHero].skills[i].skillId, BattleScene.heroes[BattleScene.currentHero].skills[i].level, 1973790);
                    }
                    else if (BattleScene.skillMenu.itemStyle == 2) {
                        BattleScene.skillMenu.addItem(image, w, h, frameIndex, BattleScene.heroes[BattleScene.currentHero].skills[i].skillId, BattleScene.heroes[BattleScene.currentHero].skills[i].level, 1973790);
                    }
                    else if (BattleScene.skillMenu.itemStyle == 3) {
                        BattleScene.skillMenu.addItem(Skill.skillNames[BattleScene.heroes[BattleScene.currentHero].skills[i].skillId - 1], image, w, h, frameIndex, BattleScene.heroes[BattleScene.currentHero].skills[i].skillId, BattleScene.heroes[BattleScene.currentHero].skills[i].level, 1973790);
                    }
                }
                // selected is set only when at least one skill was added; an empty list keeps
                // whatever ListMenu set.
                if (BattleScene.skillMenu.getItemCount() > 0) {
                    BattleScene.skillMenu.selected = 0;
                }
                BattleScene.subPhase = 2;
            } else if (BattleScene.animState == 1) {
                buildItemPanel();
                BattleScene.subPhase = 4;
            } else if (BattleScene.animState == 6) {
                GameCanvas.instance.scene.openShop(0, 127);
            } else if (BattleScene.animState == 5) {
                // Escape attempt. Mode 3 refuses with a tip and spends nothing, and modes 2 and 4
                // fail outright. Other modes roll against a threshold chosen by comparing the
                // party's average hit with the enemies' average defense.
                int canEscape = 0;
                String msgText = null;
                if (BattleScene.battleMode == 3) {
                    GameCanvas.instance.showTip("\u9003\u8dd1\u65e0\u6548");
                    return;
                }
                if (BattleScene.battleMode == 2 || BattleScene.battleMode == 4) {
                    canEscape = 0;
                    msgText = "\u9003\u8dd1\u65e0\u6548";
                }
                else {
                    int sumHit = 0;
                    int sumDefense = 0;
                    for (int j = 0; j < BattleScene.heroes.length; ++j) {
                        sumHit += BattleScene.heroes[j].getHit();
                    }
                    // The averages are integer divisions, so fractions are dropped: three heroes
                    // with hit 10, 11 and 13 average 34 / 3 = 11.
                    final int avgHit = sumHit / BattleScene.heroes.length;
                    for (int j = 0; BattleScene.enemies != null && j < BattleScene.enemies.length; ++j) {
                        sumDefense += BattleScene.enemies[j].getDefenseValue();
                    }
                    // Escape chance is 66% when the party's average is at least the enemies' average, else 33%
                    final int avgDefense;
                    int threshold;
                    if (avgHit >= (avgDefense = sumDefense / BattleScene.enemies.length)) {
                        threshold = 66;
                    }
                    else {
                        threshold = 33;
                    }
                    final Random r = new Random();
                    r.setSeed(System.currentTimeMillis());
                    // Dividing a non-negative int by 21474836 spreads it over about 0 to 100. A
                    // nextInt of 1,000,000,000 gives 46, which escapes at threshold 66 but fails
                    // at 33.
                    final int roll = Math.abs(r.nextInt()) / 21474836;
                    if (roll <= threshold) {
                        canEscape = 1;
                    }
                    else {
                        msgText = "\u9003\u8dd1\u5931\u8d25";
                    }
                }
                // A failed or refused escape still uses the round. The acting hero gets
                // battleAction 3, every other hero gets 0, and the round is finished at once.
                if (canEscape == 0) {
                    for (int j = 0; j < BattleScene.heroes.length; ++j) {
                        if (hero.id == BattleScene.heroes[j].id) {
                            BattleScene.heroes[j].battleAction = 3;
                        }
                        else {
                            BattleScene.heroes[j].battleAction = 0;
                        }
                    }
                    GameCanvas.instance.showTip(msgText);
                    GameCanvas.instance.scene.fightScreen.finish();
                }
                else {
                    // On success, a mode 1 battle first advances the scene script and drops back
                    // to mode 0. Then heroes are reset, resultState is set to 1 and the battle is
                    // finished.
                    if (BattleScene.battleMode == 1) {
                        GameScene.sceneScript.advance(0);
                        BattleScene.battleMode = 0;
                    }
                    BattleScene.resetHeroes();
                    GameScene.sceneScript.resultState = 1;
                    GameCanvas.instance.scene.finishBattle();
                }
            }
            else if (BattleScene.animState == 4) {
                // Ends command input for the whole party at once: every hero gets battleAction 0
                // and the round is finished, with endRequested and forceEnd both set.
                BattleScene.endRequested = true;
                BattleScene.forceEnd = true;
                for (int j = 0; j < BattleScene.heroes.length; ++j) {
                    BattleScene.heroes[j].battleAction = 0;
                }
                GameCanvas.instance.scene.fightScreen.finish();
            }
            else if (BattleScene.animState == 7) {
                // In mode 3, the scenes with id 51 and 69 show a refusal dialog instead of opening
                // ShopScreen 13.
                if (BattleScene.battleMode == 3) {
                    final int sceneId = GameCanvas.instance.scene.sceneId;
                    if (sceneId == 51 || sceneId == 69) {
                        final String msgText = "\u5f00\u573a\u6218\u6597\u4e0d\u80fd\u4f7f\u7528\u672c\u529f\u80fd\uff01";
                        GameCanvas.showDialog("\u5f00\u573a\u6218\u6597\u4e0d\u80fd\u4f7f\u7528\u672c\u529f\u80fd\uff01", 0, 3);
                        return;
                    }
                }
                ShopScreen.open(13);
            }
        }
        else if (key == Canvas.UP) {
            // Devices outside the listed model names treat up and down as jumps between command
            // groups via advanceState. The listed models page actionMenu and copy its selection
            // into animState, and do nothing while menuLabels or actionMenu is null.
            if (!GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")) {
                advanceState();
                return;
            }
            if (BattleScene.menuLabels != null && BattleScene.actionMenu != null) {
                BattleScene.actionMenu.pageUp(true);
                BattleScene.animState = (byte)BattleScene.actionMenu.selected;
                return;
            }
        }
        else if (key == Canvas.DOWN) {
            if (!GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")) {
                advanceState();
                return;
            }
            if (BattleScene.menuLabels != null && BattleScene.actionMenu != null) {
                BattleScene.actionMenu.pageDown(true);
                BattleScene.animState = (byte)BattleScene.actionMenu.selected;
                return;
            }
        }
        else if (key == Canvas.LEFT) {
            // Left counts down through commands 1 to 5, with 1 wrapping to 5, and swaps 6 with 7;
            // any state above 5 other than 6 becomes 6. For example, 2 becomes 1 and 1 becomes 5.
            // Only devices outside the model list react.
            if (!GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")) {
                if (BattleScene.animState <= 5) {
                    if (BattleScene.animState > 1) {
                        --BattleScene.animState;
                    }
                    else {
                        BattleScene.animState = 5;
                    }
                }
                else if (BattleScene.animState == 6) {
                    BattleScene.animState = 7;
                }
                else {
                    BattleScene.animState = 6;
                }
                BattleScene.playStateAnim();
            }
        }
        else if (key == Canvas.RIGHT) {
            // Right mirrors left: commands 1 to 5 count up, 5 wraps to 1, and 6 and 7 swap.
            if (!GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i")) {
                if (BattleScene.animState <= 5) {
                    if (BattleScene.animState < 5) {
                        ++BattleScene.animState;
                    }
                    else {
                        BattleScene.animState = 1;
                    }
                }
                else if (BattleScene.animState == 6) {
                    BattleScene.animState = 7;
                }
                else {
                    BattleScene.animState = 6;
                }
                BattleScene.playStateAnim();
            }
        }
        else if (key == KeyCodes.rightSoftKey) {
            // Step back to the previous hero in turn order that is still alive
            byte index = BattleScene.turnIndex;
            // Only earlier positions are checked. If this is the first hero, or every earlier hero
            // has stats[3] at or below 0, turnIndex stays put. Hero liveness is read from stats[3]
            // throughout this class, and enemy liveness from stats[0].
            while (index > 0) {
                index--;
                if (BattleScene.heroes[BattleScene.turnOrder[index]].stats[3] <= 0) {
                    continue;
                }
                BattleScene.turnIndex = index;
                BattleScene.currentHero = BattleScene.turnOrder[BattleScene.turnIndex];
                BattleScene.animState = 3;
                BattleScene.playStateAnim();
                if (BattleScene.actionMenu != null) {
                    BattleScene.actionMenu.selected = 0;
                }
                break;
            }
            // Runs whether or not an earlier hero was found.
            GameData.resetScroll();
        }
        else if (key == Canvas.KEY_NUM0) {
            // Debug-only visual toggles: key 0 cycles grainType through 0 to 8, and key 7 flips
            // screenColor between -1 and 0.
            if (GameConfig.allowDebug) {
                if (BattleScene.grainType < 8) {
                    ++BattleScene.grainType;
                }
                else {
                    BattleScene.grainType = 0;
                }
            }
        }
        else if (key == Canvas.KEY_NUM7 && GameConfig.allowDebug) {
            if (BattleScene.screenColor == -1) {
                BattleScene.screenColor = 0;
            }
            else {
                BattleScene.screenColor = -1;
            }
        }
    }

    /**
     * Enemy targeting for a plain action. Confirm records battleAction 0 and either hands over to
     * the next unit or, for the last slot in turnOrder, finishes the input round. Up and down
     * cycle through living enemies.
     */
    private static void handleTargetKey(final int key) {
        final Role hero = BattleScene.heroes[BattleScene.turnOrder[BattleScene.turnIndex]];
        if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
            hero.battleAction = 0;
            // turnOrder.length - 1 is the last slot, so advanceToNextUnit is called only when a
            // later slot exists to step into.
            if (BattleScene.turnIndex >= BattleScene.turnOrder.length - 1) {
                GameCanvas.instance.scene.fightScreen.finish();
            }
            else {
                advanceToNextUnit();
            }
        }
        else if (key == Canvas.UP) {
            stepBackward(hero, false, true);
        }
        else if (key == Canvas.DOWN) {
            stepForward(hero, false, true);
        }
        else if (key == KeyCodes.rightSoftKey) {
            BattleScene.subPhase = 0;
            GameData.resetScroll();
        }
    }

    /**
     * Skill list. Confirm checks cooldown and MP, stores the slot on the hero, seeds its targets
     * from the skill's range and opens skill targeting. Arrow keys move the ListMenu and mirror
     * its selection into skillSlot. The right soft key and resetScroll still work when the hero
     * has no skills.
     */
    private static void handleSkillKey(final int key) {
        Role hero = BattleScene.heroes[BattleScene.turnOrder[BattleScene.turnIndex]];
        if (hero.skills != null) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                final Skill skill = hero.skills[BattleScene.skillSlot];
                int enoughMp;
                if (skill.cooldownLeft > 0) {
                    GameCanvas.instance.showTip("\u8be5\u6280\u80fd\u51b7\u51bb" + skill.cooldownLeft + "\u56de\u5408");
                    return;
                }
                // MP is stats[5]. Both conditions must hold, so a hero with 0 MP cannot cast even
                // a skill whose computed cost is 0.
                final short cost = skill.computeMpCost(hero, skill.level);
                if (hero.stats[5] >= cost && hero.stats[5] > 0) {
                    enoughMp = 1;
                }
                else {
                    enoughMp = 0;
                }
                if (enoughMp == 0) {
                    GameCanvas.instance.showTip("\u7075\u529b\u4e0d\u591f");
                }
                boolean canCast = false;
                canCast = (enoughMp != 0);
                // Range 2 targets enemies and range 1 targets heroes; any other range leaves
                // subPhase at 2, so the confirm goes no further. hero.skillSlot is copied here and
                // read later by skill targeting.
                if (canCast) {
                    hero.skillSlot = (short)BattleScene.skillSlot;
                    if (Skill.skillRanges[skill.skillId - 1] == 2) {
                        // A single-target skill starts on the first living enemy from slot 10,
                        // stopping on the last slot if all before it are dead. Otherwise every
                        // living enemy is targeted.
                        if (Skill.resolveTargetType(skill, -1) == 1) {
                            hero.targets = new byte[] { 10 };
                            while (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0) {
                                if (hero.targets[0] - 10 >= BattleScene.enemyCount - 1) {
                                    break;
                                }
                                hero.targets[0]++;
                            }
                        }
                        else {
                            hero.targets = collectAliveIndices();
                        }
                        BattleScene.subPhase = 3;
                    }
                    else if (Skill.skillRanges[skill.skillId - 1] == 1) {
                        // A single-target skill starts on the casting hero. Otherwise all heroes,
                        // dead ones included, are listed as indices 0 to length - 1.
                        if (Skill.resolveTargetType(skill, -1) == 1) {
                            hero.targets = new byte[1];
                            hero.targets[0] = BattleScene.turnOrder[BattleScene.turnIndex];
                        }
                        else {
                            hero.targets = new byte[BattleScene.heroes.length];
                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                hero.targets[i] = (byte)i;
                            }
                        }
                        BattleScene.subPhase = 3;
                    }
                }
            }
            else if (key == Canvas.UP) {
                // Up and down page, while left and right move one entry. skillSlot mirrors the
                // ListMenu selection after each move, so confirm reads the highlighted skill.
                BattleScene.skillMenu.pageUp(true);
                BattleScene.skillSlot = (byte)BattleScene.skillMenu.selected;
            }
            else if (key == Canvas.DOWN) {
                BattleScene.skillMenu.pageDown(true);
                BattleScene.skillSlot = (byte)BattleScene.skillMenu.selected;
            }
            else if (key == Canvas.LEFT) {
                BattleScene.skillMenu.moveUp(true);
                BattleScene.skillSlot = (byte)BattleScene.skillMenu.selected;
            }
            else if (key == Canvas.RIGHT) {
                BattleScene.skillMenu.moveDown(true);
                BattleScene.skillSlot = (byte)BattleScene.skillMenu.selected;
            }
        }
        // Returning to the command menu clears skillSlot as well.
        if (key == KeyCodes.rightSoftKey) {
            BattleScene.subPhase = 0;
            BattleScene.skillSlot = 0;
        }
        GameData.resetScroll();
    }

    /**
     * Skill targeting: confirm records battleAction 1 and moves on like a plain action. Arrows
     * move only a single target. Range 1 cycles living heroes, except for the skill whose name is
     * compared here, which keeps its target on the caster; range 2 cycles living enemies. Skills
     * that target several units ignore the arrows.
     */
    private static void handleSkillTargetKey(final int key) {
        final Role hero = BattleScene.heroes[BattleScene.turnOrder[BattleScene.turnIndex]];
        if (hero.skills != null) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                hero.battleAction = 1;
                if (BattleScene.turnIndex >= BattleScene.turnOrder.length - 1) {
                    GameCanvas.instance.scene.fightScreen.finish();
                }
                else {
                    advanceToNextUnit();
                }
            }
            else if (key == Canvas.UP) {
                // hero.skillSlot and BattleScene.skillSlot hold the same value here, because
                // handleSkillKey copied one into the other before entering this subPhase.
                if (Skill.resolveTargetType(hero.skills[hero.skillSlot], -1) == 1) {
                    if (Skill.skillRanges[hero.skills[BattleScene.skillSlot].skillId - 1] == 1) {
                        if (!hero.skills[BattleScene.skillSlot].skillName.equals("\u51b0\u5fc3\u96ea\u9aa8")) {
                            stepBackward(hero, true, true);
                        }
                    }
                    else if (Skill.skillRanges[hero.skills[BattleScene.skillSlot].skillId - 1] == 2) {
                        stepBackward(hero, false, true);
                    }
                }
            }
            else if (key == Canvas.DOWN && Skill.resolveTargetType(hero.skills[hero.skillSlot], -1) == 1) {
                if (Skill.skillRanges[hero.skills[BattleScene.skillSlot].skillId - 1] == 1) {
                    if (!hero.skills[BattleScene.skillSlot].skillName.equals("\u51b0\u5fc3\u96ea\u9aa8")) {
                        stepForward(hero, true, true);
                    }
                }
                else if (Skill.skillRanges[hero.skills[BattleScene.skillSlot].skillId - 1] == 2) {
                    stepForward(hero, false, true);
                }
            }
        }
        if (key == KeyCodes.rightSoftKey) {
            BattleScene.subPhase = 2;
        }
    }

    /**
     * Item list: each itemList row holds a 1-based item id at [0] and a count at [1], and confirm
     * needs a count above 0. The named item opens a type 1 confirmation dialog instead of
     * targeting. Other items seed targets by itemFlags (1 heroes, 2 enemies) and itemTargets (1
     * single, otherwise all) before item targeting starts.
     */
    private static void handleItemKey(final int key) {
        final Role hero = BattleScene.heroes[BattleScene.turnOrder[BattleScene.turnIndex]];
        if (BattleScene.itemList != null) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                if (BattleScene.itemList[BattleScene.menuIndex][1] > 0) {
                    hero.itemRow = BattleScene.menuIndex;
                    if (GameData.itemNames[BattleScene.itemList[BattleScene.menuIndex][0] - 1].equals("\u571f\u9041\u7b26")) {
                        showDialog("\u60a8\u4f7f\u7528\u4e86\u571f\u9041\u7b26\uff0c\u662f\u5426\u9003\u8dd1", (byte)1);
                    }
                    else {
                        if (GameData.itemFlags[BattleScene.itemList[BattleScene.menuIndex][0] - 1] == 1) {
                            if (GameData.itemTargets[BattleScene.itemList[BattleScene.menuIndex][0] - 1] == 1) {
                                hero.targets = new byte[1];
                                hero.targets[0] = BattleScene.turnOrder[BattleScene.turnIndex];
                            }
                            else {
                                hero.targets = new byte[BattleScene.heroes.length];
                                for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                    hero.targets[i] = (byte)i;
                                }
                            }
                        }
                        else if (GameData.itemFlags[BattleScene.itemList[BattleScene.menuIndex][0] - 1] == 2) {
                            if (GameData.itemTargets[BattleScene.itemList[BattleScene.menuIndex][0] - 1] == 1) {
                                hero.targets = new byte[] { 10 };
                                while (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0) {
                                    if (hero.targets[0] - 10 >= BattleScene.enemyCount - 1) {
                                        break;
                                    }
                                    hero.targets[0]++;
                                }
                            }
                            else {
                                hero.targets = collectAliveIndices();
                            }
                        }
                        // Reached for any flag, so an item whose flag is neither 1 nor 2 enters
                        // targeting with whatever targets the hero already had.
                        BattleScene.subPhase = 5;
                    }
                }
            }
            else if (key == Canvas.UP) {
                // menuIndex mirrors the ListMenu selection after each move, because confirm and
                // handleDialogKey both read itemList through it.
                BattleScene.itemMenu.pageUp(true);
                BattleScene.menuIndex = BattleScene.itemMenu.selected;
            }
            else if (key == Canvas.DOWN) {
                BattleScene.itemMenu.pageDown(true);
                BattleScene.menuIndex = BattleScene.itemMenu.selected;
            }
            else if (key == Canvas.LEFT) {
                BattleScene.itemMenu.moveUp(true);
                BattleScene.menuIndex = BattleScene.itemMenu.selected;
            }
            else if (key == Canvas.RIGHT) {
                BattleScene.itemMenu.moveDown(true);
                BattleScene.menuIndex = BattleScene.itemMenu.selected;
            }
        }
        if (key == KeyCodes.rightSoftKey) {
            BattleScene.subPhase = 0;
        }
        GameData.resetScroll();
    }

    /**
     * Item targeting: confirm records battleAction 2. Arrows act only for single-target items
     * (itemTargets 1): hero items cycle heroes and enemy items cycle living enemies. The right
     * soft key returns to the item list.
     */
    private static void handleItemTargetKey(final int key) {
        final Role hero = BattleScene.heroes[BattleScene.turnOrder[BattleScene.turnIndex]];
        if (BattleScene.itemList != null) {
            if (key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
                hero.battleAction = 2;
                if (BattleScene.turnIndex >= BattleScene.turnOrder.length - 1) {
                    GameCanvas.instance.scene.fightScreen.finish();
                }
                else {
                    advanceToNextUnit();
                }
            }
            else if (key == Canvas.UP) {
                final short itemId = BattleScene.itemList[BattleScene.menuIndex][0];
                if (GameData.itemTargets[itemId - 1] != 1) {
                    return;
                }
                if (GameData.itemFlags[itemId - 1] == 1) {
                    // For effect codes 7 to 10 the step passes applyNow false, so the cursor may
                    // rest on a hero whose stats[3] is 0 or less. Other hero items skip such
                    // heroes.
                    if (GameData.itemEffects[itemId - 1][0] == 7 || GameData.itemEffects[itemId - 1][0] == 8 || GameData.itemEffects[itemId - 1][0] == 9 || GameData.itemEffects[itemId - 1][0] == 10) {
                        stepBackward(hero, true, false);
                    }
                    else {
                        stepBackward(hero, true, true);
                    }
                }
                else if (GameData.itemFlags[itemId - 1] == 2) {
                    stepBackward(hero, false, true);
                }
            }
            else if (key == Canvas.DOWN) {
                final short itemId = BattleScene.itemList[BattleScene.menuIndex][0];
                if (GameData.itemTargets[itemId - 1] != 1) {
                    return;
                }
                if (GameData.itemFlags[itemId - 1] == 1) {
                    if (GameData.itemEffects[itemId - 1][0] == 7 || GameData.itemEffects[itemId - 1][0] == 8 || GameData.itemEffects[itemId - 1][0] == 9 || GameData.itemEffects[itemId - 1][0] == 10) {
                        stepForward(hero, true, false);
                    }
                    else {
                        stepForward(hero, true, true);
                    }
                }
                else if (GameData.itemFlags[itemId - 1] == 2) {
                    stepForward(hero, false, true);
                }
            }
            else if (key == KeyCodes.rightSoftKey) {
                BattleScene.subPhase = 4;
            }
        }
    }

    /**
     * Moves input to the next slot in turnOrder, so callers must first check that turnIndex is
     * below turnOrder.length - 1. A dead hero in that slot is skipped by scanning later slots, and
     * if none is alive the round is finished. Otherwise the command menu reopens at state 3 with
     * its selection at 0.
     */
    private static void advanceToNextUnit() {
        ++BattleScene.turnIndex;
        BattleScene.currentHero = BattleScene.turnOrder[BattleScene.turnIndex];
        if (BattleScene.heroes[BattleScene.currentHero].stats[3] <= 0) {
            boolean hasNext = false;
            for (int i = BattleScene.turnIndex + 1; i < BattleScene.turnOrder.length; ++i) {
                if (BattleScene.heroes[BattleScene.turnOrder[i]].stats[3] > 0) {
                    BattleScene.turnIndex = (byte)i;
                    BattleScene.currentHero = BattleScene.turnOrder[BattleScene.turnIndex];
                    hasNext = true;
                    break;
                }
            }
            if (hasNext) {
                BattleScene.subPhase = 0;
                BattleScene.animState = 3;
                if (BattleScene.actionMenu != null) {
                    BattleScene.actionMenu.selected = 0;
                }
            }
            else {
                GameCanvas.instance.scene.fightScreen.finish();
            }
        }
        else {
            BattleScene.subPhase = 0;
            BattleScene.animState = 3;
            if (BattleScene.actionMenu != null) {
                BattleScene.actionMenu.selected = 0;
            }
        }
        // When a background animation exists, the command highlight is set to 3 and replayed, even
        // after finish() was called above.
        if (BattleScene.backgroundAnim != null) {
            BattleScene.animState = 3;
            BattleScene.playStateAnim();
        }
    }

    /**
     * Moves the single target one step back, with wrap-around. Hero targets run from 0 to
     * heroes.length - 1 and enemy targets from 10 to 10 + enemyCount - 1, so with 3 enemies,
     * stepping back from 10 gives 12. applyNow matters only in the hero branch; enemy steps always
     * skip dead enemies.
     */
    private static void stepBackward(final Role hero, final boolean targetsHeroes, final boolean applyNow) {
        if (targetsHeroes) {
            if (hero.targets[0] > 0) {
                hero.targets[0]--;
            }
            else {
                hero.targets[0] = (byte)(BattleScene.heroes.length - 1);
            }
            if (applyNow) {
                seekLiveHero(hero, hero.targets[0], false);
            }
        }
        else {
            if (hero.targets[0] > 10) {
                hero.targets[0]--;
            }
            else {
                hero.targets[0] = (byte)(10 + (BattleScene.enemyCount - 1));
            }
            seekLiveEnemy(hero, hero.targets[0], false);
        }
    }

    /**
     * Forward counterpart of stepBackward: with 3 enemies, 12 wraps to 10, and with 4 heroes, 3
     * wraps to 0.
     */
    private static void stepForward(final Role hero, final boolean targetsHeroes, final boolean applyNow) {
        if (targetsHeroes) {
            if (hero.targets[0] < BattleScene.heroes.length - 1) {
                hero.targets[0]++;
            }
            else {
                hero.targets[0] = 0;
            }
            if (applyNow) {
                seekLiveHero(hero, hero.targets[0], true);
            }
        }
        else {
            if (hero.targets[0] < 10 + (BattleScene.enemyCount - 1)) {
                hero.targets[0]++;
            }
            else {
                hero.targets[0] = 10;
            }
            seekLiveEnemy(hero, hero.targets[0], true);
        }
    }

    /**
     * Moves hero.targets[0] past dead enemies (stats[0] at or below 0) in the given direction,
     * wrapping once at the end and stopping if it comes back to start. Example with 3 enemies
     * where only the third lives, stepping back from 12 to 11: 11 is dead, so the target goes to
     * 10. 10 is dead and first, so it wraps to 12, which differs from start 11 and is alive, so 12
     * is kept.
     */
    private static void seekLiveEnemy(final Role hero, final byte start, final boolean forward) {
        seekStart = start;
        if (!forward) {
            while (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0) {
                // A backward scan that begins on a dead first enemy returns at once, leaving the
                // target there.
                if (hero.targets[0] <= 10) {
                    return;
                }
                hero.targets[0]--;
                if (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0 && hero.targets[0] == 10) {
                    hero.targets[0] = (byte)(10 + (BattleScene.enemyCount - 1));
                }
                if (hero.targets[0] == seekStart) {
                    return;
                }
            }
        }
        else {
            while (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0) {
                // Likewise, a forward scan that begins on a dead last enemy returns without
                // moving.
                if (hero.targets[0] >= 10 + (BattleScene.enemyCount - 1)) {
                    return;
                }
                hero.targets[0]++;
                if (BattleScene.enemies[hero.targets[0] - 10].stats[0] <= 0 && hero.targets[0] == 10 + (BattleScene.enemyCount - 1)) {
                    hero.targets[0] = 10;
                }
                if (hero.targets[0] == seekStart) {
                    return;
                }
            }
        }
    }

    /**
     * Same search over heroes using stats[3], wrapping between 0 and heroes.length - 1 and
     * stopping when it comes back to start. A scan that begins on a dead hero at the end of its
     * direction returns without moving.
     */
    private static void seekLiveHero(final Role hero, final byte start, final boolean forward) {
        seekStart = start;
        if (!forward) {
            while (BattleScene.heroes[hero.targets[0]].stats[3] <= 0) {
                if (hero.targets[0] <= 0) {
                    return;
                }
                hero.targets[0]--;
                if (BattleScene.heroes[hero.targets[0]].stats[3] <= 0 && hero.targets[0] == 0) {
                    hero.targets[0] = (byte)(BattleScene.heroes.length - 1);
                }
                if (hero.targets[0] == seekStart) {
                    return;
                }
            }
        }
        else {
            while (BattleScene.heroes[hero.targets[0]].stats[3] <= 0) {
                if (hero.targets[0] >= BattleScene.heroes.length - 1) {
                    return;
                }
                hero.targets[0]++;
                if (BattleScene.heroes[hero.targets[0]].stats[3] <= 0 && hero.targets[0] == BattleScene.heroes.length - 1) {
                    hero.targets[0] = 0;
                }
                if (hero.targets[0] == seekStart) {
                    return;
                }
            }
        }
    }

    /**
     * Touch input: a zero-size rectangle at the tap point is tested against the two soft-key areas
     * and replayed as that key through handleKey. Taps anywhere else are ignored.
     */
    public static void handlePointerPress(final int x, final int y) {
        if (GameScene.subState != 3 || BattleScene.state != 1) {
            return;
        }
        if (ResourceUtil.collidesWith(new short[] { (short)x, (short)y, 0, 0 }, GameCanvas.leftSoftArea)) {
            handleKey(KeyCodes.leftSoftKey);
        }
        else if (ResourceUtil.collidesWith(new short[] { (short)x, (short)y, 0, 0 }, GameCanvas.rightSoftArea)) {
            handleKey(KeyCodes.rightSoftKey);
        }
    }

    /**
     * Jumps between command groups for devices that use up and down this way. States up to 3 go to
     * 6, 4 and 5 go to 7, 6 goes back to 3 and 7 goes to 4; then the highlight animation is
     * replayed.
     */
    private static void advanceState() {
        if (BattleScene.animState <= 3) {
            BattleScene.animState = 6;
        }
        else if (BattleScene.animState <= 5) {
            BattleScene.animState = 7;
        }
        else if (BattleScene.animState == 6) {
            BattleScene.animState = 3;
        }
        else if (BattleScene.animState == 7) {
            BattleScene.animState = 4;
        }
        BattleScene.playStateAnim();
    }

    /**
     * Uses two passes, first counting and then filling, so the array has exactly the right size.
     * Entries are enemy indices plus 10 in array order: with enemies alive at 0 and 2 the result
     * is {10, 12}, and with none alive it is empty.
     */
    public static byte[] collectAliveIndices() {
        int count = 0;
        for (int i = 0; i < BattleScene.enemies.length; ++i) {
            if (BattleScene.enemies[i].stats[0] > 0) {
                ++count;
            }
        }
        final byte[] indices = new byte[count];
        int offset = 0;
        for (int j = 0; j < BattleScene.enemies.length; ++j) {
            if (BattleScene.enemies[j].stats[0] > 0) {
                indices[offset] = (byte)(j + 10);
                ++offset;
            }
        }
        return indices;
    }

    /**
     * Multiplies value by the rate in rateLevels[2] while rateLevels[0] is positive or eternalRate
     * is set: 2 doubles, 3 gives 250%, 4 triples and 5 gives 350%. Multiplying before dividing
     * keeps precision: 100 at level 3 gives 250, and 7 gives 17. Any other level, or no active
     * rate, returns value unchanged.
     */
    public static int scaleByBonus(final int value) {
        int scaled;
        if (ShopScreen.rateLevels[0] > 0 || ShopScreen.eternalRate) {
            if (ShopScreen.rateLevels[2] == 2) {
                scaled = value << 1;
            }
            else if (ShopScreen.rateLevels[2] == 3) {
                scaled = value * 250 / 100;
            }
            else if (ShopScreen.rateLevels[2] == 4) {
                scaled = value * 3;
            }
            else if (ShopScreen.rateLevels[2] == 5) {
                scaled = value * 350 / 100;
            }
            else {
                scaled = value;
            }
        }
        else {
            scaled = value;
        }
        return scaled;
    }

    /**
     * Picks tier 1, 2 or 3 by comparing a roll with the enemy's cumulative tierThresholds. With
     * thresholds 300 and 200, a roll of 250 gives tier 1 and a roll of 450 gives tier 2.
     * heavenBonusLevel adds 200 per level, so at level 1 the 250 roll becomes 450 and drops to
     * tier 2. Any roll beyond both bounds is tier 3.
     */
    public static byte rollOutcomeTier(final Enemy enemy) {
        int roll = GameData.randomRange(GameCanvas.random, 0, 1000);
        if (ShopScreen.heavenBonusLevel > 0) {
            roll += ShopScreen.heavenBonusLevel * 200;
        }
        int tier;
        if (roll <= enemy.tierThresholds[0]) {
            tier = 1;
        }
        else if (roll <= enemy.tierThresholds[0] + enemy.tierThresholds[1]) {
            tier = 2;
        }
        else {
            final int total = enemy.tierThresholds[0] + enemy.tierThresholds[1] + enemy.tierThresholds[2];
            tier = 3;
        }
        return (byte)tier;
    }

    /**
     * Opens the battle dialog and sets pauseFlag, so handleKey routes every key to handleDialogKey
     * until closeDialog. An existing renderer is reused and placed at (10, 39), as wide as the
     * screen less both margins and five rows plus 10 tall. type decides how handleDialogKey treats
     * it.
     */
    public static void showDialog(final String text, final byte type) {
        BattleScene.pauseFlag = true;
        if (BattleScene.textRenderer == null) {
            BattleScene.textRenderer = new DialogBox();
        }
        BattleScene.textRenderer.setVisible(true);
        BattleScene.textRenderer.setPosition(10, 39);
        BattleScene.textRenderer.setSize(GameCanvas.instance.screenWidth - 2 * BattleScene.textRenderer.margin, 5 * WidgetUtil.rowHeight + 10);
        BattleScene.textRenderer.setText(text, type);
    }

    /**
     * Draws only while pauseFlag is set and a renderer exists, so a closed dialog disappears on
     * the next paint.
     */
    public static void paintDialog(final Graphics graphics) {
        if (BattleScene.pauseFlag && BattleScene.textRenderer != null) {
            BattleScene.textRenderer.paint(graphics);
        }
    }

    /**
     * Dropping the renderer makes the next showDialog build a fresh DialogBox. It returns true so
     * callers can record that the close happened.
     */
    private static boolean closeDialog() {
        BattleScene.pauseFlag = false;
        BattleScene.textRenderer = null;
        return true;
    }

    /**
     * Leaves the battle. Phase 5 also restores party members, and in modes 0 and 1 it restarts the
     * scene stored in liveBackScene at liveBackPos with showRestDone set before finishing. Both
     * branches finish the battle and advance the scene script.
     */
    private static void exitBattle() {
        UiPainter.stopOverlay();
        closeDialog();
        if (BattleScene.phase == 5) {
            GameData.restoreMembers();
            if (BattleScene.battleMode == 0 || BattleScene.battleMode == 1) {
                GameCanvas.instance.scene.showRestDone = true;
                GameCanvas.instance.scene.sceneId = (byte)GameData.liveBackScene;
                GameScene.entryPos = GameData.liveBackPos;
                GameScene.sceneScript.startScene((byte)GameData.liveBackScene, GameData.liveBackPos, true);
            }
            GameCanvas.instance.scene.finishBattle();
        }
        else {
            GameCanvas.instance.scene.finishBattle();
        }
        GameScene.sceneScript.advance(0);
    }

    /**
     * Rebuilds the item ListMenu from itemList, nine rows plus 12 tall and centred vertically.
     * With rowHeight 16, listHeight is 156, and on a 320-pixel screen listY is (320 - 156) / 2 =
     * 82. Quantities are shown, and as with skills the icon fields are loaded only for styles 2
     * and 3.
     */
    public static void buildItemPanel() {
        BattleScene.itemMenu = null;
        final short listWidth = (short)(GameCanvas.instance.screenWidth - 24);
        final byte rowHeight = (byte)WidgetUtil.rowHeight;
        final short listHeight = (short)(rowHeight * 9 + 12);
        final short listY = (short)((GameCanvas.instance.getHeight() - listHeight) / 2);
        (BattleScene.itemMenu = new ListMenu(12, listY, listWidth, listHeight)).itemStyle = GameConfig.pansShowType;
        BattleScene.itemMenu.showQuantity = 1;
        BattleScene.itemMenu.setFocused(true);
        final int cellWidth = BattleScene.itemMenu.getRowsHeight(1);
        // Nine visible rows. Columns are the width less 8 divided by the cell size, and the gaps
        // reuse rowHeight and that cell size.
        BattleScene.itemMenu.setGrid(9, (listWidth - 8) / cellWidth);
        BattleScene.itemMenu.setGaps(rowHeight, cellWidth);
        Image image = null;
        int w = 0;
        int h = 0;
        int frameIndex = 0;
        // A null itemList yields an empty menu with no selection set.
        for (int i = 0; BattleScene.itemList != null && i < BattleScene.itemList.length; ++i) {
            if (BattleScene.itemMenu.itemStyle > 1) {
                image = ResourceCache.loadImage(GameData.itemIconPaths[GameData.itemIconIndex[BattleScene.itemList[i][0] - 1][0] - 1][0], 1);
                w = Integer.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[BattleScene.itemList[i][0] - 1][0] - 1][1]);
                h = Integer.parseInt(GameData.itemIconPaths[GameData.itemIconIndex[BattleScene.itemList[i][0] - 1][0] - 1][2]);
                frameIndex = GameData.itemIconIndex[BattleScene.itemList[i][0] - 1][1] - 1;
            }
            if (BattleScene.itemMenu.itemStyle == 1) {
                BattleScene.itemMenu.addItem(GameData.itemNames[BattleScene.itemList[i][0] - 1], BattleScene.itemList[i][0], BattleScene.itemList[i][1], 1973790);
            }
            else if (BattleScene.itemMenu.itemStyle == 2) {
                BattleScene.itemMenu.addItem(image, w, h, frameIndex, BattleScene.itemList[i][0], BattleScene.itemList[i][1], 1973790);
            }
            else if (BattleScene.itemMenu.itemStyle == 3) {
                BattleScene.itemMenu.addItem(GameData.itemNames[BattleScene.itemList[i][0] - 1], image, w, h, frameIndex, BattleScene.itemList[i][0], BattleScene.itemList[i][1], 1973790);
            }
        }
        if (BattleScene.itemMenu.getItemCount() > 0) {
            BattleScene.itemMenu.selected = 0;
        }
    }

    /**
     * Draws a 20 by 3 frame and clears its two inner lines. It then fills both lines over a length
     * from WidgetUtil.scaleProportional of current against max across 18 pixels; nothing is filled
     * when that length is 0 or less.
     */
    public static void drawHpBar(final Graphics graphics, final int current, final int max, final int value, final int x, final int y) {
        final short width = (short)WidgetUtil.scaleProportional(current, max, 18);
        UiPainter.drawColorRect(graphics, x, y, 20, 3, 0);
        UiPainter.drawColorLine(graphics, x + 1, y + 1, x + 1 + 20 - 2, y + 1, 0);
        UiPainter.drawColorLine(graphics, x + 1, y + 2, x + 1 + 20 - 2, y + 2, 0);
        if (width > 0) {
            UiPainter.drawColorLine(graphics, x + 1, y + 1, x + 1 + width, y + 1, 13452288);
            UiPainter.drawColorLine(graphics, x + 1, y + 2, x + 1 + width, y + 2, 13456640);
        }
    }

    /**
     * Draws a rounded badge six pixels tall whose last row sits at bottom - 1, with an outer
     * colour ring and an inner one. Inside goes a two-line fill, plus the numbers current and max
     * on either side of a centred sign tile. Style 1 switches to a second fill palette, and the
     * method always returns 15.
     */
    public static byte drawStatBadge(final Graphics graphics, final int style, final int current, final int max, final int width, final int x, final int bottom) {
        int y = bottom - 6;
        graphics.setColor(16378824);
        graphics.drawLine(x + 2, y, x + width - 1 - 2, y);
        graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
        graphics.drawLine(x + width - 1 - 1, y + 1, x + width - 1 - 1, y + 1);
        graphics.drawLine(x, y + 2, x, y + 2);
        graphics.drawLine(x + width - 1, y + 2, x + width - 1, y + 2);
        graphics.drawLine(x, y + 3, x, y + 3);
        graphics.drawLine(x + width - 1, y + 3, x + width - 1, y + 3);
        graphics.drawLine(x + 1, y + 4, x + 1, y + 4);
        graphics.drawLine(x + width - 1 - 1, y + 4, x + width - 1 - 1, y + 4);
        graphics.drawLine(x + 2, y + 5, x + width - 1 - 2, y + 5);
        graphics.setColor(5257775);
        graphics.drawLine(x + 2, y + 1, x + width - 1 - 2, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 2);
        graphics.drawLine(x + width - 1 - 1, y + 2, x + width - 1 - 1, y + 2);
        graphics.drawLine(x + 1, y + 3, x + 1, y + 3);
        graphics.drawLine(x + width - 1 - 1, y + 3, x + width - 1 - 1, y + 3);
        graphics.drawLine(x + 2, y + 4, x + width - 1 - 2, y + 4);
        int topColor = 16759344;
        int bottomColor = 12065294;
        if (style == 1) {
            topColor = 3193566;
            bottomColor = 342200;
        }
        // The fill spans the inner width in proportion to current over max, so max must not be 0.
        // With width 40, current 30 and max 60, the fill is (36 * 30) / 60 = 18 pixels.
        final short fill = (short)((width - 4) * current / max);
        UiPainter.fillColorRect(graphics, x + 2, y + 2, fill, 1, topColor);
        UiPainter.fillColorRect(graphics, x + 2, y + 3, fill, 1, bottomColor);
        final Image signImage = ResourceCache.loadImage("/gf/fuhao.png", 0);
        final Image numImage = ResourceCache.loadImage("/gf/num04.png", 0);
        ResourceUtil.drawImageTile(graphics, signImage, 7, 7, 1, x + width / 2, y, 33, 0);
        ResourceUtil.drawNumber(graphics, current, x + width / 2 - 3, y, numImage, 6, 7, 40);
        ResourceUtil.drawNumber(graphics, max, x + width / 2 + 3, y, numImage, 6, 7, 36);
        return 15;
    }
}
