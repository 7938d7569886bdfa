package unnamed;

import com.renvovia.Audible;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Helper functions for storing key/value records in record stores.
 * 
 */
public final class RecordStoreHelper {
    private static final String delimeter = "=";

    /**
     * Appends the key value pair to the end of the intended Record Store.
     * 
     * @param recordStore The record store to append to.
     * @param key
     * @param value
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreFullException
     * @throws RecordStoreException
     */
    public static void appendEntry(RecordStore recordStore, String key,
	    String value) throws RecordStoreNotOpenException,
	    RecordStoreFullException, RecordStoreException {
	StringBuffer sb = new StringBuffer();
	// A null key or value is written as the text "null".
	sb.append(key);
	sb.append(delimeter);
	sb.append(value);

	String keyValuePair = sb.toString();
	try {
	    // Readers decode with the same UTF-8 attempt and the same default-encoding fallback, so
	    // both sides keep the same byte format.
	    byte[] utf8Bytes = keyValuePair.getBytes("UTF-8");
	    recordStore.addRecord(utf8Bytes, 0, utf8Bytes.length);
	} catch (UnsupportedEncodingException uee) {
	    recordStore.addRecord(keyValuePair.getBytes(), 0, keyValuePair
		    .getBytes().length);
	}
    }

    /**
     * Appends the key value pair to the end of the intended Record Store, but
     * will replace the existing value if it's already there
     * 
     * @param recordStore The record store to append to.
     * @param key
     * @param value
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreFullException
     * @throws RecordStoreException
     */
    public static void setEntry(RecordStore recordStore, String key,
	    String value) throws RecordStoreNotOpenException,
	    RecordStoreFullException, RecordStoreException {
	StringBuffer sb = new StringBuffer();
	sb.append(key);
	sb.append(delimeter);
	sb.append(value);

	String keyValuePair = sb.toString();
	RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null,
		false);
	boolean writtenValue = false;
	String retrievedValue = null;
	String retrievedRecord = null;
	int recordID = 0;
	// Stops at the first record whose key matches. Any further records with the same key, such as
	// those left by appendEntry, are kept.
	while (recordEnum.hasNextElement() && !writtenValue) {
	    recordID = recordEnum.nextRecordId();
	    try {
		retrievedRecord = new String(recordStore.getRecord(recordID),
			"UTF-8");
	    } catch (UnsupportedEncodingException uee) {
		retrievedRecord = new String(recordStore.getRecord(recordID));
	    }
	    // Every record must contain "=". If one does not, indexOf returns -1 and substring throws
	    // StringIndexOutOfBoundsException.
	    retrievedValue = retrievedRecord.substring(0, retrievedRecord
		    .indexOf(delimeter));
	    if (retrievedValue.equals(key)) {
		// Deleting and re-adding gives the entry a new record ID rather than rewriting the old
		// record in place.
		recordStore.deleteRecord(recordID);
		try {
		    byte[] utf8Bytes = keyValuePair.getBytes("UTF-8");
		    recordStore.addRecord(utf8Bytes, 0, utf8Bytes.length);
		} catch (UnsupportedEncodingException uee) {
		    recordStore.addRecord(keyValuePair.getBytes(), 0,
			    keyValuePair.getBytes().length);
		}
		writtenValue = true;
	    }
	}
	recordEnum.destroy();

	if (!writtenValue) {
	    try {
		byte[] utf8Bytes = keyValuePair.getBytes("UTF-8");
		recordStore.addRecord(utf8Bytes, 0, utf8Bytes.length);
	    } catch (UnsupportedEncodingException uee) {
		recordStore.addRecord(keyValuePair.getBytes(), 0, keyValuePair
			.getBytes().length);
	    }
	}

    }

    /**
     * Writes out the contents of a hashtable to the end of a record file.
     * 
     * @param recordStore
     * @param hashTable
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreFullException
     * @throws RecordStoreException
     */
    public static void appendAll(RecordStore recordStore, Hashtable hashTable)
	    throws RecordStoreNotOpenException, RecordStoreFullException,
	    RecordStoreException {
	String key = null;
	String value = null;
	// Each pair is appended without looking for an existing record, so keys already in the store
	// gain a second record. Every value must be a String, or the cast throws ClassCastException.
	for (Enumeration e = hashTable.keys(); e.hasMoreElements();) {
	    key = (String) e.nextElement();
	    value = (String) hashTable.get(key);
	    appendEntry(recordStore, key, value);
	}
    }

    /**
     * Reads the entire Record Store, and writes the values into a hash table.
     * Warning: a good bit of memory will be required to build the Hashtable.
     * 
     * @param recordStore
     * @throws RecordStoreNotOpenException
     * @throws RecordStoreException
     */
    public static Hashtable readAll(RecordStore recordStore)
	    throws RecordStoreNotOpenException, RecordStoreException {
	Hashtable hashTable = new Hashtable();
	RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null,
		false);
	Audible.log(recordStore.getName() + " num recs "
		+ recordEnum.numRecords());

	String retrievedRecord = null;
	String retrievedKey = null;
	String retrievedValue = null;
	while (recordEnum.hasNextElement()) {
	    try {
		retrievedRecord = new String(recordEnum.nextRecord(), "UTF-8");
	    } catch (UnsupportedEncodingException uee) {
		retrievedRecord = new String(recordEnum.nextRecord());
	    }
	    // Splits at the first "=", so "a=b=c" reads back as key "a" and value "b=c". Values may
	    // contain "=", but a key that contains it comes back split at the wrong place.
	    int pos = retrievedRecord.indexOf(delimeter);
	    retrievedKey = retrievedRecord.substring(0, pos);
	    retrievedValue = retrievedRecord.substring(pos + 1);
	    // If the store holds duplicate keys, the record enumerated last wins. With no comparator,
	    // that order is not defined.
	    hashTable.put(retrievedKey, retrievedValue);
	}

	recordEnum.destroy();
	return hashTable;
    }

    /**
     * Replaces the contents of the named record store with a single record.
     * 
     * @param aStoreName
     * @param aRecord
     */
    public static void writeRecord(String aStoreName, byte[] aRecord) {
	RecordStore recordStore = null;
	RecordEnumeration recordEnum = null;
	try {
	    // Passing true creates the store if it is missing, so reading or removing from an unknown
	    // name leaves an empty store behind.
	    recordStore = RecordStore.openRecordStore(aStoreName, true);

	    // Delete existing records
	    recordEnum = recordStore.enumerateRecords(null,
		    null, false);
	    // The enumeration is not kept updated, so deleting records inside this loop does not
	    // change what it returns.
	    while (recordEnum.hasNextElement()) {
		int recordID = recordEnum.nextRecordId();
		recordStore.deleteRecord(recordID);
	    }

	    // Add the record to the store
	    recordStore.addRecord(aRecord, 0, aRecord.length);

	} catch (RecordStoreFullException e) {
	    // Errors are only printed, so the caller cannot tell whether the write happened. If a
	    // delete succeeds and the add then fails, the store is left with fewer records.
	    e.printStackTrace();
	} catch (RecordStoreNotFoundException e) {
	    e.printStackTrace();
	} catch (RecordStoreNotOpenException e) {
	    e.printStackTrace();
	} catch (InvalidRecordIDException e) {
	    e.printStackTrace();
	} catch (RecordStoreException e) {
	    e.printStackTrace();
	} finally {
	    // The enumeration is destroyed before the store is closed, and each step runs only if its
	    // object was created.
	    if (recordEnum != null) {
		recordEnum.destroy();
	    }
	    if (recordStore != null) {
		try {
		    recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		    e.printStackTrace();
		} catch (RecordStoreException e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Reads the last record of the named record store.
     * 
     * @param aStoreName
     */
    public static byte[] readRecord(String aStoreName) {
	RecordStore recordStore = null;
	RecordEnumeration recordEnum = null;
	byte[] result = null;
	try {
	    recordStore = RecordStore.openRecordStore(aStoreName, true);

	    // Get the existing records
	    recordEnum = recordStore.enumerateRecords(null, null, false);
	    // Keeps only the record enumerated last. The result stays null if the store is empty or
	    // any error occurs.
	    while (recordEnum.hasNextElement()) {
		result = recordEnum.nextRecord();
	    }
	} catch (RecordStoreFullException e) {
	    e.printStackTrace();
	} catch (RecordStoreNotFoundException e) {
	    e.printStackTrace();
	} catch (RecordStoreNotOpenException e) {
	    e.printStackTrace();
	} catch (InvalidRecordIDException e) {
	    e.printStackTrace();
	} catch (RecordStoreException e) {
	    e.printStackTrace();
	} finally {
	    if (recordEnum != null) {
		recordEnum.destroy();
	    }
	    if (recordStore != null) {
		try {
		    recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		    e.printStackTrace();
		} catch (RecordStoreException e) {
		    e.printStackTrace();
		}
	    }
	}
	return result;
    }

    /**
     * Removes the value pertaining to the key
     * 
     * @param aStoreName
     * @param aKey
     */
    public static void removeEntry(String aStoreName, String aKey) {
	RecordStore recordStore = null;
	RecordEnumeration recordEnum = null;
	try {
	    recordStore = RecordStore.openRecordStore(aStoreName, true);
	    recordEnum = recordStore.enumerateRecords(null, null, false);
	    String retrievedValue = null;
	    String retrievedRecord = null;
	    boolean keyHit = false;
	    while (recordEnum.hasNextElement() && !keyHit) {
		int recordID = recordEnum.nextRecordId();
		try {
		    retrievedRecord = new String(recordStore.getRecord(recordID),
			    "UTF-8");
		} catch (UnsupportedEncodingException uee) {
		    retrievedRecord = new String(recordStore.getRecord(recordID));
		}
		retrievedValue = retrievedRecord.substring(0, retrievedRecord
			.indexOf(delimeter));
		// Removes only the first record with this key. Reaching the end with no match changes
		// nothing.
		if (retrievedValue.equals(aKey)) {
		    recordStore.deleteRecord(recordID);
		    keyHit = true;
		}
	    }

	} catch (RecordStoreFullException e) {
	    e.printStackTrace();
	} catch (RecordStoreNotFoundException e) {
	    e.printStackTrace();
	} catch (RecordStoreNotOpenException e) {
	    e.printStackTrace();
	} catch (InvalidRecordIDException e) {
	    e.printStackTrace();
	} catch (RecordStoreException e) {
	    e.printStackTrace();
	} finally {
	    if (recordEnum != null) {
		recordEnum.destroy();
	    }
	    if (recordStore != null) {
		try {
		    recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		    e.printStackTrace();
		} catch (RecordStoreException e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
