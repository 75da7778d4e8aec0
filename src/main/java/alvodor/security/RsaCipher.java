/*
 * Builds a pair of JCE ciphers, one to encrypt and one to decrypt, both keyed with the same RSA
 * public key. The key is either given directly or parsed from X.509-encoded bytes by SetPublicKey.
 * Checked exceptions are printed and swallowed, which can leave a cipher null or uninitialized.
 * The no-argument constructor leaves both ciphers null.
 */
package alvodor.security;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher
{
    public Cipher ecipher;
    public Cipher dcipher;
    
    public RsaCipher() {
    }
    
    public RsaCipher(final RSAPublicKey publicKey) {
        try {
            // The transformation is only the key's algorithm name, so the provider's default mode
            // and padding apply.
            this.ecipher = Cipher.getInstance(publicKey.getAlgorithm());
            this.dcipher = Cipher.getInstance(publicKey.getAlgorithm());
            this.ecipher.init(Cipher.ENCRYPT_MODE, publicKey);
            this.dcipher.init(Cipher.DECRYPT_MODE, publicKey);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        catch (InvalidKeyException e3) {
            e3.printStackTrace();
        }
    }
    
    public RsaCipher(final byte[] pubKeyByte) {
        // SetPublicKey returns null on bad input, and key.getAlgorithm() then throws a
        // NullPointerException out of this constructor, because only the three checked exceptions
        // are caught.
        final RSAPublicKey key = SetPublicKey(pubKeyByte);
        try {
            this.ecipher = Cipher.getInstance(key.getAlgorithm());
            this.dcipher = Cipher.getInstance(key.getAlgorithm());
            this.ecipher.init(Cipher.ENCRYPT_MODE, key);
            this.dcipher.init(Cipher.DECRYPT_MODE, key);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e2) {
            e2.printStackTrace();
        }
        catch (InvalidKeyException e3) {
            e3.printStackTrace();
        }
    }
    
    /**
     * Parses X.509 SubjectPublicKeyInfo bytes and returns null when the algorithm or the encoding
     * is rejected.
     */
    public static RSAPublicKey SetPublicKey(final byte[] pubKeyByte) {
        try {
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(pubKeyByte);
            return (RSAPublicKey)keyFactory.generatePublic(x509KeySpec);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
        }
        return null;
    }
    
}
