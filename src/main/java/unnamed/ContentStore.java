/*
 * Caches per-profile data in MIDP record stores, each named by a short prefix plus the profile
 * name: "B" for library items, "S" for subscriptions, "D" for downloads, "BM" for bookmarks, and
 * "LB" and "LP" for a last-played string and a last position. Bulk saves delete the profile's
 * store and append every entry again, while single-item saves write one entry into the existing
 * store. Reads check the store listing, read every key/value entry through RecordStoreHelper and
 * turn each value back into an object. Objects are stored as '|'-joined text, and the parse
 * methods read fields by fixed position, so a writer and its reader must change their field order
 * together. Downloads are resolved through the application object given to the constructor, and
 * static helpers sort and filter arrays by numeric mode codes.
 */
package unnamed;

import com.renvovia.Audible;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Represents a local cache of the user's library items, subscriptions, downloads and metadata.
 */
public final class ContentStore {

    /**
     * The application, used to look up library items when reading downloads.
     */
    private Audible audible;

    /**
     * Creates a new store object.
     *
     * @param audible the application used to look up library items.
     */
    public ContentStore(Audible audible) {
        this.audible = audible;
    }

    /**
     * Retrieves a locally-cached library.
     *
     * @param profile the user's profile name, for which to retrieve the library.
     * @return the locally-cached library items.
     */
    public final BookInfo[] getLibraryContent(String profile) {
        Audible.log("getMyLibraryContent(" + profile + ")");
        RecordStore store = null;
        // listRecordStores gives null when the application owns no record stores at all. That case
        // and a missing profile store both end in an empty array, never null.
        String[] storeList = RecordStore.listRecordStores();
        if (storeList == null) {
            return new BookInfo[0];
        }
        BookInfo[] result = null;
        Hashtable items = new Hashtable();
        for (int i = 0; i < storeList.length; i++) {
            // The store is opened only when it appears in the listing. It is opened with create
            // set to false, so reading never creates an empty library store.
            if (storeList[i].equals("B" + profile)) {
                try {
                    store = RecordStore.openRecordStore(storeList[i], false);
                    // readAll gives a Hashtable of key to serialized value. Hashtable enumeration
                    // order is unspecified, so items come back in no fixed order, and callers that
                    // need one pass them through sortLibraryContent.
                    items = RecordStoreHelper.readAll(store);
                    result = new BookInfo[items.size()];
                    int index = 0;
                    for (Enumeration e = items.keys(); e.hasMoreElements(); ) {
                        Object key = e.nextElement();
                        try {
                            // A record that fails to parse throws here, for example on a
                            // non-numeric duration in field 3. The exception is printed and that
                            // record is skipped, so one bad record does not lose the rest.
                            BookInfo item = parseLibraryItem((String) items.get((String) key));
                            // The record key, which the save methods take from the item's title,
                            // replaces the title parsed from field 1 of the value.
                            item.title = (String) key;
                            result[index] = item;
                            index++;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    if (index < result.length) { // records that failed to parse leave no empty slots
                        BookInfo[] parsed = new BookInfo[index];
                        System.arraycopy(result, 0, parsed, 0, index);
                        result = parsed;
                    }
                } catch (RecordStoreFullException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreNotFoundException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                } finally {
                    // Closing in finally releases the store even when reading fails, so a later
                    // deleteRecordStore on this name is not refused because the store is still
                    // open.
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException exception) {
                            exception.printStackTrace();
                        } catch (RecordStoreException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
        // result stays null when no store for this profile is listed.
        if (result == null) {
            return new BookInfo[0];
        }
        return result;
    }

    /**
     * Retrieves the user's cached subscriptions.
     *
     * @param profile the user's profile name for which to read cached subscriptions.
     * @return the user's cached subscriptions.
     */
    public final Subscription[] getSubscriptions(String profile) {
        // A null profile falls back to a fixed default name, so every call without a profile
        // shares one subscription store.
        if (profile == null) {
            profile = "aud_free";
        }
        RecordStore store = null;
        Subscription[] result = null;
        String[] storeList = RecordStore.listRecordStores();
        if (storeList == null) {
            return new Subscription[0];
        }
        Hashtable subs = new Hashtable();
        for (int i = 0; i < storeList.length; i++) {
            if (storeList[i].equals("S" + profile)) {
                try {
                    store = RecordStore.openRecordStore(storeList[i], false);
                    // Keys are the subscription authors written by saveSubscriptions. A Hashtable
                    // holds one value per key, so entries that share a key come back as one.
                    subs = RecordStoreHelper.readAll(store);
                    Audible.log("Found " + subs.size() + " subs");
                    result = new Subscription[subs.size()];
                    int index = 0;
                    for (Enumeration e = subs.keys(); e.hasMoreElements(); ) {
                        Object key = e.nextElement();
                        try {
                            // Unlike the library read, the key is not copied back into the object:
                            // every field, author included, comes from the serialized value.
                            Subscription sub = parseSubscription((String) subs.get((String) key));
                            result[index] = sub;
                            index++;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    if (index < result.length) { // records that failed to parse leave no empty slots
                        Subscription[] parsed = new Subscription[index];
                        System.arraycopy(result, 0, parsed, 0, index);
                        result = parsed;
                    }
                } catch (RecordStoreFullException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreNotFoundException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                } finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreNotOpenException exception) {
                            exception.printStackTrace();
                        } catch (RecordStoreException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
        if (result == null) {
            return new Subscription[0];
        }
        return result;
    }

    /**
     * Locally caches a user's subscriptions.
     *
     * @param subs    the subscriptions to cache.
     * @param profile the profile name for which to cache the subscriptions.
     * @return always 0.
     */
    public final int saveSubscriptions(Subscription[] subs, String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        RecordStore store = null;

        // The profile's old store is deleted first, so this save replaces the whole set instead of
        // adding to it. Checking the listing first avoids a not-found exception on the first save.
        String[] storeList = RecordStore.listRecordStores();
        if (storeList != null) {
            for (int i = 0; i < storeList.length; i++) {
                if (storeList[i].equals("S" + profile)) {
                    try {
                        RecordStore.deleteRecordStore(storeList[i]);
                    } catch (RecordStoreNotFoundException exception) {
                        exception.printStackTrace();
                    } catch (RecordStoreException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        try {
            store = RecordStore.openRecordStore("S" + profile, true);
            // subs must be non-null. A null array throws NullPointerException, which none of the
            // storage catches below handle.
            for (int i = 0; i < subs.length; i++) {
                // Each subscription is stored under its author as key, the same key
                // getSubscriptions later enumerates.
                RecordStoreHelper.appendEntry(store, subs[i].author, serializeSubscription(subs[i]));
            }
            return 0;
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Saves a locally-cached library.
     *
     * @param items   the library items to store
     * @param profile the profile name for which to store these items
     * @return 0 on success, -1 on failure
     */
    public final int saveLibraryContent(BookInfo[] items, String profile) {
        // Unlike the subscription methods, a null profile saves nothing and still returns 0, the
        // success code.
        if (profile == null) {
            return 0;
        }
        RecordStore store = null;

        String[] storeList = RecordStore.listRecordStores();
        if (storeList != null) {
            for (int i = 0; i < storeList.length; i++) {
                if (storeList[i].equals("B" + profile)) {
                    try {
                        RecordStore.deleteRecordStore(storeList[i]);
                    } catch (RecordStoreNotFoundException exception) {
                        exception.printStackTrace();
                    } catch (RecordStoreException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        int result = 0;
        try {
            // The store is created empty because the matching store was deleted above. Items are
            // then appended in array order.
            store = RecordStore.openRecordStore("B" + profile, true);
            for (int i = 0; i < items.length; i++) {
                // Each item is keyed by its title, which getLibraryContent later copies back over
                // the parsed title.
                RecordStoreHelper.appendEntry(store, items[i].title, serializeLibraryItem(items[i]));
            }
        } catch (RecordStoreFullException exception) {
            // A failure partway through returns -1 and leaves in the new store only the entries
            // appended so far. The previous contents were already deleted before the loop.
            exception.printStackTrace();
            result = -1;
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
            result = -1;
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
            result = -1;
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
            result = -1;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Saves a locally-cached library.
     *
     * @param items   the library items to store (as a Vector of BookInfo objects)
     * @param profile the profile name for which to store these items
     * @return 0 on success, -1 on failure
     */
    public final int saveLibraryContentFromVector(Vector items, String profile) {
        // Follows the same steps as saveLibraryContent but takes the items from a Vector. Each
        // element must be a BookInfo, or the cast throws ClassCastException, which is not caught
        // here.
        if (profile == null) {
            return 0;
        }
        RecordStore store = null;

        String[] storeList = RecordStore.listRecordStores();
        if (storeList != null) {
            for (int i = 0; i < storeList.length; i++) {
                if (storeList[i].equals("B" + profile)) {
                    try {
                        RecordStore.deleteRecordStore(storeList[i]);
                    } catch (RecordStoreNotFoundException exception) {
                        exception.printStackTrace();
                    } catch (RecordStoreException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        int result = 0;
        try {
            store = RecordStore.openRecordStore("B" + profile, true);
            BookInfo item = null;
            for (int i = 0, size = items.size(); i < size; i++) {
                item = (BookInfo) items.elementAt(i);
                RecordStoreHelper.appendEntry(store, item.title, serializeLibraryItem(item));
            }
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
            result = -1;
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
            result = -1;
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
            result = -1;
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
            result = -1;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Saves an item in a locally-cached library.
     *
     * @param item  the item to save
     * @param store the profile name for which to save this item
     */
    public final void saveLibraryItem(BookInfo item, String store) {
        // Writes one entry into the profile's library store without deleting the store first, so
        // the other cached items stay. The store is created if it does not exist yet. The
        // parameter named store is the profile name that follows the prefix.
        RecordStore rs = null;
        // Every storage exception in this method is swallowed without output, so callers cannot
        // tell whether the item was written.
        try {
            rs = RecordStore.openRecordStore("B" + store, true);
            // The title is the key, matching the key the bulk saves use for the same item.
            RecordStoreHelper.setEntry(rs, item.title, serializeLibraryItem(item));
        } catch (RecordStoreFullException exception) {
        } catch (RecordStoreNotFoundException exception) {
        } catch (RecordStoreNotOpenException exception) {
        } catch (RecordStoreException exception) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {

                } catch (RecordStoreException exception) {

                }
            }
        }
    }

    /**
     * Saves a locally-stored raw string.
     *
     * @param text    the raw string.
     * @param profile the user's profile name, for which to save these items
     */
    public static void saveLastPlayed(String text, String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        try {
            // The store always holds one record: it is deleted and recreated on each call, so the
            // latest text replaces the previous one. A not-found exception from the first delete
            // is printed and otherwise ignored.
            RecordStore.deleteRecordStore("LB" + profile);
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("LB" + profile, true);
            // The text is stored as bytes in the platform default encoding, and readLastPlayed
            // decodes with the same default. A null text throws NullPointerException, which is not
            // caught.
            rs.addRecord(text.getBytes(), 0, text.getBytes().length);
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Retrieves a locally-stored raw string.
     *
     * @param profile the user's profile name, for which to read the string
     * @return the raw string
     */
    public static String readLastPlayed(String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        // When readRecord gives null because nothing was read for the "LB" name, null is passed on
        // to the caller.
        byte b[] = RecordStoreHelper.readRecord("LB" + profile);
        if (b == null) {
            return null;
        }
        return new String(b);
    }

    /**
     * Retrieves a locally-stored long for a specific profile.
     *
     * @param profile the user's profile name, for which to read the value
     * @return the long, or 0 if not found
     */
    public static long readLastPosition(String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        // Worked example: after saveLastPosition(125000, p) the "LP" store holds the text 125000,
        // which parses back to 125000. When nothing is stored, the method gives 0.
        byte b[] = RecordStoreHelper.readRecord("LP" + profile);
        if (b == null) {
            return 0;
        }
        // A stored value that is not decimal long text throws NumberFormatException to the caller,
        // since nothing here catches it.
        return Long.parseLong(new String(b));
    }

    /**
     * Saves a long to local storage for a specific profile.
     *
     * @param value   the long value.
     * @param profile the user's profile name, for which to save the value.
     */
    public static void saveLastPosition(long value, String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        try {
            // Deleting first keeps a single record. A missing store on the first save is expected
            // and is ignored without output, while other delete failures are printed.
            RecordStore.deleteRecordStore("LP" + profile);
        } catch (RecordStoreNotFoundException exception) {
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("LP" + profile, true);
            // The long is stored as its decimal text, so -1 is written as the two characters of
            // the text -1.
            rs.addRecord((value + "").getBytes(), 0, (value + "").getBytes().length);
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Retrieves the cached library metadata.
     *
     * @param profile the user's profile name, for which to retrieve the metadata
     * @return the locally-cached library items metadata
     */
    public static String[][] readBookmarks(String profile) {
        RecordStore store = null;
        String result[][] = null;
        try {
            if (profile == null) {
                profile = "aud_free";
            }
            // Because create is set to true, reading bookmarks creates an empty store for the
            // profile when none exists yet.
            store = RecordStore.openRecordStore("BM" + profile, true);
            Hashtable hashtable = RecordStoreHelper.readAll(store);
            int index = 0;
            // Each row is {key, first field, second field}. With no entries this gives a zero-row
            // array, not null.
            result = new String[hashtable.size()][3];
            for (Enumeration e = hashtable.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                String stuff = (String) hashtable.get((String) key);
                // storeBookmark writes each value as two fields joined by '|'. A value with fewer
                // than two parts throws ArrayIndexOutOfBoundsException, which escapes because only
                // storage exceptions are caught.
                String parts[] = StringUtil.split(stuff, '|');
                String id = (String) key;
                // Worked example: storeBookmark({"k", "a", "b"}, p) writes key k with value a|b,
                // and this loop rebuilds the row {"k", "a", "b"}.
                result[index][0] = id;
                result[index][1] = parts[0];
                result[index][2] = parts[1];
                index++;
            }
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotFoundException exception) {
        } catch (RecordStoreNotOpenException exception) {
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (store != null)
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException exception) {
                exception.printStackTrace();
            } catch (RecordStoreException exception) {
                exception.printStackTrace();
            }
        }
        // result is null only when an exception was thrown before the array was allocated.
        if (result == null) {
            return new String[0][0];
        }
        return result;
    }

    /**
     * Saves a locally-cached library's metadata.
     *
     * @param item    the library item metadata to store
     * @param profile the profile name for which to store these items
     */
    public static void storeBookmark(String item[], String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        // item must hold at least three elements: index 0 becomes the record key, and indexes 1
        // and 2 are joined into the value.
        String id = item[0];
        String value = item[1] + "|" + item[2];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("BM" + profile, true);
            // The entry is written under the id into a store that is created if missing. Nothing
            // is deleted first, so other bookmarks stay.
            RecordStoreHelper.setEntry(store, id, value);
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the metadata entry of a library item.
     *
     * @param id       the library item id
     * @param profile  the profile name
     */
    public static void removeBookmark(String id, String profile) {
        if (profile == null) {
            profile = "aud_free";
        }
        // Removes the entry by store name and key, using the same "BM" prefix as storeBookmark and
        // readBookmarks.
        RecordStoreHelper.removeEntry("BM" + profile, id);
    }

    /**
     * Saves downloads of a locally-cached library.
     *
     * @param downloads the library download metadata to store
     * @param profile   the profile name for which to store these items (may be null)
     * @return always 0
     */
    public final int saveDownloads(PlaybackState[] downloads, String profile) {
        // A null array or a null profile returns 0 without touching storage. That is the same code
        // a completed save returns.
        if (downloads == null) {
            return 0;
        }
        if (profile == null) {
            return 0;
        }
        RecordStore store = null;
        // As in the other bulk saves, the old store is deleted, so the downloads saved here
        // replace the previous set.
        String[] storeList = RecordStore.listRecordStores();

        if (storeList != null) {
            for (int i = 0; i < storeList.length; i++) {
                if (storeList[i].equals("D" + profile)) {
                    try {
                        RecordStore.deleteRecordStore(storeList[i]);
                    } catch (RecordStoreNotFoundException exception) {
                        exception.printStackTrace();
                    } catch (RecordStoreException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        try {
            store = RecordStore.openRecordStore("D" + profile, true);
            for (int i = 0; i < downloads.length; i++) {
                // The key is the book's title when the download belongs to a book, and otherwise
                // the section's key. serializeDownload makes the same choice and tags the value
                // with b or i, so parseDownload knows which lookup to use.
                RecordStoreHelper.appendEntry(store,
                        (downloads[i].book != null) ?
                                downloads[i].book.title : downloads[i].section.key,
                        serializeDownload(downloads[i]));
            }
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Retrieves downloads for the given profile name.
     *
     * @param profile the profile name for which to read the downloads
     * @return the downloads, or null if there are no record stores.
     */
    public final PlaybackState[] getDownloads(String profile) {
        RecordStore store = null;
        PlaybackState[] result = null;
        String[] storeList = null;
        try {
            // Gives null when no stores exist at all. Because result starts as null, it also gives
            // null when the profile's downloads store is not listed; the other getters give empty
            // arrays in those cases.
            if ((storeList = RecordStore.listRecordStores()) == null) {
                return null;
            }
            Hashtable downloads = new Hashtable();
            for (int i = 0; i < storeList.length; i++) {
                if (storeList[i].equals("D" + profile)) {
                    // The store is opened only when listed, with create set to false, so reading
                    // never creates it.
                    store = RecordStore.openRecordStore(storeList[i], false);
                    // The result follows Hashtable enumeration order, not the order in which
                    // entries were saved.
                    downloads = RecordStoreHelper.readAll(store);
                    result = new PlaybackState[downloads.size()];
                    int index = 0;
                    for (Enumeration e = downloads.keys(); e.hasMoreElements(); ) {
                        String key = (String) e.nextElement();
                        // parseDownload gives null when the book or section cannot be found
                        // through the application, so the returned array can hold null entries.
                        PlaybackState download = parseDownload((String) downloads.get(key));
                        result[index] = download;
                        index++;
                    }
                }
            }
        } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
        } catch (RecordStoreFullException exception) {
            exception.printStackTrace();
        } catch (RecordStoreNotFoundException exception) {
            exception.printStackTrace();
        } catch (RecordStoreException exception) {
            exception.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException exception) {
                    exception.printStackTrace();
                } catch (RecordStoreException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * The sort method for library items.
     *
     * @param items    the library items to sort.
     * @param sortMode the sort mode.
     * @return the sorted items
     */
    public static BookInfo[] sortLibraryContent(BookInfo[] items, int sortMode) {
        // Every sort works in place: the array passed in is reordered and also returned. Each
        // branch is a bubble sort that swaps neighbours only on a strict comparison, so equal
        // items keep their relative order. Modes other than 5 to 8 leave the order unchanged.
        if (items == null) {
            return null;
        }
        int M;
        int N = items.length;
        BookInfo t = null;
        if (sortMode == 5) {
            // After the pass with bound M, the item that belongs last among indexes 0 to M has
            // reached index M, so each pass stops one slot earlier than the last.
            for (M = N - 1; M >= 0; M--) {
                for (int i = 1; i <= M; i++) {
                    // Mode 5 sorts ascending by narrator with String.compareTo. That compares
                    // character codes, so uppercase letters sort before lowercase.
                    if (items[i - 1].narrator.compareTo(items[i].narrator) > 0) {
                        t = items[i - 1];
                        items[i - 1] = items[i];
                        items[i] = t;
                    }
                }

            }
        } else if (sortMode == 6) {
            // Mode 6 sorts ascending by author, compared the same way as narrators.
            for (M = N - 1; M >= 0; M--) {
                for (int i = 1; i <= M; i++) {
                    if (items[i - 1].author.compareTo(items[i].author) > 0) {
                        t = items[i - 1];
                        items[i - 1] = items[i];
                        items[i] = t;
                    }
                }
            }
        } else if (sortMode == 8) {
            for (M = N - 1; M >= 0; M--) {
                for (int i = 1; i <= M; i++) {
                    // Mode 8 puts the newest date held in publisher first. A swap happens when the
                    // left date is earlier, and an unparsable date becomes 0 and so sinks to the
                    // end.
                    if (parseDate(items[i - 1].publisher) < parseDate(items[i].publisher)) {
                        t = items[i - 1];
                        items[i - 1] = items[i];
                        items[i] = t;
                    }
                }
            }
        } else if (sortMode == 7) {
            for (M = N - 1; M >= 0; M--) {
                for (int i = 1; i <= M; i++) {
                    // Mode 7 puts the longest duration first. Worked example: durations 10, 30,
                    // 20; the first pass swaps 10 and 30, then 10 and 20, giving 30, 20, 10.
                    if (items[i - 1].durationMillis < items[i].durationMillis) {
                        t = items[i - 1];
                        items[i - 1] = items[i];
                        items[i] = t;
                    }
                }
            }
        }
        return items;
    }

    /**
     * The sort method for subscriptions.
     *
     * @param subs     the subscriptions to sort.
     * @param sortMode the sort mode.
     * @return the sorted subscriptions
     */
    public static BookInfo[] sortSubscriptions(Subscription[] subs, int sortMode) {
        if (subs == null) {
            return null;
        }
        // The Subscription array is returned as BookInfo[], which compiles only because
        // Subscription is a subtype of BookInfo. The same array object comes back, sorted in
        // place.
        int M, N = subs.length;
        Subscription t = null;
        // Mode 10 keeps the stored order.
        if (sortMode == 10) {
            M = 0;
        }
        else if (sortMode == 9) {
            for (M = N - 1; M >= 0; M--) {
                for (int i = 1; i <= M; i++) {
                    // Mode 9 sorts ascending by lastCheckTime, so the subscription checked longest
                    // ago comes first.
                    if (subs[i - 1].lastCheckTime > subs[i].lastCheckTime) {
                        t = subs[i - 1];
                        subs[i - 1] = subs[i];
                        subs[i] = t;
                    }
                }
            }
        }
        return subs;
    }

    /**
     * The filter method for library items.
     *
     * @param items the library items to filter.
     * @param mode  the filter mode.
     * @return the filtered items.
     */
    public static BookInfo[] filterLibraryContent(BookInfo[] items, int mode) {
        Vector filtered = new Vector();
        if (items == null) {
            return new BookInfo[0];
        }
        int N = items.length;
        if (N == 0) {
            return new BookInfo[0];
        }
        // Mode 0 returns the same array object, not a copy. Any mode other than 0 and 4 collects
        // nothing and so gives an empty array.
        if (mode == 0) {
            return items;
        } else if (mode == 4) {
            for (int i = 0; i < N; i++) {
                // Mode 4 keeps items whose startTime is non-zero. Worked example: start times 0,
                // 5, 0 give a one-item result holding the middle item.
                if (items[i].startTime != 0) {
                    filtered.addElement(items[i]);
                }
            }
        }
        BookInfo[] result = new BookInfo[filtered.size()];
        filtered.copyInto(result);
        return result;
    }

    /**
     * Serializes a library item to a String
     *
     * @param item the library item.
     * @return a String containing the serialized item metadata.
     */
    private static String serializeLibraryItem(BookInfo item) {
        // Writes eighteen fields joined by '|', in the order parseLibraryItem reads them (indexes
        // 0 to 17). Numbers and booleans become their decimal or true/false text. A null string
        // field becomes the text null and is read back as that text.
        return item.author + "|"
                + item.title + "|"
                + item.publisher + "|"
                + item.durationMillis + "|"
                + item.startTime + "|"
                + item.narrator + "|"
                + item.genre + "|"
                + item.language + "|"
                + item.asin + "|"
                + item.endTime + "|"
                + item.isPurchased + "|"
                + item.isSample + "|"
                + item.isDownloaded + "|"
                + item.position + "|"
                + item.currentTrack + "|"
                + item.fileSize + "|"
                + item.rating + "|"
                + item.trackCount;
    }

    /**
     * De-serializes a library item from a String.
     *
     * @param serialized the serialized library item metadata.
     * @return the de-serialized library item.
     * @throws Exception if the item could not be parsed.
     */
    private static BookInfo parseLibraryItem(String serialized) throws Exception {
        // Fields 0 to 8 are required. A missing field, or a non-numeric duration (3) or start time
        // (4), throws to the caller, which skips the record.
        String parts[] = StringUtil.split(serialized, '|');
        BookInfo item = new BookInfo();
        item.author = parts[0];
        item.title = parts[1];
        item.publisher = parts[2];
        item.durationMillis = Long.parseLong(parts[3]);
        item.startTime = Long.parseLong(parts[4]);
        item.narrator = parts[5];
        item.genre = parts[6];
        item.language = parts[7];
        item.asin = parts[8];
        // Fields 9 and 13 to 15 tolerate a non-numeric value, which leaves the BookInfo default. A
        // missing field still throws, because only NumberFormatException is caught.
        try {
            item.endTime = Long.parseLong(parts[9]);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        // Any text other than exactly true reads as false.
        item.isPurchased = parts[10].equals("true");
        item.isSample = parts[11].equals("true");
        item.isDownloaded = parts[12].equals("true");
        try {
            item.position = Long.parseLong(parts[13]);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        try {
            item.currentTrack = Integer.parseInt(parts[14]);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        try {
            item.fileSize = Long.parseLong(parts[15]);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        // Fields 16 and 17 catch every exception, so a 16-field record without rating and track
        // count still parses and leaves those two at their defaults.
        try {
            item.rating = Integer.parseInt(parts[16]);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            item.trackCount = Integer.parseInt(parts[17]);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return item;
    }

    /**
     * Serializes a subscription to a String
     *
     * @param sub the subscription.
     * @return a String containing the serialized subscription metadata.
     */
    private static String serializeSubscription(Subscription sub) {
        // Twelve header fields come first, then eleven fields for each issue, all joined by '|'.
        // parseSubscription depends on these exact counts to locate each issue.
        StringBuffer buffer = new StringBuffer();
        buffer.append(sub.author + "|"
                + sub.title + "|"
                + sub.feedUrl + "|"
                + sub.narrator + "|"
                + sub.language + "|"
                + sub.formatName + "|"
                + sub.lastCheckTime + "|"
                + sub.maxIssues + "|"
                + sub.publisher + "|"
                + sub.enabled + "|"
                + sub.paused + "|"
                + sub.autoDownload);
        // sub.issues must be non-null. An empty array writes only the twelve header fields.
        Category[] issues = sub.issues;
        for (int i = 0; i < issues.length; i++) {
            // durationText is not written, because parseSubscription rebuilds it from the
            // duration.
            buffer.append("|" + issues[i].key + "|"
                    + issues[i].title + "|"
                    + issues[i].description + "|"
                    + issues[i].releaseDate + "|"
                    + issues[i].productId + "|"
                    + issues[i].path + "|"
                    + issues[i].duration + "|"
                    + issues[i].format + "|"
                    + issues[i].downloaded + "|"
                    + issues[i].played + "|"
                    + issues[i].fileSize);
        }
        return buffer.toString();
    }

    /**
     * De-serializes a subscription from a String.
     *
     * @param serialized the serialized subscription metadata.
     * @return the de-serialized library subscription.
     * @throws Exception if the subscription could not be parsed.
     */
    private static Subscription parseSubscription(String serialized) throws Exception {
        // Fields 6 and 7 must be numeric, or the whole subscription fails to parse and the caller
        // skips it.
        String parts[] = StringUtil.split(serialized, '|');
        Subscription sub = new Subscription();
        sub.author = parts[0];
        sub.title = parts[1];
        sub.feedUrl = parts[2];
        sub.narrator = parts[3];
        sub.language = parts[4];
        sub.formatName = parts[5];
        sub.lastCheckTime = Long.parseLong(parts[6]);
        sub.maxIssues = Integer.parseInt(parts[7]);
        sub.publisher = parts[8];
        sub.enabled = parts[9].equals("true");
        sub.paused = parts[10].equals("true");
        sub.autoDownload = parts[11].equals("true");
        int index = 12; // start of issue data
        // The issue count is the number of whole 11-field groups after the header. Worked example:
        // 34 parts give (34 - 12) / 11 = 2 issues, and the integer division drops a trailing
        // incomplete group.
        Category[] issues = new Category[(parts.length - index) / 11];
        for (int i = 0; i < issues.length; i++) {
            issues[i] = new Category();
            issues[i].key = parts[index];
            issues[i].title = parts[index + 1];
            issues[i].description = parts[index + 2];
            issues[i].releaseDate = parts[index + 3];
            issues[i].productId = parts[index + 4];
            issues[i].path = parts[index + 5];
            // A non-numeric duration falls back to 0 instead of failing the whole subscription.
            int duration = 0;
            try {
                duration = Integer.parseInt(parts[index + 6]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            issues[i].duration = duration;
            // The display text is derived from the parsed duration through the application's
            // static formatter.
            issues[i].durationText = Audible.formatTime(duration);
            issues[i].format = parts[index + 7];
            issues[i].downloaded = parts[index + 8].equals("true");
            issues[i].played = parts[index + 9].equals("true");
            try {
                // the value is only checked, not kept
                Long.parseLong(parts[index + 10]);
            } catch (Exception exception) {
            }
            // Moves to the next 11-field group, matching the number of fields
            // serializeSubscription writes per issue.
            index += 11;
        }
        sub.issues = issues;
        return sub;
    }

    /**
     * Serializes a download to a String
     *
     * @param download the download.
     * @return a String containing the serialized download metadata.
     */
    private static String serializeDownload(PlaybackState download) {
        // Writes seven fields: a tag (b for a book, i for a section), the book title or section
        // key, rate, partSeconds, title, startSecond and downloadId. Example: a book download is
        // written like b|T|1.0|30|Part 1|0|42.
        if (download.book != null) {
            return "b|"
                    + download.book.title + "|"
                    + download.rate + "|"
                    + download.partSeconds + "|"
                    + download.title + "|"
                    + download.startSecond + "|"
                    + download.downloadId;
        }
        return "i|"
                + download.section.key + "|"
                + download.rate + "|"
                + download.partSeconds + "|"
                + download.title + "|"
                + download.startSecond + "|"
                + download.downloadId;
    }

    /**
     * De-serializes a download from a String.
     *
     * @param serialized the serialized download metadata.
     * @return the de-serialized library download, or null if its item is not found.
     */
    private PlaybackState parseDownload(String serialized) {
        // This is an instance method because the book or section is not stored in the record; it
        // is looked up through the application given to the constructor.
        String parts[] = StringUtil.split(serialized, '|');
        PlaybackState download = new PlaybackState();
        // Any tag other than b is treated as a section.
        if (parts[0].equals("b")) {
            BookInfo book = audible.findTrack(parts[1]);
            if (book == null) {
                return null;
            }
            download.book = book;
        } else {
            Category section = audible.findItem(parts[1]);
            if (section == null) {
                return null;
            }
            download.section = section;
        }
        download.rate = parts[2];
        // partSeconds, startSecond and downloadId must be numeric, or NumberFormatException leaves
        // this method.
        download.partSeconds = Integer.parseInt(parts[3]);
        download.title = parts[4];
        download.startSecond = Long.parseLong(parts[5]);
        download.downloadId = Long.parseLong(parts[6]);
        return download;
    }

    /**
     * Parses a short date String (mm/dd/yy) as a long.
     *
     * @param date the date String to parse.
     * @return the date as a long, or 0 if it could not be parsed.
     */
    private static long parseDate(String date) {
        try {
            // Worked example: 03/15/09 gives month 3, day 15 and year 9. The year becomes 2009 and
            // the month is stored as 2.
            String split[] = StringUtil.split(date, '/');
            int month = Integer.parseInt(split[0]);
            int day = Integer.parseInt(split[1]);
            int year = Integer.parseInt(split[2]);
            if (year < 100) {
                year += 2000; // two-digit years are taken as 20yy
            }
            // Only the date fields are set, so the time of day comes from the current moment,
            // which Calendar.getInstance uses to create the instance.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.MONTH, month - 1); // Calendar counts months from 0
            calendar.set(Calendar.YEAR, year);
            // The result is milliseconds since the epoch, which the mode 8 sort compares directly.
            return calendar.getTime().getTime();
        } catch (Exception exception) {
        }
        // Any failure, such as a null string, fewer than three parts or a non-numeric part, ends
        // here with 0.
        return 0;
    }
}
