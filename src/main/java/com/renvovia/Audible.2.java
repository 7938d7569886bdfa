package com.renvovia;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import unnamed.TrackListCanvas;
import unnamed.ReaderCanvas;
import unnamed.ChoiceDialog;
import unnamed.ScheduleForm;
import unnamed.DisplayListener;
import unnamed.TrackList;
import unnamed.TextCanvas;
import unnamed.ProgramDetailsCanvas;
import unnamed.ProgressListener;
import unnamed.PlayerCanvas;
import unnamed.LogScreen;
import unnamed.SelectionForm;
import unnamed.TrackInfo;
import unnamed.DownloadScreen;
import unnamed.Subscription;
import unnamed.SettingsForm;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.TextCanvas2;
import unnamed.SettingsForm2;
import unnamed.DownloadForm;
import unnamed.TimeEntryForm;
import unnamed.ControlsMenu;
import unnamed.LoginForm;
import unnamed.LogScreen2;
import unnamed.BitrateCalculator;
import unnamed.DownloadStatusScreen;
import unnamed.LibraryDownloader;

public class Audible extends MIDlet implements CommandListener,
        DisplayListener, ProgressListener {

    public static int displayHeight = 240;

    public static boolean isMotorola = false;

    private PlayerCanvas bookView;

    private ControlsMenu config;

    private TrackListCanvas downloadsList;

    private TrackListCanvas bookmarkList;

    private TrackListCanvas archiveList;

    private TrackList bookmarkListView;

    private LoginForm homeScreen;

    private SettingsForm audioSettings;

    private SettingsForm2 bookmarkStore;

    private ScheduleForm detailsForm;

    private ProgramDetailsCanvas playerScreen;

    private DownloadForm chapterScreen;

    private DownloadStatusScreen clock;

    private BitrateCalculator bitrateCalculator;

    private LogScreen2 freeListenScreen;

    private ChoiceDialog localizer;

    private TimeEntryForm bookInfo;

    private LogScreen bookmarkScreen;

    private DownloadScreen detailScreen;

    private ReaderCanvas contentScreen;

    private SelectionForm aboutScreen;

    private TextCanvas2 aboutCanvas;

    private Command backCommand2;

    private Command exitCommand;

    private Command playCommand;

    private Command pauseCommand;

    public Command cmdDelete;

    private Command cancelCommand;

    private Command cmdLogin;

    public Command backCommand;

    private Command cmdOk;

    private Command cmdCancel;

    private Command addCommand;

    private Command cmdSave;

    private Command cmdNext;

    private Command cmdPrevious;

    private Command detailsCommand;

    private Command cmdNewer;

    private Command cmdOlder;

    private Command acceptCommand;

    private Command cancelCommand2;

    private Command cmdStop;

    private Command cmdPause;

    private Command aboutCommand2;

    private Command resumeCommand;

    private Command bookmarkCommand;

    private Command cmdUpdateList;

    private Command stopCommand;

    private Command deleteCommand;

    private Command cmdSkipForward;

    private Command cmdSync;

    private Command cmdSort;

    private Command filterCommand;

    private Command cmdGoto;

    private Command cmdNavigation;

    private Command navigationCommand;

    private Command cmdBookmarks;

    private Command cmdSkipBack;

    private Command cmdRemoveBookmark;

    private Command cmdPlayBookmark;

    private LibraryDownloader dataLoader;

    private static MessageBundle strings;

    private MessageBundle localStore;

    private TrackInfo accountInfo;

    public static boolean debugMode = false;

    private TextCanvas languageChoices = new TextCanvas("Listen");

    public boolean hasExtras = false;

    public boolean forceExit = false;

    public final void buildScreens() {
        languageChoices = null;
        
        strings = new MessageBundle();
        strings.loadMessages(displayHeight + "/messages_" + accountInfo.url + ".txt", "UTF-8");

        updateProgress(12);
        localStore = new MessageBundle();
        localStore.loadMessages("help_items_" + accountInfo.url + ".txt", "UTF-8");

        debugMode = (accountInfo.url.equals("zh") 
                || accountInfo.url.equals("zs") 
                || accountInfo.url.equals("zt"));

        log("messages loaded");
        updateProgress(15);
        
        // translate other stuff
        this.downloadsList.loadLabels();
        this.archiveList.loadLabels();
        this.bookmarkList.loadLabels();
        
        this.bookView.fitCover();

        this.bookmarkListView = new TrackList(strings.getMessage("BOOKMARKS"),
                List.IMPLICIT);
        
        this.bookInfo = new TimeEntryForm(strings.getMessage("BOOKMARK"));
        this.homeScreen = new LoginForm();
        this.audioSettings = new SettingsForm();
        this.bookmarkStore = new SettingsForm2(this);
        this.detailsForm = new ScheduleForm();
        this.playerScreen = new ProgramDetailsCanvas();
        this.chapterScreen = new DownloadForm(this);
        this.clock = new DownloadStatusScreen("ListenPlayer - Download");
        this.bitrateCalculator = new BitrateCalculator();
        this.localizer = new ChoiceDialog("Listen", this);
        ((TextCanvas) this.localizer).listener = this;
        this.bookmarkScreen = new LogScreen();
        this.detailScreen.loadLabels();
        
        this.aboutCanvas = new TextCanvas2(this);
        this.aboutCanvas.setTitle("Listen");
        this.aboutCanvas.text = getString2("ABOUT_PART1") + (isMotorola ?
                " www.listen.example/listenplayer " : " www.listen.example/se ") + getString2("ABOUT_PART2");
        
        // build commands

        stopCommand = new Command("", Command.ITEM, 1); // command with an empty label
        updateProgress(17);
        
        if (cmdCancel != null) {
            // commands are already attached from an earlier call
            detailScreen.removeCommand(cmdCancel);
            detailScreen.removeCommand(cmdGoto);
            detailScreen.removeCommand(deleteCommand);
        }
        
        deleteCommand = new Command("", Command.ITEM, 7); // command with an empty label
        
        if (isMotorola) {
            backCommand2 = new Command(strings.getMessage("EXIT"), Command.ITEM, 3);
            playCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            pauseCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            cmdLogin = new Command(strings.getMessage("LOGIN_TITLE"), Command.ITEM, 2);
            cmdDelete = new Command(strings.getMessage("BACK_CMD"), Command.ITEM, 2);
            cancelCommand = new Command(strings.getMessage("BACK_CMD"), Command.ITEM, 2);
            backCommand = new Command(strings.getMessage("OK"), Command.OK, 2);
            cmdOk = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.CANCEL, 2);
            cmdCancel = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.CANCEL, 2);
            acceptCommand = new Command(strings.getMessage("SOFTKEY_YES"), Command.OK, 2);
            cancelCommand2 = new Command(strings.getMessage("SOFTKEY_NO"), Command.CANCEL, 2);
            new Command("Select", Command.ITEM, 2);
            addCommand = new Command(strings.getMessage("PREFERENCES_TAB_CAPTION"), Command.ITEM, 2);
            cmdSave = new Command(strings.getMessage("SCHEDULE"), Command.BACK, 2);
            cmdUpdateList = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 2);
            cmdNext = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 1);
            cmdPrevious = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 0);
            detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 2);
            cmdNewer = new Command(strings.getMessage("ISSUES"), Command.ITEM, 2);
            cmdOlder = new Command(strings.getMessage("SUBS_TAB_CAPTION"), Command.ITEM, 2);
            new Command(strings.getMessage("OPTIONS_TAB_CAPTION"), Command.ITEM, 2);
            cmdStop = new Command(strings.getMessage("MY_LIBRARY"), Command.BACK, 0);
            cmdPause = new Command(strings.getMessage("PLAY"), Command.ITEM, 1);
            aboutCommand2 = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 1);
            resumeCommand = new Command("ListenPlayer", Command.ITEM, 2);
            bookmarkCommand = new Command(strings.getMessage("HELP"), Command.ITEM, 2);
            cmdSort = new Command(strings.getMessage("SORT_BY"), Command.ITEM, 2);
            filterCommand = new Command(strings.getMessage("FILTER"), Command.ITEM, 2);
            cmdGoto = new Command(strings.getMessage("GOTO"), Command.ITEM, 2);
            cmdNavigation = new Command(strings.getMessage("SETTINGS"), Command.ITEM, 2);
            navigationCommand = new Command(strings.getMessage("NAVIGATION"), Command.ITEM, 2);
            cmdBookmarks = new Command(strings.getMessage("BOOKMARKS"), Command.ITEM, 2);
            cmdRemoveBookmark = new Command(strings.getMessage("DELETE"), Command.ITEM, 2);
            cmdPlayBookmark = new Command(strings.getMessage("BOOKMARKS_ADD"), Command.ITEM, 2);
            cmdSkipBack = new Command(strings.getMessage("BOOKMARKS_UPDATE"), Command.ITEM, 2);
            cmdSkipForward = new Command(strings.getMessage("FREE"), Command.ITEM, 2);
            cmdSync = new Command(strings.getMessage("FREE"), Command.ITEM, 2);

            this.bookView.addCommand(cmdStop);
            this.bookView.addCommand(cmdPause);
            this.bookView.addCommand(cmdBookmarks);
            this.bookView.addCommand(detailsCommand);
            this.bookView.addCommand(cmdSkipForward);
            this.bookView.addCommand(addCommand);
            this.bookView.addCommand(cmdLogin);
            this.bookView.addCommand(bookmarkCommand);
            this.bookView.addCommand(backCommand2);

            
            this.downloadsList.addCommand(playCommand);
            this.downloadsList.addCommand(cmdNext);
            this.downloadsList.addCommand(detailsCommand);
            this.downloadsList.addCommand(cmdUpdateList);
            this.downloadsList.addCommand(cmdGoto);
            this.downloadsList.addCommand(filterCommand);
            this.downloadsList.addCommand(cmdSort);
            this.downloadsList.addCommand(cmdNavigation);

            this.downloadsList.addCommand(cmdSync);
            this.downloadsList.addCommand(cmdLogin);
            this.downloadsList.addCommand(cmdRemoveBookmark);
            this.downloadsList.addCommand(bookmarkCommand);
            this.downloadsList.addCommand(backCommand2);
            
            this.archiveList.addCommand(playCommand);
            this.archiveList.addCommand(detailsCommand);
            this.archiveList.addCommand(cmdGoto);
            this.archiveList.addCommand(cmdSort);
            this.archiveList.addCommand(cmdNavigation);

            this.archiveList.addCommand(cmdSync);
            this.archiveList.addCommand(cmdRemoveBookmark);
            
            this.archiveList.addCommand(bookmarkCommand);
            this.archiveList.addCommand(backCommand2);

            this.bookmarkList.addCommand(cmdSave);
            this.bookmarkList.addCommand(cmdNewer);
            this.bookmarkList.addCommand(cmdUpdateList);
            this.bookmarkList.addCommand(cmdSort);
            this.bookmarkList.addCommand(cmdGoto);
            this.bookmarkList.addCommand(addCommand);
            this.bookmarkList.addCommand(cmdSync);
            this.bookmarkList.addCommand(bookmarkCommand);
            this.bookmarkList.addCommand(backCommand2);
            
            this.homeScreen.addCommand(backCommand);
            this.homeScreen.addCommand(cmdOk);
            this.audioSettings.addCommand(backCommand);
            this.audioSettings.addCommand(cmdOk);
            this.bookmarkStore.addCommand(backCommand);
            this.bookmarkStore.addCommand(cmdOk);
            this.detailsForm.addCommand(backCommand);
            this.detailsForm.addCommand(cmdOk);
            this.playerScreen.addCommand(cmdNext);
            this.playerScreen.addCommand(cmdDelete);
            this.chapterScreen.addCommand(backCommand);
            this.chapterScreen.addCommand(cmdOk);
            this.bitrateCalculator.addCommand(backCommand);
            this.bitrateCalculator.addCommand(cmdOk);
            
            this.detailScreen.addCommand(cmdCancel);
            this.detailScreen.addCommand(cmdGoto);
        } else {
            backCommand2 = new Command(strings.getMessage("EXIT"), Command.ITEM, 15);
            exitCommand = new Command(strings.getMessage("EXIT"), Command.BACK, 0);
            playCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            pauseCommand = new Command(strings.getMessage("PLAY"), Command.OK, 0);
            cmdLogin = new Command(strings.getMessage("LOGIN_TITLE"), Command.ITEM, 12);
            cmdDelete = new Command(strings.getMessage("BACK_CMD"), Command.BACK, 1);
            cancelCommand = new Command(strings.getMessage("BACK_CMD"), Command.ITEM, 1);
            backCommand = new Command(strings.getMessage("OK"), Command.OK, 0);
            cmdOk = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.BACK, 8);
            cmdCancel = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.CANCEL, 8);
            acceptCommand = new Command(strings.getMessage("SOFTKEY_YES"), Command.OK, 0);
            cancelCommand2 = new Command(strings.getMessage("SOFTKEY_NO"), Command.BACK, 0);
            new Command("Select", Command.ITEM, 0);
            addCommand = new Command(strings.getMessage("PREFERENCES_TAB_CAPTION"), Command.ITEM, 7);
            cmdSave = new Command(strings.getMessage("SCHEDULE"), Command.OK, 0);
            cmdUpdateList = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 5);
            cmdNext = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 2);
            cmdPrevious = new Command(strings.getMessage("DOWNLOAD"), Command.OK, 0);
            detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 6);
            if (hasExtras) {
                cmdUpdateList = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 5);
                detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 6);
            }
            cmdNewer = new Command(strings.getMessage("ISSUES"), Command.ITEM, 2);
            cmdOlder = new Command(strings.getMessage("SUBS_TAB_CAPTION"), Command.ITEM, 2);
            new Command(strings.getMessage("OPTIONS_TAB_CAPTION"), Command.ITEM, 0);
            cmdStop = new Command(strings.getMessage("MY_LIBRARY"), Command.ITEM, 0);
            cmdPause = new Command(strings.getMessage("PLAY"), Command.ITEM, 2);
            aboutCommand2 = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 2);
            resumeCommand = new Command("ListenPlayer", Command.ITEM, 0);
            bookmarkCommand = new Command(strings.getMessage("HELP"), Command.ITEM, 13);
            cmdSort = new Command(strings.getMessage("SORT_BY"), Command.ITEM, 9);
            filterCommand = new Command(strings.getMessage("FILTER"), Command.ITEM, 8);
            cmdGoto = new Command(strings.getMessage("GOTO"), Command.ITEM, 7);
            cmdNavigation = new Command(strings.getMessage("SETTINGS"), Command.ITEM, 10);
            navigationCommand = new Command(strings.getMessage("NAVIGATION"), Command.ITEM, 0);
            cmdBookmarks = new Command(strings.getMessage("BOOKMARKS"), Command.ITEM, 4);
            cmdRemoveBookmark = new Command(strings.getMessage("DELETE"), Command.ITEM, 13);
            cmdPlayBookmark = new Command(strings.getMessage("BOOKMARKS_ADD"), Command.ITEM, 0);
            cmdSkipBack = new Command(strings.getMessage("BOOKMARKS_UPDATE"), Command.ITEM, 0);
            cmdSkipForward = new Command(strings.getMessage("FREE"), Command.ITEM, 6);
            cmdSync = new Command(strings.getMessage("FREE"), Command.ITEM, 11);
            
            if (hasExtras) {
                cmdStop = new Command(strings.getMessage("MY_LIBRARY"), Command.ITEM, 2);
                cmdPause = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
                aboutCommand2 = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 0);
                this.bookView.addCommand(cmdPause);
                this.bookView.addCommand(exitCommand);
                this.bookView.addCommand(cmdStop);
            } else {
                this.bookView.addCommand(cmdStop);
                this.bookView.addCommand(cmdPause);
            }
            this.bookView.addCommand(cmdBookmarks);
            this.bookView.addCommand(detailsCommand);
            this.bookView.addCommand(cmdSkipForward);
            this.bookView.addCommand(addCommand);
            this.bookView.addCommand(cmdLogin);
            this.bookView.addCommand(bookmarkCommand);

            if (!hasExtras) this.bookView.addCommand(backCommand2);
            
            this.downloadsList.addCommand(playCommand);
            this.downloadsList.addCommand(cmdNext);
            this.downloadsList.addCommand(detailsCommand);
            this.downloadsList.addCommand(cmdUpdateList);
            this.downloadsList.addCommand(cmdGoto);
            this.downloadsList.addCommand(filterCommand);
            this.downloadsList.addCommand(cmdSort);
            this.downloadsList.addCommand(cmdNavigation);
            this.downloadsList.addCommand(cmdSync);
            this.downloadsList.addCommand(cmdLogin);
            this.downloadsList.addCommand(bookmarkCommand);
            this.downloadsList.addCommand(backCommand2);
            if (hasExtras) {
                this.downloadsList.addCommand(cmdDelete);
            }
            
            this.archiveList.addCommand(playCommand);
            this.archiveList.addCommand(detailsCommand);
            this.archiveList.addCommand(cmdGoto);
            this.archiveList.addCommand(cmdSort);
            this.archiveList.addCommand(cmdNavigation);

            this.archiveList.addCommand(cmdSync);
            this.archiveList.addCommand(cmdRemoveBookmark);
            
            this.archiveList.addCommand(bookmarkCommand);
            this.archiveList.addCommand(backCommand2);
            if (hasExtras) {
                this.archiveList.addCommand(cmdDelete);
            }

            this.bookmarkList.addCommand(cmdSave);
            this.bookmarkList.addCommand(cmdNewer);
            this.bookmarkList.addCommand(cmdUpdateList);
            this.bookmarkList.addCommand(cmdSort);
            this.bookmarkList.addCommand(cmdGoto);
            this.bookmarkList.addCommand(addCommand);
            this.bookmarkList.addCommand(cmdSync);
            this.bookmarkList.addCommand(bookmarkCommand);
            this.bookmarkList.addCommand(backCommand2);
            if (hasExtras) {
                this.bookmarkList.addCommand(cmdDelete);
            }
            
            this.homeScreen.addCommand(backCommand);
            this.homeScreen.addCommand(cmdOk);
            this.audioSettings.addCommand(backCommand);
            this.audioSettings.addCommand(cmdOk);
            this.bookmarkStore.addCommand(backCommand);
            this.bookmarkStore.addCommand(cmdOk);
            this.detailsForm.addCommand(backCommand);
            this.detailsForm.addCommand(cmdOk);
            this.playerScreen.addCommand(cmdNext);
            this.playerScreen.addCommand(cmdDelete);
            this.chapterScreen.addCommand(backCommand);
            this.chapterScreen.addCommand(cmdOk);
            this.bitrateCalculator.addCommand(backCommand);
            this.bitrateCalculator.addCommand(cmdOk);

            this.detailScreen.addCommand(cmdCancel);
            this.detailScreen.addCommand(cmdGoto);
            if (hasExtras) {
                this.detailScreen.addCommand(deleteCommand);
            }
            this.bookmarkScreen.addCommand(stopCommand);
        }

        this.bookmarkScreen.addCommand(cmdDelete);
        this.clock.addCommand(backCommand);
        this.clock.addCommand(cmdOk);
        updateProgress(20);
        
        this.aboutCanvas.addCommand(stopCommand);
        this.aboutCanvas.addCommand(cmdDelete);
        this.aboutCanvas.setCommandListener(this);
        
        this.bookmarkListView.addCommand(playCommand);
        this.bookmarkListView.addCommand(cmdPlayBookmark);
        this.bookmarkListView.addCommand(cmdSkipBack);
        this.bookmarkListView.addCommand(cmdRemoveBookmark);
        this.bookmarkListView.addCommand(cmdDelete);
        this.bookInfo.addCommand(backCommand);
        this.bookInfo.addCommand(cmdOk);

        this.downloadsList.setCommandListener(this);
        this.bookmarkList.setCommandListener(this);
        this.archiveList.setCommandListener(this);
        
        this.bookView.setCommandListener(this);
        this.homeScreen.setCommandListener(this);
        this.audioSettings.setCommandListener(this);
        this.bookmarkStore.setCommandListener(this);
        this.detailsForm.setCommandListener(this);
        this.playerScreen.setCommandListener(this);
        this.chapterScreen.setCommandListener(this);
        this.bitrateCalculator.setCommandListener(this);
        this.detailScreen.setCommandListener(this);
        this.bookmarkScreen.setCommandListener(this);
        this.bookmarkListView.setCommandListener(this);
        this.bookmarkListView.setSelectCommand(playCommand);

        this.bookInfo.setCommandListener(this);
        this.clock.setCommandListener(this);
        this.downloadsList.listener = this;
        this.downloadsList.setCaption(strings.getMessage("BOOKS_TAB_CAPTION"));
        this.downloadsList.filterLabel = strings.getMessage("CATEGORY_ALL");
        this.archiveList.listener = this;
        this.archiveList.setCaption(strings.getMessage("LOCALPLAYLIST_TAB_CAPTION"));
        this.archiveList.filterLabel = null;
        this.bookmarkList.listener = this;
        this.bookmarkList.setCaption(strings.getMessage("SUBS_TAB_CAPTION"));
        this.bookmarkList.filterLabel = strings.getMessage("CATEGORY_ALL");

        this.contentScreen = new ReaderCanvas(strings.getMessage("HELP"), this);
        aboutScreen = new SelectionForm("Listen", this);
        ((TextCanvas) this.aboutScreen).topText = strings.getMessage("HELP");
        freeListenScreen = null;
        config = null;
    }

    public final void setForceExit(boolean forceExit) {
        this.forceExit = forceExit;
        new Thread() {
            private final Audible audible;

            {
                audible = Audible.this;
            }

            public final void run() {
                Audible.getBookView(audible).removeCommand(Audible.getVolumeUpCommand(audible));
                Audible.getBookView(audible).removeCommand(Audible.getVolumeDownCommand(audible));

                if (audible.forceExit)
                    Audible.getBookView(audible).addCommand(Audible.getVolumeDownCommand(audible));
                else 
                    Audible.getBookView(audible).addCommand(Audible.getVolumeUpCommand(audible));

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Audible.getBookView(audible).requestRepaint();
            }

        }.start();

    }

    public final void createFreeListenScreen() {
        this.freeListenScreen = new LogScreen2(this);
        this.freeListenScreen.setTitle("Listen");
        this.freeListenScreen.addCommand(this.backCommand);
        this.freeListenScreen.setCommandListener(this);
    }

    public final void createControlsMenu() {
        this.config = new ControlsMenu(this);
        this.config.addCommand(this.stopCommand);
        this.config.addCommand(cmdDelete);
        this.config.setCommandListener(this);
    }

    public final void scheduleDailyAlarm(BookInfo saved) {
        int alarmHour = saved.trackCount;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        if (alarmHour < cal.get(Calendar.HOUR_OF_DAY)) {
            // change time to next day
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, alarmHour);
        cal.set(Calendar.MINUTE, 0);
        scheduleAlarm(cal.getTime().getTime());
    }

    public final void scheduleForSubscription(Subscription subscription) {
            scheduleAlarm(subscription.lastCheckTime);
    }

    public final void scheduleAlarm(long alarmTimeValue) {
        Calendar inst = Calendar.getInstance();
        inst.setTime(new Date(alarmTimeValue));
        log("register alarm " + alarmTimeValue);
        log("" + (inst.get(Calendar.MONTH)) + "/" + inst.get(Calendar.DATE) + " "
                + inst.get(Calendar.HOUR_OF_DAY) + ":" + inst.get(Calendar.MINUTE));
        try {
            long alarm = PushRegistry.registerAlarm(getClass().getName(), alarmTimeValue);

            // is there already an alarm set earlier that didn't trigger?
           if (alarm < alarmTimeValue && alarm != 0) { 
                log("register alarm " + alarm);
                inst.setTime(new Date(alarm));
                log("" + (inst.get(Calendar.MONTH)) + "/" + inst.get(Calendar.DATE) + " "
                        + inst.get(Calendar.HOUR_OF_DAY) + ":" + inst.get(Calendar.MINUTE));
                // register the earlier alarm again
                PushRegistry.registerAlarm(getClass().getName(), alarm);
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            log(e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            log(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            log(e.toString());
            log(e.getMessage());
        }
        
    }
}
