/*
 * Runs the scripted events of a map scene. It loads area-triggered event definitions and
 * scene-exit links from text resources, and starts an event when the leader's trigger rectangle
 * overlaps an enabled event that is not yet done. update then steps through that event's script
 * one line at a time. Each line is an array of tokens whose first token names a command, and
 * runCommand and runActionCommand dispatch on it. A command either calls advance to move lineIndex
 * on, or leaves it in place so the script waits until advance is called again. Conditional
 * commands write conditionState, advance folds it into conditionMet, and braces record that result
 * per nesting depth so lines inside a failed block are passed over.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {
    /**
     * Set by start and cleared by finish, and also by the 改变角色AV command; while it is true the
     * matchers, tryStart, start and startAutoEvent return without starting anything.
     */
    public boolean busy;

    /**
     * Area events of the current scene as kept by loadEvents, or null when the file is missing or
     * no event passed its filters.
     */
    private ItemData[] events;
    /**
     * Scene-exit events built by loadLinkEvents; each carries one scene-change script line and the
     * destination entry row copied into entryPosition when it fires.
     */
    private ItemData[] linkEvents;
    /**
     * Last link found by matchLink; startScene reads it to decide whether entryPosition still has
     * to be looked up from the scene-change data.
     */
    private ItemData matchedLink;
    /**
     * Event the leader already stands in, as far as matchEvent is concerned; an event starts only
     * when this changes, so staying inside one area does not restart it on every call.
     */
    private ItemData activeEvent;
    /**
     * First enabled auto event, not yet done, that overlapped the trigger area on the latest
     * matchEvent call.
     */
    private ItemData matchedEvent;
    /**
     * Event whose script is running; set by start and cleared by finish, and update stops touching
     * the script once it is null.
     */
    ItemData current;
    /**
     * Non-auto event under the leader found by matchPending; hasPending below says whether one was
     * found on the latest call.
     */
    ItemData pendingTarget;
    public boolean hasPending;
    /**
     * Set by the 瞬移 teleport command; while set, matchEvent adopts an overlapped event as already
     * active instead of starting it, and the flag is cleared only once the leader stands in no
     * auto event area.
     */
    private boolean moved;
    /**
     * Outcome tested by the battle result commands, which pass on 2, 0 and 1 respectively; start
     * resets it to -1 so none of them passes before a value is written.
     */
    byte resultState;
    /**
     * Steps left in a 连续执行 run; update decrements it for each newly reached line, and advance(1)
     * moves on at once only while it is still positive.
     */
    private short chainCount;
    /**
     * Counter set together with chainCount; advance(0) and advance(2 or more) decrement it, and
     * advance(2 or more) moves to the next line only once it is 0.
     */
    private short chainLimit;
    /**
     * Result of the last settled condition, written by advance; start sets it true so a block that
     * follows no condition is entered.
     */
    private boolean conditionMet;
    /**
     * Outcome pending for the current line: 0 none, 1 passed, 2 failed. advance copies 1 or 2 into
     * conditionMet and resets it to 0.
     */
    private byte conditionState;
    /**
     * True from start until finish; update does nothing while it is false.
     */
    public boolean running;
    /**
     * Index into current.script of the line to run next.
     */
    private short lineIndex;
    private short lastLine = -1;
    /**
     * Set by 暂停 with a positive duration; update waits while it is set.
     */
    private boolean timerActive;
    /**
     * System.currentTimeMillis() value taken when the pause began.
     */
    private long pauseStart;
    /**
     * Pause length in milliseconds, taken from the 暂停 token as a short.
     */
    private short pauseDuration;
    private boolean inComment;
    /**
     * Flat pairs of (depth, flag) pushed by each { line: flag 1 when conditionMet was true on
     * entry, 0 when it was false.
     */
    private short[] depthFlags;
    /**
     * Current brace nesting depth, 0 outside any block.
     */
    private short depth;
    /**
     * Flat pairs of (depth as a decimal string, choice text) filled by recordChoice and read by
     * 选择了.
     */
    private String[] choiceMap;
    /**
     * Area-less events from loadAutoEvents, shared by all runners and addressed by 1-based number.
     */
    public static ItemData[] autoEvents;
    /**
     * Raised by the 执行自动事件 command; this class only ever sets it.
     */
    public static boolean autoRunning = false;

    /**
     * Stores a choice under the current depth, replacing an earlier choice at that depth or
     * appending a new pair, so a 选择了 line at the same depth can compare against it; the } that
     * closes the block drops the pair. Example: at depth 1 with {"1","A"}, recordChoice("B")
     * rewrites it to {"1","B"}, while at depth 2 it grows to {"1","A","2","B"}.
     */
    public final void recordChoice(String choice) {
        if (this.choiceMap == null) {
            this.choiceMap = new String[2];
            this.choiceMap[0] = String.valueOf(this.depth);
            this.choiceMap[1] = choice;
        } else {
            // Keys are compared as strings, which works because every key is written with
            // String.valueOf(depth).
            for (int idx = 0; idx < this.choiceMap.length; idx += 2) {
                if (this.choiceMap[idx].equals(String.valueOf(this.depth))) {
                    this.choiceMap[idx+1] = choice;
                    return;
                }
            }
            // Grows the array by one pair; the last two slots receive the new key and value.
            String[] newPair = new String[this.choiceMap.length + 2];
            System.arraycopy(this.choiceMap, 0, newPair, 0, this.choiceMap.length);
            this.choiceMap = newPair;
            newPair[newPair.length - 2] = String.valueOf(this.depth);
            newPair[newPair.length - 1] = choice;
        }
    }

    /**
     * Replaces events with the definitions in filename that apply to the given phase. A missing
     * file leaves events null, and so does a file in which no event passes the filters.
     */
    public final void loadEvents(String filename, int phase) {
        this.events = null;
        String text;
        if ((text = ResourceUtil.readText(filename)) == null) {
            return;
        }
        Vector events = new Vector();
        // eventAmount fixes how many sections are looked up, numbered from 1 as event1: to
        // event1End, event2: to event2End and so on.
        short count = ResourceUtil.getShortValue(text, "eventAmount");
        for (int i = 0; i < count; ++i) {
            String def;
            if ((def = ResourceUtil.extractSection(text, new StringBuffer().append("event").append(i + 1).append(":").toString(), new StringBuffer().append("event").append(i + 1).append("End").toString())) == null) {
                // A missing section is skipped, so gaps in the numbering do no harm.
                continue;
            }
            short id = ResourceUtil.getShortValue(def, "id");
            ResourceUtil.getByteValue(def, "type");
            short[] phases = ResourceUtil.getShortArrayValue(def, "phase");
            String name = ResourceUtil.getValue(def, "name");
            short[] area   = ResourceUtil.getShortArrayValue(def, "area");
            boolean auto   = ResourceUtil.isFlagSet(def, "auto");
            boolean loop   = ResourceUtil.isFlagSet(def, "loop");
            boolean enable = ResourceUtil.isFlagSet(def, "enable");
            String[][] script = ResourceUtil.readStringMatrix(def, "script:", "scriptEnd", null);
            // Keeps the event only if it has an area and either lists no phases or lists the
            // current phase or phase 0. Example: with phase 2, phases {2,4} and {0} are kept, {3}
            // is dropped, and any event lacking area is dropped.
            if (area != null && (phases == null || (phases != null && (ResourceUtil.containsShort(phases, phase) || ResourceUtil.containsShort(phases, 0))))) {
                ItemData ev = new ItemData();
                ev.id     = id;
                ev.name   = name;
                ev.area   = area;
                ev.auto   = auto;
                ev.loop   = loop;
                ev.enabled = enable;
                ev.script = script;
                events.addElement(ev);
            }
        }
        // Stays null rather than a zero-length array when nothing was kept; the matchers and draw
        // test for null.
        if (events.size() > 0) {
            this.events = new ItemData[events.size()];
            events.copyInto(this.events);
        }
    }

    /**
     * Builds the scene-exit events of sceneId from the shared scene-change text. Trigger
     * rectangles come from the S<id>A block, targets from the Connect rows whose first column is
     * this scene, and the two are paired by position.
     */
    public final void loadLinkEvents(int sceneId) {
        this.linkEvents = null;
        // loadSceneChange fills DataInit.sceneChangeText; when that stays null no links are built.
        DataInit.loadSceneChange();
        String text = DataInit.sceneChangeText;
        if (text == null) {
            return;
        }
        Vector links = new Vector();
        short[][] areas = ResourceUtil.readShortMatrix(text, new StringBuffer().append("S").append(sceneId).append("A:").toString(), new StringBuffer().append("S").append(sceneId).append("AEnd").toString(), "=");
        // Only for the scene in sceneIds[0] and while GameData.ready is set, the flag is consumed
        // and the start position is picked from this scene's S<id>P rows, so it happens once per
        // setting of ready.
        if (sceneId == GameData.sceneIds[0] && GameData.ready) {
            GameData.ready = false;
            short[][] entries;
            if ((entries = ResourceUtil.readShortMatrix(text, new StringBuffer().append("S").append(sceneId).append("P:").toString(), new StringBuffer().append("S").append(sceneId).append("PEnd").toString(), "=")) != null) {
                short entry;
                // sceneIds[1] is a 1-based entry row; zero, negative or too-large values fall back
                // to the first row. Example: 2 with three rows uses entries[1], while 0 or 4 uses
                // entries[0].
                if ((entry = GameData.sceneIds[1]) > 0 && entry <= entries.length) {
                    GameData.entryPosition = entries[entry - 1];
                } else {
                    GameData.entryPosition = entries[0];
                }
            }
        }
        short[][] connectData;
        if ((connectData = ResourceUtil.readShortMatrix(text, "Connect:", "ConnectEnd", "=")) == null) {
            return;
        }
        // Collects this scene's Connect rows in file order; index i later pairs with the i-th
        // rectangle of the A block.
        short[][] matched = null;
        for (int i = 0; i < connectData.length; ++i) {
            if (connectData[i][0] == sceneId) {
                matched = ResourceUtil.appendShortArray(matched, connectData[i]);
            }
        }
        if (matched == null) {
            return;
        }
        // Without an A block maxLinks stays 0 and no link is made.
        short maxLinks = 0;
        if (areas != null) {
            maxLinks = (short)areas.length;
        }

        // Builds only as many links as there are both rectangles and matching Connect rows.
        // Example: three rectangles and two rows give two links.
        for (int i = 0; i < maxLinks && i < matched.length; ++i) {
            if (matched[i] != null) {
                // Columns 2 and 3 of a Connect row give the destination scene and its 1-based
                // entry row; column 1 is not read here. Example: row {4, x, 7, 2} in scene 4 gives
                // a link whose destination is the second row of S7P.
                short destScene = matched[i][2];
                short destIndex = matched[i][3];
                short[][] destEntries = ResourceUtil.readShortMatrix(text, new StringBuffer().append("S").append(destScene).append("P:").toString(), new StringBuffer().append("S").append(destScene).append("PEnd").toString(), "=");
                ItemData link = new ItemData();
                // Id 0 with loop set means update never records the link as done, so it fires each
                // time the leader enters it.
                link.id     = 0;
                link.area   = areas[i];
                link.auto   = true;
                link.loop   = true;
                link.enabled = true;
                link.destination = destEntries[destIndex - 1];
                // The script is a single scene-change command of the kind runCommand handles,
                // carrying destination scene and entry row.
                link.script = new String[][] { { "换场景", String.valueOf(destScene), String.valueOf(destIndex) } };
                links.addElement(link);
            }
        }

        if (links.size() > 0) {
            this.linkEvents = new ItemData[links.size()];
            links.copyInto(this.linkEvents);
        }
    }

    /**
     * Starts the first enabled, auto event not yet done whose area overlaps triggerArea, but only
     * on entering it: activeEvent remembers the event already under the leader, so that event is
     * not restarted until the leader leaves its area or moves into another one. Nothing happens
     * while busy, without a leader, or while the leader is active or moving.
     */
    public final void matchEvent(short[] triggerArea) {
        if (this.busy) {
            return;
        }
        if (GameData.getLeader() != null) {
            if (GameData.getLeader().active || GameData.getLeader().moving) {
                return;
            }
            if (!this.busy && triggerArea != null) {
                this.matchedEvent = null;
                // The first overlapping event in file order wins. Areas hold x, y, width and
                // height, the same order draw passes to drawRect.
                for (int i = 0; this.events != null && i < this.events.length; ++i) {
                    if (ResourceUtil.intersects(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3], triggerArea[0], triggerArea[1], triggerArea[2], triggerArea[3]) && this.events[i].enabled && this.events[i].auto && !GameData.isEventDone(this.events[i].id)) {
                        this.matchedEvent = this.events[i];
                        break;
                    }
                }
            } else {
                this.matchedEvent = null;
            }
            if (this.matchedEvent != null) {
                // After a teleport the overlapped event is adopted as active without starting,
                // because the branches below then see it as unchanged.
                if (this.moved) {
                    this.activeEvent = this.matchedEvent;
                }
                if (this.activeEvent == null) {
                    this.activeEvent = this.matchedEvent;
                    if (this.activeEvent.auto && this.activeEvent.enabled) {
                        this.tryStart(this.activeEvent);
                        return;
                    }
                } else if (this.activeEvent != this.matchedEvent) {
                    this.activeEvent = null;
                    this.activeEvent = this.matchedEvent;
                    if (this.activeEvent.auto && this.activeEvent.enabled) {
                        this.tryStart(this.activeEvent);
                        return;
                    }
                }
            } else {
                // Standing in no auto area forgets the active event and ends the teleport grace
                // set by 瞬移.
                this.activeEvent = null;
                if (this.moved) {
                    this.moved = false;
                }
            }
        }
    }

    /**
     * Like matchEvent but for scene links and without remembering an active link, so each call
     * that finds an overlapping link while idle starts it. It does nothing while a battle is
     * queued or the leader is active, but, unlike matchEvent, it does not wait for the leader to
     * stop moving.
     */
    public final void matchLink(short[] triggerArea) {
        if (this.busy) {
            return;
        }
        if (GameCanvas.instance.scene.battleQueued) {
            return;
        }
        if (GameData.getLeader() != null) {
            if (GameData.getLeader().active) {
                return;
            }
            ItemData[] linkEvents = this.linkEvents;
            if (!this.busy && triggerArea != null) {
                this.matchedLink = null;
                for (int i = 0; linkEvents != null && i < linkEvents.length; ++i) {
                    if (ResourceUtil.intersects(linkEvents[i].area[0], linkEvents[i].area[1], linkEvents[i].area[2], linkEvents[i].area[3], triggerArea[0], triggerArea[1], triggerArea[2], triggerArea[3]) && linkEvents[i].enabled && linkEvents[i].auto && !GameData.isEventDone(linkEvents[i].id)) {
                        this.matchedLink = linkEvents[i];
                        break;
                    }
                }
            } else {
                this.matchedLink = null;
            }
            if (this.matchedLink != null && this.matchedLink.auto) {
                // Written before the start so the entry position is ready when the link's
                // scene-change line calls startScene, which then leaves it alone because
                // matchedLink is set.
                GameData.entryPosition = this.matchedLink.destination;
                if (this.matchedLink.enabled) {
                    this.tryStart(this.matchedLink);
                }
            }
        }
    }

    /**
     * Looks for an enabled, non-auto event not yet done under the leader and publishes it through
     * hasPending and pendingTarget, clearing both when none overlaps. It starts nothing itself;
     * the first match in file order wins.
     */
    public final void matchPending(short[] triggerArea) {
        if (this.busy) {
            return;
        }
        if (triggerArea == null) {
            return;
        }
        if (GameData.getLeader().active) {
            return;
        }
        boolean found = false;
        for (int i = 0; this.events != null && i < this.events.length; ++i) {
            if (ResourceUtil.intersects(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3], triggerArea[0], triggerArea[1], triggerArea[2], triggerArea[3]) && this.events[i].enabled && !this.events[i].auto && !GameData.isEventDone(this.events[i].id)) {
                this.hasPending = true;
                this.pendingTarget = this.events[i];
                found = true;
                break;
            }
        }
        if (!found) {
            this.hasPending = false;
            this.pendingTarget = null;
        }
    }

    /**
     * Hands ev to start only when it is flagged auto and no script is busy.
     */
    private void tryStart(ItemData ev) {
        if (this.busy) {
            return;
        }
        if (ev.auto) {
            this.start(ev);
        }
    }

    public final void start(ItemData ev) {
        if (this.busy) {
            return;
        }
        this.busy = true;
        this.current = ev;
        this.lineIndex = 0;
        this.lastLine = -1;
        this.resultState = -1;
        this.depth = 0;
        this.choiceMap = null;
        this.depthFlags = null;
        // Every party member's animation frame is reset to 0 as the script takes over.
        for (int i = 0; i < GameData.members.length; ++i) {
            GameData.members[i].resetFrame(0);
        }
        this.conditionMet = true;
        this.conditionState = 0;
        this.chainCount = 0;
        this.chainLimit = 0;
        this.running = true;
    }

    public final void update() {
        if (!this.running) {
            return;
        }
        if (this.timerActive) {
            // While a 暂停 pause is running the whole update is skipped; once more than
            // pauseDuration milliseconds have passed, the pause line is stepped past and execution
            // continues in this same call.
            if (System.currentTimeMillis() - this.pauseStart <= this.pauseDuration) {
                return;
            }
            this.timerActive = false;
            this.advance(0);
        }

        for (int i = 0; this.current != null && this.current.script != null && i < this.current.script.length; ++i) {
            // Only the line at lineIndex is considered; since i only grows, one call can move
            // forward through the script but never revisit an earlier line.
            if (i != this.lineIndex) {
                continue;
            }
            if (this.lineIndex <= this.lastLine) {
                continue;
            }
            this.lastLine = this.lineIndex;
            // Each newly reached line uses up one chain step before its command runs, so an
            // advance(1) inside that command already sees the reduced count.
            if (this.chainCount > 0) {
                --this.chainCount;
            }
            if (!this.inComment) {
                if (this.current.script[i][0].startsWith("/*")) {
                    this.inComment = true;
                } else {
                    // continue skips the increment below; the command itself decides through
                    // advance whether the script moves on.
                    this.runCommand(this.current.script[i], 0);
                    continue;
                }
            } else if (this.current.script[i][0].startsWith("*/")) {
                this.inComment = false;
            }
            ++this.lineIndex;
        }

        // Running past the last line ends the script; a non-loop event with a positive id is
        // recorded as done so the matchers skip it afterwards, while looping events and id 0
        // events such as links stay repeatable.
        if (this.current != null && this.current.script != null && this.lineIndex > this.current.script.length - 1) {
            if (this.current != null && !this.current.loop && this.current.id > 0) {
                GameData.markEventDone((int)this.current.id);
            }
            this.finish();
        }
    }

    /**
     * Ends the script and releases the runner, then wakes each suspended map sprite of kind 1: it
     * is treated as a Mover, turned to its queued direction when that is 0 or more, has the queue
     * reset to -1, and is engaged again.
     */
    private void finish() {
        this.running = false;
        this.current = null;
        this.busy = false;
        Sprite[] sprites = GameCanvas.instance.scene.tileMap.sprites;
        for (int i = 0; sprites != null && i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].kind == 1) {
                Mover mover = (Mover)sprites[i];
                if (mover.suspended) {
                    mover.suspended = false;
                    if (mover.pendingDirection >= 0) {
                        mover.setDirection(mover.pendingDirection);
                    }
                    mover.pendingDirection = -1;
                    mover.engage();
                }
            }
        }
    }

    /**
     * Runs one command whose keyword is line[offset], with the following tokens as arguments.
     * Conditional commands call it again with the offset of the command that follows their own
     * arguments, so one line can chain several tests before an action. Keywords not handled here
     * go to runActionCommand, and one that neither method knows is stepped over with advance(0).
     */
    private void runCommand(String[] line, int offset) {
        // Braces are handled before the skip test below, so nesting stays counted even inside a
        // block that is being passed over. A closing brace drops the depth flag and recorded
        // choice of the block it closes, then leaves that depth.
        if (line[offset].equals("}")) {
            if (this.depthFlags != null) {
                short matchIdx = -1;
                // Scans pairs from the end toward the front and keeps overwriting matchIdx, so it
                // ends at the earliest pair for the current depth and everything from there on is
                // cut. Example: {1,1, 2,0} at depth 2 gives matchIdx 2 and leaves {1,1}; at depth
                // 1 it gives 0 and the array becomes null.
                for (int idx = this.depthFlags.length - 1; idx > 0; idx -= 2) {
                    if (this.depthFlags[idx - 1] == this.depth) {
                        matchIdx = (short)(idx - 1);
                    }
                }
                if (matchIdx > 0) {
                    short[] newArr = new short[matchIdx];
                    System.arraycopy(this.depthFlags, 0, newArr, 0, newArr.length);
                    this.depthFlags = newArr;
                } else if (matchIdx == 0) {
                    this.depthFlags = null;
                }
            }
            // The same cut is applied to the choices, whose string keys are parsed back to numbers
            // for the comparison.
            if (this.choiceMap != null) {
                short matchIdx = -1;
                for (int idx = this.choiceMap.length - 1; idx > 0; idx -= 2) {
                    if (ResourceUtil.parseInt(this.choiceMap[idx - 1]) == this.depth) {
                        matchIdx = (short)(idx - 1);
                    }
                }
                if (matchIdx > 0) {
                    String[] newArr = new String[matchIdx];
                    System.arraycopy(this.choiceMap, 0, newArr, 0, newArr.length);
                    this.choiceMap = newArr;
                } else if (matchIdx == 0) {
                    this.choiceMap = null;
                }
            }
            // Depth never drops below 0, so a } outside any block only advances.
            if (this.depth > 0) {
                --this.depth;
            }
            this.advance(0);
        } else if (line[offset].equals("{")) {
            ++this.depth;
            boolean cond = this.conditionMet;
            if (this.depthFlags != null) {
                boolean found = false;
                for (int idx = 0; idx < this.depthFlags.length; idx += 2) {
                    if (this.depthFlags[idx] == this.depth) {
                        this.depthFlags[idx + 1] = cond ? (short)1 : 0;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    short[] newArr = new short[this.depthFlags.length + 2];
                    System.arraycopy(this.depthFlags, 0, newArr, 0, this.depthFlags.length);
                    this.depthFlags = newArr;
                    newArr[newArr.length - 2] = this.depth;
                    newArr[newArr.length - 1] = cond ? (short)1 : 0;
                }
            } else {
                this.depthFlags = new short[2];
                this.depthFlags[0] = this.depth;
                this.depthFlags[1] = cond ? (short)1 : 0;
            }
            this.advance(0);
        } else {
            // skip stays true when the command should run; it turns false when any enclosing
            // block, one whose depth is not above the current depth, was entered with a failed
            // condition, and then the line is passed over without effect. Example: flags {1,1,
            // 2,0} at depth 2 pass every line over; after the closing } removes the depth-2 pair,
            // lines at depth 1 run again.
            boolean skip = true;
            for (int idx = 0; this.depthFlags != null && idx < this.depthFlags.length - 1; idx += 2) {
                if (this.depthFlags[idx] <= this.depth && this.depthFlags[idx + 1] == 0) {
                    skip = false;
                    break;
                }
            }
            if (!skip) {
                this.advance(0);
            } else if (line[offset].equals("对话")) {
                GameCanvas.instance.scene.showDialog(line, offset + 1);
                this.advance(1);
            } else if (line[offset].equals("战斗")) {
                GameCanvas.instance.scene.startScriptBattle(line, offset + 1);
            } else if (line[offset].equals("普通战斗")) {
                BattleScene.battleMode = 1;
                GameCanvas.instance.scene.startScriptBattle(line, offset + 1);
            } else if (line[offset].equals("剧情战斗")) {
                BattleScene.battleMode = 3;
                GameCanvas.instance.scene.startScriptBattle(line, offset + 1);
            } else if (line[offset].equals("必败战斗")) {
                BattleScene.battleMode = 4;
                GameCanvas.instance.scene.startScriptBattle(line, offset + 1);
            } else if (line[offset].equals("改变角色AV")) {
                if (GameData.members[ResourceUtil.parseInt(line[offset + 1]) - 1] != null) {
                    GameData.members[ResourceUtil.parseInt(line[offset + 1]) - 1].animation.loadWithFlags(line[offset + 2], "/role/pics/", 0);
                    GameData.members[ResourceUtil.parseInt(line[offset + 1]) - 1].speed = 5;
                    this.busy = false;
                }
                this.advance(0);
            } else if (line[offset].equals("清除BOSS") || line[offset].equals("清除敌人") || line[offset].equals("清除人物")) {
                byte mode = 0;
                if (offset + 2 < line.length) {
                    mode = ResourceUtil.parseByte(line[offset + 2]);
                }
                GameCanvas.instance.scene.clearRole(ResourceUtil.parseInt(line[offset + 1]), mode);
            } else if (line[offset].equals("复活角色")) {
                // Revives the role with the given id through GameScene and moves on.
                GameScene.reviveRole(ResourceUtil.parseInt(line[offset + 1]));
                this.advance(0);
            } else if (line[offset].equals("更新阶段")) {
                // Sets the game phase; Byte.parseByte throws NumberFormatException for a token
                // outside -128 to 127 or not a number.
                GameData.state = Byte.parseByte(line[offset + 1]);
                this.advance(0);
            } else if (line[offset].equals("去除事件") || line[offset].equals("完成事件")) {
                // Both keywords record one event id as done through GameData.markEventDone.
                GameData.markEventDone(ResourceUtil.parseInt(line[offset + 1]));
                this.advance(0);
            } else if (line[offset].equals("恢复事件") || line[offset].equals("撤完成事件")) {
                // Every token after the keyword is an event id to clear, so one line can restore
                // several events.
                for (int idx = 1; offset + idx < line.length; ++idx) {
                    GameData.clearEventDone(ResourceUtil.parseInt(line[offset + idx]));
                }
                this.advance(0);
            } else if (line[offset].equals("显示角色")) {
                // Slot 0 of the party is the one shown or hidden here; an empty slot is ignored.
                if (GameData.members[0] != null) {
                    GameData.members[0].visible = true;
                }
                this.advance(0);
            } else if (line[offset].equals("隐藏角色")) {
                if (GameData.members[0] != null) {
                    GameData.members[0].visible = false;
                }
                this.advance(0);
            } else if (line[offset].equals("获取材料")) {
                // Count defaults to 1 when the second argument is missing; the 获取装备 branch below
                // defaults to 2 instead.
                if (offset + 2 <= line.length - 1) {
                    GameData.addStuff(ResourceUtil.parseInt(line[offset + 1]), ResourceUtil.parseInt(line[offset + 2]));
                } else {
                    GameData.addStuff(ResourceUtil.parseInt(line[offset + 1]), 1);
                }
                this.advance(0);
            } else if (line[offset].equals("获取道具")) {
                if (offset + 2 <= line.length - 1) {
                    GameData.addItem(ResourceUtil.parseInt(line[offset + 1]), ResourceUtil.parseInt(line[offset + 2]));
                } else {
                    GameData.addItem(ResourceUtil.parseInt(line[offset + 1]), 1);
                }
                this.advance(0);
            } else if (line[offset].equals("获取装备")) {
                if (offset + 2 <= line.length - 1) {
                    Equipment.addEquipment(ResourceUtil.parseInt(line[offset + 1]), ResourceUtil.parseInt(line[offset + 2]));
                } else {
                    Equipment.addEquipment(ResourceUtil.parseInt(line[offset + 1]), 2);
                }
                this.advance(0);
            } else if (line[offset].equals("获取技能")) {
                // With role id and skill the role is found by id through the scene, and a missing
                // role is ignored; with only a skill id the skill goes to the leader; with no
                // argument the line only advances.
                if (offset + 2 <= line.length - 1) {
                    int roleNum = ResourceUtil.parseInt(line[offset + 1]);
                    byte skillType = ResourceUtil.parseByte(line[offset + 2]);
                    Role role;
                    if ((role = GameCanvas.instance.scene.findRoleById(roleNum)) != null) {
                        Skill.addSkill(role, (int)skillType);
                    }
                } else if (offset + 1 <= line.length - 1) {
                    Skill.addSkill(GameData.getLeader(), ResourceUtil.parseInt(line[offset + 1]));
                }
                this.advance(0);
            } else if (line[offset].equals("扣除技能")) {
                // Same argument forms as 获取技能, but each removal is followed by saving the party
                // members' state.
                if (offset + 2 <= line.length - 1) {
                    int roleNum = ResourceUtil.parseInt(line[offset + 1]);
                    byte skillType = ResourceUtil.parseByte(line[offset + 2]);
                    Role role;
                    if ((role = GameCanvas.instance.scene.findRoleById(roleNum)) != null) {
                        Skill.removeSkill(role, skillType);
                        GameData.saveMemberStates(GameData.members);
                    }
                } else if (offset + 1 <= line.length - 1) {
                    Skill.removeSkill(GameData.getLeader(), ResourceUtil.parseInt(line[offset + 1]));
                    GameData.saveMemberStates(GameData.members);
                }
                this.advance(0);
            } else if (line[offset].equals("提示信息")) {
                // Shows a message box from the remaining tokens and does not advance.
                DialogBox.show(line, offset + 1);
            } else if (line[offset].equals("处理失败")) {
                // Restores the party through GameData and moves on.
                GameData.restoreMembers();
                this.advance(0);
            } else if (line[offset].equals("换场景") || line[offset].equals("换场景2")) {
                // Tokens after scene and entry are appended to the scene's cameraSetup list before
                // the switch; the script does not advance, and startScene runs with a transition.
                for(int sceneIdx = offset + 3; sceneIdx < line.length; ++sceneIdx){
                    GameCanvas.instance.scene.cameraSetup = ResourceUtil.appendShort(GameCanvas.instance.scene.cameraSetup, ResourceUtil.parseInt(line[sceneIdx]));
                }
                this.startScene(ResourceUtil.parseByte(line[offset + 1]), ResourceUtil.parseByte(line[offset + 2]), true);
            } else if (line[offset].equals("瞬移")) {
                // Places the party at (x, y): every member takes x, the leader takes y, and each
                // follower stands the leader's speed further up than the member before, all facing
                // direction 0. Example: y 100 and leader speed 5 give 100, 95 and 90 for three
                // members. moved is set so the event under the new spot is not started straight
                // away.
                short xPos = ResourceUtil.parseShort(line[offset + 1]);
                short yPos = ResourceUtil.parseShort(line[offset + 2]);
                this.moved = true;
                for (int slot = 0; GameData.members != null && slot < GameData.members.length; ++slot) {
                    GameData.members[slot].x = xPos;
                    if (slot == 0) {
                        GameData.members[slot].y = yPos;
                    } else {
                        GameData.members[slot].y = (short)(GameData.members[slot-1].y - GameData.getLeader().speed);
                    }
                    GameData.members[slot].setDirection(0);
                    // The leader's trail is recorded once for each member placed.
                    GameData.getLeader().recordTrail();
                }
                this.advance(0);
            } else if (line[offset].equals("转向")) {
                GameData.getLeader().setDirection(ResourceUtil.parseInt(line[offset + 1]));
                this.advance(0);
            } else if (line[offset].equals("NPC转向") || line[offset].equals("人物转向")) {
                byte roleNum = ResourceUtil.parseByte(line[offset + 1]);
                byte dir = ResourceUtil.parseByte(line[offset + 2]);
                Mover mover;
                if ((mover = GameCanvas.instance.scene.findRoleById(roleNum)) != null) {
                    mover.setDirection(dir);
                }
                this.advance(0);
            } else if (line[offset].equals("走动")) {
                int dir = ResourceUtil.parseInt(line[offset + 1]);
                Role mover;
                if ((mover = GameCanvas.instance.scene.findRoleById(1)) != null) {
                    if (dir < 4) {
                        GameScene.moveRole(mover, dir, 3, ResourceUtil.parseInt(line[offset + 2]), 0, 0);
                    } else {
                        GameScene.moveRole(mover, dir, 3, ResourceUtil.parseInt(line[offset + 2]), ResourceUtil.parseInt(line[offset + 3]), ResourceUtil.parseInt(line[offset + 4]));
                    }
                }
                this.advance(1);
            } else if (line[offset].equals("人物走动")) {
                int targetId = ResourceUtil.parseInt(line[offset + 1]);
                int dir = ResourceUtil.parseInt(line[offset + 2]);
                Role mover;
                if ((mover = GameCanvas.instance.scene.findRoleById(targetId)) != null) {
                    if (dir < 4) {
                        GameScene.moveRole(mover, dir, 3, ResourceUtil.parseInt(line[offset + 3]), 0, 0);
                    } else {
                        GameScene.moveRole(mover, dir, 3, ResourceUtil.parseInt(line[offset + 3]), ResourceUtil.parseInt(line[offset + 4]), ResourceUtil.parseInt(line[offset + 5]));
                    }
                    this.advance(1);
                } else {
                    this.advance(2);
                }
            } else if (line[offset].equals("战斗胜利") || line[offset].equals("胜利动作")) {
                if (this.resultState == 2) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 1 < line.length) {
                        this.runCommand(line, offset + 1);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("战斗失败") || line[offset].equals("失败动作")) {
                if (this.resultState == 0) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 1 < line.length) {
                        this.runCommand(line, offset + 1);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("战斗逃跑") || line[offset].equals("逃跑动作")) {
                if (this.resultState == 1) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 1 < line.length) {
                        this.runCommand(line, offset + 1);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("对话中选择")) {
                if (GameCanvas.instance.scene.dialogBox == null) {
                    GameCanvas.instance.scene.dialogBox = new PagedMenu();
                }
                GameCanvas.instance.scene.dialogBox.items = new String[line.length - (offset + 1)];
                for (int idx = offset + 1; idx < line.length; ++idx) {
                    GameCanvas.instance.scene.dialogBox.items[idx - (offset + 1)] = line[idx];
                }
                GameCanvas.instance.scene.dialogBox.mode = PagedMenu.MODE_LIST;
                GameCanvas.instance.scene.dialogActive = true;
                GameScene.turnSpeakerToLeader();
                GameCanvas.instance.scene.dialogBox.active = true;
            } else if (line[offset].equals("选择了")) {
                String chosen = null;
                for (int idx = 0; this.choiceMap != null && idx < this.choiceMap.length - 1; idx += 2) {
                    if (ResourceUtil.parseInt(this.choiceMap[idx]) == this.depth) {
                        chosen = this.choiceMap[idx + 1];
                        break;
                    }
                }
                if (chosen != null && chosen.equals(line[offset + 1])) {
                    if(this.conditionState == 0) this.conditionState = 1;
                    if(offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("加入任务")) {
                GameData.addTask((short)Byte.parseByte(line[offset + 1]));
                this.advance(0);
            } else if (line[offset].equals("移除任务")) {
                GameData.removeTask((short)Byte.parseByte(line[offset + 1]));
                this.advance(0);
            } else if (line[offset].equals("有任务")) {
                if (ResourceUtil.containsShort(GameData.tasks, Integer.parseInt(line[offset + 1]))) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("无任务")) {
                if (!ResourceUtil.containsShort(GameData.tasks, Integer.parseInt(line[offset + 1]))) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("已发生事件")) {
                int eventId = Integer.parseInt(line[offset + 1]);
                if (ResourceUtil.containsShort(GameData.doneEvents, eventId)) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("未发生事件")) {
                int eventId = Integer.parseInt(line[offset + 1]);
                if (!ResourceUtil.containsShort(GameData.doneEvents, eventId)) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("有道具")) {
                if (GameData.countItem(ResourceUtil.parseInt(line[offset + 1])) > 0) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("无道具")) {
                if (GameData.countItem(Integer.parseInt(line[offset + 1])) <= 0) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 2 < line.length) {
                        this.runCommand(line, offset + 2);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("有技能")) {
                int roleIdx = ResourceUtil.parseInt(line[offset + 1]);
                int skillId = ResourceUtil.parseInt(line[offset + 2]);
                boolean has = Skill.indexOfSkill(((Role)GameData.members[roleIdx - 1]).skills, skillId) >= 0;
                if (has) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("无技能")) {
                int roleIdx = Integer.parseInt(line[offset + 1]);
                int skillId = Integer.parseInt(line[offset + 2]);
                if (Skill.indexOfSkill(((Role)GameData.members[roleIdx - 1]).skills, skillId) < 0) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.conditionState = 2;
                    this.advance(0);
                }
            } else if (line[offset].equals("技能等级")) {
                short roleId = ResourceUtil.parseShort(line[offset + 1]);
                Role role = Role.findById(GameData.members, roleId);
                short skillId = ResourceUtil.parseShort(line[offset + 2]);
                Skill skill = null;
                Skill[] skills = role == null ? null : role.skills;
                for (int si = 0; skills != null && si < skills.length; ++si) {
                    if (skills[si] != null && skills[si].skillId == skillId) {
                        skill = skills[si];
                        break;
                    }
                }
                String op = line[offset + 3];
                int lv = ResourceUtil.parseInt(line[offset + 4]);
                if (op.equals("大于")) {
                    if (skill != null && skill.level > lv) {
                        if (this.conditionState == 0) this.conditionState = 1;
                        if (offset + 5 < line.length) {
                            this.runCommand(line, offset + 5);
                        } else {
                            this.advance(0);
                        }
                    } else {
                        this.conditionState = 2;
                        this.advance(0);
                    }
                } else if (op.equals("小于")) {
                    if (skill != null && skill.level < lv) {
                        if (this.conditionState == 0) this.conditionState = 1;
                        if (offset + 5 < line.length) {
                            this.runCommand(line, offset + 5);
                        } else {
                            this.advance(0);
                        }
                    } else {
                        this.conditionState = 2;
                        this.advance(0);
                    }
                } else {
                    this.advance(0);
                }
            } else if (line[offset].equals("扣除道具")) {
                if (offset + 2 <= line.length - 1) {
                    GameData.removeItem(ResourceUtil.parseInt(line[offset + 1]), ResourceUtil.parseInt(line[offset + 2]));
                } else {
                    GameData.removeItem(ResourceUtil.parseInt(line[offset + 1]), 1);
                }
                this.advance(0);
            } else if (line[offset].equals("结束脚本") || line[offset].equals("结束任务")) {
                this.finish();
            } else if (line[offset].equals("游戏结局") || line[offset].equals("游戏结局2")) {
                Main.self.stopMusic();
                GameCanvas.instance.scene.endingIndex = ResourceUtil.parseByte(line[offset + 1]);
                if (line[offset].equals("游戏结局2")) {
                    GameCanvas.instance.scene.confirmChoice = 2;
                    this.finish();
                    GameData.markEventDone(ResourceUtil.parseInt(line[offset + 2]));
                } else {
                    GameCanvas.instance.scene.confirmChoice = 1;
                }
                GameScene.state = 3;
                GameCanvas.instance.scene.loadStory();
            } else if (line[offset].equals("游戏结局1")) {
                Main.self.stopMusic();
                GameCanvas.instance.scene.endingIndex = ResourceUtil.parseByte(line[offset + 1]);
                GameData.loaded = true;
                GameCanvas.instance.scene.loadStory();
                this.advance(0);
            } else if (line[offset].equals("场景抖动")) {
                GameCanvas.instance.scene.shaking = true;
                this.advance(0);
            } else if (line[offset].equals("场景抖动停")) {
                GameCanvas.instance.scene.shaking = false;
                this.advance(0);
            } else if (line[offset].equals("买道具")) {
                GameCanvas.instance.scene.openShop(0, ResourceUtil.parseInt(line[offset + 1]));
            } else if (line[offset].equals("买装备")) {
                GameCanvas.instance.scene.openShop(1, ResourceUtil.parseInt(line[offset + 1]));
            } else if (line[offset].equals("卖道具")) {
                GameCanvas.instance.scene.openShop(2, 0);
            } else if (line[offset].equals("卖装备")) {
                GameCanvas.instance.scene.openShop(3, 0);
            } else if (line[offset].equals("卖材料")) {
                GameCanvas.instance.scene.openShop(4, 0);
            } else if (line[offset].equals("升级装备")) {
                // Opens the upgrade screen with the given id and does not advance.
                GameCanvas.instance.scene.openUpgradeScreen(ResourceUtil.parseInt(line[offset + 1]));
            } else if (line[offset].equals("改变属性")) {
                int roleNum = Integer.parseInt(line[offset + 1]);
                int statIdx = Integer.parseInt(line[offset + 2]);
                int delta = Integer.parseInt(line[offset + 3]);
                Role role;
                if ((role = GameCanvas.instance.scene.findRoleById(roleNum)) != null) {
                    if (statIdx < role.stats.length) {
                        role.stats[statIdx] += delta;
                        GameData.saveMemberStates(new Role[] { role });
                    }
                }
                this.advance(0);
            } else if (line[offset].equals("移除NPC") || line[offset].equals("移除人物")) {
                short npcId = ResourceUtil.parseShort(line[offset + 1]);
                Mover npc;
                if ((npc = (Mover)GameCanvas.instance.scene.tileMap.findSprite(1, npcId)) != null) {
                    short npcX = npc.x;
                    short npcY = npc.y;
                    GameCanvas.instance.scene.tileMap.removeSprite(npc);
                    if (offset + 2 < line.length) {
                        String animPath = null;
                        byte animType;
                        // Only animation type 1 has a clip; with it the clip plays at the old
                        // position as the scene's transition animation and the script does not
                        // advance, while any other type advances at once.
                        if ((animType = ResourceUtil.parseByte(line[offset + 2])) == 1) {
                            animPath = "/av/sysAv/disappear.av";
                        }
                        if (animPath != null) {
                            AnimatedSprite anim = new AnimatedSprite();
                            anim.loadWithFlags(animPath, new StringBuffer().append(WidgetUtil.parentDirectory(animPath)).append("pics/").toString(), 0);
                            anim.setPosition(npcX, npcY);
                            GameCanvas.instance.scene.transitionAnim = anim;
                        } else {
                            this.advance(0);
                        }
                    } else {
                        this.advance(0);
                    }
                } else {
                    this.advance(0);
                }
            } else if (line[offset].equals("改复活点")) {
                // Stores the scene and entry row used as the revive point.
                GameData.liveBackScene = ResourceUtil.parseShort(line[offset + 1]);
                GameData.liveBackPos = ResourceUtil.parseByte(line[offset + 2]);
                this.advance(0);
            } else if (line[offset].equals("道具数量")) {
                short itemId = ResourceUtil.parseShort(line[offset + 1]);
                String op = line[offset + 2];
                int count = ResourceUtil.parseInt(line[offset + 3]);
                if (op.equals("大于")) {
                    if (GameData.countItem(itemId) > count) {
                        if (this.conditionState == 0) this.conditionState = 1;
                        if (offset + 4 < line.length) {
                            this.runCommand(line, offset + 4);
                        } else {
                            this.advance(0);
                        }
                    } else {
                        this.conditionState = 2;
                        this.advance(0);
                    }
                } else if (op.equals("小于")) {
                    if (GameData.countItem(itemId) < count) {
                        if (this.conditionState == 0) this.conditionState = 1;
                        if (offset + 4 < line.length) {
                            this.runCommand(line, offset + 4);
                        } else {
                            this.advance(0);
                        }
                    } else {
                        this.conditionState = 2;
                        this.advance(0);
                    }
                } else {
                    this.advance(0);
                }
            } else if (line[offset].equals("判断属性")) {
                int roleNum = ResourceUtil.parseInt(line[offset + 1]);
                int statIdx = ResourceUtil.parseInt(line[offset + 2]);
                String op = line[offset + 3];
                int value = ResourceUtil.parseInt(line[offset + 4]);
                boolean found;
                if (op.equals("大于")) {
                    found = false;
                    for (int memberIdx = 0; GameData.savedStates != null && memberIdx < GameData.savedStates.length; ++memberIdx) {
                        if (GameData.savedStates[memberIdx].roleId == roleNum) {
                            if (GameData.savedStates[memberIdx].stats[statIdx] > value) {
                                if (this.conditionState == 0) this.conditionState = 1;
                                if (offset + 5 < line.length) {
                                    this.runCommand(line, offset + 5);
                                } else {
                                    this.advance(0);
                                }
                                found = true;
                                break;
                            }
                            this.conditionState = 2;
                        }
                    }
                    if (!found) {
                        this.advance(0);
                    }
                } else if (op.equals("小于")) {
                    found = false;
                    for (int memberIdx = 0; GameData.savedStates != null && memberIdx < GameData.savedStates.length; ++memberIdx) {
                        if (GameData.savedStates[memberIdx].roleId == roleNum) {
                            if (GameData.savedStates[memberIdx].stats[statIdx] < value) {
                                if (this.conditionState == 0) this.conditionState = 1;
                                if (offset + 5 < line.length) {
                                    this.runCommand(line, offset + 5);
                                } else {
                                    this.advance(0);
                                }
                                found = true;
                                break;
                            }
                            this.conditionState = 2;
                        }
                    }
                    if (!found) {
                        this.advance(0);
                    }
                } else {
                    this.advance(0);
                }
            } else if (!this.runActionCommand(line, offset)) {
                this.advance(0);
            }
        }
    }

    /**
     * Second half of the command table, returning true when line[offset] is one of its keywords;
     * each branch follows the same advance rules as runCommand, so true does not mean the script
     * moved on.
     */
    private boolean runActionCommand(String[] line, int offset) {
        // Plays animation index targetId on the role found by the targetType id, with the optional
        // next value as repeatCount (default 0), and sets playingAction; the script does not
        // advance here.
        if (line[offset].equals("播放动作")) {
            int targetType = ResourceUtil.parseInt(line[offset + 1]);
            int targetId = ResourceUtil.parseInt(line[offset + 2]);
            int delay = 0;
            if (offset + 3 < line.length) {
                delay = ResourceUtil.parseInt(line[offset + 3]);
            }
            Mover mover;
            if ((mover = GameCanvas.instance.scene.findRoleById(targetType)) != null) {
                mover.resetFrame(0);
                mover.animation.setAnimIndex(targetId);
                mover.repeatCount = delay;
                mover.playingAction = true;
            }
        } else if (line[offset].equals("休息")) {
            // Refills stat 3 to getMaxHp and stat 5 to getMaxMp for every party member, saves the
            // states and shows the text of the second token for the time in the first.
            Role role;
            for (int slot = 0; slot < GameData.members.length; ++slot) {
                role = (Role)GameData.members[slot];
                role.stats[3] = role.getMaxHp();
                role.stats[5] = role.getMaxMp();
            }
            GameData.saveMemberStates(GameData.members);
            GameCanvas.instance.scene.textTimer = ResourceUtil.parseByte(line[offset + 1]);
            GameCanvas.instance.scene.textContent = line[offset + 2];
            GameCanvas.instance.scene.showText = true;
            this.advance(0);
        } else if (line[offset].equals("加入队伍") || line[offset].equals("加入角色")) {
            int playerId = ResourceUtil.parseInt(line[offset + 1]);
            Sprite[] sprites = GameCanvas.instance.scene.tileMap.sprites;
            for (int si = 0; si < sprites.length; ++si) {
                if (sprites[si] != null && sprites[si].id == playerId && sprites[si].kind == 1) {
                    TileMap group = GameCanvas.instance.scene.tileMap;
                    short targetId = GameCanvas.instance.scene.tileMap.sprites[si].id;
                    for (int idx = 0; group.sprites != null && idx < group.sprites.length; ++idx) {
                        if (group.sprites != null && group.sprites[idx] != null && group.sprites[idx].id == targetId) {
                            group.sprites[idx] = null;
                        }
                    }
                    break;
                }
            }
            // The member is built from /bin/team.txt, added to the party, and placed on the map.
            String text = ResourceUtil.readText("/bin/team.txt");
            Role role = GameData.createMember(playerId, text);
            GameData.addMember(role, text);
            GameCanvas.instance.scene.tileMap.addSprite(role);
            // Only role ids 2 and 3 load battle faces, from their role<id>: to role<id>end section
            // of the same text.
            if (role.id == 2 || role.id == 3) {
                GameData.loadBattleFaces(role, ResourceUtil.extractSection(text, new StringBuffer().append("role").append(role.id).append(":").toString(), new StringBuffer().append("role").append(role.id).append("end").toString()));
            }
            // New members join with full HP and MP in stats 3 and 5.
            role.stats[3] = role.getMaxHp();
            role.stats[5] = role.getMaxMp();
            // An optional third token sets visibility: positive shows the role, zero or negative
            // hides it.
            if (line.length - offset > 2) {
                role.visible = ResourceUtil.parseInt(line[offset + 2]) > 0;
            }
            this.advance(0);
        } else if (line[offset].equals("离开队伍") || line[offset].equals("移除角色")) {
            // Removes the member with the given id and lets the scene refresh its role states.
            int roleNum = ResourceUtil.parseInt(line[offset + 1]);
            GameData.removeMember(roleNum);
            GameCanvas.instance.scene.updateRoleStates();
            this.advance(0);
        } else if (line[offset].equals("载入人物")) {
            // Arguments are role id, x, y and direction, then an optional style (default 0) and an
            // optional animation type.
            int roleNum = ResourceUtil.parseInt(line[offset + 1]);
            int destX = ResourceUtil.parseInt(line[offset + 2]);
            int destY = ResourceUtil.parseInt(line[offset + 3]);
            int destDir = ResourceUtil.parseInt(line[offset + 4]);
            byte animStyle = 0;
            if (offset + 5 < line.length) {
                animStyle = ResourceUtil.parseByte(line[offset + 5]);
            }
            if (offset + 6 < line.length) {
                byte animType = ResourceUtil.parseByte(line[offset + 6]);
                String animPath = null;
                if (animType == 1) {
                    animPath = "/av/sysAv/appear.av";
                }
                if (animPath != null) {
                    AnimatedSprite anim = new AnimatedSprite();
                    anim.loadWithFlags(animPath, new StringBuffer().append(WidgetUtil.parentDirectory(animPath)).append("pics/").toString(), 0);
                    anim.setPosition(destX, destY);
                    GameCanvas.instance.scene.transitionAnim = anim;
                    // The spawn is deferred: its arguments wait in pendingSpawn while the appear
                    // clip plays, and the script does not advance here.
                    GameCanvas.instance.scene.pendingSpawn = new short[] { (short)roleNum, (short)destX, (short)destY, (short)destDir, (short)animStyle };
                } else {
                    GameCanvas.instance.scene.spawnRole(roleNum, destX, destY, destDir, animStyle);
                    this.advance(0);
                }
            } else {
                GameCanvas.instance.scene.spawnRole(roleNum, destX, destY, destDir, animStyle);
                this.advance(0);
            }
        } else if (line[offset].equals("停止人物抖动")) {
            int targetId = ResourceUtil.parseInt(line[offset + 1]);
            Mover mover;
            if ((mover = GameCanvas.instance.scene.findRoleById(targetId)) != null) {
                mover.shaking = false;
            }
            this.advance(0);
        } else if (line[offset].equals("启动人物抖动")) {
            int targetId = ResourceUtil.parseInt(line[offset + 1]);
            Mover mover;
            if ((mover = GameCanvas.instance.scene.findRoleById(targetId)) != null) {
                mover.shaking = true;
            }
            this.advance(0);
        } else if (line[offset].equals("有装备")) {
            // Passes when Equipment.hasEquipment reports the item for the two ids and the byte
            // given; 无装备 below is the inverse.
            boolean has = Equipment.hasEquipment(ResourceUtil.parseInt(line[offset + 1]), ResourceUtil.parseInt(line[offset + 2]), ResourceUtil.parseByte(line[offset + 3]));
            if (has) {
                if (this.conditionState == 0) this.conditionState = 1;
                if (offset + 4 < line.length) {
                    this.runCommand(line, offset + 4);
                } else {
                    this.advance(0);
                }
            } else {
                this.conditionState = 2;
                this.advance(0);
            }
        } else if (line[offset].equals("无装备")) {
            boolean has = Equipment.hasEquipment(ResourceUtil.parseInt(line[offset + 1]), ResourceUtil.parseInt(line[offset + 2]), ResourceUtil.parseByte(line[offset + 3]));
            if (!has) {
                if (this.conditionState == 0) this.conditionState = 1;
                if (offset + 4 < line.length) {
                    this.runCommand(line, offset + 4);
                } else {
                    this.advance(0);
                }
            } else {
                this.conditionState = 2;
                this.advance(0);
            }
        } else if (line[offset].equals("装备等级")) {
            // Looks up a bag slot by id and compares its level; a pass returns early after running
            // the rest of the line, while a failure or an unknown operator falls through to the
            // single advance at the end.
            Equipment equip = GameData.findBagSlot(ResourceUtil.parseShort(line[offset + 1]));
            String op = line[offset + 2];
            int threshold = ResourceUtil.parseInt(line[offset + 3]);
            if (op.equals("大于")) {
                if (equip != null && equip.level > threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 4 < line.length) {
                        this.runCommand(line, offset + 4);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            } else if (op.equals("小于")) {
                if (equip != null && equip.level < threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 4 < line.length) {
                        this.runCommand(line, offset + 4);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        } else if (line[offset].equals("熟练度")) {
            // Compares GameData.compoundExpInit with the threshold, returning early on a pass like
            // 装备等级.
            String op = line[offset + 1];
            int threshold = ResourceUtil.parseInt(line[offset + 2]);
            if (op.equals("大于")) {
                if (GameData.compoundExpInit > threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            } else if (op.equals("小于")) {
                if (GameData.compoundExpInit < threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        } else if (line[offset].equals("改变熟练度")) {
            // Adds the signed amount, then clamps the total so it does not go below 0.
            GameData.compoundExpInit += ResourceUtil.parseShort(line[offset + 1]);
            if (GameData.compoundExpInit < 0) {
                GameData.compoundExpInit = 0;
            }
            this.advance(0);
        } else if (line[offset].equals("金钱数量")) {
            // Compares GameData.money with the threshold, returning early on a pass.
            String op = line[offset + 1];
            int threshold = ResourceUtil.parseInt(line[offset + 2]);
            if (op.equals("大于")) {
                if (GameData.money > threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            } else if (op.equals("小于")) {
                if (GameData.money < threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        } else if (line[offset].equals("平移")) {
            byte roleNum = Byte.parseByte(line[offset + 1]);
            byte dir = Byte.parseByte(line[offset + 2]);
            Mover mover;
            if ((mover = GameCanvas.instance.scene.findRoleById(roleNum)) != null) {
                switch (dir) {
                    case 0:
                        mover.y += Integer.parseInt(line[offset + 3]);
                        break;
                    case 1:
                        mover.y -= Integer.parseInt(line[offset + 3]);
                        break;
                    case 2:
                        mover.x -= Integer.parseInt(line[offset + 3]);
                        break;
                    case 3:
                        mover.x += Integer.parseInt(line[offset + 3]);
                        break;
                }
            }
            this.advance(0);
        } else if (line[offset].equals("连续执行")) {
            this.advance(0);
            this.chainCount = Short.parseShort(line[offset + 1]);
            this.chainLimit = this.chainCount;
        } else if (line[offset].equals("变速走动")) {
            // Like 人物走动 with an explicit speed; a missing role is ignored and advance(1) waits on
            // the line outside a chain.
            int targetId = Integer.parseInt(line[offset + 1]);
            int speed = Integer.parseInt(line[offset + 2]);
            int dir = Integer.parseInt(line[offset + 3]);
            Role mover;
            if ((mover = GameCanvas.instance.scene.findRoleById(targetId)) != null) {
                if (dir < 4) {
                    GameScene.moveRole(mover, dir, speed, Integer.parseInt(line[offset + 4]), 0, 0);
                } else {
                    GameScene.moveRole(mover, dir, speed, Integer.parseInt(line[offset + 4]), Integer.parseInt(line[offset + 5]), Integer.parseInt(line[offset + 6]));
                }
            }
            this.advance(1);
        } else if (line[offset].equals("改变金钱")) {
            int delta = Integer.parseInt(line[offset + 1]);
            // Adds the signed amount and clamps money at 0.
            GameData.money += delta;
            if (GameData.money < 0) {
                GameData.money = 0;
            }
            this.advance(0);
        } else if (line[offset].equals("继承条件")) {
            // Runs the rest of the line only when the last settled condition passed; it sets no
            // conditionState of its own.
            if (this.conditionMet) {
                this.runCommand(line, offset + 1);
            } else {
                this.advance(0);
            }
        } else if (line[offset].equals("播放背景音乐")) {
            // Restarts the scene's own music path at the configured volume.
            Main.self.playMusic(GameCanvas.instance.scene.musicPath, -1, GameConfig.musicVolume);
            this.advance(0);
        } else if (line[offset].equals("停止背景音乐")) {
            // Stops music only when GameConfig.musicEnabled is set.
            if (GameConfig.musicEnabled) {
                Main.self.stopMusic();
            }
            this.advance(0);
        } else if (line[offset].equals("有同伴")) {
            // Passes when the map holds a kind-1 sprite with the given id.
            boolean allowed = false;
            int targetId = Integer.parseInt(line[offset + 1]);
            for (int si = 0; si < GameCanvas.instance.scene.tileMap.sprites.length; ++si) {
                if (GameCanvas.instance.scene.tileMap.sprites[si] != null && GameCanvas.instance.scene.tileMap.sprites[si].id == targetId && GameCanvas.instance.scene.tileMap.sprites[si].kind == 1) {
                    allowed = true;
                    break;
                }
            }
            if (allowed) {
                if (this.conditionState == 0) this.conditionState = 1;
                if (offset + 2 < line.length) {
                    this.runCommand(line, offset + 2);
                } else {
                    this.advance(0);
                }
            } else {
                this.conditionState = 2;
                this.advance(0);
            }
        } else if (line[offset].equals("已购BTH")) {
            // Passes while GameData.leaderActive is set, which the 开启飞行 command below sets.
            boolean allowed = false;
            if (GameData.leaderActive) {
                allowed = true;
            }
            if (allowed) {
                if (this.conditionState == 0) this.conditionState = 1;
                if (offset + 1 < line.length) {
                    this.runCommand(line, offset + 1);
                } else {
                    this.advance(0);
                }
            } else {
                this.conditionState = 2;
                this.advance(0);
            }
        } else if (line[offset].equals("飞行降落")) {
            // Lands the leader at its current position and direction when its state is not 0.
            Role leader;
            if ((leader = GameData.getLeader()).state != 0) {
                leader.land(leader.x, leader.y, leader.direction);
            }
            this.advance(0);
        } else if (line[offset].equals("切换焦点")) {
            // Type 0 fixes the camera on a point and type 1 makes it follow a map sprite, both
            // locking manual camera moves; neither advances, except when the sprite is missing,
            // and other types do nothing.
            byte type;
            if ((type = Byte.parseByte(line[offset + 1])) == 0) {
                GameCanvas.instance.scene.camTargetX = Short.parseShort(line[offset + 2]);
                GameCanvas.instance.scene.camTargetY = Short.parseShort(line[offset + 3]);
                GameCanvas.instance.scene.camMode = 0;
                GameCanvas.instance.scene.canMoveCamera = false;
                GameCanvas.instance.scene.camScripted = true;
            } else if (type == 1) {
                short targetId = Short.parseShort(line[offset + 2]);
                GameCanvas.instance.scene.focusSprite = GameCanvas.instance.scene.tileMap.findSprite(1, targetId);
                if (GameCanvas.instance.scene.focusSprite != null) {
                    GameCanvas.instance.scene.camMode = 1;
                    GameCanvas.instance.scene.canMoveCamera = false;
                    GameCanvas.instance.scene.camScripted = true;
                } else {
                    this.advance(0);
                }
            }
        } else if (line[offset].equals("恢复焦点")) {
            // Clears camScripted to hand the camera back; the script does not advance here.
            GameCanvas.instance.scene.canMoveCamera = false;
            GameCanvas.instance.scene.camScripted = false;
        } else if (line[offset].equals("显示表情")) {
            // The expression number is a 1-based row of GameData.emotionTable, whose columns hold
            // the clip path and its animation index.
            short targetId = (short)ResourceUtil.parseInt(line[offset + 1]);
            byte expression = (byte)ResourceUtil.parseInt(line[offset + 2]);
            Mover mover;
            if ((mover = GameCanvas.instance.scene.findRoleById(targetId)) != null) {
                String animPath = GameData.emotionTable[expression - 1][0];
                short animId = (short)ResourceUtil.parseInt(GameData.emotionTable[expression - 1][1]);
                AnimatedSprite anim = new AnimatedSprite();
                anim.loadWithFlags(animPath, new StringBuffer().append(WidgetUtil.parentDirectory(animPath)).append("pics/").toString(), 0);
                anim.setAnimIndex(animId);
                TimedAnimation timed = new TimedAnimation(mover, anim);
                // Any emotion already shown for this mover is marked finished, so only the new one
                // stays; every effect sprite is cast to TimedAnimation.
                for (int si = 0; GameCanvas.instance.scene.effectLayer.sprites != null && si < GameCanvas.instance.scene.effectLayer.sprites.length; ++si) {
                    if (((TimedAnimation)GameCanvas.instance.scene.effectLayer.sprites[si]).owner == mover) {
                        ((TimedAnimation)GameCanvas.instance.scene.effectLayer.sprites[si]).finished = true;
                    }
                }
                // Appends the new effect by copying into an array one longer.
                EffectLayer layer = GameCanvas.instance.scene.effectLayer;
                if (layer.sprites == null) {
                    layer.sprites = new Sprite[1];
                } else {
                    Sprite[] grown = new Sprite[layer.sprites.length + 1];
                    System.arraycopy(layer.sprites, 0, grown, 0, layer.sprites.length);
                    layer.sprites = grown;
                }
                layer.sprites[layer.sprites.length - 1] = timed;
            }
            this.advance(0);
        } else if (line[offset].equals("开启强怪")) {
            // With two arguments every id from start to end inclusive is added to defeatedIds
            // once, without duplicates. Example: 4 and 6 add 4, 5 and 6.
            if (offset + 2 < line.length) {
                short start = ResourceUtil.parseShort(line[offset + 1]);
                short end = ResourceUtil.parseShort(line[offset + 2]);
                for (int i = start; i <= end; ++i) {
                    if (!ResourceUtil.containsShort(GameData.defeatedIds, i)) {
                        GameData.defeatedIds = ResourceUtil.appendShort(GameData.defeatedIds, i);
                    }
                }
            } else if (!ResourceUtil.containsShort(GameData.defeatedIds, ResourceUtil.parseInt(line[offset + 1]))) {
                GameData.defeatedIds = ResourceUtil.appendShort(GameData.defeatedIds, ResourceUtil.parseInt(line[offset + 1]));
            }
            this.advance(0);
        } else if (line[offset].equals("关闭强怪")) {
            // Mirror of 开启强怪: removes the single id or each id in the inclusive range that is
            // present.
            if (offset + 2 < line.length) {
                short start = Short.parseShort(line[offset + 1]);
                short end = Short.parseShort(line[offset + 2]);
                for (int i = start; i <= end; ++i) {
                    if (ResourceUtil.containsShort(GameData.defeatedIds, i)) {
                        GameData.defeatedIds = ResourceUtil.removeShort(GameData.defeatedIds, i);
                    }
                }
            } else if (ResourceUtil.containsShort(GameData.defeatedIds, ResourceUtil.parseInt(line[offset + 1]))) {
                GameData.defeatedIds = ResourceUtil.removeShort(GameData.defeatedIds, ResourceUtil.parseInt(line[offset + 1]));
            }
            this.advance(0);
        } else if (line[offset].equals("暂停")) {
            // The value is cast to short, so anything above 32767 turns negative; a duration of 0
            // or less advances at once instead of pausing.
            this.pauseDuration = (short)ResourceUtil.parseInt(line[offset + 1]);
            if (pauseDuration > 0) {
                this.pauseStart = System.currentTimeMillis();
                this.timerActive = true;
            } else {
                this.advance(0);
            }
        } else if (line[offset].equals("开启飞行")) {
            // Sets the flag that 已购BTH tests.
            GameData.leaderActive = true;
            this.advance(0);
        } else if (line[offset].equals("储存进度")) {
            // Saves the game to slot 0 together with the shop state.
            SaveManager.saveSlot(0);
            SaveManager.saveShopState();
            this.advance(0);
        } else if (line[offset].equals("潜能点")) {
            // Compares potentialPoints of the party member with the given id; failing matches set
            // conditionState 2 and the search continues, and without a pass the line is advanced.
            int roleId = Integer.parseInt(line[offset + 1]);
            String op = line[offset + 2];
            int threshold = Integer.parseInt(line[offset + 3]);
            if (op.equals("大于")) {
                boolean found = false;
                for (int idx = 0; GameData.members != null && idx < GameData.members.length; ++idx) {
                    if (GameData.members[idx].id == roleId) {
                        if (((Role)GameData.members[idx]).potentialPoints > threshold) {
                            if (this.conditionState == 0) this.conditionState = 1;
                            if (offset + 4 < line.length) {
                                this.runCommand(line, offset + 4);
                            } else {
                                this.advance(0);
                            }
                            found = true;
                            break;
                        }
                        this.conditionState = 2;
                    }
                }
                if (!found) {
                    this.advance(0);
                }
            } else if (op.equals("小于")) {
                boolean found = false;
                for (int idx = 0; GameData.members != null && idx < GameData.members.length; ++idx) {
                    if (GameData.members[idx].id == roleId) {
                        if (((Role)GameData.members[idx]).potentialPoints < threshold) {
                            if (this.conditionState == 0) this.conditionState = 1;
                            if (offset + 4 < line.length) {
                                this.runCommand(line, offset + 4);
                            } else {
                                this.advance(0);
                            }
                            found = true;
                            break;
                        }
                        this.conditionState = 2;
                    }
                }
                if (!found) {
                    this.advance(0);
                }
            } else {
                this.advance(0);
            }
        } else if (line[offset].equals("包裹大小")) {
            // Compares GameData.equipBoxSum minus GameData.totalBagSlots() with the threshold,
            // returning early on a pass.
            String op = line[offset + 1];
            int threshold = Integer.parseInt(line[offset + 2]);
            if (op.equals("大于")) {
                if (GameData.equipBoxSum - GameData.totalBagSlots() > threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            } else if (op.equals("小于")) {
                if (GameData.equipBoxSum - GameData.totalBagSlots() < threshold) {
                    if (this.conditionState == 0) this.conditionState = 1;
                    if (offset + 3 < line.length) {
                        this.runCommand(line, offset + 3);
                    } else {
                        this.advance(0);
                    }
                    return true;
                } else {
                    this.conditionState = 2;
                }
            }
            this.advance(0);
        } else if (line[offset].equals("未发送")) {
            // Passes when ShopScreen.hasBagItem reports the id absent; 已发送 below is the inverse.
            int packageItemId = ResourceUtil.parseInt(line[offset + 1]);
            if (!ShopScreen.hasBagItem(packageItemId)) {
                if (this.conditionState == 0) this.conditionState = 1;
                if (offset + 2 < line.length) {
                    this.runCommand(line, offset + 2);
                } else {
                    this.advance(0);
                }
            } else {
                this.conditionState = 2;
                this.advance(0);
            }
        } else if (line[offset].equals("已发送")) {
            int packageItemId = ResourceUtil.parseInt(line[offset + 1]);
            if (ShopScreen.hasBagItem(packageItemId)) {
                if (this.conditionState == 0) this.conditionState = 1;
                if (offset + 2 < line.length) {
                    this.runCommand(line, offset + 2);
                } else {
                    this.advance(0);
                }
            } else {
                this.conditionState = 2;
                this.advance(0);
            }
        } else if (line[offset].equals("发送")) {
            // Opens shop screen 22, records the cost and a repeat count (default 1) multiplied by
            // AppConfig.sendTimes, queues the bag entry, sets the prompt and switches
            // GameScene.subState to 7; the script does not advance here.
            ShopScreen.open(22);
            ShopScreen.instance.pointsCost = ResourceUtil.parseShort(line[offset + 1]);
            byte sendTimes = 1;
            if (line.length >= 3) {
                sendTimes = ResourceUtil.parseByte(line[offset + 2]);
            }
            ShopScreen.instance.fixedPayType = (byte)(sendTimes * AppConfig.sendTimes);
            ShopScreen.addBagItem(new short[] { ShopScreen.instance.pointsCost, (short)ShopScreen.instance.fixedPayType, 0 });
            StringBuffer sb = new StringBuffer();
            sb.append("是否购买本服务？");
            ShopScreen.instance.promptText = sb.toString();
            GameScene.subState = 7;
        } else if (line[offset].equals("执行自动事件")) {
            // Stores the 1-based auto event number and loads the auto events on first use;
            // focus[0] of that event names the scene it belongs to.
            GameData.defaultAutoEvent = ResourceUtil.parseByte(line[offset + 1]);
            if (ScriptRunner.autoEvents == null) {
                loadAutoEvents("/bin/autoEvent.txt");
            }
            byte autoScene = ScriptRunner.autoEvents[GameData.defaultAutoEvent - 1].focus[0];
            ScriptRunner.autoRunning = true;
            // In another scene the current script ends and the scene switches to entry 0; in the
            // same scene the line just advances.
            if (autoScene != GameCanvas.instance.scene.sceneId) {
                this.finish();
                this.startScene(autoScene, (byte)0, true);
            } else {
                this.advance(0);
            }
        } else if (line[offset].equals("播放动画")) {
            // Arguments are clip path, x, y, a mirror flag (positive mirrors) and an optional
            // duration defaulting to 1.
            String animPath = line[offset + 1];
            int posX = ResourceUtil.parseInt(line[offset + 2]);
            int posY = ResourceUtil.parseInt(line[offset + 3]);
            boolean flip = ResourceUtil.parseByte(line[offset + 4]) > 0;
            byte duration = 1;
            if (offset + 5 < line.length) {
                duration = ResourceUtil.parseByte(line[offset + 5]);
            }
            AnimatedSprite anim = new AnimatedSprite();
            anim.mirrored = flip;
            anim.loadWithFlags(animPath, new StringBuffer().append(WidgetUtil.parentDirectory(animPath)).append("pics/").toString(), 0);
            anim.setPosition(posX, posY);
            // Timers and clips are appended to parallel arrays, so the same index links a clip to
            // its duration; advance(1) waits outside a chain.
            GameCanvas.instance.scene.effectTimers = ResourceUtil.appendByte(GameCanvas.instance.scene.effectTimers, duration);
            GameCanvas.instance.scene.sceneEffects = WidgetUtil.appendSprite(GameCanvas.instance.scene.sceneEffects, anim);
            this.advance(1);
        } else if (line[offset].equals("开启对话模式")) {
            // The fade direction is flipped only when the fade has settled at its current end,
            // never halfway; the script does not advance here.
            if ((!GameCanvas.instance.scene.fadingIn && GameScene.fadeLevel <= 0) || (GameCanvas.instance.scene.fadingIn && GameScene.fadeLevel >= GameScene.fadeMax)) {
                GameCanvas.instance.scene.fadingIn = true;
            }
        } else if (line[offset].equals("关闭对话模式")) {
            if ((!GameCanvas.instance.scene.fadingIn && GameScene.fadeLevel <= 0) || (GameCanvas.instance.scene.fadingIn && GameScene.fadeLevel >= GameScene.fadeMax)) {
                GameCanvas.instance.scene.fadingIn = false;
            }
        } else if (line[offset].equals("开启连续对话")) {
            // Sets PagedMenu.autoPlay, cleared again by the branch below.
            PagedMenu.autoPlay = true;
            this.advance(0);
        } else if (line[offset].equals("关闭连续对话")) {
            PagedMenu.autoPlay = false;
            this.advance(0);
        } else if (line[offset].equals("启动场景渐变消失")) {
            // Starts the UiPainter overlay and moves on.
            UiPainter.startOverlay();
            this.advance(0);
        } else if (line[offset].equals("显示章节信息")) {
            // Screens 176 pixels wide or less get three columns with gap 5, wider ones six with
            // gap 15.
            if (GameCanvas.instance.getWidth() <= 176) {
                ScrollingText.maxColumns = 3;
                ScrollingText.columnGap = 5;
            } else {
                ScrollingText.maxColumns = 6;
                ScrollingText.columnGap = 15;
            }
            ScrollingText.initMetrics();
            String content = line[offset + 1];
            // textWidth covers all columns and the gaps between them, and startX is the right edge
            // of that block centred on screen. Example: width 240, charWidth 12 and six columns
            // give 12*6+15*5 = 147 and startX 240-(240-147)/2 = 194. The script does not advance
            // here.
            short textWidth = (short)(ScrollingText.charWidth * ScrollingText.maxColumns + ScrollingText.columnGap * (ScrollingText.maxColumns - 1));
            short panelHeight = (short)(GameCanvas.instance.getHeight() - ((GameScene.fadeMax + 20) << 1));
            short startX = (short)(GameCanvas.instance.getWidth() - (GameCanvas.instance.getWidth() - textWidth) / 2);
            short startY = (short)((GameCanvas.instance.getHeight() - panelHeight) / 2);
            byte speed = 0;
            if (offset + 2 < line.length) {
                speed = ResourceUtil.parseByte(line[offset + 2]);
            }
            ScrollingText.start(content, startX, startY, panelHeight, speed);
        } else if (line[offset].equals("主角改名")) {
            // Renames the player character through GameData and moves on.
            String newName = line[offset + 1];
            GameData.setRoleName(newName);
            this.advance(0);
        } else if (line[offset].equals("显示章节")) {
            // Shows the chapter screen, full screen when the optional flag is positive; the script
            // does not advance here.
            int chapter = ResourceUtil.parseInt(line[offset + 1]);
            boolean fullScreen = false;
            if (offset + 2 < line.length) {
                fullScreen = ResourceUtil.parseByte(line[offset + 2]) > 0;
            }
            ChapterScene.show((byte)chapter, fullScreen);
        } else if (line[offset].equals("黑屏信息")) {
            short lineIdx = ResourceUtil.parseShort(line[offset + 1]);
            short charIdx = ResourceUtil.parseShort(line[offset + 2]);
            // A pending scene pair is stored only when either value is positive; the text and its
            // timer are shown in every case.
            if (lineIdx > 0 || charIdx > 0) {
                GameCanvas.instance.scene.pendingScene = new short[] { lineIdx, charIdx };
            }
            GameCanvas.instance.scene.textTimer = ResourceUtil.parseByte(line[offset + 3]);
            GameCanvas.instance.scene.textContent = line[offset + 4];
            GameCanvas.instance.scene.showText = true;
            this.advance(0);
        } else if (line[offset].equals("查看任务")) {
            // Both keywords open a panel through GameInput and do not advance.
            GameInput.openPanel(5, true);
        } else if (line[offset].equals("合成装备")) {
            GameInput.openShop(true);
        } else if (line[offset].equals("增加合成装备")) {
            // The argument is a |-separated list of equipment ids sorted into compound categories.
            short[] equipList = ResourceUtil.parseShorts(line[offset + 1], "|");
            Compound.sortIntoCategories(equipList);
            this.advance(0);
        } else if (line[offset].equals("开始飘花")) {
            // Turns particles on with the /movie/piaohua.av clip; the stop command below only
            // clears GameInput.recycleParticles.
            GameCanvas.instance.scene.showParticles = true;
            GameInput.particleAnimPath = "/movie/piaohua.av";
            this.advance(0);
        } else if (line[offset].equals("停止飘花")) {
            GameInput.recycleParticles = false;
            this.advance(0);
        } else {
            // Unknown keyword; runCommand then passes the line over.
            return false;
        }
        return true;
    }

    /**
     * Moves the script on by advanceType, then settles the line's condition. Type 0 always moves
     * to the next line and uses up one chainLimit step; type 1 moves on only inside a 连续执行 chain
     * (chainCount above 0) and otherwise leaves the line so the script waits; type 2 or more uses
     * up a chainLimit step and moves on only once chainLimit is 0. Negative types move nothing.
     * Example: chainLimit 2 with type 2 gives 1 and stays, a second call gives 0 and moves on.
     */
    public final void advance(int advanceType) {
        if (advanceType == 0) {
            ++this.lineIndex;
            if (this.chainLimit > 0) {
                --this.chainLimit;
            }
        } else if (advanceType != 1) {
            if (advanceType >= 2) {
                if (this.chainLimit > 0) {
                    --this.chainLimit;
                }
                if (this.chainLimit == 0) {
                    ++this.lineIndex;
                }
            }
        } else if (this.chainCount > 0) {
            ++this.lineIndex;
        }

        // On every call, whatever the type, a pending pass or failure becomes conditionMet and is
        // cleared, so a line without a condition leaves conditionMet as the previous condition set
        // it.
        if (this.conditionState == 1) {
            this.conditionMet = true;
        } else if (this.conditionState == 2) {
            this.conditionMet = false;
        }
        this.conditionState = 0;
    }

    /**
     * Outlines each area event and link on g with its name at the rectangle's top-left corner
     * (anchor 20 is Graphics.TOP | Graphics.LEFT); done events get a different colour from pending
     * ones. Links get no name in this class, so String.valueOf prints null for them.
     */
    public final void draw(Graphics g) {
        for (int i = 0; this.events != null && i < this.events.length; ++i) {
            if (ResourceUtil.containsShort(GameData.doneEvents, this.events[i].id)) {
                g.setColor(15597568);
            } else {
                g.setColor(16777215);
            }
            g.drawRect(this.events[i].area[0], this.events[i].area[1], this.events[i].area[2], this.events[i].area[3]);
            g.drawString(String.valueOf(this.events[i].name), this.events[i].area[0], this.events[i].area[1], 20);
        }
        for (int i = 0; this.linkEvents != null && i < this.linkEvents.length; ++i) {
            g.setColor(628503);
            g.drawRect(this.linkEvents[i].area[0], this.linkEvents[i].area[1], this.linkEvents[i].area[2], this.linkEvents[i].area[3]);
            g.drawString(String.valueOf(this.linkEvents[i].name), this.linkEvents[i].area[0], this.linkEvents[i].area[1], 20);
        }
    }

    /**
     * Fills the shared autoEvents from filename in the same numbered-section format as loadEvents,
     * but without areas or phase filtering: each event is auto, non-looping and carries its focus
     * bytes. A missing file or zero count leaves autoEvents null.
     */
    public static void loadAutoEvents(String filename) {
        autoEvents = null;
        String text;
        if ((text = ResourceUtil.readText(filename)) == null) {
            return;
        }
        Vector events = new Vector();
        short count = ResourceUtil.getShortValue(text, "eventAmount");
        for (int i = 0; i < count; ++i) {
            // Every counted section number is turned into an event without testing whether the
            // section was found.
            String def = ResourceUtil.extractSection(text, new StringBuffer().append("event").append(i + 1).append(":").toString(), new StringBuffer().append("event").append(i + 1).append("End").toString());
            short id = ResourceUtil.getShortValue(def, "id");
            String name   = ResourceUtil.getValue(def, "name");
            boolean enable = ResourceUtil.isFlagSet(def, "enable");
            // Script rows here are read with = as the separator, whereas loadEvents passes null.
            String[][] script = ResourceUtil.readStringMatrix(def, "script:", "scriptEnd", "=");
            byte[] focus  = ResourceUtil.getBytesValue(def, "focus");
            ItemData ev = new ItemData();
            ev.id       = id;
            ev.name     = name;
            ev.area     = null;
            ev.auto     = true;
            ev.loop     = false;
            ev.enabled   = enable;
            ev.script   = script;
            ev.focus    = focus;
            events.addElement(ev);
        }
        if (events.size() > 0) {
            ScriptRunner.autoEvents = new ItemData[events.size()];
            events.copyInto(ScriptRunner.autoEvents);
        }
    }

    /**
     * Starts auto event eventNum, counted from 1, unless a script is busy, the events are not
     * loaded, the number is past the end, or that event is missing, disabled or already done.
     */
    public final void startAutoEvent(byte eventNum) {
        if (this.busy) {
            return;
        }
        if (autoEvents == null || eventNum - 1 >= autoEvents.length || autoEvents[eventNum - 1] == null || !autoEvents[eventNum - 1].enabled || ResourceUtil.containsShort(GameData.doneEvents, autoEvents[eventNum - 1].id)) {
            return;
        }
        this.start(autoEvents[eventNum - 1]);
    }

    /**
     * Switches the scene to sceneId at entry row entry and releases the leader's paused, active
     * and pinned flags. When no link matched and entry is positive, entryPosition is looked up
     * from the S<id>P rows; with a matched link, matchLink has already stored it.
     */
    public final void startScene(byte sceneId, byte entry, boolean useTransition) {
        GameCanvas.instance.scene.sceneId = (short)sceneId;
        GameScene.entryPos = entry;
        GameData.getLeader().paused = false;
        GameData.getLeader().active = false;
        GameData.getLeader().pinned = false;
        if (this.matchedLink == null && entry > 0) {
            DataInit.loadSceneChange();
            String text;
            if ((text = DataInit.sceneChangeText) != null) {
                // entry is 1-based, so entry 1 reads the first S<id>P row.
                GameData.entryPosition = ResourceUtil.readShortMatrix(text, new StringBuffer().append("S").append(sceneId).append("P:").toString(), new StringBuffer().append("S").append(sceneId).append("PEnd").toString(), "=")[entry - 1];
            }
        }
        // With a ScreenTransition present and a transition requested the switch runs through its
        // effect; otherwise the scene starts loading at once.
        if (ScreenTransition.instance != null && useTransition) {
            ScreenTransition.start((byte)1);
        } else {
            GameCanvas.instance.scene.startLoading();
        }
        // Any queued battle and the scene's script lock are cleared for the new scene.
        GameCanvas.instance.scene.battleQueued = false;
        GameCanvas.instance.scene.scriptLocked = false;
    }
}
