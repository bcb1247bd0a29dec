package com.transsion.fantasyfont.fonts.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageChecker {

    private static StorageChecker instance;

    public static StorageChecker getInstance(){
        if(instance ==null){
            synchronized (StorageChecker.class){
                if (instance ==null) {
                    instance = new StorageChecker();
                }
            }
        }
        return instance ;
    }



    private StorageChecker() {

    }

    /**
     * Free bytes on external storage, or 0 when it is missing. A 0 makes isStorageLow true and
     * isNotEnoughSpace true for any size of 1024 or more.
     */
    private long getAvailableStorageBytes() {
        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage.exists() && externalStorage.isDirectory()) {
            StatFs stat = new StatFs(externalStorage.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return blockSize * availableBlocks;
        }
        return 0L;
    }

    // Returns true when the size is unknown or exceeds the available storage.
    public boolean isNotEnoughSpace(String fontFileSize){
        if (fontFileSize == null) {
            return true;
        }
        long availableStorageKb = getAvailableStorageBytes() / 1024;
        // The size is divided by 1024 like the free space, e.g. "2048" becomes 2. A non-numeric
        // string throws NumberFormatException.
        long requiredStorage = (long) (Float.parseFloat(fontFileSize) / 1024);
        return requiredStorage > availableStorageKb;

    }

    public boolean isStorageLow() {
        // Low means under 10 MiB: 10485759 free bytes divide down to 9.
        return getAvailableStorageBytes() / (1024 * 1024) < 10;
    }
}
