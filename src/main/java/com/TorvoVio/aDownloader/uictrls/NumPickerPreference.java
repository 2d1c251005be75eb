/*
 * A preference that shows a NumberPicker in a dialog, taking its message, range, default and
 * storage type from XML attributes. onSetInitialValue loads initValue, and onCreateDialogView
 * applies the range and that value to the picker. On a positive close the chosen number is offered
 * to the change listener and, if accepted, stored as an int or as a decimal string.
 */
package com.TorvoVio.aDownloader.uictrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.TorvoVio.aDownloader.R;

public class NumPickerPreference extends DialogPreference
{
	NumberPicker mPickerView;
	Context		 mContext = null;
	View		 mMainView = null;
    String	 	 message = null;
    int			 max = 0;
    int			 min = 0;
    Integer		 initValue = 0;
    int			 pickerDefaultValue = 0;
    boolean		 saveAsString = false;
	String TAG = "NumPickerPreference";
	
	public NumPickerPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.NumberPickerPreference);
		// All attributes are read only when index 0, the message, is present; otherwise min, max
		// and the default stay 0. The other indices are 1 min, 2 max, 3 default and 4
		// save-as-string.
		if(a.hasValue(0))
		{
			message = a.getString(0);
			max =  a.getInt(2, 0);
			min = a.getInt(1, 0);
			pickerDefaultValue = a.getInt(3, 0);
			saveAsString = a.getBoolean(4, false);
			initValue = Integer.valueOf(pickerDefaultValue);
		}
		a.recycle();
	}
	
	@Override
	protected View onCreateDialogView() 
	{
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater.inflate(R.layout.number_picker, null);
		TextView msgView = (TextView)mMainView.findViewById(R.id.numberpicker_title);
		msgView.setText(message);
		
		mPickerView = (NumberPicker)mMainView.findViewById(R.id.numberpicker_ctrl);
		mPickerView.setRange(min, max);
		mPickerView.setValue(initValue);
		
		return mMainView;
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		if(positiveResult)
		{
			// saved the result
			int value = mPickerView.getValue();
			if(saveAsString)
			{
				String valueStr = new Integer(value).toString();
				// In string mode listeners get a String; in int mode an Integer.
				if(callChangeListener(valueStr))
				{
					initValue = value;
					persistString(valueStr);
				}
			}
			else
			{
				if(callChangeListener(value))
				{
					initValue = value;
					persistInt(value);
				}
			}
		}
	}

	@Override                
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
	   return a.getString(index);
	}    

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		if (restoreValue) 
		{
			// With no XML default, 0 is the fallback for both storage modes.
			if (defaultValue == null) 
			{
				if(saveAsString)
				{
					// A stored string that is not a decimal integer makes the Integer constructor
					// throw NumberFormatException.
					initValue = new Integer(getPersistedString("0"));
				}
				else
				{
					initValue = getPersistedInt(0);
				}
			}
			else 
			{
				if(saveAsString)
				{
					initValue = new Integer(getPersistedString((String) defaultValue));
				}
				else
				{
					initValue = getPersistedInt((Integer) defaultValue);
				}
			}
		} 
		else
		{
			// Without a restored value the XML picker default is used and defaultValue is ignored.
			initValue = pickerDefaultValue;    		
		}
	}
}
