/*
 * Holds a title and a size for one file row; TfileListView shows the size only when it is above
 * zero.
 */
package com.TorvoVio.aDownloader;

public class TfileItem {
	private String title;
	private long size;
	public TfileItem(String t, long s)
	{
		this.title=t;
		this.size=s;
	}
	void setTitle(String titleIn)
	{
		this.title=titleIn;
	}
	void setSize(long sizeIn)
	{
		this.size=sizeIn;
	}
	String getTitle()
	{
		return title;
	}
	long getSize()
	{
		return size;
	}
}
