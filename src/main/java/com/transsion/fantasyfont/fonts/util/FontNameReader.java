/*
 * Reads the naming table of a TrueType font file into a map from name ID to string, then serves
 * the full name and version from it. load must run before the getters. It clears the map, walks
 * the table directory to the name table, and stores every non-empty name record decoded as UTF-16.
 * A later record with the same ID replaces an earlier one regardless of platform or language.
 */
package com.transsion.fantasyfont.fonts.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class FontNameReader {
    /**
     * These are name IDs of the naming table; the getters use IDs 1, 4 and 5 as literals instead.
     */
    public static int nameIdSubfamily = 2;
    public static int nameIdUniqueId = 3;
    public static int nameIdPostScript = 6;
    public static int nameIdCopyright = 0;
    public static int nameIdTrademark = 7;
    public static int nameIdManufacturer = 8;
    public static int nameIdDesigner = 9;
    public static int nameIdDescription = 10;
    public static int nameIdVendorUrl = 11;
    public static int nameIdDesignerUrl = 12;
    public static int nameIdLicense = 13;
    public static int nameIdLicenseUrl = 14;

    @SuppressLint("UseSparseArrays")
    private final Map<Integer, String> nameMap = new HashMap<Integer, String>();

    /**
     * 获取字体文件名
     */
    public String getFullName() {
        // Prefers the full name (ID 4) and falls back to the family name (ID 1).
        if (nameMap.containsKey(4)) {
            return nameMap.get(4);
        }
        if (nameMap.containsKey(1)) {
            return nameMap.get(1);
        }
        return null;
    }

    /**
     * 获取字体文件版本号
     */
    public String getVersion(){
        // Returns the version string (ID 5) only when a full or family name was read; otherwise it
        // returns null even if a version exists.
        if (nameMap.containsKey(4)) {
            return nameMap.get(5);
        }
        if (nameMap.containsKey(1)) {
            return nameMap.get(5);
        }
        return null;
    }

    public void load(String filePath) throws IOException {
        nameMap.clear();
        RandomAccessFile fontFile = null;
        try {
            fontFile = new RandomAccessFile(filePath, "r");
            parseNameTable(fontFile);
        } finally {
            try {
                // If opening failed, fontFile is null and the empty catch swallows the resulting
                // exception, so the original IOException still reaches the caller.
                fontFile.close();
            } catch (Exception e) {
            }
        }
    }

    // Reads the "name" table of a TrueType font into nameMap.
    private void parseNameTable(RandomAccessFile fontFile) throws IOException {
        // The first four bytes are the sfnt version. The value 0x00010000 reads as the shorts 1
        // and 0, and any other value leaves the map empty.
        int majorVersion = fontFile.readShort();
        int minorVersion = fontFile.readShort();
        short tableCount = fontFile.readShort();      // 表个数
        if (majorVersion != 1 || minorVersion != 0) {
            return;
        }
        // Skips the three search fields to reach the first 16-byte table record at offset 12.
        fontFile.seek(12);
        boolean isNameTable = false;
        // One record is reused; after the break it holds the name table's tag, offset and length.
        TableRecord table = new TableRecord();
        for (int i = 0; i < tableCount; i++) {
            byte[] tag = new byte[4];
            fontFile.read(tag);
            table.tag = new String(tag);
            table.checksum = fontFile.readInt();
            table.offset = fontFile.readInt(); //偏移量
            table.length = fontFile.readInt();
            if ("name".equalsIgnoreCase(table.tag)) {
                isNameTable = true;
                break;
            }
            if (table.tag == null || table.tag.length() == 0) {
                break;
            }
        }
        if (!isNameTable) {
            return;
        }
        // 读取name表记录
        fontFile.seek(table.offset);
        NameTableHeader nameHeader = new NameTableHeader();
        nameHeader.format = fontFile.readShort();
        nameHeader.count = fontFile.readUnsignedShort();
        nameHeader.stringOffset = fontFile.readUnsignedShort();
        NameRecord nameRecord = new NameRecord();
        for (int i = 0; i < nameHeader.count; i++) {
            nameRecord.platformId = fontFile.readShort();
            nameRecord.encodingId = fontFile.readShort();
            nameRecord.languageId = fontFile.readShort();
            nameRecord.nameId = fontFile.readShort();
            nameRecord.length = fontFile.readUnsignedShort();
            nameRecord.offset = fontFile.readUnsignedShort();
            long currentPos = fontFile.getFilePointer();
            // 读取字符串
            if(nameRecord.length>0){
                byte[] nameBytes = new byte[nameRecord.length];
                // Strings sit at the table start plus the header's string offset plus the record's
                // own offset; e.g. a table at 1000, stringOffset 78 and record offset 20 read from
                // byte 1098.
                fontFile.seek(table.offset + nameRecord.offset + nameHeader.stringOffset);
                fontFile.read(nameBytes);
                String nameValue = new String(nameBytes, Charset.forName("utf-16"));
                if (!TextUtils.isEmpty(nameValue) && nameRecord.nameId == 5) {
                    // Removes the word from the version entry, so "Version 1.00" is stored as
                    // "1.00".
                    nameValue = nameValue.replaceAll("Version", "").trim();
                }
                nameMap.put(nameRecord.nameId, nameValue);
            }
            // Returns to the next 12-byte record after jumping away to read the string.
            fontFile.seek(currentPos);
        }
    }

    @Override
    public String toString() {
        return nameMap.toString();
    }

    static class TableRecord {
        String tag;
        int checksum;
        int offset;
        int length;
    }

    static class NameTableHeader {
        int format;
        int count;
        int stringOffset;
    }

    static class NameRecord {
        int platformId;
        int encodingId;
        int languageId;
        int nameId;
        int length;
        int offset;
    }

}
