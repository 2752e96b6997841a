/*
 * Encrypts a request body with a cipher whose AES key is the SHA-256 digest of a key string, and
 * reports the matching key id. The no-argument constructor takes the global transformation and the
 * configured key and key id at construction time, and setKey can replace the key and id later.
 */
package crypto;

import config.ConfigKey;
import config.ConfigService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 以key的SHA-256为AES密钥加密请求体，有IV时IV在密文之前 */
public class SelfEncryptor {
	private final String cryptoType;
	private String key;
	private String keyId;

	public SelfEncryptor(){
		this(SelfEncryptConfig.cryptoType);
		setKey(ConfigService.getInstance().getStringValue(ConfigKey.SELF_ENCRYPT_KEY),
				ConfigService.getInstance().getStringValue(ConfigKey.SELF_ENCRYPT_KEY_ID));
	}
	public SelfEncryptor(String cryptoType){
		this.cryptoType = cryptoType;
	}

	public void setKey(String key, String keyId){
		this.key = key;
		this.keyId = keyId;
	}
	public String getKeyId(){
		return keyId;
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException{
		// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the string's length. A
		// key must be set before encrypt runs.
		byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(cryptoType);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
		// A mode such as CBC gets a fresh IV from init. With CBC and PKCS5, a 7-byte body pads to
		// one 16-byte block, so the result is 16 IV bytes plus 16 cipher bytes.
		byte[] iv = cipher.getIV();
		byte[] encrypted = cipher.doFinal(data);
		if(iv == null){
			return encrypted;
		}
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}
}
