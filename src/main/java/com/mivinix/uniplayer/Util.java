/*
 * Static helpers: a short toast, and a conversion of an Integer list, such as the page ids
 * gathered for offline data requests, into an int array in list order.
 */
package com.mivinix.uniplayer;

import android.content.Context;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class Util
{

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty list gives an empty array, and a null element throws NullPointerException when
     * unboxed.
     */
    public static int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }
    public static void spliteExport(Context context){

    }
}
