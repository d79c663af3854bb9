// Stand-in for the B4A runtime's Colors constants.
package anywheresoftware.b4a.keywords.constants;

public class Colors {
    public static final int Yellow = 0xFFFFFF00;
    public static final int Green = 0xFF00FF00;
}
