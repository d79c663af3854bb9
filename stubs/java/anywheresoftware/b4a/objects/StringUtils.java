// Stand-in for the B4A StringUtils library.
package anywheresoftware.b4a.objects;

import java.util.Base64;

public class StringUtils {

    public static String EncodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
