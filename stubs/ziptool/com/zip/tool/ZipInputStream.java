// Stand-in for the zip reader com.zip.tool.ZipInputStream, for this project: java.util.zip's
// ZipInputStream with entry names decoded as GBK.
package com.zip.tool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ZipInputStream extends java.util.zip.ZipInputStream {

    public ZipInputStream(InputStream in) {
        super(in, Charset.forName("GBK"));
    }

    @Override
    public ZipEntry getNextEntry() throws IOException {
        java.util.zip.ZipEntry entry = super.getNextEntry();
        return entry == null ? null : new ZipEntry(entry);
    }
}
