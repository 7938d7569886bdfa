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
import unnamed.ScheduleForm;
import unnamed.ContentStore;
import unnamed.DisplayListener;
import unnamed.TrackList;
import unnamed.TextCanvas;
import unnamed.ProgressListener;
import unnamed.AudiblePlayerCanvas;
import unnamed.DownloadScreen;
import unnamed.Subscription;
import unnamed.SettingsForm;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.SettingsForm2;
import unnamed.SplashCanvas;
import unnamed.DownloadForm;
import unnamed.LoginForm;
import unnamed.LogScreen2;
import unnamed.EpisodeList;
import unnamed.BitrateCalculator;
import unnamed.LibraryDownloader;
import unnamed.SubItem;

public class Audible extends MIDlet implements CommandListener, DisplayListener, ProgressListener {
	public static int displayHeight = 240;
	public static boolean isMotorola = false;
    private Display display;
    private AudiblePlayerCanvas bookView;
    private TrackListCanvas downloadsList;
    private TrackListCanvas bookmarkList;
    private TrackListCanvas archiveList;
    private TrackList bookmarkListView;
    // 0: player screen; 1, 2, 3: downloadsList, archiveList or bookmarkList is active
    private int mode = 0;
    private LoginForm homeScreen;
    private SettingsForm audioSettings;
    private SettingsForm2 bookmarkStore;
    private ScheduleForm detailsForm;
    private DownloadForm chapterScreen;
    private BitrateCalculator bitrateCalculator;
    private SplashCanvas progressScreen;
    private LogScreen2 freeListenScreen;
    private ChoiceDialog localizer;
    private DownloadScreen detailScreen;
    private EpisodeList freeListenList;
    private Command backCommand2;
    private Command cmdSync;
    private Command playCommand;
    private Command pauseCommand;
    public Command cmdDelete;
    private Command cancelCommand;
    private Command applyLanguage;
    public Command backCommand;
    private Command cmdOk;
    private Command cmdSave;
    private Command cmdNext;
    private Command cmdPrevious;
    private Command detailsCommand;
    private Command cmdNewer;
    private Command cmdOlder;
    private Command acceptCommand;
    private Command cancelCommand2;
    private Command resumeCommand;
    private Command cmdGoto;
    private Command filterCommand;
    private Command cmdNowPlaying;
    private Command cmdRemoveBookmark;
    private LibraryDownloader dataLoader;
    private static MessageBundle audioPlayer;
    private boolean audioReady = false;
    public static int layoutMode = 0;
    public static boolean debugMode = false;
    private TextCanvas languageChoices = new TextCanvas("Audible");
    public boolean hasExtras = false;
    private boolean confirmNeeded = false;
    private Displayable returnScreen;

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
                display.setCurrent(alert, (Displayable)downloadsList);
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
            SubItem subItem;
            if ((subItem = bookmarkList.getSelectedSubItem()) == null) {
                return;
            }

            if (!bookmarkList.getSelectedSubItem().playable) {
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

        curDisplay.setCurrent(confirmAlert, (Displayable)returnList);
    }

    public final void restoreScreen() {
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
        ((TextCanvas)this.localizer).topText = audioPlayer.getMessage("SETTINGS");
        ChoiceDialog dialog;
        String[] options;
        if(this.mode == 1) {
            if(this.downloadsList.getSelectedItem() != null) {
                dialog = this.localizer;
                options = new String[]{audioPlayer.getMessage("PREFERENCES_TAB_CAPTION"), audioPlayer.getMessage("OPTIONS_TAB_CAPTION"), audioPlayer.getMessage("LANGUAGE")};
            }
            else {
                dialog = this.localizer;
                options = new String[]{audioPlayer.getMessage("PREFERENCES_TAB_CAPTION"), audioPlayer.getMessage("LANGUAGE")};
            }
        }
        else if(this.archiveList.getSelectedItem() != null && this.downloadsList.findItemByKey(this.archiveList.getSelectedItem().title) != null) {
            dialog = this.localizer;
            options = new String[]{audioPlayer.getMessage("PREFERENCES_TAB_CAPTION"), audioPlayer.getMessage("OPTIONS_TAB_CAPTION"), audioPlayer.getMessage("LANGUAGE")};
        }
        else {
            dialog = this.localizer;
            options = new String[]{audioPlayer.getMessage("PREFERENCES_TAB_CAPTION"), audioPlayer.getMessage("LANGUAGE")};
        }

        dialog.setOptions(options);
        this.display.setCurrent(this.localizer);
    }

    private void handleCommand(Command command) {
        if(command == this.localizer.okCommand) {
            String selection;
            if(!(selection = this.localizer.getSelection()).equals(audioPlayer.getMessage("PLAY_PAUSE"))) {
                if(selection.equals(audioPlayer.getMessage("SORT_AUTHOR"))) {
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
                }
                else if(selection.equals(audioPlayer.getMessage("SORT_TITLE"))) {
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
                }
                else if(selection.equals(audioPlayer.getMessage("SORT_PURCHASE_DATE"))) {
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
                }
                else if(selection.equals(audioPlayer.getMessage("SORT_LENGTH"))) {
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
                }
                else if(selection.equals(audioPlayer.getMessage("SORT_LATEST_ISSUE"))) {
                    Subscription[] groups = this.bookmarkList.getGroups();
                    this.bookmarkList.clear2();
                    this.bookmarkList.addItems(ContentStore.sortSubscriptions(groups, 10));
                    this.display.setCurrent(this.bookmarkList);
                }
                else if(selection.equals(audioPlayer.getMessage("SORT_NEXT_AVAILABLE"))) {
                    Subscription[] groups = this.bookmarkList.getGroups();
                    this.bookmarkList.clear2();
                    this.bookmarkList.addItems(ContentStore.sortSubscriptions(groups, 9));
                    this.display.setCurrent(this.bookmarkList);
                }
                else if(selection.equals(audioPlayer.getMessage("CATEGORY_ALL"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = audioPlayer.getMessage("CATEGORY_ALL");
                        this.downloadsList.setFilterMode(0);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = audioPlayer.getMessage("CATEGORY_ALL");
                        this.archiveList.setFilterMode(0);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = audioPlayer.getMessage("CATEGORY_ALL");
                        this.bookmarkList.setFilterMode(0);
                        this.display.setCurrent(this.bookmarkList);
                    }
                }
                else if(selection.equals(audioPlayer.getMessage("CATEGORY_NEW"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = audioPlayer.getMessage("CATEGORY_NEW");
                        this.downloadsList.setFilterMode(1);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = audioPlayer.getMessage("CATEGORY_NEW");
                        this.archiveList.setFilterMode(1);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = audioPlayer.getMessage("CATEGORY_NEW");
                        this.bookmarkList.setFilterMode(1);
                        this.display.setCurrent(this.bookmarkList);
                    }
                }
                else if(selection.equals(audioPlayer.getMessage("CATEGORY_HEARD"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = audioPlayer.getMessage("CATEGORY_HEARD");
                        this.downloadsList.setFilterMode(2);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = audioPlayer.getMessage("CATEGORY_HEARD");
                        this.archiveList.setFilterMode(2);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = audioPlayer.getMessage("CATEGORY_HEARD");
                        this.bookmarkList.setFilterMode(2);
                        this.display.setCurrent(this.bookmarkList);
                    }
                }
                else if(selection.equals(audioPlayer.getMessage("CATEGORY_ARCHIVE"))) {
                    if(this.mode == 1) {
                        this.downloadsList.filterLabel = audioPlayer.getMessage("CATEGORY_ARCHIVE");
                        this.downloadsList.setFilterMode(3);
                        this.display.setCurrent(this.downloadsList);
                    }
                    else if(this.mode == 2) {
                        this.archiveList.filterLabel = audioPlayer.getMessage("CATEGORY_ARCHIVE");
                        this.archiveList.setFilterMode(3);
                        this.display.setCurrent(this.archiveList);
                    }
                    else if(this.mode == 3) {
                        this.bookmarkList.filterLabel = audioPlayer.getMessage("CATEGORY_ARCHIVE");
                        this.bookmarkList.setFilterMode(3);
                        this.display.setCurrent(this.bookmarkList);
                    }
                }
                else if(selection.equals(audioPlayer.getMessage("PREFERENCES_TAB_CAPTION"))) {
                    this.display.setCurrent(this.audioSettings);
                }
                else if(selection.equals(audioPlayer.getMessage("OPTIONS_TAB_CAPTION"))) {
                    BookInfo selectedItem = (this.mode == 2 ? this.archiveList : this.downloadsList).getSelectedItem();
                    this.bitrateCalculator.setPurchased(selectedItem.isPurchased);
                    this.bitrateCalculator.setEndTime(selectedItem.endTime);
                    this.bitrateCalculator.setTrackCount(selectedItem.trackCount);
                    this.display.setCurrent(this.bitrateCalculator);
                }
                else if(selection.equals("Audible Player")) {
                    if(this.detailScreen != null) {
                        this.detailScreen.shown = false;
                    }
                    
                    this.mode = 0;
                    this.display.setCurrent(bookView);
                }
                else if(selection.equals(audioPlayer.getMessage("MY_LIBRARY_CAPTION"))) {
                    if(this.detailScreen != null) {
                        this.detailScreen.shown = false;
                    }

                    this.returnToMain();
                }
                else if(selection.equals(audioPlayer.getMessage("DOWNLOAD_CAPTION"))) {
                    this.display.setCurrent(this.detailScreen);
                }
                else if(selection.equals(audioPlayer.getMessage("LANGUAGE"))) {
                    if(this.languageChoices == null) {
                        this.languageChoices = new TextCanvas("Audible");
                        this.languageChoices.addCommand(this.backCommand);
                        this.languageChoices.listener = this;
                        this.languageChoices.topText = audioPlayer.getMessage("LANGUAGE_CHOOSE");
                        this.initLayout();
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
                else {
                    this.returnToMain();
                }
            }
            else {
                this.bookView.startPlayback();
            }
        }
        else {
            this.returnToMain();
        }
    }

    public final void onDisplayed(Displayable displayable) {
        if(!this.audioReady) {
            this.display.setCurrent(this.progressScreen);
            this.reloadLanguage();
            this.showSplash();
            return;
        }

        if(displayable == this.freeListenList) {
            this.goHome();
            return;
        }

        if(displayable == this.languageChoices) {
            this.reloadLanguage();
            this.showHome();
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

    public final void moveNext() {
        if(this.dataLoader.retryAllowed) {
            return;
        }

        this.nextScreen();
    }

    public final void movePrevious() {
        if(this.dataLoader.retryAllowed) {
            return;
        }

        this.previousScreen();
    }

    public final void updateCommands() {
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
            if(this.bookmarkList.getSelectedSubItem().playable) {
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

    public final void onScreenDismissed(Displayable displayable) {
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
}
