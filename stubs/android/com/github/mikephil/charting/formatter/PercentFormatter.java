// Stand-in for MPAndroidChart's PercentFormatter: formats a value with one decimal and " %", e.g. "12.3 %".
package com.github.mikephil.charting.formatter;

public class PercentFormatter {

    public PercentFormatter() {
    }

    public String getFormattedValue(float value) {
        // There is no thousands grouping, unlike MPAndroidChart's formatter.
        return String.format("%.1f %%", value);
    }
}
