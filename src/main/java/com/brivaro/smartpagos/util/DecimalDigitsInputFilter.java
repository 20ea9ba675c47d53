package com.brivaro.smartpagos.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps a monto to at most the given digits before and after the decimal separator, a comma.
 */
public class DecimalDigitsInputFilter implements InputFilter
{
    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitosEnteros, int digitosDecimales)
    {
        pattern = Pattern.compile("[0-9]{0," + digitosEnteros + "}(,[0-9]{0," + digitosDecimales + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        String resultado = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // A change that breaks the pattern is refused: the replaced text stays.
        return pattern.matcher(resultado).matches() ? null : dest.subSequence(dstart, dend);
    }
}
