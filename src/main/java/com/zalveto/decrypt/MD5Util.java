/*
 * Hex and MD5 helpers for AESDecrypt: encrypt hashes a string's UTF-8 bytes and renders the
 * 16-byte digest as 32 uppercase hex characters, and hexDigits_to_bytes turns hex ciphertext back
 * into bytes.
 */
package com.zalveto.decrypt;

import java.security.MessageDigest;

public class MD5Util {
	/** 
     * md5加密 
     * @param str
     * @return md5加密后的32位十六进制字符串
     */  
    public static final String encrypt(String str) 
    {
        String hexDigits="";
        try{
        	byte[] strTemp = str.getBytes("utf-8");
        	MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            hexDigits = bytes_to_hexDigits(mdTemp.digest());
        }
        catch(Exception ex)
        {
            ex.toString();
        }
        // After any failure this is still the empty string, so callers must check the length, as
        // CP_Decrypt does.
        return hexDigits;
    }  
    
   
    public static final String bytes_to_hexDigits(byte[] bytes)
    {
    	char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };
    	String s="";
    	try{
            byte[] data = bytes;   
            int k = 0;   
            char[] str = new char[data.length * 2];
            for (byte byte0 : data) { // 遍历字节数组   
                // Masking after the logical shift keeps only the high nibble even for negative
                // bytes: 0xA7 (-89) yields 'a', then '7' from the low nibble.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换, >>> 为逻辑右移，将符号位一起右移   
                str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换   
            }   
            // Uppercasing makes encrypt's output uppercase, which is also the form
            // hexDigits_to_bytes reads.
            String result = new String(str).toUpperCase();// 换后的结果转换为字符串   
            return result;   
    	} 
        catch (Exception e) 
        {
			e.toString();
		}
		return s;	
    }
    
    
    public static final byte[] hexDigits_to_bytes(String hexDigits)
    {
    	char[] hex_chars = hexDigits.toCharArray();
    	// Two hex characters per byte; an odd trailing character is dropped by the integer
    	// division.
    	byte[] bytes = new byte[hexDigits.length() / 2]; // 1个字节8bit,1个字节占用2个16进制位
        for (int i = 0; i < bytes.length; i++) { // 遍历填充bytes字节数组
            // 2进制的字节由2个16进制字符合并,因此需要两次
            // indexOf,（一个byte数字乘以16[十进制]，再+一个byte数字），8位字节正好拆成两个16进制字符串
            bytes[i] = (byte) (("0123456789ABCDEF".indexOf(hex_chars[2 * i]))
                            * 16 + "0123456789ABCDEF".indexOf((hex_chars[2 * i + 1])) & 0xff); 
        }

        return bytes;
    }
}
