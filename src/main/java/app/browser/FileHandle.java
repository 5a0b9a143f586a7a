package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file or folder of the device's file system (JSR-75). A path is "/root/dir/name" without the
 * "file://" prefix; a handle opened with no path only lists the roots.
 */
public final class FileHandle {
    private FileConnection conn;

    private FileHandle(FileConnection conn) {
        this.conn = conn;
    }

    /** mode is a Connector mode (3 = read and write); a null path gives the roots' handle. */
    public static FileHandle open(String path, int mode) throws IOException {
        if (path == null) {
            return new FileHandle(null);
        }
        return new FileHandle((FileConnection) Connector.open(StringUtil.concat("file://", path), mode));
    }

    /**
     * The type part of a file name, with the character before it: "/root/a.txt" gives ".txt", and
     * a name without a '.' gives the name after its "/", "/root/notes" gives "/notes".
     */
    public static String typeSuffix(String path) {
        return path.substring(Math.max(path.lastIndexOf('.'), path.lastIndexOf('/')));
    }

    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    public String[] list() throws IOException {
        return toArray(conn.list());
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public boolean exists() {
        return conn.exists();
    }

    public boolean isDirectory() {
        return conn.isDirectory();
    }

    public long getSize() throws IOException {
        return conn.fileSize();
    }

    /** A folder's size: the bytes of the files in it. */
    public long getLength() throws IOException {
        return conn.directorySize(false);
    }

    public long getLastModified() {
        return conn.lastModified();
    }

    public boolean canRead() {
        return conn.canRead();
    }

    public boolean canWrite() {
        return conn.canWrite();
    }

    public boolean isHidden() {
        return conn.isHidden();
    }

    public void create() throws IOException {
        conn.create();
    }

    public InputStream openInputStream() throws IOException {
        return conn.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return conn.openOutputStream();
    }

    public void rename(String name) throws IOException {
        conn.rename(name);
    }

    public void delete() throws IOException {
        conn.delete();
    }

    public boolean isClosed() {
        return conn == null || !conn.isOpen();
    }

    public void close() throws IOException {
        if (conn != null) {
            conn.close();
        }
    }
}
