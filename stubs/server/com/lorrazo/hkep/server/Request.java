// Stand-in of the member API server for this project's tests and start (stubs/server): one HTTP
// request as the app sends it, read into parameters: the query string, a form body
// (application/x-www-form-urlencoded), a JSON body or a multipart/form-data body (text fields and
// file parts), and the access token from the access_token parameter or an "Authorization: Bearer"
// header.
package com.lorrazo.hkep.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

class Request {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    final HttpExchange exchange;
    final String method;
    final String path;
    /** Query, form and multipart text fields; a later value of the same name wins. */
    final Map<String, String> params = new LinkedHashMap<String, String>();
    /** Multipart file parts by field name, and the file name each was sent with. */
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    final Map<String, String> fileNames = new LinkedHashMap<String, String>();
    final byte[] body;
    /** The body parsed as JSON when it was sent as application/json, else null. */
    JsonElement json;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        parseForm(exchange.getRequestURI().getRawQuery());
        body = readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        String lower = type == null ? "" : type.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(type);
        } else if (lower.startsWith("application/json")) {
            try {
                json = JsonParser.parseString(new String(body, UTF8));
            } catch (Exception e) {
                json = null;
            }
        } else if (body.length > 0) {
            parseForm(new String(body, UTF8));
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The trimmed parameter, or "" when absent. */
    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    String bodyText() {
        return new String(body, UTF8);
    }

    /**
     * The token the request carries: the access_token parameter (the app sends "null" when it has
     * none), else the bearer token of the Authorization header; null when neither is there.
     */
    String token() {
        String t = param("access_token");
        if (t.length() > 0 && !"null".equals(t)) {
            return t;
        }
        String auth = header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            t = auth.substring(7).trim();
            if (t.length() > 0 && !"null".equals(t)) {
                return t;
            }
        }
        return null;
    }

    private void parseForm(String raw) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // a stray '%' (the app does not encode every value): keep the text as sent
            return s;
        }
    }

    /** Parts are found on the bytes read as Latin-1, so file contents come back unchanged. */
    private void parseMultipart(String type) {
        int b = type.toLowerCase().indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        String all = new String(body, LATIN1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                readPart(part.substring(0, headEnd), part.substring(headEnd + 4));
            }
            pos = next + 2;
        }
    }

    private void readPart(String headers, String content) {
        String name = null;
        String fileName = null;
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            }
        }
        if (name == null) {
            return;
        }
        byte[] bytes = content.getBytes(LATIN1);
        if (fileName != null) {
            files.put(name, bytes);
            fileNames.put(name, new String(fileName.getBytes(LATIN1), UTF8));
        } else {
            params.put(name, new String(bytes, UTF8));
        }
    }

    private static String attribute(String line, String key) {
        String lower = line.toLowerCase();
        int at = -1;
        int from = 0;
        while ((at = lower.indexOf(key + "=\"", from)) >= 0) {
            char before = at == 0 ? ' ' : lower.charAt(at - 1);
            if (before == ' ' || before == ';') {
                break;
            }
            from = at + 1;
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? null : line.substring(start, end);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
