// Stand-in for the zip reader's entry class com.zip.tool.ZipEntry, for this project: a
// java.util.zip.ZipEntry whose name was read as GBK (see ZipInputStream).
package com.zip.tool;

public class ZipEntry extends java.util.zip.ZipEntry {

    public ZipEntry(java.util.zip.ZipEntry entry) {
        super(entry);
    }
}
