package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the stored password and of the license file text, and license signature checks.
 * JDK crypto only.
 */
public final class CryptoUtil {

    /** Symmetric cipher of encrypt/decrypt; the output is single-line Base64 text. */
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    /** Digest and key type of the license signature. */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final byte[] KEY = "yEM-settings-key".getBytes(StandardCharsets.US_ASCII);

    private CryptoUtil() {
    }

    /**
     * @return plain encrypted with the embedded key, as Base64 text with no spaces, newlines or padding
     */
    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.getEncoder().withoutPadding().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The inverse of encrypt; surrounding whitespace is ignored.
     * @return the plain text, or "" when the text cannot be decrypted
     */
    public static String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] raw = Base64.getMimeDecoder().decode(cipherText.trim());
            return new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** @return the RSA public key of an X.509 SubjectPublicKeyInfo */
    public static PublicKey parsePublicKey(byte[] x509Der) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Der));
    }

    /** @return true when signature is a valid signature of data under key */
    public static boolean verifySignature(byte[] data, byte[] signature, PublicKey key) throws Exception {
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
