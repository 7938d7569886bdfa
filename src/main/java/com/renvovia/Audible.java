package com.renvovia;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.SettingsStore;
import unnamed.TrackListCanvas;
import unnamed.ReaderCanvas;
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
import unnamed.SettingsForm;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.TextCanvas2;
import unnamed.ActivationManager;
import unnamed.SettingsForm2;
import unnamed.SplashCanvas;
import unnamed.DownloadForm;
import unnamed.TimeEntryForm;
import unnamed.NoOpListener;
import unnamed.ControlsMenu;
import unnamed.LoginForm;
import unnamed.Logger;
import unnamed.FileLogger;
import unnamed.LogScreen2;
import unnamed.EpisodeList;
import unnamed.BitrateCalculator;
import unnamed.AudibleAirScreen;
import unnamed.LibraryDownloader;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.List;
import unnamed.Subscription;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import unnamed.Category;
import javax.microedition.lcdui.Form;
import unnamed.StringUtil;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import java.io.InputStream;
import javax.microedition.io.Connection;
import unnamed.SectionedFileReader;
import java.util.Enumeration;
import javax.microedition.io.file.FileSystemRegistry;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;

public class Audible extends MIDlet implements CommandListener, DisplayListener, ProgressListener
{
	public static int displayHeight = 240;// 176 or 240, from the "res" property
	
	public static boolean airMode = false;
	private Display display;

	private AudiblePlayerCanvas bookView;
	private ControlsMenu config;

	private TrackListCanvas downloadsList;
	private TrackListCanvas bookmarkList;
	private TrackListCanvas archiveList;
	private TrackList bookmarkListView;

	//*** Screens
	private int mode = 0;
	private int listMode = 1;
	private LoginForm homeScreen;
	private SettingsForm audioSettings;
	private SettingsForm2 bookmarkStore;
	private ScheduleForm detailsForm;
	private ProgramDetailsCanvas playerScreen;
	private DownloadForm chapterScreen;
	private AudibleAirScreen clock;
	private BitrateCalculator bitrateCalculator;
	private SplashCanvas progressScreen;
	private LogScreen2 freeListenScreen;
	private ChoiceDialog localizer;
	private TimeEntryForm bookInfo;

	private LogScreen bookmarkScreen;
	private DownloadScreen detailScreen;
	private ReaderCanvas contentScreen;
	private SelectionForm aboutScreen;
	private EpisodeList freeListenList;
	private TextCanvas2 aboutCanvas;

	//*** Commands
	private Command backCommand2;
	private Command cmdSync;
	private Command playCommand;
	private Command pauseCommand;
	public Command cmdDelete;
	private Command cancelCommand;
	private Command applyLanguage;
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
	private Command cmdLogin;
	private Command stopCommand;
	private Command deleteCommand;
	private Command cmdSkipBack;
	private Command cmdSkipForward;
	private Command cmdSort;
	private Command aboutCommand;
	private Command cmdGoto;
	private Command filterCommand;
	private Command cmdNavigation;
	private Command cmdBookmarks;
	private Command cmdNowPlaying;
	private Command cmdRemoveBookmark;
	private Command cmdPlayBookmark;
	
	private ContentStore bookmarkStore2;
	private LibraryDownloader dataLoader;
	private Downloader backgroundWorker;

	//*** Models
	private SettingsStore appSettings = new SettingsStore();
	
	private ActivationManager account;
	
	private static MessageBundle strings;
	private MessageBundle localStore;

	private TrackInfo accountInfo;
	private DownloadScheduler backgroundTask;
	
	private boolean audioReady = false;
	private boolean isLoading = false;
	public static int layoutMode = 0;
	public static boolean hasFreeSpace = false;
	public static boolean debugMode = false;
	private static Logger logger = NoOpListener.getInstance();
	private TextCanvas languageChoices = new TextCanvas("Audible");
	private boolean downloadPending = false;
	public boolean hasExtras = false;
	public boolean forceExit = false;
	private boolean confirmNeeded = false;
	private Displayable returnScreen;
	private boolean resumeNeeded = false;
	public static boolean debugMode2 = false;
	private String language = "EU";

	public Audible()
	{
		String change = getAppProperty("lan");
		if(change == null)
			change = "EU";
		language = change;

		change = getAppProperty("model");
		airMode = change != null && change.equalsIgnoreCase("motorola");

		change = getAppProperty("res");
		displayHeight = change != null && change.equalsIgnoreCase("176") ? 176 : 240;

		display = Display.getDisplay(this);
		layoutMode = airMode ? 0 : 2;
		progressScreen = new SplashCanvas(this);
	}

	public void startApp()
	{
		log("AudiblePlayer.startApp()");
		if(!resumeNeeded)
			startApplication();
		else resumeNeeded = false;
	}

	public final void startApplication()
	{
		if(display == null)
			display = Display.getDisplay(this);
		logger = NoOpListener.getInstance();
		if(!audioReady)
		{
			if(progressScreen == null)
				progressScreen = new SplashCanvas(this);
			accountInfo = appSettings.loadSettings();
			selectLanguage();
			boolean change = hasEnoughSpace();
			updateProgress(5);
			if(!change)
			{
				showLowSpaceError();
				return;
			}
			new Thread(){
				private final Audible audible;
				{
				    this.audible = Audible.this;
				}
				// the restored title and the player's commands, on the UI thread
				private final Runnable showPlayer = new Runnable(){
					public final void run(){
						refreshSettings(audible);
						getDisplay(audible).setCurrent(getBookView(audible));
						getBookView(audible).requestRepaint();
						getBookView(audible).fitCover();
						audible.updateDetailsCommand();
					}
				};
				public final void run(){
					// waits until init() has finished on its own thread
					while(!isAudioReady(audible) )
						try{Thread.sleep(200L);}
						catch(InterruptedException e){}
					log("init done");
					if(getAppConfig(audible).title == null && !isLoadingFlag(audible) )
					{
						if(getContentLoader(audible).items != null)
						{
							if(getContentLoader(audible).items.size() != 0)
								getDisplay(audible).callSerially(showPlayer);
							else{
								setDirty(audible, true);
								String change = ((MIDlet) audible).getAppProperty("welcome");
								if(change != null)
									if(change.equalsIgnoreCase("true") ||
											change.equalsIgnoreCase("y") ||
											change.equalsIgnoreCase("yes") ){
										audible.createFreeListenScreen();
										getDisplay(audible).setCurrent(getDisclaimerScreen(audible));
									}
								else audible.showFreeListen();
								else audible.showFreeListen();
							}
						}
						else{
							setDirty(audible, true);
							String change = ((MIDlet) audible).getAppProperty("welcome");
							if(change != null)
								if(change.equalsIgnoreCase("true") ||
										change.equalsIgnoreCase("y") ||
										change.equalsIgnoreCase("yes") ){
									audible.createFreeListenScreen();
									getDisplay(audible).setCurrent(getDisclaimerScreen(audible));
								}
							else audible.showFreeListen();
							else audible.showFreeListen();
						}
					}
					else getDisplay(audible).callSerially(showPlayer);
					getProgressScreen(audible).releaseImage();
					setProgressScreen(audible, null);
					System.gc();
				}
			}.start();
		}
	}

	public void pauseApp()
	{
		log("AudiblePlayer.pauseApp()");
		resumeNeeded = true;
		if(bookView != null)
			bookView.pausePlayback();
	}

	public void destroyApp(boolean conditional)
	{	// called by application manager to terminate MIDLET
	    try {
	        saveSettings();
	        savePlayback();
	        queueCurrentTrack();
	        saveQueue();
	        
			Vector change = downloadsList.items;
			int change2 = change.size();
			BookInfo change3 = null;
			for(int i = 0; i < change2; i++)
				if((change3 = (BookInfo)change.elementAt(i)).isPurchased && (
						change3.isDownloaded || change3.position >= change3.endTime) )
					scheduleDailyAlarm(change3);
			if(hasFreeSpace)
				FileLogger.getInstance().close3();
		} catch(Exception nsme) {
			return;
		}
	}

	public final void selectLanguage()
	{
		String change;
		if((change = SettingsStore.getLanguage()) != null)
		{	// a language is already stored: skip the chooser
			isLoading = true;
			languageChoices = null;
			accountInfo.url = change;
			display.setCurrent(progressScreen);
			updateProgress(10);
			startInit();
			return;
		}
		languageChoices.addCommand(new Command("Ok", 4, 0));
		languageChoices.listener = this;
		languageChoices.topText = "Choose language:";
		fillLanguageChoices();
		languageChoices.setCommandListener(new CommandListener(){
			private final Audible audible;
			{
				this.audible = Audible.this;
			}
			public final void commandAction(Command command, Displayable displayable){
				getDisplay(audible).setCurrent(getProgressScreen(audible));
				audible.applyLanguageChoice();
				audible.updateProgress(10);
				audible.startInit();
			}
		});
		display.setCurrent(languageChoices);
	}

	public final void fillLanguageChoices()
	{
		if(languageChoices.getLineCount() == 0)
		{
			languageChoices.addLine("English");
			if(!language.equalsIgnoreCase("EU") )
				languageChoices.addLine("中文");
			else{
				languageChoices.addLine("Français");
				languageChoices.addLine("Deutsch");
				languageChoices.addLine("Italiano");
				languageChoices.addLine("Español");
			}
		}
	}

	public final void startInit()
	{	// runs init() on a background thread
		new Thread(){
			public Audible audible;

			{
			    audible = Audible.this;
			}
			public final void run()
			{
				audible.init();
			}
		}.start();
	}

	public final void applyLanguageChoice()
	{	// maps the chosen line to a language code
		String change = null;
		Audible audible = this;
		TrackInfo change2 = audible.accountInfo;
		switch(languageChoices.selectedLine)
		{
		default:
			change2 = this.accountInfo;
			change = "en";
			break;
		case 0:
			change2 = this.accountInfo;
			change = "en";
			break;
		case 1:
			if(language.equalsIgnoreCase("ZH") || language.equalsIgnoreCase("HK") )
			{
				change2 = this.accountInfo;
				change = "zh";
			}
			else if(language.equalsIgnoreCase("ZS") || language.equalsIgnoreCase("CH") )
			{
				change2 = this.accountInfo;
				change = "zs";
			}
			else if(language.equalsIgnoreCase("ZT") || language.equalsIgnoreCase("TW") )
			{
				change2 = this.accountInfo;
				change = "zt";
			}
			else{
				change2 = this.accountInfo;
				change = "fr";
			}
			break;
		case 2:
			change2 = this.accountInfo;
			change = "de";
			break;
		case 3:
			change2 = this.accountInfo;
			change = "it";
			break;
		case 4:
			change2 = this.accountInfo;
			change = "es";
			break;
		}
		change2.url = change;
	}

	public final void reinitialize()
	{	// redoes the screen setup on a background thread behind a fresh progress screen
		progressScreen = new SplashCanvas(this);
		progressScreen.showProgress = false;
		display.setCurrent(progressScreen);
		new Thread(){
			private final Audible audible;
			{
			    this.audible = Audible.this;
			}
			public final void run()
			{
				invokePrimaryUpdate(audible);
				audible.removeCommands();
				audible.addCommands();
				invokeSecondaryUpdate(audible);
				audible.refreshBookmarkList();
				if(getContentLoader(audible).subMode)
					audible.showIssues();
				callAdUpdate(audible);
				getProgressScreen(audible).releaseImage();
				setProgressScreen(audible, null);
				audible.returnToMain();
				System.gc();
			}
		}.start();
	}

	public final void removeCommands()
	{
		((Displayable) bookView).removeCommand(cmdStop);
		((Displayable) bookView).removeCommand(cmdPause);
		((Displayable) bookView).removeCommand(cmdBookmarks);
		((Displayable) bookView).removeCommand(detailsCommand);
		((Displayable) bookView).removeCommand(resumeCommand);
		((Displayable) bookView).removeCommand(applyLanguage);
		((Displayable) bookView).removeCommand(addCommand);
		((Displayable) bookView).removeCommand(cmdSkipBack);
		((Displayable) bookView).removeCommand(bookmarkCommand);
		((Displayable) bookView).removeCommand(backCommand2);
		((Displayable) bookView).removeCommand(cmdSync);
		((Displayable) bookView).removeCommand(aboutCommand2);
		((Displayable) bookView).removeCommand(cmdNavigation);
		if(config != null)
			((Displayable) config).removeCommand(backCommand);
		((Displayable) downloadsList).removeCommand(playCommand);
		((Displayable) downloadsList).removeCommand(cmdNext);
		((Displayable) downloadsList).removeCommand(detailsCommand);
		((Displayable) downloadsList).removeCommand(cmdLogin);
		((Displayable) downloadsList).removeCommand(cmdGoto);
		((Displayable) downloadsList).removeCommand(aboutCommand);
		((Displayable) downloadsList).removeCommand(cmdSort);
		((Displayable) downloadsList).removeCommand(filterCommand);
		((Displayable) downloadsList).removeCommand(cmdSkipForward);
		((Displayable) downloadsList).removeCommand(applyLanguage);
		((Displayable) downloadsList).removeCommand(cmdRemoveBookmark);
		((Displayable) downloadsList).removeCommand(cmdPrevious);
		((Displayable) downloadsList).removeCommand(pauseCommand);
		((Displayable) downloadsList).removeCommand(bookmarkCommand);
		((Displayable) downloadsList).removeCommand(backCommand2);
		((Displayable) downloadsList).removeCommand(cmdDelete);
		((Displayable) archiveList).removeCommand(playCommand);
		((Displayable) archiveList).removeCommand(detailsCommand);
		((Displayable) archiveList).removeCommand(cmdGoto);
		((Displayable) archiveList).removeCommand(cmdSort);
		((Displayable) archiveList).removeCommand(filterCommand);
		((Displayable) archiveList).removeCommand(cmdSkipForward);
		((Displayable) archiveList).removeCommand(cmdRemoveBookmark);
		((Displayable) archiveList).removeCommand(bookmarkCommand);
		((Displayable) archiveList).removeCommand(backCommand2);
		((Displayable) archiveList).removeCommand(playCommand);
		((Displayable) archiveList).removeCommand(pauseCommand);
		((Displayable) archiveList).removeCommand(cmdDelete);
		((Displayable) bookmarkList).removeCommand(cmdSave);
		((Displayable) bookmarkList).removeCommand(cmdNewer);
		((Displayable) bookmarkList).removeCommand(cmdLogin);
		((Displayable) bookmarkList).removeCommand(cmdSort);
		((Displayable) bookmarkList).removeCommand(cmdGoto);
		((Displayable) bookmarkList).removeCommand(addCommand);
		((Displayable) bookmarkList).removeCommand(cmdSkipForward);
		((Displayable) bookmarkList).removeCommand(bookmarkCommand);
		((Displayable) bookmarkList).removeCommand(backCommand2);
		((Displayable) bookmarkList).removeCommand(cmdDelete);
		if(bookmarkList.subMode)
		{
			((Displayable) bookmarkList).removeCommand(cmdOlder);
			((Displayable) bookmarkList).removeCommand(cmdDelete);
			((Displayable) bookmarkList).removeCommand(cmdNext);
			((Displayable) bookmarkList).removeCommand(playCommand);
			((Displayable) bookmarkList).removeCommand(pauseCommand);
			((Displayable) bookmarkList).removeCommand(cmdPrevious);
		}
		((Displayable) detailScreen).removeCommand(cmdCancel);
		((Displayable) detailScreen).removeCommand(cmdOk);
		((Displayable) detailScreen).removeCommand(cmdGoto);
	}

	public final void init()
	{
		log("init()");
		String change;
		if((change = getAppProperty("SEMC-2SK-PARADIGM")) != null
				&& (change.equalsIgnoreCase("false") ||
				change.equalsIgnoreCase("n") ||
				change.equalsIgnoreCase("no")) )
			hasExtras = true;
		downloadsList = new TrackListCanvas(0, 0, this);
		((Displayable) downloadsList).setTitle("AudibleAir");
		archiveList = new TrackListCanvas(0, 2, this);
		((Displayable) archiveList).setTitle("AudibleAir");
		archiveList.filterLabel = null;
		bookmarkList = new TrackListCanvas(1, 1, this);
		((Displayable) bookmarkList).setTitle("AudibleAir");
		bookView = new AudiblePlayerCanvas(this);
		detailScreen = new DownloadScreen(this);
		((Displayable) detailScreen).setTitle("AudibleAir");
		addCommands();
		updateProgress(35);
		bookmarkStore2 = new ContentStore(this);
		dataLoader = new LibraryDownloader(downloadsList, this);
		backgroundWorker = new Downloader(detailScreen, this, this);
		backgroundWorker.start();
		updateProgress(40);
		loadSettings2();
		updateProgress(45);
		downloadsList.layoutStyle = accountInfo.startTime;
		archiveList.layoutStyle = accountInfo.startTime;
		bookmarkList.layoutStyle = accountInfo.endTime;
		bookView.setAccountName(accountInfo.title);
		updateProgress(50);
		boolean change3;
		if(change3 = account.scanForActivationFile()) {
			accountInfo.title = account.getUsername();
			accountInfo.author = account.getPassword();
			accountInfo.subtitle = account.groupId;
			saveSettings();
			SettingsStore.setLastUser(account.getUsername());
			bookView.setAccountName(accountInfo.title);
		}
		loadLibrary();
		bookView.setActivationCode(ActivationManager.getStoredActivation() );
		updateProgress(100);
		backgroundTask = new DownloadScheduler(this);
		PlaybackState change4[];
		if((change4 = bookmarkStore2.getDownloads(accountInfo.title)) != null)
			backgroundTask.enqueueAll(change4);
		Timer change5;
		(change5 = new Timer() ).schedule(backgroundTask, 10000, 15000);
		audioReady = true;
	}



    public final void addCommands() {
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
        this.clock = new AudibleAirScreen("ListenPlayer - Download");
        this.bitrateCalculator = new BitrateCalculator();
        this.localizer = new ChoiceDialog("Listen", this);
        ((TextCanvas) this.localizer).listener = this;
        this.bookmarkScreen = new LogScreen();
        account = new ActivationManager(bookmarkScreen, this);
        this.detailScreen.loadLabels();
        
        this.aboutCanvas = new TextCanvas2(this);
        this.aboutCanvas.setTitle("Listen");
        this.aboutCanvas.text = getString2("ABOUT_PART1") + (airMode ?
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
        
        if (airMode) {
            backCommand2 = new Command(strings.getMessage("EXIT"), Command.ITEM, 3);
            playCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            pauseCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            applyLanguage = new Command(strings.getMessage("LOGIN_TITLE"), Command.ITEM, 2);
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
            cmdLogin = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 2);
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
            aboutCommand = new Command(strings.getMessage("FILTER"), Command.ITEM, 2);
            cmdGoto = new Command(strings.getMessage("GOTO"), Command.ITEM, 2);
            filterCommand = new Command(strings.getMessage("SETTINGS"), Command.ITEM, 2);
            cmdNavigation = new Command(strings.getMessage("NAVIGATION"), Command.ITEM, 2);
            cmdBookmarks = new Command(strings.getMessage("BOOKMARKS"), Command.ITEM, 2);
            cmdRemoveBookmark = new Command(strings.getMessage("DELETE"), Command.ITEM, 2);
            cmdPlayBookmark = new Command(strings.getMessage("BOOKMARKS_ADD"), Command.ITEM, 2);
            cmdNowPlaying = new Command(strings.getMessage("BOOKMARKS_UPDATE"), Command.ITEM, 2);
            cmdSkipBack = new Command(strings.getMessage("FREE"), Command.ITEM, 2);
            cmdSkipForward = new Command(strings.getMessage("FREE"), Command.ITEM, 2);

            this.bookView.addCommand(cmdStop);
            this.bookView.addCommand(cmdPause);
            this.bookView.addCommand(cmdNavigation);
            this.bookView.addCommand(cmdBookmarks);
            this.bookView.addCommand(detailsCommand);
            this.bookView.addCommand(cmdSkipBack);
            this.bookView.addCommand(addCommand);
            this.bookView.addCommand(applyLanguage);
            this.bookView.addCommand(bookmarkCommand);
            this.bookView.addCommand(backCommand2);

            this.downloadsList.addCommand(playCommand);
            this.downloadsList.addCommand(cmdNext);
            this.downloadsList.addCommand(detailsCommand);
            this.downloadsList.addCommand(cmdLogin);
            this.downloadsList.addCommand(cmdGoto);
            this.downloadsList.addCommand(aboutCommand);
            this.downloadsList.addCommand(cmdSort);
            this.downloadsList.addCommand(filterCommand);

            this.downloadsList.addCommand(cmdSkipForward);
            this.downloadsList.addCommand(applyLanguage);
            this.downloadsList.addCommand(cmdRemoveBookmark);
            this.downloadsList.addCommand(bookmarkCommand);
            this.downloadsList.addCommand(backCommand2);
            
            this.archiveList.addCommand(playCommand);
            this.archiveList.addCommand(detailsCommand);
            this.archiveList.addCommand(cmdGoto);
            this.archiveList.addCommand(cmdSort);
            this.archiveList.addCommand(filterCommand);

            this.archiveList.addCommand(cmdSkipForward);
            this.archiveList.addCommand(cmdRemoveBookmark);
            
            this.archiveList.addCommand(bookmarkCommand);
            this.archiveList.addCommand(backCommand2);

            this.bookmarkList.addCommand(cmdSave);
            this.bookmarkList.addCommand(cmdNewer);
            this.bookmarkList.addCommand(cmdLogin);
            this.bookmarkList.addCommand(cmdSort);
            this.bookmarkList.addCommand(cmdGoto);
            this.bookmarkList.addCommand(addCommand);
            this.bookmarkList.addCommand(cmdSkipForward);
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
            cmdSync = new Command(strings.getMessage("EXIT"), Command.BACK, 0);
            playCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            pauseCommand = new Command(strings.getMessage("PLAY"), Command.OK, 0);
            applyLanguage = new Command(strings.getMessage("LOGIN_TITLE"), Command.ITEM, 12);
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
            cmdLogin = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 5);
            cmdNext = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 2);
            cmdPrevious = new Command(strings.getMessage("DOWNLOAD"), Command.OK, 0);
            detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 6);
            if (hasExtras) {
                cmdLogin = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 5);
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
            aboutCommand = new Command(strings.getMessage("FILTER"), Command.ITEM, 8);
            cmdGoto = new Command(strings.getMessage("GOTO"), Command.ITEM, 7);
            filterCommand = new Command(strings.getMessage("SETTINGS"), Command.ITEM, 10);
            cmdNavigation = new Command(strings.getMessage("NAVIGATION"), Command.ITEM, 1);
            cmdBookmarks = new Command(strings.getMessage("BOOKMARKS"), Command.ITEM, 4);
            cmdRemoveBookmark = new Command(strings.getMessage("DELETE"), Command.ITEM, 13);
            cmdPlayBookmark = new Command(strings.getMessage("BOOKMARKS_ADD"), Command.ITEM, 0);
            cmdNowPlaying = new Command(strings.getMessage("BOOKMARKS_UPDATE"), Command.ITEM, 0);
            cmdSkipBack = new Command(strings.getMessage("FREE"), Command.ITEM, 6);
            cmdSkipForward = new Command(strings.getMessage("FREE"), Command.ITEM, 11);
            
            if (hasExtras) {
                cmdStop = new Command(strings.getMessage("MY_LIBRARY"), Command.ITEM, 2);
                cmdPause = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
                aboutCommand2 = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 0);
                this.bookView.addCommand(cmdPause);
                this.bookView.addCommand(cmdSync);
                this.bookView.addCommand(cmdStop);
            } else {
                this.bookView.addCommand(cmdStop);
                this.bookView.addCommand(cmdPause);
            }
            this.bookView.addCommand(cmdNavigation);
            this.bookView.addCommand(cmdBookmarks);
            this.bookView.addCommand(detailsCommand);
            this.bookView.addCommand(cmdSkipBack);
            this.bookView.addCommand(addCommand);
            this.bookView.addCommand(applyLanguage);
            this.bookView.addCommand(bookmarkCommand);

            if (!hasExtras) this.bookView.addCommand(backCommand2);
            
            this.downloadsList.addCommand(playCommand);
            this.downloadsList.addCommand(cmdNext);
            this.downloadsList.addCommand(detailsCommand);
            this.downloadsList.addCommand(cmdLogin);
            this.downloadsList.addCommand(cmdGoto);
            this.downloadsList.addCommand(aboutCommand);
            this.downloadsList.addCommand(cmdSort);
            this.downloadsList.addCommand(filterCommand);
            this.downloadsList.addCommand(cmdSkipForward);
            this.downloadsList.addCommand(applyLanguage);
            this.downloadsList.addCommand(bookmarkCommand);
            this.downloadsList.addCommand(backCommand2);
            if (hasExtras) {
                this.downloadsList.addCommand(cmdDelete);
            }
            
            this.archiveList.addCommand(playCommand);
            this.archiveList.addCommand(detailsCommand);
            this.archiveList.addCommand(cmdGoto);
            this.archiveList.addCommand(cmdSort);
            this.archiveList.addCommand(filterCommand);

            this.archiveList.addCommand(cmdSkipForward);
            this.archiveList.addCommand(cmdRemoveBookmark);
            
            this.archiveList.addCommand(bookmarkCommand);
            this.archiveList.addCommand(backCommand2);
            if (hasExtras) {
                this.archiveList.addCommand(cmdDelete);
            }

            this.bookmarkList.addCommand(cmdSave);
            this.bookmarkList.addCommand(cmdNewer);
            this.bookmarkList.addCommand(cmdLogin);
            this.bookmarkList.addCommand(cmdSort);
            this.bookmarkList.addCommand(cmdGoto);
            this.bookmarkList.addCommand(addCommand);
            this.bookmarkList.addCommand(cmdSkipForward);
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
        this.bookmarkListView.addCommand(cmdNowPlaying);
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
        this.downloadsList.setHeaderTitle(strings.getMessage("BOOKS_TAB_CAPTION"));
        this.downloadsList.filterLabel = strings.getMessage("CATEGORY_ALL");
        this.archiveList.listener = this;
        this.archiveList.setHeaderTitle(strings.getMessage("LOCALPLAYLIST_TAB_CAPTION"));
        this.archiveList.filterLabel = null;
        this.bookmarkList.listener = this;
        this.bookmarkList.setHeaderTitle(strings.getMessage("SUBS_TAB_CAPTION"));
        this.bookmarkList.filterLabel = strings.getMessage("CATEGORY_ALL");

        this.contentScreen = new ReaderCanvas(strings.getMessage("HELP"), this);
        aboutScreen = new SelectionForm("Listen", this);
        ((TextCanvas) this.aboutScreen).topText = strings.getMessage("HELP");
        freeListenScreen = null;
        config = null;
    }

    public final void setPlaying(boolean forceExit) {
        this.forceExit = forceExit;
        display.callSerially(new Runnable() {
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

                Audible.getBookView(audible).requestRepaint();
            }

        });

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
        if (alarmHour <= cal.get(Calendar.HOUR_OF_DAY)) {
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
                    display.setCurrent(alert);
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
                    display.setCurrent(downloadsList);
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
            if(displayable != downloadsList && displayable != bookmarkList)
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
		            BookInfo selected = (mode == 2 ? archiveList : downloadsList).getSelectedItem();
                    bitrateCalculator.setAutoRefresh(selected.isPurchased);
		            bitrateCalculator.setEndTime(selected.endTime);
                    bitrateCalculator.setRefreshHour(selected.trackCount);
                    bitrateCalculator.setLengthChoice(accountInfo.width);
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
                    audioSettings.setVacationMode(debugMode2 = accountInfo.enabled);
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
        if(command == cmdSync || command == backCommand2)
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
                if((book = downloadsList.findItemByKey(s)) != null)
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
                if((book = downloadsList.getSelectedItem()) == null)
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
            if(displayable == aboutCanvas || displayable == config)
            {
                showPlayer();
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
                    goBack2();
                    return;
                }
            }
            if(mode == 3)
            {
                if(bookmarkList.subMode)
                    showSubscriptions();
                else
                    goBack2();
                return;
            }
            if(displayable == bookmarkScreen)
            {
                bookmarkScreen.clear();
                account.cancel();
                display.setCurrent(homeScreen);
                return;
            } else
            {
                returnToMain();
                return;
            }
        } else
        if(command == cmdStop || command == deleteCommand)
        {
            showLibraryScreen();
        } else
        if(command == applyLanguage)
        {
            display.setCurrent(homeScreen);
        } else
        if(command == addCommand)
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
        if(command == cmdSave)
        {
            Subscription subscription = (Subscription)bookmarkList.getSelectedItem();
            detailsForm.updatePending = false;
            detailsForm.setNextIssueText(subscription.publisher);
            detailsForm.setIssuesToKeep(subscription.maxIssues);
            detailsForm.setAutoDownload(subscription.autoDownload);
            detailsForm.downloadNowGroup.setSelectedIndex(0, false);
            detailsForm.setIssue(subscription);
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
                showPlayer();
            else
            if(displayable == freeListenList)
                goHome();
            else
            if(displayable == config)
                showPlayer();
            else
            if(displayable == bitrateCalculator)
            {
                if(confirmNeeded && bitrateCalculator.needsDisclaimer())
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
                    downloadsList.clear2();
                    loadSubscriptions();
                    updateCommands();
                    display.setCurrent(downloadsList);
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
                    startPlayback();
                else
                    showDisclaimer(detailsForm);
            } else
            if(displayable == audioSettings)
            {
                bookmarkList.layoutStyle = audioSettings.getSubscriptionLines();
                downloadsList.layoutStyle = audioSettings.getBookLines();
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
                loadTimerSetting();
                saveSettings();
                returnToMain();
            } else
            if(displayable == languageChoices)
            {
                applyLanguageChoice();
                reinitialize();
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
                    showActionMenu();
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
                        downloadsList.findItemByKey(download.title).isFavorite = true;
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
                        deleteContent(downloadsList.getSelectedItem());
                    else
                    if(mode == 2)
                        deleteContent(archiveList.getSelectedItem());
                    else
                    if(mode == 3)
                    {
                        deleteChapter(bookmarkList.getSelectedSubItem());
                        bookmarkStore2.saveSubscriptions(getItems(), accountInfo.title);
                    } else
                    if(mode == 0)
                    {
                        deleteSelectedBookmark();
                        return;
                    }
                    display.callSerially(new Runnable() {
                        public final void run() {
                            returnToMain();
                        }
                    });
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
                        (alert = new Alert(getString2("FREELISTEN_CG"), getString2("FREELISTEN8") + " " + freeListenList.getCurrent().author + " " + getString2("FREELISTEN9") + " " + getString2("FREELISTEN12"), null, AlertType.INFO)).setCommandListener(this);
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
                    detailScreen.shown = false;
                    returnToMain();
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
                detailScreen.shown = false;
                returnToMain();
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
            bookView.startPlayback();
            bookView.requestRepaint();
        } else
        if(command == aboutCommand2)
        {
            bookView.startPlayback();
            bookView.requestRepaint();
        } else
        if(command == cmdLogin)
            refreshLibrary();
        else
        if(command == detailsCommand)
            resumePlayback();
        else
        if(command == cmdNext || command == cmdPrevious)
            startDownload();
        else
        if(command == filterCommand)
            showSettings();
        else
        if(command == cmdSort)
        {
            ((TextCanvas) localizer).topText = Audible.strings.getMessage("SORT_BY");
            if(mode == 3)
                localizer.setOptions(new String[] {
                	Audible.strings.getMessage("SORT_TITLE"), Audible.strings.getMessage("SORT_NEXT_AVAILABLE"), Audible.strings.getMessage("SORT_LATEST_ISSUE")
                });
            else
                localizer.setOptions(new String[] {
                	Audible.strings.getMessage("SORT_AUTHOR"), Audible.strings.getMessage("SORT_TITLE"), Audible.strings.getMessage("SORT_PURCHASE_DATE"), Audible.strings.getMessage("SORT_LENGTH")
                });
            display.setCurrent(localizer);
        } else
        if(command == aboutCommand)
        {
            ((TextCanvas) localizer).topText = Audible.strings.getMessage("FILTER");
            localizer.setOptions(new String[] {
            	Audible.strings.getMessage("CATEGORY_ALL"), Audible.strings.getMessage("CATEGORY_NEW"), Audible.strings.getMessage("CATEGORY_HEARD"), Audible.strings.getMessage("CATEGORY_ARCHIVE")
            });
            display.setCurrent(localizer);
        } else
        if(command == cmdGoto)
        {
            ((TextCanvas) localizer).topText = Audible.strings.getMessage("GOTO");
            localizer.setOptions(new String[] {
            	Audible.strings.getMessage("MY_LIBRARY_CAPTION"), "Audible Player", Audible.strings.getMessage("DOWNLOAD_CAPTION")
            });
            display.setCurrent(localizer);
        } else
        if(command == cmdNavigation)
        {
            ((TextCanvas) localizer).topText = Audible.strings.getMessage("NAVIGATION");
            localizer.setOptions(new String[] {
            	Audible.strings.getMessage("PLAY_PAUSE"), "Rewind", "Fast Fwd", Audible.strings.getMessage("JUMP_BACK"), 
            	Audible.strings.getMessage("PREV_SECTION_SHORT"), Audible.strings.getMessage("NEXT_SECTION_SHORT"), 
            	Audible.strings.getMessage("PREV_TITLE_SHORT"), Audible.strings.getMessage("NEXT_TITLE")
            });
            display.setCurrent(localizer);
        } else
        if(command == cmdNewer)
        {
            if(!bookmarkList.subMode)
                showIssues();
        } else
        if(command == cmdOlder)
            showSubscriptions();
        else
        if(command == cmdBookmarks)
        {
            bookmarkListView.removeCommand(playCommand);
            bookmarkListView.removeCommand(cmdPlayBookmark);
            bookmarkListView.removeCommand(cmdNowPlaying);
            bookmarkListView.removeCommand(cmdRemoveBookmark);
            bookmarkListView.removeCommand(cmdDelete);
            bookmarkListView.removeCommand(stopCommand);
            if(bookmarkListView.size() > 0)
            {
                bookmarkListView.addCommand(playCommand);
                bookmarkListView.addCommand(cmdPlayBookmark);
                bookmarkListView.addCommand(cmdNowPlaying);
                bookmarkListView.addCommand(cmdRemoveBookmark);
            } else
            if(bookView.book != null || bookView.listeningItem != null)
                bookmarkListView.addCommand(cmdPlayBookmark);
            else
                bookmarkListView.addCommand(stopCommand);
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
                display.setCurrent(alert);
            } else
            {
                confirmDelete();
            }
        } else
        if(command == cmdNowPlaying)
        {
            bookInfo.setTitleText(bookmarkListView.getSelectedPath());
            // the item key is the part of the bookmark key before the last underscore
            int i = bookmarkListView.getSelectedTitle().indexOf("_");
            for(; bookmarkListView.getSelectedTitle().indexOf("_", i + 1) != -1; i = bookmarkListView.getSelectedTitle().indexOf("_", i + 1));
            String s = bookmarkListView.getSelectedTitle().substring(0, i);
            Alert alert;
            BookInfo book;
            Category episode;
            if((book = downloadsList.findItemByKey(s)) != null)
                bookInfo.setMaxDuration(book.startTime);
            else if((episode = bookmarkList.findSubItemByKey(s)) != null)
                bookInfo.setMaxDuration(episode.duration * 1000L);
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
                addBookmark(bookView.book, bookView.getSectionPosition() + bookView.getSegmentStart(), false);
            else
            if(bookView.listeningItem != null)
                addChapterBookmark(bookView.listeningItem, bookView.getSectionPosition() + bookView.getSegmentStart(), false);
        } else
        if(command == bookmarkCommand)
            display.setCurrent(aboutScreen);
        else
        if(command == cmdSkipForward || command == cmdSkipBack)
            showFreeListen();
    }


    // 0: player screen; 1, 2, 3: downloadsList, archiveList or bookmarkList is active

    public final void confirmDelete() {
        if (mode == 1) {
            BookInfo item;
            if ((item = downloadsList.getSelectedItem()) == null) {
                return;
            }

            if (downloadsList.getSelectedItem().startTime > 0) {
                Alert alert;
                (alert = new Alert(Audible.getString2("DELETE"), Audible.getString2("DELETE") + " \"" + item.author + "\" ?", null, AlertType.CONFIRMATION)).addCommand(acceptCommand);
                alert.addCommand(cancelCommand2);
                alert.setCommandListener(this);
                display.setCurrent(alert);
            }

            return;
        }

        Display curDisplay;
        Alert confirmAlert;
        TrackListCanvas returnList;
        if (mode == 2) {
            BookInfo item;
            if ((item = archiveList.getSelectedItem()) == null) {
                return;
            }

            Alert alert;
            (alert = new Alert(Audible.getString2("DELETE"), Audible.getString2("DELETE") + " \"" + item.author + "\" ?", null, AlertType.CONFIRMATION)).addCommand(acceptCommand);
            alert.addCommand(cancelCommand2);
            alert.setCommandListener(this);
            curDisplay = display;
            confirmAlert = alert;
            returnList = archiveList;
        }
        else {
            Category subItem;
            if ((subItem = bookmarkList.getSelectedSubItem()) == null) {
                return;
            }

            if (!bookmarkList.getSelectedSubItem().downloaded) {
                return;
            }

            Alert alert;
            (alert = new Alert(Audible.getString2("DELETE"), Audible.getString2("DELETE") + " \"" + subItem.title + "\"", null, AlertType.CONFIRMATION)).addCommand(acceptCommand);
            alert.addCommand(cancelCommand2);
            alert.setCommandListener(this);
            curDisplay = display;
            confirmAlert = alert;
            returnList = bookmarkList;
        }

        curDisplay.setCurrent(confirmAlert);
    }

    public final void showActionMenu() {
        this.confirmNeeded = false;
        this.freeListenScreen.setPlaying(false);
        ((Displayable)this.freeListenScreen).removeCommand(this.acceptCommand);
        ((Displayable)this.freeListenScreen).removeCommand(this.cancelCommand2);
        if(this.returnScreen == this.chapterScreen) {
            this.beginTransfer(false);
        }
        else if(this.returnScreen == this.detailsForm) {
            this.startPlayback();
        }
        else if(this.returnScreen == this.bitrateCalculator) {
            this.saveProfile();
        }
    }

    private void showSettings() {
        ((TextCanvas)this.localizer).topText = strings.getMessage("SETTINGS");
        ChoiceDialog dialog;
        String[] options;
        if(this.mode == 1) {
            if(this.downloadsList.getSelectedItem() != null) {
                dialog = this.localizer;
                options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("OPTIONS_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
            }
            else {
                dialog = this.localizer;
                options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
            }
        }
        else if(this.archiveList.getSelectedItem() != null && this.downloadsList.findItemByKey(this.archiveList.getSelectedItem().title) != null) {
            dialog = this.localizer;
            options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("OPTIONS_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
        }
        else {
            dialog = this.localizer;
            options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
        }

        dialog.setOptions(options);
        this.display.setCurrent(this.localizer);
    }

    private void handleCommand(Command command) {
        if(command == this.localizer.okCommand) {
            String selection;
            if(!(selection = this.localizer.getSelection()).equals(strings.getMessage("PLAY_PAUSE"))) {
                if(selection.equals(strings.getMessage("SORT_AUTHOR"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.downloadsList.getItems();
                        this.downloadsList.clear2();
                        this.downloadsList.addItems(ContentStore.sortLibraryContent(items, 5));
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.archiveList.getItems();
                        this.archiveList.clear2();
                        this.archiveList.addItems(ContentStore.sortLibraryContent(items, 5));
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("SORT_TITLE"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.downloadsList.getItems();
                        this.downloadsList.clear2();
                        this.downloadsList.addItems(ContentStore.sortLibraryContent(items, 6));
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.archiveList.getItems();
                        this.archiveList.clear2();
                        this.archiveList.addItems(ContentStore.sortLibraryContent(items, 6));
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        Subscription[] groups = this.bookmarkList.getGroups();
                        this.bookmarkList.clear2();
                        this.bookmarkList.addItems(ContentStore.sortLibraryContent(((BookInfo[])groups), 6));
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("SORT_PURCHASE_DATE"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.downloadsList.getItems();
                        this.downloadsList.clear2();
                        this.downloadsList.addItems(ContentStore.sortLibraryContent(items, 8));
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.archiveList.getItems();
                        this.archiveList.clear2();
                        this.archiveList.addItems(ContentStore.sortLibraryContent(items, 8));
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("SORT_LENGTH"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.downloadsList.getItems();
                        this.downloadsList.clear2();
                        this.downloadsList.addItems(ContentStore.sortLibraryContent(items, 7));
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.archiveList.getItems();
                        this.archiveList.clear2();
                        this.archiveList.addItems(ContentStore.sortLibraryContent(items, 7));
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("SORT_LATEST_ISSUE"))) {
                    Subscription[] groups = this.bookmarkList.getGroups();
                    this.bookmarkList.clear2();
                    this.bookmarkList.addItems(ContentStore.sortSubscriptions(groups, 10));
                    this.display.setCurrent(this.bookmarkList);
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("SORT_NEXT_AVAILABLE"))) {
                    Subscription[] groups = this.bookmarkList.getGroups();
                    this.bookmarkList.clear2();
                    this.bookmarkList.addItems(ContentStore.sortSubscriptions(groups, 9));
                    this.display.setCurrent(this.bookmarkList);
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_ALL"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = strings.getMessage("CATEGORY_ALL");
                        this.downloadsList.setFilterMode(0);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = strings.getMessage("CATEGORY_ALL");
                        this.archiveList.setFilterMode(0);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = strings.getMessage("CATEGORY_ALL");
                        this.bookmarkList.setFilterMode(0);
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_NEW"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = strings.getMessage("CATEGORY_NEW");
                        this.downloadsList.setFilterMode(1);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = strings.getMessage("CATEGORY_NEW");
                        this.archiveList.setFilterMode(1);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = strings.getMessage("CATEGORY_NEW");
                        this.bookmarkList.setFilterMode(1);
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_HEARD"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = strings.getMessage("CATEGORY_HEARD");
                        this.downloadsList.setFilterMode(2);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = strings.getMessage("CATEGORY_HEARD");
                        this.archiveList.setFilterMode(2);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = strings.getMessage("CATEGORY_HEARD");
                        this.bookmarkList.setFilterMode(2);
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_ARCHIVE"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = strings.getMessage("CATEGORY_ARCHIVE");
                        this.downloadsList.setFilterMode(3);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = strings.getMessage("CATEGORY_ARCHIVE");
                        this.archiveList.setFilterMode(3);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = strings.getMessage("CATEGORY_ARCHIVE");
                        this.bookmarkList.setFilterMode(3);
                        this.display.setCurrent(this.bookmarkList);
                    }
                    this.refresh();
                }
                else if(selection.equals(strings.getMessage("PREFERENCES_TAB_CAPTION"))) {
                    this.display.setCurrent(this.audioSettings);
                }
                else if(selection.equals(strings.getMessage("OPTIONS_TAB_CAPTION"))) {
                    BookInfo selectedItem = (this.mode == 2 ? this.archiveList : this.downloadsList).getSelectedItem();
                    this.bitrateCalculator.setAutoRefresh(selectedItem.isPurchased);
                    this.bitrateCalculator.setEndTime(selectedItem.endTime);
                    this.bitrateCalculator.setRefreshHour(selectedItem.trackCount);
                    this.display.setCurrent(this.bitrateCalculator);
                }
                else if(selection.equals("Audible Player")) {
                    if(this.detailScreen != null) {
                        this.detailScreen.shown = false;
                    }
                    
                    this.mode = 0;
                    this.display.setCurrent(bookView);
                }
                else if(selection.equals(strings.getMessage("MY_LIBRARY_CAPTION"))) {
                    if(this.detailScreen != null) {
                        this.detailScreen.shown = false;
                    }

                    this.returnToMain();
                }
                else if(selection.equals(strings.getMessage("DOWNLOAD_CAPTION"))) {
                    this.display.setCurrent(this.detailScreen);
                }
                else if(selection.equals(strings.getMessage("LANGUAGE"))) {
                    if(this.languageChoices == null) {
                        this.languageChoices = new TextCanvas("Audible");
                        this.languageChoices.addCommand(this.backCommand);
                        this.languageChoices.listener = this;
                        this.languageChoices.topText = strings.getMessage("LANGUAGE_CHOOSE");
                        this.fillLanguageChoices();
                        if(this.hasExtras) {
                            this.languageChoices.addCommand(this.cmdDelete);
                        }
                        else {
                            this.languageChoices.addCommand(this.cancelCommand);
                        }

                        this.languageChoices.setCommandListener(this);
                    }

                    this.display.setCurrent(this.languageChoices);
                }
                else if(strings.getMessage("NAVIGATION").equals(((TextCanvas) this.localizer).topText)) {
                    char key = "546179*#".charAt(((TextCanvas) this.localizer).selectedLine);
                    this.bookView.keyPressed(key);
                    try {
                        Thread.sleep(200L); // held as long as a tap of the key
                    } catch(InterruptedException e) {
                    }
                    this.bookView.keyReleased(key);
                    this.display.setCurrent(this.bookView);
                }
                else {
                    this.returnToMain();
                }
            }
            else {
                this.bookView.startPlayback();
                this.display.setCurrent(this.bookView);
            }
        }
        else {
            this.returnToMain();
        }
    }

    public final void replaceScreen(Displayable displayable) {
        if(!this.audioReady) {
            this.display.setCurrent(this.progressScreen);
            this.applyLanguageChoice();
            this.startInit();
            return;
        }

        if(displayable == this.freeListenList) {
            this.goHome();
            return;
        }

        if(displayable == this.languageChoices) {
            this.applyLanguageChoice();
            this.reinitialize();
            return;
        }

        if(displayable == this.localizer) {
            this.handleCommand(this.localizer.okCommand);
            return;
        }

        if(this.mode == 1) {
            if(this.downloadsList.getSelectedItem().startTime > 0) {
                this.playContent(this.downloadsList.getSelectedItem(), false, false);
            }
            else {
                this.startDownload();
            }
        }
        else if(this.mode == 2) {
            this.playContent(this.archiveList.getSelectedItem(), false, false);
        }
        else {
            if(this.mode != 3) {
                return;
            }

            if(!this.bookmarkList.subMode) {
                this.showIssues();
                return;
            }

            if(this.bookmarkList.getSelectedSubItem() == null) {
                return;
            }

            this.startDownload();
        }
    }

    public final void close2() {
        if(this.dataLoader.jobRunning) {
            return;
        }

        this.nextScreen();
    }

    public final void goBack() {
        if(this.dataLoader.jobRunning) {
            return;
        }

        this.previousScreen();
    }

    public final void refresh() {
        Command command;
        Displayable target;
        if(this.mode == 1) {
            ((TrackListCanvas)this.downloadsList).removeCommand(this.pauseCommand);
            ((TrackListCanvas)this.downloadsList).removeCommand(this.cmdPrevious);
            ((TrackListCanvas)this.downloadsList).removeCommand(this.playCommand);
            ((TrackListCanvas)this.downloadsList).removeCommand(this.cmdNext);
            ((TrackListCanvas)this.downloadsList).removeCommand(this.cmdRemoveBookmark);
            if(this.downloadsList.items == null || this.downloadsList.items.size() == 0) {
                ((TrackListCanvas)this.downloadsList).removeCommand(this.detailsCommand);
            }
            else {
                ((TrackListCanvas)this.downloadsList).removeCommand(this.detailsCommand);
                ((TrackListCanvas)this.downloadsList).addCommand(this.detailsCommand);
            }

            if(this.downloadsList.getSelectedItem() == null) {
                return;
            }

            if(this.downloadsList.getSelectedItem().startTime > 0) {
                ((TrackListCanvas)this.downloadsList).addCommand(this.pauseCommand);
                ((TrackListCanvas)this.downloadsList).addCommand(this.playCommand);
                ((TrackListCanvas)this.downloadsList).addCommand(this.cmdNext);
                command = this.cmdRemoveBookmark;
                target = this.downloadsList;
            }
            else {
                ((TrackListCanvas)this.downloadsList).addCommand(this.cmdNext);
                command = this.cmdPrevious;
                target = this.downloadsList;
            }
        }
        else if(this.mode == 2) {
            if(this.archiveList.items != null && this.archiveList.items.size() != 0) {
                ((TrackListCanvas)this.archiveList).removeCommand(this.detailsCommand);
                ((TrackListCanvas)this.archiveList).removeCommand(this.playCommand);
                ((TrackListCanvas)this.archiveList).addCommand(this.playCommand);
                target = this.archiveList;
                command = this.detailsCommand;
            }
            else {
                ((TrackListCanvas)this.archiveList).removeCommand(this.detailsCommand);
                ((TrackListCanvas)this.archiveList).removeCommand(this.playCommand);
                return;
            }
        }
        else if(this.bookmarkList.subMode) {
            if(this.bookmarkList.getSelectedSubItem() == null) {
                return;
            }

            ((TrackListCanvas)this.bookmarkList).removeCommand(this.pauseCommand);
            ((TrackListCanvas)this.bookmarkList).removeCommand(this.cmdPrevious);
            ((TrackListCanvas)this.bookmarkList).removeCommand(this.playCommand);
            ((TrackListCanvas)this.bookmarkList).removeCommand(this.cmdNext);
            ((TrackListCanvas)this.bookmarkList).removeCommand(this.cmdRemoveBookmark);
            if(this.bookmarkList.getSelectedSubItem().downloaded) {
                ((TrackListCanvas)this.bookmarkList).addCommand(this.pauseCommand);
                ((TrackListCanvas)this.bookmarkList).addCommand(this.playCommand);
                command = this.cmdRemoveBookmark;
                target = this.bookmarkList;
            }
            else {
                ((TrackListCanvas)this.bookmarkList).addCommand(this.cmdNext);
                command = this.cmdPrevious;
                target = this.bookmarkList;
            }
        }
        else {
            if(this.bookmarkList.getSelectedItem() == null) {
                ((TrackListCanvas)this.bookmarkList).removeCommand(this.cmdSave);
                return;
            }

            if(!((Subscription)this.bookmarkList.getSelectedItem()).enabled) {
                target = this.bookmarkList;
                command = this.cmdSave;
            }
            else {
                ((TrackListCanvas)this.bookmarkList).removeCommand(this.cmdSave);
                return;
            }
        }

        target.addCommand(command);
    }

    public final void showScreen(Displayable displayable) {
        if(displayable == this.languageChoices && this.audioReady) {
            this.display.setCurrent(this.localizer);
            return;
        }
        
        if((displayable == this.languageChoices || displayable == this.progressScreen) && !this.audioReady) {
            this.exitApp();
            return;
        }

        if(displayable == this.localizer) {
            this.returnToMain();
        }
    }


	// Reacts to the result code reported by a finished background request.
	public final void handleEvent(int resultCode) {

		Displayable targetScreen = null;
		if(resultCode == 0) {

			accountInfo.title = account.getUsername();
			accountInfo.author = account.getPassword();
			accountInfo.subtitle = account.groupId;
			saveSettings();
			SettingsStore.setLastUser(account.getUsername());

			bookView.setAccountName(accountInfo.title);
			bookView.setActivationCode(ActivationManager.getStoredActivation());
			Alert newAlert = new Alert(getString2("LOGIN_TITLE"), getString2("LOGIN_SUCCESS"), null, AlertType.INFO);
			newAlert.setCommandListener(this);
			newAlert.addCommand(backCommand);
			targetScreen = newAlert;
		}
		else if(resultCode == 1) {
			BookInfo[] libraryContent;

			if (dataLoader.books != null)
			{
				if(downloadsList.getItemCount() == 0) {
					downloadsList.clear2();
					libraryContent = ContentStore.sortLibraryContent(dataLoader.books,8);
					downloadsList.addItems(libraryContent);
					pruneMissingFiles();
					int saveStatus = bookmarkStore2.saveLibraryContent(dataLoader.books, accountInfo.title);
					if (saveStatus != 0){
						Alert allAlert = new Alert("", "Saving of Library failed", null, AlertType.ERROR) ;
						allAlert.setTimeout(4000);
						display.setCurrent(allAlert,downloadsList);
					}
				}
				else {
					BookInfo[] nb = dataLoader.books;
					for (int i = 0; i < nb.length; i++) {
						if(!downloadsList.containsItem(nb[i])) {
							downloadsList.insertItem(nb[i], i);
						}
					}
					pruneMissingFiles();
					bookmarkStore2.saveLibraryContentFromVector(downloadsList.items, accountInfo.title);
					libraryContent = downloadsList.getItems();
					downloadsList.clear2();
					libraryContent = ContentStore.sortLibraryContent(libraryContent,8);
					downloadsList.addItems(libraryContent);
				}
			}
			else {
				pruneMissingFiles();
			}
			downloadsList.refresh();

			scanForTracks(downloadsList.getItems());
			downloadsList.removeCommand(stopCommand);
			downloadsList.removeCommand(cmdOk);
			addListCommands();
			
			downloadsList.setTextMode(false);
			return;
		}

		else if (resultCode == 2)
		{
			downloadPending = true;
			if(detailScreen.mode != 0) {
				detailScreen.activeIssue.downloaded = true;
				detailScreen.activeIssue.position = 0L;
				BookInfo newItem = new BookInfo();
				newItem.author = detailScreen.activeIssue.title;
				newItem.series = detailScreen.activeIssue.description;
				newItem.title = detailScreen.activeIssue.key;
				newItem.setPosition(0L);
				newItem.isDownloaded = false;
				if(detailScreen.activeIssue.duration == 0) {
					detailScreen.activeIssue.duration = (int) computeDuration(detailScreen.activeIssue.path) / 1000;
					detailScreen.activeIssue.durationText = formatTime(detailScreen.activeIssue.duration);
				}
				newItem.startTime = detailScreen.activeIssue.duration * 1000;
				newItem.durationMillis = detailScreen.activeIssue.duration * 1000;
				newItem.genre = detailScreen.activeIssue.path;
				archiveList.addItem(newItem);
				bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(), accountInfo.title);
				if(detailScreen.activeIssue.freeContent) {
					Subscription subLi = bookmarkList.findGroupBySubItem(detailScreen.activeIssue);
					if(subLi.enabled) {
						freeListen();
					}
					else
					{
					freeListenScreen.welcomeText = getString2("FREELISTEN6") + " " + detailScreen.activeIssue.title + ". | " +
					getString2("FREELISTEN7");
					freeListenScreen.setAtEnd(true);
					freeListenScreen.removeCommand(backCommand);
					freeListenScreen.removeCommand(cmdOk);
					freeListenScreen.removeCommand(cmdDelete);
					freeListenScreen.removeCommand(stopCommand);
					freeListenScreen.removeCommand(acceptCommand);
					freeListenScreen.removeCommand(cancelCommand2);
					freeListenScreen.addCommand(acceptCommand);
					freeListenScreen.addCommand(cancelCommand2);
					display.setCurrent(freeListenScreen);
					}
				}
				else{
				if (airMode == false){
					Form newForm = new Form(getString2("DOWNLOAD_CAPTION"));
					targetScreen = newForm;
					newForm.append(getString2("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + detailScreen.activeIssue.title + ")");
					newForm.setCommandListener(this);
					newForm.addCommand(acceptCommand);
					newForm.addCommand(cancelCommand2);
			}
				else{
				Alert newAlert = new Alert(getString2("DOWNLOAD_CAPTION"),getString2("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + detailScreen.activeIssue.title + ")", null, AlertType.INFO);
				targetScreen = newAlert;
				newAlert.setCommandListener(this);
				newAlert.addCommand(acceptCommand);
				newAlert.addCommand(cancelCommand2);
				}
				display.setCurrent(targetScreen);
				}
				return;
			}

			loadDuration(detailScreen.activeDownload);
			detailScreen.activeDownload.setPosition(0L);
			detailScreen.activeDownload.isDownloaded = false;
			bookmarkStore2.saveLibraryItem(detailScreen.activeDownload, accountInfo.title);
			archiveList.addItem(detailScreen.activeDownload);
				if (airMode == false){
					Form newForm = new Form(getString2("DOWNLOAD_CAPTION"));
					targetScreen = newForm;
					newForm.append(getString2("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + detailScreen.activeDownload.author + ")");
					newForm.setCommandListener(this);
					newForm.addCommand(acceptCommand);
					newForm.addCommand(cancelCommand2);
			}
				else{
				Alert newAlert = new Alert(getString2("DOWNLOAD_CAPTION"),getString2("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + detailScreen.activeDownload.author + ")", null, AlertType.INFO);
				targetScreen = newAlert;
				newAlert.setCommandListener(this);
				newAlert.addCommand(acceptCommand);
				newAlert.addCommand(cancelCommand2);
			}
		}

		else if (resultCode == 3)
		{
			if(dataLoader.subscriptions != null) {
				if(bookmarkList.getItemCount() == 0)
				{
					bookmarkList.addItems(dataLoader.subscriptions);
				}
				else
				{
					for(int i = 0; i < dataLoader.subscriptions.length; i++) {
						if(!bookmarkList.updateGroup(dataLoader.subscriptions[i])) {
						bookmarkList.addItem(dataLoader.subscriptions[i]);
						}
					}
				}
				bookmarkStore2.saveSubscriptions(bookmarkList.getItemCount() == 0 ? dataLoader.subscriptions : bookmarkList.getGroups(), accountInfo.title);
			}
			bookmarkList.refresh();
			bookmarkList.removeCommand(stopCommand);
			bookmarkList.removeCommand(cmdOk);
			if(bookmarkList.subMode)
				showSubscriptions();
			updateCommands();
			bookmarkList.setTextMode(false);
			return;
		}

		else if (resultCode == 4)
		{
			bookmarkList.setTextMode(false);
			bookmarkList.setSubMode(true);
			return;
		}

		else if (resultCode == 5)
		{
			BookInfo book = dataLoader.currentBook;
			downloadsList.getSelectedItem().series = book.series;
			downloadsList.getSelectedItem().asin = book.asin;
			dataLoader.fetchImage(book.asin);
			return;
		}

		else if (resultCode == 6)
		{
			downloadsList.removeCommand(stopCommand);
			downloadsList.removeCommand(cmdOk);
			addListCommands();
			downloadsList.setTextMode(false);
			playerScreen.setProgram(downloadsList.getSelectedItem());
			playerScreen.coverImage = dataLoader.coverImage;
			playerScreen.removeCommand(cmdNext);
			playerScreen.removeCommand(stopCommand);
			playerScreen.removeCommand(cmdOk);
			playerScreen.removeCommand(cmdDelete);
			
			playerScreen.addCommand(cmdNext);
			playerScreen.addCommand(cmdDelete);
			targetScreen = playerScreen;
		}

		else if (resultCode == 7){
			markSelected();

			if (detailScreen.activeDownload != bookView.book)
			{
				if (detailScreen.activeDownload.isDownloaded) {
					replaceContent(detailScreen.activeDownload, backgroundWorker.path);
				}
			}

			detailScreen.activeDownload = null;
			detailScreen.activeIssue = null;

			detailScreen.reset();
			detailScreen.repaint();
			return;
		}

		else if (resultCode == 8){
			freeListenScreen.clear();
			if(dataLoader.subscriptions == null)
				return;
			freeListenList = new EpisodeList("Story Player");
			freeListenList.addCommand(backCommand);
			freeListenList.addCommand(cmdOk);
			freeListenList.setCommandListener(this);
			freeListenList.listener = this;
			if(freeListenList.getTitle() == null) {
				freeListenList.setTitle2("StoryCloud Free Listen");
			} else
				freeListenList.setTitle2(dataLoader.statusText);
			freeListenList.bottomText = getString2("FREELISTEN_CHOOSE");
			freeListenList.listener = this;
			for(int i = 0; i < dataLoader.subscriptions.length; i++) {
				freeListenList.addEpisode(dataLoader.subscriptions[i]);
			}
			targetScreen = freeListenList;
		}
		else if (resultCode == -1) {
			return;
		}
		else if (resultCode == -2)
		{
			downloadsList.removeCommand(stopCommand);
			downloadsList.removeCommand(cmdOk);
			bookmarkList.removeCommand(stopCommand);
			bookmarkList.removeCommand(cmdOk);
			addListCommands();
			updateCommands();
			Alert httpErrorAlert = new Alert("Story Cloud", strings.getMessage("COMMS_ERROR_HTTP"), null, AlertType.ERROR);
			httpErrorAlert.setCommandListener(this);
			httpErrorAlert.addCommand(backCommand);
			display.setCurrent(httpErrorAlert);
			downloadsList.setTextMode(false);
			bookmarkList.setTextMode(false);
			return;

		}
		else if (resultCode == -3) {
			return;
		}
		else if (resultCode == -4) {
			return;
		}
		else if (resultCode == -5)
		{
			returnToMain();
			return;
		}

		else if (resultCode == -6){
			Alert httpErrorAlert = new Alert("Story Cloud", getString2("COMMS_ERROR_HTTP"),
					null, AlertType.ERROR);
			httpErrorAlert.setCommandListener(this);
			httpErrorAlert.addCommand(backCommand);
			targetScreen = httpErrorAlert;
		}
		else if (resultCode == -10) {
			Alert fullAlert = new Alert("Story Player", getString2("CONTENT_MANAGER_NOT_ENOUGH_DISK_SPACE"),
					null, AlertType.INFO);
			fullAlert.setTimeout(3000);
			Displayable prevScreen = null;
			if(mode == 0) {
				prevScreen = bookView;
			}
			else if(mode == 1) {
				prevScreen = downloadsList;
			}
			else if(mode == 2) {
				prevScreen = archiveList;
			}
			else if(mode == 3) {
				prevScreen = bookmarkList;
			}
			else {
				prevScreen = downloadsList;
			}
			display.setCurrent(fullAlert, prevScreen);
			return;
		}
		else if(resultCode == -11) {
			downloadsList.removeCommand(stopCommand);
			downloadsList.removeCommand(cmdOk);
			addListCommands();
			downloadsList.setTextMode(false);
			return;
		}
		else
		{
			targetScreen = downloadsList;
		}
		display.setCurrent(targetScreen);
	}

	public final void returnToMain() {

		config = null;
		if(detailScreen != null && detailScreen.shown) {
			display.setCurrent(detailScreen);
			return;
		}
		if(mode == 0) {
			display.setCurrent(bookView);
			return;
		}
		if(mode == 1) {
			display.setCurrent(downloadsList);
		}
		else if(mode == 2) {
			display.setCurrent(archiveList);
		}
		else if(mode == 3) {
			display.setCurrent(bookmarkList);
		}
		else {
			display.setCurrent(downloadsList);
		}
		refresh();
	}

	public final void goBack2() {

			if (mode == 3)
			{
				if(bookmarkList.subMode) {
					showSubscriptions();
				}
				else {
					listMode = mode;
					mode = 0;
					display.setCurrent(bookView);
				}
			}
			else if (mode == 1 || mode == 2)
			{
				listMode = mode;
				mode = 0;
				display.setCurrent(bookView);
			}
			else
			{
				returnToMain();
			}
		}
	
	public final void showLibraryScreen()
	{
		if (detailScreen != null){
			detailScreen.shown = false;
		}

		mode = listMode;
		if (accountInfo.title == null)
		{
			// No user logged in: show the first list that has content
			if(archiveList.items != null && archiveList.items.size() != 0){
				display.setCurrent(archiveList);
				mode = 2;
				if(!dataLoader.jobRunning) {
					refresh();
				}
			}
			else if(downloadsList.items != null && downloadsList.items.size() != 0){
				display.setCurrent(downloadsList);
				mode = 1;
				if(!dataLoader.jobRunning) {
					refresh();
				}
			}
			else if(bookmarkList.items != null && bookmarkList.items.size() != 0){
				display.setCurrent(bookmarkList);
				mode = 3;
				if(!dataLoader.jobRunning) {
					refresh();
				}
			}
			else
			{
				display.setCurrent(homeScreen);
			}
		}
		else
		{
			returnToMain();
		}
	}

	private void loadLibrary() {
		downloadsList.clear2();
		archiveList.clear2();
		log("loadLibrary()");
		BookInfo[] libraryContent = new BookInfo[0];
		if(accountInfo.title != null) {
			libraryContent = bookmarkStore2.getLibraryContent(accountInfo.title);
			updateProgress(70);
		}
		scanForTracks(libraryContent);
		updateProgress(80);
		downloadsList.addItems(libraryContent);
		libraryContent = downloadsList.getItems();
		libraryContent = ContentStore.filterLibraryContent(libraryContent, 4);
		archiveList.addItems(libraryContent);
		pruneMissingFiles();
		updateProgress(90);
		loadSubscriptions();
			refreshBookmarkList();
			updateProgress(95);
		}

	private void loadSubscriptions() {
		Subscription[] subs = bookmarkStore2.getSubscriptions(accountInfo.title);
		bookmarkList.clear2();
		if(subs.length == 0) {
			removeDetailCommands();
			bookmarkList.addCommand(cmdLogin);
			bookmarkList.addCommand(cmdDelete);
			}
			else {
				bookmarkList.addItems(subs);
			}
	}

	private void restoreLastPlayed() {
		String lastPlayed = ContentStore.readLibraryText(accountInfo.title);
		log("lastPlayed " + lastPlayed);
		if(lastPlayed == null) {
			return;
		}
		BookInfo nowPlaying = downloadsList.findItemByKey(lastPlayed);
		if(nowPlaying != null) {
			log("found the book");
			nowPlaying.setPosition(ContentStore.readLibraryLong(accountInfo.title));
			bookView.setBook(nowPlaying);
			downloadsList.setSelectedItem(nowPlaying);
		}
		else {
			Category nowPlaying2 = bookmarkList.findSubItemByKey(lastPlayed);
			if(nowPlaying2 != null) {
				log("found the issue");
				nowPlaying2.position = ContentStore.readLibraryLong(accountInfo.title);
				bookView.setListeningItem(nowPlaying2);
			} else {
				nowPlaying = archiveList.findItemByKey(lastPlayed);
				if(nowPlaying == null) {
					return;
				}
				log("found the book in local");
				nowPlaying.setPosition(ContentStore.readLibraryLong(accountInfo.title));
				bookView.setBook(nowPlaying);
			}
		}
		bookView.loadBook(false, false);

	}

	private void loadSettings2() {
		log("loadSettings()");
		audioSettings.setBookLines(accountInfo.startTime);
		audioSettings.setSubscriptionLines(accountInfo.endTime);
		bookmarkStore.setJumpBackSeconds(accountInfo.height);
		bookmarkStore.setVolume(accountInfo.depth);
		bookView.setVolume(accountInfo.depth);
		bookView.seekSeconds = accountInfo.height;
		chapterScreen.setLengthIndex(accountInfo.width);
		bitrateCalculator.setLengthChoice(accountInfo.width);
		debugMode2 = accountInfo.enabled;
		if(debugMode2) {
			audioSettings.setVacationMode(true);
		}
	}

private void saveProfile() {

		BookInfo book;

		if(mode == 2) {
			BookInfo localBook = archiveList.getSelectedItem();
			localBook.isPurchased = bitrateCalculator.isAutoRefresh();
			localBook.trackCount = bitrateCalculator.getRefreshHour();
			localBook.endTime = bitrateCalculator.getEndTime();
			book = downloadsList.findItemByKey(localBook.title);
			if(book != null) {
				book.isPurchased = bitrateCalculator.isAutoRefresh();
				book.trackCount = bitrateCalculator.getRefreshHour();
				book.endTime = bitrateCalculator.getEndTime();
			}
		}
		else {
			book = downloadsList.getSelectedItem();
			
			book.isPurchased = bitrateCalculator.isAutoRefresh();
			book.trackCount = bitrateCalculator.getRefreshHour();
			book.endTime = bitrateCalculator.getEndTime();
			if(book.startTime != 0L){
				book = archiveList.findItemByKey(book.title);
				book.isPurchased = bitrateCalculator.isAutoRefresh();
				book.trackCount = bitrateCalculator.getRefreshHour();
				book.endTime = bitrateCalculator.getEndTime();
			}
		}
		book.isFavorite = false;
		bookmarkStore2.saveLibraryItem(book, accountInfo.title);
		saveSettings();
		display.setCurrent(localizer);
	}

private void saveSettings() {
		log("save settings");
		log("user " + accountInfo.title);
		debugMode2 = audioSettings.isVacationMode();
		accountInfo.startTime = downloadsList.layoutStyle;
		accountInfo.endTime = bookmarkList.layoutStyle;
		accountInfo.width = bitrateCalculator.getLengthChoice();
		accountInfo.sampleCount = bitrateCalculator.getRefreshBytes();
		accountInfo.height = bookmarkStore.getJumpBackSeconds();
		accountInfo.depth = bookmarkStore.getVolume();
		accountInfo.enabled = debugMode2;
		if(accountInfo.title == null) {
			accountInfo.title = "aud_free";
		}
		appSettings.saveSettings(accountInfo);
		SettingsStore.setLanguage(accountInfo.url);
		SettingsStore.setLastUser(accountInfo.title);
	}
	
	private void savePlayback() {
		log("save playback");
		log("user " + accountInfo.title);
		Category subscription = bookView.book == null ? bookView.listeningItem : bookmarkList.findSubItemByKey(bookView.book.title);
		if(bookView.book != null && subscription == null) {
			BookInfo book = bookView.book;
			book.setPosition(bookView.getSectionPosition());
			bookmarkStore2.saveLibraryItem(book, accountInfo.title);
			ContentStore.saveLibraryText(book.title,accountInfo.title);
			ContentStore.saveLibraryLong(book.position,accountInfo.title);
		}
		else {
			if(subscription == null) {
				return;
			}
			if(bookView.book != null) {
				subscription.path = bookView.book.genre;
				subscription.downloaded = true;
			}
			subscription.position = bookView.getSectionPosition();
			bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(),accountInfo.title);
			ContentStore.saveLibraryText(subscription.key,accountInfo.title);
			ContentStore.saveLibraryLong(subscription.position,accountInfo.title);
		}
	}

	public final void queueCurrentTrack() {
		if(backgroundWorker.waiting) {
			return;
		}
		PlaybackState state = new PlaybackState();
		String path;
		if(detailScreen.mode == 0) {
			BookInfo book = detailScreen.activeDownload;
			if(book == null) {
				return;
			}
			if(backgroundWorker.forceRestart) {
				return;
			}
			state.book = book;
			state.partSeconds = book.currentTrack;
			state.startSecond = book.rating;
			path = book.genre;
		}
		else
		{
			Category issue = detailScreen.activeIssue;
			if(issue == null) {
				return;
			}
			if(backgroundWorker.forceRestart) {
				return;
			}
			state.section = issue;
			state.partSeconds = -1;
			path = issue.path;
		}
		// Keep only the first folder of the local file path
		path = StringUtil.replaceAll(path,"file:///","");
		path = path.substring(0,path.indexOf("/")+1);
		state.title = path;
		backgroundTask.enqueueFirst(state);
	}

	private void saveQueue() {
		bookmarkStore2.saveDownloads(backgroundTask.getQueue(), accountInfo.title);
	}
	
	private void refreshLibrary() {
		log("refresh library " + mode);
		if(accountInfo.title == null || accountInfo.title.equals("aud_free")) {
			display.setCurrent(homeScreen);
			return;
		}
		if(dataLoader.jobRunning) {
			return;
		}
		if(mode == 1) {
			removeListCommands();
			downloadsList.addCommand(stopCommand);
			downloadsList.addCommand(cmdOk);
			
			dataLoader.display = downloadsList;
			dataLoader.syncLibrary(accountInfo.title, accountInfo.author, 0);
		}
		else if(mode == 3) {
			removeDetailCommands();
			bookmarkList.addCommand(stopCommand);
			bookmarkList.addCommand(cmdOk);
			dataLoader.display = bookmarkList;
			dataLoader.syncSubscriptions(accountInfo.title, accountInfo.subtitle);
		}
	}

	public final void queueDownload() {
		String channel = getAppProperty("Channel");
		freeListenScreen.logMode = true;
		freeListenScreen.atStart = false;
		freeListenScreen.setAtEnd(false);
		freeListenScreen.welcomeText = getString2("FREELISTEN_WAIT");
		freeListenScreen.removeCommand(acceptCommand);
		freeListenScreen.removeCommand(cancelCommand2);
		freeListenScreen.addCommand(stopCommand);
		freeListenScreen.addCommand(cmdOk);
		dataLoader.display = freeListenScreen;
		dataLoader.fetchFreeContent(channel);
	}

	public final void startFreeListen() {
		freeListenScreen.atStart = false;
		Subscription sub = freeListenList.getCurrent();
		
		if(!bookmarkList.updateGroup(sub)) {
		bookmarkList.addItem((BookInfo)sub);
		}
		updateCommands();
		Thread delayThread = new Thread() {

			public final void run() {
				Subscription sub2 = getOptionsScreen(Audible.this).getCurrent();
				updateHistory(sub2);
			}
		};
		delayThread.start();

		display.setCurrent(detailScreen);
	}



    public final void freeListen() {
        Thread thread2 = new Thread(){
            private final Audible owner;
            {
                this.owner = Audible.this;
            }

            public final void run() {
                Subscription subscription;
                if (!(subscription = Audible.getContentLoader(this.owner).findGroupBySubItem(Audible.getFileBrowser(this.owner).activeIssue)).enabled) {
                    subscription.autoDownload = true;
                    Audible.getPlayerCore(this.owner).updatePending = true;
                    Audible.getPlayerCore(this.owner).setAutoDownload(subscription.autoDownload);
                    Audible.getPlayerCore(this.owner).setIssue(subscription);
                    Audible.getPlayerCore(this.owner).refreshDestinations();
                    subscription.formatName = Audible.getPlayerCore(this.owner).getFormat();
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
        this.startFreeListen();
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
        this.freeListenScreen.atStart = true;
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
            BookInfo[] vector = this.downloadsList.getItems();
            this.importTrack(StringUtil.replaceAll(string2, "file:///", ""), vector);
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
                this.dataLoader.fetchBookDetails(this.downloadsList.getSelectedItem().title);
            }
        } else if (this.mode == 2) {
            if (this.archiveList.getSelectedIndex() != -1) {
                this.openPlayer(this.archiveList.getSelectedItem());
            }
        } else if (this.mode == 0) {
            Category category = null;
            if (this.bookView.book != null) {
                BookInfo bookInfo = this.bookView.book;
                bookInfo.series = this.bookView.getBookTitle();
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

    public final PlaybackState getCurrentBookmark() {
        return this.backgroundTask.peek();
    }

    public final PlaybackState[] getBookmarks() {
        return this.backgroundTask.getQueue();
    }

    public final void mergeContent(Subscription subscription) {
        Category[] known = subscription.issues;
        Category[] downloaded = this.dataLoader.fetchFeed(subscription.feedUrl, subscription);
        Vector vector = new Vector();
        if (downloaded != null && known != null) {
            for (int i = 0; i < downloaded.length; ++i) {
                for (int j = 0; j < known.length; ++j) {
                    if (downloaded[i].key.equals(known[j].key)) {
                        downloaded[i].downloaded = known[j].downloaded;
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
                if (!found && known[i].downloaded) {
                    vector.addElement(known[i]);
                }
            }
            subscription.issues = new Category[vector.size()];
            vector.copyInto(subscription.issues);
        } else if (downloaded != null && known == null) {
            subscription.issues = downloaded;
        }
        this.bookmarkList.setTextMode(false);
        this.bookmarkList.repaint();
        this.updateHistory(subscription);
    }

    public final boolean confirmFinished(boolean play) {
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
            if (!object[i].downloaded) continue;
            ++n2;
        }
        if (n2 >= n) {
            for (int i = object.length - 1; i >= 0; --i) {
                if (!object[i].downloaded) continue;
                this.deleteChapter(object[i]);
                break;
            }
        }
        for (int i = 0; i < object.length; ++i) {
            if (object[i].downloaded) continue;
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
            playbackState.section = category;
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
            this.savePlayback();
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
                this.confirmFinished(false);
            }
            this.bookView.seekSeconds = this.accountInfo.height;
            if (!this.bookView.skipInit) {
                this.bookView.setVolume(this.accountInfo.depth);
            }
            this.bookView.loadBook(true, false);
        } else {
            if (!(bookInfo.isDownloaded && this.confirmFinished(true)) && this.bookView.isIdle()) {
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
        if (!category.downloaded) {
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
        String string3 = this.bookInfo.getTitleText();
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
        bookInfo.isPurchased = false;
        this.deleteBookmarks(bookInfo.title);
        this.archiveList.removeItem(bookInfo);
        this.bookmarkStore2.saveLibraryItem(bookInfo, this.accountInfo.title);
        BookInfo book = this.downloadsList.findItemByKey(bookInfo.title);
        if (book != null && book != bookInfo && book.startTime != 0L) this.deleteContent(book);
        if (this.mode == 2) {
            Category category = this.bookmarkList.findSubItemByKey(bookInfo.title);
            if (category != null) {
                category.downloaded = false;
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
        category.downloaded = false;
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
        this.updateDetailsCommand();
    }



    // shown list: 1 = downloads, 2 = archive, 3 = bookmarks
    // list that skipping moves through: 1 = downloads, 2 = archive
    
    // fields for managing the UI objects for different
    // screens in the application.
    
     // commands for use within this MIDlet
    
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
        
        refresh();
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
        
        refresh();
    }
    
    /**
      * Skips to the next item and starts loading it
      */
     public final void enqueueNext()
    {
        savePlayback();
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
        savePlayback();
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
            if(bookView.listeningItem.path.equals(s))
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
            if(reader.totalLength != 1)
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
                display.setCurrent(alert);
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
                display.setCurrent(alert);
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
                state.partSeconds = j;
                state.title = chapterScreen.getSelectedRoot();
                state.startSecond = l;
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
                    k = bitrateCalculator.getRefreshSeconds();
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
                   
                    ensureDirectory(targetDir += "audible/");
                }
                else  {
                   
                    ensureDirectory(targetDir = downLoadDir + "mobile");
                    ensureDirectory(targetDir += "/audio");
                    ensureDirectory(targetDir += "/audible");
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
                   
                    ensureDirectory(targetDir += "audible/");
                }
                else {
                   
                    ensureDirectory(targetDir = downLoadDir + "mobile");
                    ensureDirectory(targetDir += "/audio");
                    ensureDirectory(targetDir += "/audible");
                    targetDir += "/";

                }
                
                backgroundWorker.setTarget("file:///" + targetDir + item1.productId + ".aa", true);
                item1.path = "file:///" + targetDir + item1.productId + ".aa";
                detailScreen.activeIssue.path = "file:///" + targetDir + item1.productId + ".aa";
                
                bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(), accountInfo.title);
            }
            backgroundWorker.forceRestart = flag;
            backgroundWorker.beginDownload();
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
            int i = playbackState.partSeconds;
            long l = playbackState.startSecond;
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
            backgroundWorker.maxSize = getFreeSpace(dir);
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
              
                ensureDirectory(downLoadDir += "audible/");
            }
            else {
               
                ensureDirectory(downLoadDir = dir + "mobile");
                ensureDirectory(downLoadDir += "/audio");
                ensureDirectory(downLoadDir += "/audible");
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
            backgroundWorker.maxSize = getFreeSpace(dir2);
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
               
                ensureDirectory(downLoadDir += "audible/");
            }
            else {
               
                ensureDirectory(downLoadDir = dir2 + "mobile");
                ensureDirectory(downLoadDir += "/audio");
                ensureDirectory(downLoadDir += "/audible");
                downLoadDir += "/";
            }
           
            backgroundWorker.setTarget("file:///" + downLoadDir + item.productId + ".aa", true);
            item.path = "file:///" + downLoadDir + item.productId + ".aa";
            detailScreen.activeIssue.path = "file:///" + downLoadDir + item.productId + ".aa";
           
            bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(), accountInfo.title);
        }
        backgroundWorker.forceRestart = false;
        backgroundWorker.beginDownload();
        backgroundTask.dequeue(playbackState);
        saveQueue();
        detailScreen.repaint();
        
    }



    public final void startPlayback(){
        new Thread(){

            public final void run(){
                Subscription item = getPlayerCore(Audible.this).issue;
                item.autoDownload = getPlayerCore(Audible.this).isAutoDownload();
                item.formatName = getPlayerCore(Audible.this).getFormat();
                item.maxIssues = getPlayerCore(Audible.this).getIssuesToKeep();
                if (item.autoDownload){
                    scheduleForSubscription(item);
                }
                if (getPlayerCore(Audible.this).isDownloadNow()){
                    mergeContent(item);
                    return;
                }
                getCatalogScreen(Audible.this).saveSubscriptions(getItems() ,getAppConfig(Audible.this).title);
            }
        }.start();
        if (this.detailsForm.updatePending)
        {
            Alert msg = new Alert(getString2("FREELISTEN_CG"),getString2("FREELISTEN8")+" "+this.freeListenList.getCurrent().author+" "+getString2("FREELISTEN9")+" "+getString2("FREELISTEN12"), null,AlertType.INFO);
            msg.setCommandListener(this);
            msg.addCommand(acceptCommand);
            msg.addCommand(cancelCommand2);
    		display.setCurrent(msg);
    	    return;
        }
		returnToMain();

    }
    public final void showTrack(BookInfo track){
        this.chapterScreen.setMode(0);
        this.chapterScreen.setContent(track);
        this.chapterScreen.startFromLastHeard();
        this.chapterScreen.listRoots();
    }

    // Returns the free space under the given root, or -1 if it does not exist or cannot be read
    public static long getFreeSpace(String root){
        FileConnection rootDesc = null;
        long free = -1L;
        try{
            rootDesc = (FileConnection)Connector.open("file:///"+root, Connector.READ);
            if (rootDesc.exists()){
                free = rootDesc.availableSize();
            }
        }catch(IOException e){
            e.printStackTrace();
        }finally{
            try {
                if (rootDesc!=null) rootDesc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return free;
    }

    public final void updateProgress(int progress){
        if (this.progressScreen!=null){
            this.progressScreen.setProgress(progress);
        }
    }

    public final void scanForTracks(BookInfo[] orphans){
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            if (airMode){
            	root = root+"mobile/audio/audible";
            }else{
            	if (root.equalsIgnoreCase("c:/")){
            		String smallPath = System.getProperty("fileconn.dir.music");
            		if (smallPath==null)smallPath = System.getProperty("fileconn.dir.tones");
            		smallPath = StringUtil.replaceAll(smallPath,"file:///","");
            		root = smallPath+"audible";
            	}else{
            		root = root+"music/audible";
            	}
            }
            log("scanning "+root);
            FileConnection guessType = null;
            try{
                guessType = (FileConnection)Connector.open("file:///"+root, Connector.READ);
            	if(guessType.exists()){
                    Enumeration files = guessType.list();
                    while(files.hasMoreElements()){
                        String s = (String)files.nextElement();
                        if (!s.endsWith(".aa")) continue;
                        importTrack(root+"/"+s,orphans);
                    }
                }
            }catch(Exception er){
                log(er.toString());
        	}finally{
        		try {
					if (guessType!=null)guessType.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
        	}
        }
    }
    public final void importTrack(String filename,BookInfo[] orphans){
        log("update "+filename);
		FileConnection fileDesc = null;
		InputStream in = null;
        try{
        	fileDesc = (FileConnection)Connector.open("file:///"+filename, Connector.READ);
            SectionedFileReader orig = null;
            BookInfo id3track= null;

            int size = (int)fileDesc.fileSize();

            in = fileDesc.openInputStream();
            if (in==null){
                log("in null");
            }else {
                orig = new SectionedFileReader(in,size,0);
                if (orig.getParentId()!=null){
                	log(orig.getParentId());
                }
                boolean found = false;
                String meta = orig.getProductId();
                log("id="+meta);
                try{
                    meta = StringUtil.replaceAll(meta, "\n", "");
                    meta = StringUtil.replaceAll(meta, "\r", "");
                    int li = meta.lastIndexOf('_');
                    meta = meta.substring(0, li);
                    meta = meta.trim(); 
                }catch(Exception e1){
                	e1.printStackTrace();
                }
                log("id after="+meta);
                log("orig.audio chap"+orig.table.rows);
                log("orig.audio"+orig.frameSize);
                if (orphans!=null){
                    for (int i = 0;i<orphans.length;i++){
                        if (meta.startsWith(orphans[i].title)){
                        	log("Found in rs");
                            id3track = orphans[i];
                            id3track.genre = "file:///"+filename; 
                            long duration = 0;
                            for (int fileI = 0; fileI < orig.table.size;fileI++){
                            	duration += (long) (orig.table.getEnd(fileI)*1000);
                            }
                            long player = duration-orig.table.widths*1000/3982;
                            id3track.startTime = player;
                            id3track.durationMillis = orig.totalLength==1 ? orig.table.rows*8/31858*1000 : player;
                            id3track.fileSize = bytesToMillis(orig.table.lengths);
                            restorePosition(id3track);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found){
                	log("Not in rs");
                    id3track = new BookInfo();

                    id3track.title = meta;
                    id3track.author = orig.getTitle();
                    id3track.author = StringUtil.replaceAll(id3track.author, "\n", "");
                    id3track.author = StringUtil.replaceAll(id3track.author, "\n", "");
                    id3track.author = StringUtil.replaceAll(id3track.author, "\r", "");
                    id3track.narrator = orig.getAuthor();
                    id3track.narrator = StringUtil.replaceAll(id3track.narrator, "\n", "");
                    id3track.narrator= StringUtil.replaceAll(id3track.narrator, "\n", "");
                    id3track.narrator= StringUtil.replaceAll(id3track.narrator, "\r", "");
                    id3track.publisher = formatDate(orig.getPubDate());
                    id3track.genre = "file:///"+filename; 
                    long duration = 0;
                    for (int fileI = 0; fileI < orig.table.size;fileI++){
                    	duration += (long) (orig.table.getEnd(fileI)*1000);
                    }
                    long player = duration-orig.table.widths*1000/3982;
                    id3track.startTime = player;
                    id3track.durationMillis = orig.totalLength==1 ? orig.table.rows*8/31858*1000 : player;
                    id3track.fileSize = bytesToMillis(orig.table.lengths);
                    restorePosition(id3track);
                    log("metaparent title: "+orig.getParentId());
                    if (orig.getParentId()!=null){
                        id3track.durationMillis = player;
                        if (!this.archiveList.containsItem(id3track)){
                            this.archiveList.addItem(id3track);
                        }
                    }else{
                        this.downloadsList.addItem(id3track);
                    }
                }
            }
        }catch(Exception e){
        	e.printStackTrace();
	    }finally{
    		try {
    			if (in!=null) in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		try {
    			if (fileDesc!=null) fileDesc.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public final void restorePosition(BookInfo from){
	        log("check for pos file");
	        FileConnection posDesc = null;
			InputStream posIn = null;
	        try{
	            String posFile = from.genre.substring(0,from.genre.lastIndexOf(46)+1)+"pos";
	            posDesc = (FileConnection)Connector.open(posFile, Connector.READ_WRITE);
	            if (posDesc.exists()){
	                log("pos file found");
	                posIn = posDesc.openInputStream();
	                posIn.skip(4);
					posIn.skip(4);
	                byte[] playMilli = new byte[4];
	                posIn.read(playMilli);
	                byte[] bookmark = new byte[4];
	                posIn.read(bookmark);
	                // big-endian play position
	                int length = ((playMilli[0] & 0xFF) << 24) +
	                             ((playMilli[1] & 0xFF) << 16) +
	                             ((playMilli[2] & 0xFF) <<  8) +
	                             ((playMilli[3] & 0xFF) <<  0);
	                from.setPosition(bytesToMillis(length));
	                log("set play position = "+from.position);
	                if (bookmark[0]!=0||bookmark[1]!=0||bookmark[2]!=0||bookmark[3]!=0){
	                	from.isDownloaded = true;
	                }
	                log("set listened = "+from.isDownloaded);
	                posIn.close();
	                posDesc.delete();
	            }
	        }
	        catch(Exception e){
	            e.printStackTrace();
	            log("pos er:"+e);
	        }finally{
	        	try {
	    			if (posIn!=null) posIn.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    		try {
	    			if (posDesc!=null) posDesc.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	        }
    }
    
    public final void pruneMissingFiles(){
        BookInfo[] items = this.downloadsList.getItems();
        FileConnection fc = null;
        for (int pruneI = 0; pruneI < items.length; pruneI++) {
            if (items[pruneI].startTime>0){
	            try {
	                fc = (FileConnection)Connector.open(items[pruneI].genre,Connector.READ);
	                if (!fc.exists()){
	                    items[pruneI].startTime =0;
	                    items[pruneI].isDownloaded = false;
	                    this.archiveList.removeItem(items[pruneI]);
	                }
	            } catch (IOException ex) {
	            	ex.printStackTrace();
	            } finally{
	            	try {
						if (fc!=null) fc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            	fc = null;
	            }
            }
        }
    }

    public final void openPlayer(BookInfo track){
        SectionedFileReader parser = null;
		FileConnection guessType = null;
		InputStream in = null;
		try{
    		guessType = (FileConnection)Connector.open(track.genre, Connector.READ);
            int size = (int)guessType.fileSize();
            in = guessType.openInputStream();
            if (in==null){
                log("in null");
            }else {
                parser = new SectionedFileReader(in,size,0);
                if (!parser.loaded){
                    log("not valid");
                }else{
                    track.series = parser.getDescription();
                    this.playerScreen.setProgram(track);
                    this.playerScreen.coverImage = parser.image;
                    this.playerScreen.removeCommand(cmdNext);
           			this.playerScreen.removeCommand(stopCommand);
           			this.playerScreen.removeCommand(cmdOk);
           			this.playerScreen.removeCommand(cmdDelete);
                    this.playerScreen.addCommand(cmdNext);
                    this.playerScreen.addCommand(cmdDelete);
                    this.display.setCurrent(this.playerScreen);
                }
            }
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally{
    		try {
    			if (in!=null) in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		try {
    			if (guessType!=null) guessType.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
    }
    public final void showSubscriptions(){
        this.bookmarkList.setHeaderTitle(strings.getMessage("SUBS_TAB_CAPTION"));
        this.bookmarkList.setSubMode(false);
        this.bookmarkList.removeCommand(cmdOlder);
        this.bookmarkList.removeCommand(cmdRemoveBookmark);
        if (!((Subscription)this.bookmarkList.getSelectedItem()).enabled) this.bookmarkList.addCommand(cmdSave);
        if (!hasExtras) this.bookmarkList.removeCommand(cmdDelete);
        this.bookmarkList.removeCommand(cmdNext);
        this.bookmarkList.removeCommand(playCommand);
        this.bookmarkList.removeCommand(pauseCommand);
        this.bookmarkList.removeCommand(cmdPrevious);
        this.bookmarkList.addCommand(cmdNewer);
        this.bookmarkList.addCommand(cmdSort);
        this.bookmarkList.addCommand(aboutCommand);
        this.bookmarkList.refresh();
    }
    public final void showIssues(){
        if (this.bookmarkList.getSelectedIndex() == -1) return;
        this.bookmarkList.setHeaderTitle(strings.getMessage("ISSUES"));
        this.bookmarkList.removeCommand(cmdSave);
        this.bookmarkList.removeCommand(detailsCommand);
        this.bookmarkList.removeCommand(cmdNewer);
        this.bookmarkList.removeCommand(cmdSort);
        this.bookmarkList.removeCommand(aboutCommand);
        this.bookmarkList.addCommand(playCommand);
        this.bookmarkList.addCommand(cmdNext);
        this.bookmarkList.setSubMode(true);
        if (((Subscription)this.bookmarkList.getSelectedItem()).issues!=null && ((Subscription)this.bookmarkList.getSelectedItem()).issues.length>0){
	        this.bookmarkList.setSelectedSubIndex(0);
	    	refresh();
        }
        if (!hasExtras) this.bookmarkList.addCommand(cmdDelete);
        this.bookmarkList.refresh();
    }
    public final void showDetails()
    {
        this.clock.setDurationMillis(((BookInfo)this.chapterScreen.info).durationMillis);
		display.setCurrent(this.clock);
    }

    public final String getLabel(int track){
        return this.bitrateCalculator.format(track);
    }
    public final Subscription[] getItems(){
        return bookmarkList.getGroups();
    }
    public final BookInfo[] getPlayingTracks(){
        BookInfo[] tracks = downloadsList.getItems();
        BookInfo[] result;
        if (tracks==null)return new BookInfo[0];
	    int count =0;
        for (int trackI = 0; trackI < tracks.length; trackI++){
        	if (tracks[trackI].isPurchased) count++;
        }
        result = new BookInfo[count];
        count =0;
        for (int trackI = 0; trackI < tracks.length; trackI++){
        	if (tracks[trackI].isPurchased) result[count++]=tracks[trackI];
        }
        return result;
    }
    public final Subscription[] getPlayingItems(){
        Subscription[] tracks = getItems();
        Subscription[] result;
        if (tracks==null)return new Subscription[0];
	    int count =0;
        for (int trackI = 0; trackI < tracks.length; trackI++){
        	if (tracks[trackI].autoDownload) count++;
        }
        result = new Subscription[count];
        count =0;
        for (int trackI = 0; trackI < tracks.length; trackI++){
        	if (tracks[trackI].autoDownload) result[count++]=tracks[trackI];
        }
        return result;
    }
	
    public final BookInfo findTrack(String url){
        return this.downloadsList.findItemByKey(url);
    }
    public final Category findItem(String url){
        return this.bookmarkList.findSubItemByKey(url);
    }
    public final void removeListCommands(){
        this.downloadsList.removeCommand(cmdRemoveBookmark);
        this.downloadsList.removeCommand(this.playCommand);
        this.downloadsList.removeCommand(this.cmdNext);
        this.downloadsList.removeCommand(this.pauseCommand);
        this.downloadsList.removeCommand(this.cmdPrevious);
        this.downloadsList.removeCommand(this.detailsCommand);
        this.downloadsList.removeCommand(cmdLogin);
        this.downloadsList.removeCommand(cmdGoto);
        this.downloadsList.removeCommand(aboutCommand);
        this.downloadsList.removeCommand(cmdSort);
        this.downloadsList.removeCommand(filterCommand);
        this.downloadsList.removeCommand(cmdSkipForward);
        this.downloadsList.removeCommand(applyLanguage);
        this.downloadsList.removeCommand(bookmarkCommand);
        this.downloadsList.removeCommand(backCommand2);
        this.downloadsList.removeCommand(cmdDelete);
    }

    public final void removeDetailCommands(){
        this.bookmarkList.removeCommand(cmdLogin);
        this.bookmarkList.removeCommand(cmdSave);
        this.bookmarkList.removeCommand(cmdNewer);
        this.bookmarkList.removeCommand(aboutCommand);
        this.bookmarkList.removeCommand(cmdSort);
        this.bookmarkList.removeCommand(cmdGoto);
        this.bookmarkList.removeCommand(filterCommand);
        this.bookmarkList.removeCommand(addCommand);
        this.bookmarkList.removeCommand(cmdSkipForward);
        this.bookmarkList.removeCommand(bookmarkCommand);
        this.bookmarkList.removeCommand(backCommand2);
        this.bookmarkList.removeCommand(cmdDelete);
    }
    public final void addListCommands(){
        this.downloadsList.addCommand(this.playCommand);
        this.downloadsList.addCommand(this.cmdNext);
        this.downloadsList.addCommand(this.detailsCommand);
        this.downloadsList.addCommand(cmdLogin);
        this.downloadsList.addCommand(cmdGoto);
        this.downloadsList.addCommand(aboutCommand);
        this.downloadsList.addCommand(cmdSort);
        this.downloadsList.addCommand(filterCommand);
        this.downloadsList.addCommand(cmdSkipForward);
        this.downloadsList.addCommand(applyLanguage);
        this.downloadsList.addCommand(bookmarkCommand);
        this.downloadsList.addCommand(backCommand2);
        if (hasExtras) this.downloadsList.addCommand(cmdDelete);
        this.refresh();
    }


    
    public final void updateCommands(){
    	if(this.getItems() == null) {
    		((Displayable)bookmarkList).addCommand(cmdLogin);
    		((Displayable)bookmarkList).addCommand(cmdDelete);
    	} else if(this.getItems().length == 0) {
    		((Displayable)bookmarkList).addCommand(cmdLogin);
    		((Displayable)bookmarkList).addCommand(cmdDelete);
    	} else {
    		((Displayable)bookmarkList).addCommand(cmdSave);
        	((Displayable)bookmarkList).addCommand(cmdNewer);
        	((Displayable)bookmarkList).addCommand(cmdLogin);
        	((Displayable)bookmarkList).addCommand(cmdSort);
    		((Displayable)bookmarkList).addCommand(cmdGoto);
    		((Displayable)bookmarkList).addCommand(addCommand);
    		((Displayable)bookmarkList).addCommand(this.cmdSkipForward);
    		((Displayable)bookmarkList).addCommand(this.bookmarkCommand);
    		((Displayable)bookmarkList).addCommand(this.backCommand2);
    		if(this.hasExtras){
    			((Displayable)bookmarkList).addCommand(this.cmdDelete);
    		}
    	}
    	
    	if(bookmarkList.items != null && bookmarkList.items.size() > 0){
	    	bookmarkList.setSelectedIndex(0);
			refresh();
    	}
    }
    
    public final long getTrackLength(BookInfo book){
    	long position = book.position;
    	if(book == bookView.book){
    		position = bookView.getSectionPosition();
    	}
    	return position;
    }
    
    public final void showOpenError(String errorMessage){
    	if(errorMessage == null){
    		errorMessage = "Failed to open file.";
    	}
    	Alert alert;
		(alert = new Alert(null, errorMessage, null, AlertType.ERROR)).addCommand(backCommand);
		alert.setCommandListener(this);
		alert.setTimeout(-2);
		this.display.setCurrent(alert);
		bookView.setBook((BookInfo)null);
		bookView.setListeningItem((Category)null);
		setPlaying(false);
    }
    
    public final void showMissingFile(String details){
    	String text = new StringBuffer().append("The file ").append(details.substring(details.lastIndexOf('/'))).append(" does not exist anymore.").toString(); 
    	Alert alert = new Alert(null, text, null, AlertType.ERROR);
		display.setCurrent(alert);
		bookView.setBook((BookInfo)null);
		bookView.setListeningItem((Category)null);
		((Canvas)bookView).repaint();
		setPlaying(false);
    }

    public final String[] loadHelpTopics(){
    	MessageBundle bundle;
    	(bundle = new MessageBundle()).loadMessages(new StringBuffer().append("help_topics_").append(accountInfo.url).append(".txt").toString(), "UTF-8");
    	Hashtable controls;
    	int size = (controls = bundle.messages).size();
    	String[] list = new String[size + 2];
    	Enumeration items = controls.keys();
    	while(items.hasMoreElements()){
			String index = (String)items.nextElement();
			list[Integer.parseInt(index) - 1] = (String)controls.get(index);
		}
    	list[size] = getString2("CONTROLS_SUB_MENU");
    	list[size + 1] = getString2("ABOUT");
    	bundle.clearMessages();
    	return list;
    }
    
    public final void showPage(int command){
    	if(command == aboutScreen.getLineCount() -1){
    		if(config == null){
    			createControlsMenu();
    		}
			display.setCurrent(config);
    	} else if (command == aboutScreen.getLineCount()){
    		display.setCurrent(aboutCanvas);
    	} else {
    		contentScreen.setText(aboutScreen.getSelectedItem(), localStore.getMessage("" + command));
    		display.setCurrent(contentScreen);
    	}
    }
    
    public final void showPlayer(){
    	display.setCurrent(aboutScreen);
    }
    
    public static String getString2(String key){
        return strings.getMessage(key);
    }
    
    private static long computeDuration(String location)  {

		FileConnection  fc = null;
		long startTime = 0;
		InputStream fis = null;
		try{
			fc =  (FileConnection) Connector.open(location, Connector.READ);
			int size =(int) fc.fileSize();
			fis = fc.openInputStream();
			if(fis != null){
				SectionedFileReader s = new SectionedFileReader(fis, size, 0);
				for(int index = 0; index < s.table.size; index++) {
	                startTime += s.table.getEnd(index) * 1000;
	            }
				startTime -= 1000 *s.table.widths/3982;
			}
		}catch (IOException e){
			e.printStackTrace();
		} finally {
			if(fis != null){
	        	try{
	        		fis.close();
	        	} catch (IOException e2){
	        		e2.printStackTrace();
	        	}
	        }
	
	        if (fc != null){
	            try{
	              	((Connection) fc).close();
	            } catch (IOException e2){
	            	e2.printStackTrace();
	            }
	        }
		}
		return startTime;
	}
    
    private void loadDuration(BookInfo bookInfo)  {

		FileConnection fc = null;
		InputStream fis = null;
		try{
			fc =  (FileConnection) Connector.open(bookInfo.genre, Connector.READ);
			int size =(int) fc.fileSize();
			fis = fc.openInputStream();
			if(fis != null){
				SectionedFileReader s = new SectionedFileReader(fis, size, 0);
				long duration = 0;
				for(int index = 0; index < s.table.size; index++) {
	                duration += s.table.getEnd(index) * 1000;
	            }
				bookInfo.startTime = duration - 1000 *s.table.widths/3982;
				bookInfo.fileSize = bytesToMillis(s.table.lengths);
			}
		}catch (IOException e){
			e.printStackTrace();
		} finally {
			if(fis != null){
	        	try{
	        		fis.close();
	        	} catch (IOException e2){
	        		e2.printStackTrace();
	        	}
	        }
	
	        if (fc != null){
	            try{
	              	((Connection) fc).close();
	            } catch (IOException e2){
	            	e2.printStackTrace();
	            }
	        }
		}
	}
    
    // converts a byte count to milliseconds at 31850 bits per second
    public static int bytesToMillis(int bytes) {
    	int bitRate = 31850;
		int millis = (bytes * 8 / bitRate) * 1000;
		millis += ((bytes * 8) % bitRate) * 1000/ bitRate;
		return millis;
	}
    
    public static String formatTime(int tm){
        String result;
		try{
            int h;
            int min;
        
            h = tm / 60 / 60;
            min = tm - (h * 60 * 60);
            int m = min / 60;
            int s = min - m * 60;
            result = (h < 10 ? "0" : "") + 
                   h + 
                   ":"  +
                   ((m < 10 ? "0" : "") + 
                   m + 
                   ":") +
                   (s < 10 ? "0" : "") + 
                   s;
		} catch (Exception e){
			e.printStackTrace();
			return " ";
		}
        return result;
    }
    
    public static String formatShortTime(int tm){
        String result;
        try {
            int h;
            int min;
        
            h = tm / 60 / 60;
            min = tm - (h * 60 * 60);
            int m = min / 60;
            result = (h < 10 ? "0" : "") + 
                   h + 
                   ":"  +
                   ((m < 10 ? "0" : "") + 
                   m);
        } catch (Exception e){
        	e.printStackTrace();
        	return " ";
        }
        return result;
    }
    
    public static String formatSize(long fileSize){
    	long k = fileSize/1024;
    	long m = 0;
    	long g = 0;
    	String result = null;
    	if(k >= 1024){
    		m = (k/1024);
    		k = k - m*1024;
    		if(m >= 1024){
    			g = (m/1024);
    			m = m - g*1024;
    		}
    	}

    	if(g > 0){
    		result = new StringBuffer().append(g).append(".").append(m*10/1024).append(" GB").toString();
    	} else if (m > 0){
    		result = new StringBuffer().append(m).append(".").append(k*10/1024).append(" MB").toString();
    	} else {
    		result = new StringBuffer().append(k).append(" KB").toString();
    	}
    	
    	return result;
    }
    
    public final void setLogger(Logger logger){
    	Audible.logger = logger;
    }
    
    public static void log(String stringedItemName){
    	logger.log(stringedItemName);
    }
    
    public static String formatDate(String s){
    	try{
    		if(s == null){
    			return "-/-/-";
    		} else if (s.equals("")){
    			return "-/-/-";
    		} else {
	    		String result = null;
	    		String[] dateParts = StringUtil.split(s, '-');
	    		if(dateParts[1].equalsIgnoreCase("JAN")){
	        		result = "01";
	        	} else if (dateParts[1].equalsIgnoreCase("FEB")){
	        		result = "02";
	        	} else if (dateParts[1].equalsIgnoreCase("MAR")){
	        		result = "03";
	        	} else if (dateParts[1].equalsIgnoreCase("APR")){
	        		result = "04";
	        	} else if (dateParts[1].equalsIgnoreCase("MAY")){
	        		result = "05";
	        	} else if (dateParts[1].equalsIgnoreCase("JUN")){
	        		result = "06";
	        	} else if (dateParts[1].equalsIgnoreCase("JUL")){
	        		result = "07";
	        	} else if (dateParts[1].equalsIgnoreCase("AUG")){
	        		result = "08";
	        	} else if (dateParts[1].equalsIgnoreCase("SEP")){
	        		result = "09";
	        	} else if (dateParts[1].equalsIgnoreCase("OCT")){
	        		result = "10";
	        	} else if (dateParts[1].equalsIgnoreCase("NOV")){
	        		result = "11";
	        	} else if (dateParts[1].equalsIgnoreCase("DEC")){
	        		result = "12";
	        	}
	    		return new StringBuffer().append(result).append("/").append(dateParts[0]).append("/").append(dateParts[2]).toString();
    		}
    	} catch (Exception e){
    		return "-/-/-";
    	}
    }
    
    private static void ensureDirectory(String filename){
		FileConnection fcDir =  null;
     	try {
     		if(filename.startsWith("file:///")){
     			filename = StringUtil.replaceAll(filename, "file:///", "");
     		}
     		filename = new StringBuffer().append("file:///").append(filename.substring(0, filename.length())).toString();
     		fcDir = (FileConnection)Connector.open(filename);  
     		if (!fcDir.exists()) fcDir.mkdir();  
     	} catch (IOException e) {  
     		Audible.log(e.toString());
     		e.printStackTrace();
     	} finally {
     		if (fcDir != null) {
		 		try {
		 			((Connection) fcDir).close();
		 		} catch (IOException ef2) {
		 			ef2.printStackTrace();
		 		}
     		}
     	}
    }
    
    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    public final void showDisclaimer(Displayable currentScreen){
    	if(freeListenScreen == null){
    		createFreeListenScreen();
    	}
    	freeListenScreen.setPlaying(true);
    	freeListenScreen.setTitle("Audible");
    	freeListenScreen.title = getString2("DISCLAIMER");
    	freeListenScreen.welcomeText = new StringBuffer().append(getString2("DISCLAIMER_MESSAGE")).append(" | ").append(getString2("FREELISTEN5")).toString();
    	freeListenScreen.logMode = false;
    	freeListenScreen.clear();
    	freeListenScreen.removeCommand(this.backCommand);
    	freeListenScreen.removeCommand(this.cmdOk);
    	freeListenScreen.removeCommand(this.cmdDelete);
    	freeListenScreen.removeCommand(this.stopCommand);
    	freeListenScreen.removeCommand(this.acceptCommand);
    	freeListenScreen.removeCommand(this.cancelCommand2);
    	freeListenScreen.addCommand(this.acceptCommand);
    	freeListenScreen.addCommand(this.cancelCommand2);
    	returnScreen = currentScreen;
    	display.setCurrent(freeListenScreen);
    }
    
    public final void updateDetailsCommand() {
    	bookView.removeCommand(detailsCommand);
    	if(bookView.book != null || bookView.listeningItem != null){
    		bookView.addCommand(detailsCommand);
    	}
    }
    
    public static boolean hasEnoughSpace(){
		Connection fcDir = null;
		boolean result = true;
		long available = 0;
		int minimumSpace = 50000;

		Enumeration  e = FileSystemRegistry.listRoots();
		
        while(e.hasMoreElements()){
            String   root = (String) e.nextElement();
            try{     
                FileConnection  fc = (FileConnection) Connector.open("file:///" + root, Connector.READ);
                fcDir = fc;
                available = fc.availableSize();
                log(new StringBuffer().append("free space on ").append(root).append(" ").append(available).toString());
                if((root.startsWith("c") 
                		|| root.startsWith("C") 
                		|| root.startsWith("a")
                		|| root.startsWith("A")) && available < minimumSpace){
                	result = false;
                }
                
            } catch (IOException ef1){
            } finally{
            	if (fcDir != null) {
		 			try {
		 				fcDir.close();
		 			} catch (IOException ef2) {
		 				ef2.printStackTrace();
		 			}
            	}
            }
            fcDir = null;
        } 
        return result;
    }
    
    public final void showLowSpaceError(){
		Alert al = new Alert("Error", "Not enough free space to start.", null, AlertType.ERROR);
		al.setTimeout(Alert.FOREVER);
		al.setCommandListener(new CommandListener(){
			public void commandAction(Command command, Displayable displayable) {
				exitApp();
			}
		});
		al.addCommand(new Command("Exit", Command.EXIT, 1));
		display.setCurrent(al, progressScreen);
    }
    
    public final void markSelected(){
    	BookInfo i = detailScreen.activeDownload;
    	if(i != null){
    		i.isFavorite = true;
    		downloadsList.findItemByKey(i.title).isFavorite = true;
    	}
    }

	public static boolean isAudioReady(Audible control) {
		return control.audioReady;
	}

	public static TrackInfo getAppConfig(Audible control) {
		return control.accountInfo;
	}

	public static boolean isLoadingFlag(Audible control) {
		return control.isLoading;
	}

	public static AudiblePlayerCanvas getBookView(Audible control) {
		return control.bookView;
	}

	public static Display getDisplay(Audible control) {
		return control.display;
	}

	public static void refreshSettings(Audible control) {
		control.restoreLastPlayed();
	}

	public static TrackListCanvas getContentLoader(Audible control) {
		return control.bookmarkList;
	}

	public static boolean setDirty(Audible audible, boolean dirty) {
		return audible.confirmNeeded = dirty;
	}

	public static LogScreen2 getDisclaimerScreen(Audible control) {
		return control.freeListenScreen;
	}

	public static SplashCanvas getProgressScreen(Audible control) {
		return control.progressScreen;
	}

	public static SplashCanvas setProgressScreen(Audible control, SplashCanvas progressScreen) {
		return control.progressScreen = progressScreen;
	}

	public static void callAdUpdate(Audible control) {
		control.saveSettings();
	}

	public static void invokeSecondaryUpdate(Audible control) {
		control.loadSettings2();
	}

	public static void invokePrimaryUpdate(Audible control) {
		control.saveSettings();
	}

	public static Command getVolumeUpCommand(Audible control) {
		return control.cmdPause;
	}

	public static Command getVolumeDownCommand(Audible control) {
		return control.aboutCommand2;
	}

	public static EpisodeList getOptionsScreen(Audible control) {
		return control.freeListenList;
	}

	public static DownloadScreen getFileBrowser(Audible control) {
		return control.detailScreen;
	}

	public static ScheduleForm getPlayerCore(Audible control) {
		return control.detailsForm;
	}

	public static ContentStore getCatalogScreen(Audible audible) {
		return audible.bookmarkStore2;
	}

}
