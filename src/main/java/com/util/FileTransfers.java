/*
 * Sends a multipart/form-data body over an HttpURLConnection the caller has opened, then reads the
 * reply as text. Text fields go first, then each file streamed from disk. Each part opens with the
 * boundary line, and the body ends with the boundary followed by two dashes. The response code is
 * read only after the output stream is closed, when the request has gone out.
 */
package com.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

public class FileTransfers {

    private static final String TAG = "FileTransfers";
    private static final String LINE_END = "\r\n";

    /**
     * Posts fields and files as multipart/form-data on con (method and options already set by the
     * caller). Returns the reply body, or null when it is empty; a reply other than HTTP 200
     * throws.
     */
    public static String uploadFile(HttpURLConnection con, Map<String, String> fields, Map<String, File> files) throws IOException {
        // The timestamp makes the boundary unlikely to appear inside field or file bytes.
        String boundary = "----HKEPBoundary" + System.currentTimeMillis();
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        // Chunked streaming sends the body as it is written, so large files are not held in memory
        // and no Content-Length is needed in advance.
        con.setChunkedStreamingMode(8192);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                out.writeBytes("--" + boundary + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                // Values go out as UTF-8 bytes because writeBytes keeps only the low byte of each
                // char. A null value becomes an empty part.
                out.write((entry.getValue() == null ? "" : entry.getValue()).getBytes("UTF-8"));
                out.writeBytes(LINE_END);
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                out.writeBytes("--" + boundary + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"");
                // The file name is written as UTF-8 bytes for the same reason, so non-ASCII names
                // arrive intact.
                out.write(file.getName().getBytes("UTF-8"));
                out.writeBytes("\"" + LINE_END);
                out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                out.writeBytes(LINE_END);
            }
        }
        out.writeBytes("--" + boundary + "--" + LINE_END);
        out.flush();
        out.close();

        // A non-200 code is logged and thrown before any body is read.
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            LogUtil.e(TAG, "uploadFile http " + code);
            throw new IOException("upload failed: HTTP " + code);
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        String line;
        // readLine drops line breaks, so a multi-line reply comes back as one joined line.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        String result = sb.toString().trim();
        // A reply of only whitespace also yields null.
        return result.length() == 0 ? null : result;
    }
}
