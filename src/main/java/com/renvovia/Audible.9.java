package com.renvovia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ActivationManager;
import unnamed.AudiblePlayerCanvas;
import unnamed.BookInfo;
import unnamed.Category;
import unnamed.ChoiceDialog;
import unnamed.ContentStore;
import unnamed.ControlsMenu;
import unnamed.DisplayListener;
import unnamed.DownloadScreen;
import unnamed.Downloader;
import unnamed.EpisodeList;
import unnamed.LibraryDownloader;
import unnamed.LogScreen;
import unnamed.LogScreen2;
import unnamed.Logger;
import unnamed.MessageBundle;
import unnamed.NoOpListener;
import unnamed.ProgramDetailsCanvas;
import unnamed.ProgressListener;
import unnamed.ReaderCanvas;
import unnamed.ScheduleForm;
import unnamed.SectionedFileReader;
import unnamed.SelectionForm;
import unnamed.SettingsStore;
import unnamed.SplashCanvas;
import unnamed.StringUtil;
import unnamed.TextCanvas2;
import unnamed.TimeEntryForm;
import unnamed.TrackInfo;
import unnamed.TrackListCanvas;

public class Audible extends MIDlet implements CommandListener, DisplayListener, ProgressListener{
    
    public static int displayHeight = 240;

    private Display display;
   
    private AudiblePlayerCanvas bookView;
    private ControlsMenu config;
   

	private TrackListCanvas downloadsList;
	private TrackListCanvas bookmarkList;
	private TrackListCanvas archiveList;
	private int state = 0;
	
	private ScheduleForm detailsForm;
	private ProgramDetailsCanvas playerScreen;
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
	private Command backCommand2;
	private Command playCommand;
	private Command pauseCommand;
	public Command cmdDelete;
	public Command backCommand;
	private Command cmdOk;
	private Command cmdCancel;
	private Command addCommand;
	private Command cmdSave;
	private Command cmdNext;
	private Command cmdPrevious;
	private Command detailsCommand;
	private Command cmdNewer;
	private Command acceptCommand;
	private Command cancelCommand2;
	private Command cmdPause;
	private Command aboutCommand2;
	private Command resumeCommand;
	private Command bookmarkCommand;
	private Command cmdLogin;
	private Command stopCommand;
	private Command cmdSkipForward;
	private Command cmdSort;
	private Command cmdGoto;
	private ContentStore bookmarkStore2;
	private LibraryDownloader dataLoader;
	private Downloader backgroundWorker;
	private SettingsStore appSettings = new SettingsStore();
	private ActivationManager account;
	private static MessageBundle audioPlayer;
	private MessageBundle localStore;
	private TrackInfo accountInfo;
	
	private boolean audioReady = false;
	private boolean isLoading = false;
	
	public static boolean hasFreeSpace = false;
	private static Logger logger = NoOpListener.getInstance();
	public boolean hasExtras = false;
	private boolean confirmNeeded = false;
	private Displayable returnScreen;

    public final void updateCommands(){
    	if(this.getLibraryItems() == null) {
    		((Displayable)bookmarkList).addCommand(cmdLogin);
    		((Displayable)bookmarkList).addCommand(cmdDelete);
    	} else if(this.getLibraryItems().length == 0) {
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
			updatePageSize();
    	}
    }
    
    public final long getPlaybackPosition(BookInfo book){
    	long position = book.lastPosition;
    	if(book == bookView.book){
    		position = bookView.getCurrentPosition();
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
		bookView.setCategory((Category)null);
		setActive(false);
    }
    
    public final void showMissingFile(String details){
    	String text = new StringBuffer().append("The file ").append(details.substring(details.lastIndexOf('/'))).append(" does not exist anymore.").toString(); 
    	Alert alert = new Alert(null, text, null, AlertType.ERROR);
		display.setCurrent(alert);
		bookView.setBook((BookInfo)null);
		bookView.setCategory((Category)null);
		((Canvas)bookView).repaint();
		setActive(false);
    }

    public final String[] loadHelpTopics(){
    	MessageBundle bundle;
    	(bundle = new MessageBundle()).load(new StringBuffer().append("help_topics_").append(accountInfo.url).append(".txt").toString(), "UTF-8");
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
    	bundle.dispose();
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
        return audioPlayer.getMessage(key);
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
				for(int index = 0; index < s.table.sectionCount; index++) {
	                startTime += s.table.getSectionSeconds(index) * 1000;
	            }
				startTime -= 1000 *s.table.offsetBytes/3982;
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
				for(int index = 0; index < s.table.sectionCount; index++) {
	                duration += s.table.getSectionSeconds(index) * 1000;
	            }
				bookInfo.startTime = duration - 1000 *s.table.offsetBytes/3982;
				bookInfo.fileSize = bytesToMillis(s.table.audioBytes);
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
    		result = new StringBuffer().append(g).append(".").append(m/100).append(" GB").toString();
    	} else if (m > 0){
    		result = new StringBuffer().append(m).append(".").append(k/100).append(" MB").toString();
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
    		createLogScreen();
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
		control.primaryUpdate();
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
