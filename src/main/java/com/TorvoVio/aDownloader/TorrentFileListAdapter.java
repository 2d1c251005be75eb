/*
 * Adapts TorrentFile items to TorrentFileListView rows. It passes each row the checked state from
 * SelectableArrayAdapter and the listener for the row's more-actions button.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TorrentFileListAdapter extends SelectableArrayAdapter<TorrentFile> 
{
	private TorrentFileListView.OnTorrentFileClickedListener mFileClickedlistener = null;
	public TorrentFileListAdapter(Context context, List<TorrentFile> torrents,TorrentFileListView.OnTorrentFileClickedListener listener) 
	{
		super(context, torrents);
		mFileClickedlistener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paret,boolean checked) 
	{	
		// With nothing to recycle, a new row is built. Otherwise the recycled view, which is cast
		// to TorrentFileListView, is refilled through setData.
		if (convertView == null) 
		{
			TorrentFile currentFile = getItem(position);
			TorrentFileListView listView = new TorrentFileListView(getContext(), this,currentFile,checked, mFileClickedlistener);
			listView.setDrawingCacheEnabled(true);
			// setLayerType only exists from API 11 (Honeycomb), so the call is skipped on older
			// devices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				listView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		    return listView;
		} 
		else 
		{
			TorrentFile currentFile = getItem(position);
			TorrentFileListView listView = (TorrentFileListView) convertView;
			listView.setData(currentFile,checked);		
			return listView;
		}
	}

}
