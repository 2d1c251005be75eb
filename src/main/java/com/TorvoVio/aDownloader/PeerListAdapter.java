/*
 * Feeds a list of peers to a selectable list and draws each one as a PeerListView row. getView
 * reuses a recycled row only when it is a PeerListView, otherwise builds a new one, then fills it
 * from the peer at that position.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TorvoVio.aDownloader.util.SelectableArrayAdapter;

import java.util.List;

/**
 * The peers of a torrent, one row each: address, client, progress and rates.
 */
public class PeerListAdapter extends SelectableArrayAdapter<Peer> {

	public PeerListAdapter(Context context, List<Peer> peers) {
		super(context, peers);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean selected) {
		PeerListView view = convertView instanceof PeerListView ? (PeerListView) convertView
				: new PeerListView(getContext());
		view.setData(getItem(position));
		return view;
	}

	/**
	 * A row inflated from peer_row; its four text views are found once in the constructor, and
	 * setData rewrites them for each peer shown.
	 */
	static class PeerListView extends LinearLayout {
		private final TextView mIpView;
		private final TextView mClientView;
		private final TextView mProgressView;
		private final TextView mRateView;

		PeerListView(Context context) {
			super(context);
			addView(inflate(context, R.layout.peer_row, null));
			mIpView = (TextView) findViewById(R.id.peer_ip);
			mClientView = (TextView) findViewById(R.id.peer_client);
			mProgressView = (TextView) findViewById(R.id.peer_progress);
			mRateView = (TextView) findViewById(R.id.peer_rate);
		}

		void setData(Peer peer) {
			// The country is appended in parentheses only when it is not null.
			mIpView.setText(peer.getCountry() == null ? peer.getPeerIP() : peer.getPeerIP() + " (" + peer.getCountry() + ")");
			mClientView.setText(peer.getClient());
			mProgressView.setText(peer.getProgress() + "%");
			// Both rates are formatted with fileSizeToString, so a rate of 1536 shows as "1.50 KB"
			// inside the task_rates string.
			mRateView.setText(getResources().getString(R.string.task_rates, MyUtils.fileSizeToString(peer.getDlRate()),
					MyUtils.fileSizeToString(peer.getUpRate())));
		}
	}
}
