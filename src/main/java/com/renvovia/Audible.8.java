package com.renvovia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.AppConfig;
import unnamed.CatalogScreen;
import unnamed.ChoiceDialog;
import unnamed.DisplayListener;
import unnamed.ProgramDetailsCanvas;
import unnamed.ProgressListener;
import unnamed.SectionedFileReader;
import unnamed.DownloadScreen;
import unnamed.Subscription;
import unnamed.BookInfo;
import unnamed.MessageBundle;
import unnamed.ActivationManager;
import unnamed.SettingsForm2;
import unnamed.SplashCanvas;
import unnamed.DownloadForm;
import unnamed.TimeEntryForm;
import unnamed.ControlsMenu;
import unnamed.EpisodeList;
import unnamed.BitrateCalculator;
import unnamed.AudibleAirScreen;
import unnamed.Category;
import unnamed.ScheduleForm;
import unnamed.TrackListCanvas;
import unnamed.StringUtil;

public class Audible extends MIDlet implements CommandListener,DisplayListener,ProgressListener
{

	private Display display;
	private ControlsMenu config;
	private TrackListCanvas downloadsList;
	private TrackListCanvas bookmarkList;
	private TrackListCanvas archiveList;
	private SettingsForm2 settingsForm;
	private ScheduleForm detailsForm;
	private ProgramDetailsCanvas playerScreen;
	private DownloadForm chapterScreen;
    public final void startPlayback(){
        new Thread(){

            public final void run(){
                Subscription item = getPlayerCore(Audible.this).issue;
                item.autoDownload = getPlayerCore(Audible.this).isAutoDownload();
                item.displayName = getPlayerCore(Audible.this).getFormat();
                item.maxIssues = getPlayerCore(Audible.this).getIssuesToKeep();
                if (item.autoDownload){
                    startDownload(item);
                }
                if (getPlayerCore(Audible.this).isDownloadNow()){
                    mergeContent(item);
                    return;
                }
                getCatalogScreen(Audible.this).open(getItems() ,getAppConfig(Audible.this).startScreen);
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

    public final void setProgress(int progress){
        if (this.progressScreen!=null){
            this.progressScreen.setProgress(progress);
        }
    }

    private AudibleAirScreen clock;
    public static int displayHeight=240;
    private BitrateCalculator bitrateCalculator;
    private SplashCanvas progressScreen;
    private ChoiceDialog localizer;
    private TimeEntryForm bookInfo;
    private DownloadScreen detailScreen;
    private EpisodeList freeListenList;
    private Command backCommand2;
    private Command playCommand;
    private Command pauseCommand;
    public Command cmdDelete;
    private Command applyLanguage;
    private Command cmdOk;
    private Command addCommand;
    private Command cmdSave;
    private Command cmdNext;
    private Command cmdPrevious;
    private Command detailsCommand;
    private Command cmdNewer;
    private Command cmdOlder;
    private Command acceptCommand;
    private Command cancelCommand2;
    private Command resumeCommand;
    private Command bookmarkCommand;
    private Command cmdLogin;
    private Command stopCommand;
    private Command cmdSkipForward;
    private Command cmdSort;
    private Command aboutCommand;
    private Command cmdGoto;
    private Command filterCommand;
    private Command cmdRemoveBookmark;
    private Command cmdPlayBookmark;
    private static MessageBundle audioPlayer;

    public final void scanForTracks(BookInfo[] orphans){
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            if (isMotorola){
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
                log("orig.audio chap"+orig.table.bitrate);
                log("orig.audio"+orig.frameSize);
                if (orphans!=null){
                    for (int i = 0;i<orphans.length;i++){
                        if (meta.startsWith(orphans[i].title)){
                        	log("Found in rs");
                            id3track = orphans[i];
                            id3track.genre = "file:///"+filename; 
                            long duration = 0;
                            for (int fileI = 0; fileI < orig.table.frameCount;fileI++){
                            	duration += (long) (orig.table.frameSeconds(fileI)*1000);
                            }
                            long player = duration-orig.table.offsetBytes*1000/3982;
                            id3track.startTime = player;
                            id3track.durationMillis = orig.totalLength==1 ? orig.table.bitrate*8/31858*1000 : player;
                            id3track.fileSize = bytesToMillis(orig.table.byteLength);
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
                    for (int fileI = 0; fileI < orig.table.frameCount;fileI++){
                    	duration += (long) (orig.table.frameSeconds(fileI)*1000);
                    }
                    long player = duration-orig.table.offsetBytes*1000/3982;
                    id3track.startTime = player;
                    id3track.durationMillis = orig.totalLength==1 ? orig.table.bitrate*8/31858*1000 : player;
                    id3track.fileSize = bytesToMillis(orig.table.byteLength);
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
        this.bookmarkList.setTitle(audioPlayer.getMessage("SUBS_TAB_CAPTION"));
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
        this.bookmarkList.setTitle(audioPlayer.getMessage("ISSUES"));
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
	    	deleteSelectedBookmark();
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
	private ActivationManager account;
    public final Subscription[] getItems(){
        return bookmarkList.getGroups();
    }
	private MessageBundle localStore;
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
        this.downloadsList.addCommand(cmdSort);
        this.downloadsList.addCommand(filterCommand);
        this.downloadsList.addCommand(cmdSkipForward);
        this.downloadsList.addCommand(applyLanguage);
        this.downloadsList.addCommand(bookmarkCommand);
        this.downloadsList.addCommand(backCommand2);
        if (hasExtras) this.downloadsList.addCommand(cmdDelete);
        this.deleteSelectedBookmark();
    }
	public static int layoutMode = 0;
	public static boolean debugMode = false;
	public static boolean isMotorola = false;
	public boolean hasExtras = false;

}
