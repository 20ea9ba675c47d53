/*
 * Regroups the field's text by thousands after every edit and rewrites it only when the grouping
 * changed.
 */
package com.brivaro.smartpagos.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows the digits typed into editText grouped by thousands with dots: "12345678" as "12.345.678".
 */
public class NumberTextWatcherForThousand implements TextWatcher
{
    private final EditText editText;

    public NumberTextWatcherForThousand(EditText editText)
    {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        // Dots are stripped first so old separators are not counted; inserting from the right,
        // "12345678" gets a dot at 5, then at 2, giving "12.345.678".
        StringBuilder agrupado = new StringBuilder(s.toString().replace(".", ""));
        for (int i = agrupado.length() - 3; i > 0; i -= 3)
        {
            agrupado.insert(i, '.');
        }
        // setText fires this watcher again, so it is removed for the rewrite; the equality check
        // ends the cycle once the text is already grouped.
        if (!agrupado.toString().equals(s.toString()))
        {
            editText.removeTextChangedListener(this);
            editText.setText(agrupado);
            // The text was replaced whole, so the cursor goes to its end.
            editText.setSelection(agrupado.length());
            editText.addTextChangedListener(this);
        }
    }
}
