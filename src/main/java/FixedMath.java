/**
 * Fixed-point helpers with 8 fractional bits; long intermediates keep shifts and products from
 * overflowing before rescaling.
 */
public final class FixedMath
{

    public static final int divide(int i, int j)
    {
        return (int)(((long)i << 8) / j);
    }

    public static final int multiply(int i, int j)
    {
        return (int)(((long)i * j) >> 8);
    }

    public static final int ratio(int i, int j)
    {
        return divide(i << 8, j << 8);
    }
}
