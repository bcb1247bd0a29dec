/*
 * Reads and writes whole text files by path through a lazily created shared instance. writeFile
 * replaces a file's contents with a string, creating missing parent folders first, and readFile
 * returns the contents as a string. Both use the platform default charset and print I/O errors
 * instead of throwing them.
 */
package com.transsion.fantasyfont.fonts.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {
    private static FileStore instance = null ;

    private final int maxMemoryKb ;
    public FileStore(){
        maxMemoryKb = (int)( Runtime.getRuntime().maxMemory() /1024);
    }

    /**
     * Creates the instance on the first call and returns it afterwards; the constructor is public,
     * so other instances can also exist.
     */
    public static FileStore getInstance(){
        if(instance ==null){
            synchronized (FileStore.class){
                if(instance ==null){
                    instance = new FileStore();
                }
            }
        }
        return instance ;
    }

    public void writeFile(String content,String path){
        // A null string leaves any existing file untouched.
        if(content ==null){
            return;
        }
        FileOutputStream out =null ;
        try {
            File file = new File(path);
            if(!file.exists()){
               File parent  = new File(file.getParent());
               parent.mkdirs();
               file.createNewFile();
            }
            // Opening without append truncates the file, so old contents are replaced rather than
            // extended.
            out =new FileOutputStream(file);
            out.write(content.getBytes());
            out.close();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            if(out !=null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public String readFile(String path){
        FileInputStream in =null ;
        ByteArrayOutputStream out =null ;
        try{
            File file = new File(path);
            // A missing file gives null, as does any read error caught below.
            if(!file.exists()){
                return null ;
            }
            in = new FileInputStream(file);
            out = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024] ;
            int len ;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            String result = out.toString();
            out.close();
            in.close() ;
            return result ;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if(out !=null){
                    out.close();
                }
                if(in !=null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
