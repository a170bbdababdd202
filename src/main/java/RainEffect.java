/*
 * Draws rain as short grey diagonal streaks over a rectangle, keeping one shared instance that
 * start creates, draw moves and paints on each call, and stop discards. start fills an array of
 * x,y pairs at random positions; each draw shifts every pair by a fixed step, wraps it back inside
 * the rectangle and draws a line from it. On the listed handset models start does nothing, so draw
 * paints nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class RainEffect {

    private static boolean enabled = true;
    private static RainEffect instance;
    private byte velocityX;
    private byte velocityY;
    /**
     * Offset from a drop to its streak's lower end; the constructor copies it into the velocity,
     * so drops move along their own slant.
     */
    private byte streakDx = -5;
    private byte streakDy = 15;
    private int color = 0x999999;
    private short[] points;
    private short minX;
    private short minY;
    private short maxX;
    private short maxY;

    public RainEffect() {
        this.velocityX = this.streakDx;
        this.velocityY = this.streakDy;
    }

    /**
     * Replaces any earlier instance; the left and top bounds are set to 0 here, while maxX and
     * maxY bound the area.
     */
    public static void start(int maxPoints, int minX, int minY, int maxX, int maxY) {
        // Rain is not shown on these handset models
        if (!GameConfig.model.equals("E398") && !GameConfig.model.equals("L7")
                && !GameConfig.model.equals("K1") && !GameConfig.model.equals("L6")
                && !GameConfig.model.equals("N6230i")) {
            int chance = GameData.randomRange(GameCanvas.random, 0, 100);

            if (enabled && chance <= 100) {
                instance = new RainEffect();
                // Density scales with screen height: 240 pixels gives 50 drops, 320 gives 16000 /
                // 240 = 66.
                int pointCount = (50 * GameCanvas.instance.screenHeight) / 240;
                int minXValue = 0;
                int minYValue = 0;

                instance.minX = (short) minXValue;
                instance.minY = (short) minYValue;
                instance.maxX = (short) maxX;
                instance.maxY = (short) maxY;

                // Two shorts per drop, x at the even index and y at the next one.
                instance.points = new short[pointCount << 1];
                for (int i = 0; i < instance.points.length - 1; i += 2) {
                    // Math.abs of the remainder gives 0 up to maxX - 1, then the lower bound is
                    // added.
                    instance.points[i] = (short) (Math.abs(GameCanvas.random.nextInt() % (maxX - minXValue)) + minXValue);
                    instance.points[i + 1] = (short) (Math.abs(GameCanvas.random.nextInt() % (maxY - minYValue)) + minYValue);
                }
            }
        }
    }

    public static void draw(Graphics g) {
        if (instance != null) {
            g.setColor(instance.color);
            for (int i = 0; instance.points != null && i < instance.points.length - 1; i += 2) {
                instance.points[i] = (short) (instance.points[i] + instance.velocityX);
                instance.points[i + 1] = (short) (instance.points[i + 1] + instance.velocityY);

                // Wraps each coordinate to the opposite edge: moving -5 in x, a drop leaving the
                // left side reappears at maxX, and one passing maxY restarts at the top.
                if (instance.points[i] > instance.maxX) {
                    instance.points[i] = instance.minX;
                }
                if (instance.points[i] < instance.minX) {
                    instance.points[i] = instance.maxX;
                }
                if (instance.points[i + 1] > instance.maxY) {
                    instance.points[i + 1] = instance.minY;
                }
                if (instance.points[i + 1] < instance.minY) {
                    instance.points[i + 1] = instance.maxY;
                }

                g.drawLine(instance.points[i], instance.points[i + 1],
                        instance.points[i] + instance.streakDx, instance.points[i + 1] + instance.streakDy);
            }
        }
    }

    /**
     * Afterwards draw paints nothing until start runs again.
     */
    public static void stop() {
        instance = null;
    }

}
