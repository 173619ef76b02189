// Stand-in for bachors' prefixinput EditText: an EditText whose text always starts with the fixed prefix "$".
// A change that drops the prefix gets it put back at the start (so setText("") leaves "$"), and the cursor
// cannot go before it.
package com.bachors.prefixinput;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

    private static final String PREFIX = "$";

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith(PREFIX)) {
                    s.insert(0, PREFIX);
                }
            }
        });
        if (!getText().toString().startsWith(PREFIX)) {
            getText().insert(0, PREFIX);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        int min = Math.min(PREFIX.length(), length());
        if (selStart >= 0 && (selStart < min || selEnd < min)) {
            setSelection(Math.max(selStart, min), Math.max(selEnd, min));
        }
    }
}
