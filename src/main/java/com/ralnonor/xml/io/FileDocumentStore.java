package com.ralnonor.xml.io;

import com.ralnonor.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A store in a folder of the file system, such as the .cache/ folder in the plug-in's state
 * location, where downloaded documents are kept.
 */
public class FileDocumentStore extends DocumentStore {
    private File fRoot;
    private boolean fReadOnly;

    /**
     * @param rootUrl file: URL of the folder
     * @param readOnly true when documents must not be added or removed
     */
    public FileDocumentStore(String rootUrl, boolean readOnly) {
        // The folder need not exist yet; putDocument creates it.
        fRoot = new File(Misc.fileUrlToPath(rootUrl));
        fReadOnly = readOnly;
    }

    public InputStream getInputStream(String url) throws IOException {
        File f = new File(fRoot, getRelativePath(url));
        // A missing file or a directory gives null, so the next store is asked.
        return f.isFile() ? new FileInputStream(f) : null;
    }

    public boolean isWritable() {
        return !fReadOnly;
    }

    /**
     * Writes the copy; a file left incomplete by a failed write is deleted.
     */
    public void putDocument(String url, byte[] data) throws IOException {
        File f = new File(fRoot, getRelativePath(url));
        File dir = f.getParentFile();
        // Also creates the root folder when it is missing.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            f.delete();
            throw e;
        }
    }

    /**
     * Deletes everything in the folder, but not the folder itself.
     */
    public void clear() throws IOException {
        deleteContents(fRoot);
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        // Null when dir is not a directory or cannot be listed; nothing is deleted then.
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            // Contents go first, since a non-empty directory cannot be deleted.
            if (files[i].isDirectory())
                deleteContents(files[i]);
            // The first failure stops the deletion and leaves the remaining files.
            if (!files[i].delete())
                throw new IOException("Cannot delete " + files[i]);
        }
    }
}
