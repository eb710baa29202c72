/*
 * Keeps each named file as the last record of its own RMS record store and caches all store names
 * in a Vector that refreshStoreList rebuilds. saveRecord, readRecord and deleteStore all consult
 * that cache, so it must be current. An installed-app list in four parallel arrays is read from
 * and written to the "applist" store in one binary layout. removeApp drops one entry, erases that
 * app's stores and rewrites the list, while a broken list makes clearCache wipe every store whose
 * name lacks "IA" and reload.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

// Emulates a filesystem on top of RMS (RecordStore),
// storing each file in its own record store.
public final class RmsFileStore {
    /**
     * Null until refreshStoreList first runs, so hasStore, saveRecord and readRecord need that
     * call first; deleteStore never updates it.
     */
    private static Vector recordStoreNames;
    /**
     * Entry i is appNames[i] with appIds[i], appAlternateIds[i] and appPermissionLevels[i]; all
     * four are null when no list is loaded.
     */
    private static String[] appNames;
    private static int[] appIds;
    private static int[] appAlternateIds;
    private static int[] appPermissionLevels;
    

    /**
     * Checks the cache only, with no lowercasing or slash stripping, so pass the stored form of
     * the name.
     */
    public static boolean hasStore(String storeName) {
        return recordStoreNames.contains(storeName);
    }
    
    // Waits about 100 ms regardless of the argument.
    private static void pause(int millis) {
        try {
            // Yields, then sleeps 50 ms per pass until the clock passes start plus 100 ms; an
            // interrupt ends the wait early because the exception is swallowed.
            for(long deadline = System.currentTimeMillis() + 100L; System.currentTimeMillis() <= deadline; Thread.sleep(50L))
                Thread.yield();
        } catch(Exception e) { }
    }
    
    /**
     * Three tries with a pause after each failure, then one last delete without the cache check,
     * ignoring errors. A name missing from the cached list counts as deleted with no RMS call, so
     * a stale cache leaves that store in place.
     */
    private static boolean deleteStore(String storeName, boolean flag) {
        boolean deleted = false;
        for(int attempt = 0; !deleted && attempt < 3; attempt++)
        {
            deleted = false;
            try {
                if(recordStoreNames.contains(storeName))
                    RecordStore.deleteRecordStore(storeName);
                deleted = true;
            }
            catch(Exception e)
            {
                pause(100);
            }
        }
        if(!deleted)
        {
            try
            {
                RecordStore.deleteRecordStore(storeName);
            }
            catch(Exception e) { }
        }
        return true;
    }
    

    public static int saveRecord(String fileName, byte [] b, int off, int len, boolean overwrite) {
    	// "/Save.DAT" is stored as "save.dat"; an empty name throws at charAt(0).
    	fileName = fileName.toLowerCase();
    	if (fileName.charAt(0) == '/') fileName = fileName.substring(1);
    	// Result codes: 0 saved, 3 store full, 4 illegal argument (reported as an illegal name), 5
    	// any other failure.
    	int errorId = 5;
    	// Deleting the old store first means the open below normally creates an empty store and
    	// takes the addRecord branch.
    	if (recordStoreNames.contains(fileName))
    	    deleteStore(fileName,false);
    	RecordStore rs = null;
    	for(int attempt=0;attempt<3;attempt++)
    	{
    		try
    		{
        		int cnt = (rs = RecordStore.openRecordStore(fileName, true)).getNumRecords();
        		// getNextRecordID() - 1 is the id of the last record added, the same id readRecord
        		// reads.
        		if (cnt > 0) rs.setRecord(rs.getNextRecordID() - 1,b,0,len);
        		else rs.addRecord(b, 0, len);
	        	errorId = 0;
    		}
    		catch(RecordStoreFullException e)
    		{
	        	errorId = 3;
    		}
    		catch(IllegalArgumentException e)
    		{
	        	errorId = 4;
    		}
    		catch(Exception e)
    		{
	        	errorId = 5;
    		}
    		// Only code 5 is retried. Example: try one ends in 5 and pauses, try two returns 0 and
    		// the loop stops; three failures in a row return 5. Code 3 is returned without a
    		// message.
    		if (errorId == 0 || errorId == 3 || errorId == 4) break;
    		pause(100);
    	}
    	switch(errorId)
        {
            case 4:
            	GameIO.showMessage (5000, "SaveRMSFile failed: " + fileName + "\nRMS_ILLEGAL_NAME");
                break;
            case 5:
            	GameIO.showMessage (5000, "SaveRMSFile failed: " + fileName + "\nRMS_UNKNOWN_ERROR");
                break;
        }
    	try
        {
            if(rs != null)
                rs.closeRecordStore();
        }
        catch(Exception e) { }
    	// Rebuilds the cache so the new store is visible to readRecord and hasStore.
    	refreshStoreList();
    	return errorId;
    }

    public static InputStream openStream(String fileName) {
    	byte [] b = readRecord(fileName);
    	if (b == null) return null;
    	return new ByteArrayInputStream(b);
    }

    public static void refreshStoreList()
    {
        recordStoreNames = new Vector();
        String s[];
        if((s = RecordStore.listRecordStores()) != null)
            for(int j = 0; j < s.length; j++)
                recordStoreNames.addElement(s[j]);
    }

    public static byte [] readRecord(String fileName) {
        RecordStore rs = null;
        byte [] record = null;
    	fileName = fileName.toLowerCase();
    	if (fileName.charAt(0) == '/') fileName = fileName.substring(1);
        if (!recordStoreNames.contains(fileName))
            return null;
        try
        {
            rs = RecordStore.openRecordStore(fileName, false);
            record = rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();
        }
        catch(Exception e) { return null; }
        return record;
    }

    
    public static String appStoreName(int appId) {
    	// -7 and 7 both give "app_7"; Integer.MIN_VALUE stays negative after negation, giving
    	// "app_-2147483648".
    	if (appId < 0) appId = -appId;
    	return "app_" + appId;
    }

    /**
     * Gives the alternate id of the first entry with a matching id; an unknown id gives -1, except
     * id 0, which gives 39 whether or not a list is loaded.
     */
    public static int lookupCode(int id) {
      	if (appAlternateIds == null) {
            if(id == 0) return 39;
            else return -1;
      	}
        for(int i = 0; i < appAlternateIds.length; i++)
            if(appIds[i] == id) return appAlternateIds[i];
        if(id == 0) return 39;
        return -1;
    }
    
    public static void loadAppList() {
    	appNames = null;
    	appIds = null;
    	appAlternateIds = null;
    	appPermissionLevels = null;
    	InputStream is = null;
        try {
        	if ((is = openStream("applist")) == null) return;
        	// saveAppList always writes this leading int as 0; any other value counts as a broken
        	// list.
        	int errorId = GameIO.readInt(is);
        	if (errorId != 0) {
                clearCache();
                return;
        	}
        		
        	// A count follows, then per entry a string and three ints, matching saveAppList.
        	int len = GameIO.readInt(is);
    		appNames = new String[len];
    		appIds = new int[len];
    		appAlternateIds = new int[len];
    		appPermissionLevels = new int[len];
        	for (int i = 0; i < len; i++) {
        		appNames[i] = GameIO.readString(is, 2, 1);
        		appIds[i] = GameIO.readInt(is);
        		appAlternateIds[i] = GameIO.readInt(is);
        		appPermissionLevels[i] = GameIO.readInt(is);
        	}
        	
        } catch (Exception e){
        	GameIO.showMessage (20000, "App list cache is broken:\n" + e.toString());
        	// clearCache deletes "applist" too, since it lacks "IA", then reruns loadAppList,
        	// which nulls any partly filled arrays and returns early.
        	clearCache();
        }
    }

    private static boolean saveAppList(String [] appNames, int [] appIds, int [] appAlternateIds, int [] appPermissionLevels) {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
		GameIO.writeInt(os, 0);
		GameIO.writeInt(os, appNames.length);
		for (int i = 0; i < appNames.length; i++) {
			GameIO.writeString(os, appNames[i], 2, 1);
			GameIO.writeInt(os, appIds[i]);
			GameIO.writeInt(os, appAlternateIds[i]);
			GameIO.writeInt(os, appPermissionLevels[i]);
		}
    	// The arrays become the cached list before writing, so memory holds them even when saving
    	// fails and false is returned.
    	RmsFileStore.appNames = appNames;
    	RmsFileStore.appIds = appIds;
    	RmsFileStore.appAlternateIds = appAlternateIds;
    	RmsFileStore.appPermissionLevels = appPermissionLevels;
    	byte [] b = os.toByteArray();
    	int errorId = saveRecord("applist", b, 0, b.length, true);
    	if (errorId == 0) return true;
    	else return false;
		
    }    

    public static boolean removeApp(int appId) {
    	String appDir = "";
    	if (appIds != null) {
    		for (int i = 0; i < appIds.length; i++)
    			if (appIds[i] == appId) {
    				appDir = appNames[i];
    				break;
    			}
    	}
    	// An entry whose name is empty yields false like a missing id.
    	if (appDir.length() == 0) return false;
    	String appDataStoreName = appStoreName(appId);
    	// Remove from app list.
    	String [] nAppNames = new String [appNames.length - 1];
    	int [] nAppIds = new int [appIds.length - 1];
    	int [] nAppAlternateIds = new int [appIds.length - 1];
    	int [] nAppPermissionLevels = new int [appIds.length - 1];
    	int ind = 0;
    	for (int i = 0; i < appIds.length; i++) {
    		if (appIds[i] != appId) {
    			nAppNames[ind] = appNames[i]; 
    			nAppIds[ind] = appIds[i]; 
    			nAppAlternateIds[ind] = appAlternateIds[i]; 
    			nAppPermissionLevels[ind] = appPermissionLevels[i]; 
    			ind++;
    		}
    	}
    	
    	// Erase the "C4M" store of the app.
		deleteStore("C4M" + appId, false);
    	// Erase the app's data stores.
    	deleteStoresWithPrefix(appDataStoreName);
    	// Erase the app from the list.
    	if (!saveAppList(nAppNames, nAppIds, nAppAlternateIds, nAppPermissionLevels)) return false;
    	
        return true;
    }
    
    private static void deleteStoresWithPrefix(String prefix)
    {
        int storeInd = 0;
        // For prefix "app_5": deletes app_5list and app_5reg, then app_50, app_51 and so on up to
        // the first missing number; later numbers survive.
        deleteStore(prefix + "list", false);
        deleteStore(prefix + "reg", false);
        while (recordStoreNames.contains(prefix + storeInd)) {
            deleteStore(prefix + storeInd, false);
            storeInd++;
        }
        refreshStoreList();
    }
    
    private static void clearCache() {
    	// Reads the live RMS list instead of the cached field it shadows, though deleteStore still
    	// checks the cached field.
    	String recordStoreNames [] = RecordStore.listRecordStores();
    	if(recordStoreNames == null)
            return;
        for(int ind = 0; ind < recordStoreNames.length; ind++)
        {
            if(recordStoreNames[ind].indexOf("IA") != -1)
                continue; // stores whose names contain "IA" are kept
            deleteStore(recordStoreNames[ind], false);
        }
        // Refreshing first lets readRecord see that "applist" is gone.
        refreshStoreList();
        loadAppList();
    }
	

}
