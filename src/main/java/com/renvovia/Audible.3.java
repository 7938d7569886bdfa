package com.renvovia;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.TrackListCanvas;
import unnamed.ChoiceDialog;
import unnamed.PlaybackState;
import unnamed.ScheduleForm;
import unnamed.DownloadScheduler;
import unnamed.ContentStore;
import unnamed.DisplayListener;
import unnamed.TrackList;
import unnamed.TextCanvas;
import unnamed.ProgramDetailsCanvas;
import unnamed.ProgressListener;
import unnamed.Downloader;
import unnamed.AudiblePlayerCanvas;
import unnamed.LogScreen;
import unnamed.SelectionForm;
import unnamed.TrackInfo;
import unnamed.DownloadScreen;
import unnamed.Subscription;
import unnamed.SettingsForm;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.TextCanvas2;
import unnamed.ActivationManager;
import unnamed.SettingsForm2;
import unnamed.DownloadForm;
import unnamed.TimeEntryForm;
import unnamed.ControlsMenu;
import unnamed.LoginForm;
import unnamed.LogScreen2;
import unnamed.EpisodeList;
import unnamed.BitrateCalculator;
import unnamed.AudibleAirScreen;
import unnamed.LibraryDownloader;
import unnamed.Category;

public class Audible extends MIDlet
  implements CommandListener, DisplayListener, unnamed.ProgressListener
{
	public static boolean   isMotorola = false;
	

    public void commandAction(Command command, Displayable displayable)
    {
    	log("Command selected " + command.getLabel());
        if(displayable == localizer)
        {
            handleCommand(command);
            return;
        }
        if(command == cmdCancel)
        {
            if(displayable == detailScreen)
            {
                 	Alert alert;
                	if(backgroundWorker.downloading)
                	{
                    alert = new Alert(getString2("GENCOMM_DOWNLOAD_CANCEL"), getString2("GENCOMM_DOWNLOAD_CANCEL"), null, AlertType.CONFIRMATION);
                    alert.addCommand(acceptCommand);
                    alert.addCommand(cancelCommand2);
                    alert.setCommandListener(this);
                    display.setCurrent(alert, detailScreen);
                    return;
                	}
                	else
                	{
                    showLibraryScreen();
                    return;
                	}
            }
        } else
        if(command == cmdOk)
        {
            if(displayable == homeScreen)
            {
                if(accountInfo.title == null)
                {
                    display.setCurrent(libraryList);
                    mode = 1;
                    loadLibrary();
                    return;
                }
                returnToMain();
                return;
            }
            if(displayable == bookInfo)
            {
                display.setCurrent(bookmarkListView);
                return;
            }
            if(displayable != libraryList && displayable != bookmarkList)
            {
                if(displayable == clock)
                {
                    chapterScreen.restoreStartMode();
                    display.setCurrent(chapterScreen);
                    return;
                }
                if(displayable == freeListenScreen)
                {
		            dataLoader.cancel();
                    returnToMain();
                    return;
                }
                if(displayable == bitrateCalculator)
                {
		            BookInfo selected = (mode == 2 ? archiveList : libraryList).getSelectedItem();
                    bitrateCalculator.setPurchased(selected.isPurchased);
		            bitrateCalculator.setEndTime(selected.endTime);
                    bitrateCalculator.setTrackCount(selected.trackCount);
                    bitrateCalculator.setRate(accountInfo.width);
                    if(mode == 3)
                    {
                        display.setCurrent(bookmarkList);
                        return;
                    } else
                    {
                        display.setCurrent(localizer);
                        return;
                    }
                }
                if(displayable == audioSettings)
                {
                    audioSettings.setBookLines(accountInfo.startTime);
                    audioSettings.setSubscriptionLines(accountInfo.endTime);
                    audioSettings.setVacationMode(debugMode2);
                    if(mode == 3)
                    {
                        display.setCurrent(bookmarkList);
                        return;
                    } else
                    {
                        display.setCurrent(localizer);
                        return;
                    }
                }
                if(displayable == bookmarkStore)
                {
                    bookmarkStore.setJumpBackSeconds(accountInfo.height);
                    bookmarkStore.setVolume(accountInfo.depth);
                }
                returnToMain();
                return;
            } else
            {
            	dataLoader.cancel();
            	return;
            }
        } else
        if(command == exitCommand || command == cmdSkipBack)
        {
            exitApp();
            return;
        } else
        if(command == playCommand || command == pauseCommand)
        {
            if(displayable == bookmarkListView)
            {
                if(bookmarkListView.getSelectedIndex() == -1)
                    return;
                log("play bookmark");
                String s = bookmarkListView.getSelectedTitle();
                s = s.substring(0, s.lastIndexOf(95));
                BookInfo book = null;
                if((book = libraryList.findItemByKey(s)) != null)
                {
                    book.setPosition(bookmarkListView.getSelectedDuration() - book.fileSize);
                    playContent(book, true, false);
                } else
                {
                    Category episode;
                    if((episode = bookmarkList.findSubItemByKey(s)) != null)
                    {
                        episode.position = bookmarkListView.getSelectedDuration();
                        playChapter(episode, true);
                    } else
                    if((book = archiveList.findItemByKey(s)) != null)
                    {
                        book.setPosition(bookmarkListView.getSelectedDuration() - book.fileSize);
                        playContent(book, true, false);
                    } else
                    {
                        Alert alert = new Alert("Audible", getString2("NPDETAILS_CANT_FIND"), null, AlertType.ERROR);
                        alert.setTimeout(3000);
                        display.setCurrent(alert);
                        return;
                    }
                }
                return;
            }
            if(mode == 1)
            {
                BookInfo book;
                if((book = libraryList.getSelectedItem()) == null)
                    return;
                playContent(book, false, false);
                return;
            }
            if(mode == 2)
            {
                BookInfo book;
                if((book = archiveList.getSelectedItem()) == null)
                    return;
                playContent(book, false, false);
                return;
            }
            if(mode == 3)
            {
                Category episode;
                if((episode = bookmarkList.getSelectedSubItem()) == null)
                    return;
                playChapter(episode, false);
                return;
            }
        } else
        if(command == cmdDelete || command == cancelCommand)
        {
            if(displayable == bookmarkListView)
            {
                display.setCurrent(bookView);
                return;
            }
            if(displayable == freeListenScreen)
            {
                display.setCurrent(freeListenList);
                return;
            }
            if(displayable == languageChoices)
            {
                display.setCurrent(localizer);
                return;
            }
            if(displayable == aboutCanvas || displayable == controlsMenu)
            {
                cmdDeleteFallback();
                return;
            }
            if(hasExtras)
            {
                if(displayable == playerScreen)
                {
                    returnToMain();
                    return;
                }
                if(mode == 1 || mode == 2 || mode == 3)
                {
                    goBack();
                    return;
                }
            }
            if(mode == 3)
            {
                if(bookmarkList.subMode)
                    showIssuesList();
                else
                    goBack();
                return;
            }
            if(displayable == bookmarkScreen)
            {
                bookmarkScreen.clear();
                account.cancelLogin();
                display.setCurrent(homeScreen);
                return;
            } else
            {
                returnToMain();
                return;
            }
        } else
        if(command == cmdStop || command == stopCommand)
        {
            showLibraryScreen();
        } else
        if(command == homeCommand)
        {
            display.setCurrent(homeScreen);
        } else
        if(command == settingsCommand)
        {
            if(mode == 0)
            {
                bookmarkStore.setVolume(bookView.volume);
                display.setCurrent(bookmarkStore);
            } else
            {
                display.setCurrent(audioSettings);
            }
        } else
        if(command == subscriptionSettingsCommand)
        {
            Subscription subscription = (Subscription)bookmarkList.getSelectedItem();
            detailsForm.updatePending = false;
            detailsForm.setNextIssueText(subscription.nextIssueText);
            detailsForm.setIssuesToKeep(subscription.maxIssues);
            detailsForm.setSubscription(subscription);
            detailsForm.refreshDestinations();
            display.setCurrent(detailsForm);
        } else
        if(command == backCommand)
        {
            if(displayable == homeScreen)
            {
                if(homeScreen.getUsername() == null || homeScreen.getUsername().equals(""))
                    return;
                display.setCurrent(bookmarkScreen);
                account.login(homeScreen.getUsername(), homeScreen.getPassword());
                return;
            }
            if(displayable == chapterScreen)
            {
                if(confirmNeeded)
                {
                    showDisclaimer(chapterScreen);
                    return;
                } else
                {
                    beginTransfer(false);
                    return;
                }
            }
            if(displayable == freeListenScreen)
                showFreeListen();
            else
            if(displayable == aboutCanvas)
                cmdDeleteFallback();
            else
            if(displayable == freeListenList)
                startFreeListen2();
            else
            if(displayable == controlsMenu)
                cmdDeleteFallback();
            else
            if(displayable == bitrateCalculator)
            {
                if(confirmNeeded && bitrateCalculator.isValid())
                    showDisclaimer(bitrateCalculator);
                else
                    saveProfile();
            } else
            if(displayable == clock)
            {
                chapterScreen.startFromOther();
                display.setCurrent(chapterScreen);
            } else
            if(displayable instanceof Alert)
            {
                String s1 = ((Alert)displayable).getString();
                if(s1.startsWith("The program"))
                    display.setCurrent(homeScreen);
                else
                if(displayable.getTitle() == null)
                    returnToMain();
                else
                if(displayable.getTitle().equals(getString2("LOGIN_TITLE")))
                {
                    mode = 1;
                    listMode = 1;
                    libraryList.clearItems();
                    display.setCurrent(libraryList);
                    refreshLibrary();
                }
                else if (displayable.getTitle().equals("Audible Air")) 
                {
                	returnToMain();
                }
                else
                	// unexpected Alert dialog
                    returnToMain();

            } else
            if(displayable == bookInfo)
            {
                saveBookmark();
                display.setCurrent(bookmarkListView);
            } else
            if(displayable == detailsForm)
            {
                if(!confirmNeeded || !detailsForm.isAutoDownload() && !detailsForm.isDownloadNow())
                    startDownload();
                else
                    showDisclaimer(detailsForm);
            } else
            if(displayable == audioSettings)
            {
                bookmarkList.layoutStyle = audioSettings.getSubscriptionLines();
                libraryList.layoutStyle = audioSettings.getBookLines();
                archiveList.layoutStyle = audioSettings.getBookLines();
                if(debugMode2 && !audioSettings.isVacationMode())
                    new Thread(backgroundTask).start();
                saveSettings();
                if(mode == 3)
                    returnToMain();
                else
                    display.setCurrent(localizer);
            } else
            if(displayable == bookmarkStore)
            {
                bookView.setVolume(bookmarkStore.getVolume());
                saveSettings();
                returnToMain();
            } else
            if(displayable == languageChoices)
            {
                applyLanguage();
                finishLanguageChange();
            } else
            {
                returnToMain();
            }
        } else
        if(command == acceptCommand)
        {
            if(displayable == freeListenScreen)
            {
                if(freeListenScreen.playing)
                {
                    endFreeListen();
                    return;
                }
                downloadPending = false;
                if(freeListenScreen.atEnd)
                    freeListen();
                else if(freeListenScreen.atStart)
                    queueDownload();
                else
                {
                    startFreeListen();
                }
            } else
            if(displayable instanceof Alert)
            {
                if(displayable.getTitle().equals("Delete Bookmark"))
                    deleteSelectedBookmark();
                else
                if(displayable.getTitle().equals(getString2("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(getString2("FREELISTEN_CG")))
                {
                    if(detailScreen.mode == 0)
                    {
                        boolean flag = refreshContent(detailScreen.activeDownload, false);
                        playContent(detailScreen.activeDownload, false, flag);
                    } else
                    {
                        playChapter(detailScreen.activeIssue, false);
                    }
                    detailScreen.shown = false;
                    detailScreen.activeDownload = null;
                    detailScreen.activeIssue = null;
                    if(detailScreen != null)
                        detailScreen.shown = false;
                    downloadPending = false;
                    if(getCurrentBookmark() != null)
                        (new Thread() {

                            public final void run()
                            {
                            	PlaybackState state = getCurrentBookmark();
                                resumeTransfer(state);
                            }
                        }).start();
                } else
                if(displayable.getTitle().equals(getString2("GENCOMM_DOWNLOAD_CANCEL")))
                {
                    BookInfo download;
                    if((download = detailScreen.activeDownload) != null)
                    {
                        download.isFavorite = true;
                        libraryList.findItemByKey(download.title).isFavorite = true;
                    }
                    backgroundWorker.cancel();
                    detailScreen.activeDownload = null;
                    detailScreen.activeIssue = null;
                    if(detailScreen != null)
                        detailScreen.shown = false;
                    returnToMain(); 
                    if(getCurrentBookmark() != null)
                        (new Thread() {

                            public final void run()
                            {
                            	PlaybackState state = getCurrentBookmark();
                                resumeTransfer(state);
                            }
                        }).start();
                } else
                if(displayable.getTitle().equals(getString2("DELETE")))
                {
                    if(mode == 1)
                        deleteContent(libraryList.getSelectedItem());
                    else
                    if(mode == 2)
                        deleteContent(archiveList.getSelectedItem());
                    else
                    if(mode == 3)
                    {
                        deleteChapter(bookmarkList.getSelectedSubItem());
                        bookmarkStore2.saveLibraryText(getItems(), accountInfo.title);
                    } else
                    if(mode == 0)
                    {
                        deleteSelectedBookmark();
                        return;
                    }
                    returnToMain();
                } else
                if(displayable.getTitle().equals("Audible"))
                    exitApp();
            } else
            if(displayable.getTitle().equals(getString2("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(getString2("FREELISTEN_CG")))
            {
                if(detailScreen.mode == 0)
                {
                    boolean flag1 = refreshContent(detailScreen.activeDownload, false);
                    playContent(detailScreen.activeDownload, false, flag1);
                } else
                {
                    playChapter(detailScreen.activeIssue, false);
                }
                detailScreen.shown = false;
                detailScreen.activeDownload = null;
                detailScreen.activeIssue = null;
                downloadPending = false;
                if(getCurrentBookmark() != null)
                    (new Thread() {

                        public final void run()
                        {
                        	PlaybackState state = getCurrentBookmark();
                            resumeTransfer(state);
                        }
                    }).start();
            }
        } else
        if(command == cancelCommand2)
        {
            if(displayable == freeListenScreen)
            {
                if(freeListenScreen.playing)
                {
                    freeListenScreen.setPlaying(false);
                    ((Displayable) freeListenScreen).removeCommand(acceptCommand);
                    ((Displayable) freeListenScreen).removeCommand(cancelCommand2);
                    display.setCurrent(returnScreen);
                } else
                {
                	if(freeListenScreen.atEnd)
                	{
                	    downloadPending = false;
                        Alert alert;
                        (alert = new Alert(getString2("FREELISTEN_CG"), getString2("FREELISTEN8") + " " + freeListenList.getCurrent().lengthText + " " + getString2("FREELISTEN9") + " " + getString2("FREELISTEN12"), null, AlertType.INFO)).setCommandListener(this);
                        alert.addCommand(acceptCommand);
                        alert.addCommand(cancelCommand2);
                        display.setCurrent(alert);
                	} else {
                		returnToMain();
                	}
                }
            } else
            if(displayable instanceof Alert)
            {
                if(displayable.getTitle().equals(getString2("DELETE")) && mode == 0)
                    display.setCurrent(bookmarkListView);
                else
                if(displayable.getTitle().equals(getString2("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(getString2("FREELISTEN_CG")))
                {
                    detailScreen.activeDownload = null;
                    detailScreen.activeIssue = null;
                    display.setCurrent(libraryList);
                    detailScreen.shown = false;
                    downloadPending = false;
                    if(getCurrentBookmark() != null)
                        (new Thread() {

                            public final void run()
                            {
                            	PlaybackState state = getCurrentBookmark();
                                resumeTransfer(state);
                            }
                        }).start();
                } else
                if(displayable.getTitle().equals(getString2("GENCOMM_DOWNLOAD_CANCEL")))
                {
                    display.setCurrent(detailScreen);
                } else
                if(displayable.getTitle().equals("Audible"))
                    showLibraryScreen();
                else
                    returnToMain();
            } else
            if(displayable.getTitle().equals(getString2("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(getString2("FREELISTEN_CG")))
            {
                detailScreen.activeDownload = null;
                detailScreen.activeIssue = null;
                display.setCurrent(libraryList);
                detailScreen.shown = false;
                downloadPending = false;
                if(getCurrentBookmark() != null)
                    (new Thread() {

                        public final void run()
                        {
                        	PlaybackState state = getCurrentBookmark();
                            resumeTransfer(state);
                        }
                    }).start();
            } else
            {
                returnToMain();
            }
        } else
        if(command == cmdPause)
        {
            bookView.stopPlayback();
            bookView.refresh();
        } else
        if(command == aboutCommand2)
        {
            bookView.stopPlayback();
            bookView.refresh();
        } else
        if(command == cmdLogin)
            refreshLibrary();
        else
        if(command == detailsCommand)
            showIssues();
        else
        if(command == cmdNext || command == cmdPrevious)
            showSubscriptions();
        else
        if(command == cmdNowPlaying)
            showPlayer();
        else
        if(command == cmdSort)
        {
            ((TextCanvas) localizer).topText = Audible.messages.getString("SORT_BY");
            if(mode == 3)
                localizer.setOptions(new String[] {
                	Audible.messages.getString("SORT_TITLE"), Audible.messages.getString("SORT_NEXT_AVAILABLE"), Audible.messages.getString("SORT_LATEST_ISSUE")
                });
            else
                localizer.setOptions(new String[] {
                	Audible.messages.getString("SORT_AUTHOR"), Audible.messages.getString("SORT_TITLE"), Audible.messages.getString("SORT_PURCHASE_DATE"), Audible.messages.getString("SORT_LENGTH")
                });
            display.setCurrent(localizer);
        } else
        if(command == filterCommand)
        {
            ((TextCanvas) localizer).topText = Audible.messages.getString("FILTER");
            localizer.setOptions(new String[] {
            	Audible.messages.getString("CATEGORY_ALL"), Audible.messages.getString("CATEGORY_NEW"), Audible.messages.getString("CATEGORY_HEARD"), Audible.messages.getString("CATEGORY_ARCHIVE")
            });
            display.setCurrent(localizer);
        } else
        if(command == cmdGoto)
        {
            ((TextCanvas) localizer).topText = Audible.messages.getString("GOTO");
            localizer.setOptions(new String[] {
            	Audible.messages.getString("MY_LIBRARY_CAPTION"), "Audible Player", Audible.messages.getString("DOWNLOAD_CAPTION")
            });
            display.setCurrent(localizer);
        } else
        if(command == cmdNavigation)
        {
            ((TextCanvas) localizer).topText = Audible.messages.getString("NAVIGATION");
            localizer.setOptions(new String[] {
            	Audible.messages.getString("PLAY_PAUSE"), "Rewind", "Fast Fwd", Audible.messages.getString("JUMP_BACK"), 
            	Audible.messages.getString("PREV_SECTION_SHORT"), Audible.messages.getString("NEXT_SECTION_SHORT"), 
            	Audible.messages.getString("PREV_TITLE_SHORT"), Audible.messages.getString("NEXT_TITLE")
            });
            display.setCurrent(localizer);
        } else
        if(command == cmdNewer)
        {
            if(!bookmarkList.subMode)
                showFreeListenList();
        } else
        if(command == cmdOlder)
            showIssuesList();
        else
        if(command == cmdBookmarks)
        {
            bookmarkListView.removeCommand(playCommand);
            bookmarkListView.removeCommand(cmdPlayBookmark);
            bookmarkListView.removeCommand(bookmarkDetailsCommand);
            bookmarkListView.removeCommand(cmdRemoveBookmark);
            bookmarkListView.removeCommand(cmdDelete);
            bookmarkListView.removeCommand(emptyListCommand);
            if(bookmarkListView.size() > 0)
            {
                bookmarkListView.addCommand(playCommand);
                bookmarkListView.addCommand(cmdPlayBookmark);
                bookmarkListView.addCommand(bookmarkDetailsCommand);
                bookmarkListView.addCommand(cmdRemoveBookmark);
            } else
            if(bookView.book != null || bookView.listeningItem != null)
                bookmarkListView.addCommand(cmdPlayBookmark);
            else
                bookmarkListView.addCommand(emptyListCommand);
            bookmarkListView.addCommand(cmdDelete);
            display.setCurrent(bookmarkListView);
        } else
        if(command == cmdRemoveBookmark)
        {
            if(displayable == bookmarkListView)
            {
        		Alert alert;
                alert = new Alert(getString2("DELETE"), getString2("BOOKMARKS_DELETE"), null, AlertType.CONFIRMATION);
                alert.addCommand(acceptCommand);
                alert.addCommand(cancelCommand2);
                alert.setCommandListener(this);
                display.setCurrent(alert, bookmarkListView);
            } else
            {
                confirmDelete();
            }
        } else
        if(command == bookmarkDetailsCommand)
        {
            bookInfo.setBookmarkTitle(bookmarkListView.getSelectedPath());
            // the item key is the part of the bookmark key before the last underscore
            int i = bookmarkListView.getSelectedTitle().indexOf("_");
            for(; bookmarkListView.getSelectedTitle().indexOf("_", i + 1) != -1; i = bookmarkListView.getSelectedTitle().indexOf("_", i + 1));
            String s = bookmarkListView.getSelectedTitle().substring(0, i);
            Alert alert;
            BookInfo book;
            Category episode;
            if((book = libraryList.findItemByKey(s)) != null)
                bookInfo.setMaxDuration(book.startTime);
            else if((episode = bookmarkList.findSubItemByKey(s)) != null)
                bookInfo.setMaxDuration(episode.startTime);
            else if((book = archiveList.findItemByKey(s)) != null)
                bookInfo.setMaxDuration(book.startTime);
            else
            {
                alert = new Alert("Audible", getString2("NPDETAILS_CANT_FIND"), null, AlertType.ERROR);
                alert.setTimeout(3000);
                display.setCurrent(alert);
                return;
            }
            bookInfo.setDuration(bookmarkListView.getSelectedDuration());
            bookInfo.normalizeFields();
            display.setCurrent(bookInfo);
        } else
        if(command == cmdPlayBookmark)
        {
            if(bookView.book != null)
                playChapter2(bookView.book, bookView.getSectionPosition() + bookView.getSectionStart(), false);
            else
            if(bookView.listeningItem != null)
                playChapter2(bookView.listeningItem, bookView.getSectionPosition() + bookView.getSectionStart(), false);
        } else
        if(command == bookmarkCommand)
            display.setCurrent(aboutScreen);
        else
        if(command == cmdSkipForward || command == cmdSkipForwardAlt)
            showFreeListen();
    }

	private LoginForm homeScreen;
    private SettingsForm audioSettings;
    private SettingsForm2 bookmarkStore;
    private ScheduleForm detailsForm;
    private TextCanvas2 aboutCanvas;
    private Downloader backgroundWorker;
    public static int layoutMode = 0;
    public static boolean debugMode = false;
    private TextCanvas languageChoices = new TextCanvas("Audible");
    private boolean downloadPending = false;
    private DownloadScreen detailScreen;
    private ControlsMenu controlsMenu;
    private Command playCommand;
    private Command pauseCommand;
    private Command acceptCommand;
    private Command cancelCommand;
    private Command cancelCommand2;
    private Command cmdSkipBack;
    private Command exitCommand;
    private AudiblePlayerCanvas bookView;
    private Command bookmarkCommand;
    private ProgramDetailsCanvas playerScreen;
    public Command backCommand;
    private Command cmdStop;
    private SelectionForm aboutScreen;
    private LogScreen2 freeListenScreen;
    private Displayable returnScreen;
    private EpisodeList freeListenList;
    private TrackListCanvas libraryList;
    private TrackListCanvas archiveList;
    private boolean confirmNeeded = false;
    private Command stopCommand;
    public boolean hasExtras = false;
    private ChoiceDialog localizer;
    private TrackListCanvas bookmarkList;
    private Command cmdSkipForward;
    private Command cmdSkipForwardAlt;
    private Command cmdPlayBookmark;
    private DownloadForm chapterScreen;
    private LogScreen bookmarkScreen;
    private TimeEntryForm bookInfo;
    private ContentStore bookmarkStore2;
    private TrackList bookmarkListView;
    private AudibleAirScreen clock;
    public static boolean debugMode2 = false;
    private BitrateCalculator bitrateCalculator;
    private LibraryDownloader dataLoader;
    public Command cmdDelete;
    private Command cmdNext;
    private Command cmdPrevious;
    private Command detailsCommand;
    private Command cmdNewer;
    private Command cmdOlder;
    private Command cmdPause;
    private Command aboutCommand2;
    private Command cmdRemoveBookmark;
    private ActivationManager account;
    private Command cmdLogin;
    private Command cmdSort;
    private Command filterCommand;
    private Command cmdGoto;
    private Command cmdNavigation;
    private Command cmdBookmarks;
    private Command cmdNowPlaying;
    private Command bookmarkDetailsCommand;
    private Command homeCommand;
    private Command settingsCommand;
    private Command subscriptionSettingsCommand;
    private Command emptyListCommand;
    private Command cmdOk;
    private Command cmdCancel;
    public static int displayHeight = 240;
    private static MessageBundle messages;
    private MessageBundle localStore;
    private TrackInfo accountInfo;
    private int mode = 0, listMode = 1;
    private DownloadScheduler backgroundTask;
    private Display display;
}
