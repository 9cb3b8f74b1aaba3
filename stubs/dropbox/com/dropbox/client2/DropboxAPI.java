// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, API v1, retired by Dropbox), for
// this project's flip-classroom Dropbox picker. There is no cloud service: "Dropbox" is the local
// folder LOCAL_ROOT, whose folders and files are listed and served as the account's contents.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxLocalStorageFullException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    /**
     * The local folder that stands for the Dropbox root "/". When null, the first
     * AndroidAuthSession.startAuthentication sets it to "Dropbox" under the app's external files
     * dir (and creates it).
     */
    public static String LOCAL_ROOT = null;

    protected final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Metadata of the file or folder at path ("/" is the root). With list set, a folder's
     * contents hold its children (hidden files left out), sorted by name; more than fileLimit
     * children is an error, as on the service. hash and rev are not used.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        // The session's link state is never checked here, unlike the SDK, which throws
        // DropboxUnlinkedException when the session is not linked.
        File file = toLocalFile(path);
        if (!file.exists()) {
            // A plain DropboxException with the status in its message, unlike the SDK, which
            // throws DropboxServerException carrying the HTTP error code.
            throw new DropboxException("404 Not Found: " + path);
        }
        Entry entry = new Entry(normalize(path), file.isDirectory());
        if (list && entry.isDir) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new DropboxException("Cannot list " + path);
            }
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                if (child.getName().startsWith(".")) {
                    continue;
                }
                if (entry.contents.size() >= fileLimit) {
                    // A plain DropboxException here too, where the SDK throws
                    // DropboxServerException with the 406 code.
                    throw new DropboxException("406 Not Acceptable: more than " + fileLimit + " entries in " + path);
                }
                String childPath = entry.path.equals("/") ? "/" + child.getName() : entry.path + "/" + child.getName();
                entry.contents.add(new Entry(childPath, child.isDirectory()));
            }
        }
        return entry;
    }

    /**
     * A stream of the file at path. rev is not used (there is one revision).
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = toLocalFile(path);
        if (!file.isFile()) {
            throw new DropboxException("404 Not Found: " + path);
        }
        try {
            return new DropboxInputStream(new FileInputStream(file), file.length());
        } catch (FileNotFoundException e) {
            throw new DropboxIOException(e);
        }
    }

    private static String normalize(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** The local file for a Dropbox path; paths that lead out of LOCAL_ROOT are refused. */
    private static File toLocalFile(String path) throws DropboxException {
        if (LOCAL_ROOT == null) {
            throw new DropboxException("No local Dropbox folder (DropboxAPI.LOCAL_ROOT) set");
        }
        try {
            File root = new File(LOCAL_ROOT).getCanonicalFile();
            File file = new File(root, normalize(path)).getCanonicalFile();
            if (!file.equals(root) && !file.getPath().startsWith(root.getPath() + File.separator)) {
                throw new DropboxException("Path outside the Dropbox folder: " + path);
            }
            return file;
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /**
     * A file or folder.
     */
    public static class Entry {
        /** Whether this is a folder. */
        public boolean isDir;
        /** Full path from the root, e.g. "/Photos/a.jpg". */
        public String path;
        /** A folder's children, when listed; otherwise null. */
        public List<Entry> contents;

        /**
         * Entry here carries only isDir, path and contents, unlike the SDK's Entry, which also has
         * size, bytes, modified, rev, hash and mimeType.
         */
        public Entry() {
        }

        Entry(String path, boolean isDir) {
            this.path = path;
            this.isDir = isDir;
        }

        /** The last part of the path, e.g. "a.jpg". */
        public String fileName() {
            int index = path.lastIndexOf('/');
            return path.substring(index + 1);
        }
    }

    /**
     * The content of a file, with its length.
     */
    public static class DropboxInputStream extends FilterInputStream {
        /**
         * Only the length is kept here, unlike the SDK's stream, which also gives the file's
         * metadata through getFileInfo.
         */
        private final long mLength;

        public DropboxInputStream(InputStream in, long length) {
            super(in);
            mLength = length;
        }

        /**
         * Copies the rest of the stream into os, telling listener (if any) the bytes copied so far
         * of the file's length, then flushes (and syncs a file) and closes this stream.
         */
        public void copyStreamToOutput(OutputStream os, ProgressListener listener)
                throws DropboxIOException, DropboxPartialFileException, DropboxLocalStorageFullException {
            long totalRead = 0;
            long lastListened = 0;
            byte[] buffer = new byte[4096];
            try {
                while (true) {
                    int read = read(buffer);
                    if (read < 0) {
                        if (totalRead < mLength) {
                            throw new DropboxPartialFileException(totalRead);
                        }
                        break;
                    }
                    os.write(buffer, 0, read);
                    totalRead += read;
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        if (now - lastListened > listener.progressInterval() || totalRead == mLength) {
                            lastListened = now;
                            listener.onProgress(totalRead, mLength);
                        }
                    }
                }
                os.flush();
                if (os instanceof FileOutputStream) {
                    ((FileOutputStream) os).getFD().sync();
                }
            } catch (IOException e) {
                String message = e.getMessage();
                if (message != null && message.contains("No space left")) {
                    throw new DropboxLocalStorageFullException();
                }
                throw new DropboxIOException(e);
            } finally {
                try {
                    close();
                } catch (IOException e) {
                }
            }
        }
    }
}
