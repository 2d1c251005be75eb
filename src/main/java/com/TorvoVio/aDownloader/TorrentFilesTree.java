/*
 * Keeps a check state for each torrent file and lets a caller browse the slash-separated paths as
 * folders. mCurrent holds the path of the folder being shown and is empty at the root.
 * enterDirectroy and upperDir move it, and listing, lookup and selection all resolve names
 * relative to it. A directory's state is derived from the files whose paths start with it.
 * Selecting a directory sets every file below it.
 */
package com.TorvoVio.aDownloader;

import java.util.Vector;

class TorrentFilesTree
{
	 static final int CHECK_CHECKED = 1;
	 static final int CHECK_PARTTIAL_CHECKED = 2;
	 static final int CHECK_UNCHECKED = 3;

	private String mCurrent = "";
	
	/**
	 * Full paths with "/" as the separator. mFileSizes and mCheckStatus use the same indexes as
	 * this array.
	 */
	String[] mFiles = null;
	long[] mFileSizes = null;
	int[] mCheckStatus = null;
	private String TAG = "TorrentFilesTree";
	
	public TorrentFilesTree(String[] fileNameList,long[] fileSizeList)
	{
		mFiles = fileNameList;
		mFileSizes = fileSizeList;
		// New entries start at 0, which matches none of the three states, so no file counts as
		// checked until initAutoSelectFiles, initSelectFiles or selectFile sets it.
		mCheckStatus = new int[mFiles.length];
	}
	
	public int[] getSelectStatusList()
	{
		return mCheckStatus;
	}
	
	/**
	 * For a directory, the result is CHECK_CHECKED when files beneath it are checked and none is
	 * unchecked. It is CHECK_PARTTIAL_CHECKED when both kinds appear, and CHECK_UNCHECKED
	 * otherwise, including when no file lies beneath it. Example: the states checked then
	 * unchecked give CHECKED and then PARTIAL; unchecked then checked set seenUnchecked and then
	 * give PARTIAL.
	 */
	public int getSelectStatus(String sFile,boolean isDir)
	{
		int status = CHECK_UNCHECKED;
		String sFull = null;
		if(mCurrent.length() == 0)
		{
			sFull = sFile;
		}
		else
		{
			sFull = mCurrent + "/" + sFile;
		}		
		
		if(isDir)
		{
			// The trailing slash keeps "a" from matching files under "ab/".
			sFull = sFull+"/";
			boolean seenUnchecked = false;
			
			for(int i = 0;i<mFiles.length;i++)
			{					
				if(mFiles[i].startsWith(sFull))
				{
					if(status == CHECK_CHECKED && mCheckStatus[i] == CHECK_UNCHECKED)
					{
						status = CHECK_PARTTIAL_CHECKED;
						break;
					}
					else if(mCheckStatus[i] == CHECK_CHECKED)
					{
						if(seenUnchecked)
						{
							status = CHECK_PARTTIAL_CHECKED;
							break;
						}
						status = CHECK_CHECKED;
					}
					else if(mCheckStatus[i] == CHECK_UNCHECKED)
					{
						seenUnchecked = true;
					}

				}					
			}				
		}
		else
		{
			// A file name with no exact match returns CHECK_UNCHECKED.
			for(int i = 0;i<mFiles.length;i++)
			{					
				if(mFiles[i].equals(sFull))
				{
					status = mCheckStatus[i];
					break;
				}					
			}
		}
		
		return status;

	}
	
	public void enterDirectroy(String sFile)
	{
		if(mCurrent.length() == 0)
		{
			mCurrent = sFile;
		}
		else
		{
			mCurrent = mCurrent+"/"+sFile;
		}
	}

	public String getCurrentDirectroy()
	{
		return mCurrent;
	}
		
	/**
	 * Drops the last path part, so "a/b/c" becomes "a/b" and "a" becomes the root. Returns false
	 * only when mCurrent is already at the root.
	 */
	public boolean upperDir()
	{
		if(mCurrent.length() == 0)
			return false;
		
		if(mCurrent.contains("/"))
		{				
			mCurrent = mCurrent.substring(0, mCurrent.lastIndexOf("/"));					
		}
		else
			mCurrent = "";

		return true;
	}
	
	public int getSelectedNumber()
	{
		int num = 0;
		for(int i = 0;i<mCheckStatus.length;i++)
		{
			if(mCheckStatus[i] == CHECK_CHECKED)
				num++;
		}
			
		return num;
	}
	
	/**
	 * Adds the sizes of entries whose state is CHECK_CHECKED; entries in any other state are left
	 * out.
	 */
	public long getSelectedFilesSize()
	{
		long size = 0;
		for(int i = 0;i<mCheckStatus.length;i++)
		{
			if(mCheckStatus[i] == CHECK_CHECKED)
			{
				size = size + mFileSizes[i];	
			}
		}
			
		return size;
	}
	
	public int getTotalNumber()
	{	
		return mCheckStatus.length;
	}
		
	public long getTotalFilesSize()
	{
		long size = 0;
		for(int i = 0;i<mCheckStatus.length;i++)
		{		
				size = size + mFileSizes[i];			
		}
			
		return size;
	}
	
	/**
	 * sFilters is a comma-separated extension list, and matching extensions start unchecked. An
	 * empty filter checks every file.
	 */
	public void initAutoSelectFiles(String sFilters)
	{
		for(int i = 0;i<mFiles.length;i++)
		{
			if(isFilteredOut(mFiles[i], sFilters))
			{
				mCheckStatus[i] = CHECK_UNCHECKED;
			}
			else
			{
				mCheckStatus[i] = CHECK_CHECKED;
			}
		}
	}
	
	/**
	 * Whether the extension of name is a whole entry of the comma-separated list sFilters: "mp4"
	 * matches "avi,mp4" and "mp4" but not "mp45". A name ending in "." or having no dot has no
	 * extension and never matches.
	 */
	public static boolean isFilteredOut(String name, String sFilters)
	{
		int nIdex = name.lastIndexOf(".");
		return sFilters.length() > 0 && nIdex >= 0 && nIdex < name.length()-1
				&& ("," + sFilters + ",").contains("," + name.substring(nIdex+1) + ",");
	}
	
	/**
	 * Checks each file whose priority is above zero and unchecks the rest. A null list, or one
	 * whose length differs from the file count, leaves every state unchanged.
	 */
	public void initSelectFiles(int[] priorityList)
	{
		if(priorityList == null || priorityList.length != mFiles.length)
			return;
		
		for(int i = 0;i<mFiles.length;i++)
		{		
			if(priorityList[i] > 0 ) //no-download if priority is off in gui
			{
				mCheckStatus[i] = CHECK_CHECKED;
			}
			else
			{
				mCheckStatus[i] = CHECK_UNCHECKED;
			}
		}
	}
	
	/**
	 * A directory name sets every file whose path starts with it plus "/". A file name sets only
	 * the first exact match.
	 */
	public void selectFile(String file,int status,boolean isDir)
	{
		String sFull = null;
		if(mCurrent.length() == 0)
		{
			sFull = file;
		}
		else
		{
			sFull = mCurrent + "/" + file;
		}	

		if(isDir)
		{			
			sFull = sFull+"/";
		}	
	
		if(isDir)
		{
			for(int i = 0;i<mFiles.length;i++)
			{					
				if(mFiles[i].startsWith(sFull))
				{						
					mCheckStatus[i] = status;			
				}					
			}				
		}
		else
		{
			for(int i = 0;i<mFiles.length;i++)
			{					
				if(mFiles[i].equals(sFull))
				{
					mCheckStatus[i] = status;		
					break;
				}					
			}
		}
	}
	
	/**
	 * Returns the distinct first path parts below mCurrent, files and folders alike, in the order
	 * first seen. At the root, "a/x", "a/y" and "b" give "a" and "b".
	 */
	public Vector<String> listFiles()
	{
		Vector<String> list = new Vector<String>();
		for(int i = 0;i<mFiles.length;i++)
		{			
			if(mCurrent.length()==0)
			{
				String result = mFiles[i];
				if(result.contains("/"))
				{
					result = result.substring(0, result.indexOf("/"));
				}
				if(!list.contains(result))			
				{
					list.add(result);
				}				
			}
			else if(mFiles[i].startsWith(mCurrent+"/"))
			{
				String result = mFiles[i].substring(mCurrent.length()+1, mFiles[i].length());				

				if(result.contains("/"))
				{
					result = result.substring(0, result.indexOf("/"));
				}
				if(!list.contains(result))		
				list.add(result);
			}
		}
		return list;
	}
	
	/**
	 * Fills the two vectors in step: a child folder gets size -1 and a file gets its own size. A
	 * name already in fileList is skipped, so each folder is listed once. Entries are appended
	 * after whatever the vectors already hold.
	 */
	public void listFiles(Vector<String> fileList,Vector<Long> sizeList)
	{		
		for(int i = 0;i<mFiles.length;i++)
		{
			String result;
			long fsize;
			
			if(mCurrent.length()==0)
			{
				result = mFiles[i];
			}
			else if(mFiles[i].startsWith(mCurrent+"/")==false)
				continue;
			else
				result = mFiles[i].substring(mCurrent.length()+1, mFiles[i].length());

			if(result.contains("/")) //subdir
			{
				result = result.substring(0, result.indexOf("/"));
				fsize = -1;
			}
			else
			{
				fsize = mFileSizes[i];
			}
			
			if(!fileList.contains(result))
			{	
				fileList.add(result);
				sizeList.add(fsize);
			}
		}		
	}
	
	/**
	 * True when some file lies below sFile in the current folder. A plain file or an unknown name
	 * gives false.
	 */
	public boolean isDirectory(String sFile)
	{
		boolean isSub = false;
		String sFull = null;
		if(mCurrent.length() == 0)
		{
			sFull = sFile;
		}
		else
		{
			sFull = mCurrent + "/" + sFile;
		}	
		
		for(int i = 0;i<mFiles.length;i++)
		{					
			if(mFiles[i].startsWith(sFull + "/") && mFiles[i].length() > sFull.length())
			{					
				isSub = true;
				break;
			}					
		}
		
		return isSub;
	}
}
