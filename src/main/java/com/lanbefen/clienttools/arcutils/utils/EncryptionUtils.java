package com.lanbefen.clienttools.arcutils.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class EncryptionUtils {

    private static final String UNICODE_FORMAT = "UTF8";

    public static final String ENCRYPTION_SCHEME = "DESede"; //NOI18N
    public static final String PACKAGE_NAME = EncryptionUtils.class.getPackage().getName();
    public static final String CLASS_FULL_NAME = EncryptionUtils.class.getName();
    public static final String CLASS_NAME = CLASS_FULL_NAME.substring(PACKAGE_NAME.length() + 1);
    public static Logger LOG = Logger.getLogger(CLASS_FULL_NAME);

    private SecretKeyFactory keyFactory;
    private Cipher cipher;

    // NOTE that this key is required to be at least 24 bytes long
    private String encryptionKey = "REPLACE_WITH_24_BYTE_KEY_PLACEHOLDER"; //NOI18N

    public EncryptionUtils() {
        try {
            keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_SCHEME);
            cipher = Cipher.getInstance(ENCRYPTION_SCHEME);
        } catch (NoSuchAlgorithmException e) {
            LOG.warning("Tried to set up the encrytion service and failed: " + e.getMessage()); //NOI18N
        } catch (NoSuchPaddingException e) {
            LOG.warning("Tried to set up the encrytion service and failed: " + e.getMessage()); //NOI18N
        }
    }

    public EncryptionUtils(String encryptionKey) {
        this();
        this.encryptionKey = encryptionKey;
    }

    /**
     * Encrypt the clear text passed in.  If there was an issue doing the encryption the
     * clear text passed in will be returned.  If that is the scenario then the
     * exception will be logged.
     * @param value
     * @return the encrypted value or the clear text if there was an issue.
     */
    public String EncryptValue(String value) {
        String result = value;

        try {
            // set up the cipher for encrypting
            setUpCiper(Cipher.ENCRYPT_MODE);

            // Encode the string into bytes using utf-8
            byte[] cleartext = value.getBytes(UNICODE_FORMAT);

            // Encrypt
            byte[] ciphertext = cipher.doFinal(cleartext);

            // Encode the encrypted bytes using base64 encoding
            result = Base64Utils.encode(ciphertext);
        } catch (UnsupportedEncodingException e) {
            LOG.warning("Encoding for encryption is not supported: " + e.getMessage()); //NOI18N
        } catch (IllegalBlockSizeException e) {
            LOG.warning("Error encrypting the string: " + e.getMessage()); //NOI18N
        } catch (BadPaddingException e) {
            LOG.warning("Error encrypting the string: " + e.getMessage()); //NOI18N
        }

        return result;
    }

    /**
     * Attempt to decrypt the value passed in.  If there was an problem doing the decryption
     * it will return the encryptedValue passed in and log the issue.
     * @param encryptedValue
     * @return the clear text value or the encryptedValue passed in if there was an issue.
     */
    public String DecryptValue(String encryptedValue) {
        String result = encryptedValue;

        try {
            // set up the cipher for decrypting
            setUpCiper(Cipher.DECRYPT_MODE);

            // Decode base64
            byte[] cleartext = Base64Utils.decodeBuffer(encryptedValue);

            // Decrypt
            byte[] ciphertext = cipher.doFinal(cleartext);

            // Decode using utf-8
            result = bytes2String(ciphertext);
        } catch (IllegalBlockSizeException e) {
            LOG.warning("Error decrypting the string: " + e.getMessage()); //NOI18N
        } catch (BadPaddingException e) {
            LOG.warning("Error encrypting the string: " + e.getMessage()); //NOI18N
        }

        return result;
    }

    private void setUpCiper(int cipherMode) {
        try {
            // Encode the string into bytes using utf-8
            byte[] keyAsBytes = encryptionKey.getBytes(UNICODE_FORMAT);

            // Prepare the parameter to the DESedeKeySpec constructor
            KeySpec keySpec = new DESedeKeySpec(keyAsBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            cipher.init(cipherMode, key);
        } catch (UnsupportedEncodingException e) {
            LOG.warning("Encoding for encryption/decrption is not supported: " + e.getMessage()); //NOI18N
        } catch (InvalidKeySpecException e) {
            LOG.warning("Failed creating the key for encryption/decrption: " + e.getMessage()); //NOI18N
        } catch (InvalidKeyException e) {
            LOG.warning("Failed creating the key for encryption/decrption: " + e.getMessage()); //NOI18N
        }
    }

    private static String bytes2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
