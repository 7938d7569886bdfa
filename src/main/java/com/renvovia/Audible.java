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
import unnamed.DownloadTask;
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

public class Audible extends MIDlet implements CommandListener, DisplayListener, ProgressListener
{
	public static int displayHeight = 240;// 176 or 240, from the "res" property
	
	public static boolean isMotorola = false;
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
	
	private static MessageBundle audioPlayer;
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
		isMotorola = change != null && change.equalsIgnoreCase("motorola");

		change = getAppProperty("res");
		displayHeight = change != null && change.equalsIgnoreCase("176") ? 176 : 240;

		display = Display.getDisplay(this);
		layoutMode = isMotorola ? 0 : 2;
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
							{
								getDisplay(audible).setCurrent(getBookView(audible));
								refreshSettings(audible);
								getBookView(audible).requestRepaint();
								getBookView(audible).fitCover();
								audible.updateDetailsCommand();
							}
							else{
								setDirty(audible, true);
								String change = ((MIDlet) audible).getAppProperty("welcome");
								if(change != null)
									if(change.equalsIgnoreCase("true") ||
											change.equalsIgnoreCase("y") ||
											change.equalsIgnoreCase("yes") ){
										audible.prepareWelcomeScreen();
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
									audible.prepareWelcomeScreen();
									getDisplay(audible).setCurrent(getDisclaimerScreen(audible));
								}
							else audible.showFreeListen();
							else audible.showFreeListen();
						}
					}
					else{
						getDisplay(audible).setCurrent(getBookView(audible));
						refreshSettings(audible);
						getBookView(audible).requestRepaint();
						getBookView(audible).fitCover();
						audible.updateDetailsCommand();
					}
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
					processFinishedBook(change3);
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
				if(getContentLoader(audible).hasExtras)
					audible.showExtras();
				callAdUpdate(audible);
				getProgressScreen(audible).releaseImage();
				setProgressScreen(audible, null);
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
		if(bookmarkList.hasExtras)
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
		account = new ActivationManager(bookmarkScreen, this);
		dataLoader = new LibraryDownloader(downloadsList, this);
		backgroundWorker = new Downloader(detailScreen, this, this);
		backgroundWorker.start();
		updateProgress(40);
		createScreens();
		updateProgress(45);
		downloadsList.layoutStyle = accountInfo.startTime;
		archiveList.layoutStyle = accountInfo.startTime;
		bookmarkList.layoutStyle = accountInfo.endTime;
		bookView.setAuthor(accountInfo.title);
		updateProgress(50);
		loadLibrary();
		boolean change3;
		if(change3 = account.scanForActivationFile()) {
			accountInfo.title = account.getUsername();
			accountInfo.author = account.getPassword();
			accountInfo.subtitle = account.groupId;
			saveSettings();
			SettingsStore.setLastUser(account.getUsername());
			bookView.setAuthor(accountInfo.title);
		}
		bookView.setNarrator(ActivationManager.getStoredActivation() );
		updateProgress(100);
		backgroundTask = new DownloadScheduler(this);
		DownloadTask change4[];
		if((change4 = bookmarkStore2.getDownloads(accountInfo.title)) != null)
			backgroundTask.enqueueAll(change4);
		Timer change5;
		(change5 = new Timer() ).schedule(backgroundTask, 10000, 15000);
		audioReady = true;
	}

}
