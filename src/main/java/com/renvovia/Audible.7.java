package com.renvovia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.AudibleAirScreen;
import unnamed.AudiblePlayerCanvas;
import unnamed.BitrateCalculator;
import unnamed.BookInfo;
import unnamed.Category;
import unnamed.ChoiceDialog;
import unnamed.ContentStore;
import unnamed.ControlsMenu;
import unnamed.DisplayListener;
import unnamed.DownloadForm;
import unnamed.DownloadScheduler;
import unnamed.DownloadScreen;
import unnamed.Downloader;
import unnamed.LoginForm;
import unnamed.MessageBundle;
import unnamed.PlaybackState;
import unnamed.ProgressListener;
import unnamed.SectionedFileReader;
import unnamed.SettingsForm;
import unnamed.SettingsForm2;
import unnamed.StringUtil;
import unnamed.TrackInfo;
import unnamed.TrackList;
import unnamed.TrackListCanvas;

public class Audible extends MIDlet 
implements CommandListener, DisplayListener,
ProgressListener
{

    public static int displayHeight = 240;
    public static boolean airMode = false;
    
    // shown list: 1 = downloads, 2 = archive, 3 = bookmarks
    private int mode = 0;
    // list that skipping moves through: 1 = downloads, 2 = archive
    private int listMode = 1;
    
    // fields for managing the UI objects for different
    // screens in the application.
    private Display display;
    private AudiblePlayerCanvas bookView;
    private ControlsMenu config;
    private TrackListCanvas downloadsList;
    private TrackListCanvas bookmarkList;
    private TrackListCanvas archiveList;
    private TrackList bookmarkListView;
    private LoginForm homeScreen;
    private SettingsForm audioSettings;
    private SettingsForm2 bookmarkStore;
    private DownloadForm chapterScreen;
    private AudibleAirScreen clock;
    private BitrateCalculator bitrateCalculator;
    private ChoiceDialog localizer;
    private DownloadScreen detailScreen;
    
     // commands for use within this MIDlet
    private Command playCommand;
    private Command pauseCommand;
    private Command cancelCommand;
    public Command backCommand;
    private Command cmdCancel; 
    private Command cancelCommand2;
    private Command resumeCommand;
    private Command stopCommand;
    private Command cmdGoto;
    private Command filterCommand;
    
    private Command cmdNavigation; 
    private Command cmdBookmarks; 
    private Command cmdNowPlaying; 
    private ContentStore bookmarkStore2;
    
    private Downloader backgroundWorker; // handles downloading
    private MessageBundle localStore;
    private TrackInfo accountInfo; // for storing user information
    private DownloadScheduler backgroundTask; // manages queued downloads
    private boolean downloadPending = false;
    public boolean hasExtras = false;
    public static boolean debugMode = false;
     
     public final void nextScreen() {
        
        if(mode == 1)
        {
            display.setCurrent(archiveList);
            mode = 2;
        }
        else if(mode == 2)
        {
            display.setCurrent(bookmarkList);
            mode = 3;
        }
        else if(mode == 3)
        {
            display.setCurrent(downloadsList);
            mode = 1;
        }
        
        refreshScreen();
    }
    
      public final void previousScreen() {
        
        if(mode == 1)
        {
            display.setCurrent(bookmarkList);
            mode = 3;
        }
        else if(mode == 2)
        {
            display.setCurrent(downloadsList);
            mode = 1;
        }
        else if(mode == 3)
        {
            display.setCurrent(archiveList);
            mode = 2;
        }
        
        refreshScreen();
    }
    
    /**
      * Skips to the next item and starts loading it
      */
     public final void enqueueNext()
    {
        if(bookView.book != null)
        {
            bookView.stopPlayback();
            BookInfo item = takeNextTitle();
            if(item == null)
                return;
            bookView.markOpening();
            bookView.setBook(item);
        } else
        if(bookView.listeningItem != null)
        {
            bookView.stopPlayback();
            Category item2 = takeNextPart();
            if(item2 == null)
                return;
            bookView.markOpening();
            bookView.setListeningItem(item2);
        } else
        {
            return;
        }
        bookView.loadBook(false, false);
    }

    /**
     * Skips to the previous item and starts loading it
     */
    public final void enqueuePrevious()
    {
        if(bookView.book != null)
        {
            bookView.stopPlayback();
            BookInfo item = takePreviousTitle();
            if(item == null)
                return;
            bookView.markOpening();
            bookView.setBook(item);
        } else
        if(bookView.listeningItem != null)
        {
            bookView.stopPlayback();
            Category item2 = takePreviousPart();
            if(item2 == null)
                return;
            bookView.markOpening();
            bookView.setListeningItem(item2);
        } else
        {
            return;
        }
        bookView.loadBook(false, false);
    }
    
     /**
      * Moves to the next title in the listing
      */
    public final BookInfo takeNextTitle()
    {
        if(listMode == 2)
        {
            BookInfo item3 = archiveList.getNextItem();
            if(item3 == null)
                return null;
            archiveList.setSelectedItem(item3);
            return item3;
        } else
        if(listMode == 1)
        {
            BookInfo item3 = downloadsList.getNextItem();
            if(item3 == null)
                return null;
            do
            {
                downloadsList.setSelectedItem(item3);
                if(item3.startTime != 0L)
                    return item3;
                item3 = downloadsList.getNextItem();
                if(item3 == null)
                    return null;
            } while(true);
        } else
        {
            return null;
        }
    }
    
    /**
     * Moves to the previous title in the listing
     */
    public final BookInfo takePreviousTitle()
    {
        BookInfo item = null;
        BookInfo item2 = null;
        if(listMode == 2)
        {
            item2 = archiveList.getPreviousItem();
            if(item2 == null)
                return null;
            else
            {
                archiveList.setSelectedItem(item2);
                return item2;
            }
        }
        if(listMode == 1)
        {
            item2 = downloadsList.getPreviousItem();
            if(item2 == null)
                return null;
            item = item2;
            do
            {
                downloadsList.setSelectedItem(item);
                if(item.startTime != 0L)
                    return item;
                item = downloadsList.getPreviousItem();
                if(item == null)
                    return null;
            } while(true);
        } else
        {
            return null;
        }
    }

    
     public final Category takeNextPart()
    {
        Category item = bookmarkList.getNextSubItem();
        bookmarkList.selectSubItem(item);
        return item;
    }

     /**
      * Move backwards through the multiple parts of one audio book
      */
     public final Category takePreviousPart()
    {
        Category item = bookmarkList.getPreviousSubItem();
        if(item == null)
        {
            return null;
        } else
        {
            bookmarkList.selectSubItem(item);
            return item;
        }
    }
    
    /**
     * Returns true if a download is pending or the downloader is not waiting
     */
    public final boolean isReady() {
        if(downloadPending)
            return true;
        else 
            return !backgroundWorker.waiting ? true : false;
    }
    
     public final boolean isCurrentItem(String s)
    {
        if(bookView.book != null)
        {
            if(bookView.book.genre.equals(s))
                return true;
            else
                return false;
        }
        if(bookView.listeningItem != null)
        {
            if(bookView.listeningItem.fileUrl.equals(s))
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }
    
    // true if the file's type entry is not 1 or its "tmp2" companion file exists
    public static boolean isFileIncomplete(BookInfo info) {
        boolean result = false;
        FileConnection fc = null;
        InputStream inputStream = null; 
        try
        {
            if(info.startTime == 0L)
                return false;
            fc = (FileConnection)Connector.open(info.genre, Connector.READ);
            inputStream = fc.openInputStream();
            
            SectionedFileReader reader = new SectionedFileReader(inputStream, (int)fc.fileSize(), 0);
            if(reader.header.fileType != 1)
            {
                
                result = true;
            } 
            else
            {
                ((Connection)fc).close();
                String s = info.genre + "tmp2";
                fc = (FileConnection)Connector.open(s, Connector.READ);
                if(fc.exists())
                {
                    ((Connection)fc).close();
                    result = true;
                }
            }
                
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            if(inputStream != null) {
                try
                {
                    inputStream.close();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
            if(fc != null) {
                try
                {
                    ((Connection)fc).close();
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        return result;
    }

   
     /**
      * Checks if the title has been queued for download.
      */
    public final boolean isTitleQueued(String title)
    {
        if(detailScreen.activeDownload != null && detailScreen.activeDownload.title.equals(title))
            return true;
        if(detailScreen.activeIssue != null && detailScreen.activeIssue.productId.equals(title))
            return true;
        PlaybackState as1[] = getBookmarks();
        for(int i = 0; i < as1.length; i++)
        {
            if(as1[i].book != null && as1[i].book.title.equals(title))
                return true;
            if(as1[i].section != null && as1[i].section.productId.equals(title))
                return true;
        }

        return false;
    }
    
    /**
     * Prepares things to start the download process.
     */
     public final void startDownload()
    {
        chapterScreen.setWhen(0);
        if(mode == 1 || mode == 2)
        {
            BookInfo info = mode != 1 ? archiveList.getSelectedItem() : downloadsList.getSelectedItem();
            if(info == null)
                return;
            if(isTitleQueued(info.title))
            {
                display.setCurrent(detailScreen);
                return;
            }
            if(isFileIncomplete(info))
            {
                Alert alert = new Alert("Bookwave", getString2("CONTENT_MANAGER_PROGRAM_ALREADY_DOWNLOADED"), null, AlertType.INFO);
                alert.setTimeout(3000);
                display.setCurrent(alert, mode != 1 ? archiveList : downloadsList);
                return;
            }
            chapterScreen.setMode(0);
            chapterScreen.setContent(info);
            if(info.startTime > 0L)
                chapterScreen.startFromLastHeard();
            else
                chapterScreen.startFromStart();
            chapterScreen.setCommandListener(this);
            chapterScreen.listRoots();
            chapterScreen.setLengthIndex(accountInfo.width);
            chapterScreen.updateSize();
        } else
        {
            if(mode != 3)
                return;
            Category item = bookmarkList.getSelectedSubItem();
            if(item == null)
                return;
            if(isTitleQueued(item.productId))
            {
                display.setCurrent(detailScreen);
                return;
            }
            if(item.downloaded)
            {
                Alert alert = new Alert("Bookwave", getString2("CONTENT_MANAGER_PROGRAM_ALREADY_DOWNLOADED"), null, AlertType.INFO);
                alert.setTimeout(3000);
                display.setCurrent(alert, bookmarkList);
                return;
            }
            chapterScreen.setMode(1);
            chapterScreen.setItem(item);
            chapterScreen.setCommandListener(this);
            chapterScreen.listRoots();
        }
        display.setCurrent(chapterScreen);
    }
    
    /**
     * Starts the download right away, or queues it if the downloader is busy
     * or a later time was chosen.
     */
    public final void beginTransfer(boolean flag)
    {
        if(chapterScreen.sizeBytes > chapterScreen.getSelectedRootSize())
        {
            Alert alert1 = new Alert("Information", "Not enough free space.", null, AlertType.INFO);
            alert1.setTimeout(3000);
            display.setCurrent(alert1, chapterScreen);
            return;
        }
        int i;
        if(chapterScreen.mode == 0)
            i = 0;
        else
        if(chapterScreen.mode == 1)
            i = 1;
        else
            i = -1;
        if(i == 0)
        {
            if(isTitleQueued(chapterScreen.info.title))
                return;
        } else
        if(isTitleQueued(chapterScreen.item.productId))
            return;
        backgroundWorker.maxSize = chapterScreen.getSelectedRootSize();
        if(!backgroundWorker.waiting || chapterScreen.getWhen() != 0)
        {
            if(flag)
                return;
            PlaybackState state = new PlaybackState();
            if(i == 0)
            {
                BookInfo info = chapterScreen.info;
                state.book = info;
                int j = chapterScreen.getSelectedLengthSeconds();
                long l = chapterScreen.getStartOffset();
                if(l == -1L)
                    l = clock.getPositionMillis() / 1000L;
                else
                if(l == -2L)
                    l = info.startTime / 1000L + info.fileSize / 1000L;
                if(l < 0L)
                    l = 0L;
                if(l + j > info.durationMillis / 1000L)
                    j = (int)(j + (info.durationMillis / 1000L - (l + j)));
                state.rate = "mp332";
                state.index = j;
                state.title = chapterScreen.getSelectedRoot();
                state.lastUpdated = l;
            } else
            {
                state.section = chapterScreen.item;
                state.title = chapterScreen.getSelectedRoot();
            }
            backgroundTask.enqueue(state);
        } else
        {
            detailScreen.downloadedBytes = 0L;
            detailScreen.totalBytes = -1L;
            detailScreen.bytesPerSecond = 0L;
            if(i == 0)
            {
                backgroundWorker.status = flag ? 7 : 2;
                BookInfo info1 = chapterScreen.info;
                detailScreen.mode = 0;
                detailScreen.activeDownload = info1;
                int k = chapterScreen.getSelectedLengthSeconds();
                if(flag)
                    k = bitrateCalculator.getBitrate();
                long l1 = chapterScreen.getStartOffset();
                log("Start time choice = " + l1);
                if(l1 == -1L)
                {
                    l1 = clock.getPositionMillis() / 1000L;
                    log("custom start = " + l1);
                } else
                if(l1 == -2L)
                    l1 = info1.startTime / 1000L + info1.fileSize / 1000L;
                if(flag)
                    l1 -= 15L;
                if(l1 < 0L)
                    l1 = 0L;
                if(l1 + k > info1.durationMillis / 1000L)
                    k = (int)(k + (info1.durationMillis / 1000L - (l1 + k)));
                String dId = accountInfo.title;
                boolean canUseTemp = false;
                if(l1 == info1.rating && k == info1.currentTrack)
                    canUseTemp = true;
                log("Can use temp = " + canUseTemp);
               
                log("start from = " + l1);
                info1.rating = (int)l1;
                info1.currentTrack = k;
                backgroundWorker.setUrl(k != -1 ? "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic_partial.aa?product_id=" + info1.title + "&user_id=" + dId + "&codec=mp332" + "&start_second=" + l1 + "&end_second=" + (int)((long)k + l1) : "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic.aa?product_id=" + info1.title + "&user_id=" + dId + "&codec=mp332");
                String downLoadDir = chapterScreen.getSelectedRoot();
                String targetDir;
                
                if (!airMode) {
                    
                    if(downLoadDir.equalsIgnoreCase("c:/"))
                    {
                            String path = System.getProperty("fileconn.dir.music");
                            if(path == null)
                                path = System.getProperty("fileconn.dir.tones");
                            String audioDir = StringUtil.replaceAll(path, "file:///", "");
                            targetDir = audioDir;
                    } 
                    else
                    {
                            String audioDir = downLoadDir + "music/";
                            targetDir = audioDir;
                            ensureDirectory(targetDir);
                    }
                   
                    ensureDirectory(targetDir += "bookwave/");
                }
                else  {
                   
                    ensureDirectory(targetDir = downLoadDir + "mobile");
                    ensureDirectory(targetDir += "/audio");
                    ensureDirectory(targetDir += "/bookwave");
                    targetDir += "/";

                }
               
                backgroundWorker.setTarget("file:///" + targetDir + info1.title + ".aa", canUseTemp);
                info1.genre = "file:///" + targetDir + info1.title + ".aa";
                detailScreen.activeDownload.genre = "file:///" + targetDir + info1.title + ".aa";
                bookmarkStore2.saveLibraryContent(downloadsList.getItems(), accountInfo.title);
            } else
            {
                backgroundWorker.status = 2;
                Category item1 = chapterScreen.item;
                detailScreen.mode = 1;
                detailScreen.activeIssue = item1;
                chapterScreen.getSelectedLengthSeconds();
                backgroundWorker.setUrl(item1.url);
                String downLoadDir = chapterScreen.getSelectedRoot();
                String targetDir;
                if (!airMode) 
                {
                    if(downLoadDir.equalsIgnoreCase("c:/"))
                    {
                            String s3 = System.getProperty("fileconn.dir.music");
                            if(s3 == null)
                                s3 = System.getProperty("fileconn.dir.tones");
                            String audioDir = StringUtil.replaceAll(s3, "file:///", "");
                            targetDir = audioDir;
                    } 
                    else 
                    {
                            String audioDir = downLoadDir + "music/";
                            targetDir = audioDir;
                            ensureDirectory(targetDir);
                    }
                   
                    ensureDirectory(targetDir += "bookwave/");
                }
                else {
                   
                    ensureDirectory(targetDir = downLoadDir + "mobile");
                    ensureDirectory(targetDir += "/audio");
                    ensureDirectory(targetDir += "/bookwave");
                    targetDir += "/";

                }
                
                backgroundWorker.setTarget("file:///" + targetDir + item1.productId + ".aa", true);
                item1.fileUrl = "file:///" + targetDir + item1.productId + ".aa";
                detailScreen.activeIssue.fileUrl = "file:///" + targetDir + item1.productId + ".aa";
                
                bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(), accountInfo.title);
            }
            backgroundWorker.forceRestart = flag;
            backgroundWorker.connect2();
            if(flag)
                return;
        }
        display.setCurrent(detailScreen);
    }
    
    
    /**
     * Starts a queued download if the downloader is waiting.
     * @param playbackState the queued download
     */
     public final void resumeTransfer(PlaybackState playbackState)
    {
        if(!backgroundWorker.waiting)
            return;
        detailScreen.downloadedBytes = 0L;
        detailScreen.totalBytes = -1L;
        detailScreen.bytesPerSecond = 0L;
        if(playbackState.book != null)
        {
            backgroundWorker.status = 2;
            BookInfo info = playbackState.book;
            detailScreen.mode = 0;
            detailScreen.activeDownload = info;
            int i = playbackState.index;
            long l = playbackState.lastUpdated;
            if(l < 0L)
                l = 0L;
            if(l + i > info.durationMillis / 1000L)
                i = (int)(i + (info.durationMillis / 1000L - (l + i)));
            String s1 = accountInfo.title;
            boolean canUseTemp = false;
            if(l == info.rating && i == info.currentTrack)
                canUseTemp = true;
            log("Can use temp = " + canUseTemp);
            info.rating = (int)l;
            info.currentTrack = i;
            backgroundWorker.setUrl(i != -1 ? "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic_partial.aa?product_id=" + info.title + "&user_id=" + s1 + "&codec=mp332" + "&start_second=" + l + "&end_second=" + (int)((long)i + l) : "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic.aa?product_id=" + info.title + "&user_id=" + s1 + "&codec=mp332");
            String dir = playbackState.title;
            backgroundWorker.maxSize = fileSize2(dir);
            String downLoadDir = "";
            if (!airMode) {
              
                if(dir.equalsIgnoreCase("c:/"))
                {
                        String s3 = System.getProperty("fileconn.dir.music");
                        if(s3 == null)
                            s3 = System.getProperty("fileconn.dir.tones");
                        String audioDir = StringUtil.replaceAll(s3, "file:///", "");
                        downLoadDir = audioDir;
                } 
                else 
                {
                        String audioDir = dir + "music/";
                        downLoadDir = audioDir;
                        ensureDirectory(downLoadDir);
                }
              
                ensureDirectory(downLoadDir += "bookwave/");
            }
            else {
               
                ensureDirectory(downLoadDir = dir + "mobile");
                ensureDirectory(downLoadDir += "/audio");
                ensureDirectory(downLoadDir += "/bookwave");
                downLoadDir += "/";
            }
          
            backgroundWorker.setTarget("file:///" + downLoadDir + info.title + ".aa", canUseTemp);
            info.genre = "file:///" + downLoadDir + info.title + ".aa";
            detailScreen.activeDownload.genre = "file:///" + downLoadDir + info.title + ".aa";
            bookmarkStore2.saveLibraryContent(downloadsList.getItems(), accountInfo.title);
        } else
        {
            backgroundWorker.status = 2;
            Category item = playbackState.section;
            detailScreen.mode = 1;
            detailScreen.activeIssue = item;
            backgroundWorker.setUrl(item.url);
            String dir2 = playbackState.title;
            backgroundWorker.maxSize = fileSize2(dir2);
            String downLoadDir = "";
            if (!airMode) 
            {
          
                if(dir2.equalsIgnoreCase("c:/"))
                {
                        String s3 = System.getProperty("fileconn.dir.music");
                        if(s3 == null)
                            s3 = System.getProperty("fileconn.dir.tones");
                        String audioDir = StringUtil.replaceAll(s3, "file:///", "");
                        downLoadDir = audioDir;
                } 
                else 
                {
                        String audioDir = dir2 + "music/";
                        downLoadDir = audioDir;
                        ensureDirectory(downLoadDir);
                }
               
                ensureDirectory(downLoadDir += "bookwave/");
            }
            else {
               
                ensureDirectory(downLoadDir = dir2 + "mobile");
                ensureDirectory(downLoadDir += "/audio");
                ensureDirectory(downLoadDir += "/bookwave");
                downLoadDir += "/";
            }
           
            backgroundWorker.setTarget("file:///" + downLoadDir + item.productId + ".aa", true);
            item.fileUrl = "file:///" + downLoadDir + item.productId + ".aa";
            detailScreen.activeIssue.fileUrl = "file:///" + downLoadDir + item.productId + ".aa";
           
            bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(), accountInfo.title);
        }
        backgroundWorker.forceRestart = false;
        backgroundWorker.connect2();
        backgroundTask.dequeue(playbackState);
        saveQueue();
        detailScreen.repaint();
        
    }

}
