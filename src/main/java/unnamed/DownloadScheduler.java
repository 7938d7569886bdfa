/*
 * Timer task that on each tick starts at most one transfer, in priority order: a purchased
 * auto-refresh title whose scheduled hour has come, then a subscription that is due, then the head
 * of its own queue of playback states. Ticks are skipped while the app reports isReady, while
 * Audible.onVacation is set, or while an earlier tick is still inside run. The enqueue and dequeue
 * methods maintain the queue that the last step reads; run only reads the head and leaves it in
 * place.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadScheduler extends TimerTask {
    private Audible app;
    /**
     * Ordered pending transfers; index 0 is what run resumes and what peek returns.
     */
    private Vector queue;
    /**
     * Guards run against overlapping ticks; every return after it is set clears it again.
     */
    private boolean running = false;
    private Calendar calendar;

    public DownloadScheduler(Audible app) {
        this.app = app;
        calendar = Calendar.getInstance();
        queue = new Vector();
    }


    public final void enqueue(PlaybackState state) {
        queue.addElement(state);
    }

    /**
     * Puts a state ahead of all others, so the next tick that reaches the queue step resumes it.
     */
    public final void enqueueFirst(PlaybackState state) {
        queue.insertElementAt(state, 0);
    }

    public final PlaybackState peek() {
        if (queue == null)
            return null;
        if (queue.size() == 0)
            return null;
        else
            return (PlaybackState) queue.elementAt(0);
    }

    /**
     * Returns a snapshot array in queue order; an empty queue gives a zero-length array.
     */
    public final PlaybackState[] getQueue() {
        if (queue == null) {
            queue = new Vector();
        }
        PlaybackState ret[] = new PlaybackState[queue.size()];
        queue.copyInto(ret);
        return ret;
    }

    /**
     * Appends in array order and skips null entries; the parameter shadows the field, hence
     * this.queue.
     */
    public final void enqueueAll(PlaybackState queue[]) {
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == null)
                continue;
            this.queue.addElement(queue[i]);
        }

    }

    /**
     * Removes the first element equal to state; run never removes entries, so a state stays at the
     * head until it is dequeued here.
     */
    public final void dequeue(PlaybackState state) {
        queue.removeElement(state);
    }

    @Override
    public final void run() {
        if (app.isReady() || Audible.onVacation)
            return;
        if (running)
            return;
        running = true;
        BookInfo books[] = app.getAutoRefreshTitles();
        if (books != null) {
            int booksLength = books.length;
            long time = System.currentTimeMillis();
            calendar.setTime(new Date(time));
            // trackCount of each title serves here as the hour of day, 0 to 23, at which its
            // refresh is due.
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            Connection conn = null;
            for (int i = 0; i < booksLength; i++) {
                if (!books[i].isPurchased)
                    continue;
                // A title with isFavorite set is passed over during its scheduled hour; the flag
                // is cleared in the following hour below.
                if (currentHour == books[i].trackCount && 
                        !books[i].isFavorite) {
                    // Refresh only when the play position is past endTime or the title is already
                    // downloaded, startTime is set and the title is not a sample.
                    if ((books[i].endTime < 
                            app.getPlayPosition(books[i]) || books[i].isDownloaded) && books[i].startTime != 0L && 
                            !books[i].isSample) {
                        if (!app.isReady()) {
                            // An existing file named by genre plus "tmp2" blocks the refresh;
                            // whether or not a transfer starts, or the open fails, the tick ends
                            // here.
                            String tmpPath = (new StringBuffer()).append(
                                    books[i].genre).append("tmp2").toString();
                            try {
                                conn = (FileConnection) Connector.open(
                                        tmpPath, Connector.
                                        READ);
                                if (!((FileConnection) conn).exists()) {
                                    app.showTrack(books[i]);
                                    app.
                                            beginTransfer(true);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (conn != null)
                                    try {
                                        ((FileConnection) (conn)).close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                            }
                            running = false;
                            return;
                        }
                    }
                    continue;
                }
                // one hour after the scheduled hour the flag is cleared again
                if (currentHour != books[i].trackCount + 1 && (currentHour != 0 || books[i].trackCount != 23))
                    continue;

                // With trackCount 23 the flag clears at hour 0 through the wrap case; with
                // trackCount 9 it clears at hour 10.
                books[i].isFavorite = false;
            }

        }
        Subscription issues[];
        issues = app.getScheduledSubscriptions();
        if (issues != null) {
            int issuesLength = issues.length;
            // Only the first subscription whose lastCheckTime has passed and has autoDownload set
            // is merged per tick; the rest wait for later ticks.
            for (int i = 0; i < issuesLength; i++)
                if ((issues[i].autoDownload && System.currentTimeMillis() > 
                        issues[i].lastCheckTime) && 
                        !app.isReady()) {
                    app.mergeContent(issues[i]);
                    running = false;
                    return;
                }

        }
        if (queue == null || queue.size() == 0) {
            running = false;
            return;
        }
        // The head is resumed but stays queued, so later ticks resume it again unless it is
        // dequeued or isReady holds.
        if (!app.isReady()) {
            PlaybackState state = (PlaybackState) queue.elementAt(0);
            Audible.log("start download!");
            app.resumeTransfer(state);
        }
        running = false;
    }
}
