// Stand-in for the B4X B4XEncryption library: AES-GCM with a key derived from a password.
// Format: 16-byte salt, 12-byte nonce, then the cipher text with its tag.
package anywheresoftware.b4a.object;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class B4XEncryption {
    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] Encrypt(byte[] data, String password) throws Exception {
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, salt, nonce).doFinal(data);
        return ByteBuffer.allocate(28 + sealed.length).put(salt).put(nonce).put(sealed).array();
    }

    public byte[] Decrypt(byte[] data, String password) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(data);
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        in.get(salt).get(nonce);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        return cipher(Cipher.DECRYPT_MODE, password, salt, nonce).doFinal(sealed);
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] nonce) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1024, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
