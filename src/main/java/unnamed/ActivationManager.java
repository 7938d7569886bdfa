/*
 * Activates the player in one of two ways, and each success stores the activation under the record
 * store "AR" and sets groupId. In the first way, login builds credentials and device data, asks an
 * ActivationClient for a service URL on the caller's thread, then fetches that URL on a background
 * thread and reports the outcome through callback.handleEvent (0 on success, -1 on failure). In
 * the second way, scanForActivationFile looks on every file root for a 576-byte .dat file, checks
 * its eight lines with the client, and then deletes the file. The login thread and cancel share
 * the connection and cancelled fields, so cancel can close a running request. getStoredActivation
 * reads back the stored data.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Handles activation of the player, either by logging in or from an
 * activation file found on the device.
 */
public final class ActivationManager {

    /**
     * Record store name that both activation paths write part 0 of the client's activation into,
     * and that getStoredActivation reads back.
     */
    private static final String USERNAME_RECORD_STORE = "AR";

    /** used to show the progress of the activation */
    private Logger statusView;

    /**
     * used to tell caller we're done
     */
    private ProgressListener callback;

    // ------------------------------------------------------------------------
    // Private data
    // ------------------------------------------------------------------------

    private String serviceUrl; // for connections

    /**
     * Replaced on every login and on every .dat file that passes the size checks; the background
     * login thread keeps using it after activate returns.
     */
    private ActivationClient client;

    /**
     * Stays null until login runs or a .dat file validates, so getUsername and getPassword throw
     * NullPointerException if called before either.
     */
    private TextRecord credentials;

    private PlayerData playerData;

    /**
     * Written by the login thread or by the file scan from the response or file text; it is ""
     * when no "group_id=" tag is present, and is only meaningful after a success has been
     * reported.
     */
    public String groupId;

    /**
     * Set by cancel and read by the login thread, so that the exception caused by closing the
     * connection is not reported as an error; the thread's finally block resets it.
     */
    private boolean cancelled = false;

    // ------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------

    public ActivationManager(Logger statusView, ProgressListener callback) {
        // Both the logger and the listener are called from the background login thread, not only
        // from the thread that called login.
        this.statusView = statusView;
        this.callback = callback;
    }

    // ------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------

    /**
     * Log in with the given username and password and activate the player.
     * 
     * @param username account name
     * @param password account password
     */
    public final void login(String username, String password) {
        Audible.log("login " + username);

        // The username goes in name and the password in value; the other fields are blanked before
        // being passed to activate.
        credentials = new TextRecord();
        credentials.name = username;
        credentials.value = password;
        credentials.label = null;
        credentials.extra = "";
        credentials.type = "";
        credentials.key = "";

        playerData = new PlayerData();
        fillPlayerData(playerData);

        client = new ActivationClient("https://www.bookservice.example", 0);

        // activate runs on the caller's thread; if it throws, -1 is reported at once and no
        // background thread is started.
        try {
            serviceUrl = client.activate(credentials, playerData);
        } catch (Exception e) {
            e.printStackTrace();
            statusView.log(Audible.localize("COMMS_ERROR_BAD_ACCOUNT_DETAILS"));
            callback.handleEvent(-1);
            return;
        }
        Audible.log(serviceUrl);

        // The HTTP exchange runs on its own thread so login returns immediately; all later status
        // messages and the final callback come from this thread.
        new Thread() {
            public final void run() {
                statusView.log(Audible.localize("GENCOMM_CONNECTING"));
                InputStream is = null;
                try {
                    // Stored in the shared field rather than a local so that cancel, running on
                    // another thread, can close it and unblock the read; the third argument asks
                    // for timeout exceptions.
                    connection = (HttpConnection) Connector.open(
                            serviceUrl, Connector.READ_WRITE, true);
                    connection.setRequestMethod(HttpConnection.GET);
                    connection.setRequestProperty("Content-Type",
                            "text/xml;charset=utf-8");
                    connection.setRequestProperty("User-Agent",
                            "AudibleAir_J2ME");

                    int resCode = connection.getResponseCode();
                    // Any status other than 200 is turned into an IOException, so it is reported
                    // as "unable to connect" rather than as bad account details.
                    if (resCode != HttpConnection.HTTP_OK) {
                        throw new IOException("HTTP response code: " + resCode);
                    }

                    is = connection.openInputStream();

                    // Copies the whole body in 256-byte chunks until read returns -1, so the
                    // response can be decoded twice below: once for the token and once for the
                    // group id.
                    int n;
                    byte buffer[] = new byte[256];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((n = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, n);
                    }

                    baos.close();

                    String token = client.parseResponse(new String(baos
                            .toByteArray()));
                    // Success is decided only by the token equalling client.successToken; any
                    // other token, including the registration-limit one, reports -1.
                    if (token.equals(client.successToken)) {
                        groupId = parseGroupIdFrom(new String(baos
                                .toByteArray()));
                        // get activation bytes from client
                        String activation = "";
                        for (int c = 0; c < client.partCount; c++) {
                            activation = activation + client.getPart(c);
                        }

                        activation.getBytes();
                        // Only part 0 of the client's activation is persisted; getStoredActivation
                        // later returns it decoded as a String.
                        RecordStoreHelper.writeRecord(USERNAME_RECORD_STORE,
                                client.getPart(0).getBytes());

                        statusView.log("Activation succesfull");
                        callback.handleEvent(0);

                    } else {
                        if (token.equals("EXCEEDED_AUDIBLEAIR_REGISTRATION_LIMIT")) {
                            statusView.log("Exceeded registration limit");
                        } else {
                            statusView
                                    .log(Audible
                                            .localize("COMMS_ERROR_BAD_ACCOUNT_DETAILS"));
                        }
                        Audible.log("Error in login code:" + token);
                        callback.handleEvent(-1);
                    }
                } catch (IOException e) {
                    // A cancel closes the connection, which surfaces here as an exception; when
                    // cancelled is set, neither a message nor a callback is sent, so the caller
                    // hears nothing back for a cancelled login.
                    if (!cancelled) {
                        statusView
                                .log(Audible
                                        .localize("COMMS_ERROR_UNABLE_TO_CONNECT"));
                        callback.handleEvent(-1);
                    }
                } catch (Exception e) {
                    if (!cancelled) {
                        statusView
                                .log(Audible
                                        .localize("COMMS_ERROR_UNABLE_TO_CONNECT"));
                        callback.handleEvent(-1);
                    }
                } finally {
                    // Closes the stream before its connection; a failure in either close is only
                    // printed, so the other still runs.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Clearing both fields lets a later cancel with no login running do nothing,
                    // and lets the next login start uncancelled.
                    connection = null;
                    cancelled = false;
                }
            }
        }.start();
    }

    /** Cancels a running login by closing its connection. */
    public final void cancel() {
        // The flag is set before closing so that, by the time the blocked read fails, the login
        // thread already sees the cancellation.
        cancelled = true;
        try {
            // When no login is in flight the field is null and nothing is closed.
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------
    // Private helper
    // ------------------------------------------------------------------------

    private static void fillPlayerData(PlayerData playerData) {
        // Get the IMEI from the device
        String strIMEI = System.getProperty("IMEI");
        // Tries a chain of vendor-specific system properties in turn; the first non-null value
        // wins, and "0" is used when every lookup returns null.
        if (strIMEI == null) {
            strIMEI = System.getProperty("com.sonyericsson.imei");
        }
        if (strIMEI == null) {
            strIMEI = System.getProperty("com.sonyericsson.IMEI");
        }
        if (strIMEI == null) {
            strIMEI = System.getProperty("com.nokia.mid.imei");
        }
        if (strIMEI == null) {
            strIMEI = System.getProperty("phone.imei");
        }
        if (strIMEI == null) {
            strIMEI = "0";
        }

        // Sanitise the IMEI
        strIMEI = StringUtil.replaceAll(strIMEI, "IMEI", "");
        // Strips the literal "IMEI" and all spaces, so "IMEI 1234" becomes "1234".
        strIMEI = StringUtil.replaceAll(strIMEI, " ", "");

        playerData.imei = strIMEI;

        // In motorolaModel mode the manufacturer is a fixed string; otherwise it repeats the
        // platform property also used for model.
        playerData.manufacturer = Audible.motorolaModel ? "Motorola" : System
                .getProperty("microedition.platform");
        playerData.model = System.getProperty("microedition.platform");

        // make string 20 charaters long by prepending 0s
        String playerId = strIMEI;
        // Left-pads with zeros to exactly 20 characters: "1234" becomes sixteen zeros followed by
        // "1234", and the "0" fallback becomes twenty zeros; an id already 20 or more characters
        // long is kept unchanged.
        while (playerId.length() < 20) {
            playerId = "0" + playerId;
        }
        playerData.playerId = playerId;

        playerData.wirelessCarrier = "nocarrier";
        playerData.playerType = "audibleair";

        // Log some player info
        Audible.log("playerData.strIMEI = " + playerData.imei);
        Audible.log("playerData.strManufacturer = "
                + playerData.manufacturer);
        Audible.log("playerData.strModel = " + playerData.model);
        Audible.log("playerData.strPlayerID = " + playerData.playerId);
        Audible.log("playerData.strWirelessCarrier = "
                + playerData.wirelessCarrier);
        Audible.log("playerData.strPlayerType = "
                + playerData.playerType);
    }

    /** Returns the text after "group_id=" up to the next ')', or "" if there is none. */
    private static String parseGroupIdFrom(String payload) {
        final String gidtag = "group_id=";
        // Example: for "x(group_id=42)y", start is 2, c is 11, and the first ')' from c is at 13,
        // giving "42".
        int start = payload.indexOf(gidtag);
        int c = start + gidtag.length();
        int e = payload.indexOf(")", c);
        // Checked only after c and e are computed; when the tag is absent, the early return means
        // those values are never used.
        if (start == -1)
            return "";
        return payload.substring(c, e);
    }

    /**
     * Requires that login or a successful file scan has set credentials.
     */
    public final String getUsername() {
        return credentials.name;
    }

    public final String getPassword() {
        return credentials.value;
    }

    public static String getStoredActivation() {
        byte[] bytes = RecordStoreHelper.readRecord(USERNAME_RECORD_STORE);
        // With no stored record, a fixed placeholder string is returned instead of null.
        if (bytes == null) {
            return "0x000000";
        }
        return new String(bytes);
    }

    /**
     * Returns true once any root yields a valid file. A success breaks out of that root's file
     * list but not out of the loop over roots, so later roots are still scanned and can overwrite
     * credentials and groupId.
     */
    public final boolean scanForActivationFile() {
        Audible.log("scan for Activation file");
        boolean success = false;

        Enumeration e = FileSystemRegistry.listRoots();
        for (; e.hasMoreElements();) {
            String strRoot = ((String) e.nextElement());
            String root;

            if (!Audible.motorolaModel) {
                if (strRoot.equalsIgnoreCase("c:/")) {
                    // internal drive: use the device's music folder
                    String music = System.getProperty("fileconn.dir.music");
                    if (music == null) {
                        music = System.getProperty("fileconn.dir.tones");
                    }
                    music = StringUtil.replaceAll(music, "file:///", "");
                    root = music + "audible";
                } else {
                    // any other root
                    root = strRoot + "music/audible";
                }
            } else {
                // folder layout in air mode
                root = strRoot + "mobile/audio/audible";
            }

            Audible.log("scanning " + root);
            FileConnection fcConnection = null;
            FileConnection fileConn = null; // used to access the file
            InputStream input = null;
            ByteArrayOutputStream output = null;

            try {
                fcConnection = (FileConnection) Connector.open("file:///" + root,
                        Connector.READ_WRITE);
                // A root without the folder is skipped silently; success stays false for it.
                if (fcConnection.exists()) {
                    Enumeration files = fcConnection.list();

                    // only the first .dat file of each root is used
                    while (files.hasMoreElements()) {
                        String name = (String) files.nextElement();
                        // The username comes from the file name without its extension, so
                        // "user1.dat" gives "user1".
                        if (name.endsWith(".dat")) {
                            // filename is username
                            Audible.log("Found activation file " + name);

                            String username = name.substring(0, name
                                    .lastIndexOf('.'));

                            // find the file
                            fileConn = (FileConnection) Connector
                                    .open(
                                            "file:///" + root + "/" + name,
                                            Connector.READ_WRITE);

                            // start to grab the activation file data
                            if (fileConn.fileSize() != 576) {
                                // file is not 576 bytes
                                Audible.log("Activation failure. Invalid File.");
                                break;
                            }
                            int n;

                            // create input streams etc to process the data
                            output = new ByteArrayOutputStream();
                            // open input stream for reading
                            input = fileConn.openInputStream();

                            byte buffer[] = new byte[576];
                            while ((n = input.read(buffer)) != -1) {
                                output.write(buffer, 0, n);
                            }

                            // delete the activation file once it has been read
                            fileConn.delete();

                            // if invalid size, stop here
                            if (output.size() != 576) {
                                Audible
                                        .log("Activation failure. Invalid file access.");
                                break;
                            }
                            // now process the contents of the input Stream
                            String strLine;

                            // create the activation client
                            client = new ActivationClient(
                                    "http://www.bookservice.example",
                                    0);

                            Audible
                                    .log("get activation from card");

                            String activation = (new String(output
                                    .toByteArray()));
                            boolean valid = true;
                            // Splits the text into 8 records of 72 characters and passes only the
                            // first 70 characters of each, with its index, to validateLine; for c
                            // = 1 that is characters 72 to 141. The first rejected line stops the
                            // loop.
                            for (int c = 0; c < 8; c++) {
                                strLine = activation.substring(c * 72,
                                        ((c + 1) * 72));
                                int p = strLine.length();

                                strLine = activation.substring(c * 72,
                                        ((c + 1) * 72)).substring(0, 70);
                                if (!client.validateLine(strLine, c)) {
                                    Audible
                                            .log("Activation failure. Error processing file.");
                                    valid = false;
                                    break;
                                }
                            }
                            if (!valid) {
                                break;
                            }
                            // A file activation has no password, so getPassword then returns "".
                            credentials = new TextRecord();
                            credentials.name = username;
                            credentials.value = "";

                            activation.getBytes();
                            RecordStoreHelper.writeRecord(
                                    USERNAME_RECORD_STORE, client.getPart(0)
                                            .getBytes());

                            groupId = parseGroupIdFrom(new String(output
                                    .toByteArray()));

                            success = true;
                            Audible.log("Activation succesful");
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Audible.log(ex.toString());
            } finally {
                // clean up
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
                if (fcConnection != null) {
                    try {
                        fcConnection.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
                if (fileConn != null) {
                    try {
                        fileConn.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }
        // False when no root held a .dat file that passed the size and line checks.
        return success;
    }

    // connection
    public HttpConnection connection = null;

}
