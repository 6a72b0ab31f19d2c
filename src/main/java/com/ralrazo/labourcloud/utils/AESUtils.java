/*
 * Encrypts and decrypts text with AES in ECB mode with PKCS5 padding, using the one static key,
 * and carries the ciphertext as Base64 text. The public String methods turn text into bytes and
 * pass them to the private byte methods, which differ only in the Cipher mode they hand to
 * Operation. Any exception is printed and turns into an empty result string.
 */
package com.ralrazo.labourcloud.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * 加密解密工具，AES(ECB/PKCS5Padding)加密与解密
 */
public class AESUtils {

	// 秘钥
	private static String key="PLACEHOLDER_KEY_";

	/**
	 * Runs one whole-buffer AES pass in the given mode; it returns null instead of throwing when
	 * the key is null or not 16 characters long.
	 */
	private static byte[] Operation(byte[] cipherBytes,String keyStr,int mode) throws Exception{
		if(keyStr==null){
			System.out.println("Key不能为空");
			return null;
		}
		// The length is counted in characters, so the key is 16 bytes only when every character is
		// a single UTF-8 byte.
		if(keyStr.length()!=16){
			System.out.println("Key需要16位长度");
			return null;
		}

		byte[] raw=keyStr.getBytes("utf-8");
		SecretKeySpec secretKeySpec=new SecretKeySpec(raw,"AES");
		Cipher cipher=Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode,secretKeySpec);

		return cipher.doFinal(cipherBytes);
	}
	private static byte[] Encrypt(byte[] cipherBytes,String keyStr) throws Exception{
		return Operation(cipherBytes,keyStr,Cipher.ENCRYPT_MODE);
	}
	private static byte [] Decrypt(byte [] cipherBytes,String keyStr) throws Exception{
		return Operation(cipherBytes,keyStr,Cipher.DECRYPT_MODE);
	}
	public static String Encrypt(String cipherStr){
		byte []cipherBytes=cipherStr.getBytes();
		String res="";
		try {
			// 加密
			byte[] result = Encrypt(cipherBytes,key);
			// 通过BASE64进行编码，这样就可以在JSON串中传输数据
			res = Base64.encodeToString(result, Base64.NO_WRAP);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
	/**
	 * Base64 DEFAULT decoding also accepts line-wrapped input; bad Base64 or a wrong key both end
	 * in an empty string.
	 */
	public static String Decrypt(String cipherStr){
		String res="";
		try {
			// BASE64解码后解密
			byte [] decryptBytes = Decrypt(Base64.decode(cipherStr, Base64.DEFAULT), key);
			// 转换为明文字符串
			res = new String(decryptBytes);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

}
