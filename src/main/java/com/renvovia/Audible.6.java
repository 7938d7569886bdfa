package com.renvovia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.SettingsStore;
import unnamed.TrackListCanvas;
import unnamed.ChoiceDialog;
import unnamed.PlaybackState;
import unnamed.DownloadScheduler;
import unnamed.ContentStore;
import unnamed.DisplayListener;
import unnamed.TrackList;
import unnamed.ProgramDetailsCanvas;
import unnamed.ProgressListener;
import unnamed.Downloader;
import unnamed.AudiblePlayerCanvas;
import unnamed.TrackInfo;
import unnamed.DownloadScreen;
import unnamed.Subscription;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.TextCanvas2;
import unnamed.ActivationManager;
import unnamed.SettingsForm2;
import unnamed.DownloadForm;
import unnamed.TimeEntryForm;
import unnamed.ControlsMenu;
import unnamed.LogScreen2;
import unnamed.EpisodeList;
import unnamed.LibraryDownloader;
import unnamed.Category;

public class Audible
extends MIDlet
implements CommandListener, DisplayListener, ProgressListener {
    private int mode = 0;
    private int listMode = 1;
    public static int displayHeight = 240;
    private Display display;
    private AudiblePlayerCanvas bookView;
    private ControlsMenu config;
    private EpisodeList freeListenList;
    private LibraryDownloader dataLoader;
    private TimeEntryForm bookInfo;
    private ChoiceDialog localizer;
    private TextCanvas2 aboutCanvas;
    private LogScreen2 freeListenScreen;
    private DownloadForm chapterScreen;
    private ActivationManager account;
    private Downloader backgroundWorker;
    private TrackListCanvas downloadsList;
    private TrackListCanvas bookmarkList;
    private TrackListCanvas archiveList;
    private TrackList bookmarkListView;
    private SettingsForm2 bookmarkStore;
    private SettingsStore appSettings = new SettingsStore();
    private ProgramDetailsCanvas playerScreen;
    private DownloadScreen detailScreen;
    private static MessageBundle audioPlayer;
    public static boolean isMotorola = false;
    private Command playCommand;
    private Command stopCommand;
    private Command resumeCommand;
    private Command acceptCommand;
    private Command bookmarkCommand;
    private Command deleteCommand;
    public Command cmdDelete;
    private Command aboutCommand;
    private Command aboutCommand2;
    public Command backCommand;
    private Command cancelCommand2;
    private Command cmdSort;
    private Command cmdLogin;
    private Command cmdOk;
    private Command cmdSkipForward;
    private Command cmdSkipBack;
    private Command cmdPlayBookmark;
    private Command cmdNext;
    private Command cmdNowPlaying;
    private Command cmdRemoveBookmark;
    private ContentStore bookmarkStore2;
    private TrackInfo accountInfo;
    private DownloadScheduler backgroundTask;
    public static boolean debugMode = false;

    public final void freeListen() {
        Thread thread2 = new Thread(){
            private final Audible owner;
            {
                this.owner = Audible.this;
            }

            @Override
            public final void run() {
                Subscription subscription;
                if (!(subscription = Audible.getContentLoader(this.owner).findGroupBySubItem(Audible.getFileBrowser(this.owner).activeIssue)).enabled) {
                    subscription.updating = true;
                    Audible.getPlayerCore(this.owner).active = true;
                    Audible.getPlayerCore(this.owner).setUpdating(subscription.updating);
                    Audible.getPlayerCore(this.owner).setSubscription(subscription);
                    Audible.getPlayerCore(this.owner).startSync();
                    subscription.displayName = Audible.getPlayerCore(this.owner).getDisplayName();
                    Audible.getCatalogScreen(this.owner).saveSubscriptions(this.owner.getItems(), Audible.getAppConfig(this.owner).title);
                }
            }
        };
        thread2.start();
        Alert alert = new Alert(Audible.getString2("FREELISTEN_CG"), new StringBuffer().append(Audible.getString2("FREELISTEN8")).append(" ").append(this.freeListenList.getCurrent().author).append(" ").append(Audible.getString2("FREELISTEN9")).append(" ").append(Audible.getString2("FREELISTEN12")).toString(), null, AlertType.INFO);
        alert.setCommandListener(this);
        alert.addCommand(this.acceptCommand);
        alert.addCommand(this.cancelCommand2);
        this.display.setCurrent(alert);
    }

    private void goHome() {
        this.queueDownload();
    }

    public final void showFreeListen() {
        String string2 = this.getAppProperty("Channel");
        if (string2 == null) {
            this.display.setCurrent((Displayable)this.bookView);
            return;
        }
        if (this.freeListenScreen == null) {
            this.createFreeListenScreen();
        }
        this.freeListenScreen.setInMenu(true);
        this.freeListenScreen.atStart = false;
        this.freeListenScreen.logMode = false;
        this.freeListenScreen.atStart = false;
        this.freeListenScreen.setAtEnd(false);
        this.freeListenScreen.removeCommand(this.backCommand);
        this.freeListenScreen.removeCommand(this.cmdOk);
        this.freeListenScreen.removeCommand(this.cmdDelete);
        this.freeListenScreen.removeCommand(this.stopCommand);
        this.freeListenScreen.removeCommand(this.acceptCommand);
        this.freeListenScreen.removeCommand(this.cancelCommand2);
        this.freeListenScreen.addCommand(this.acceptCommand);
        this.freeListenScreen.addCommand(this.cancelCommand2);
        this.freeListenScreen.title = "AudibleAir Free Listen";
        this.freeListenScreen.welcomeText = Audible.getString2("FREELISTEN1");
        this.display.setCurrent((Displayable)this.freeListenScreen);
        this.freeListenScreen.repaint();
    }

    private void replaceContent(BookInfo bookInfo, String string2) {
        log("replaceContent");
        FileConnection fileConnection = null;
        FileConnection tempConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(string2, 3);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.close();
            // wait until the original file is released before renaming the new one over it
            while (fileConnection.isOpen()) {
                Thread.sleep(100L);
            }
            tempConnection = (FileConnection)Connector.open(string2 + "tmp2");
            tempConnection.rename(string2.substring(string2.lastIndexOf(47) + 1));
            tempConnection.close();
            bookInfo.isSample = false;
            bookInfo.setPosition(0L);
            bookInfo.isDownloaded = false;
            BookInfo bookInfo2 = this.downloadsList.findItemByKey(bookInfo.title);
            bookInfo2.isSample = false;
            bookInfo2.setPosition(0L);
            bookInfo2.isDownloaded = false;
            Vector vector = this.downloadsList.getItems();
            this.importTrack(string2, vector);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
            if (tempConnection != null) {
                try {
                    tempConnection.close();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
    }

    public final void resumePlayback() {
        if (this.mode == 1) {
            if (this.downloadsList.getSelectedIndex() != -1) {
                if (this.downloadsList.getSelectedItem().startTime != 0L) {
                    this.openPlayer(this.downloadsList.getSelectedItem());
                    return;
                }
                this.removeListCommands();
                this.downloadsList.addCommand(this.stopCommand);
                this.downloadsList.addCommand(this.cmdOk);
                this.dataLoader.display = this.downloadsList;
                Audible.log("get book details");
                this.dataLoader.downloadBookDetails(this.downloadsList.getSelectedItem().title);
            }
        } else if (this.mode == 2) {
            if (this.archiveList.getSelectedIndex() != -1) {
                this.openPlayer(this.archiveList.getSelectedItem());
            }
        } else if (this.mode == 0) {
            Category category = null;
            if (this.bookView.book != null) {
                BookInfo bookInfo = this.bookView.book;
                bookInfo.series = this.bookView.getTitle();
                this.playerScreen.setProgram(bookInfo);
                category = null;
            } else if (this.bookView.listeningItem != null) {
                category = this.bookView.listeningItem;
                this.playerScreen.setProgram((BookInfo)null);
            } else {
                return;
            }
            this.playerScreen.setSummary(category);
            this.playerScreen.coverImage = this.bookView.getCoverArt();
            this.playerScreen.removeCommand(this.cmdNext);
            this.playerScreen.removeCommand(this.stopCommand);
            this.playerScreen.removeCommand(this.cmdOk);
            this.playerScreen.removeCommand(this.cmdDelete);
            this.playerScreen.addCommand(this.stopCommand);
            this.playerScreen.addCommand(this.cmdDelete);
            this.display.setCurrent((Displayable)this.playerScreen);
        }
    }

    public final PlaybackState getCurrentTask() {
        return this.backgroundTask.getActive();
    }

    public final PlaybackState[] getQueuedTasks() {
        return this.backgroundTask.getQueue();
    }

    public final void mergeIssues(Subscription subscription) {
        Category[] known = subscription.issues;
        Category[] downloaded = this.dataLoader.fetchIssues(subscription.source, subscription);
        Vector vector = new Vector();
        if (downloaded != null && known != null) {
            for (int i = 0; i < downloaded.length; ++i) {
                for (int j = 0; j < known.length; ++j) {
                    if (downloaded[i].key.equals(known[j].key)) {
                        downloaded[i].enabled = known[j].enabled;
                        downloaded[i].path = known[j].path;
                    }
                }
                vector.addElement(downloaded[i]);
            }
            for (int i = 0; i < known.length; ++i) {
                boolean found = false;
                for (int j = 0; j < downloaded.length; ++j) {
                    if (known[i].key.equals(downloaded[j].key)) {
                        found = true;
                        break;
                    }
                }
                if (!found && known[i].enabled) {
                    vector.addElement(known[i]);
                }
            }
            subscription.issues = downloaded;
        } else if (downloaded != null && known == null) {
            subscription.issues = downloaded;
        }
        this.bookmarkList.setLoading(false);
        this.bookmarkList.repaint();
        this.updateHistory(subscription);
    }

    public final boolean refreshCurrentContent(boolean play) {
        Audible.log("checkForAutoRefreshContent");
        FileConnection fileConnection = null;
        try {
            BookInfo bookInfo = this.bookView.book;
            String string2 = bookInfo.genre + "tmp2";
            fileConnection = (FileConnection)Connector.open(string2, 3);
            if (this.detailScreen.activeDownload == bookInfo) {
                return false;
            }
            if (fileConnection.exists()) {
                fileConnection.close();
                this.replaceContent(bookInfo, bookInfo.genre);
                if (play) {
                    this.playContent(bookInfo, false, true);
                }
                return true;
            }
            fileConnection.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            return false;
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
        return false;
    }

    public final boolean refreshContent(BookInfo bookInfo, boolean bl) {
        Audible.log("checkForAutoRefreshContent");
        FileConnection fileConnection = null;
        try {
            String string2 = bookInfo.genre + "tmp2";
            fileConnection = (FileConnection)Connector.open(string2, 3);
            if (bl && this.detailScreen.activeDownload == bookInfo) {
                return false;
            }
            if (fileConnection.exists()) {
                fileConnection.close();
                this.replaceContent(bookInfo, bookInfo.genre);
                return true;
            }
            fileConnection.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            return false;
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
        return false;
    }

    public final void updateHistory(Subscription subscription) {
        int n = subscription.maxIssues;
        Category[] object = subscription.issues;
        if (object == null) {
            this.bookmarkStore2.saveSubscriptions(this.getItems(), this.accountInfo.title);
            return;
        }
        if (object.length == 0) {
            this.bookmarkStore2.saveSubscriptions(this.getItems(), this.accountInfo.title);
            return;
        }
        int n2 = 0;
        for (int i = 0; i < object.length; ++i) {
            if (!object[i].enabled) continue;
            ++n2;
        }
        if (n2 >= n) {
            for (int i = object.length - 1; i >= 0; --i) {
                if (!object[i].enabled) continue;
                this.deleteChapter(object[i]);
                break;
            }
        }
        for (int i = 0; i < object.length; ++i) {
            if (object[i].enabled) continue;
            this.showChapter(object[i]);
            break;
        }
        this.bookmarkStore2.saveSubscriptions(this.getItems(), this.accountInfo.title);
    }

    public final void showChapter(Category category) {
        if (category == null) {
            return;
        }
        if (this.backgroundWorker.waiting) {
            this.chapterScreen.setMode(1);
            this.chapterScreen.setItem(category);
            this.chapterScreen.setCommandListener(this);
            this.chapterScreen.listRoots();
            this.beginTransfer(false);
        } else {
            PlaybackState playbackState = new PlaybackState();
            playbackState.section = this.chapterScreen.item;
            playbackState.title = this.chapterScreen.getSelectedRoot();
            this.backgroundTask.enqueue(playbackState);
        }
    }

    public final void loadPlayerOptions() {
        this.bookView.setVolume(this.bookmarkStore.getVolume());
    }

    public final void savePlayerOptions() {
        this.bookmarkStore.setVolume(this.bookView.volume);
    }

    public final void loadTimerSetting() {
        this.bookView.seekSeconds = this.bookmarkStore.getJumpBackSeconds();
    }

    public final void playContent(BookInfo bookInfo, boolean bl, boolean bl2) {
        Audible.log(new StringBuffer().append("play ").append(bookInfo.title).toString());
        Audible.log(new StringBuffer().append("played trought=").append(bookInfo.isDownloaded).toString());
        Audible.log(new StringBuffer().append("playpos: ").append(bookInfo.position).toString());
        if (bookInfo.startTime == 0L) {
            return;
        }
        if (bookInfo != this.bookView.book || bl || bl2) {
            this.bookView.stopPlayback();
            this.bookView.markOpening();
            if (bl) {
                bookInfo.setPosition(this.bookmarkListView.getSelectedDuration() - bookInfo.fileSize);
            }
            if (bl2) {
                bookInfo.isSample = false;
                bookInfo.setPosition(0L);
                bookInfo.isDownloaded = false;
            }
            this.bookView.setBook(bookInfo);
            if (bookInfo.isDownloaded) {
                this.refreshCurrentContent(false);
            }
            this.bookView.seekSeconds = this.accountInfo.height;
            if (!this.bookView.skipInit) {
                this.bookView.setVolume(this.accountInfo.depth);
            }
            this.bookView.loadBook(true, false);
        } else {
            if (bookInfo.isDownloaded) {
                this.refreshCurrentContent(true);
            } else if (this.bookView.isIdle()) {
                this.bookView.startPlayback();
            }
        }
        if (this.mode != 0) {
            this.listMode = this.mode;
        }
        this.mode = 0;
        this.display.setCurrent((Displayable)this.bookView);
    }

    public final void playChapter(Category category, boolean bl) {
        if (!category.enabled) {
            return;
        }
        if (category != this.bookView.listeningItem || bl) {
            this.bookView.stopPlayback();
            this.bookView.markOpening();
            if (bl) {
                category.position = this.bookmarkListView.getSelectedDuration();
            }
            this.bookView.setListeningItem(category);
            this.bookView.seekSeconds = this.accountInfo.height;
            if (!this.bookView.skipInit) {
                this.bookView.setVolume(this.accountInfo.depth);
            }
            this.bookView.loadBook(true, false);
        }
        if (this.mode != 0) {
            this.listMode = this.mode;
        }
        this.mode = 0;
        this.display.setCurrent((Displayable)this.bookView);
    }

    public final void addBookmark(BookInfo bookInfo, long l, boolean bl) {
        int n;
        String string2 = bookInfo.title;
        for (n = 1; this.bookmarkListView.hasTitlePrefix(string2 + "_" + n); ++n) {
        }
        String[] arrstring = new String[]{string2 + "_" + n, bookInfo.author, "" + l};
        ContentStore.saveMetadata(arrstring, this.accountInfo.title);
        Alert alert = new Alert("Add Bookmark", "New Bookmark added", null, AlertType.INFO);
        if (bl) {
            this.display.setCurrent(alert, (Displayable)this.bookView);
        } else {
            this.display.setCurrent(alert, (Displayable)this.bookmarkListView);
        }
        this.refreshBookmarkList();
    }

    public final void addChapterBookmark(Category category, long l, boolean bl) {
        int n;
        String string2 = category.key;
        for (n = 1; this.bookmarkListView.hasTitlePrefix(string2 + "_" + n); ++n) {
        }
        String[] arrstring = new String[]{category.key + "_" + n, category.title, "" + l};
        ContentStore.saveMetadata(arrstring, this.accountInfo.title);
        Alert alert = new Alert("Add Bookmark", "New Bookmark added", null, AlertType.INFO);
        if (bl) {
            this.display.setCurrent(alert, (Displayable)this.bookView);
        } else {
            this.display.setCurrent(alert, (Displayable)this.bookmarkListView);
        }
        this.refreshBookmarkList();
    }

    public final void saveBookmark() {
        String string2 = this.bookmarkListView.getSelectedTitle();
        String string3 = this.bookInfo.getTitle();
        String string4 = "" + this.bookInfo.getDurationMillis();
        String[] arrstring = new String[]{string2, string3, string4};
        ContentStore.saveMetadata(arrstring, this.accountInfo.title);
        this.refreshBookmarkList();
    }

    public final void deleteSelectedBookmark() {
        if (this.bookmarkListView.getSelectedIndex() != -1) {
            ContentStore.setMetadataValue(this.bookmarkListView.getSelectedTitle(), this.accountInfo.title);
            this.refreshBookmarkList();
            this.bookmarkListView.removeCommand(this.playCommand);
            this.bookmarkListView.removeCommand(this.cmdPlayBookmark);
            this.bookmarkListView.removeCommand(this.cmdNowPlaying);
            this.bookmarkListView.removeCommand(this.cmdRemoveBookmark);
            this.bookmarkListView.removeCommand(this.cmdDelete);
            this.bookmarkListView.removeCommand(this.stopCommand);
            if (this.bookmarkListView.size() > 0) {
                this.bookmarkListView.addCommand(this.playCommand);
                this.bookmarkListView.addCommand(this.cmdPlayBookmark);
                this.bookmarkListView.addCommand(this.cmdNowPlaying);
                this.bookmarkListView.addCommand(this.cmdRemoveBookmark);
            } else if (this.bookView.book == null && this.bookView.listeningItem == null) {
                this.bookmarkListView.addCommand(this.stopCommand);
            } else {
                this.bookmarkListView.addCommand(this.cmdPlayBookmark);
            }
            this.bookmarkListView.addCommand(this.cmdDelete);
            this.display.setCurrent((Displayable)this.bookmarkListView);
        }
    }

    public final void deleteBookmarks(String string2) {
        if (this.bookmarkListView != null) {
            Vector vector = this.bookmarkListView.findTitlesWithPrefix(string2);
            for (int i = 0; i < vector.size(); ++i) {
                ContentStore.setMetadataValue((String)vector.elementAt(i), this.accountInfo.title);
            }
            this.refreshBookmarkList();
            this.bookmarkListView.removeCommand(this.playCommand);
            this.bookmarkListView.removeCommand(this.cmdPlayBookmark);
            this.bookmarkListView.removeCommand(this.cmdNowPlaying);
            this.bookmarkListView.removeCommand(this.cmdRemoveBookmark);
            this.bookmarkListView.removeCommand(this.cmdDelete);
            this.bookmarkListView.removeCommand(this.stopCommand);
            if (this.bookmarkListView.size() > 0) {
                this.bookmarkListView.addCommand(this.playCommand);
                this.bookmarkListView.addCommand(this.cmdPlayBookmark);
                this.bookmarkListView.addCommand(this.cmdNowPlaying);
                this.bookmarkListView.addCommand(this.cmdRemoveBookmark);
            } else if (this.bookView.book == null && this.bookView.listeningItem == null) {
                this.bookmarkListView.addCommand(this.stopCommand);
            } else {
                this.bookmarkListView.addCommand(this.cmdPlayBookmark);
            }
            this.bookmarkListView.addCommand(this.cmdDelete);
        }
    }

    public final void refreshBookmarkList() {
        this.bookmarkListView.deleteAll();
        String[][] arrstring = ContentStore.getMetadata(this.accountInfo.title);
        for (int i = 0; i < arrstring.length; ++i) {
            this.bookmarkListView.addTrack(arrstring[i][0], arrstring[i][1], Long.parseLong(arrstring[i][2]), null);
        }
        this.bookmarkListView.removeCommand(this.playCommand);
        this.bookmarkListView.removeCommand(this.cmdPlayBookmark);
        this.bookmarkListView.removeCommand(this.cmdNowPlaying);
        this.bookmarkListView.removeCommand(this.cmdRemoveBookmark);
        this.bookmarkListView.removeCommand(this.cmdDelete);
        this.bookmarkListView.removeCommand(this.stopCommand);
        if (this.bookmarkListView.size() > 0) {
            this.bookmarkListView.addCommand(this.playCommand);
            this.bookmarkListView.addCommand(this.cmdPlayBookmark);
            this.bookmarkListView.addCommand(this.cmdNowPlaying);
            this.bookmarkListView.addCommand(this.cmdRemoveBookmark);
        } else if (this.bookView.book == null && this.bookView.listeningItem == null) {
            this.bookmarkListView.addCommand(this.stopCommand);
        } else {
            this.bookmarkListView.addCommand(this.cmdPlayBookmark);
        }
        this.bookmarkListView.addCommand(this.cmdDelete);
    }

    public final void deleteContent(BookInfo bookInfo) {
        if (this.bookView.book != null) {
            if (bookInfo.genre.equals(this.bookView.book.genre)) {
                this.bookView.stopPlayback();
                this.bookView.setBook(null);
            }
        } else if (this.bookView.listeningItem != null && bookInfo.genre.equals(this.bookView.listeningItem.path)) {
            this.bookView.stopPlayback();
            this.bookView.setListeningItem(null);
        }
        this.deleteFile(bookInfo.genre);
        this.deleteFile(bookInfo.genre + "tmp");
        this.deleteFile(bookInfo.genre + "tmp2");
        this.deleteFile(bookInfo.genre.substring(0, bookInfo.genre.lastIndexOf(46) + 1) + "pos");
        bookInfo.startTime = 0L;
        bookInfo.isDownloaded = false;
        bookInfo.isSample = false;
        this.deleteBookmarks(bookInfo.title);
        this.archiveList.removeItem(bookInfo);
        this.bookmarkStore2.saveLibraryItem(bookInfo, this.accountInfo.title);
        if (this.mode == 2) {
            Category category = this.bookmarkList.findSubItemByKey(bookInfo.title);
            if (category != null) {
                category.enabled = false;
            }
        }
    }

    public final void deleteChapter(Category category) {
        if (this.bookView.book != null) {
            if (category.path.equals(this.bookView.book.genre)) {
                this.bookView.stopPlayback();
                this.bookView.setBook(null);
            }
        } else if (this.bookView.listeningItem != null && category.path.equals(this.bookView.listeningItem.path)) {
            this.bookView.stopPlayback();
            this.bookView.setListeningItem(null);
        }
        this.deleteFile(category.path);
        this.deleteFile(category.path + "tmp");
        this.deleteFile(category.path + "tmp2");
        this.deleteFile(category.path.substring(0, category.path.lastIndexOf(46) + 1) + "pos");
        category.enabled = false;
        this.deleteBookmarks(category.key);
        this.archiveList.removeItem(this.archiveList.findItemByKey(category.key));
    }

    private void deleteFile(String string2) {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(string2);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
        }
        this.resetPlayer();
    }

}
