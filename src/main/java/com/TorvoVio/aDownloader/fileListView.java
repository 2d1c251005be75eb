/*
 * Draws one file row: the row inflates file_row, caches its child views on the first setData, then
 * fills in the name, icon, size and modification time. In multi-select mode a checkbox shows
 * selection and reports user ticks to the adapter through itemChecked; otherwise a highlight
 * background marks a selected row. The adapter refills the same row for other files through
 * setShowMultiSelect followed by setData.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class fileListView extends LinearLayout
{
    @SuppressWarnings("unused")
    private static String TAG = "fileListView";
    private ViewHolder views;

    private boolean mShowMulti = false;
    private Context   mContext  = null;
    
    private static class ViewHolder
    {
        CheckBox check;
		LinearLayout row_layout;
        TextView dateView;
        TextView titleView;
        TextView sizeView;
        ImageView iconView;
    }
    
    /**
     * Reads the result field when it fires, so a reused row reports the file it currently shows,
     * not the one it was built for.
     */
    private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            adapter.itemChecked(result, isChecked);
        }
    };
    
    private fileListAdapter adapter;
    private File            result;
    public fileListView(Context context, fileListAdapter adapter, File result, boolean initialyChecked)
    {
        super(context);
        mContext = context;       
        this.adapter = adapter;
        this.result = result;        
        // The inflated layout is nested inside this LinearLayout, and setData finds its children
        // through findViewById from here.
        addView(inflate(context, R.layout.file_row,  null));
        setData(result, initialyChecked);
    }
    
    public void setShowMultiSelect(boolean show){
        mShowMulti = show;
        // Before the first setData there are no cached views, so only the flag is stored.
        if(views != null){
            if(mShowMulti){
                views.check.setVisibility(View.VISIBLE);
            }else{
                views.check.setVisibility(View.GONE);
            }
        }
    }
    
    void setData(File result, boolean checked)
    {
        this.result = result;
        // The lookups run once per row and are reused on every later refill.
        if(views == null)
        {
            views = new ViewHolder();
            views.check = (CheckBox) findViewById(R.id.result_check);
            views.row_layout = (LinearLayout) findViewById(R.id.file_row_layout);
            views.dateView     = (TextView) findViewById(R.id.result_date);
            views.titleView = (TextView) findViewById(R.id.result_title);
            views.sizeView = (TextView) findViewById(R.id.result_size);
            views.iconView = (ImageView) findViewById(R.id.result_icon);
        }
        
        // Without multi-select, a selected row is shown by its background rather than the
        // checkbox. The listener hears only the user's ticks, not this refill.
        views.check.setOnCheckedChangeListener(null);
        if(!mShowMulti){
        	views.check.setChecked(false);
        	views.check.setVisibility(View.GONE);
        	if(checked) views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
            else views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        else{
            views.check.setChecked(checked);
            views.check.setVisibility(View.VISIBLE);
            views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        views.check.setOnCheckedChangeListener(itemSelection);
        
        views.titleView.setText(result.getName());
       
        // a reused row shows its icon and size again
        views.iconView.setVisibility(View.VISIBLE);
        views.sizeView.setVisibility(View.VISIBLE);
        // Folders get the folder icon and blank size; files longer than zero bytes get their size
        // and an icon chosen by name.
        if(result.isDirectory()){
        	views.iconView.setImageResource(R.drawable.ic_folder_holo_light);
        	views.sizeView.setText("");
        }else if(result.length() > 0){
        	views.sizeView.setText(MyUtils.fileSizeToString(result.length()));
        	// The ".torrent" test is case-sensitive, so other capitalizations fall through to the
        	// media or unknown icon.
        	if(result.getName().endsWith(".torrent"))
        		views.iconView.setImageResource(R.drawable.ic_fmt_bt_holo_light);
        	else if(MyUtils.isMediaFiles(result.getName())){
        		views.iconView.setImageResource(R.drawable.ic_fmt_media_holo_dark);
        	}else{
        		views.iconView.setImageResource(R.drawable.ic_fmt_unknown_holo_light);
        	}
        }else{
        	// Zero-length files, including paths File.length reports as 0 because they do not
        	// exist, hide the icon and size while keeping their space in the row.
        	views.iconView.setVisibility(View.INVISIBLE);
        	views.sizeView.setVisibility(View.INVISIBLE);
        }
        
        // lastModified is 0 for a missing file, which shows as the epoch; the text gives month,
        // day, hour and minute, with no year.
        Date date = new Date(result.lastModified());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        views.dateView.setText(dateFormat.format(date));
    }
    
}
