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

public class Audible extends MIDlet implements CommandListener, DisplayListener, ProgressListener
{
	public static int resolution = 240;// 176 or 240, from the "res" property
	
	public static boolean motorolaModel = false;
	private Display display;

	private AudiblePlayerCanvas bookView;
	private ControlsMenu controlsScreen;

	private TrackListCanvas booksList;
	private TrackListCanvas subscriptionList;
	private TrackListCanvas deviceList;
	private TrackList bookmarkListView;

	//*** Screens
	private int mode = 0;
	private int listMode = 1;
	private LoginForm loginForm;
	private SettingsForm listPreferences;
	private SettingsForm2 playerPreferences;
	private ScheduleForm scheduleForm;
	private ProgramDetailsCanvas titleDetails;
	private DownloadForm downloadForm;
	private AudibleAirScreen startTimeForm;
	private BitrateCalculator bitrateCalculator;
	private SplashCanvas progressScreen;
	private LogScreen2 welcomeScreen;
	private ChoiceDialog choiceDialog;
	private TimeEntryForm bookmarkForm;

	private LogScreen loginLog;
	private DownloadScreen downloadScreen;
	private ReaderCanvas helpReader;
	private SelectionForm helpMenu;
	private EpisodeList freeListenList;
	private TextCanvas2 aboutCanvas;

	//*** Commands
	private Command cmdExit;
	private Command cmdExitBack;
	private Command playCommand;
	private Command cmdPlayOk;
	public Command cmdBack;
	private Command cmdBackItem;
	private Command cmdSignIn;
	public Command cmdConfirm;
	private Command cmdCancelBack;
	private Command cmdCancel;
	private Command cmdPreferences;
	private Command cmdSchedule;
	private Command cmdDownload;
	private Command cmdDownloadOk;
	private Command detailsCommand;
	private Command cmdIssues;
	private Command cmdSubscriptions;
	private Command cmdYes;
	private Command cmdNo;
	private Command cmdLibrary;
	private Command cmdPlayerPlay;
	private Command cmdPlayerPause;
	private Command resumeCommand;
	private Command cmdHelp;
	private Command cmdRefreshList;
	private Command cmdBlank;
	private Command cmdBlankLibrary;
	private Command cmdFreeListenPlayer;
	private Command cmdFreeListenLists;
	private Command cmdSort;
	private Command cmdFilter;
	private Command cmdGoto;
	private Command cmdSettings;
	private Command cmdNavigation;
	private Command cmdBookmarks;
	private Command cmdEditBookmark;
	private Command cmdDeleteItem;
	private Command cmdAddBookmark;
	
	private ContentStore contentStore;
	private LibraryDownloader dataLoader;
	private Downloader fileDownloader;

	//*** Models
	private SettingsStore appSettings = new SettingsStore();
	
	private ActivationManager account;
	
	private static MessageBundle strings;
	private MessageBundle helpItems;

	private TrackInfo userSettings;
	private DownloadScheduler downloadScheduler;
	
	private boolean initDone = false;
	private boolean languageStored = false;
	public static int lineSpacing = 0;
	public static boolean fileLogging = false;
	public static boolean chineseUi = false;
	private static Logger logger = NoOpListener.getInstance();
	private TextCanvas languageChoices = new TextCanvas("Audible");
	private boolean downloadPending = false;
	public boolean hasExtras = false;
	public boolean playingNow = false;
	private boolean confirmNeeded = false;
	private Displayable returnScreen;
	private boolean resumeNeeded = false;
	public static boolean onVacation = false;
	private String language = "EU";

	public Audible()
	{
		String propertyValue = getAppProperty("lan");
		if(propertyValue == null)
			propertyValue = "EU";
		language = propertyValue;

		propertyValue = getAppProperty("model");
		motorolaModel = propertyValue != null && propertyValue.equalsIgnoreCase("motorola");

		propertyValue = getAppProperty("res");
		resolution = propertyValue != null && propertyValue.equalsIgnoreCase("176") ? 176 : 240;

		display = Display.getDisplay(this);
		lineSpacing = motorolaModel ? 0 : 2;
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
		if(!initDone)
		{
			if(progressScreen == null)
				progressScreen = new SplashCanvas(this);
			userSettings = appSettings.loadSettings();
			selectLanguage();
			boolean enoughSpace = hasEnoughSpace();
			updateProgress(5);
			if(!enoughSpace)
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
						callRestoreLastPlayed(audible);
						getDisplay(audible).setCurrent(getBookView(audible));
						getBookView(audible).requestRepaint();
						getBookView(audible).fitCover();
						audible.updateDetailsCommand();
					}
				};
				public final void run(){
					// waits until init() has finished on its own thread
					while(!isInitDone(audible) )
						try{Thread.sleep(200L);}
						catch(InterruptedException e){}
					log("init done");
					if(getUserSettings(audible).title == null && !isLanguageStored(audible) )
					{
						if(getSubscriptionList(audible).items != null)
						{
							if(getSubscriptionList(audible).items.size() != 0)
								getDisplay(audible).callSerially(showPlayer);
							else{
								setConfirmNeeded(audible, true);
								String welcomeValue = audible.getAppProperty("welcome");
								if(welcomeValue != null)
									if(welcomeValue.equalsIgnoreCase("true") ||
											welcomeValue.equalsIgnoreCase("y") ||
											welcomeValue.equalsIgnoreCase("yes") ){
										audible.createWelcomeScreen();
										getDisplay(audible).setCurrent(getWelcomeScreen(audible));
									}
								else audible.showFreeListen();
								else audible.showFreeListen();
							}
						}
						else{
							setConfirmNeeded(audible, true);
							String welcomeValue = audible.getAppProperty("welcome");
							if(welcomeValue != null)
								if(welcomeValue.equalsIgnoreCase("true") ||
										welcomeValue.equalsIgnoreCase("y") ||
										welcomeValue.equalsIgnoreCase("yes") ){
									audible.createWelcomeScreen();
									getDisplay(audible).setCurrent(getWelcomeScreen(audible));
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
	        
			Vector allBooks = booksList.items;
			int bookCount = allBooks.size();
			BookInfo libraryBook = null;
			for(int i = 0; i < bookCount; i++)
				if((libraryBook = (BookInfo)allBooks.elementAt(i)).isPurchased && (
						libraryBook.isDownloaded || libraryBook.position >= libraryBook.endTime) )
					scheduleDailyAlarm(libraryBook);
			if(fileLogging)
				FileLogger.getInstance().closeLog();
		} catch(Exception e) {
			return;
		}
	}

	public final void selectLanguage()
	{
		String storedLanguage;
		if((storedLanguage = SettingsStore.getLanguage()) != null)
		{	// a language is already stored: skip the chooser
			languageStored = true;
			languageChoices = null;
			userSettings.language = storedLanguage;
			display.setCurrent(progressScreen);
			updateProgress(10);
			startInit();
			return;
		}
		languageChoices.addCommand(new Command("Ok", Command.OK, 0));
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
		String langCode = null;
		Audible audible = this;
		TrackInfo trackInfo = audible.userSettings;
		switch(languageChoices.selectedLine)
		{
		default:
			trackInfo = this.userSettings;
			langCode = "en";
			break;
		case 0:
			trackInfo = this.userSettings;
			langCode = "en";
			break;
		case 1:
			if(language.equalsIgnoreCase("ZH") || language.equalsIgnoreCase("HK") )
			{
				trackInfo = this.userSettings;
				langCode = "zh";
			}
			else if(language.equalsIgnoreCase("ZS") || language.equalsIgnoreCase("CH") )
			{
				trackInfo = this.userSettings;
				langCode = "zs";
			}
			else if(language.equalsIgnoreCase("ZT") || language.equalsIgnoreCase("TW") )
			{
				trackInfo = this.userSettings;
				langCode = "zt";
			}
			else{
				trackInfo = this.userSettings;
				langCode = "fr";
			}
			break;
		case 2:
			trackInfo = this.userSettings;
			langCode = "de";
			break;
		case 3:
			trackInfo = this.userSettings;
			langCode = "it";
			break;
		case 4:
			trackInfo = this.userSettings;
			langCode = "es";
			break;
		}
		trackInfo.language = langCode;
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
				if(getSubscriptionList(audible).subMode)
					audible.showIssues();
				invokeFinalUpdate(audible);
				getProgressScreen(audible).releaseImage();
				setProgressScreen(audible, null);
				audible.returnToMain();
				System.gc();
			}
		}.start();
	}

	public final void removeCommands()
	{
		((Displayable) bookView).removeCommand(cmdLibrary);
		((Displayable) bookView).removeCommand(cmdPlayerPlay);
		((Displayable) bookView).removeCommand(cmdBookmarks);
		((Displayable) bookView).removeCommand(detailsCommand);
		((Displayable) bookView).removeCommand(resumeCommand);
		((Displayable) bookView).removeCommand(cmdSignIn);
		((Displayable) bookView).removeCommand(cmdPreferences);
		((Displayable) bookView).removeCommand(cmdFreeListenPlayer);
		((Displayable) bookView).removeCommand(cmdHelp);
		((Displayable) bookView).removeCommand(cmdExit);
		((Displayable) bookView).removeCommand(cmdExitBack);
		((Displayable) bookView).removeCommand(cmdPlayerPause);
		((Displayable) bookView).removeCommand(cmdNavigation);
		if(controlsScreen != null)
			((Displayable) controlsScreen).removeCommand(cmdConfirm);
		((Displayable) booksList).removeCommand(playCommand);
		((Displayable) booksList).removeCommand(cmdDownload);
		((Displayable) booksList).removeCommand(detailsCommand);
		((Displayable) booksList).removeCommand(cmdRefreshList);
		((Displayable) booksList).removeCommand(cmdGoto);
		((Displayable) booksList).removeCommand(cmdFilter);
		((Displayable) booksList).removeCommand(cmdSort);
		((Displayable) booksList).removeCommand(cmdSettings);
		((Displayable) booksList).removeCommand(cmdFreeListenLists);
		((Displayable) booksList).removeCommand(cmdSignIn);
		((Displayable) booksList).removeCommand(cmdDeleteItem);
		((Displayable) booksList).removeCommand(cmdDownloadOk);
		((Displayable) booksList).removeCommand(cmdPlayOk);
		((Displayable) booksList).removeCommand(cmdHelp);
		((Displayable) booksList).removeCommand(cmdExit);
		((Displayable) booksList).removeCommand(cmdBack);
		((Displayable) deviceList).removeCommand(playCommand);
		((Displayable) deviceList).removeCommand(detailsCommand);
		((Displayable) deviceList).removeCommand(cmdGoto);
		((Displayable) deviceList).removeCommand(cmdSort);
		((Displayable) deviceList).removeCommand(cmdSettings);
		((Displayable) deviceList).removeCommand(cmdFreeListenLists);
		((Displayable) deviceList).removeCommand(cmdDeleteItem);
		((Displayable) deviceList).removeCommand(cmdHelp);
		((Displayable) deviceList).removeCommand(cmdExit);
		((Displayable) deviceList).removeCommand(playCommand);
		((Displayable) deviceList).removeCommand(cmdPlayOk);
		((Displayable) deviceList).removeCommand(cmdBack);
		((Displayable) subscriptionList).removeCommand(cmdSchedule);
		((Displayable) subscriptionList).removeCommand(cmdIssues);
		((Displayable) subscriptionList).removeCommand(cmdRefreshList);
		((Displayable) subscriptionList).removeCommand(cmdSort);
		((Displayable) subscriptionList).removeCommand(cmdGoto);
		((Displayable) subscriptionList).removeCommand(cmdPreferences);
		((Displayable) subscriptionList).removeCommand(cmdFreeListenLists);
		((Displayable) subscriptionList).removeCommand(cmdHelp);
		((Displayable) subscriptionList).removeCommand(cmdExit);
		((Displayable) subscriptionList).removeCommand(cmdBack);
		if(subscriptionList.subMode)
		{
			((Displayable) subscriptionList).removeCommand(cmdSubscriptions);
			((Displayable) subscriptionList).removeCommand(cmdBack);
			((Displayable) subscriptionList).removeCommand(cmdDownload);
			((Displayable) subscriptionList).removeCommand(playCommand);
			((Displayable) subscriptionList).removeCommand(cmdPlayOk);
			((Displayable) subscriptionList).removeCommand(cmdDownloadOk);
		}
		((Displayable) downloadScreen).removeCommand(cmdCancel);
		((Displayable) downloadScreen).removeCommand(cmdCancelBack);
		((Displayable) downloadScreen).removeCommand(cmdGoto);
	}

	public final void init()
	{
		log("init()");
		String paradigmValue;
		if((paradigmValue = getAppProperty("SEMC-2SK-PARADIGM")) != null
				&& (paradigmValue.equalsIgnoreCase("false") ||
				paradigmValue.equalsIgnoreCase("n") ||
				paradigmValue.equalsIgnoreCase("no")) )
			hasExtras = true;
		booksList = new TrackListCanvas(0, 0, this);
		((Displayable) booksList).setTitle("AudibleAir");
		deviceList = new TrackListCanvas(0, 2, this);
		((Displayable) deviceList).setTitle("AudibleAir");
		deviceList.filterLabel = null;
		subscriptionList = new TrackListCanvas(1, 1, this);
		((Displayable) subscriptionList).setTitle("AudibleAir");
		bookView = new AudiblePlayerCanvas(this);
		downloadScreen = new DownloadScreen(this);
		((Displayable) downloadScreen).setTitle("AudibleAir");
		addCommands();
		updateProgress(35);
		contentStore = new ContentStore(this);
		dataLoader = new LibraryDownloader(booksList, this);
		fileDownloader = new Downloader(downloadScreen, this, this);
		fileDownloader.start();
		updateProgress(40);
		fillPreferences();
		updateProgress(45);
		booksList.layoutStyle = userSettings.startTime;
		deviceList.layoutStyle = userSettings.startTime;
		subscriptionList.layoutStyle = userSettings.endTime;
		bookView.setAccountName(userSettings.title);
		updateProgress(50);
		if(account.scanForActivationFile()) {
			userSettings.title = account.getUsername();
			userSettings.password = account.getPassword();
			userSettings.accountGroupId = account.groupId;
			saveSettings();
			SettingsStore.setLastUser(account.getUsername());
			bookView.setAccountName(userSettings.title);
		}
		loadLibrary();
		bookView.setActivationCode(ActivationManager.getStoredActivation() );
		updateProgress(100);
		downloadScheduler = new DownloadScheduler(this);
		PlaybackState queuedDownloads[];
		if((queuedDownloads = contentStore.getDownloads(userSettings.title)) != null)
			downloadScheduler.enqueueAll(queuedDownloads);
		new Timer().schedule(downloadScheduler, 10000, 15000);
		initDone = true;
	}



    public final void addCommands() {
        languageChoices = null;
        
        strings = new MessageBundle();
        strings.loadMessages(resolution + "/messages_" + userSettings.language + ".txt", "UTF-8");

        updateProgress(12);
        helpItems = new MessageBundle();
        helpItems.loadMessages("help_items_" + userSettings.language + ".txt", "UTF-8");

        chineseUi = (userSettings.language.equals("zh") 
                || userSettings.language.equals("zs") 
                || userSettings.language.equals("zt"));

        log("messages loaded");
        updateProgress(15);
        
        // translate other stuff
        this.booksList.loadLabels();
        this.deviceList.loadLabels();
        this.subscriptionList.loadLabels();
        
        this.bookView.fitCover();

        this.bookmarkListView = new TrackList(strings.getMessage("BOOKMARKS"),
                List.IMPLICIT);
        
        this.bookmarkForm = new TimeEntryForm(strings.getMessage("BOOKMARK"));
        this.loginForm = new LoginForm();
        this.listPreferences = new SettingsForm();
        this.playerPreferences = new SettingsForm2(this);
        this.scheduleForm = new ScheduleForm();
        this.titleDetails = new ProgramDetailsCanvas();
        this.downloadForm = new DownloadForm(this);
        this.startTimeForm = new AudibleAirScreen("ListenPlayer - Download");
        this.bitrateCalculator = new BitrateCalculator();
        this.choiceDialog = new ChoiceDialog("Listen", this);
        this.choiceDialog.listener = this;
        this.loginLog = new LogScreen();
        account = new ActivationManager(loginLog, this);
        this.downloadScreen.loadLabels();
        
        this.aboutCanvas = new TextCanvas2(this);
        this.aboutCanvas.setTitle("Listen");
        this.aboutCanvas.text = localize("ABOUT_PART1") + (motorolaModel ?
                " www.listen.example/listenplayer " : " www.listen.example/se ") + localize("ABOUT_PART2");
        
        // build commands

        cmdBlank = new Command("", Command.ITEM, 1); // command with an empty label
        updateProgress(17);
        
        if (cmdCancel != null) {
            // commands are already attached from an earlier call
            downloadScreen.removeCommand(cmdCancel);
            downloadScreen.removeCommand(cmdGoto);
            downloadScreen.removeCommand(cmdBlankLibrary);
        }
        
        cmdBlankLibrary = new Command("", Command.ITEM, 7); // command with an empty label
        
        if (motorolaModel) {
            cmdExit = new Command(strings.getMessage("EXIT"), Command.ITEM, 3);
            playCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            cmdPlayOk = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            cmdSignIn = new Command(strings.getMessage("LOGIN_TITLE"), Command.ITEM, 2);
            cmdBack = new Command(strings.getMessage("BACK_CMD"), Command.ITEM, 2);
            cmdBackItem = new Command(strings.getMessage("BACK_CMD"), Command.ITEM, 2);
            cmdConfirm = new Command(strings.getMessage("OK"), Command.OK, 2);
            cmdCancelBack = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.CANCEL, 2);
            cmdCancel = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.CANCEL, 2);
            cmdYes = new Command(strings.getMessage("SOFTKEY_YES"), Command.OK, 2);
            cmdNo = new Command(strings.getMessage("SOFTKEY_NO"), Command.CANCEL, 2);
            new Command("Select", Command.ITEM, 2);
            cmdPreferences = new Command(strings.getMessage("PREFERENCES_TAB_CAPTION"), Command.ITEM, 2);
            cmdSchedule = new Command(strings.getMessage("SCHEDULE"), Command.BACK, 2);
            cmdRefreshList = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 2);
            cmdDownload = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 1);
            cmdDownloadOk = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 0);
            detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 2);
            cmdIssues = new Command(strings.getMessage("ISSUES"), Command.ITEM, 2);
            cmdSubscriptions = new Command(strings.getMessage("SUBS_TAB_CAPTION"), Command.ITEM, 2);
            new Command(strings.getMessage("OPTIONS_TAB_CAPTION"), Command.ITEM, 2);
            cmdLibrary = new Command(strings.getMessage("MY_LIBRARY"), Command.BACK, 0);
            cmdPlayerPlay = new Command(strings.getMessage("PLAY"), Command.ITEM, 1);
            cmdPlayerPause = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 1);
            resumeCommand = new Command("ListenPlayer", Command.ITEM, 2);
            cmdHelp = new Command(strings.getMessage("HELP"), Command.ITEM, 2);
            cmdSort = new Command(strings.getMessage("SORT_BY"), Command.ITEM, 2);
            cmdFilter = new Command(strings.getMessage("FILTER"), Command.ITEM, 2);
            cmdGoto = new Command(strings.getMessage("GOTO"), Command.ITEM, 2);
            cmdSettings = new Command(strings.getMessage("SETTINGS"), Command.ITEM, 2);
            cmdNavigation = new Command(strings.getMessage("NAVIGATION"), Command.ITEM, 2);
            cmdBookmarks = new Command(strings.getMessage("BOOKMARKS"), Command.ITEM, 2);
            cmdDeleteItem = new Command(strings.getMessage("DELETE"), Command.ITEM, 2);
            cmdAddBookmark = new Command(strings.getMessage("BOOKMARKS_ADD"), Command.ITEM, 2);
            cmdEditBookmark = new Command(strings.getMessage("BOOKMARKS_UPDATE"), Command.ITEM, 2);
            cmdFreeListenPlayer = new Command(strings.getMessage("FREE"), Command.ITEM, 2);
            cmdFreeListenLists = new Command(strings.getMessage("FREE"), Command.ITEM, 2);

            this.bookView.addCommand(cmdLibrary);
            this.bookView.addCommand(cmdPlayerPlay);
            this.bookView.addCommand(cmdNavigation);
            this.bookView.addCommand(cmdBookmarks);
            this.bookView.addCommand(detailsCommand);
            this.bookView.addCommand(cmdFreeListenPlayer);
            this.bookView.addCommand(cmdPreferences);
            this.bookView.addCommand(cmdSignIn);
            this.bookView.addCommand(cmdHelp);
            this.bookView.addCommand(cmdExit);

            this.booksList.addCommand(playCommand);
            this.booksList.addCommand(cmdDownload);
            this.booksList.addCommand(detailsCommand);
            this.booksList.addCommand(cmdRefreshList);
            this.booksList.addCommand(cmdGoto);
            this.booksList.addCommand(cmdFilter);
            this.booksList.addCommand(cmdSort);
            this.booksList.addCommand(cmdSettings);

            this.booksList.addCommand(cmdFreeListenLists);
            this.booksList.addCommand(cmdSignIn);
            this.booksList.addCommand(cmdDeleteItem);
            this.booksList.addCommand(cmdHelp);
            this.booksList.addCommand(cmdExit);
            
            this.deviceList.addCommand(playCommand);
            this.deviceList.addCommand(detailsCommand);
            this.deviceList.addCommand(cmdGoto);
            this.deviceList.addCommand(cmdSort);
            this.deviceList.addCommand(cmdSettings);

            this.deviceList.addCommand(cmdFreeListenLists);
            this.deviceList.addCommand(cmdDeleteItem);
            
            this.deviceList.addCommand(cmdHelp);
            this.deviceList.addCommand(cmdExit);

            this.subscriptionList.addCommand(cmdSchedule);
            this.subscriptionList.addCommand(cmdIssues);
            this.subscriptionList.addCommand(cmdRefreshList);
            this.subscriptionList.addCommand(cmdSort);
            this.subscriptionList.addCommand(cmdGoto);
            this.subscriptionList.addCommand(cmdPreferences);
            this.subscriptionList.addCommand(cmdFreeListenLists);
            this.subscriptionList.addCommand(cmdHelp);
            this.subscriptionList.addCommand(cmdExit);
            
            this.loginForm.addCommand(cmdConfirm);
            this.loginForm.addCommand(cmdCancelBack);
            this.listPreferences.addCommand(cmdConfirm);
            this.listPreferences.addCommand(cmdCancelBack);
            this.playerPreferences.addCommand(cmdConfirm);
            this.playerPreferences.addCommand(cmdCancelBack);
            this.scheduleForm.addCommand(cmdConfirm);
            this.scheduleForm.addCommand(cmdCancelBack);
            this.titleDetails.addCommand(cmdDownload);
            this.titleDetails.addCommand(cmdBack);
            this.downloadForm.addCommand(cmdConfirm);
            this.downloadForm.addCommand(cmdCancelBack);
            this.bitrateCalculator.addCommand(cmdConfirm);
            this.bitrateCalculator.addCommand(cmdCancelBack);
            
            this.downloadScreen.addCommand(cmdCancel);
            this.downloadScreen.addCommand(cmdGoto);
        } else {
            cmdExit = new Command(strings.getMessage("EXIT"), Command.ITEM, 15);
            cmdExitBack = new Command(strings.getMessage("EXIT"), Command.BACK, 0);
            playCommand = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
            cmdPlayOk = new Command(strings.getMessage("PLAY"), Command.OK, 0);
            cmdSignIn = new Command(strings.getMessage("LOGIN_TITLE"), Command.ITEM, 12);
            cmdBack = new Command(strings.getMessage("BACK_CMD"), Command.BACK, 1);
            cmdBackItem = new Command(strings.getMessage("BACK_CMD"), Command.ITEM, 1);
            cmdConfirm = new Command(strings.getMessage("OK"), Command.OK, 0);
            cmdCancelBack = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.BACK, 8);
            cmdCancel = new Command(strings.getMessage("SOFTKEY_CANCEL"), Command.CANCEL, 8);
            cmdYes = new Command(strings.getMessage("SOFTKEY_YES"), Command.OK, 0);
            cmdNo = new Command(strings.getMessage("SOFTKEY_NO"), Command.BACK, 0);
            new Command("Select", Command.ITEM, 0);
            cmdPreferences = new Command(strings.getMessage("PREFERENCES_TAB_CAPTION"), Command.ITEM, 7);
            cmdSchedule = new Command(strings.getMessage("SCHEDULE"), Command.OK, 0);
            cmdRefreshList = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 5);
            cmdDownload = new Command(strings.getMessage("DOWNLOAD"), Command.ITEM, 2);
            cmdDownloadOk = new Command(strings.getMessage("DOWNLOAD"), Command.OK, 0);
            detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 6);
            if (hasExtras) {
                cmdRefreshList = new Command(strings.getMessage("UPDATE_LIST"), Command.ITEM, 5);
                detailsCommand = new Command(strings.getMessage("DETAILS"), Command.ITEM, 6);
            }
            cmdIssues = new Command(strings.getMessage("ISSUES"), Command.ITEM, 2);
            cmdSubscriptions = new Command(strings.getMessage("SUBS_TAB_CAPTION"), Command.ITEM, 2);
            new Command(strings.getMessage("OPTIONS_TAB_CAPTION"), Command.ITEM, 0);
            cmdLibrary = new Command(strings.getMessage("MY_LIBRARY"), Command.ITEM, 0);
            cmdPlayerPlay = new Command(strings.getMessage("PLAY"), Command.ITEM, 2);
            cmdPlayerPause = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 2);
            resumeCommand = new Command("ListenPlayer", Command.ITEM, 0);
            cmdHelp = new Command(strings.getMessage("HELP"), Command.ITEM, 13);
            cmdSort = new Command(strings.getMessage("SORT_BY"), Command.ITEM, 9);
            cmdFilter = new Command(strings.getMessage("FILTER"), Command.ITEM, 8);
            cmdGoto = new Command(strings.getMessage("GOTO"), Command.ITEM, 7);
            cmdSettings = new Command(strings.getMessage("SETTINGS"), Command.ITEM, 10);
            cmdNavigation = new Command(strings.getMessage("NAVIGATION"), Command.ITEM, 1);
            cmdBookmarks = new Command(strings.getMessage("BOOKMARKS"), Command.ITEM, 4);
            cmdDeleteItem = new Command(strings.getMessage("DELETE"), Command.ITEM, 13);
            cmdAddBookmark = new Command(strings.getMessage("BOOKMARKS_ADD"), Command.ITEM, 0);
            cmdEditBookmark = new Command(strings.getMessage("BOOKMARKS_UPDATE"), Command.ITEM, 0);
            cmdFreeListenPlayer = new Command(strings.getMessage("FREE"), Command.ITEM, 6);
            cmdFreeListenLists = new Command(strings.getMessage("FREE"), Command.ITEM, 11);
            
            if (hasExtras) {
                cmdLibrary = new Command(strings.getMessage("MY_LIBRARY"), Command.ITEM, 2);
                cmdPlayerPlay = new Command(strings.getMessage("PLAY"), Command.ITEM, 0);
                cmdPlayerPause = new Command(strings.getMessage("PLAY_PAUSE").substring(strings.getMessage("PLAY_PAUSE").indexOf("/") + 1), Command.ITEM, 0);
                this.bookView.addCommand(cmdPlayerPlay);
                this.bookView.addCommand(cmdExitBack);
                this.bookView.addCommand(cmdLibrary);
            } else {
                this.bookView.addCommand(cmdLibrary);
                this.bookView.addCommand(cmdPlayerPlay);
            }
            this.bookView.addCommand(cmdNavigation);
            this.bookView.addCommand(cmdBookmarks);
            this.bookView.addCommand(detailsCommand);
            this.bookView.addCommand(cmdFreeListenPlayer);
            this.bookView.addCommand(cmdPreferences);
            this.bookView.addCommand(cmdSignIn);
            this.bookView.addCommand(cmdHelp);

            if (!hasExtras) this.bookView.addCommand(cmdExit);
            
            this.booksList.addCommand(playCommand);
            this.booksList.addCommand(cmdDownload);
            this.booksList.addCommand(detailsCommand);
            this.booksList.addCommand(cmdRefreshList);
            this.booksList.addCommand(cmdGoto);
            this.booksList.addCommand(cmdFilter);
            this.booksList.addCommand(cmdSort);
            this.booksList.addCommand(cmdSettings);
            this.booksList.addCommand(cmdFreeListenLists);
            this.booksList.addCommand(cmdSignIn);
            this.booksList.addCommand(cmdHelp);
            this.booksList.addCommand(cmdExit);
            if (hasExtras) {
                this.booksList.addCommand(cmdBack);
            }
            
            this.deviceList.addCommand(playCommand);
            this.deviceList.addCommand(detailsCommand);
            this.deviceList.addCommand(cmdGoto);
            this.deviceList.addCommand(cmdSort);
            this.deviceList.addCommand(cmdSettings);

            this.deviceList.addCommand(cmdFreeListenLists);
            this.deviceList.addCommand(cmdDeleteItem);
            
            this.deviceList.addCommand(cmdHelp);
            this.deviceList.addCommand(cmdExit);
            if (hasExtras) {
                this.deviceList.addCommand(cmdBack);
            }

            this.subscriptionList.addCommand(cmdSchedule);
            this.subscriptionList.addCommand(cmdIssues);
            this.subscriptionList.addCommand(cmdRefreshList);
            this.subscriptionList.addCommand(cmdSort);
            this.subscriptionList.addCommand(cmdGoto);
            this.subscriptionList.addCommand(cmdPreferences);
            this.subscriptionList.addCommand(cmdFreeListenLists);
            this.subscriptionList.addCommand(cmdHelp);
            this.subscriptionList.addCommand(cmdExit);
            if (hasExtras) {
                this.subscriptionList.addCommand(cmdBack);
            }
            
            this.loginForm.addCommand(cmdConfirm);
            this.loginForm.addCommand(cmdCancelBack);
            this.listPreferences.addCommand(cmdConfirm);
            this.listPreferences.addCommand(cmdCancelBack);
            this.playerPreferences.addCommand(cmdConfirm);
            this.playerPreferences.addCommand(cmdCancelBack);
            this.scheduleForm.addCommand(cmdConfirm);
            this.scheduleForm.addCommand(cmdCancelBack);
            this.titleDetails.addCommand(cmdDownload);
            this.titleDetails.addCommand(cmdBack);
            this.downloadForm.addCommand(cmdConfirm);
            this.downloadForm.addCommand(cmdCancelBack);
            this.bitrateCalculator.addCommand(cmdConfirm);
            this.bitrateCalculator.addCommand(cmdCancelBack);

            this.downloadScreen.addCommand(cmdCancel);
            this.downloadScreen.addCommand(cmdGoto);
            if (hasExtras) {
                this.downloadScreen.addCommand(cmdBlankLibrary);
            }
            this.loginLog.addCommand(cmdBlank);
        }

        this.loginLog.addCommand(cmdBack);
        this.startTimeForm.addCommand(cmdConfirm);
        this.startTimeForm.addCommand(cmdCancelBack);
        updateProgress(20);
        
        this.aboutCanvas.addCommand(cmdBlank);
        this.aboutCanvas.addCommand(cmdBack);
        this.aboutCanvas.setCommandListener(this);
        
        this.bookmarkListView.addCommand(playCommand);
        this.bookmarkListView.addCommand(cmdAddBookmark);
        this.bookmarkListView.addCommand(cmdEditBookmark);
        this.bookmarkListView.addCommand(cmdDeleteItem);
        this.bookmarkListView.addCommand(cmdBack);
        this.bookmarkForm.addCommand(cmdConfirm);
        this.bookmarkForm.addCommand(cmdCancelBack);

        this.booksList.setCommandListener(this);
        this.subscriptionList.setCommandListener(this);
        this.deviceList.setCommandListener(this);
        
        this.bookView.setCommandListener(this);
        this.loginForm.setCommandListener(this);
        this.listPreferences.setCommandListener(this);
        this.playerPreferences.setCommandListener(this);
        this.scheduleForm.setCommandListener(this);
        this.titleDetails.setCommandListener(this);
        this.downloadForm.setCommandListener(this);
        this.bitrateCalculator.setCommandListener(this);
        this.downloadScreen.setCommandListener(this);
        this.loginLog.setCommandListener(this);
        this.bookmarkListView.setCommandListener(this);
        this.bookmarkListView.setSelectCommand(playCommand);

        this.bookmarkForm.setCommandListener(this);
        this.startTimeForm.setCommandListener(this);
        this.booksList.listener = this;
        this.booksList.setHeaderTitle(strings.getMessage("BOOKS_TAB_CAPTION"));
        this.booksList.filterLabel = strings.getMessage("CATEGORY_ALL");
        this.deviceList.listener = this;
        this.deviceList.setHeaderTitle(strings.getMessage("LOCALPLAYLIST_TAB_CAPTION"));
        this.deviceList.filterLabel = null;
        this.subscriptionList.listener = this;
        this.subscriptionList.setHeaderTitle(strings.getMessage("SUBS_TAB_CAPTION"));
        this.subscriptionList.filterLabel = strings.getMessage("CATEGORY_ALL");

        this.helpReader = new ReaderCanvas(strings.getMessage("HELP"), this);
        helpMenu = new SelectionForm("Listen", this);
        this.helpMenu.topText = strings.getMessage("HELP");
        welcomeScreen = null;
        controlsScreen = null;
    }

    public final void setPlaying(boolean playingNow) {
        this.playingNow = playingNow;
        display.callSerially(new Runnable() {
            private final Audible audible;

            {
                audible = Audible.this;
            }

            public final void run() {
                Audible.getBookView(audible).removeCommand(Audible.getPlayerPlayCommand(audible));
                Audible.getBookView(audible).removeCommand(Audible.getPlayerPauseCommand(audible));

                if (audible.playingNow)
                    Audible.getBookView(audible).addCommand(Audible.getPlayerPauseCommand(audible));
                else 
                    Audible.getBookView(audible).addCommand(Audible.getPlayerPlayCommand(audible));

                Audible.getBookView(audible).requestRepaint();
            }

        });

    }

    public final void createWelcomeScreen() {
        this.welcomeScreen = new LogScreen2(this);
        this.welcomeScreen.setTitle("Listen");
        this.welcomeScreen.addCommand(this.cmdConfirm);
        this.welcomeScreen.setCommandListener(this);
    }

    public final void createControlsMenu() {
        this.controlsScreen = new ControlsMenu(this);
        this.controlsScreen.addCommand(this.cmdBlank);
        this.controlsScreen.addCommand(cmdBack);
        this.controlsScreen.setCommandListener(this);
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
        if(displayable == choiceDialog)
        {
            handleChoice(command);
            return;
        }
        if(command == cmdCancel)
        {
            if(displayable == downloadScreen)
            {
                 	Alert alert;
                	if(fileDownloader.downloading)
                	{
                    alert = new Alert(localize("GENCOMM_DOWNLOAD_CANCEL"), localize("GENCOMM_DOWNLOAD_CANCEL"), null, AlertType.CONFIRMATION);
                    alert.addCommand(cmdYes);
                    alert.addCommand(cmdNo);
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
        if(command == cmdCancelBack)
        {
            if(displayable == loginForm)
            {
                if(userSettings.title == null)
                {
                    display.setCurrent(booksList);
                    mode = 1;
                    loadLibrary();
                    return;
                }
                returnToMain();
                return;
            }
            if(displayable == bookmarkForm)
            {
                display.setCurrent(bookmarkListView);
                return;
            }
            if(displayable != booksList && displayable != subscriptionList)
            {
                if(displayable == startTimeForm)
                {
                    downloadForm.restoreStartMode();
                    display.setCurrent(downloadForm);
                    return;
                }
                if(displayable == welcomeScreen)
                {
		            dataLoader.cancel();
                    returnToMain();
                    return;
                }
                if(displayable == bitrateCalculator)
                {
		            BookInfo selected = (mode == 2 ? deviceList : booksList).getSelectedItem();
                    bitrateCalculator.setAutoRefresh(selected.isPurchased);
		            bitrateCalculator.setEndTime(selected.endTime);
                    bitrateCalculator.setRefreshHour(selected.trackCount);
                    bitrateCalculator.setLengthChoice(userSettings.width);
                    if(mode == 3)
                    {
                        display.setCurrent(subscriptionList);
                        return;
                    } else
                    {
                        display.setCurrent(choiceDialog);
                        return;
                    }
                }
                if(displayable == listPreferences)
                {
                    listPreferences.setBookLines(userSettings.startTime);
                    listPreferences.setSubscriptionLines(userSettings.endTime);
                    listPreferences.setVacationMode(onVacation = userSettings.vacationMode);
                    if(mode == 3)
                    {
                        display.setCurrent(subscriptionList);
                        return;
                    } else
                    {
                        display.setCurrent(choiceDialog);
                        return;
                    }
                }
                if(displayable == playerPreferences)
                {
                    playerPreferences.setJumpBackSeconds(userSettings.height);
                    playerPreferences.setVolume(userSettings.depth);
                }
                returnToMain();
                return;
            } else
            {
            	dataLoader.cancel();
            	return;
            }
        } else
        if(command == cmdExitBack || command == cmdExit)
        {
            exitApp();
            return;
        } else
        if(command == playCommand || command == cmdPlayOk)
        {
            if(displayable == bookmarkListView)
            {
                if(bookmarkListView.getSelectedIndex() == -1)
                    return;
                log("play bookmark");
                String s = bookmarkListView.getSelectedKey();
                s = s.substring(0, s.lastIndexOf(95));
                BookInfo book = null;
                if((book = booksList.findItemByKey(s)) != null)
                {
                    book.setPosition(bookmarkListView.getSelectedPosition() - book.fileSize);
                    playContent(book, true, false);
                } else
                {
                    Category episode;
                    if((episode = subscriptionList.findSubItemByKey(s)) != null)
                    {
                        episode.position = bookmarkListView.getSelectedPosition();
                        playIssue(episode, true);
                    } else
                    if((book = deviceList.findItemByKey(s)) != null)
                    {
                        book.setPosition(bookmarkListView.getSelectedPosition() - book.fileSize);
                        playContent(book, true, false);
                    } else
                    {
                        Alert alert = new Alert("Audible", localize("NPDETAILS_CANT_FIND"), null, AlertType.ERROR);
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
                if((book = booksList.getSelectedItem()) == null)
                    return;
                playContent(book, false, false);
                return;
            }
            if(mode == 2)
            {
                BookInfo book;
                if((book = deviceList.getSelectedItem()) == null)
                    return;
                playContent(book, false, false);
                return;
            }
            if(mode == 3)
            {
                Category episode;
                if((episode = subscriptionList.getSelectedSubItem()) == null)
                    return;
                playIssue(episode, false);
                return;
            }
        } else
        if(command == cmdBack || command == cmdBackItem)
        {
            if(displayable == bookmarkListView)
            {
                display.setCurrent(bookView);
                return;
            }
            if(displayable == welcomeScreen)
            {
                display.setCurrent(freeListenList);
                return;
            }
            if(displayable == languageChoices)
            {
                display.setCurrent(choiceDialog);
                return;
            }
            if(displayable == aboutCanvas || displayable == controlsScreen)
            {
                showHelpMenu();
                return;
            }
            if(hasExtras)
            {
                if(displayable == titleDetails)
                {
                    returnToMain();
                    return;
                }
                if(mode == 1 || mode == 2 || mode == 3)
                {
                    leaveList();
                    return;
                }
            }
            if(mode == 3)
            {
                if(subscriptionList.subMode)
                    showSubscriptions();
                else
                    leaveList();
                return;
            }
            if(displayable == loginLog)
            {
                loginLog.clear();
                account.cancel();
                display.setCurrent(loginForm);
                return;
            } else
            {
                returnToMain();
                return;
            }
        } else
        if(command == cmdLibrary || command == cmdBlankLibrary)
        {
            showLibraryScreen();
        } else
        if(command == cmdSignIn)
        {
            display.setCurrent(loginForm);
        } else
        if(command == cmdPreferences)
        {
            if(mode == 0)
            {
                playerPreferences.setVolume(bookView.volume);
                display.setCurrent(playerPreferences);
            } else
            {
                display.setCurrent(listPreferences);
            }
        } else
        if(command == cmdSchedule)
        {
            Subscription subscription = (Subscription)subscriptionList.getSelectedItem();
            scheduleForm.updatePending = false;
            scheduleForm.setNextIssueText(subscription.publisher);
            scheduleForm.setIssuesToKeep(subscription.maxIssues);
            scheduleForm.setAutoDownload(subscription.autoDownload);
            scheduleForm.downloadNowGroup.setSelectedIndex(0, false);
            scheduleForm.setIssue(subscription);
            scheduleForm.refreshDestinations();
            display.setCurrent(scheduleForm);
        } else
        if(command == cmdConfirm)
        {
            if(displayable == loginForm)
            {
                if(loginForm.getUsername() == null || loginForm.getUsername().equals(""))
                    return;
                display.setCurrent(loginLog);
                account.login(loginForm.getUsername(), loginForm.getPassword());
                return;
            }
            if(displayable == downloadForm)
            {
                if(confirmNeeded)
                {
                    showDisclaimer(downloadForm);
                    return;
                } else
                {
                    beginTransfer(false);
                    return;
                }
            }
            if(displayable == welcomeScreen)
                showFreeListen();
            else
            if(displayable == aboutCanvas)
                showHelpMenu();
            else
            if(displayable == freeListenList)
                chooseFreeListen();
            else
            if(displayable == controlsScreen)
                showHelpMenu();
            else
            if(displayable == bitrateCalculator)
            {
                if(confirmNeeded && bitrateCalculator.needsDisclaimer())
                    showDisclaimer(bitrateCalculator);
                else
                    saveAutoRefreshOptions();
            } else
            if(displayable == startTimeForm)
            {
                downloadForm.startFromOther();
                display.setCurrent(downloadForm);
            } else
            if(displayable instanceof Alert)
            {
                String s1 = ((Alert)displayable).getString();
                if(s1.startsWith("The program"))
                    display.setCurrent(loginForm);
                else
                if(displayable.getTitle() == null)
                    returnToMain();
                else
                if(displayable.getTitle().equals(localize("LOGIN_TITLE")))
                {
                    mode = 1;
                    listMode = 1;
                    booksList.removeAllItems();
                    loadSubscriptions();
                    addSubscriptionCommands();
                    display.setCurrent(booksList);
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
            if(displayable == bookmarkForm)
            {
                saveBookmark();
                display.setCurrent(bookmarkListView);
            } else
            if(displayable == scheduleForm)
            {
                if(!confirmNeeded || !scheduleForm.isAutoDownload() && !scheduleForm.isDownloadNow())
                    saveSchedule();
                else
                    showDisclaimer(scheduleForm);
            } else
            if(displayable == listPreferences)
            {
                subscriptionList.layoutStyle = listPreferences.getSubscriptionLines();
                booksList.layoutStyle = listPreferences.getBookLines();
                deviceList.layoutStyle = listPreferences.getBookLines();
                if(onVacation && !listPreferences.isVacationMode())
                    new Thread(downloadScheduler).start();
                saveSettings();
                if(mode == 3)
                    returnToMain();
                else
                    display.setCurrent(choiceDialog);
            } else
            if(displayable == playerPreferences)
            {
                bookView.setVolume(playerPreferences.getVolume());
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
        if(command == cmdYes)
        {
            if(displayable == welcomeScreen)
            {
                if(welcomeScreen.playing)
                {
                    acceptDisclaimer();
                    return;
                }
                downloadPending = false;
                if(welcomeScreen.atEnd)
                    freeListen();
                else if(welcomeScreen.atStart)
                    fetchFreeListenList();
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
                if(displayable.getTitle().equals(localize("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(localize("FREELISTEN_CG")))
                {
                    if(downloadScreen.mode == 0)
                    {
                        boolean flag = refreshContent(downloadScreen.activeDownload, false);
                        playContent(downloadScreen.activeDownload, false, flag);
                    } else
                    {
                        playIssue(downloadScreen.activeIssue, false);
                    }
                    downloadScreen.shown = false;
                    downloadScreen.activeDownload = null;
                    downloadScreen.activeIssue = null;
                    if(downloadScreen != null)
                        downloadScreen.shown = false;
                    downloadPending = false;
                    if(peekQueuedDownload() != null)
                        (new Thread() {

                            public final void run()
                            {
                            	PlaybackState state = peekQueuedDownload();
                                resumeTransfer(state);
                            }
                        }).start();
                } else
                if(displayable.getTitle().equals(localize("GENCOMM_DOWNLOAD_CANCEL")))
                {
                    BookInfo download;
                    if((download = downloadScreen.activeDownload) != null)
                    {
                        download.isFavorite = true;
                        booksList.findItemByKey(download.title).isFavorite = true;
                    }
                    fileDownloader.cancel();
                    downloadScreen.activeDownload = null;
                    downloadScreen.activeIssue = null;
                    if(downloadScreen != null)
                        downloadScreen.shown = false;
                    returnToMain(); 
                    if(peekQueuedDownload() != null)
                        (new Thread() {

                            public final void run()
                            {
                            	PlaybackState state = peekQueuedDownload();
                                resumeTransfer(state);
                            }
                        }).start();
                } else
                if(displayable.getTitle().equals(localize("DELETE")))
                {
                    if(mode == 1)
                        deleteContent(booksList.getSelectedItem());
                    else
                    if(mode == 2)
                        deleteContent(deviceList.getSelectedItem());
                    else
                    if(mode == 3)
                    {
                        deleteIssue(subscriptionList.getSelectedSubItem());
                        contentStore.saveSubscriptions(getItems(), userSettings.title);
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
            if(displayable.getTitle().equals(localize("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(localize("FREELISTEN_CG")))
            {
                if(downloadScreen.mode == 0)
                {
                    boolean flag1 = refreshContent(downloadScreen.activeDownload, false);
                    playContent(downloadScreen.activeDownload, false, flag1);
                } else
                {
                    playIssue(downloadScreen.activeIssue, false);
                }
                downloadScreen.shown = false;
                downloadScreen.activeDownload = null;
                downloadScreen.activeIssue = null;
                downloadPending = false;
                if(peekQueuedDownload() != null)
                    (new Thread() {

                        public final void run()
                        {
                        	PlaybackState state = peekQueuedDownload();
                            resumeTransfer(state);
                        }
                    }).start();
            }
        } else
        if(command == cmdNo)
        {
            if(displayable == welcomeScreen)
            {
                if(welcomeScreen.playing)
                {
                    welcomeScreen.setPlaying(false);
                    ((Displayable) welcomeScreen).removeCommand(cmdYes);
                    ((Displayable) welcomeScreen).removeCommand(cmdNo);
                    display.setCurrent(returnScreen);
                } else
                {
                	if(welcomeScreen.atEnd)
                	{
                	    downloadPending = false;
                        Alert alert;
                        (alert = new Alert(localize("FREELISTEN_CG"), localize("FREELISTEN8") + " " + freeListenList.getCurrent().author + " " + localize("FREELISTEN9") + " " + localize("FREELISTEN12"), null, AlertType.INFO)).setCommandListener(this);
                        alert.addCommand(cmdYes);
                        alert.addCommand(cmdNo);
                        display.setCurrent(alert);
                	} else {
                		returnToMain();
                	}
                }
            } else
            if(displayable instanceof Alert)
            {
                if(displayable.getTitle().equals(localize("DELETE")) && mode == 0)
                    display.setCurrent(bookmarkListView);
                else
                if(displayable.getTitle().equals(localize("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(localize("FREELISTEN_CG")))
                {
                    downloadScreen.activeDownload = null;
                    downloadScreen.activeIssue = null;
                    downloadScreen.shown = false;
                    returnToMain();
                    downloadPending = false;
                    if(peekQueuedDownload() != null)
                        (new Thread() {

                            public final void run()
                            {
                            	PlaybackState state = peekQueuedDownload();
                                resumeTransfer(state);
                            }
                        }).start();
                } else
                if(displayable.getTitle().equals(localize("GENCOMM_DOWNLOAD_CANCEL")))
                {
                    display.setCurrent(downloadScreen);
                } else
                if(displayable.getTitle().equals("Audible"))
                    showLibraryScreen();
                else
                    returnToMain();
            } else
            if(displayable.getTitle().equals(localize("DOWNLOAD_CAPTION")) || displayable.getTitle().equals(localize("FREELISTEN_CG")))
            {
                downloadScreen.activeDownload = null;
                downloadScreen.activeIssue = null;
                downloadScreen.shown = false;
                returnToMain();
                downloadPending = false;
                if(peekQueuedDownload() != null)
                    (new Thread() {

                        public final void run()
                        {
                        	PlaybackState state = peekQueuedDownload();
                            resumeTransfer(state);
                        }
                    }).start();
            } else
            {
                returnToMain();
            }
        } else
        if(command == cmdPlayerPlay)
        {
            bookView.startPlayback();
            bookView.requestRepaint();
        } else
        if(command == cmdPlayerPause)
        {
            bookView.startPlayback();
            bookView.requestRepaint();
        } else
        if(command == cmdRefreshList)
            refreshLibrary();
        else
        if(command == detailsCommand)
            showTitleDetails();
        else
        if(command == cmdDownload || command == cmdDownloadOk)
            startDownload();
        else
        if(command == cmdSettings)
            showSettings();
        else
        if(command == cmdSort)
        {
            choiceDialog.topText = Audible.strings.getMessage("SORT_BY");
            if(mode == 3)
                choiceDialog.setOptions(new String[] {
                	Audible.strings.getMessage("SORT_TITLE"), Audible.strings.getMessage("SORT_NEXT_AVAILABLE"), Audible.strings.getMessage("SORT_LATEST_ISSUE")
                });
            else
                choiceDialog.setOptions(new String[] {
                	Audible.strings.getMessage("SORT_AUTHOR"), Audible.strings.getMessage("SORT_TITLE"), Audible.strings.getMessage("SORT_PURCHASE_DATE"), Audible.strings.getMessage("SORT_LENGTH")
                });
            display.setCurrent(choiceDialog);
        } else
        if(command == cmdFilter)
        {
            choiceDialog.topText = Audible.strings.getMessage("FILTER");
            choiceDialog.setOptions(new String[] {
            	Audible.strings.getMessage("CATEGORY_ALL"), Audible.strings.getMessage("CATEGORY_NEW"), Audible.strings.getMessage("CATEGORY_HEARD"), Audible.strings.getMessage("CATEGORY_ARCHIVE")
            });
            display.setCurrent(choiceDialog);
        } else
        if(command == cmdGoto)
        {
            choiceDialog.topText = Audible.strings.getMessage("GOTO");
            choiceDialog.setOptions(new String[] {
            	Audible.strings.getMessage("MY_LIBRARY_CAPTION"), "Audible Player", Audible.strings.getMessage("DOWNLOAD_CAPTION")
            });
            display.setCurrent(choiceDialog);
        } else
        if(command == cmdNavigation)
        {
            choiceDialog.topText = Audible.strings.getMessage("NAVIGATION");
            choiceDialog.setOptions(new String[] {
            	Audible.strings.getMessage("PLAY_PAUSE"), "Rewind", "Fast Fwd", Audible.strings.getMessage("JUMP_BACK"), 
            	Audible.strings.getMessage("PREV_SECTION_SHORT"), Audible.strings.getMessage("NEXT_SECTION_SHORT"), 
            	Audible.strings.getMessage("PREV_TITLE_SHORT"), Audible.strings.getMessage("NEXT_TITLE")
            });
            display.setCurrent(choiceDialog);
        } else
        if(command == cmdIssues)
        {
            if(!subscriptionList.subMode)
                showIssues();
        } else
        if(command == cmdSubscriptions)
            showSubscriptions();
        else
        if(command == cmdBookmarks)
        {
            bookmarkListView.removeCommand(playCommand);
            bookmarkListView.removeCommand(cmdAddBookmark);
            bookmarkListView.removeCommand(cmdEditBookmark);
            bookmarkListView.removeCommand(cmdDeleteItem);
            bookmarkListView.removeCommand(cmdBack);
            bookmarkListView.removeCommand(cmdBlank);
            if(bookmarkListView.size() > 0)
            {
                bookmarkListView.addCommand(playCommand);
                bookmarkListView.addCommand(cmdAddBookmark);
                bookmarkListView.addCommand(cmdEditBookmark);
                bookmarkListView.addCommand(cmdDeleteItem);
            } else
            if(bookView.book != null || bookView.listeningItem != null)
                bookmarkListView.addCommand(cmdAddBookmark);
            else
                bookmarkListView.addCommand(cmdBlank);
            bookmarkListView.addCommand(cmdBack);
            display.setCurrent(bookmarkListView);
        } else
        if(command == cmdDeleteItem)
        {
            if(displayable == bookmarkListView)
            {
        		Alert alert;
                alert = new Alert(localize("DELETE"), localize("BOOKMARKS_DELETE"), null, AlertType.CONFIRMATION);
                alert.addCommand(cmdYes);
                alert.addCommand(cmdNo);
                alert.setCommandListener(this);
                display.setCurrent(alert);
            } else
            {
                confirmDelete();
            }
        } else
        if(command == cmdEditBookmark)
        {
            bookmarkForm.setTitleText(bookmarkListView.getSelectedName());
            // the item key is the part of the bookmark key before the last underscore
            int i = bookmarkListView.getSelectedKey().indexOf("_");
            for(; bookmarkListView.getSelectedKey().indexOf("_", i + 1) != -1; i = bookmarkListView.getSelectedKey().indexOf("_", i + 1));
            String s = bookmarkListView.getSelectedKey().substring(0, i);
            Alert alert;
            BookInfo book;
            Category episode;
            if((book = booksList.findItemByKey(s)) != null)
                bookmarkForm.setMaxDuration(book.startTime);
            else if((episode = subscriptionList.findSubItemByKey(s)) != null)
                bookmarkForm.setMaxDuration(episode.duration * 1000L);
            else if((book = deviceList.findItemByKey(s)) != null)
                bookmarkForm.setMaxDuration(book.startTime);
            else
            {
                alert = new Alert("Audible", localize("NPDETAILS_CANT_FIND"), null, AlertType.ERROR);
                alert.setTimeout(3000);
                display.setCurrent(alert);
                return;
            }
            bookmarkForm.setDuration(bookmarkListView.getSelectedPosition());
            bookmarkForm.normalizeFields();
            display.setCurrent(bookmarkForm);
        } else
        if(command == cmdAddBookmark)
        {
            if(bookView.book != null)
                addBookmark(bookView.book, bookView.getSectionPosition() + bookView.getSegmentStart(), false);
            else
            if(bookView.listeningItem != null)
                addIssueBookmark(bookView.listeningItem, bookView.getSectionPosition() + bookView.getSegmentStart(), false);
        } else
        if(command == cmdHelp)
            display.setCurrent(helpMenu);
        else
        if(command == cmdFreeListenLists || command == cmdFreeListenPlayer)
            showFreeListen();
    }


    // 0: player screen; 1, 2, 3: booksList, deviceList or subscriptionList is active

    public final void confirmDelete() {
        if (mode == 1) {
            BookInfo item;
            if ((item = booksList.getSelectedItem()) == null) {
                return;
            }

            if (booksList.getSelectedItem().startTime > 0) {
                Alert alert;
                (alert = new Alert(Audible.localize("DELETE"), Audible.localize("DELETE") + " \"" + item.author + "\" ?", null, AlertType.CONFIRMATION)).addCommand(cmdYes);
                alert.addCommand(cmdNo);
                alert.setCommandListener(this);
                display.setCurrent(alert);
            }

            return;
        }

        Display curDisplay;
        Alert confirmAlert;
        if (mode == 2) {
            BookInfo item;
            if ((item = deviceList.getSelectedItem()) == null) {
                return;
            }

            Alert alert;
            (alert = new Alert(Audible.localize("DELETE"), Audible.localize("DELETE") + " \"" + item.author + "\" ?", null, AlertType.CONFIRMATION)).addCommand(cmdYes);
            alert.addCommand(cmdNo);
            alert.setCommandListener(this);
            curDisplay = display;
            confirmAlert = alert;
        }
        else {
            Category subItem;
            if ((subItem = subscriptionList.getSelectedSubItem()) == null) {
                return;
            }

            if (!subscriptionList.getSelectedSubItem().downloaded) {
                return;
            }

            Alert alert;
            (alert = new Alert(Audible.localize("DELETE"), Audible.localize("DELETE") + " \"" + subItem.title + "\"", null, AlertType.CONFIRMATION)).addCommand(cmdYes);
            alert.addCommand(cmdNo);
            alert.setCommandListener(this);
            curDisplay = display;
            confirmAlert = alert;
        }

        curDisplay.setCurrent(confirmAlert);
    }

    public final void acceptDisclaimer() {
        this.confirmNeeded = false;
        this.welcomeScreen.setPlaying(false);
        ((Displayable)this.welcomeScreen).removeCommand(this.cmdYes);
        ((Displayable)this.welcomeScreen).removeCommand(this.cmdNo);
        if(this.returnScreen == this.downloadForm) {
            this.beginTransfer(false);
        }
        else if(this.returnScreen == this.scheduleForm) {
            this.saveSchedule();
        }
        else if(this.returnScreen == this.bitrateCalculator) {
            this.saveAutoRefreshOptions();
        }
    }

    private void showSettings() {
        this.choiceDialog.topText = strings.getMessage("SETTINGS");
        ChoiceDialog dialog;
        String[] options;
        if(this.mode == 1) {
            if(this.booksList.getSelectedItem() != null) {
                dialog = this.choiceDialog;
                options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("OPTIONS_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
            }
            else {
                dialog = this.choiceDialog;
                options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
            }
        }
        else if(this.deviceList.getSelectedItem() != null && this.booksList.findItemByKey(this.deviceList.getSelectedItem().title) != null) {
            dialog = this.choiceDialog;
            options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("OPTIONS_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
        }
        else {
            dialog = this.choiceDialog;
            options = new String[]{strings.getMessage("PREFERENCES_TAB_CAPTION"), strings.getMessage("LANGUAGE")};
        }

        dialog.setOptions(options);
        this.display.setCurrent(this.choiceDialog);
    }

    private void handleChoice(Command command) {
        if(command == this.choiceDialog.okCommand) {
            String selection;
            if(!(selection = this.choiceDialog.getSelection()).equals(strings.getMessage("PLAY_PAUSE"))) {
                if(selection.equals(strings.getMessage("SORT_AUTHOR"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.booksList.getItems();
                        this.booksList.removeAllItems();
                        this.booksList.addItems(ContentStore.sortLibraryContent(items, 5));
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.deviceList.getItems();
                        this.deviceList.removeAllItems();
                        this.deviceList.addItems(ContentStore.sortLibraryContent(items, 5));
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("SORT_TITLE"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.booksList.getItems();
                        this.booksList.removeAllItems();
                        this.booksList.addItems(ContentStore.sortLibraryContent(items, 6));
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.deviceList.getItems();
                        this.deviceList.removeAllItems();
                        this.deviceList.addItems(ContentStore.sortLibraryContent(items, 6));
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        Subscription[] groups = this.subscriptionList.getGroups();
                        this.subscriptionList.removeAllItems();
                        this.subscriptionList.addItems(ContentStore.sortLibraryContent(groups, 6));
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("SORT_PURCHASE_DATE"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.booksList.getItems();
                        this.booksList.removeAllItems();
                        this.booksList.addItems(ContentStore.sortLibraryContent(items, 8));
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.deviceList.getItems();
                        this.deviceList.removeAllItems();
                        this.deviceList.addItems(ContentStore.sortLibraryContent(items, 8));
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("SORT_LENGTH"))) {
                    if(this.mode == 1) {
                        BookInfo[] items = this.booksList.getItems();
                        this.booksList.removeAllItems();
                        this.booksList.addItems(ContentStore.sortLibraryContent(items, 7));
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        BookInfo[] items = this.deviceList.getItems();
                        this.deviceList.removeAllItems();
                        this.deviceList.addItems(ContentStore.sortLibraryContent(items, 7));
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("SORT_LATEST_ISSUE"))) {
                    Subscription[] groups = this.subscriptionList.getGroups();
                    this.subscriptionList.removeAllItems();
                    this.subscriptionList.addItems(ContentStore.sortSubscriptions(groups, 10));
                    this.display.setCurrent(this.subscriptionList);
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("SORT_NEXT_AVAILABLE"))) {
                    Subscription[] groups = this.subscriptionList.getGroups();
                    this.subscriptionList.removeAllItems();
                    this.subscriptionList.addItems(ContentStore.sortSubscriptions(groups, 9));
                    this.display.setCurrent(this.subscriptionList);
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_ALL"))) {
                    if(this.mode == 1) {
                        this.booksList.filterLabel = strings.getMessage("CATEGORY_ALL");
                        this.booksList.setFilterMode(0);
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        this.deviceList.filterLabel = strings.getMessage("CATEGORY_ALL");
                        this.deviceList.setFilterMode(0);
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.subscriptionList.filterLabel = strings.getMessage("CATEGORY_ALL");
                        this.subscriptionList.setFilterMode(0);
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_NEW"))) {
                    if(this.mode == 1) {
                        this.booksList.filterLabel = strings.getMessage("CATEGORY_NEW");
                        this.booksList.setFilterMode(1);
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        this.deviceList.filterLabel = strings.getMessage("CATEGORY_NEW");
                        this.deviceList.setFilterMode(1);
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.subscriptionList.filterLabel = strings.getMessage("CATEGORY_NEW");
                        this.subscriptionList.setFilterMode(1);
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_HEARD"))) {
                    if(this.mode == 1) {
                        this.booksList.filterLabel = strings.getMessage("CATEGORY_HEARD");
                        this.booksList.setFilterMode(2);
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        this.deviceList.filterLabel = strings.getMessage("CATEGORY_HEARD");
                        this.deviceList.setFilterMode(2);
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.subscriptionList.filterLabel = strings.getMessage("CATEGORY_HEARD");
                        this.subscriptionList.setFilterMode(2);
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("CATEGORY_ARCHIVE"))) {
                    if(this.mode == 1) {
                        this.booksList.filterLabel = strings.getMessage("CATEGORY_ARCHIVE");
                        this.booksList.setFilterMode(3);
                        this.display.setCurrent(this.booksList);
                    }
                    else if(this.mode == 2) {
                        this.deviceList.filterLabel = strings.getMessage("CATEGORY_ARCHIVE");
                        this.deviceList.setFilterMode(3);
                        this.display.setCurrent(this.deviceList);
                    }
                    else if(this.mode == 3) {
                        this.subscriptionList.filterLabel = strings.getMessage("CATEGORY_ARCHIVE");
                        this.subscriptionList.setFilterMode(3);
                        this.display.setCurrent(this.subscriptionList);
                    }
                    this.selectionChanged();
                }
                else if(selection.equals(strings.getMessage("PREFERENCES_TAB_CAPTION"))) {
                    this.display.setCurrent(this.listPreferences);
                }
                else if(selection.equals(strings.getMessage("OPTIONS_TAB_CAPTION"))) {
                    BookInfo selectedItem = (this.mode == 2 ? this.deviceList : this.booksList).getSelectedItem();
                    this.bitrateCalculator.setAutoRefresh(selectedItem.isPurchased);
                    this.bitrateCalculator.setEndTime(selectedItem.endTime);
                    this.bitrateCalculator.setRefreshHour(selectedItem.trackCount);
                    this.display.setCurrent(this.bitrateCalculator);
                }
                else if(selection.equals("Audible Player")) {
                    if(this.downloadScreen != null) {
                        this.downloadScreen.shown = false;
                    }
                    
                    this.mode = 0;
                    this.display.setCurrent(bookView);
                }
                else if(selection.equals(strings.getMessage("MY_LIBRARY_CAPTION"))) {
                    if(this.downloadScreen != null) {
                        this.downloadScreen.shown = false;
                    }

                    this.returnToMain();
                }
                else if(selection.equals(strings.getMessage("DOWNLOAD_CAPTION"))) {
                    this.display.setCurrent(this.downloadScreen);
                }
                else if(selection.equals(strings.getMessage("LANGUAGE"))) {
                    if(this.languageChoices == null) {
                        this.languageChoices = new TextCanvas("Audible");
                        this.languageChoices.addCommand(this.cmdConfirm);
                        this.languageChoices.listener = this;
                        this.languageChoices.topText = strings.getMessage("LANGUAGE_CHOOSE");
                        this.fillLanguageChoices();
                        if(this.hasExtras) {
                            this.languageChoices.addCommand(this.cmdBack);
                        }
                        else {
                            this.languageChoices.addCommand(this.cmdBackItem);
                        }

                        this.languageChoices.setCommandListener(this);
                    }

                    this.display.setCurrent(this.languageChoices);
                }
                else if(strings.getMessage("NAVIGATION").equals(this.choiceDialog.topText)) {
                    char key = "546179*#".charAt(this.choiceDialog.selectedLine);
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

    public final void itemChosen(Displayable displayable) {
        if(!this.initDone) {
            this.display.setCurrent(this.progressScreen);
            this.applyLanguageChoice();
            this.startInit();
            return;
        }

        if(displayable == this.freeListenList) {
            this.chooseFreeListen();
            return;
        }

        if(displayable == this.languageChoices) {
            this.applyLanguageChoice();
            this.reinitialize();
            return;
        }

        if(displayable == this.choiceDialog) {
            this.handleChoice(this.choiceDialog.okCommand);
            return;
        }

        if(this.mode == 1) {
            if(this.booksList.getSelectedItem().startTime > 0) {
                this.playContent(this.booksList.getSelectedItem(), false, false);
            }
            else {
                this.startDownload();
            }
        }
        else if(this.mode == 2) {
            this.playContent(this.deviceList.getSelectedItem(), false, false);
        }
        else {
            if(this.mode != 3) {
                return;
            }

            if(!this.subscriptionList.subMode) {
                this.showIssues();
                return;
            }

            if(this.subscriptionList.getSelectedSubItem() == null) {
                return;
            }

            this.startDownload();
        }
    }

    public final void nextTab() {
        if(this.dataLoader.jobRunning) {
            return;
        }

        this.nextScreen();
    }

    public final void previousTab() {
        if(this.dataLoader.jobRunning) {
            return;
        }

        this.previousScreen();
    }

    public final void selectionChanged() {
        Command command;
        Displayable target;
        if(this.mode == 1) {
            this.booksList.removeCommand(this.cmdPlayOk);
            this.booksList.removeCommand(this.cmdDownloadOk);
            this.booksList.removeCommand(this.playCommand);
            this.booksList.removeCommand(this.cmdDownload);
            this.booksList.removeCommand(this.cmdDeleteItem);
            if(this.booksList.items == null || this.booksList.items.size() == 0) {
                this.booksList.removeCommand(this.detailsCommand);
            }
            else {
                this.booksList.removeCommand(this.detailsCommand);
                this.booksList.addCommand(this.detailsCommand);
            }

            if(this.booksList.getSelectedItem() == null) {
                return;
            }

            if(this.booksList.getSelectedItem().startTime > 0) {
                this.booksList.addCommand(this.cmdPlayOk);
                this.booksList.addCommand(this.playCommand);
                this.booksList.addCommand(this.cmdDownload);
                command = this.cmdDeleteItem;
                target = this.booksList;
            }
            else {
                this.booksList.addCommand(this.cmdDownload);
                command = this.cmdDownloadOk;
                target = this.booksList;
            }
        }
        else if(this.mode == 2) {
            if(this.deviceList.items != null && this.deviceList.items.size() != 0) {
                this.deviceList.removeCommand(this.detailsCommand);
                this.deviceList.removeCommand(this.playCommand);
                this.deviceList.addCommand(this.playCommand);
                target = this.deviceList;
                command = this.detailsCommand;
            }
            else {
                this.deviceList.removeCommand(this.detailsCommand);
                this.deviceList.removeCommand(this.playCommand);
                return;
            }
        }
        else if(this.subscriptionList.subMode) {
            if(this.subscriptionList.getSelectedSubItem() == null) {
                return;
            }

            this.subscriptionList.removeCommand(this.cmdPlayOk);
            this.subscriptionList.removeCommand(this.cmdDownloadOk);
            this.subscriptionList.removeCommand(this.playCommand);
            this.subscriptionList.removeCommand(this.cmdDownload);
            this.subscriptionList.removeCommand(this.cmdDeleteItem);
            if(this.subscriptionList.getSelectedSubItem().downloaded) {
                this.subscriptionList.addCommand(this.cmdPlayOk);
                this.subscriptionList.addCommand(this.playCommand);
                command = this.cmdDeleteItem;
                target = this.subscriptionList;
            }
            else {
                this.subscriptionList.addCommand(this.cmdDownload);
                command = this.cmdDownloadOk;
                target = this.subscriptionList;
            }
        }
        else {
            if(this.subscriptionList.getSelectedItem() == null) {
                this.subscriptionList.removeCommand(this.cmdSchedule);
                return;
            }

            if(!((Subscription)this.subscriptionList.getSelectedItem()).enabled) {
                target = this.subscriptionList;
                command = this.cmdSchedule;
            }
            else {
                this.subscriptionList.removeCommand(this.cmdSchedule);
                return;
            }
        }

        target.addCommand(command);
    }

    public final void backPressed(Displayable displayable) {
        if(displayable == this.languageChoices && this.initDone) {
            this.display.setCurrent(this.choiceDialog);
            return;
        }
        
        if((displayable == this.languageChoices || displayable == this.progressScreen) && !this.initDone) {
            this.exitApp();
            return;
        }

        if(displayable == this.choiceDialog) {
            this.returnToMain();
        }
    }


	// Reacts to the result code reported by a finished background request.
	public final void handleEvent(int resultCode) {

		Displayable targetScreen = null;
		if(resultCode == 0) {

			userSettings.title = account.getUsername();
			userSettings.password = account.getPassword();
			userSettings.accountGroupId = account.groupId;
			saveSettings();
			SettingsStore.setLastUser(account.getUsername());

			bookView.setAccountName(userSettings.title);
			bookView.setActivationCode(ActivationManager.getStoredActivation());
			Alert newAlert = new Alert(localize("LOGIN_TITLE"), localize("LOGIN_SUCCESS"), null, AlertType.INFO);
			newAlert.setCommandListener(this);
			newAlert.addCommand(cmdConfirm);
			targetScreen = newAlert;
		}
		else if(resultCode == 1) {
			BookInfo[] libraryContent;

			if (dataLoader.books != null)
			{
				if(booksList.getItemCount() == 0) {
					booksList.removeAllItems();
					libraryContent = ContentStore.sortLibraryContent(dataLoader.books,8);
					booksList.addItems(libraryContent);
					pruneMissingFiles();
					int saveStatus = contentStore.saveLibraryContent(dataLoader.books, userSettings.title);
					if (saveStatus != 0){
						Alert allAlert = new Alert("", "Saving of Library failed", null, AlertType.ERROR) ;
						allAlert.setTimeout(4000);
						display.setCurrent(allAlert,booksList);
					}
				}
				else {
					BookInfo[] nb = dataLoader.books;
					for (int i = 0; i < nb.length; i++) {
						if(!booksList.containsItem(nb[i])) {
							booksList.insertItem(nb[i], i);
						}
					}
					pruneMissingFiles();
					contentStore.saveLibraryContentFromVector(booksList.items, userSettings.title);
					libraryContent = booksList.getItems();
					booksList.removeAllItems();
					libraryContent = ContentStore.sortLibraryContent(libraryContent,8);
					booksList.addItems(libraryContent);
				}
			}
			else {
				pruneMissingFiles();
			}
			booksList.refresh();

			scanForTracks(booksList.getItems());
			booksList.removeCommand(cmdBlank);
			booksList.removeCommand(cmdCancelBack);
			addListCommands();
			
			booksList.setTextMode(false);
			return;
		}

		else if (resultCode == 2)
		{
			downloadPending = true;
			if(downloadScreen.mode != 0) {
				downloadScreen.activeIssue.downloaded = true;
				downloadScreen.activeIssue.position = 0L;
				BookInfo newItem = new BookInfo();
				newItem.author = downloadScreen.activeIssue.title;
				newItem.series = downloadScreen.activeIssue.description;
				newItem.title = downloadScreen.activeIssue.key;
				newItem.setPosition(0L);
				newItem.isDownloaded = false;
				if(downloadScreen.activeIssue.duration == 0) {
					downloadScreen.activeIssue.duration = (int) computeDuration(downloadScreen.activeIssue.path) / 1000;
					downloadScreen.activeIssue.durationText = formatTime(downloadScreen.activeIssue.duration);
				}
				newItem.startTime = downloadScreen.activeIssue.duration * 1000;
				newItem.durationMillis = downloadScreen.activeIssue.duration * 1000;
				newItem.genre = downloadScreen.activeIssue.path;
				deviceList.addItem(newItem);
				contentStore.saveSubscriptions(subscriptionList.getGroups(), userSettings.title);
				if(downloadScreen.activeIssue.freeContent) {
					Subscription subLi = subscriptionList.findGroupBySubItem(downloadScreen.activeIssue);
					if(subLi.enabled) {
						freeListen();
					}
					else
					{
					welcomeScreen.welcomeText = localize("FREELISTEN6") + " " + downloadScreen.activeIssue.title + ". | " +
					localize("FREELISTEN7");
					welcomeScreen.setAtEnd(true);
					welcomeScreen.removeCommand(cmdConfirm);
					welcomeScreen.removeCommand(cmdCancelBack);
					welcomeScreen.removeCommand(cmdBack);
					welcomeScreen.removeCommand(cmdBlank);
					welcomeScreen.removeCommand(cmdYes);
					welcomeScreen.removeCommand(cmdNo);
					welcomeScreen.addCommand(cmdYes);
					welcomeScreen.addCommand(cmdNo);
					display.setCurrent(welcomeScreen);
					}
				}
				else{
				if (motorolaModel == false){
					Form newForm = new Form(localize("DOWNLOAD_CAPTION"));
					targetScreen = newForm;
					newForm.append(localize("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + downloadScreen.activeIssue.title + ")");
					newForm.setCommandListener(this);
					newForm.addCommand(cmdYes);
					newForm.addCommand(cmdNo);
			}
				else{
				Alert newAlert = new Alert(localize("DOWNLOAD_CAPTION"),localize("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + downloadScreen.activeIssue.title + ")", null, AlertType.INFO);
				targetScreen = newAlert;
				newAlert.setCommandListener(this);
				newAlert.addCommand(cmdYes);
				newAlert.addCommand(cmdNo);
				}
				display.setCurrent(targetScreen);
				}
				return;
			}

			loadDuration(downloadScreen.activeDownload);
			downloadScreen.activeDownload.setPosition(0L);
			downloadScreen.activeDownload.isDownloaded = false;
			contentStore.saveLibraryItem(downloadScreen.activeDownload, userSettings.title);
			deviceList.addItem(downloadScreen.activeDownload);
				if (motorolaModel == false){
					Form newForm = new Form(localize("DOWNLOAD_CAPTION"));
					targetScreen = newForm;
					newForm.append(localize("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + downloadScreen.activeDownload.author + ")");
					newForm.setCommandListener(this);
					newForm.addCommand(cmdYes);
					newForm.addCommand(cmdNo);
			}
				else{
				Alert newAlert = new Alert(localize("DOWNLOAD_CAPTION"),localize("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + downloadScreen.activeDownload.author + ")", null, AlertType.INFO);
				targetScreen = newAlert;
				newAlert.setCommandListener(this);
				newAlert.addCommand(cmdYes);
				newAlert.addCommand(cmdNo);
			}
		}

		else if (resultCode == 3)
		{
			if(dataLoader.subscriptions != null) {
				if(subscriptionList.getItemCount() == 0)
				{
					subscriptionList.addItems(dataLoader.subscriptions);
				}
				else
				{
					for(int i = 0; i < dataLoader.subscriptions.length; i++) {
						if(!subscriptionList.updateGroup(dataLoader.subscriptions[i])) {
						subscriptionList.addItem(dataLoader.subscriptions[i]);
						}
					}
				}
				contentStore.saveSubscriptions(subscriptionList.getItemCount() == 0 ? dataLoader.subscriptions : subscriptionList.getGroups(), userSettings.title);
			}
			subscriptionList.refresh();
			subscriptionList.removeCommand(cmdBlank);
			subscriptionList.removeCommand(cmdCancelBack);
			if(subscriptionList.subMode)
				showSubscriptions();
			addSubscriptionCommands();
			subscriptionList.setTextMode(false);
			return;
		}

		else if (resultCode == 4)
		{
			subscriptionList.setTextMode(false);
			subscriptionList.setSubMode(true);
			return;
		}

		else if (resultCode == 5)
		{
			BookInfo book = dataLoader.currentBook;
			booksList.getSelectedItem().series = book.series;
			booksList.getSelectedItem().asin = book.asin;
			dataLoader.fetchImage(book.asin);
			return;
		}

		else if (resultCode == 6)
		{
			booksList.removeCommand(cmdBlank);
			booksList.removeCommand(cmdCancelBack);
			addListCommands();
			booksList.setTextMode(false);
			titleDetails.setProgram(booksList.getSelectedItem());
			titleDetails.coverImage = dataLoader.coverImage;
			titleDetails.removeCommand(cmdDownload);
			titleDetails.removeCommand(cmdBlank);
			titleDetails.removeCommand(cmdCancelBack);
			titleDetails.removeCommand(cmdBack);
			
			titleDetails.addCommand(cmdDownload);
			titleDetails.addCommand(cmdBack);
			targetScreen = titleDetails;
		}

		else if (resultCode == 7){
			markSelected();

			if (downloadScreen.activeDownload != bookView.book)
			{
				if (downloadScreen.activeDownload.isDownloaded) {
					replaceContent(downloadScreen.activeDownload, fileDownloader.path);
				}
			}

			downloadScreen.activeDownload = null;
			downloadScreen.activeIssue = null;

			downloadScreen.reset();
			downloadScreen.repaint();
			return;
		}

		else if (resultCode == 8){
			welcomeScreen.clear();
			if(dataLoader.subscriptions == null)
				return;
			freeListenList = new EpisodeList("Story Player");
			freeListenList.addCommand(cmdConfirm);
			freeListenList.addCommand(cmdCancelBack);
			freeListenList.setCommandListener(this);
			freeListenList.listener = this;
			if(freeListenList.getTitle() == null) {
				freeListenList.setHeading("StoryCloud Free Listen");
			} else
				freeListenList.setHeading(dataLoader.statusText);
			freeListenList.bottomText = localize("FREELISTEN_CHOOSE");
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
			booksList.removeCommand(cmdBlank);
			booksList.removeCommand(cmdCancelBack);
			subscriptionList.removeCommand(cmdBlank);
			subscriptionList.removeCommand(cmdCancelBack);
			addListCommands();
			addSubscriptionCommands();
			Alert httpErrorAlert = new Alert("Story Cloud", strings.getMessage("COMMS_ERROR_HTTP"), null, AlertType.ERROR);
			httpErrorAlert.setCommandListener(this);
			httpErrorAlert.addCommand(cmdConfirm);
			display.setCurrent(httpErrorAlert);
			booksList.setTextMode(false);
			subscriptionList.setTextMode(false);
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
			Alert httpErrorAlert = new Alert("Story Cloud", localize("COMMS_ERROR_HTTP"),
					null, AlertType.ERROR);
			httpErrorAlert.setCommandListener(this);
			httpErrorAlert.addCommand(cmdConfirm);
			targetScreen = httpErrorAlert;
		}
		else if (resultCode == -10) {
			Alert fullAlert = new Alert("Story Player", localize("CONTENT_MANAGER_NOT_ENOUGH_DISK_SPACE"),
					null, AlertType.INFO);
			fullAlert.setTimeout(3000);
			Displayable prevScreen = null;
			if(mode == 0) {
				prevScreen = bookView;
			}
			else if(mode == 1) {
				prevScreen = booksList;
			}
			else if(mode == 2) {
				prevScreen = deviceList;
			}
			else if(mode == 3) {
				prevScreen = subscriptionList;
			}
			else {
				prevScreen = booksList;
			}
			display.setCurrent(fullAlert, prevScreen);
			return;
		}
		else if(resultCode == -11) {
			booksList.removeCommand(cmdBlank);
			booksList.removeCommand(cmdCancelBack);
			addListCommands();
			booksList.setTextMode(false);
			return;
		}
		else
		{
			targetScreen = booksList;
		}
		display.setCurrent(targetScreen);
	}

	public final void returnToMain() {

		controlsScreen = null;
		if(downloadScreen != null && downloadScreen.shown) {
			display.setCurrent(downloadScreen);
			return;
		}
		if(mode == 0) {
			display.setCurrent(bookView);
			return;
		}
		if(mode == 1) {
			display.setCurrent(booksList);
		}
		else if(mode == 2) {
			display.setCurrent(deviceList);
		}
		else if(mode == 3) {
			display.setCurrent(subscriptionList);
		}
		else {
			display.setCurrent(booksList);
		}
		selectionChanged();
	}

	public final void leaveList() {

			if (mode == 3)
			{
				if(subscriptionList.subMode) {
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
		if (downloadScreen != null){
			downloadScreen.shown = false;
		}

		mode = listMode;
		if (userSettings.title == null)
		{
			// No user logged in: show the first list that has content
			if(deviceList.items != null && deviceList.items.size() != 0){
				display.setCurrent(deviceList);
				mode = 2;
				if(!dataLoader.jobRunning) {
					selectionChanged();
				}
			}
			else if(booksList.items != null && booksList.items.size() != 0){
				display.setCurrent(booksList);
				mode = 1;
				if(!dataLoader.jobRunning) {
					selectionChanged();
				}
			}
			else if(subscriptionList.items != null && subscriptionList.items.size() != 0){
				display.setCurrent(subscriptionList);
				mode = 3;
				if(!dataLoader.jobRunning) {
					selectionChanged();
				}
			}
			else
			{
				display.setCurrent(loginForm);
			}
		}
		else
		{
			returnToMain();
		}
	}

	private void loadLibrary() {
		booksList.removeAllItems();
		deviceList.removeAllItems();
		log("loadLibrary()");
		BookInfo[] libraryContent = new BookInfo[0];
		if(userSettings.title != null) {
			libraryContent = contentStore.getLibraryContent(userSettings.title);
			updateProgress(70);
		}
		scanForTracks(libraryContent);
		updateProgress(80);
		booksList.addItems(libraryContent);
		libraryContent = booksList.getItems();
		libraryContent = ContentStore.filterLibraryContent(libraryContent, 4);
		deviceList.addItems(libraryContent);
		pruneMissingFiles();
		updateProgress(90);
		loadSubscriptions();
			refreshBookmarkList();
			updateProgress(95);
		}

	private void loadSubscriptions() {
		Subscription[] subs = contentStore.getSubscriptions(userSettings.title);
		subscriptionList.removeAllItems();
		if(subs.length == 0) {
			removeSubscriptionCommands();
			subscriptionList.addCommand(cmdRefreshList);
			subscriptionList.addCommand(cmdBack);
			}
			else {
				subscriptionList.addItems(subs);
			}
	}

	private void restoreLastPlayed() {
		String lastPlayed = ContentStore.readLastPlayed(userSettings.title);
		log("lastPlayed " + lastPlayed);
		if(lastPlayed == null) {
			return;
		}
		BookInfo nowPlaying = booksList.findItemByKey(lastPlayed);
		if(nowPlaying != null) {
			log("found the book");
			nowPlaying.setPosition(ContentStore.readLastPosition(userSettings.title));
			bookView.setBook(nowPlaying);
			booksList.setSelectedItem(nowPlaying);
		}
		else {
			Category nowPlaying2 = subscriptionList.findSubItemByKey(lastPlayed);
			if(nowPlaying2 != null) {
				log("found the issue");
				nowPlaying2.position = ContentStore.readLastPosition(userSettings.title);
				bookView.setListeningItem(nowPlaying2);
			} else {
				nowPlaying = deviceList.findItemByKey(lastPlayed);
				if(nowPlaying == null) {
					return;
				}
				log("found the book in local");
				nowPlaying.setPosition(ContentStore.readLastPosition(userSettings.title));
				bookView.setBook(nowPlaying);
			}
		}
		bookView.loadBook(false, false);

	}

	private void fillPreferences() {
		log("loadSettings()");
		listPreferences.setBookLines(userSettings.startTime);
		listPreferences.setSubscriptionLines(userSettings.endTime);
		playerPreferences.setJumpBackSeconds(userSettings.height);
		playerPreferences.setVolume(userSettings.depth);
		bookView.setVolume(userSettings.depth);
		bookView.seekSeconds = userSettings.height;
		downloadForm.setLengthIndex(userSettings.width);
		bitrateCalculator.setLengthChoice(userSettings.width);
		onVacation = userSettings.vacationMode;
		if(onVacation) {
			listPreferences.setVacationMode(true);
		}
	}

private void saveAutoRefreshOptions() {

		BookInfo book;

		if(mode == 2) {
			BookInfo localBook = deviceList.getSelectedItem();
			localBook.isPurchased = bitrateCalculator.isAutoRefresh();
			localBook.trackCount = bitrateCalculator.getRefreshHour();
			localBook.endTime = bitrateCalculator.getEndTime();
			book = booksList.findItemByKey(localBook.title);
			if(book != null) {
				book.isPurchased = bitrateCalculator.isAutoRefresh();
				book.trackCount = bitrateCalculator.getRefreshHour();
				book.endTime = bitrateCalculator.getEndTime();
			}
		}
		else {
			book = booksList.getSelectedItem();
			
			book.isPurchased = bitrateCalculator.isAutoRefresh();
			book.trackCount = bitrateCalculator.getRefreshHour();
			book.endTime = bitrateCalculator.getEndTime();
			if(book.startTime != 0L){
				book = deviceList.findItemByKey(book.title);
				book.isPurchased = bitrateCalculator.isAutoRefresh();
				book.trackCount = bitrateCalculator.getRefreshHour();
				book.endTime = bitrateCalculator.getEndTime();
			}
		}
		book.isFavorite = false;
		contentStore.saveLibraryItem(book, userSettings.title);
		saveSettings();
		display.setCurrent(choiceDialog);
	}

private void saveSettings() {
		log("save settings");
		log("user " + userSettings.title);
		onVacation = listPreferences.isVacationMode();
		userSettings.startTime = booksList.layoutStyle;
		userSettings.endTime = subscriptionList.layoutStyle;
		userSettings.width = bitrateCalculator.getLengthChoice();
		userSettings.sampleCount = bitrateCalculator.getRefreshBytes();
		userSettings.height = playerPreferences.getJumpBackSeconds();
		userSettings.depth = playerPreferences.getVolume();
		userSettings.vacationMode = onVacation;
		if(userSettings.title == null) {
			userSettings.title = "aud_free";
		}
		appSettings.saveSettings(userSettings);
		SettingsStore.setLanguage(userSettings.language);
		SettingsStore.setLastUser(userSettings.title);
	}
	
	private void savePlayback() {
		log("save playback");
		log("user " + userSettings.title);
		Category subscription = bookView.book == null ? bookView.listeningItem : subscriptionList.findSubItemByKey(bookView.book.title);
		if(bookView.book != null && subscription == null) {
			BookInfo book = bookView.book;
			book.setPosition(bookView.getSectionPosition());
			contentStore.saveLibraryItem(book, userSettings.title);
			ContentStore.saveLastPlayed(book.title,userSettings.title);
			ContentStore.saveLastPosition(book.position,userSettings.title);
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
			contentStore.saveSubscriptions(subscriptionList.getGroups(),userSettings.title);
			ContentStore.saveLastPlayed(subscription.key,userSettings.title);
			ContentStore.saveLastPosition(subscription.position,userSettings.title);
		}
	}

	public final void queueCurrentTrack() {
		if(fileDownloader.waiting) {
			return;
		}
		PlaybackState state = new PlaybackState();
		String path;
		if(downloadScreen.mode == 0) {
			BookInfo book = downloadScreen.activeDownload;
			if(book == null) {
				return;
			}
			if(fileDownloader.forceRestart) {
				return;
			}
			state.book = book;
			state.partSeconds = book.currentTrack;
			state.startSecond = book.rating;
			path = book.genre;
		}
		else
		{
			Category issue = downloadScreen.activeIssue;
			if(issue == null) {
				return;
			}
			if(fileDownloader.forceRestart) {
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
		downloadScheduler.enqueueFirst(state);
	}

	private void saveQueue() {
		contentStore.saveDownloads(downloadScheduler.getQueue(), userSettings.title);
	}
	
	private void refreshLibrary() {
		log("refresh library " + mode);
		if(userSettings.title == null || userSettings.title.equals("aud_free")) {
			display.setCurrent(loginForm);
			return;
		}
		if(dataLoader.jobRunning) {
			return;
		}
		if(mode == 1) {
			removeListCommands();
			booksList.addCommand(cmdBlank);
			booksList.addCommand(cmdCancelBack);
			
			dataLoader.display = booksList;
			dataLoader.syncLibrary(userSettings.title, userSettings.password, 0);
		}
		else if(mode == 3) {
			removeSubscriptionCommands();
			subscriptionList.addCommand(cmdBlank);
			subscriptionList.addCommand(cmdCancelBack);
			dataLoader.display = subscriptionList;
			dataLoader.syncSubscriptions(userSettings.title, userSettings.accountGroupId);
		}
	}

	public final void fetchFreeListenList() {
		String channel = getAppProperty("Channel");
		welcomeScreen.logMode = true;
		welcomeScreen.atStart = false;
		welcomeScreen.setAtEnd(false);
		welcomeScreen.welcomeText = localize("FREELISTEN_WAIT");
		welcomeScreen.removeCommand(cmdYes);
		welcomeScreen.removeCommand(cmdNo);
		welcomeScreen.addCommand(cmdBlank);
		welcomeScreen.addCommand(cmdCancelBack);
		dataLoader.display = welcomeScreen;
		dataLoader.fetchFreeContent(channel);
	}

	public final void startFreeListen() {
		welcomeScreen.atStart = false;
		Subscription sub = freeListenList.getCurrent();
		
		if(!subscriptionList.updateGroup(sub)) {
		subscriptionList.addItem(sub);
		}
		addSubscriptionCommands();
		Thread delayThread = new Thread() {

			public final void run() {
				Subscription sub2 = getFreeListenList(Audible.this).getCurrent();
				updateIssueDownloads(sub2);
			}
		};
		delayThread.start();

		display.setCurrent(downloadScreen);
	}



    public final void freeListen() {
        Thread scheduleThread = new Thread(){
            private final Audible owner;
            {
                this.owner = Audible.this;
            }

            public final void run() {
                Subscription subscription;
                if (!(subscription = Audible.getSubscriptionList(this.owner).findGroupBySubItem(Audible.getDownloadScreen(this.owner).activeIssue)).enabled) {
                    subscription.autoDownload = true;
                    Audible.getScheduleForm(this.owner).updatePending = true;
                    Audible.getScheduleForm(this.owner).setAutoDownload(subscription.autoDownload);
                    Audible.getScheduleForm(this.owner).setIssue(subscription);
                    Audible.getScheduleForm(this.owner).refreshDestinations();
                    subscription.formatName = Audible.getScheduleForm(this.owner).getFormat();
                    Audible.getContentStore(this.owner).saveSubscriptions(this.owner.getItems(), Audible.getUserSettings(this.owner).title);
                }
            }
        };
        scheduleThread.start();
        Alert alert = new Alert(Audible.localize("FREELISTEN_CG"), new StringBuffer().append(Audible.localize("FREELISTEN8")).append(" ").append(this.freeListenList.getCurrent().author).append(" ").append(Audible.localize("FREELISTEN9")).append(" ").append(Audible.localize("FREELISTEN12")).toString(), null, AlertType.INFO);
        alert.setCommandListener(this);
        alert.addCommand(this.cmdYes);
        alert.addCommand(this.cmdNo);
        this.display.setCurrent(alert);
    }

    private void chooseFreeListen() {
        this.startFreeListen();
    }

    public final void showFreeListen() {
        String channelName = this.getAppProperty("Channel");
        if (channelName == null) {
            this.display.setCurrent(this.bookView);
            return;
        }
        if (this.welcomeScreen == null) {
            this.createWelcomeScreen();
        }
        this.welcomeScreen.setInMenu(true);
        this.welcomeScreen.atStart = false;
        this.welcomeScreen.logMode = false;
        this.welcomeScreen.atStart = true;
        this.welcomeScreen.setAtEnd(false);
        this.welcomeScreen.removeCommand(this.cmdConfirm);
        this.welcomeScreen.removeCommand(this.cmdCancelBack);
        this.welcomeScreen.removeCommand(this.cmdBack);
        this.welcomeScreen.removeCommand(this.cmdBlank);
        this.welcomeScreen.removeCommand(this.cmdYes);
        this.welcomeScreen.removeCommand(this.cmdNo);
        this.welcomeScreen.addCommand(this.cmdYes);
        this.welcomeScreen.addCommand(this.cmdNo);
        this.welcomeScreen.title = "AudibleAir Free Listen";
        this.welcomeScreen.welcomeText = Audible.localize("FREELISTEN1");
        this.display.setCurrent(this.welcomeScreen);
        this.welcomeScreen.repaint();
    }

    private void replaceContent(BookInfo bookInfo, String bookUrl) {
        log("replaceContent");
        FileConnection fileConnection = null;
        FileConnection tempConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(bookUrl, Connector.READ_WRITE);
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.close();
            // wait until the original file is released before renaming the new one over it
            while (fileConnection.isOpen()) {
                Thread.sleep(100L);
            }
            tempConnection = (FileConnection)Connector.open(bookUrl + "tmp2");
            tempConnection.rename(bookUrl.substring(bookUrl.lastIndexOf(47) + 1));
            tempConnection.close();
            bookInfo.isSample = false;
            bookInfo.setPosition(0L);
            bookInfo.isDownloaded = false;
            BookInfo bookInfo2 = this.booksList.findItemByKey(bookInfo.title);
            bookInfo2.isSample = false;
            bookInfo2.setPosition(0L);
            bookInfo2.isDownloaded = false;
            BookInfo[] vector = this.booksList.getItems();
            this.importTrack(StringUtil.replaceAll(bookUrl, "file:///", ""), vector);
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

    public final void showTitleDetails() {
        if (this.mode == 1) {
            if (this.booksList.getSelectedIndex() != -1) {
                if (this.booksList.getSelectedItem().startTime != 0L) {
                    this.showFileDetails(this.booksList.getSelectedItem());
                    return;
                }
                this.removeListCommands();
                this.booksList.addCommand(this.cmdBlank);
                this.booksList.addCommand(this.cmdCancelBack);
                this.dataLoader.display = this.booksList;
                Audible.log("get book details");
                this.dataLoader.fetchBookDetails(this.booksList.getSelectedItem().title);
            }
        } else if (this.mode == 2) {
            if (this.deviceList.getSelectedIndex() != -1) {
                this.showFileDetails(this.deviceList.getSelectedItem());
            }
        } else if (this.mode == 0) {
            Category category = null;
            if (this.bookView.book != null) {
                BookInfo bookInfo = this.bookView.book;
                bookInfo.series = this.bookView.getBookTitle();
                this.titleDetails.setProgram(bookInfo);
                category = null;
            } else if (this.bookView.listeningItem != null) {
                category = this.bookView.listeningItem;
                this.titleDetails.setProgram(null);
            } else {
                return;
            }
            this.titleDetails.setSummary(category);
            this.titleDetails.coverImage = this.bookView.getCoverArt();
            this.titleDetails.removeCommand(this.cmdDownload);
            this.titleDetails.removeCommand(this.cmdBlank);
            this.titleDetails.removeCommand(this.cmdCancelBack);
            this.titleDetails.removeCommand(this.cmdBack);
            this.titleDetails.addCommand(this.cmdBlank);
            this.titleDetails.addCommand(this.cmdBack);
            this.display.setCurrent(this.titleDetails);
        }
    }

    public final PlaybackState peekQueuedDownload() {
        return this.downloadScheduler.peek();
    }

    public final PlaybackState[] getQueuedDownloads() {
        return this.downloadScheduler.getQueue();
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
        this.subscriptionList.setTextMode(false);
        this.subscriptionList.repaint();
        this.updateIssueDownloads(subscription);
    }

    public final boolean confirmFinished(boolean play) {
        Audible.log("checkForAutoRefreshContent");
        FileConnection fileConnection = null;
        try {
            BookInfo bookInfo = this.bookView.book;
            String replacementUrl = bookInfo.genre + "tmp2";
            fileConnection = (FileConnection)Connector.open(replacementUrl, Connector.READ_WRITE);
            if (this.downloadScreen.activeDownload == bookInfo) {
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

    public final boolean refreshContent(BookInfo bookInfo, boolean skipIfDownloading) {
        Audible.log("checkForAutoRefreshContent");
        FileConnection fileConnection = null;
        try {
            String replacementUrl = bookInfo.genre + "tmp2";
            fileConnection = (FileConnection)Connector.open(replacementUrl, Connector.READ_WRITE);
            if (skipIfDownloading && this.downloadScreen.activeDownload == bookInfo) {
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

    public final void updateIssueDownloads(Subscription subscription) {
        int n = subscription.maxIssues;
        Category[] issueList = subscription.issues;
        if (issueList == null) {
            this.contentStore.saveSubscriptions(this.getItems(), this.userSettings.title);
            return;
        }
        if (issueList.length == 0) {
            this.contentStore.saveSubscriptions(this.getItems(), this.userSettings.title);
            return;
        }
        int n2 = 0;
        for (int i = 0; i < issueList.length; ++i) {
            if (!issueList[i].downloaded) continue;
            ++n2;
        }
        if (n2 >= n) {
            for (int i = issueList.length - 1; i >= 0; --i) {
                if (!issueList[i].downloaded) continue;
                this.deleteIssue(issueList[i]);
                break;
            }
        }
        for (int i = 0; i < issueList.length; ++i) {
            if (issueList[i].downloaded) continue;
            this.downloadIssue(issueList[i]);
            break;
        }
        this.contentStore.saveSubscriptions(this.getItems(), this.userSettings.title);
    }

    public final void downloadIssue(Category category) {
        if (category == null) {
            return;
        }
        if (this.fileDownloader.waiting) {
            this.downloadForm.setMode(1);
            this.downloadForm.setItem(category);
            this.downloadForm.setCommandListener(this);
            this.downloadForm.listRoots();
            this.beginTransfer(false);
        } else {
            PlaybackState playbackState = new PlaybackState();
            playbackState.section = category;
            playbackState.title = this.downloadForm.getSelectedRoot();
            this.downloadScheduler.enqueue(playbackState);
        }
    }

    public final void loadPlayerOptions() {
        this.bookView.setVolume(this.playerPreferences.getVolume());
    }

    public final void savePlayerOptions() {
        this.playerPreferences.setVolume(this.bookView.volume);
    }

    public final void loadTimerSetting() {
        this.bookView.seekSeconds = this.playerPreferences.getJumpBackSeconds();
    }

    public final void playContent(BookInfo bookInfo, boolean fromBookmark, boolean startOver) {
        Audible.log(new StringBuffer().append("play ").append(bookInfo.title).toString());
        Audible.log(new StringBuffer().append("played trought=").append(bookInfo.isDownloaded).toString());
        Audible.log(new StringBuffer().append("playpos: ").append(bookInfo.position).toString());
        if (bookInfo.startTime == 0L) {
            return;
        }
        if (bookInfo != this.bookView.book || fromBookmark || startOver) {
            this.savePlayback();
            this.bookView.stopPlayback();
            this.bookView.markOpening();
            if (fromBookmark) {
                bookInfo.setPosition(this.bookmarkListView.getSelectedPosition() - bookInfo.fileSize);
            }
            if (startOver) {
                bookInfo.isSample = false;
                bookInfo.setPosition(0L);
                bookInfo.isDownloaded = false;
            }
            this.bookView.setBook(bookInfo);
            if (bookInfo.isDownloaded) {
                this.confirmFinished(false);
            }
            this.bookView.seekSeconds = this.userSettings.height;
            if (!this.bookView.skipInit) {
                this.bookView.setVolume(this.userSettings.depth);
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
        this.display.setCurrent(this.bookView);
    }

    public final void playIssue(Category category, boolean fromBookmark) {
        if (!category.downloaded) {
            return;
        }
        if (category != this.bookView.listeningItem || fromBookmark) {
            this.bookView.stopPlayback();
            this.bookView.markOpening();
            if (fromBookmark) {
                category.position = this.bookmarkListView.getSelectedPosition();
            }
            this.bookView.setListeningItem(category);
            this.bookView.seekSeconds = this.userSettings.height;
            if (!this.bookView.skipInit) {
                this.bookView.setVolume(this.userSettings.depth);
            }
            this.bookView.loadBook(true, false);
        }
        if (this.mode != 0) {
            this.listMode = this.mode;
        }
        this.mode = 0;
        this.display.setCurrent(this.bookView);
    }

    public final void addBookmark(BookInfo bookInfo, long positionMillis, boolean backToPlayer) {
        int n;
        String itemKey = bookInfo.title;
        for (n = 1; this.bookmarkListView.hasKeyPrefix(itemKey + "_" + n); ++n) {
        }
        String[] bookmarkRecord = new String[]{itemKey + "_" + n, bookInfo.author, "" + positionMillis};
        ContentStore.storeBookmark(bookmarkRecord, this.userSettings.title);
        Alert alert = new Alert("Add Bookmark", "New Bookmark added", null, AlertType.INFO);
        if (backToPlayer) {
            this.display.setCurrent(alert, this.bookView);
        } else {
            this.display.setCurrent(alert, this.bookmarkListView);
        }
        this.refreshBookmarkList();
    }

    public final void addIssueBookmark(Category category, long positionMillis, boolean backToPlayer) {
        int n;
        String itemKey = category.key;
        for (n = 1; this.bookmarkListView.hasKeyPrefix(itemKey + "_" + n); ++n) {
        }
        String[] bookmarkRecord = new String[]{category.key + "_" + n, category.title, "" + positionMillis};
        ContentStore.storeBookmark(bookmarkRecord, this.userSettings.title);
        Alert alert = new Alert("Add Bookmark", "New Bookmark added", null, AlertType.INFO);
        if (backToPlayer) {
            this.display.setCurrent(alert, this.bookView);
        } else {
            this.display.setCurrent(alert, this.bookmarkListView);
        }
        this.refreshBookmarkList();
    }

    public final void saveBookmark() {
        String bookmarkKey = this.bookmarkListView.getSelectedKey();
        String bookmarkTitle = this.bookmarkForm.getTitleText();
        String bookmarkTime = "" + this.bookmarkForm.getDurationMillis();
        String[] bookmarkRecord = new String[]{bookmarkKey, bookmarkTitle, bookmarkTime};
        ContentStore.storeBookmark(bookmarkRecord, this.userSettings.title);
        this.refreshBookmarkList();
    }

    public final void deleteSelectedBookmark() {
        if (this.bookmarkListView.getSelectedIndex() != -1) {
            ContentStore.removeBookmark(this.bookmarkListView.getSelectedKey(), this.userSettings.title);
            this.refreshBookmarkList();
            this.bookmarkListView.removeCommand(this.playCommand);
            this.bookmarkListView.removeCommand(this.cmdAddBookmark);
            this.bookmarkListView.removeCommand(this.cmdEditBookmark);
            this.bookmarkListView.removeCommand(this.cmdDeleteItem);
            this.bookmarkListView.removeCommand(this.cmdBack);
            this.bookmarkListView.removeCommand(this.cmdBlank);
            if (this.bookmarkListView.size() > 0) {
                this.bookmarkListView.addCommand(this.playCommand);
                this.bookmarkListView.addCommand(this.cmdAddBookmark);
                this.bookmarkListView.addCommand(this.cmdEditBookmark);
                this.bookmarkListView.addCommand(this.cmdDeleteItem);
            } else if (this.bookView.book == null && this.bookView.listeningItem == null) {
                this.bookmarkListView.addCommand(this.cmdBlank);
            } else {
                this.bookmarkListView.addCommand(this.cmdAddBookmark);
            }
            this.bookmarkListView.addCommand(this.cmdBack);
            this.display.setCurrent(this.bookmarkListView);
        }
    }

    public final void deleteBookmarks(String keyPrefix) {
        if (this.bookmarkListView != null) {
            Vector vector = this.bookmarkListView.findKeysWithPrefix(keyPrefix);
            for (int i = 0; i < vector.size(); ++i) {
                ContentStore.removeBookmark((String)vector.elementAt(i), this.userSettings.title);
            }
            this.refreshBookmarkList();
            this.bookmarkListView.removeCommand(this.playCommand);
            this.bookmarkListView.removeCommand(this.cmdAddBookmark);
            this.bookmarkListView.removeCommand(this.cmdEditBookmark);
            this.bookmarkListView.removeCommand(this.cmdDeleteItem);
            this.bookmarkListView.removeCommand(this.cmdBack);
            this.bookmarkListView.removeCommand(this.cmdBlank);
            if (this.bookmarkListView.size() > 0) {
                this.bookmarkListView.addCommand(this.playCommand);
                this.bookmarkListView.addCommand(this.cmdAddBookmark);
                this.bookmarkListView.addCommand(this.cmdEditBookmark);
                this.bookmarkListView.addCommand(this.cmdDeleteItem);
            } else if (this.bookView.book == null && this.bookView.listeningItem == null) {
                this.bookmarkListView.addCommand(this.cmdBlank);
            } else {
                this.bookmarkListView.addCommand(this.cmdAddBookmark);
            }
            this.bookmarkListView.addCommand(this.cmdBack);
        }
    }

    public final void refreshBookmarkList() {
        this.bookmarkListView.deleteAll();
        String[][] bookmarkRecords = ContentStore.readBookmarks(this.userSettings.title);
        for (int i = 0; i < bookmarkRecords.length; ++i) {
            this.bookmarkListView.appendBookmark(bookmarkRecords[i][0], bookmarkRecords[i][1], Long.parseLong(bookmarkRecords[i][2]), null);
        }
        this.bookmarkListView.removeCommand(this.playCommand);
        this.bookmarkListView.removeCommand(this.cmdAddBookmark);
        this.bookmarkListView.removeCommand(this.cmdEditBookmark);
        this.bookmarkListView.removeCommand(this.cmdDeleteItem);
        this.bookmarkListView.removeCommand(this.cmdBack);
        this.bookmarkListView.removeCommand(this.cmdBlank);
        if (this.bookmarkListView.size() > 0) {
            this.bookmarkListView.addCommand(this.playCommand);
            this.bookmarkListView.addCommand(this.cmdAddBookmark);
            this.bookmarkListView.addCommand(this.cmdEditBookmark);
            this.bookmarkListView.addCommand(this.cmdDeleteItem);
        } else if (this.bookView.book == null && this.bookView.listeningItem == null) {
            this.bookmarkListView.addCommand(this.cmdBlank);
        } else {
            this.bookmarkListView.addCommand(this.cmdAddBookmark);
        }
        this.bookmarkListView.addCommand(this.cmdBack);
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
        this.deviceList.removeItem(bookInfo);
        this.contentStore.saveLibraryItem(bookInfo, this.userSettings.title);
        BookInfo book = this.booksList.findItemByKey(bookInfo.title);
        if (book != null && book != bookInfo && book.startTime != 0L) this.deleteContent(book);
        if (this.mode == 2) {
            Category category = this.subscriptionList.findSubItemByKey(bookInfo.title);
            if (category != null) {
                category.downloaded = false;
            }
        }
    }

    public final void deleteIssue(Category category) {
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
        this.deviceList.removeItem(this.deviceList.findItemByKey(category.key));
    }

    private void deleteFile(String targetUrl) {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open(targetUrl);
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



    // shown list (mode): 1 = books, 2 = on device, 3 = subscriptions
    // list that skipping moves through (listMode): 1 = books, 2 = on device
    
    // fields for managing the UI objects for different
    // screens in the application.
    
     // commands for use within this MIDlet
    
     public final void nextScreen() {
        
        if(mode == 1)
        {
            display.setCurrent(deviceList);
            mode = 2;
        }
        else if(mode == 2)
        {
            display.setCurrent(subscriptionList);
            mode = 3;
        }
        else if(mode == 3)
        {
            display.setCurrent(booksList);
            mode = 1;
        }
        
        selectionChanged();
    }
    
      public final void previousScreen() {
        
        if(mode == 1)
        {
            display.setCurrent(subscriptionList);
            mode = 3;
        }
        else if(mode == 2)
        {
            display.setCurrent(booksList);
            mode = 1;
        }
        else if(mode == 3)
        {
            display.setCurrent(deviceList);
            mode = 2;
        }
        
        selectionChanged();
    }
    
    /**
      * Skips to the next item and starts loading it
      */
     public final void skipToNext()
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
            Category item2 = takeNextIssue();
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
    public final void skipToPrevious()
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
            Category item2 = takePreviousIssue();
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
            BookInfo item3 = deviceList.getNextItem();
            if(item3 == null)
                return null;
            deviceList.setSelectedItem(item3);
            return item3;
        } else
        if(listMode == 1)
        {
            BookInfo item3 = booksList.getNextItem();
            if(item3 == null)
                return null;
            do
            {
                booksList.setSelectedItem(item3);
                if(item3.startTime != 0L)
                    return item3;
                item3 = booksList.getNextItem();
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
            item2 = deviceList.getPreviousItem();
            if(item2 == null)
                return null;
            else
            {
                deviceList.setSelectedItem(item2);
                return item2;
            }
        }
        if(listMode == 1)
        {
            item2 = booksList.getPreviousItem();
            if(item2 == null)
                return null;
            item = item2;
            do
            {
                booksList.setSelectedItem(item);
                if(item.startTime != 0L)
                    return item;
                item = booksList.getPreviousItem();
                if(item == null)
                    return null;
            } while(true);
        } else
        {
            return null;
        }
    }

     public final Category takeNextIssue()
    {
        Category item = subscriptionList.getNextSubItem();
        subscriptionList.selectSubItem(item);
        return item;
    }

     /**
      * Move backwards through the multiple parts of one audio book
      */
     public final Category takePreviousIssue()
    {
        Category item = subscriptionList.getPreviousSubItem();
        if(item == null)
        {
            return null;
        } else
        {
            subscriptionList.selectSubItem(item);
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
            return !fileDownloader.waiting;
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
            if(reader.partFlag != 1)
            {
                
                result = true;
            } 
            else
            {
                fc.close();
                String s = info.genre + "tmp2";
                fc = (FileConnection)Connector.open(s, Connector.READ);
                if(fc.exists())
                {
                    fc.close();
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
                    fc.close();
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
        if(downloadScreen.activeDownload != null && downloadScreen.activeDownload.title.equals(title))
            return true;
        if(downloadScreen.activeIssue != null && downloadScreen.activeIssue.productId.equals(title))
            return true;
        PlaybackState queuedDownloads[] = getQueuedDownloads();
        for(int i = 0; i < queuedDownloads.length; i++)
        {
            if(queuedDownloads[i].book != null && queuedDownloads[i].book.title.equals(title))
                return true;
            if(queuedDownloads[i].section != null && queuedDownloads[i].section.productId.equals(title))
                return true;
        }

        return false;
    }
    
    /**
     * Prepares things to start the download process.
     */
     public final void startDownload()
    {
        downloadForm.setWhen(0);
        if(mode == 1 || mode == 2)
        {
            BookInfo info = mode != 1 ? deviceList.getSelectedItem() : booksList.getSelectedItem();
            if(info == null)
                return;
            if(isTitleQueued(info.title))
            {
                display.setCurrent(downloadScreen);
                return;
            }
            if(isFileIncomplete(info))
            {
                Alert alert = new Alert("Bookwave", localize("CONTENT_MANAGER_PROGRAM_ALREADY_DOWNLOADED"), null, AlertType.INFO);
                alert.setTimeout(3000);
                display.setCurrent(alert);
                return;
            }
            downloadForm.setMode(0);
            downloadForm.setContent(info);
            if(info.startTime > 0L)
                downloadForm.startFromLastHeard();
            else
                downloadForm.startFromStart();
            downloadForm.setCommandListener(this);
            downloadForm.listRoots();
            downloadForm.setLengthIndex(userSettings.width);
            downloadForm.updateSize();
        } else
        {
            if(mode != 3)
                return;
            Category item = subscriptionList.getSelectedSubItem();
            if(item == null)
                return;
            if(isTitleQueued(item.productId))
            {
                display.setCurrent(downloadScreen);
                return;
            }
            if(item.downloaded)
            {
                Alert alert = new Alert("Bookwave", localize("CONTENT_MANAGER_PROGRAM_ALREADY_DOWNLOADED"), null, AlertType.INFO);
                alert.setTimeout(3000);
                display.setCurrent(alert);
                return;
            }
            downloadForm.setMode(1);
            downloadForm.setItem(item);
            downloadForm.setCommandListener(this);
            downloadForm.listRoots();
        }
        display.setCurrent(downloadForm);
    }
    
    /**
     * Starts the download right away, or queues it if the downloader is busy
     * or a later time was chosen.
     */
    public final void beginTransfer(boolean flag)
    {
        if(downloadForm.sizeBytes > downloadForm.getSelectedRootSize())
        {
            Alert alert1 = new Alert("Information", "Not enough free space.", null, AlertType.INFO);
            alert1.setTimeout(3000);
            display.setCurrent(alert1, downloadForm);
            return;
        }
        int i;
        if(downloadForm.mode == 0)
            i = 0;
        else
        if(downloadForm.mode == 1)
            i = 1;
        else
            i = -1;
        if(i == 0)
        {
            if(isTitleQueued(downloadForm.info.title))
                return;
        } else
        if(isTitleQueued(downloadForm.item.productId))
            return;
        fileDownloader.maxSize = downloadForm.getSelectedRootSize();
        if(!fileDownloader.waiting || downloadForm.getWhen() != 0)
        {
            if(flag)
                return;
            PlaybackState state = new PlaybackState();
            if(i == 0)
            {
                BookInfo info = downloadForm.info;
                state.book = info;
                int j = downloadForm.getSelectedLengthSeconds();
                long l = downloadForm.getStartOffset();
                if(l == -1L)
                    l = startTimeForm.getPositionMillis() / 1000L;
                else
                if(l == -2L)
                    l = info.startTime / 1000L + info.fileSize / 1000L;
                if(l < 0L)
                    l = 0L;
                if(l + j > info.durationMillis / 1000L)
                    j = (int)(j + (info.durationMillis / 1000L - (l + j)));
                state.rate = "mp332";
                state.partSeconds = j;
                state.title = downloadForm.getSelectedRoot();
                state.startSecond = l;
            } else
            {
                state.section = downloadForm.item;
                state.title = downloadForm.getSelectedRoot();
            }
            downloadScheduler.enqueue(state);
        } else
        {
            downloadScreen.downloadedBytes = 0L;
            downloadScreen.totalBytes = -1L;
            downloadScreen.bytesPerSecond = 0L;
            if(i == 0)
            {
                fileDownloader.status = flag ? 7 : 2;
                BookInfo info1 = downloadForm.info;
                downloadScreen.mode = 0;
                downloadScreen.activeDownload = info1;
                int k = downloadForm.getSelectedLengthSeconds();
                if(flag)
                    k = bitrateCalculator.getRefreshSeconds();
                long l1 = downloadForm.getStartOffset();
                log("Start time choice = " + l1);
                if(l1 == -1L)
                {
                    l1 = startTimeForm.getPositionMillis() / 1000L;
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
                String dId = userSettings.title;
                boolean canUseTemp = false;
                if(l1 == info1.rating && k == info1.currentTrack)
                    canUseTemp = true;
                log("Can use temp = " + canUseTemp);
               
                log("start from = " + l1);
                info1.rating = (int)l1;
                info1.currentTrack = k;
                fileDownloader.setUrl(k != -1 ? "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic_partial.aa?product_id=" + info1.title + "&user_id=" + dId + "&codec=mp332" + "&start_second=" + l1 + "&end_second=" + (int)((long)k + l1) : "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic.aa?product_id=" + info1.title + "&user_id=" + dId + "&codec=mp332");
                String downLoadDir = downloadForm.getSelectedRoot();
                String targetDir;
                
                if (!motorolaModel) {
                    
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
               
                fileDownloader.setTarget("file:///" + targetDir + info1.title + ".aa", canUseTemp);
                info1.genre = "file:///" + targetDir + info1.title + ".aa";
                downloadScreen.activeDownload.genre = "file:///" + targetDir + info1.title + ".aa";
                contentStore.saveLibraryContent(booksList.getItems(), userSettings.title);
            } else
            {
                fileDownloader.status = 2;
                Category item1 = downloadForm.item;
                downloadScreen.mode = 1;
                downloadScreen.activeIssue = item1;
                downloadForm.getSelectedLengthSeconds();
                fileDownloader.setUrl(item1.url);
                String downLoadDir = downloadForm.getSelectedRoot();
                String targetDir;
                if (!motorolaModel) 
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
                
                fileDownloader.setTarget("file:///" + targetDir + item1.productId + ".aa", true);
                item1.path = "file:///" + targetDir + item1.productId + ".aa";
                downloadScreen.activeIssue.path = "file:///" + targetDir + item1.productId + ".aa";
                
                contentStore.saveSubscriptions(subscriptionList.getGroups(), userSettings.title);
            }
            fileDownloader.forceRestart = flag;
            fileDownloader.beginDownload();
            if(flag)
                return;
        }
        display.setCurrent(downloadScreen);
    }
    
    /**
     * Starts a queued download if the downloader is waiting.
     * @param playbackState the queued download
     */
     public final void resumeTransfer(PlaybackState playbackState)
    {
        if(!fileDownloader.waiting)
            return;
        downloadScreen.downloadedBytes = 0L;
        downloadScreen.totalBytes = -1L;
        downloadScreen.bytesPerSecond = 0L;
        if(playbackState.book != null)
        {
            fileDownloader.status = 2;
            BookInfo info = playbackState.book;
            downloadScreen.mode = 0;
            downloadScreen.activeDownload = info;
            int i = playbackState.partSeconds;
            long l = playbackState.startSecond;
            if(l < 0L)
                l = 0L;
            if(l + i > info.durationMillis / 1000L)
                i = (int)(i + (info.durationMillis / 1000L - (l + i)));
            String s1 = userSettings.title;
            boolean canUseTemp = false;
            if(l == info.rating && i == info.currentTrack)
                canUseTemp = true;
            log("Can use temp = " + canUseTemp);
            info.rating = (int)l;
            info.currentTrack = i;
            fileDownloader.setUrl(i != -1 ? "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic_partial.aa?product_id=" + info.title + "&user_id=" + s1 + "&codec=mp332" + "&start_second=" + l + "&end_second=" + (int)((long)i + l) : "http://cdl.bookwave.example/cgi-bin/aw_assemble_title_dynamic.aa?product_id=" + info.title + "&user_id=" + s1 + "&codec=mp332");
            String dir = playbackState.title;
            fileDownloader.maxSize = getFreeSpace(dir);
            String downLoadDir = "";
            if (!motorolaModel) {
              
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
          
            fileDownloader.setTarget("file:///" + downLoadDir + info.title + ".aa", canUseTemp);
            info.genre = "file:///" + downLoadDir + info.title + ".aa";
            downloadScreen.activeDownload.genre = "file:///" + downLoadDir + info.title + ".aa";
            contentStore.saveLibraryContent(booksList.getItems(), userSettings.title);
        } else
        {
            fileDownloader.status = 2;
            Category item = playbackState.section;
            downloadScreen.mode = 1;
            downloadScreen.activeIssue = item;
            fileDownloader.setUrl(item.url);
            String dir2 = playbackState.title;
            fileDownloader.maxSize = getFreeSpace(dir2);
            String downLoadDir = "";
            if (!motorolaModel) 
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
           
            fileDownloader.setTarget("file:///" + downLoadDir + item.productId + ".aa", true);
            item.path = "file:///" + downLoadDir + item.productId + ".aa";
            downloadScreen.activeIssue.path = "file:///" + downLoadDir + item.productId + ".aa";
           
            contentStore.saveSubscriptions(subscriptionList.getGroups(), userSettings.title);
        }
        fileDownloader.forceRestart = false;
        fileDownloader.beginDownload();
        downloadScheduler.dequeue(playbackState);
        saveQueue();
        downloadScreen.repaint();
        
    }



    public final void saveSchedule(){
        new Thread(){

            public final void run(){
                Subscription item = getScheduleForm(Audible.this).issue;
                item.autoDownload = getScheduleForm(Audible.this).isAutoDownload();
                item.formatName = getScheduleForm(Audible.this).getFormat();
                item.maxIssues = getScheduleForm(Audible.this).getIssuesToKeep();
                if (item.autoDownload){
                    scheduleForSubscription(item);
                }
                if (getScheduleForm(Audible.this).isDownloadNow()){
                    mergeContent(item);
                    return;
                }
                getContentStore(Audible.this).saveSubscriptions(getItems() ,getUserSettings(Audible.this).title);
            }
        }.start();
        if (this.scheduleForm.updatePending)
        {
            Alert msg = new Alert(localize("FREELISTEN_CG"),localize("FREELISTEN8")+" "+this.freeListenList.getCurrent().author+" "+localize("FREELISTEN9")+" "+localize("FREELISTEN12"), null,AlertType.INFO);
            msg.setCommandListener(this);
            msg.addCommand(cmdYes);
            msg.addCommand(cmdNo);
    		display.setCurrent(msg);
    	    return;
        }
		returnToMain();

    }
    public final void showTrack(BookInfo track){
        this.downloadForm.setMode(0);
        this.downloadForm.setContent(track);
        this.downloadForm.startFromLastHeard();
        this.downloadForm.listRoots();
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
            if (motorolaModel){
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
            FileConnection dirConnection = null;
            try{
                dirConnection = (FileConnection)Connector.open("file:///"+root, Connector.READ);
            	if(dirConnection.exists()){
                    Enumeration files = dirConnection.list();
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
					if (dirConnection!=null)dirConnection.close();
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
            SectionedFileReader sectionReader = null;
            BookInfo importedTrack= null;

            int size = (int)fileDesc.fileSize();

            in = fileDesc.openInputStream();
            if (in==null){
                log("in null");
            }else {
                sectionReader = new SectionedFileReader(in,size,0);
                if (sectionReader.getParentId()!=null){
                	log(sectionReader.getParentId());
                }
                boolean found = false;
                String meta = sectionReader.getProductId();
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
                log("sectionReader.audio chap"+sectionReader.table.titleBytes);
                log("sectionReader.audio"+sectionReader.partStart);
                if (orphans!=null){
                    for (int i = 0;i<orphans.length;i++){
                        if (meta.startsWith(orphans[i].title)){
                        	log("Found in rs");
                            importedTrack = orphans[i];
                            importedTrack.genre = "file:///"+filename; 
                            long duration = 0;
                            for (int fileI = 0; fileI < sectionReader.table.size;fileI++){
                            	duration += (long) (sectionReader.table.getChapterLength(fileI)*1000);
                            }
                            long playLength = duration-sectionReader.table.audioOffset*1000/3982;
                            importedTrack.startTime = playLength;
                            importedTrack.durationMillis = sectionReader.partFlag==1 ? sectionReader.table.titleBytes*8/31858*1000 : playLength;
                            importedTrack.fileSize = bytesToMillis(sectionReader.table.partStart);
                            restorePosition(importedTrack);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found){
                	log("Not in rs");
                    importedTrack = new BookInfo();

                    importedTrack.title = meta;
                    importedTrack.author = sectionReader.getTitle();
                    importedTrack.author = StringUtil.replaceAll(importedTrack.author, "\n", "");
                    importedTrack.author = StringUtil.replaceAll(importedTrack.author, "\n", "");
                    importedTrack.author = StringUtil.replaceAll(importedTrack.author, "\r", "");
                    importedTrack.narrator = sectionReader.getAuthor();
                    importedTrack.narrator = StringUtil.replaceAll(importedTrack.narrator, "\n", "");
                    importedTrack.narrator= StringUtil.replaceAll(importedTrack.narrator, "\n", "");
                    importedTrack.narrator= StringUtil.replaceAll(importedTrack.narrator, "\r", "");
                    importedTrack.publisher = formatDate(sectionReader.getPubDate());
                    importedTrack.genre = "file:///"+filename; 
                    long duration = 0;
                    for (int fileI = 0; fileI < sectionReader.table.size;fileI++){
                    	duration += (long) (sectionReader.table.getChapterLength(fileI)*1000);
                    }
                    long playLength = duration-sectionReader.table.audioOffset*1000/3982;
                    importedTrack.startTime = playLength;
                    importedTrack.durationMillis = sectionReader.partFlag==1 ? sectionReader.table.titleBytes*8/31858*1000 : playLength;
                    importedTrack.fileSize = bytesToMillis(sectionReader.table.partStart);
                    restorePosition(importedTrack);
                    log("metaparent title: "+sectionReader.getParentId());
                    if (sectionReader.getParentId()!=null){
                        importedTrack.durationMillis = playLength;
                        if (!this.deviceList.containsItem(importedTrack)){
                            this.deviceList.addItem(importedTrack);
                        }
                    }else{
                        this.booksList.addItem(importedTrack);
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
        BookInfo[] items = this.booksList.getItems();
        FileConnection fc = null;
        for (int pruneI = 0; pruneI < items.length; pruneI++) {
            if (items[pruneI].startTime>0){
	            try {
	                fc = (FileConnection)Connector.open(items[pruneI].genre,Connector.READ);
	                if (!fc.exists()){
	                    items[pruneI].startTime =0;
	                    items[pruneI].isDownloaded = false;
	                    this.deviceList.removeItem(items[pruneI]);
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

    public final void showFileDetails(BookInfo track){
        SectionedFileReader parser = null;
		FileConnection titleFile = null;
		InputStream in = null;
		try{
    		titleFile = (FileConnection)Connector.open(track.genre, Connector.READ);
            int size = (int)titleFile.fileSize();
            in = titleFile.openInputStream();
            if (in==null){
                log("in null");
            }else {
                parser = new SectionedFileReader(in,size,0);
                if (!parser.loaded){
                    log("not valid");
                }else{
                    track.series = parser.getDescription();
                    this.titleDetails.setProgram(track);
                    this.titleDetails.coverImage = parser.image;
                    this.titleDetails.removeCommand(cmdDownload);
           			this.titleDetails.removeCommand(cmdBlank);
           			this.titleDetails.removeCommand(cmdCancelBack);
           			this.titleDetails.removeCommand(cmdBack);
                    this.titleDetails.addCommand(cmdDownload);
                    this.titleDetails.addCommand(cmdBack);
                    this.display.setCurrent(this.titleDetails);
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
    			if (titleFile!=null) titleFile.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
    }
    public final void showSubscriptions(){
        this.subscriptionList.setHeaderTitle(strings.getMessage("SUBS_TAB_CAPTION"));
        this.subscriptionList.setSubMode(false);
        this.subscriptionList.removeCommand(cmdSubscriptions);
        this.subscriptionList.removeCommand(cmdDeleteItem);
        if (!((Subscription)this.subscriptionList.getSelectedItem()).enabled) this.subscriptionList.addCommand(cmdSchedule);
        if (!hasExtras) this.subscriptionList.removeCommand(cmdBack);
        this.subscriptionList.removeCommand(cmdDownload);
        this.subscriptionList.removeCommand(playCommand);
        this.subscriptionList.removeCommand(cmdPlayOk);
        this.subscriptionList.removeCommand(cmdDownloadOk);
        this.subscriptionList.addCommand(cmdIssues);
        this.subscriptionList.addCommand(cmdSort);
        this.subscriptionList.addCommand(cmdFilter);
        this.subscriptionList.refresh();
    }
    public final void showIssues(){
        if (this.subscriptionList.getSelectedIndex() == -1) return;
        this.subscriptionList.setHeaderTitle(strings.getMessage("ISSUES"));
        this.subscriptionList.removeCommand(cmdSchedule);
        this.subscriptionList.removeCommand(detailsCommand);
        this.subscriptionList.removeCommand(cmdIssues);
        this.subscriptionList.removeCommand(cmdSort);
        this.subscriptionList.removeCommand(cmdFilter);
        this.subscriptionList.addCommand(playCommand);
        this.subscriptionList.addCommand(cmdDownload);
        this.subscriptionList.setSubMode(true);
        if (((Subscription)this.subscriptionList.getSelectedItem()).issues!=null && ((Subscription)this.subscriptionList.getSelectedItem()).issues.length>0){
	        this.subscriptionList.setSelectedSubIndex(0);
	    	selectionChanged();
        }
        if (!hasExtras) this.subscriptionList.addCommand(cmdBack);
        this.subscriptionList.refresh();
    }
    public final void showStartTimePicker()
    {
        this.startTimeForm.setDurationMillis(this.downloadForm.info.durationMillis);
		display.setCurrent(this.startTimeForm);
    }

    public final String getLabel(int track){
        return this.bitrateCalculator.format(track);
    }
    public final Subscription[] getItems(){
        return subscriptionList.getGroups();
    }
    public final BookInfo[] getAutoRefreshTitles(){
        BookInfo[] tracks = booksList.getItems();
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
    public final Subscription[] getScheduledSubscriptions(){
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
        return this.booksList.findItemByKey(url);
    }
    public final Category findItem(String url){
        return this.subscriptionList.findSubItemByKey(url);
    }
    public final void removeListCommands(){
        this.booksList.removeCommand(cmdDeleteItem);
        this.booksList.removeCommand(this.playCommand);
        this.booksList.removeCommand(this.cmdDownload);
        this.booksList.removeCommand(this.cmdPlayOk);
        this.booksList.removeCommand(this.cmdDownloadOk);
        this.booksList.removeCommand(this.detailsCommand);
        this.booksList.removeCommand(cmdRefreshList);
        this.booksList.removeCommand(cmdGoto);
        this.booksList.removeCommand(cmdFilter);
        this.booksList.removeCommand(cmdSort);
        this.booksList.removeCommand(cmdSettings);
        this.booksList.removeCommand(cmdFreeListenLists);
        this.booksList.removeCommand(cmdSignIn);
        this.booksList.removeCommand(cmdHelp);
        this.booksList.removeCommand(cmdExit);
        this.booksList.removeCommand(cmdBack);
    }

    public final void removeSubscriptionCommands(){
        this.subscriptionList.removeCommand(cmdRefreshList);
        this.subscriptionList.removeCommand(cmdSchedule);
        this.subscriptionList.removeCommand(cmdIssues);
        this.subscriptionList.removeCommand(cmdFilter);
        this.subscriptionList.removeCommand(cmdSort);
        this.subscriptionList.removeCommand(cmdGoto);
        this.subscriptionList.removeCommand(cmdSettings);
        this.subscriptionList.removeCommand(cmdPreferences);
        this.subscriptionList.removeCommand(cmdFreeListenLists);
        this.subscriptionList.removeCommand(cmdHelp);
        this.subscriptionList.removeCommand(cmdExit);
        this.subscriptionList.removeCommand(cmdBack);
    }
    public final void addListCommands(){
        this.booksList.addCommand(this.playCommand);
        this.booksList.addCommand(this.cmdDownload);
        this.booksList.addCommand(this.detailsCommand);
        this.booksList.addCommand(cmdRefreshList);
        this.booksList.addCommand(cmdGoto);
        this.booksList.addCommand(cmdFilter);
        this.booksList.addCommand(cmdSort);
        this.booksList.addCommand(cmdSettings);
        this.booksList.addCommand(cmdFreeListenLists);
        this.booksList.addCommand(cmdSignIn);
        this.booksList.addCommand(cmdHelp);
        this.booksList.addCommand(cmdExit);
        if (hasExtras) this.booksList.addCommand(cmdBack);
        this.selectionChanged();
    }


    
    public final void addSubscriptionCommands(){
    	if(this.getItems() == null) {
    		((Displayable)subscriptionList).addCommand(cmdRefreshList);
    		((Displayable)subscriptionList).addCommand(cmdBack);
    	} else if(this.getItems().length == 0) {
    		((Displayable)subscriptionList).addCommand(cmdRefreshList);
    		((Displayable)subscriptionList).addCommand(cmdBack);
    	} else {
    		((Displayable)subscriptionList).addCommand(cmdSchedule);
        	((Displayable)subscriptionList).addCommand(cmdIssues);
        	((Displayable)subscriptionList).addCommand(cmdRefreshList);
        	((Displayable)subscriptionList).addCommand(cmdSort);
    		((Displayable)subscriptionList).addCommand(cmdGoto);
    		((Displayable)subscriptionList).addCommand(cmdPreferences);
    		((Displayable)subscriptionList).addCommand(this.cmdFreeListenLists);
    		((Displayable)subscriptionList).addCommand(this.cmdHelp);
    		((Displayable)subscriptionList).addCommand(this.cmdExit);
    		if(this.hasExtras){
    			((Displayable)subscriptionList).addCommand(this.cmdBack);
    		}
    	}
    	
    	if(subscriptionList.items != null && subscriptionList.items.size() > 0){
	    	subscriptionList.setSelectedIndex(0);
			selectionChanged();
    	}
    }
    
    public final long getPlayPosition(BookInfo book){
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
		(alert = new Alert(null, errorMessage, null, AlertType.ERROR)).addCommand(cmdConfirm);
		alert.setCommandListener(this);
		alert.setTimeout(Alert.FOREVER);
		this.display.setCurrent(alert);
		bookView.setBook(null);
		bookView.setListeningItem(null);
		setPlaying(false);
    }
    
    public final void showMissingFile(String details){
    	String text = new StringBuffer().append("The file ").append(details.substring(details.lastIndexOf('/'))).append(" does not exist anymore.").toString(); 
    	Alert alert = new Alert(null, text, null, AlertType.ERROR);
		display.setCurrent(alert);
		bookView.setBook(null);
		bookView.setListeningItem(null);
		bookView.repaint();
		setPlaying(false);
    }

    public final String[] loadHelpTopics(){
    	MessageBundle bundle;
    	(bundle = new MessageBundle()).loadMessages(new StringBuffer().append("help_topics_").append(userSettings.language).append(".txt").toString(), "UTF-8");
    	Hashtable controls;
    	int size = (controls = bundle.messages).size();
    	String[] list = new String[size + 2];
    	Enumeration items = controls.keys();
    	while(items.hasMoreElements()){
			String index = (String)items.nextElement();
			list[Integer.parseInt(index) - 1] = (String)controls.get(index);
		}
    	list[size] = localize("CONTROLS_SUB_MENU");
    	list[size + 1] = localize("ABOUT");
    	bundle.clearMessages();
    	return list;
    }
    
    public final void showPage(int command){
    	if(command == helpMenu.getLineCount() -1){
    		if(controlsScreen == null){
    			createControlsMenu();
    		}
			display.setCurrent(controlsScreen);
    	} else if (command == helpMenu.getLineCount()){
    		display.setCurrent(aboutCanvas);
    	} else {
    		helpReader.setText(helpMenu.getSelectedItem(), helpItems.getMessage("" + command));
    		display.setCurrent(helpReader);
    	}
    }
    
    public final void showHelpMenu(){
    	display.setCurrent(helpMenu);
    }
    
    public static String localize(String key){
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
	                startTime += s.table.getChapterLength(index) * 1000;
	            }
				startTime -= 1000 *s.table.audioOffset/3982;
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
	              	fc.close();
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
	                duration += s.table.getChapterLength(index) * 1000;
	            }
				bookInfo.startTime = duration - 1000 *s.table.audioOffset/3982;
				bookInfo.fileSize = bytesToMillis(s.table.partStart);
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
	              	fc.close();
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
    
    public static void log(String logText){
    	logger.log(logText);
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
		 			fcDir.close();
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
    	if(welcomeScreen == null){
    		createWelcomeScreen();
    	}
    	welcomeScreen.setPlaying(true);
    	welcomeScreen.setTitle("Audible");
    	welcomeScreen.title = localize("DISCLAIMER");
    	welcomeScreen.welcomeText = new StringBuffer().append(localize("DISCLAIMER_MESSAGE")).append(" | ").append(localize("FREELISTEN5")).toString();
    	welcomeScreen.logMode = false;
    	welcomeScreen.clear();
    	welcomeScreen.removeCommand(this.cmdConfirm);
    	welcomeScreen.removeCommand(this.cmdCancelBack);
    	welcomeScreen.removeCommand(this.cmdBack);
    	welcomeScreen.removeCommand(this.cmdBlank);
    	welcomeScreen.removeCommand(this.cmdYes);
    	welcomeScreen.removeCommand(this.cmdNo);
    	welcomeScreen.addCommand(this.cmdYes);
    	welcomeScreen.addCommand(this.cmdNo);
    	returnScreen = currentScreen;
    	display.setCurrent(welcomeScreen);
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
    	BookInfo i = downloadScreen.activeDownload;
    	if(i != null){
    		i.isFavorite = true;
    		booksList.findItemByKey(i.title).isFavorite = true;
    	}
    }

	public static boolean isInitDone(Audible control) {
		return control.initDone;
	}

	public static TrackInfo getUserSettings(Audible control) {
		return control.userSettings;
	}

	public static boolean isLanguageStored(Audible control) {
		return control.languageStored;
	}

	public static AudiblePlayerCanvas getBookView(Audible control) {
		return control.bookView;
	}

	public static Display getDisplay(Audible control) {
		return control.display;
	}

	public static void callRestoreLastPlayed(Audible control) {
		control.restoreLastPlayed();
	}

	public static TrackListCanvas getSubscriptionList(Audible control) {
		return control.subscriptionList;
	}

	public static boolean setConfirmNeeded(Audible audible, boolean dirty) {
		return audible.confirmNeeded = dirty;
	}

	public static LogScreen2 getWelcomeScreen(Audible control) {
		return control.welcomeScreen;
	}

	public static SplashCanvas getProgressScreen(Audible control) {
		return control.progressScreen;
	}

	public static SplashCanvas setProgressScreen(Audible control, SplashCanvas progressScreen) {
		return control.progressScreen = progressScreen;
	}

	public static void invokeFinalUpdate(Audible control) {
		control.saveSettings();
	}

	public static void invokeSecondaryUpdate(Audible control) {
		control.fillPreferences();
	}

	public static void invokePrimaryUpdate(Audible control) {
		control.saveSettings();
	}

	public static Command getPlayerPlayCommand(Audible control) {
		return control.cmdPlayerPlay;
	}

	public static Command getPlayerPauseCommand(Audible control) {
		return control.cmdPlayerPause;
	}

	public static EpisodeList getFreeListenList(Audible control) {
		return control.freeListenList;
	}

	public static DownloadScreen getDownloadScreen(Audible control) {
		return control.downloadScreen;
	}

	public static ScheduleForm getScheduleForm(Audible control) {
		return control.scheduleForm;
	}

	public static ContentStore getContentStore(Audible audible) {
		return audible.contentStore;
	}

}
