/*
 * Persists per-user settings in RMS. Each user's TrackInfo is flattened into a Hashtable keyed "1"
 * to "11" with string values and written to a record store named SETTINGS_ plus the title.
 * loadSettings finds the last user recorded by setLastUser, reads that store back and parses it.
 * It falls back to defaults when there is no user, no data or a parse failure. Language and last
 * user are kept as single records through RecordStoreHelper.
 */
package unnamed;

import com.renvovia.Audible;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {

    public static void setLanguage(String code) {
        // A null code is ignored, so any stored language stays as it was.
        if (code != null) RecordStoreHelper.writeRecord("LAN", code.getBytes());
    }

    public static String getLanguage() {
        // Returns null when no record exists; bytes decode with the platform default charset,
        // matching getBytes in setLanguage.
        byte[] bytes = RecordStoreHelper.readRecord("LAN");
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

    public final void saveSettings(TrackInfo s) {
        Audible.log("saveSettings");

        Hashtable hashtable = toHashtable(s);

        // Deleting first leaves no records from earlier saves when appendAll writes the new set; a
        // missing store is only logged.
        try {
            RecordStore.deleteRecordStore("SETTINGS_" + s.title);
        } catch (RecordStoreNotFoundException e) {
            Audible.log(e + "");
        } catch (RecordStoreException e) {
            Audible.log(e + "");
        }
        
        RecordStore rs = null;
        try {
            // This name must match the one stored by setLastUser for loadSettings to find it
            // again.
            rs = RecordStore.openRecordStore("SETTINGS_" + s.title, true);
            RecordStoreHelper.appendAll(rs, hashtable);            
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            Audible.log(e + "");
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
            Audible.log(e + "");
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            Audible.log(e + "");
        } catch (RecordStoreException e) {
            e.printStackTrace();
            Audible.log(e + "");
        } finally {
            // Closed in finally so a failed append still releases the store.
            if (rs != null) {
            	try {
            		rs.closeRecordStore();
            	} catch (RecordStoreException e) {
            		e.printStackTrace();
            	}
            }
        }
    }

    public final TrackInfo loadSettings() {
        Audible.log("read settings");
                
        String user = getLastUser();
        
        Hashtable data = null;
        if (user == null) {
            // With no last user, defaults are returned without opening any store.
            return defaultSettings();
        }
        
        RecordStore rs = null;
        try {
            // Opening with create set means an unknown user gets an empty store, which is handled
            // as no data below.
            rs = RecordStore.openRecordStore("SETTINGS_" + user, true);
            data = RecordStoreHelper.readAll(rs);            
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
        	if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
        }
        if (data == null || data.size() == 0) {
            return defaultSettings();
        }
        
        try {
            return parseSettings(data);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultSettings();
        }
    }

    public static void setLastUser(String name) {
        if (name == null) {
            // A null name is stored as "aud_free", which parseSettings turns back into a null
            // title.
            name = "aud_free";
        }
        RecordStoreHelper.writeRecord("LASTUSER", name.getBytes());
    }

    private static String getLastUser() {
        byte[] bytes = RecordStoreHelper.readRecord("LASTUSER");
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

    /**
     * Keys "1", "3", "4", "6" to "9" and "11" must be present, and the numeric ones must parse as
     * int. Any missing key or bad number gives all defaults rather than a partial result. Keys
     * "2", "5" and "10" may be absent.
     */
    private TrackInfo parseSettings(Hashtable data) throws Exception {
        TrackInfo result = new TrackInfo();
        try {
            result.title = (String) data.get("1");
            result.password = (String) data.get("2");
            result.startTime = Integer.parseInt((String) data.get("3"));
            result.endTime = Integer.parseInt((String) data.get("4"));
            result.accountGroupId = (String) data.get("5");
            result.width = Integer.parseInt((String) data.get("6"));
            result.sampleCount = Integer.parseInt((String) data.get("7"));
            result.height = Integer.parseInt((String) data.get("8"));
            result.depth = Integer.parseInt((String) data.get("9"));
            result.language = (String) data.get("10");
            result.vacationMode = ((String) data.get("11")).equals("true");
            
            // The placeholder user name maps back to a null title.
            if (result.title.equals("aud_free"))
            	result.title = null;            
        } catch (Exception e) {
            result = defaultSettings();
        }
        return result;

    }

    /**
     * Null strings are skipped rather than stored. Ints become decimal text and the boolean
     * becomes "true" or "false", which is what parseSettings expects.
     */
    private static Hashtable toHashtable(TrackInfo s) {
        Hashtable t = new Hashtable();
        if (s.title != null) t.put("1", s.title);
        if (s.password != null) t.put("2", s.password);
        t.put("3", "" + s.startTime);
        t.put("4", "" + s.endTime);
        if (s.accountGroupId != null) t.put("5", s.accountGroupId);
        t.put("6", "" + s.width);
        t.put("7", "" + s.sampleCount);
        t.put("8", "" + s.height);
        t.put("9", "" + s.depth);
        if (s.language != null) t.put("10", s.language);
        t.put("11", "" + s.vacationMode);
        return t;
    }
    
    private static TrackInfo defaultSettings() {
        Audible.log("setting default values");
        TrackInfo result = new TrackInfo();
        // Defaults are start and end time 3, height 30, depth 5, with width and sampleCount 0.
        result.startTime = result.endTime = 3;
        result.height = 30;
        result.depth = 5;
        result.width = 0;
        result.sampleCount = 0;
        result.vacationMode = false;
        return result;
    }
}
