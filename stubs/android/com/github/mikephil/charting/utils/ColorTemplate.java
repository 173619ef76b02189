// Stand-in for MPAndroidChart's ColorTemplate: turns colour resource ids into colour values.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class ColorTemplate {

    private ColorTemplate() {
    }

    public static List<Integer> createColors(Resources r, int[] colors) {
        List<Integer> result = new ArrayList<>();
        for (int id : colors) {
            result.add(r.getColor(id, null));
        }
        return result;
    }
}
