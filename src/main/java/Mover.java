/*
 * Represents a character on the map, drawn either from a single image (imageType 0) or from an
 * AnimatedSprite (imageType 1), and moved in four directions where 0 is down, 1 is up, 2 is left
 * and 3 is right. advance is the core step: it builds a strip of speed pixels just ahead of the
 * hit boxes, tests it with isBlocked, then moves forward, slides sideways or stops.
 * stepTowardTarget (after setTarget) and updatePatrol both drive advance. When this mover is
 * GameData.members[0], advance also records the trail that followers read and runs the
 * random-battle countdown. Script progress is reported through GameScene.sceneScript.advance.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mover extends Sprite {
    public byte spawnFlag;

    /**
     * Pixels moved per advance step; this is also the thickness of the probe strip built ahead of
     * the hit boxes.
     */
    public byte speed = 5;

    /**
     * Facing, with 0 down, 1 up, 2 left and 3 right; setDirection also uses it as the animation
     * index.
     */
    public byte direction;

    public byte pendingDirection = -1;

    public String title;

    public String subtitle;

    /**
     * Groups of four shorts (x, y, width, height) relative to the mover's position; the image
     * constructor sets one 8-pixel-high strip at the feet.
     */
    public short[] hitRects;

    private short[] bounds;

    public byte state;

    /**
     * When true, advance skips object collision and only checks the map edges.
     */
    public boolean pinned;

    public boolean active;

    public boolean playingAction;

    /**
     * Set by engage and required by updatePatrol; while set, isBlocked also tests this mover's own
     * sprite against the tile map.
     */
    protected boolean engaged;

    protected boolean enabled;

    /**
     * Patrol rectangle as x, y, width, height; updatePatrol stops outward steps once the position
     * is past an edge.
     */
    public short[] patrolArea;

    /**
     * History of [x, y, direction] entries with the newest at index 0, shifted by recordTrail on
     * each leader step.
     */
    public short[][] trail;

    /**
     * Horizontal shake offset, recomputed in every paint and added to the draw position.
     */
    short dx;

    short dy;

    /**
     * Each index greater than zero names one status in getStatusText, and the index order fixes
     * the label order.
     */
    byte[] statusLevels;

    public static byte frameDivisor = 7;

    short spawnX;

    short spawnY;

    int waitTicks;

    int moveCount;

    int hitCount;

    int idleCount;

    int stepCount;

    public boolean paused;

    public boolean suspended = false;

    /**原地循环播放动画(角色表 autoPlay) */
    public boolean autoPlay;

    /**人物抖动(脚本“启动人物抖动/停止人物抖动”) */
    public boolean shaking;

    private short targetX;

    private short targetY;

    private byte targetDirection;

    /**
     * Set by setTarget and cleared on arrival; while it is set, advance does not call isBlocked.
     */
    boolean moving;

    /**
     * Probe strip built by advance, one group per hit box; it keeps its previous value when
     * getHitBoxes returns null.
     */
    private short[] nextBounds;

    /**
     * Random-battle countdown for the leader, where -1 means not yet armed.
     */
    private int cooldown = -1;

    public int repeatCount;

    private long lastTickTime;

    /**
     * Milliseconds before the first random turn in updatePatrol; later waits are drawn from 4000
     * to 8000.
     */
    private long nextEventDelay = 10000;

    /**
     * The box is anchored at the bottom centre to match draw anchor 33; for example, a 32x48 image
     * gives bounds {-16,-48,32,48} and hitRects {-16,-8,32,8}.
     */
    public Mover(Image image, String name) {
        this.imageType = 0;
        this.image = image;
        this.imagePath = name;
        this.bounds = new short[] {
                (short) (-this.image.getWidth() / 2), (short) -this.image.getHeight(),
                (short) this.image.getWidth(), (short) this.image.getHeight()
        };

        this.width = bounds[2];
        this.height = bounds[3];
        this.hitRects = new short[] {
                (short) (-this.image.getWidth() / 2), -8, (short) this.image.getWidth(), 8
        };

    }

    /**
     * Takes its box from getHitBoxes(0, 1) and falls back to getBounds; width and height stay
     * unset when both return null.
     */
    public Mover(AnimatedSprite sprite) {
        this.imageType = 1;
        this.animation = sprite;
        if (this.animation != null) {
            bounds = sprite.getHitBoxes(0, 1);
            if (bounds == null) {
                bounds = this.animation.getBounds();
            }
        }

        if (bounds != null) {
            this.width = bounds[2];
            this.height = bounds[3];
        }
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // While shaking, the x offset alternates between 2 on even frames and 0 on odd frames,
        // which makes the sprite jitter.
        this.dx = (short) (this.shaking && GameCanvas.instance.frameCount % 2 == 0 ? 2 : 0);
        switch (this.imageType) {
            case 0:
                if (this.image != null)
                    g.drawImage(this.image, this.x + this.dx, this.y + this.dy, 33);
                return;
            case 1:
                if (this.animation != null) {
                    this.animation.setPosition(this.x + this.dx, this.y + this.dy);
                    this.animation.paint(g);
                }
                return;

        }

    }

    /**
     * Draws in red (0xFF0000): animated movers delegate to the animation, and image movers outline
     * every hitRects group offset by the position.
     */
    public final void paintBounds(Graphics g) {
        g.setColor(16711680);
        if (this.imageType == 1) {
            if (this.animation != null) {
                this.animation.setPosition(this.x, this.y);
                this.animation.paintBounds(g);
            }
        } else if (this.imageType == 0) {
            for (int i = 0; this.hitRects != null && i < this.hitRects.length; i += 4)
                g.drawRect(this.x + this.hitRects[i], this.y + this.hitRects[i + 1],
                        this.hitRects[i + 2], this.hitRects[i + 3]);

        }
    }

    public final void paintPatrolArea(Graphics g) {
        if (GameConfig.debug && this.patrolArea != null) {
            UiPainter.drawColorRect(g, this.patrolArea[0], this.patrolArea[1], this.patrolArea[2], this.patrolArea[3],
                    1060423);
        }

    }

    public final void nextFrame(boolean animate) {
        if (this.imageType == 1) {
            if (this.animation != null) {
                this.animation.nextFrame(true);
            }

        }
    }

    /**
     * Rewinds the animation to frame 0, which serves as the standing pose whenever movement stops.
     */
    public final void resetFrame(int frame) {
        if (this.imageType == 1) {
            if (this.animation != null)
                this.animation.setFrameIndex(0);

        }
    }

    /**
     * Image movers return only the first hitRects group in world coordinates; animated movers are
     * positioned first so their boxes come back in world space. Any exception is printed and gives
     * null.
     */
    public short[] getRect(int boxType) {
        try {
            switch (this.imageType) {
                case 0:
                    if (this.image != null) {
                        return new short[] { (short) (this.x + this.hitRects[0]),
                                (short) (this.y + this.hitRects[1]), this.hitRects[2],
                                this.hitRects[3] };

                    }
                    return null;
                case 1:
                    if (this.animation != null) {
                        this.animation.setPosition(this.x, this.y);
                        return this.animation.getHitBoxes(0, boxType);
                    }
                    return null;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only animated movers react; image movers keep their facing unchanged.
     */
    public final void setDirection(int dir) {
        if (this.imageType == 1) {
            this.direction = (byte) dir;
            if (this.animation != null)
                this.animation.setAnimIndex(dir);

        }
    }

    /**
     * 朝目标(targetX,targetY)移动, 到达后执行一个脚本
     */
    public final void stepTowardTarget() {
        // Closes the horizontal gap before the vertical one, moving only while a gap is larger
        // than speed. For example, x=100, targetX=80 and speed 5 give -20 < -5, so the mover faces
        // left and steps. Arrival is when both gaps are within speed.
        if (this.moving) {
            if (this.targetX - this.x < -this.speed) {
                setDirection(2);
                advance();
            } else if (this.targetX - this.x > this.speed) {
                setDirection(3);
                advance();
            } else if (this.targetY - this.y < -this.speed) {
                setDirection(1);
                advance();
            } else if (this.targetY - this.y > this.speed) {
                setDirection(0);
                advance();
            } else {
                resetFrame(0);
                this.moving = false;
                // A speed raised above 5 for the walk is put back to 5, or 6 on the listed models.
                if (this.speed > 5) {
                    this.speed = 5;
                    if (GameConfig.model.equals("E398") || GameConfig.model.equals("L6")
                            || GameConfig.model.equals("L7") || GameConfig.model.equals("K1")
                            || GameConfig.model.equals("N6230i")) {
                        this.speed++;
                    }
                }

                // A target direction outside 0..3, such as -1, leaves the final facing unchanged.
                if (this.targetDirection >= 0 && this.targetDirection <= 3)
                    setDirection(this.targetDirection);

                // Signals the scene script with code 5 that the walk has finished.
                GameScene.sceneScript.advance(5);
            }
        }
    }

    /**
     * Arms stepTowardTarget; it must be called before the per-frame steps begin.
     */
    public final void setTarget(int tx, int ty, int dir) {
        this.targetX = (short) tx;
        this.targetY = (short) ty;
        this.targetDirection = (byte) dir;
        this.moving = true;
    }

    /**
     * Shifts each entry one slot older, dropping the last one, and then stores the current
     * position at slot 0. Party slots are refreshed afterwards so followers see the new entry.
     */
    private void recordTrail() {
        if (this.trail != null) {
            for (int i = this.trail.length - 1; i > 0; i--) {
                this.trail[i][0] = this.trail[i - 1][0];
                this.trail[i][1] = this.trail[i - 1][1];
                this.trail[i][2] = this.trail[i - 1][2];
            }

            this.trail[0][0] = this.x;
            this.trail[0][1] = this.y;
            this.trail[0][2] = this.direction;
            GameData.refreshMemberSlots();
        }
    }

    /**
     * Boxes are groups of four; a box is blocked if any part leaves the map, hits the map view, or
     * collides on the tile map with this sprite (only when engaged) or with any party member.
     */
    final boolean isBlocked(short[] boxes) {
        for (int i = 0; boxes != null && i < boxes.length; i += 4) {
            if (boxes[i] < 0 || boxes[i] + boxes[i + 2] > GameCanvas.instance.scene.mapWidth
                    || boxes[i + 1] < 0
                    || boxes[i + 1] + boxes[i + 3] > GameCanvas.instance.scene.mapHeight) {
                return true;
            }
        }

        if (GameCanvas.instance.scene.mapView != null
                && GameCanvas.instance.scene.mapView.intersectsAny(boxes))
            return true;

        if (GameCanvas.instance.scene.tileMap != null) {
            if (this.engaged && GameCanvas.instance.scene.tileMap.collidesWith(
                    boxes, new Sprite[] { this }, 1))
                return true;

            // 检查碰撞
            if (GameCanvas.instance.scene.tileMap.collidesWith(boxes, GameData.members, 1))
                return true;

        }
        return false;
    }

    /**
     * Shifts the first box from getRect(1) by its own full height or width in the facing
     * direction. For example, frame {10,20,16,8} facing down gives {10,28,16,8}. A direction
     * outside 0..3 returns null.
     */
    public final short[] getMoveBounds() {
        short[] result = null;
        short[] frame;
        if ((frame = getRect(1)) != null) {
            switch (this.direction) {
                case 0:
                    // 向下移动
                    result = new short[] { frame[0], (short) (frame[1] + frame[3]), frame[2], frame[3] };
                    break;
                case 1:
                    // 向上移动
                    result = new short[] { frame[0], (short) (frame[1] - frame[3]), frame[2], frame[3] };
                    break;
                case 2:
                    // 向左移动
                    result = new short[] { (short) (frame[0] - frame[2]), frame[1], frame[2], frame[3] };
                    break;
                case 3:
                    // 向右移动
                    result = new short[] { (short) (frame[0] + frame[2]), frame[1], frame[2], frame[3] };
                    break;
            }

        }
        return result;
    }

    /**
     * Returns null when no level is positive; otherwise the text has one prefix and
     * comma-separated labels, so levels {1,0,2} give "状态：麻痹,灼烧".
     */
    public final String getStatusText() {
        String text = null;
        for (int i = 0; this.statusLevels != null && i < this.statusLevels.length; i++) {
            if (this.statusLevels[i] > 0) {
                if (text != null) {
                    text = new StringBuffer().append(text).append(",").toString();
                } else {
                    text = "状态：";
                }

                switch (i) {
                    case 0:
                        text = new StringBuffer().append(text).append("麻痹").toString();
                        break;
                    case 1:
                        text = new StringBuffer().append(text).append("中毒").toString();
                        break;
                    case 2:
                        text = new StringBuffer().append(text).append("灼烧").toString();
                        break;
                    case 3:
                        text = new StringBuffer().append(text).append("回血").toString();
                        break;
                    case 4:
                        text = new StringBuffer().append(text).append("加攻").toString();
                        break;
                    case 5:
                        text = new StringBuffer().append(text).append("加防").toString();
                        break;
                    case 6:
                        text = new StringBuffer().append(text).append("提升生命上限").toString();
                        break;
                }

            }
        }

        return text;
    }

    /**
     * Steps through one pass of the current animation, and at the last frame decides what to do
     * with repeatCount. A count of 1 ends the action and signals the script with code 2. Higher
     * counts decrement and replay, so 2 gives two passes. A count of 0 signals the script and then
     * keeps replaying with negative counts.
     */
    public final void stepAction() {
        if (this.imageType == 1)
            if (this.animation.getFrameIndex() < this.animation
                    .getAnimFrameCount(this.animation.getAnimIndex()) - 1) {
                this.animation.nextFrame(false);
            } else if (this.repeatCount == 1) {
                this.playingAction = false;
                GameScene.sceneScript.advance(2);
            } else {
                if (this.repeatCount == 0)
                    GameScene.sceneScript.advance(2);
                this.repeatCount--;
                this.animation.setFrameIndex(0);
            }
    }

    public final void engage() {
        if (!this.enabled || this.engaged)
            return;

        this.engaged = true;
    }

    public final void disengage() {
        this.engaged = false;
    }

    /**
     * Runs only when enabled, engaged and not suspended. The first call only starts the clock, so
     * the first random turn comes after 10000 ms. Later turns come every 4000 to 8000 ms in a
     * random direction from 0 to 3.
     */
    public final void updatePatrol() {
        if (!this.enabled || this.suspended || !this.engaged)
            return;

        if (this.lastTickTime == 0)
            this.lastTickTime = System.currentTimeMillis();

        long now;
        if ((now = System.currentTimeMillis()) - this.lastTickTime > this.nextEventDelay) {
            this.lastTickTime = now;
            this.nextEventDelay = GameData.randomRange(GameCanvas.random, 4000, 8000);
            setDirection(GameData.randomRange(GameCanvas.random, 0, 3));
        }

        // Holds the mover still when it is already beyond an edge and facing further out. For
        // example, area x 100 and width 50 with x=155 facing right stops it, since 155 > 150.
        if (this.patrolArea != null) {
            if (this.x < this.patrolArea[0] && this.direction == 2) {
                resetFrame(0);
                return;
            }

            if (this.x > this.patrolArea[0] + this.patrolArea[2] && this.direction == 3) {
                resetFrame(0);
                return;
            }

            if (this.y < this.patrolArea[1] && this.direction == 1) {
                resetFrame(0);
                return;
            }

            if (this.y > this.patrolArea[1] + this.patrolArea[3] && this.direction == 0) {
                resetFrame(0);
                return;
            }

        }
        advance();
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * Only animated movers move. The hit boxes are read after positioning the animation, so the
     * probe strip is in world space.
     */
    public final void advance() {
        if (this.imageType != 1) {
            return;
        }

        if (this.animation != null) {
            this.animation.setPosition(this.x, this.y);

            boolean doMove = true;
            short[] nearRects;
            if ((nearRects = this.animation.getHitBoxes(0, 1)) != null) {
                // 检查碰撞
                this.nextBounds = new short[nearRects.length];
                for (int i = 0; i < nearRects.length; i += 4) {
                    // 计算移动后的碰撞框
                    switch (this.direction) {
                        case 0:
                            this.nextBounds[i] = nearRects[i];
                            this.nextBounds[i + 1] = (short) (nearRects[i + 1] + nearRects[i + 3]);
                            this.nextBounds[i + 2] = nearRects[i + 2];
                            this.nextBounds[i + 3] = this.speed;
                            // 下
                            break;
                        case 1:
                            this.nextBounds[i] = nearRects[i];
                            this.nextBounds[i + 1] = (short) (nearRects[i + 1] - this.speed);
                            // 上
                            this.nextBounds[i + 2] = nearRects[i + 2];
                            this.nextBounds[i + 3] = this.speed;
                            break;
                        case 2:
                            this.nextBounds[i] = (short) (nearRects[i] - this.speed);
                            // 左
                            this.nextBounds[i + 1] = nearRects[i + 1];
                            this.nextBounds[i + 2] = this.speed;
                            this.nextBounds[i + 3] = nearRects[i + 3];
                            break;
                        case 3:
                            this.nextBounds[i] = (short) (nearRects[i] + nearRects[i + 2]);
                            // 右
                            this.nextBounds[i + 1] = nearRects[i + 1];
                            this.nextBounds[i + 2] = this.speed;
                            this.nextBounds[i + 3] = nearRects[i + 3];
                            break;
                    }
                }
            }

            if (!this.pinned) {
                boolean collision;
                // Target-driven walks skip collision, so scripted paths can pass through
                // obstacles.
                if (!this.moving) {
                    collision = isBlocked(this.nextBounds);
                } else {
                    collision = false;
                }
                
                // When blocked, the probe is shifted 3 pixels along the other axis; if that
                // position is clear, the mover slides speed pixels that way instead of going
                // forward.
                if (collision) {
                    short[] sideStep = null;

                    // 检测侧移
                    int offset = 3;
                    if (this.direction == 2 || this.direction == 3) {
                        // 检测向上/向下移动
                        short[] sidePixelsA = new short[] { nextBounds[0], (short) (nextBounds[1] + offset), nextBounds[2], nextBounds[3] };
                        short[] sidePixelsB = new short[] { nextBounds[0], (short) (nextBounds[1] - offset), nextBounds[2], nextBounds[3] };
                        
                        if (!isBlocked(sidePixelsA)) {
                            sideStep = new short[] { 0, 1 }; // 尝试向下
                        } else if (!isBlocked(sidePixelsB)) {
                            sideStep = new short[] { 0, -1 }; // 尝试向上
                        }
                    } else if (this.direction == 1 || this.direction == 0) {
                        // 检测向左/向右移动
                        short[] sidePixelsA = new short[] { (short)(nextBounds[0] + offset), nextBounds[1], nextBounds[2], nextBounds[3] };
                        short[] sidePixelsB = new short[] { (short)(nextBounds[0] - offset), nextBounds[1], nextBounds[2], nextBounds[3] };
                        
                        if (!isBlocked(sidePixelsA)) {
                            sideStep = new short[] { 1, 0 }; // 尝试向右
                        } else if (!isBlocked(sidePixelsB)) {
                            sideStep = new short[] { -1, 0 }; // 尝试向左
                        }
                    }

                    if (sideStep != null) {
                        // 确保没有越过边界
                        if ((y + speed * sideStep[1] > nearRects[3]
                                && y + speed * sideStep[1] < GameCanvas.instance.scene.mapHeight
                                && x + speed * sideStep[0] > width / 2
                                && x + speed * sideStep[0] < GameCanvas.instance.scene.mapWidth - width
                                        / 2)
                                || GameScene.sceneScript.busy) {
                            int stepX = speed * sideStep[0]; // horizontal 偏移
                            int stepY = speed * sideStep[1];
                            if (stepX != 0 || stepY != 0) {
                                if (this == GameData.members[0]) {
                                    recordTrail();
                                }
                            }

                            this.x += stepX;
                            this.y += stepY;

                            if (GameCanvas.instance.frameCount % GameData.animStep == 0)
                                nextFrame(true);

                            return;
                        }
                    } else {
                        // With no free side, the mover stays put and shows its standing frame.
                        doMove = false;
                        resetFrame(0);
                        if (this.moving) {
                            this.moving = false;
                            GameScene.sceneScript.advance(6);
                            resetFrame(0);
                            return;
                        }
                    }
                } else {
                    doMove = true;
                }
            } else {
                // 检测地图边界
                boolean blocked;
                short[] boxes;
                if ((boxes = this.nextBounds) != null) {
                    blocked = false;
                    for (int i = 0; i < boxes.length; i += 4) {
                        if (boxes[i] < 0 || boxes[i]
                                + boxes[i + 2] > GameCanvas.instance.scene.mapWidth
                                || boxes[i + 1] < 0
                                || boxes[i + 1] + boxes[i + 3] > GameCanvas.instance.scene.mapHeight) {
                            blocked = true;
                            break;
                        }
                    }
                } else {
                    blocked = true;
                }
                doMove = !blocked;
            }

            if (doMove) {
                // The trail is recorded before the position changes, so entry 0 holds the leader's
                // last position.
                if (this == GameData.members[0])
                    recordTrail();

                switch (this.direction) {
                    case 0:
                        this.y += speed;
                        break;
                    case 1:
                        this.y -= speed;
                        break;
                    case 2:
                        this.x -= speed;
                        break;
                    case 3:
                        this.x += speed;
                        break;
                }

            }

            // The walk frame advances only every animStep canvas frames, and only when the mover
            // actually moved.
            if (GameCanvas.instance.frameCount % GameData.animStep == 0 && doMove)
                nextFrame(true);

            // Encounters are counted only for the leader, in zones with zoneLevel above 0, while
            // no script runs and the leader is not paused.
            if (this == GameData.members[0]) {
                if ((!GameConfig.allowDebug
                        || (GameConfig.allowDebug && GameConfig.alwaysWalkBattle))
                        && GameCanvas.instance.scene.zoneLevel > 0 && !GameScene.sceneScript.busy
                        && !GameData.getLeader().paused) {
                    if (this.cooldown == -1) {
                        Random random = new Random();
                        random.setSeed(System.currentTimeMillis());
                        // Arms the countdown at about 100 to 150 steps, since abs(nextInt()) /
                        // 42949672 is at most 50; this call then returns without a battle.
                        this.cooldown = Math.abs(random.nextInt()) / 42949672 + 100;
                        return;
                    } else if (this.cooldown > 0) {
                        if (GameConfig.model.equals("N7610") || GameConfig.model.equals("X800")
                                || GameConfig.model.equals("D608") || GameConfig.model.equals("E398")
                                || GameConfig.model.equals("L6") || GameConfig.model.equals("L7")
                                || GameConfig.model.equals("K1") || GameConfig.model.equals("N6230i")) {
                            // The listed models count down by 3 per step, so battles come about
                            // three times as often in steps.
                            cooldown -= 3;
                        } else {
                            this.cooldown--;
                        }

                        return;
                    }

                    // Once the count is used up it is reset to -1, and a battle starts only in
                    // scene state 2 with no script and no target walk running.
                    this.cooldown = -1;
                    if (GameScene.state == 2 && !GameScene.sceneScript.busy && !this.moving)
                        GameCanvas.instance.scene.startRandomBattle();
                }
            }
        }
    }
}
