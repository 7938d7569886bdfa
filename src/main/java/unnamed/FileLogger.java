/*
 * Creates one shared FileLogger on first use. Each call to log appends a line with a time stamp to
 * a log file, and opens the folders, the file and the output stream first when they are not open.
 * When motorolaModel is set, the folders mobile/audio/audible are built under the b root, and the
 * e root is used if that fails. Otherwise a fixed folder on the c root is used. The connection and
 * the stream stay open between calls. closeLog releases both, and the next log call opens them
 * again.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * File-based Logger.
 */
public final class FileLogger implements Logger {
    /**
     * Null until the first log call. After closeLog it stays non-null but closed, and the isOpen
     * check in log detects this.
     */
    private FileConnection file = null;
    /**
     * Opened at the current end of the file, so writes append. Null means the stream must be
     * opened again.
     */
    private OutputStream o = null;
    /**
     * A single Date that each log call resets to the current time before formatting.
     */
    private Date d;
    private static FileLogger instance = null;
    private String path = "file:///b/";
    

    private FileLogger()
    {
        d = new Date();
    }

    /**
     * Returns the shared instance.
     *
     * @return the shared FileLogger
     */
    public static FileLogger getInstance()
    {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    /**
     * Does nothing.
     */
    public final void clear()
    {
    }

    /**
     * Appends a time-stamped message to the log file.
     *
     * @param s message to be logged
     */
    public final void log(String s)
    {
        try {
            if (file == null) {
                if (Audible.motorolaModel) {
                    try {
                        // If any folder step under b fails, the connection is closed and the whole
                        // chain is built again under e. An IOException there goes to the outer
                        // catch.
                        createDirectories();
                    } catch (Exception e) {
                        try {
                            file.close();
                        } catch (Exception e1) {
                        }
                        // b -> eドライブ
                        path = "file:///e/";
                        createDirectories();
                    }
                } else {
                    file = (FileConnection) Connector.open("file:///c:/music/audible/", Connector.READ_WRITE);
                    if (!file.exists()) file.mkdir();
                    file.close();
                }

                file = (FileConnection) Connector.open(Audible.motorolaModel? path + "/audible.log" : "file:///c:/music/audible/audible.log", Connector.READ_WRITE);
            }

            if (!file.isOpen()) {
                if (Audible.motorolaModel) {
                    // Resets the root, because the previous createDirectories call left path
                    // extended with the folder names.
                    path = "file:///b/";
                    try {
                        createDirectories();
                    } catch (Exception e) {
                        try {
                            file.close();
                        } catch (Exception e1) {
                        }
                        // b -> eドライブ
                        path = "file:///e/";
                        createDirectories();
                    }
                } else {
                    file = (FileConnection) Connector.open("file:///c:/music/audible/", Connector.READ_WRITE);
                    if (!file.exists()) file.mkdir();
                    file.close();
                }

                file = (FileConnection) Connector.open(Audible.motorolaModel? path + "/audible.log" : "file:///c:/music/audible/audible.log", Connector.READ_WRITE);
            }

            if (!file.exists()) {
                file.create();
            }
            if (o == null) {
                // Opens the stream at the current file size, so new entries go after the existing
                // content.
                o = file.openOutputStream(file.fileSize());
            }
            d.setTime(System.currentTimeMillis());
            // Each entry is the Date text, a space, the message and a newline.
            String str = d.toString() + " " + s + "\n";
            o.write(str.getBytes());
            o.flush();
        } catch (IOException e) {
            e.printStackTrace();
            if (o == null) closeLog(); // a folder or the log file failed to open: the next call opens them again
        }
    }

    /**
     * Opens and creates each of the three folder levels in turn, skipping any that already exist.
     * It leaves path at the deepest level and file closed. An IOException at any level stops the
     * chain there.
     */
    private void createDirectories() throws IOException {
        path += "mobile";
        file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
        if (!file.exists()) file.mkdir();
        file.close();
        // audio作成
        path += "/audio";
        file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
        if (!file.exists()) file.mkdir();
        file.close();
        // audible作成
        path += "/audible";
        file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
        if (!file.exists()) {
            file.mkdir();
        }
        file.close();
    }

    /**
     * Closes the output stream and the log file.
     */
    public final void closeLog() {
        try {
            if (o != null)o.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Cleared even when close fails, so the next log call opens a fresh stream.
        o = null;
        try {
            if (file != null)file.close();
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }
}
