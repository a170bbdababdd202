/*
 * Plays an AnimatedSprite effect above an owner sprite, which is cast to Mover. The effect sits 6
 * pixels right of the owner's x. Its y is the owner's top edge, or the y of hit box type 2 when
 * the owner is drawn by animation (imageType 1) and has that box. The animation steps on every
 * fourth canvas frame. At its last frame the effect either rewinds or marks itself finished for
 * the effect layer. getRect and getBounds return null, so the effect has no box.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedAnimation extends Sprite {

    public boolean finished;//播完了，由 EffectLayer 去掉
    private short replays;//为负数时表示还要重播的次数
    public Sprite owner;

    public TimedAnimation(Sprite owner, AnimatedSprite animation) {
        this.owner = owner;
        this.animation = animation;
    }

    public final short[] getRect(int boxType) {
        return null;
    }

    public final void paint(Graphics g) {
        short y = (short) (owner.y - owner.height);
        short[] hitBoxes = null;
        Mover mover = (Mover) owner;
        if (mover.imageType == 1) {
            hitBoxes = mover.animation.getHitBoxes(0, 2);
        }
        if (hitBoxes != null) {
            y = hitBoxes[1];
        }
        animation.setPosition(owner.x + 6, y);
        animation.paint(g);
        if (GameCanvas.instance.frameCount % 4 == 0) {
            if (animation.getFrameIndex() < animation.getCurrentAnimFrameCount() - 1) {
                animation.nextFrame(false);
            } else {
                if (replays < 0) {
                    replays++;
                    animation.setFrameIndex(0);
                } else {
                    // finished is set only if this very object is found in the effect layer's
                    // sprite list.
                    for (int i = 0; GameCanvas.instance.scene.effectLayer.sprites != null && i < GameCanvas.instance.scene.effectLayer.sprites.length; i++) {
                        if ((TimedAnimation) GameCanvas.instance.scene.effectLayer.sprites[i] == this) {
                            ((TimedAnimation) GameCanvas.instance.scene.effectLayer.sprites[i]).finished = true;
                        }
                    }
                }
            }
        }
    }

    public final void paintBounds(Graphics g) {
    }

    public final short[] getBounds() {
        return null;
    }
}
