/*
 * Runs a worker thread that sleeps on its own monitor until beginDownload notifies it, then
 * fetches one HTTP resource into a temporary file named after the target path with "tmp" appended.
 * Callers set the URL and target (with resumability) before calling beginDownload. cancel, called
 * from another thread, closes the live streams so the worker's blocking call ends. Progress, speed
 * and status go into shared DownloadScreen fields, and most outcomes reach the ProgressListener as
 * an integer code. A watchdog thread started for each transfer closes a connection that shows no
 * progress for a minute and records where to resume.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;

public final class Downloader extends Thread
{
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Keeps the run loop alive; set true when the worker starts.
     */
    private boolean running = false;
    /**
     * True while the worker is parked in wait() or held by the vacation poll; a notify sent when
     * no thread is waiting is lost.
     */
    public boolean waiting = false;
    /**
     * True from the start of download until an outcome is handled; cancel uses it to choose
     * between reporting -3 at once and tearing down the streams, and the watchdog loops while it
     * holds.
     */
    public boolean downloading = false;
    /**
     * Set by cancel during a transfer; each failure path checks it so an exception caused by the
     * forced close is reported as a user cancel (-3) instead of an error, then clears it.
     */
    private boolean cancelled = false;
    private String url = null;
    public String path = null;
    /**
     * Counts whole-file bytes, since it starts at resumeOffset; lastBytes is its value at the
     * previous speed sample.
     */
    private long bytesDownloaded = 0;
    private long lastBytes = 0;
    /**
     * Event code handed to the listener after a successful transfer.
     */
    public int status = 0;
    private ProgressListener listener = null;
    private DownloadScreen screen;
    private long lastSpeedTime = 0;
    /**
     * Byte offset to append at and to request with a Range header; taken from the temp file size,
     * or set by the watchdog after a stall.
     */
    private long resumeOffset = 0;
    /**
     * Discards any temp file, and on success keeps the result beside the target with a "2" suffix,
     * flagged as a sample, instead of replacing the target.
     */
    public boolean forceRestart = false;
    /**
     * When true, cleanup leaves the temp file on disk and the content-length and size-limit checks
     * are skipped.
     */
    private boolean keepPartial = false;
    private Audible app;
    private boolean resumable = false;
    /**
     * Counts exhausted retries; with forceRestart, two of them switch the failure response to
     * app.markSelected.
     */
    private int retryCount = 0;
    /**
     * Size limit in bytes, -1 for none; every exit of download resets it, so a limit applies to
     * one attempt only.
     */
    public long maxSize = -1;

    public Downloader(DownloadScreen screen, Audible app, ProgressListener listener) {
        this.screen = screen;
        this.listener = listener;
        this.app = app;
    }

    /**
     * Holds the monitor for the whole download, because wait() reacquires it on wake-up; a
     * beginDownload issued meanwhile blocks until the transfer ends.
     */
    public synchronized void run()
    {
        running = true;
        while (running)
        {
            try
            {
                waiting = true;
                Audible.log("waiting");
                // wait for notify
                wait();

                // A request that arrives while Audible.onVacation is set is deferred, not dropped:
                // the screen repaints once, then the worker polls every 500 ms until the flag
                // clears.
                if (Audible.onVacation)
                {
                    ((Canvas)screen).repaint();
                }

                while (Audible.onVacation)
                {
                    Thread.sleep(500);
                }
                waiting = false;

                // do the connecting stuff
                if (!cancelled)
                    download();
            }
            catch (InterruptedException ex)
            {
                // An interrupt is only logged; the loop goes back to waiting.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Must be synchronized, since notify requires owning the monitor; it wakes the worker only if
     * it is already inside wait().
     */
    public synchronized void beginDownload() {
        Audible.log("connect();");
        notify();
    }

    /**
     * Not synchronized, so it can run while the worker holds the monitor. With no transfer active
     * it only resets the screen and reports -3; otherwise it marks the cancel and closes the input
     * stream and connection, which makes the worker's pending open or read end. Close failures are
     * ignored.
     */
    public final void cancel() {
        screen.stopAnimation();
        screen.reset();
        if (!downloading) {
            listener.handleEvent(-3);
            return;
        }
        screen.log("Download cancelled");
        cancelled = true;
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
        }

        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
        }
    }

	/**
	 * Prepares the temp file, opens the HTTP request with up to two retries, checks content type
	 * and size, streams the body, then renames the file into place. Each early exit closes its own
	 * resources, and the finally block closes whatever is still open.
	 */
	private void download()
	{
        screen.setStatus(Audible.localize("GENCOMM_CONNECTING"));
        Audible.log("readData()");
        bytesDownloaded = 0;
        downloading = true;

        FileConnection fileConn = null;

		try {
            Audible.log("Trying to open connection : " + url);
            String fullPath = path + "tmp";
            fileConn = (FileConnection) Connector.open(fullPath);
            Audible.log("creating file " +fullPath);
            // An existing temp file is appended to only when resumable is set and forceRestart is
            // not: with 40000 bytes on disk the stream opens at 40000 and the request asks for
            // "bytes=40000-". Otherwise the file is deleted and recreated.
            if (fileConn.exists()) {
                if (forceRestart) {
                    if (fileConn.exists()) {
                        fileConn.delete();
                    }
                    fileConn.create();
                    outputStream = fileConn.openOutputStream();
                } else {
                    if (resumable) {
                        if (!fileConn.exists()) {
                            fileConn.create();
                        }
                        resumeOffset = fileConn.fileSize();
                        outputStream = fileConn.openOutputStream(resumeOffset);
                    } else {
                        if (fileConn.exists()) {
                            fileConn.delete();
                        }
                        fileConn.create();
                        outputStream = fileConn.openOutputStream();
                    }
                }
            } else {
                fileConn.create();
                outputStream=fileConn.openOutputStream();
            }

            String contentType = "";
            try {
                // The final argument asks the platform to throw on timeouts, so a dead network
                // fails into the retry path instead of hanging.
                connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                connection.setRequestMethod(HttpConnection.GET);
                connection.setRequestProperty("User-Agent", "AudibleAir_J2ME");
                if (resumeOffset != 0)
                    connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");

                // Reading a header sends the request; the response code is fetched but its value
                // is not used, and the content-type check below decides success.
                contentType = connection.getHeaderField("content-type");
                connection.getResponseCode();
                inputStream = connection.openInputStream();
            } catch (Exception ex) {
                Audible.log(ex.toString());

                // A failure caused by cancel shows the cancel message for two seconds, reports -3,
                // then closes the connection and deletes the temp file unless keepPartial is set.
                if (cancelled) {
                    cancelled = false;
                    screen.idle = true;
                    screen.setStatus(Audible.localize("COMMS_ERROR_USER_CANCEL"));
                    screen.stopAnimation();
                    try {Thread.sleep(2000);} catch (InterruptedException ex2) {}
                    ((Canvas) screen).repaint();
                    listener.handleEvent(-3);
                    downloading = false;

                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (fileConn != null) {
                            if (fileConn.exists() && !keepPartial) {
                                fileConn.delete();
                            }
                            fileConn.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Audible.log(e.toString());
                    }

                    maxSize = -1;
                    downloading = false;
                    return;
                }
                // Makes two more attempts, each after closing the failed connection and pausing
                // two seconds, this time opening in read-only mode.
                for (int i = 0; i < 2; i++) {
                    try {
                        try {
                            if (connection != null) {
                                connection.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Audible.log(e.toString());
                        }
                        Thread.sleep(2000);
                        connection = (HttpConnection)Connector.open(url, Connector.READ, true);
                        connection.setRequestMethod(HttpConnection.GET);
                        connection.setRequestProperty("User-Agent", "AudibleAir_J2ME");
                        if (resumeOffset != 0)
                            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");

                        contentType = connection.getHeaderField("content-type");
                        connection.getResponseCode();
                        inputStream = connection.openInputStream();
                        break;
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        Audible.log(ex2.toString());
                        if (cancelled) {
                            cancelled = false;
                            screen.idle = true;
                            screen.setStatus(Audible.localize("COMMS_ERROR_USER_CANCEL"));
                            screen.stopAnimation();
                            try {Thread.sleep(2000);} catch (InterruptedException ex3) {}
                            ((Canvas) screen).repaint();
                            listener.handleEvent(-3);
                            downloading = false;

                            try {
                                if (connection != null) {
                                    connection.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                if (fileConn != null) {
                                    if (fileConn.exists() && !keepPartial) {
                                        fileConn.delete();
                                    }
                                    fileConn.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Audible.log(e.toString());
                            }

                            maxSize = -1;
                            downloading = false;
                            return;
                        }
                        // After the last retry fails, -6 is reported while forceRestart is off or
                        // retryCount is below 2. With forceRestart, the first two exhausted
                        // attempts report -6 (retryCount 0 to 1, then 1 to 2), and the third calls
                        // markSelected instead.
                        if (i == 1) {
                            if (!forceRestart || retryCount < 2) {
                                listener.handleEvent(-6);
                                retryCount++;
                            }
                            if (forceRestart && retryCount >= 2) {
                                app.markSelected();
                            }
                            screen.idle = true;
                            screen.setStatus(StringUtil.replaceAll(Audible.localize("GENCOMM_DOWNLOAD_BOOK_ERROR_FORMAT_STRING"), "%S", ""));
                            screen.stopAnimation();
                            screen.activeDownload = null;
                            screen.activeIssue = null;
                            ((Canvas) screen).repaint();

                            try {
                                if (connection != null) {
                                    connection.close();
                                }
                            } catch (Exception e) {
                                ex2.printStackTrace();
                            }

                            try {
                                if (fileConn != null) {
                                    if (fileConn.exists() && !keepPartial) {
                                        fileConn.delete();
                                    }
                                    fileConn.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Audible.log(e.toString());
                            }

                            maxSize = -1;
                            downloading = false;
                            return;
                        }
                    }
                }
            }

            // Only the two listed content types count as a book; any other type, or a missing
            // header, reports -4 and the temp file is deleted in the finally block.
            if (contentType != null && (contentType.startsWith("audio/audible") || contentType.startsWith("application/aa-ahelper"))) {
                int bytesTotal = -1;
                // A ranged response's length covers only the remainder, so the offset is added
                // back: 60000 bytes remaining after 40000 gives 100000. A non-numeric length
                // throws and ends in the generic -6 failure.
                if (!keepPartial) {
                    String bytesTotalStr = connection.getHeaderField("content-length");
                    if (bytesTotalStr != null) {
                        bytesTotal = Integer.parseInt(bytesTotalStr);
                        if (resumeOffset != 0)
                            bytesTotal += resumeOffset;
                        screen.totalBytes = bytesTotal;
                        // Exceeding maxSize reports -10 and abandons the transfer before any body
                        // bytes are read.
                        if (maxSize != -1 && maxSize < bytesTotal) {
                            screen.stopAnimation();
                            screen.reset();
                            screen.activeDownload = null;
                            screen.activeIssue = null;
                            ((Canvas) screen).repaint();

                            listener.handleEvent(-10);

                            try {
                                if (connection != null) {
                                    connection.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                if (fileConn != null) {
                                    if (fileConn.exists() && !keepPartial) {
                                        fileConn.delete();
                                    }
                                    fileConn.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Audible.log(e.toString());
                            }

                            maxSize = -1;
                            downloading = false;
                            return;
                        }
                    }
                    Audible.log("bytesTotal="+bytesTotalStr);
                }
                byte[] chunk = new byte[15000];
                int read;
                // Starting the counters at the offset makes the screen show whole-file progress
                // and keeps the first speed sample from counting resumed bytes.
                bytesDownloaded = resumeOffset;
                lastBytes = resumeOffset;
                screen.startAnimation();

                // watchdog: closes a stalled connection and remembers where to resume
                new Thread() {
                    // Byte count at the start of each one-minute window.
                    public long savedBytes = 0;
                    // If no bytes arrived during a minute, the watchdog stores the count as the
                    // resume offset and closes the connection; the blocked read then fails into
                    // the outer catch, which reports -6 and keeps the partial file. It goes
                    // through the static accessors to reach the outer object's private fields.
                    public void run() {
                        while (isDownloading(Downloader.this)) {
                            savedBytes = getBytesDownloaded(Downloader.this);
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (savedBytes == getBytesDownloaded(Downloader.this) && isDownloading(Downloader.this)) {
                                setResumeOffset(Downloader.this,savedBytes);
                                try {
                                    if (getConnection(Downloader.this) != null) {
                                        getConnection(Downloader.this).close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.start();

                // Reads up to 15000 bytes per call until end of stream, updating the screen after
                // every chunk.
                while((read=inputStream.read(chunk)) != -1) {
                    outputStream.write(chunk, 0, read);
                    bytesDownloaded += read;
                    screen.downloadedBytes = bytesDownloaded;
                    updateSpeed();
                    // Vacation mode mid-transfer queues the current track and closes everything
                    // without deleting the temp file; fileConn is cleared so the finally block
                    // skips it, and no listener event is sent.
                    if (Audible.onVacation) {
                        app.queueCurrentTrack();
                        screen.stopAnimation();
                        screen.activeDownload = null;
                        screen.activeIssue = null;
                        ((Canvas) screen).repaint();
                        keepPartial = false;
                        downloading = false;
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ioe) {
                            }
                        }
                        if (connection != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ioe) {
                            }
                        }
                        if (fileConn != null) {
                            try {
                                fileConn.close();
                            } catch (IOException ioe) {
                            }
                        }
                        fileConn = null;
                        return;
                    }
                }
                if (cancelled) // the closed stream ended the reads instead of failing them
                    throw new IOException("Download cancelled");
                // The stream is closed before renaming, so all written bytes are in the file.
                outputStream.close();
                // rename takes a bare file name, not a path. If the target is not the current
                // item, any old target file is deleted and the worker waits until that connection
                // reports closed before renaming. Otherwise, as with forceRestart, the file
                // becomes book.aatmp2 and the active download is flagged as a sample.
                if (!forceRestart) {
                    if (!app.isCurrentItem(path)) {
                        FileConnection conn2 = (FileConnection)Connector.open(path, Connector.READ_WRITE);
                        if (conn2.exists())
                            conn2.delete();
                        conn2.close();
                        while (conn2.isOpen()) Thread.sleep(100);
                        fileConn.rename(path.substring(path.lastIndexOf('/')+1));
                    } else {
                        fileConn.rename(fullPath.substring(fullPath.lastIndexOf('/')+1)+"2");
                        screen.activeDownload.isSample = true;
                    }
                } else {
                    fileConn.rename(fullPath.substring(fullPath.lastIndexOf('/')+1)+"2");
                    screen.activeDownload.isSample = true;
                }
                fileConn.close();
                fileConn = null;
                screen.stopAnimation();
                // fileConn is already null here, so the finally block cannot delete the renamed
                // file.
                listener.handleEvent(status);
            } else {
                screen.log("Failed to download book.");
                screen.log("wrong content type");
                screen.stopAnimation();
                listener.handleEvent(-4);
            }
            maxSize = -1;
            cancelled = false; // a cancel that came after the last read
            downloading = false;
		}
		catch(Exception e)
		{
            // Catches failures from the file operations, the read loop (including closes forced by
            // cancel or the watchdog) and the length parse. On a cancel, fileConn stays set, so
            // the finally block deletes the temp file unless keepPartial is set.
            screen.setStatus(e+"");
            screen.log("exp2:" + e);
            Audible.log("exp2:" + e);
            if (cancelled) {
                cancelled = false;
                screen.idle = true;
                screen.setStatus(Audible.localize("COMMS_ERROR_USER_CANCEL"));
                screen.stopAnimation();
                try {Thread.sleep(2000);} catch (InterruptedException ex2) {}
                ((Canvas) screen).repaint();
                listener.handleEvent(-3);
                downloading = false;
                maxSize = -1;
                return;
            }
            e.printStackTrace();
            screen.idle = true;
            screen.setStatus(StringUtil.replaceAll(Audible.localize("GENCOMM_DOWNLOAD_BOOK_ERROR_FORMAT_STRING"), "%S", ""));
            screen.stopAnimation();
            screen.activeDownload = null;
            screen.activeIssue = null;
            ((Canvas) screen).repaint();
            // Any other failure is reported as -6 with the active download cleared from the
            // screen.
            listener.handleEvent(-6);
            keepPartial = false;
            downloading = false;
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
            }
            if (fileConn != null) {
                try { fileConn.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
            }
            // the partial file is kept: the cleanup below skips deletion
            fileConn = null;
            maxSize = -1;
		}
        finally
        {
			// Runs after every path, including the early returns; it deletes the temp file only
			// when fileConn was not cleared, as after a wrong content type or a cancel.
			if (outputStream != null)
            {
				try { outputStream.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
			}
			if (connection != null)
            {
				try { connection.close(); } catch (Exception e) { e.printStackTrace(); }
			}
            if (fileConn != null) {
                try {
                    if (fileConn.exists() && !keepPartial)
                        fileConn.delete();
                    fileConn.close();
                } catch (Exception e) { e.printStackTrace(); }
            }
            outputStream = null;
            connection = null;
            // Asks the VM to reclaim the chunk buffer and connection objects between downloads.
            System.gc();
        }
    }

    public void setUrl(String url) {
        // Drops any offset left by the watchdog or a previous resume; download recomputes it from
        // the temp file when resuming.
        resumeOffset = 0;
        this.url = url;
    }

    public void setTarget(String path, boolean resumable) {
        this.path = path;
        this.resumable = resumable;
    }

    /**
     * Samples at most every 5 seconds: 75000 bytes over 5000 ms gives 75000 * 1000 / 5000 = 15000
     * bytes per second. lastSpeedTime starts at 0, so the first sample spans the whole clock value
     * and shows a rate near zero.
     */
    private void updateSpeed() {
        long now = System.currentTimeMillis();
        long diff = now - lastSpeedTime;

        if (diff >= 5000) {
            long bytesInDiff = bytesDownloaded - lastBytes;
            long bytesPerSec = bytesInDiff * 1000 / diff;
            lastBytes = bytesDownloaded;
            lastSpeedTime = System.currentTimeMillis();

            screen.bytesPerSecond = bytesPerSec;
        }
    }

    /**
     * Static accessors used by the watchdog thread.
     */
    public static boolean isDownloading(Downloader dl) {
        return dl.downloading;
    }

    public static long getBytesDownloaded(Downloader dl) {
        return dl.bytesDownloaded;
    }

    public static long setResumeOffset(Downloader dl, long l) {
        dl.resumeOffset = l;
        return l;
    }

    public static HttpConnection getConnection(Downloader dl) {
        return dl.connection;
    }
}
