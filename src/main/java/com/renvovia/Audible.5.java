package com.renvovia;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.SettingsStore;
import unnamed.TrackListCanvas;
import unnamed.StringUtil;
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
import unnamed.SettingsForm;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.ActivationManager;
import unnamed.SettingsForm2;
import unnamed.DownloadForm;
import unnamed.ControlsMenu;
import unnamed.LoginForm;
import unnamed.LogScreen2;
import unnamed.EpisodeList;
import unnamed.BitrateCalculator;
import unnamed.LibraryDownloader;
import unnamed.Category;

public class Audible
extends MIDlet
implements CommandListener, DisplayListener, ProgressListener {

	public static int displayHeight = 240;
	public static boolean isMotorola = false;

	private Display display;
	private AudiblePlayerCanvas bookView;
	private ControlsMenu config;
	private TrackListCanvas downloadsList;
	private TrackListCanvas bookmarkList;
	private TrackListCanvas archiveList;
	private TrackList bookmarkListView;
	private int mode = 0;
	private int listMode = 1;

	private LoginForm homeScreen;
	private SettingsForm audioSettings;
	private SettingsForm2 bookmarkStore;
	private ProgramDetailsCanvas playerScreen;
	private DownloadForm chapterScreen;
	private BitrateCalculator bitrateCalculator;
	private LogScreen2 freeListenScreen;
	private ChoiceDialog localizer;
	private DownloadScreen detailScreen;
	private EpisodeList freeListenList;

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
	private Command cmdOlder;
	private Command acceptCommand;
	private Command cancelCommand2;
	private Command cmdStop;
	private Command cmdPause;
	private Command aboutCommand2;
	private Command resumeCommand;
	private Command cmdLogin;
	private Command stopCommand;
	private Command aboutCommand;
	private Command cmdPlayBookmark;

	private ContentStore bookmarkStore2;
	private LibraryDownloader dataLoader;
	private Downloader backgroundWorker;
	private SettingsStore appSettings = new SettingsStore();
	private ActivationManager account;
	private static MessageBundle audioPlayer;
	private TrackInfo accountInfo;
	private DownloadScheduler backgroundTask;

	public static int layoutMode = 0;
	private boolean downloadPending = false;
	public static boolean debugMode2 = false;


	// Reacts to the result code reported by a finished background request.
	public final void handleResultCode(int resultCode) {

		Displayable targetScreen = null;
		if(resultCode == 0) {

			accountInfo.title = account.getUsername();
			accountInfo.author = account.getPassword();
			accountInfo.subtitle = account.groupId;
			saveSettings();
			SettingsStore.setLastUser(account.getUsername());

			bookView.setAuthor(accountInfo.title);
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
					bookmarkStore2.saveLibraryContent(downloadsList.items, accountInfo.title);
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
			removeLibraryCommands();
			
			downloadsList.setTextMode(false);
			return;
		}

		else if (resultCode == 2)
		{
			downloadPending = true;
			if(detailScreen.mode != 0) {
				detailScreen.activeIssue.started = true;
				detailScreen.activeIssue.position = 0L;
				BookInfo newItem = new BookInfo();
				newItem.author = detailScreen.activeIssue.author;
				newItem.series = detailScreen.activeIssue.series;
				newItem.title = detailScreen.activeIssue.title;
				newItem.setPosition(0L);
				newItem.isDownloaded = false;
				if(detailScreen.activeIssue.seconds == 0) {
					detailScreen.activeIssue.seconds = (int) computeDuration(detailScreen.activeIssue.url) / 1000;
					detailScreen.activeIssue.timeText = formatTime(detailScreen.activeIssue.seconds);
				}
				newItem.startTime = detailScreen.activeIssue.seconds * 1000;
				newItem.durationMillis = detailScreen.activeIssue.seconds * 1000;
				newItem.genre = detailScreen.activeIssue.url;
				archiveList.addItem(newItem);
				bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(), accountInfo.title);
				if(detailScreen.activeIssue.freeListen) {
					Subscription subLi = bookmarkList.findGroupBySubItem(detailScreen.activeIssue);
					if(subLi.enabled) {
						freeListen();
					}
					else
					{
					freeListenScreen.welcomeText = getString2("FREELISTEN6") + " " + detailScreen.activeIssue.author + ". | " +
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
				if (isMotorola == false){
					Form newForm = new Form(getString2("DOWNLOAD_CAPTION"));
					targetScreen = newForm;
					newForm.append(getString2("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + detailScreen.activeIssue.author + ")");
					newForm.setCommandListener(this);
					newForm.addCommand(acceptCommand);
					newForm.addCommand(cancelCommand2);
			}
				else{
				Alert newAlert = new Alert(getString2("DOWNLOAD_CAPTION"),getString2("GENCOMM_DOWNLOAD_COMPLETE")
						+ " (" + detailScreen.activeIssue.author + ")", null, AlertType.INFO);
				targetScreen = newAlert;
				newAlert.setCommandListener(this);
				newAlert.addCommand(acceptCommand);
				newAlert.addCommand(cancelCommand2);
				}
				display.setCurrent(targetScreen);
				}
				return;
			}

			prepareDownloadedBook(detailScreen.activeDownload);
			detailScreen.activeDownload.setPosition(0L);
			detailScreen.activeDownload.isDownloaded = false;
			bookmarkStore2.saveLibraryItem(detailScreen.activeDownload, accountInfo.title);
			archiveList.addItem(detailScreen.activeDownload);
				if (isMotorola == false){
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
					bookmarkList.addGroups(dataLoader.subscriptions);
				}
				else
				{
					for(int i = 0; i < dataLoader.subscriptions.length; i++) {
						if(!bookmarkList.updateGroup(dataLoader.subscriptions[i])) {
						bookmarkList.addItem(dataLoader.subscriptions[i]);
						}
					}
				}
				bookmarkStore2.saveSubscriptions(dataLoader.subscriptions, accountInfo.title);
			}
			bookmarkList.refresh();
			bookmarkList.removeCommand(stopCommand);
			bookmarkList.removeCommand(cmdOk);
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
			dataLoader.loadCoverImage(book.asin);
			return;
		}

		else if (resultCode == 6)
		{
			downloadsList.removeCommand(stopCommand);
			downloadsList.removeCommand(cmdOk);
			removeLibraryCommands();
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
			removeLibraryCommands();
			updateCommands();
			Alert httpErrorAlert = new Alert("Story Cloud", audioPlayer.getMessage("COMMS_ERROR_HTTP"), null, AlertType.ERROR);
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
			removeLibraryCommands();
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
		updateTitle();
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
				if(!dataLoader.retryAllowed) {
					updateTitle();
				}
			}
			else if(downloadsList.items != null && downloadsList.items.size() != 0){
				display.setCurrent(downloadsList);
				mode = 1;
				if(!dataLoader.retryAllowed) {
					updateTitle();
				}
			}
			else if(bookmarkList.items != null && bookmarkList.items.size() != 0){
				display.setCurrent(bookmarkList);
				mode = 3;
				if(!dataLoader.retryAllowed) {
					updateTitle();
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

	private void loadLibrary2() {
		downloadsList.clear2();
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
		Subscription[] subs = bookmarkStore2.getSubscriptions(accountInfo.title);
		if(subs.length == 0) {
			removeDetailCommands();
			bookmarkList.addCommand(cmdLogin);
			bookmarkList.addCommand(cmdDelete);
			}
			else {
				bookmarkList.addGroups(subs);
			}
			refreshBookmarkList();
			updateProgress(95);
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
		bitrateCalculator.setWidth(accountInfo.width);
		debugMode2 = accountInfo.enabled;
		if(debugMode2) {
			audioSettings.setVacationMode(true);
		}
	}

private void saveProfile() {

		BookInfo book;

		if(mode == 2) {
			BookInfo localBook = archiveList.getSelectedItem();
			localBook.isPurchased = bitrateCalculator.isPurchased();
			localBook.trackCount = bitrateCalculator.getTrackCount();
			localBook.endTime = bitrateCalculator.getEndTime();
			book = downloadsList.findItemByKey(localBook.title);
			if(book != null) {
				book.isPurchased = bitrateCalculator.isPurchased();
				book.trackCount = bitrateCalculator.getTrackCount();
				book.endTime = bitrateCalculator.getEndTime();
			}
		}
		else {
			book = downloadsList.getSelectedItem();
			
			book.isPurchased = bitrateCalculator.isPurchased();
			book.trackCount = bitrateCalculator.getTrackCount();
			book.endTime = bitrateCalculator.getEndTime();
			if(book.startTime != 0L){
				book = archiveList.findItemByKey(book.title);
				book.isPurchased = bitrateCalculator.isPurchased();
				book.trackCount = bitrateCalculator.getTrackCount();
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
		accountInfo.width = bitrateCalculator.getWidth();
		accountInfo.sampleCount = bitrateCalculator.getSampleCount();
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
		if(bookView.book != null) {
			BookInfo book = bookView.book;
			book.setPosition(bookView.getSectionPosition());
			bookmarkStore2.saveLibraryItem(book, accountInfo.title);
			ContentStore.saveLibraryText(book.title,accountInfo.title);
			ContentStore.saveLibraryLong(book.position,accountInfo.title);
		}
		else {
			if(bookView.listeningItem == null) {
				return;
			}
			Category subscription = bookView.listeningItem;
			subscription.position = bookView.getSectionPosition();
			bookmarkStore2.saveSubscriptions(bookmarkList.getGroups(),accountInfo.title);
			ContentStore.saveLibraryText(subscription.title,accountInfo.title);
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
			state.index = book.currentTrack;
			state.lastUpdated = book.rating;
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
			state.index = -1;
			path = issue.url;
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
		if(dataLoader.retryAllowed) {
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
		dataLoader.downloadFreeContent(channel);
	}




	public final void startFreeListen() {
		freeListenScreen.atStart = false;
		Subscription sub = freeListenList.getCurrent();
		
		if(!bookmarkList.updateGroup(sub)) {
		bookmarkList.addItem((BookInfo)sub);
		}
		Thread delayThread = new Thread() {

			public final void run() {
				Subscription sub2 = getOptionsScreen(Audible.this).getCurrent();
				updateHistory(sub2);
			}
		};
		delayThread.start();

		display.setCurrent(detailScreen);
	}

}
