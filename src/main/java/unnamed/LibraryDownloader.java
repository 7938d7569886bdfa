/*
 * Runs the app's network jobs (library sync, book details, subscription sync with one RSS fetch
 * per feed, free-content lists and cover images), each on its own background thread. Each job
 * talks to an HTTP(S) service, hands the response stream to FeedParser and stores the parsed
 * result in a public field. Each job reports its outcome to the ProgressListener as an integer
 * event code and logs progress to the Logger along the way. All jobs share one set of connection
 * and stream fields and the jobRunning, cancelled and finished flags, so one job at a time is
 * expected. cancel() closes those shared streams from the caller's thread so that a blocked job
 * fails into catch blocks that see cancelled set.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.pki.CertificateException;

import nanoxml.kXMLParseException;

/**
 * Results stay in public fields (books, subscriptions, currentBook, coverImage, statusText) for
 * the listener to read after it receives the matching event code.
 */
public final class LibraryDownloader {
    /**
     * Progress sink. The library, subscription and free-content jobs clear it when they start, and
     * every job writes status lines to it.
     */
    public Logger display;
	// HttpConnection
	private HttpConnection connection = null;
	
	/**
	 * Kept in a field rather than a local so that cancel() can close it from another thread. Each
	 * job resets it to null in its finally block.
	 */
	private InputStream inputStream = null;

	/**
	 * Request body stream, opened only by the two SOAP POST jobs. The other jobs just close it in
	 * finally if it is still set.
	 */
	private OutputStream outputStream = null;

	// Downloaded books
	public BookInfo[] books;

	// Subscription info 
	public Subscription[] subscriptions; 
	
	// Book details from the last details download
	public BookInfo currentBook;
	
	/**
	 * Gets one event code per job run: 1 for library, 3 for subscriptions, 5 for details, 6 for
	 * image and 8 for free content. It gets -2 for a failure, and -5 or -11 for some cancelled
	 * jobs.
	 */
	private ProgressListener resultHandler;

	/**
	 * Read by the worker thread through the field rather than captured, so the thread sees
	 * whatever value the latest call stored.
	 */
	private String userName = null;

	private String password = null;
	
	/**
	 * Joined with userName and hashed to build the subscription list URL.
	 */
	private String deviceId = null;

	/**
	 * SOAP filter name picked in syncLibrary: All, New or Archive.
	 */
	private String filter = null;
	
	/**
	 * Read by the fetchImage thread after the call has stored it.
	 */
	private String imageUrl = null;

	/**
	 * Decoded cover, assigned before event 6 is sent.
	 */
	public Image coverImage = null;

	private String bookId = null;
	
	/**
	 * Used as a path segment of the free-content index URL.
	 */
	private String contentId;

	/**
	 * Title of the last free-content index, set before that job sends its event.
	 */
	public String statusText;

	/**
	 * True from the start of a job thread until it ends. syncSubscriptions' catch blocks report -2
	 * only while it is still true.
	 */
	public boolean jobRunning = false;

	/**
	 * Set by cancel(). Catch blocks use it to tell a user cancel from a real failure, and each job
	 * thread clears it as it ends.
	 */
	private boolean cancelled = false;
	
	/**
	 * Only syncLibrary (after parsing) and fetchBookDetails (in finally) set it true; other jobs
	 * only reset it to false. While it is true, cancel() does nothing beyond logging its notice.
	 */
	private boolean finished = false;

	/**
	 * Stores the log sink and listener. No network work happens until a job method is called.
	 */
	public LibraryDownloader(Logger display,
			ProgressListener result) {
		super();
		this.display = display;
		resultHandler = result;
	}

    /**
     * Gets the list of audiobooks in the user's library.
     * @param username
     * @param password
     * @param filter
     */
    public final void syncLibrary(final String username, final String password, int filter) {
    	// Stored in fields because the anonymous thread reads them through LibraryDownloader.this.
    	this.userName = username;
    	this.password = password;
    	
    	//default filter: All
    	this.filter = "All";
    	
    	// Code 2 selects Archive and 1 selects New; any other value keeps All, so 0 and 7 both
    	// request All.
    	if(filter==2)
    		this.filter = "Archive";
    	if(filter==1)
    		this.filter = "New";

    	// The whole exchange runs on a new thread so the caller returns at once. The outcome
    	// arrives only through resultHandler.
    	new Thread(){
    		public void run(){
    			Audible.log("Starting LibrarySync for books");
    			Audible.log("user: "+userName);
    			jobRunning = true;
    			finished = false;
    			
    			display.clear();
    			// The envelope is turned into bytes before connecting so that its length can be
    			// sent as Content-Length.
    			String soapXml = SoapRequestBuilder.buildLibraryRequest(LibraryDownloader.this.userName, LibraryDownloader.this.password, LibraryDownloader.this.filter);
    			byte[] stuff = soapXml.getBytes();
    			final String URL = "https://soap.service.example/soap/servlet/rpcrouter";
    			
    			Audible.log("URL: "+URL);
    			
    			try{
    				display.log(Audible.localize("GENCOMM_CONNECTING"));
    				outputStream = null;
        			
    				Audible.log("open connection");
    				Audible.log("Free mem:"+Runtime.getRuntime().freeMemory());
    				try{
        				// The third argument asks the platform for timeout exceptions, so a
        				// stalled connect fails instead of hanging. This first attempt sits
        				// outside the retry loop, giving up to six attempts in all.
        				connection = (HttpConnection)Connector.open(URL, Connector.READ_WRITE, true);
        				connection.setRequestMethod(HttpConnection.POST);
        				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        				connection.setRequestProperty("Content-Length", ""+stuff.length);
        				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
        				outputStream = ((OutputConnection) connection).openOutputStream();
    				}
    				catch (Exception e){
    					Audible.log(e.toString());
    					Audible.log(e.getMessage());
    					// Up to five more attempts, leaving at the first one that obtains an
    					// output stream. If all of them fail, outputStream stays null, the write
    					// below throws into the generic catch and the job reports -2 unless
    					// cancelled.
    					for (int i = 0; i < 5; i++){
    						Audible.log("Retrying... "+i);
    						try{
    	        				connection = (HttpConnection) Connector.open(URL, Connector.READ_WRITE, true);
    	        				connection.setRequestMethod(HttpConnection.POST);
    	        				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
    	        				connection.setRequestProperty("Content-Length", ""+stuff.length);
    	        				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
    	        				outputStream = ((OutputConnection) connection).openOutputStream();
    	        				break;    							
    						}
    						catch (Exception e2){
    							Audible.log(e2.toString());
    							Audible.log(e2.getMessage());
    						}
    					}
    				}
    				
    				//the text holds two lines separated by a backslash,
    				//display them separately
					String updatingBookList = Audible.localize("GENCOMM_UPDATING_LIBRARY");
					// The text is split at its first backslash, so "Updating\Library" logs
					// "Updating" and then "Library".
					display.log(updatingBookList.substring(0,updatingBookList.indexOf("\\")));
					display.log(updatingBookList.substring(updatingBookList.indexOf("\\")+1));

					Audible.log("write soap");
					Audible.log("Free mem:"+Runtime.getRuntime().freeMemory());
					// The body must be written and its stream closed before getResponseCode, which
					// completes the request and waits for the reply.
					outputStream.write(stuff);
					outputStream.close();
					
					Audible.log("after write");
					Audible.log("Free mem:"+Runtime.getRuntime().freeMemory());
					
					int rc;  //response code
					// Any status other than 200 becomes an IOException so that it takes the same
					// path as network errors.
					if ((rc = connection.getResponseCode()) != HttpConnection.HTTP_OK)
					{
						throw new IOException("HTTP response code: " + rc);
					}
					
					Audible.log("open input");
					Audible.log("Free mem:"+Runtime.getRuntime().freeMemory());
					inputStream = ((InputConnection) connection).openInputStream();
					
					if (inputStream == null)
						display.log("InputStream == null");
					
					// FeedParser reads the SOAP reply straight from the stream. A malformed reply
					// raises kXMLParseException, which has its own catch below.
					FeedParser feedParser = new FeedParser();
					books = feedParser.parseBookItems(inputStream);
					display.log(Audible.localize("GENCOMM_CLOSING_CONN"));
					// Set before closing, so a cancel() arriving from now on leaves these streams
					// alone.
					finished = true;
					inputStream.close();
					connection.close();
					// Cleared so the finally block does not close the connection a second time.
					connection = null;
					// All three outcomes report event 1. Only the logged text differs: "No books
					// found" for a null or empty array, the updating notice otherwise. The
					// one-second sleeps keep each message readable.
					if(books==null){
						try {
							Thread.sleep(1000);
							display.log("No books found");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(1);
					}
					else if(books.length==0){
						try {
							Thread.sleep(1000);
							display.log("No books found");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(1);
					}
					else
					{
						try {
							Thread.sleep(1000);
							display.log(Audible.localize("GENCOMM_UPDATING_LIST"));
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(1);
					}
    			}
    			
    			catch(CertificateException e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					resultHandler.handleEvent(-2);
    			}
    			
    			catch(kXMLParseException e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){ //we're cancelled, display the library
						resultHandler.handleEvent(1);
					}
					else{
						resultHandler.handleEvent(-2);
					}     				
    			}
    			
    			catch(IOException e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					
					if(cancelled){
						resultHandler.handleEvent(1);
					}
					else{
						resultHandler.handleEvent(-2);
					}    				
    			}
    			
    			catch(Exception e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(1);
					}
					else{
						resultHandler.handleEvent(-2);
					}    				
				}
    			
    			finally{//close all connection
    				if (outputStream != null)
    					try {
    						outputStream.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				if (inputStream != null)
    					try {
    						inputStream.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				try {
    					if (connection != null)
    						connection.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				connection = null;
    				outputStream = null;
    				inputStream = null;
    			}
    			// Reset after the finally so the next job starts uncancelled and idle.
    			cancelled = false;
    			jobRunning = false;
    			Audible.log("Libsync finished");
    		}
    	}.start();
    } 
    
    /**
     * Fetches one book's details over SOAP into currentBook on a background thread. Unlike
     * syncLibrary, it retries the connect only twice after the first attempt and sends event 5
     * only after everything is closed.
     */
    public final void fetchBookDetails(final String id) {
    	this.bookId = id;
    	new Thread(){
    		public void run(){
    			jobRunning = true;
    			finished = false;
    			// bookId is read from the field, which the call set just before starting the
    			// thread.
    			String soapXml = SoapRequestBuilder.buildBookDetailsRequest(bookId);
    			byte[] stuff = soapXml.getBytes();
    			final String URL = "https://soap.service.example/soap/servlet/rpcrouter";
    			// Marks a completed parse. Event 5 waits until after the finally block, so the
    			// listener never gets it while the streams are still open.
    			boolean ret = false;
    			Audible.log("Starting Book details download");
    			Audible.log("URL: "+URL);
    			
    			try{
    				display.log(Audible.localize("GENCOMM_CONNECTING"));
    				outputStream = null;
        			
    				try{
    					connection = (HttpsConnection) Connector.open(URL, Connector.READ_WRITE, true);
        				connection.setRequestMethod(HttpConnection.POST);
        				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        				connection.setRequestProperty("Content-Length", ""+stuff.length);
        				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
        				outputStream = ((OutputConnection) connection).openOutputStream();
    				}
    				catch (Exception e){
    					Audible.log(e.toString());
    					Audible.log(e.getMessage());
    					// Two more attempts, three in total.
    					for (int i = 0; i < 2; i++){
    						Audible.log("Retrying... "+i);
    						try{
    	    					connection = (HttpsConnection) Connector.open(URL, Connector.READ_WRITE, true);
    	        				connection.setRequestMethod(HttpConnection.POST);
    	        				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
    	        				connection.setRequestProperty("Content-Length", ""+stuff.length);
    	        				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
    	        				outputStream = ((OutputConnection) connection).openOutputStream();
    	        				break;    							
    						}
    						catch (Exception e2){
    							Audible.log(e2.toString());
    							Audible.log(e2.getMessage());
    						}
    					}
    				}
    				
    				display.log("Getting book details...");
					
					outputStream.write(stuff);
					outputStream.close();
					
					int rc;  //response code
					if ((rc = connection.getResponseCode()) != HttpConnection.HTTP_OK)
					{
						throw new IOException("HTTP response code: " + rc);
					}
					
					inputStream = ((InputConnection) connection).openInputStream();
					
					//read the book details
					FeedParser feedParser = new FeedParser();
					// A null result still counts as success here and leads to event 5.
					currentBook = feedParser.parseBookInfo(inputStream);
					ret = true;
					
				}
				
				catch(CertificateException e){
					Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-11);
					}
					else{
						resultHandler.handleEvent(-2);
					}     				
				}
				
				catch(kXMLParseException e){
					Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-11);
					}
					else {
						resultHandler.handleEvent(-2);
					}    				
				}
				
				catch(IOException e){
					Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-11);
					}
					else {
						resultHandler.handleEvent(-2);
					}    				
				}
				
				catch (Exception e){
					Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-11);
					}
					else {
						resultHandler.handleEvent(-2);
					}    				
				}
				
				finally{//close all connection
					// Set however the exchange ended, so a later cancel() only logs its notice.
					finished = true;
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					try {
						if (connection != null)
							connection.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					connection = null;
					inputStream = null;
					outputStream = null;
				}
				cancelled = false;
				jobRunning = false;
				// Only reached with ret true when no exception was caught. Each failure path has
				// already sent its own code.
				if(ret)
    				resultHandler.handleEvent(5);
    		}
    	}.start();
    }

    /**
     * Downloads the subscription list and the feeds of all subscriptions.
	 * @param username
	 * @param deviceId
	 */
	public final void syncSubscriptions(final String username, final String deviceId) {
    	this.userName = username;
    	this.deviceId = deviceId;
    	
    	new Thread(){
    		public void run(){
    			jobRunning = true;
    			finished = false;
    			//the URL carries a hash of user name and device id
    			String soapXml = userName + "|" + LibraryDownloader.this.deviceId;
    			HashDigest digest = new HashDigest();
				digest.update(soapXml.getBytes());
				long l = digest.getValue();
				String ls = Long.toString(l, 16);
				String opmlUrl = "http://soap.service.example/rss/subs/opml/u/"+userName + "/h/" +ls;
    			
    			try{
    				display.clear();
    				display.log(Audible.localize("GENCOMM_CONNECTING"));
    				// Opened read-only because the GET sends no body.
    				connection = (HttpConnection) Connector.open(opmlUrl, Connector.READ, true);
    				connection.setRequestMethod(HttpConnection.GET);
    				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
    				int rc;  //response code
					if ((rc = connection.getResponseCode()) != HttpConnection.HTTP_OK)
					{
						throw new IOException("HTTP response code: " + rc);
					}
    				
					inputStream = ((InputConnection) connection).openInputStream();
					// Decodes the OPML as UTF-8 whatever the server's header says.
					InputStreamReader reader = new InputStreamReader(inputStream,"UTF-8");
					display.log(Audible.localize("GENCOMM_UPDATING_SUBS"));
					FeedParser opmlParser = new FeedParser();
					subscriptions = opmlParser.parseOpml(reader);
    			
					Audible.log("input close");
					// The list's stream and connection are closed before the feed loop because
					// fetchFeed reuses the same shared fields for each feed.
					inputStream.close();

					Audible.log("http close");
					connection.close();
					Audible.log("http close ok");
					// A missing or empty list reports 3 straight away, with no feed fetches.
					if (subscriptions == null){
						try {
							Thread.sleep(1000);
							display.log("No Subscriptions found");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(3);
						jobRunning = false;
						cancelled = false;
					}
					else if (subscriptions.length == 0){
						try {
							Thread.sleep(1000);
							display.log("No Subscriptions found");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(3);

						jobRunning = false;
						cancelled = false;
					}
					else{
						// Fetches each subscription's RSS in turn on this thread. cancelled is
						// checked before each feed, so a cancel takes effect after the current
						// feed. fetchFeed yields null when a feed fails before parsing completes,
						// and that null is stored as the issues.
						Category[] items = null;
						int count = subscriptions.length;
						for (int i = 0; i < count; i++){
							if(cancelled) break;
							//get feed info
							display.log(Audible.localize("GENCOMM_PROCESSING_RSS")+" \""+subscriptions[i].author+"\"...");

							String URL = subscriptions[i].feedUrl;
							items = fetchFeed(URL, subscriptions[i]);
							subscriptions[i].issues = items;
						}
						// A cancelled sync drops the partial list but still reports 3, like the
						// completed path.
						if(cancelled){
							subscriptions = null;
						}
						
						if(!cancelled){
							//done parsing subs
							try {
								Thread.sleep(1000);
								display.log(Audible.localize("GENCOMM_UPDATING_LIST"));
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						resultHandler.handleEvent(3);
						jobRunning = false;
						cancelled = false;

					}
    			}
    			
    			catch(CertificateException e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					// Logs the certificate failure reason code alongside the message.
					Audible.log("certexcp type : "+ e.getReason());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(3);
					}
					else if(jobRunning) {
						resultHandler.handleEvent(-2);
					}
					cancelled = false;
					jobRunning = false;
					// Returning from the catch still runs the finally block before the thread
					// ends.
					return;
    			}
    			
    			catch(kXMLParseException e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(3);
					}
					else if(jobRunning) {
						resultHandler.handleEvent(-2);
					}
					cancelled = false;
					jobRunning = false;
					return;
    			}
    			
    			catch(IOException e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(3);
					}
					else if(jobRunning) {
						resultHandler.handleEvent(-2);
					}
					cancelled = false;
					jobRunning = false;
					return;
    			}
    			catch(Exception e){
    				Audible.log(e.toString());
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(3);
					}
					else if(jobRunning) {
						resultHandler.handleEvent(-2);
					}
					cancelled = false;
					jobRunning = false;
					return;
				}
				
				finally{//close all connection
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (connection != null)
						try {
							connection.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					connection = null;
					inputStream = null;
					outputStream = null;
				}
    		}
    	}.start();
    }

    /**
     * synchronized covers only the field write and thread start. The thread body runs after the
     * lock is released.
     */
    public final synchronized void fetchFreeContent(final String contentId) {
    	this.contentId = contentId;
    	new Thread(){
    		public void run(){
    			jobRunning = true;
    			finished = false;
    			// The id is a path segment, so contentId "abc" gives
    			// ".../player/j2me/abc/content.xml".
    			final String URL = "http://download.service.example/player/j2me/" + LibraryDownloader.this.contentId+ "/content.xml";
    			
    			try{
    				display.clear();
    				display.log(Audible.localize("FREELISTEN_CONTACTING"));
    				
    				connection = (HttpConnection) Connector.open(URL, Connector.READ, true);
    				connection.setRequestMethod(HttpConnection.GET);
    				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
    				int rc;  //response code
					if ((rc = connection.getResponseCode()) != HttpConnection.HTTP_OK)
					{
						throw new IOException("HTTP response code: " + rc);
					}
    				
					inputStream = ((InputConnection) connection).openInputStream();
					InputStreamReader reader = new InputStreamReader(inputStream,"UTF-8");
					FeedParser opmlParser = new FeedParser();
					// The free-content index is parsed as OPML, like the subscription list. It
					// lands in the same subscriptions field and replaces any list loaded earlier.
					subscriptions = opmlParser.parseOpml(reader);
					// feedTitle is read after parseOpml has filled it.
					statusText = opmlParser.feedTitle;
					inputStream.close();
					connection.close();
					// Cleared so the finally block skips the streams already closed here.
					inputStream = null;              
					connection = null;
					if (subscriptions == null){
						try {
							Thread.sleep(1000);
							display.log("No free content found");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(8);

						jobRunning = false;
						cancelled = false;
					}
					else if (subscriptions.length == 0){
						try {
							Thread.sleep(1000);
							display.log("No free content found");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resultHandler.handleEvent(8);

						jobRunning = false;
						cancelled = false;
					}
					else{
						display.log(Audible.localize("FREELISTEN_RETRIEVING"));
						Category[] items = null;
						int count = subscriptions.length;
						// Unlike syncSubscriptions, this loop does not check cancelled, so every
						// feed is attempted. Each subscription is marked paused and each returned
						// item is flagged as free content.
						for (int i = 0; i < count; i++){
							subscriptions[i].paused = true;
							Audible.log(subscriptions[i].feedUrl);
							String URL2 = subscriptions[i].feedUrl;
							items = fetchFeed(URL2, subscriptions[i]);
							// items is null when fetchFeed failed, hence the null test in the loop
							// condition.
							for (int j = 0; items != null && j < items.length; j++){
								items[j].freeContent = true;
							}
							subscriptions[i].issues = items;
						}
						
						try {
							Thread.sleep(1000);
							display.log(Audible.localize("FREELISTEN_UPDATING"));
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Reports -5 if cancel() arrived at any point during the feed loop,
						// otherwise 8.
						resultHandler.handleEvent(cancelled ? -5 : 8);
						jobRunning = false;
						cancelled = false;
					}
				}
				
				catch(CertificateException e){
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-5);
					}
					else {

						resultHandler.handleEvent(-2);
					}     				
					cancelled = false;
					jobRunning = false;
    			}
				
				catch(kXMLParseException e){
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-5);
					}
					else {
						resultHandler.handleEvent(-2);
					}     				
					cancelled = false;
					jobRunning = false;
    			}
				
				catch(IOException e){
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-5);
					}
					else {
						resultHandler.handleEvent(-2);
					}     				
					cancelled = false;
					jobRunning = false;
    			}
				catch(Exception e){
					try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-5);
					}
					else {
						resultHandler.handleEvent(-2);
					}     				
					cancelled = false;
					jobRunning = false;
    			}
				
				finally{//close all connection
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					if (connection != null)
						try {
							connection.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					connection = null;
					inputStream = null;
					outputStream = null;
				}
    		}
    	}.start();
    }
    
    /**
     * Fetches and parses one RSS feed on the caller's thread and returns its items, or null when
     * the feed could not be opened or parsed. It also sets the subscription's lastCheckTime and
     * publisher from the Expires header. It uses the shared connection and inputStream fields, so
     * cancel() can interrupt it, and clears both before returning.
     */
    public final synchronized Category[] fetchFeed(String rssURL, Subscription sub){
    	Audible.log(rssURL);
    	Category[] items = null; 
    	//feeds are always fetched over plain http
		if (rssURL.startsWith("https")){
			int loc = rssURL.indexOf("https");
			rssURL = rssURL.substring(0, loc) + "http" 
			+ rssURL.substring(loc + "https".length());
		}
		
		try{
			int retries = 0;
			//tries to connect
			while(retries < 6){
				try{
					connection = (HttpConnection) Connector.open(rssURL, Connector.READ, true);

					connection.setRequestMethod(HttpConnection.GET);
					connection.setRequestProperty("User-Agent",    "PlayerAppRSSClient/1.0");
					connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
					break;
				}
				catch (IOException e) {
					e.printStackTrace();
					if(cancelled){
						return null;
					}
					else if(++retries == 6){
						throw e;
					}
				}
				
			}
			
			// getExpiration sends the request and returns the Expires header in milliseconds, or 0
			// when absent. Both fields derive from it; for 0, formatDate gives "1/1/1970" in a UTC
			// time zone.
			sub.lastCheckTime = connection.getExpiration();
			sub.publisher = formatDate(connection.getExpiration())+"";
			connection.getResponseCode();
				
			inputStream = ((InputConnection) connection).openInputStream();

			FeedParser parseXML = new FeedParser();
			items = parseXML.parseRssItems(inputStream);
			// Each item's numeric duration is formatted once here so that views can show
			// durationText.
			int itemCount = items.length;
			for (int i = 0; i < itemCount; i++){
				items[i].durationText = formatDuration(items[i].duration);
			}

			inputStream.close();
		}
		catch(kXMLParseException e){
			e.printStackTrace();
			if(cancelled){
				items = null;
			}
		}
		catch(IOException e){
			e.printStackTrace();
			if(cancelled){
				items = null;
			}
		}
		finally{
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (connection != null)
				try {
					connection.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Cleared so the calling job's finally block and cancel() do not touch this feed's
				// closed resources.
				inputStream = null;
				connection = null;
		}
		return items;
	}
/**
 * Downloads the image at the given URL into coverImage.
 * @param imageURL
 */
    public final void fetchImage(final String imageURL) {
    	// Stored in a field that the new thread reads.
    	this.imageUrl = imageURL;
    	
    	new Thread(){
    		public void run(){
    			InputStream is = null;
    			ByteArrayOutputStream output_stream = null;
    			try{
    				Audible.log("get image "+imageUrl);
    				connection = (HttpConnection) Connector.open(imageUrl, Connector.READ_WRITE, true);
    				connection.setRequestMethod(HttpConnection.GET);
    				connection.setRequestProperty("User-Agent",    "PlayerApp_J2ME");
    				// getResponseCode sends the GET. Whatever body comes back is then read and
    				// decoded, and a body that is not an image makes createImage throw, which
    				// reports -2 unless cancelled.
    				connection.getResponseCode();
					
					is = ((InputConnection) connection).openInputStream();
        		    
        		    // Reads at most 1024 bytes per call into memory, so a 2500-byte image takes at
        		    // least three reads before read returns -1.
        		    byte[] buffer = new byte[1024];
        		    int bytesRead = 0;
                   output_stream = new ByteArrayOutputStream();
                    while ((bytesRead = is.read(buffer)) != -1)
                    {
                    	output_stream.write(buffer, 0, bytesRead);
                    }
            	    
                    Audible.log("image size "+output_stream.toByteArray().length);
                    
            	   // Decodes the whole collected byte array from offset 0.
            	   coverImage = Image.createImage(output_stream.toByteArray(), 0, output_stream.toByteArray().length);
            	   
            	   Audible.log("image created");
            	   is.close();
            	   connection.close();
            	   is = null;
            	   connection = null;
            	   
            	   // Event 6 follows only a successful decode. System.gc then asks the VM to
            	   // reclaim the read buffers.
            	   resultHandler.handleEvent(6);
            	   System.gc();
    			}
    			catch(IOException e){
    				display.log(e.toString());
    				try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-11);
					}
					else {
						resultHandler.handleEvent(-2);
					}
    			}
    			catch(Exception e){
    				display.log(e.toString());
    				try {
						Thread.sleep(3000);
					} catch (InterruptedException iex) {}
					if(cancelled){
						resultHandler.handleEvent(-11);
					}
					else {
						resultHandler.handleEvent(-2);
					}
    			}
    			finally{//close all connection
					// The body was read through a local stream rather than the inputStream field,
					// so cancel() can reach this job only by closing the connection.
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (connection != null)
							connection.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					connection = null;
				}
				jobRunning = false;
				cancelled = false;
    		}
    	}.start();
    }

	/**
	 * Formats a millisecond time as month/day/year in the default time zone, without zero padding.
	 * Calendar.MONTH counts from 0, hence the +1, so March (2) prints as 3.
	 */
	private static String formatDate(long time) {
		Date date = new Date(time);
		Calendar gc = Calendar.getInstance();
		gc.setTime(date);
		
		int day = gc.get(Calendar.DAY_OF_MONTH);
		int month = gc.get(Calendar.MONTH)+1;
		int year = gc.get(Calendar.YEAR);
		return new StringBuffer().append(month).append("/").append(day).append("/").append(year).toString();
	}

	/**
	 * Called from another thread to stop the running job. It closes the shared streams and
	 * connection so that a blocked read or write throws into the job's catch blocks, which then
	 * see cancelled. The notice is logged only on the first call, even when the job has already
	 * finished.
	 */
	public final void cancel() {
		//show warning
		if(!cancelled) display.log(Audible.localize("STRING_TASK_CANCELLING_WAIT_NOTE_TEXT"));
		if(finished){ //if we're done already, there's no need to cancel, so don't
			return;
		}
		// Set before the closes below, so the catch blocks they trigger already see the cancel.
		cancelled = true;
		try
		{
			// Close errors are ignored, and each field is nulled only when its close succeeded.
			if ( outputStream != null )
			{
				outputStream.close();
				outputStream = null;
			}
		}
		catch ( Exception ex2 )
		{

		}

		try
		{
			if ( inputStream != null )
			{
				inputStream.close();
				inputStream = null;
			}
		}
		catch ( Exception ex2 )
		{

		}

		try
		{
			if ( connection != null )
			{
				connection.close();
				connection = null;
			}
		}
		catch ( Exception ex2 )
		{

		}
	}
	
	/**
	 * Delegates to the shared formatTime helper; fetchFeed calls it for each RSS item's duration.
	 */
	private static String formatDuration(int code) {
		return Audible.formatTime(code);
	}

}
