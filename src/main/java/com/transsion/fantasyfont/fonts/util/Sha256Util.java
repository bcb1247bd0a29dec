/*
 * Computes the SHA-256 of a file as a 64-character lowercase hex string, or returns null when the
 * path is not a regular file or reading fails.
 */
package com.transsion.fantasyfont.fonts.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;

public class Sha256Util {


    /**
     * 计算文件SHA-256
     * @param path  文件路径
     * @return sha256
     */
    public static String computeFileSha256(String path){
        File file = new File(path) ;
        if(file.isFile()&&file.exists()){
            String hash = null ;
            RandomAccessFile randomAccessFile =null ;
            try {
                randomAccessFile = new RandomAccessFile(path, "r");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Feeds the digest in chunks of at most 16 KiB, with the last chunk holding the
                // remainder; e.g. a 40 KiB file is read as 16, 16 and 8 KiB.
                byte[] bytes = new byte[16 * 1024];
                long  length = randomAccessFile.length() ;
                long offset = 0;
                int numRead ;
                while (offset < length) {
                    numRead = (int) Math.min(length - offset, bytes.length);
                    randomAccessFile.read(bytes, 0, numRead);
                    digest.update(bytes, 0, numRead);
                    offset += numRead;
                }
                randomAccessFile.close();
                bytes = digest.digest();
                StringBuilder result = new StringBuilder();
                for (byte aByte : bytes) {
                    // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff"
                    // rather than a sign-extended value.
                    String hex = Integer.toHexString(0xFF & aByte);
                    // Pads single digits so each byte adds two characters: 0x0A becomes "0a".
                    if (hex.length() == 1) {
                        result.append("0");
                    }
                    result.append(hex);
                }
                hash = result.toString() ;
                Log.d("SHA256Util","checkFileSha256 path:"+path+" hash:"+hash);
            } catch (Exception e) {
                // On failure hash is still null here, so the method returns null.
                Log.e("SHA256Util","checkFileSha256 failed! path:"+path+" hash:"+hash,e);
            }finally {
                if (randomAccessFile!=null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return hash ;
        }
        return null ;
    }



}
