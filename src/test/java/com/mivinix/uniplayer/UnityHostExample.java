/*
 * Each call is split on whitespace: the first word selects a declared UniPlayMain method with one
 * parameter per remaining word, those words are converted to the parameter types, and the method
 * is invoked by reflection. After each call the main looper runs its queued tasks, so posted and
 * delayed work finishes, and only the Unity messages not yet shown are printed.
 */
package com.mivinix.uniplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part. It launches UniPlayMain, makes each call of the system property
 * unity.calls ("method arg arg; method ...") by name, as Unity does, and prints what each call
 * returns and every message the activity sent to Unity. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the first Unity log line not yet printed, so each message is printed once across
     * all calls.
     */
    private int printed = 0;

    @Test
    public void run() {
        UniPlayMain activity = Robolectric.buildActivity(UniPlayMain.class).setup().get();
        printMessages();
        for (String call : System.getProperty("unity.calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // A blank call, from an empty property or a trailing ";", trims to "" and splits to
            // one empty word.
            if (words[0].isEmpty())
                continue;
            System.out.println("> " + call.trim());
            try {
                // For example, "resetHandler 1000" selects resetHandler with one parameter.
                Method method = find(words[0], words.length - 1);
                // This allows private methods to be called too.
                method.setAccessible(true);
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    args[i] = convert(words[i + 1], types[i]);
                Object returned = method.invoke(activity, args);
                if (method.getReturnType() != void.class)
                    System.out.println("returned " + (returned instanceof Object[]
                            ? Arrays.toString((Object[]) returned) : String.valueOf(returned)));
            } catch (InvocationTargetException e) {
                // Prints the exception the method itself threw, not the reflection wrapper, and
                // moves on to the next call.
                System.out.println("threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("threw " + e);
            }
            // Runs every queued task, delayed ones included, such as a resetHandler timer.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            printMessages();
        }
    }

    private static Method find(String name, int arity) throws NoSuchMethodException {
        for (Method method : UniPlayMain.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == arity)
                return method;
        throw new NoSuchMethodException(name + " with " + arity + " parameters");
    }

    /**
     * int words are parsed as numbers, and array words are comma lists: "10,40,70" gives short[]
     * {10,40,70}, and "0,0,1" gives boolean[] {false,false,true}, since only "1" or "true" count
     * as true. Any other word is passed as the String itself.
     */
    private static Object convert(String word, Class<?> type) {
        if (type == int.class)
            return Integer.parseInt(word);
        String[] items = word.split(",");
        if (type == short[].class) {
            short[] values = new short[items.length];
            for (int i = 0; i < items.length; i++)
                values[i] = Short.parseShort(items[i]);
            return values;
        }
        if (type == boolean[].class) {
            boolean[] values = new boolean[items.length];
            for (int i = 0; i < items.length; i++)
                values[i] = items[i].equals("1") || items[i].equals("true");
            return values;
        }
        return word;
    }

    private void printMessages() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < logs.size(); printed++)
            System.out.println("UnitySendMessage " + logs.get(printed).msg);
    }
}
