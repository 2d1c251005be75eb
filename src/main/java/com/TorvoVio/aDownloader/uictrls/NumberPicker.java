/*
 * Shows a number in an EditText between a minus and a plus button. Values are clamped to the range
 * both when written and when read. The buttons read the value, step it by one and write it back.
 */
package com.TorvoVio.aDownloader.uictrls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.TorvoVio.aDownloader.R;

/**
 * A number field with a minus and a plus button, kept within a range.
 */
public class NumberPicker extends LinearLayout {
	private final EditText mText;
	private int mMin = 0;
	private int mMax = Integer.MAX_VALUE;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.number_picker_ctrl, this);
		mText = (EditText) findViewById(R.id.numpicker_input);
		((ImageButton) findViewById(R.id.numpicker_decrement)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// At the minimum, the clamp in setValue keeps the value at min.
				setValue(getValue() - 1);
			}
		});
		((ImageButton) findViewById(R.id.numpicker_increment)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setValue(getValue() + 1);
			}
		});
	}

	public void setRange(int min, int max) {
		mMin = min;
		mMax = max;
		// This writes the current value back, clamped to the new range.
		setValue(getValue());
	}

	public void setValue(Integer value) {
		// For a range of 1 to 10, 15 becomes 10 and -3 becomes 1.
		mText.setText(String.valueOf(Math.max(mMin, Math.min(mMax, value))));
	}

	/** The typed value, kept within the range; min when it is not a number. */
	public int getValue() {
		try {
			return Math.max(mMin, Math.min(mMax, Integer.parseInt(mText.getText().toString().trim())));
		} catch (NumberFormatException e) {
			return mMin;
		}
	}
}
