/**
 * 定点数运算，12位小数（4096 = 1.0）
 */
public final class MathUtil {

    /** 2π */
    private static final int PI2 = 25736;
    /** π/2 */
    private static final int PI_2 = 6434;

    public static int toFixed(int i) {
        // Example: 3 becomes 12288 (3.0).
        return i << 12;
    }

    public static int toInt(int f) {
        // Rounds toward negative infinity, so -2048 (-0.5) gives -1.
        return f >> 12;
    }

    public static int mul(int a, int b) {
        // The long product keeps it from overflowing; mul(8192, 6144), that is 2.0 x 1.5, gives
        // 12288 (3.0).
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        // Throws ArithmeticException when b is 0.
        return (int) (((long) a << 12) / b);
    }

    /** 正弦，参数为定点弧度，结果在 -4096~4096 */
    public static int sin(int a) {
        // Reduces the angle to [0, 2π), then folds the upper half by flipping the sign and mirrors
        // past π/2, so the series only sees [0, π/2].
        a %= PI2;
        if (a < 0) {
            a += PI2;
        }
        int sign = 1;
        if (a > PI2 / 2) {
            a -= PI2 / 2;
            sign = -1;
        }
        if (a > PI_2) {
            a = PI2 / 2 - a;
        }
        // 泰勒展开 x - x^3/6 + x^5/120
        int x2 = mul(a, a);
        int r = a - mul(a, x2) / 6 + mul(mul(a, x2), x2) / 120;
        if (r > 4096) {
            r = 4096;
        }
        return sign * r;
    }
}
