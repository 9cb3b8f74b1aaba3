/*
 * Decrypts hex-encoded AES text with a key derived from a passphrase. The passphrase's MD5 digest,
 * as 32 hex characters, supplies the UTF-8 bytes of a 32-byte key for AES/ECB/PKCS5Padding.
 * CP_Decrypt then drops the last 8 characters of the plaintext. Failures come back as null rather
 * than as exceptions.
 */
package com.zalveto.decrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESDecrypt {
    public AESDecrypt() {
    }

	/**
     * aes 解密
     * @param sSrc 解密前的 aes文本
     * @param md5_key 
     * @return 解密后的文本
     * @throws Exception
     */
    public static String CP_Decrypt(String sSrc, String md5_key) throws Exception {
		try{
			// Normally 32 uppercase hex characters; an empty string if hashing failed, which the
			// length check turns into null.
			String sKey = MD5Util.encrypt(md5_key);
			if(sKey.length()!=32)
			{
			   return null;
			}
			String value = Decrypt(sSrc, sKey);
			// 去掉末尾8个字符
			int res_len = value.length()-8;
			return value.substring(0, res_len);
		}catch (Exception e) {
            return null;
        }     
		 
    }
  
    
    public static String Decrypt(String sSrc, String sKey) throws Exception{
        try {
            // 判断Key是否为null或者长度为32
            if (sKey == null) {
                System.out.print("Key为空null");
                return null;
            }
            if (sKey.length() != 32) {
                System.out.print("Key长度不是32位");
                return null;
            }
            // 32 ASCII hex characters give 32 key bytes, so AES runs with a 256-bit key.
            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted1 = MD5Util.hexDigits_to_bytes(sSrc);
            try {
                byte[] original = cipher.doFinal(encrypted1);
                String originalString = new String(original,"utf-8");
                return originalString;
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
      
  
	public static void main(String[] args) {
		String result="";
		// Exactly two arguments are required: the hex ciphertext and the passphrase; a failed
		// decryption prints "null" as the output.
		if(args.length !=2)
		{
			System.out.println("usage: java -jar java_decrypt.jar encrypt_text md5_key");
			System.exit(1);
		}
		
        
		try{
			result=CP_Decrypt(args[0],args[1]);
        }
        catch (Exception e){
        	System.out.println(" having error! ");
        	System.out.println(e.toString());
            System.exit(1);
        }
        
        System.out.println("you input encrypt_text:"+args[0]);
        System.out.println("you input md5_key:"+args[1]);
        System.out.println("output decrypt:"+result);
        
	}  

}
