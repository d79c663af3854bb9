// Stand-in for the B4A runtime's Bit keywords.
package anywheresoftware.b4a.keywords;

public class Bit {

    public static void ArrayCopy(Object source, int sourceOffset, Object destination, int destinationOffset, int count) {
        System.arraycopy(source, sourceOffset, destination, destinationOffset, count);
    }

    public static int ParseInt(String value, int radix) {
        return Integer.parseInt(value, radix);
    }

    public static String ToHexString(int value) {
        return Integer.toHexString(value);
    }

    public static String ToBinaryString(int value) {
        return Integer.toBinaryString(value);
    }
}
