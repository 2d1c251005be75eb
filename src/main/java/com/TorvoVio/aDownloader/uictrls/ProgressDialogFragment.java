/*
 * Shows a spinning progress dialog through a dialog fragment that carries a fixed tag.
 * showProgressDialog first removes any dialog with that tag, then shows a new one. The title and
 * message travel in the fragment's arguments, and onCreateDialog reads them.
 */
package com.TorvoVio.aDownloader.uictrls;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A spinning progress dialog with a title and a message, shown over an activity until removed.
 */
public class ProgressDialogFragment extends SherlockDialogFragment {
	private static final String TAG = "ProgressDialogFragment";

	public static void showProgressDialog(FragmentActivity activity, String title, String message) {
		// Removing an earlier dialog first keeps a second one from stacking under the same tag.
		removeProgressDialog(activity);
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		// Arguments are kept across fragment recreation, so a recreated fragment can rebuild the
		// dialog with the same text.
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}

	public static void removeProgressDialog(FragmentActivity activity) {
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null)
			activity.getSupportFragmentManager().beginTransaction().remove(prev).commit();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getString("title"));
		dialog.setMessage(getArguments().getString("message"));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
