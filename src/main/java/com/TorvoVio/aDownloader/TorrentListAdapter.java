/*
 * Adapts Torrent items to TorrentListView rows, with two display options kept on the adapter:
 * whether rows show multi-select, and which torrent is highlighted. getView builds or refills a
 * row. invaliateView refills an existing row in place, taking its checked state from
 * isItemChecked.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TorrentListAdapter extends SelectableArrayAdapter<Torrent> {

	private boolean mShowMultiSelect = false;
	/**
	 * Compared with equals, so any torrent equal to this one is drawn highlighted; null highlights
	 * nothing.
	 */
	private Torrent mHightLightTorrent = null;
	
	private TorrentListView.OnTorrentItemClickedListener clickedListener;
	
	Context mContext;
	public TorrentListAdapter(Context context, List<Torrent> torrents,TorrentListView.OnTorrentItemClickedListener clickedlistener, OnSelectedChangedListenerEx selectChangedlistener) {
		super(context, torrents,selectChangedlistener);
		mContext = context;
		clickedListener = clickedlistener;
	}
	
	/**
	 * Rows pick up the change only when getView or invaliateView next runs for them.
	 */
	public void setShowMultiSelect(boolean show)
	{
		mShowMultiSelect = show;
	}
	
	public boolean getShowMultiSelect()
	{
		return mShowMultiSelect;
	}
	
	public void setHighLightTorrent(Torrent torrent)
	{
		mHightLightTorrent = torrent;
	}
	
	public Torrent getHighLightTorrent()
	{
		return mHightLightTorrent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean checked) 
	{	
		TorrentListView listView;
		if (convertView == null) 
		{
			Torrent currentTorrent = getItem(position);
			listView = new TorrentListView(getContext(), this, currentTorrent,
					true, clickedListener,checked);
			if(mHightLightTorrent!=null && currentTorrent.equals(mHightLightTorrent))
			{
				listView.setHightLight(true);
			}
			else
			{
				listView.setHightLight(false);
			}
			listView.setShowMultiSelect(mShowMultiSelect);
			listView.setDrawingCacheEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				listView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		} 
		else 
		{
			listView = (TorrentListView) convertView;
			// A recycled row that is not visible is returned untouched and keeps the data it
			// showed before.
			if (listView.getVisibility() == View.VISIBLE) 
			{
				Torrent currentTorrent = getItem(position);
				if(mHightLightTorrent!=null && currentTorrent.equals(mHightLightTorrent))
				{
					listView.setHightLight(true);
				}
				else
				{
					listView.setHightLight(false);
				}
				listView.setShowMultiSelect(mShowMultiSelect);
				listView.setData(currentTorrent,true,checked);
			}
		}
		return listView;
	}
	/**
	 * convertView is cast to TorrentListView and should be the row shown for this position. The
	 * highlight and multi-select options are applied again along with the torrent data.
	 */
	public void invaliateView(int position, View convertView)
	{
		Torrent currentTorrent = getItem(position);
		TorrentListView listView = (TorrentListView)convertView;
		if(mHightLightTorrent!=null && currentTorrent.equals(mHightLightTorrent))
		{
			listView.setHightLight(true);
		}
		else
		{
			listView.setHightLight(false);
		}
		listView.setShowMultiSelect(mShowMultiSelect);
		listView.setData(currentTorrent, true,isItemChecked(currentTorrent));
	}


}
