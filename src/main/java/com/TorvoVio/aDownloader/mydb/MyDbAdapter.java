/*
 * Stores downloads, RSS feed settings and RSS filters as files, one Java-serialized object per
 * file. The files sit in three subdirectories of a versioned folder under the base path from
 * MyUtils.getDefaultDataBasePath. open() must run first: it builds mDataPath and creates the
 * folders, and every other instance method forms an item path by appending a table name and the
 * record id to mDataPath. Create and update methods write a fresh TaskDbItem, RssFeedDbItem or
 * RssFeedFilterItem; fetch methods read files back through openItemStream. The static
 * moveInternalDbToExternal copies the app's internal files to the external base when the versioned
 * folder is not there yet.
 */
package com.TorvoVio.aDownloader.mydb;

import android.content.Context;

import com.TorvoVio.aDownloader.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * I/O and deserialization exceptions are caught inside each method, printed and not rethrown, so
 * callers never see an exception and learn of trouble only through return values.
 */
public class MyDbAdapter {
	private static String TAG = "MyDbAdapter";

	/**
	 * The folder name is DATABASE_NAME followed by DATABASE_VERSION, e.g. aDNewDb1; raising the
	 * version points open, the existence check and the move at a new folder and leaves the old one
	 * where it is.
	 */
	private static final String DATABASE_NAME = "aDNewDb";
    private static final int DATABASE_VERSION = 1;     //db version

    
    
    /**
     * Subdirectory names under the versioned folder; each file inside one of them holds a single
     * record and is named by that record's id.
     */
    private static final String DOWNLOADED_DB_TABLE = "downloaded";
    private static final String RSS_SETTINGS_TABLE = "rss_settings";
    private static final String RSS_FILTER_TABLE = "rss_filters";
    
    private final Context context;
    /**
     * Absolute folder ending in '/', set by open(); while it is still empty, item paths are bare
     * relative names such as downloaded/abc, which File resolves against the process working
     * directory.
     */
    private String mDataPath = "";

    /// rss settings tags max index
    private long mRssMaxIndex = - 1;

    public MyDbAdapter(Context _context) {
        context = _context;
    }

    /**
     * Wraps the stream so that resolveClass refuses any class descriptor whose name is not
     * itemClass. A file holding another type fails with InvalidClassException, which is an
     * IOException, so the callers' IOException branch catches it.
     */
    private static ObjectInputStream openItemStream(InputStream in, final Class<?> itemClass) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!itemClass.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in db item");
                }
                return super.resolveClass(desc);
            }
        };
    }
    
    /**
     * Reports whether the versioned folder exists directly under the app's internal files
     * directory, e.g. <filesDir>/aDNewDb1/; a null or empty files path gives false.
     */
    private static boolean internalStorageDbExist(Context ctx) {
    	boolean ret = false;
    	File rootFile = ctx.getFilesDir();
    	if (null == rootFile) return ret;
    	
    	String dbPath = rootFile.getAbsolutePath();
    	if (null == dbPath || dbPath.length() == 0) return ret;
    	
		if (!dbPath.endsWith("/")) dbPath = dbPath + "/";
		dbPath += (DATABASE_NAME + String.valueOf(DATABASE_VERSION) + "/");
		File fileDirInternal = new File(dbPath);
		if (fileDirInternal.exists()) {
			ret = true;
		}
		return ret;
    }
    
    /**	check the external db and move the internal db to external
     * @param ctx context
     * @return true if the external db exists or the internal db was copied to it
     */
    public static boolean moveInternalDbToExternal(Context ctx) {
    	boolean ret = true;
		// Returns false at once when no external base path is available, because there is nowhere
		// to check or copy to.
		String dbPathExternal = MyUtils.getDefaultDataBasePath(ctx);
		
		if (null == dbPathExternal) return false;
		if (dbPathExternal.length() == 0) return false;
		String dbPathExternalInstance = dbPathExternal;
		
    	if (!dbPathExternalInstance.endsWith("/")) {
    		dbPathExternalInstance += "/";
    	}
    	dbPathExternalInstance += (DATABASE_NAME + String.valueOf(DATABASE_VERSION) + "/");
		
    	File fileExternal = new File(dbPathExternalInstance);
    	if (!fileExternal.exists()) {	// check external db directory
    		// 	check internal db directory, and move this dir to external
    		File fileInternal = ctx.getFilesDir();
    		if (null == fileInternal) return false;    	
    		else if (!fileInternal.exists()) return false;
    		else {
    			// Refuses, with false, when the internal files directory and the external base are
    			// the same place.
    			if (null != fileInternal.getAbsoluteFile() && 
    					fileInternal.getAbsoluteFile().equals(new File(dbPathExternal).getAbsoluteFile()))
    				return false;
    				
    			// From here the result reflects the copy alone: it turns true only if
    			// copyDirectory returns without throwing.
    			ret = false;
    			
				// copy directory
				try {
					// Copies the whole internal files directory, not only the versioned folder,
					// into the external base.
					MyUtils.copyDirectory(fileInternal, new File(dbPathExternal));
					ret = true;
				} catch (IOException e) { 
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
    		
				// The internal source goes once it is copied. File.delete succeeds only on an empty
				// directory or a plain file.
				if (ret) fileInternal.delete();
    		}
    	}
    	
    	return ret;
    }

    /**
     * Builds mDataPath and creates the three table folders, returning false when there is no
     * context or no base path. The mkdirs results are not checked, so true means only that the
     * path was built.
     */
    public boolean open() {
        boolean ret = false;
        
        if (null == context) return false;
        
        // get data path, and make some dir
        mDataPath = MyUtils.getDefaultDataBasePath(context);
        
		if (null == mDataPath) return false;
		
		if (mDataPath.length() == 0) return false;
		
    	if (!mDataPath.endsWith("/")) {
    		mDataPath += "/";
    	}
    	// Example: a base of /data/base becomes /data/base/aDNewDb1/, and the tables become
    	// /data/base/aDNewDb1/downloaded and so on.
    	mDataPath += (DATABASE_NAME + String.valueOf(DATABASE_VERSION) + "/");
    	
    	String dirStr = mDataPath;
    	dirStr += DOWNLOADED_DB_TABLE;
    	File dirFile = new File(dirStr);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
    	dirStr = mDataPath;
    	dirStr += RSS_SETTINGS_TABLE;
    	dirFile = new File(dirStr);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
    	dirStr = mDataPath;
    	dirStr += RSS_FILTER_TABLE;
    	dirFile = new File(dirStr);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
        ret = true;
        
        return ret;
    }

    /**
     * Holds nothing to release; each read or write opens its own file streams for the length of
     * one call.
     */
    public void close() {
    }

    /**
     * Writes a new TaskDbItem to downloaded/<download_id>. Returns -1 without writing when a file
     * with that id already exists, and 1 once the write has been attempted.
     */
    public long createDownloadedItem(String download_id, String download_title, 
            String download_desc, long download_total_size, long download_downloaded_size, 
            String download_url, String download_path, String download_time, 
            int download_is_torrent, int download_state, String download_extra) {
    	long ret = -1;
    	
    	File dirFile = null;
    	String itemPath = mDataPath + DOWNLOADED_DB_TABLE + "/";
    	itemPath += download_id;
    	dirFile = new File(itemPath);
    	// The existence check keeps create from replacing a record; updateDownloadedItem is the
    	// call that overwrites one.
    	if (dirFile.exists()) return -1;
    	FileOutputStream fout = null;
    	ObjectOutputStream oout = null;
    	TaskDbItem item = null;
    	try {
			fout = new FileOutputStream(itemPath);
			oout = new ObjectOutputStream(fout);
			item = new TaskDbItem(download_id, download_title, download_desc, download_total_size, 
    				download_downloaded_size, download_url, download_path, download_time, 
    				download_is_torrent, download_state, download_extra);
			
            // One object per file: the fetch methods call readObject once on each file.
            oout.writeObject(item);
            oout.close();
            fout.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	ret = 1; 
        return ret;
    }
    
    /**
     * Overwrites downloaded/<download_id> with a fresh TaskDbItem built from all arguments,
     * creating the file if it is absent. Every field must therefore be passed, not only the
     * changed ones. Returns true after the attempt.
     */
    public boolean updateDownloadedItem(String download_id, String download_title, 
            String download_desc, long download_total_size, long download_downloaded_size, 
            String download_url, String download_path, String download_time, 
            int download_is_torrent, int download_state,  String download_extra) {
    	boolean ret = false;
    	
    	File dirFile = null;
    	String itemPath = mDataPath + DOWNLOADED_DB_TABLE + "/";
    	itemPath += download_id;
    	dirFile = new File(itemPath);
    	if (!dirFile.exists()) {
    		ret = true;
    	}
    	
    	// write object
    	FileOutputStream fout = null;
    	ObjectOutputStream oout = null;
    	TaskDbItem item = null;
    	try {
			fout = new FileOutputStream(itemPath);
			oout = new ObjectOutputStream(fout);
			item = new TaskDbItem(download_id, download_title, download_desc, download_total_size, 
					download_downloaded_size, download_url, download_path, download_time, 
					download_is_torrent, download_state, download_extra);
			
            oout.writeObject(item);
            oout.close();
            fout.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	ret = true;
        return ret;
    }

    /**
     * Removes the record file, returning false when it is absent and true otherwise; the result of
     * File.delete is not checked.
     */
    public boolean deleteDownloadedItem(String download_id) {
    	boolean ret = false;
    	String itemPath = mDataPath + DOWNLOADED_DB_TABLE + "/";
    	itemPath += download_id;

    	File item = new File(itemPath);
    	if (!item.exists()) ret = false;
    	else {
    		item.delete();
    		ret = true;
    	}
    	
        return ret;
    }

    /**
     * Reads every file in downloaded into a list. Returns null when the folder is missing and an
     * empty list when it holds no files. Files that fail to open or deserialize are left out, and
     * the order follows File.list, which is unsorted.
     */
    public ArrayList<TaskDbItem> fetchDownloaded() {
    	ArrayList<TaskDbItem> itemList = null;
    	
    	String itemPath = mDataPath + DOWNLOADED_DB_TABLE;
    	File itemDir = new File(itemPath);
    	if (!itemDir.exists()) return null;
    	itemList = new ArrayList<TaskDbItem>();
    	String[] items = itemDir.list();
    	FileInputStream fin = null;
    	ObjectInputStream oin = null;
    	TaskDbItem dbItem = null;
    	if (items != null && items.length > 0) {
    		for (int i = 0; i < items.length; i++) {
    			try {
	    			fin = new FileInputStream(itemPath + "/" + items[i]);
	    			// A file that does not hold a TaskDbItem is rejected here and skipped by the
	    			// catch blocks, so the loop goes on to the next file.
	    			oin = openItemStream(fin, TaskDbItem.class);
	    	    	dbItem = (TaskDbItem) oin.readObject();
					itemList.add(dbItem);
    	            oin.close();
    	            fin.close();
    			} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (OptionalDataException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
    		}
    	}

        return itemList;
    }

    /**
     * Returns null when the file is missing or cannot be read back as a TaskDbItem.
     */
    public TaskDbItem fetchDownloaded(String download_id) {
    	TaskDbItem dbItem = null;
    	
    	String itemPath = mDataPath + DOWNLOADED_DB_TABLE + "/";
    	itemPath += download_id;
    	File itemDir = new File(itemPath);
    	if (!itemDir.exists()) return null;
    	FileInputStream fin = null;
    	ObjectInputStream oin = null;
    	try {
			fin = new FileInputStream(itemPath);
			oin = openItemStream(fin, TaskDbItem.class);
			dbItem = (TaskDbItem) oin.readObject();
            oin.close();
            fin.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	
        return dbItem;
    }

    /**
     * Assigns the next numeric id, writes the RssFeedDbItem to rss_settings/<id> and returns that
     * id. Returns -1 when the folder is missing, no id can be worked out, or the target file
     * already exists.
     */
    public long createRssItem(String rss_setting_title, String rss_setting_url, int auto_download, 
            int check_interval, int need_auth, String last_new, 
            String last_time, int downloaded, int total, int newCount, String presaveNews) {

    	// get max tags of rss
    	if (mRssMaxIndex == -1) {
        	// The scan runs once per instance. For example, files 1, 3, 7 and x set the index to 7
        	// and this call writes 8; later calls go to 9, 10 and so on without listing the folder
        	// again. An empty folder sets 0, so the first id is 1.
        	String itemPath = mDataPath + RSS_SETTINGS_TABLE;
        	File itemDir = new File(itemPath);
        	if (!itemDir.exists()) return -1;
        	
        	String[] items = itemDir.list();
        	if (items != null && items.length > 0) {
        		for (int i = 0; i < items.length; i++) {
        			// A file name that is not numeric is skipped.
        			try {
        			if (Integer.valueOf(items[i]) > mRssMaxIndex)
        				mRssMaxIndex = Integer.valueOf(items[i]);
        			} catch (NumberFormatException e) {
        			}
        		}
        	}
        	else mRssMaxIndex = 0;
    	}
    	
    	// A folder that has files but none with a numeric name leaves the index at -1, and the
    	// call stops here.
    	if (mRssMaxIndex < 0) return -1;
    	// The index advances before the existence check. If rss_settings/8 already exists, this
    	// call returns -1 and the next call tries 9.
    	++mRssMaxIndex;
    	
    	File dirFile = null;
    	String itemPath = mDataPath + RSS_SETTINGS_TABLE + "/";
    	itemPath += mRssMaxIndex;

    	long ret = -1;

    	dirFile = new File(itemPath);
    	if (dirFile.exists()) return -1;
    	FileOutputStream fout = null;
    	ObjectOutputStream oout = null;
    	try {
			fout = new FileOutputStream(itemPath);
			oout = new ObjectOutputStream(fout);
			// The id stored inside the item equals the file name, so the number returned can be
			// passed as a string to fetchRss or updateRssItem.
			RssFeedDbItem item = new RssFeedDbItem(String.valueOf(mRssMaxIndex), rss_setting_title, rss_setting_url, auto_download, 
					check_interval, need_auth, last_new, last_time, downloaded, total, newCount, presaveNews);
			
			
            oout.writeObject(item);
            oout.close();
            fout.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    	ret = mRssMaxIndex; 
        return ret;
    }
    
    /**
     * Overwrites rss_settings/<rss_setting_id> with a fresh item built from all arguments,
     * creating it if absent. The id is used as given and does not change mRssMaxIndex.
     */
    public boolean updateRssItem(String rss_setting_id, String rss_setting_title, String rss_setting_url, int auto_download, 
            int check_interval, int need_auth, String last_new, 
            String last_time, int downloaded, int total, int newCount, String presaveNews) {
    	boolean ret = false;
    	
    	File dirFile = null;
    	String itemPath = mDataPath + RSS_SETTINGS_TABLE + "/";
    	itemPath += rss_setting_id;
    	dirFile = new File(itemPath);
    	if (!dirFile.exists()) {
    		ret = true;
    	}
    	
    	// write object
    	FileOutputStream fout = null;
    	ObjectOutputStream oout = null;
    	RssFeedDbItem item = null;
    	try {
			fout = new FileOutputStream(itemPath);
			oout = new ObjectOutputStream(fout);
			item = new RssFeedDbItem( rss_setting_id,  rss_setting_title,  rss_setting_url,  auto_download, 
					 check_interval,  need_auth,  last_new,  last_time,  downloaded, total,  newCount, presaveNews);
			
			
            oout.writeObject(item);
            oout.close();
            fout.close();
    	} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	ret = true;
        return ret;
    }
    
    /**
     * Returns null for a null or empty id, a missing file, or a file that does not deserialize as
     * an RssFeedDbItem.
     */
    public RssFeedDbItem fetchRss(String rss_setting_id) {

    	RssFeedDbItem ret = null;

        if (null == rss_setting_id || rss_setting_id.length() == 0) return ret;
        
    	String itemPath = mDataPath + RSS_SETTINGS_TABLE;
    	itemPath += "/";
    	itemPath += rss_setting_id;
    	
    	File item = new File(itemPath);
    	if (!item.exists()) ret = null;
    	else {
    		FileInputStream fin = null;
    		ObjectInputStream oin = null;
    		RssFeedDbItem dbItem = null;
    		try {
    			fin = new FileInputStream(itemPath);
    			oin = openItemStream(fin, RssFeedDbItem.class);
    			dbItem = (RssFeedDbItem) oin.readObject();
                oin.close();
                fin.close();
    		} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    		
    		ret = dbItem;
    	}    	

        return ret;
    }
    
    /**
     * Removes only the settings file; the filter stored under the same id in rss_filters stays
     * until deleteRssFilterItem is called.
     */
    public boolean deleteRssSetting(String rss_setting_id) {
    	boolean ret = false;
    	String itemPath = mDataPath + RSS_SETTINGS_TABLE + "/";
    	itemPath += rss_setting_id;

    	File item = new File(itemPath);
    	if (!item.exists()) ret = false;
    	else {
    		item.delete();
    		ret = true;
    	}
    	
        return ret;
    }
    
    /**
     * Same reading rules as fetchDownloaded(): null for a missing folder, an empty list for no
     * files, and unreadable files skipped.
     */
    public ArrayList<RssFeedDbItem> fetchRss() {
    	ArrayList<RssFeedDbItem> itemList = null;
    	
    	String itemPath = mDataPath + RSS_SETTINGS_TABLE;
    	File itemDir = new File(itemPath);
    	if (!itemDir.exists()) return null;
    	itemList = new ArrayList<RssFeedDbItem>();
    	String[] items = itemDir.list();
    	FileInputStream fin = null;
    	ObjectInputStream oin = null;
    	RssFeedDbItem dbItem = null;
    	if (items != null && items.length > 0) {
    		for (int i = 0; i < items.length; i++) {
    			try {
	    			fin = new FileInputStream(itemPath + "/" + items[i]);
	    			oin = openItemStream(fin, RssFeedDbItem.class);
	    	    	dbItem = (RssFeedDbItem) oin.readObject();
					itemList.add(dbItem);
    	            oin.close();
    	            fin.close();
    			} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (OptionalDataException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
    		}
    	}

        return itemList;
    }
    
    /**
     * Keeps one filter per RSS setting, using the setting's id as the file name in rss_filters;
     * this call creates the filter or replaces it whole.
     */
    public boolean updateRssFilterItem(String rss_setting_id, String filter_strings, int is_regular_expression) {
    	boolean ret = false;
    	
    	File dirFile = null;
    	String itemPath = mDataPath + RSS_FILTER_TABLE + "/";
    	itemPath += rss_setting_id;
    	dirFile = new File(itemPath);
    	if (!dirFile.exists()) {
    		ret = true;
    	}
    	
    	// write object
    	FileOutputStream fout = null;
    	ObjectOutputStream oout = null;
    	RssFeedFilterItem item = null;
    	try {
			fout = new FileOutputStream(itemPath);
			oout = new ObjectOutputStream(fout);
			item = new RssFeedFilterItem( rss_setting_id,  filter_strings,  is_regular_expression);
			
			
            oout.writeObject(item);
            oout.close();
            fout.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	ret = true;
        return ret;
    }
    
    /**
     * Returns false when no filter file exists for the id and true otherwise, without checking the
     * result of File.delete.
     */
    public boolean deleteRssFilterItem(String rss_setting_id) {
    	boolean ret = false;
    	String itemPath = mDataPath + RSS_FILTER_TABLE + "/";
    	itemPath += rss_setting_id;

    	File item = new File(itemPath);
    	if (!item.exists()) ret = false;
    	else {
    		item.delete();
    		ret = true;
    	}
    	
        return ret;
    }
    
    /**
     * Returns null for a null or empty id, a missing file, or a file that does not deserialize as
     * an RssFeedFilterItem.
     */
    public RssFeedFilterItem fetchRssFilter(String rss_setting_id) {

    	RssFeedFilterItem ret = null;

        if (null == rss_setting_id || rss_setting_id.length() == 0) return ret;
        
    	String itemPath = mDataPath + RSS_FILTER_TABLE;
    	itemPath += "/";
    	itemPath += rss_setting_id;
    	
    	File item = new File(itemPath);
    	if (!item.exists()) ret = null;
    	else {
    		FileInputStream fin = null;
    		ObjectInputStream oin = null;
    		RssFeedFilterItem dbItem = null;
    		try {
    			fin = new FileInputStream(itemPath);
    			oin = openItemStream(fin, RssFeedFilterItem.class);
    			dbItem = (RssFeedFilterItem) oin.readObject();
                oin.close();
                fin.close();
    		} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    		
    		ret = dbItem;
    	}    	

        return ret;
    }
}
