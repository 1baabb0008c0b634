/*
 * Static helpers that time a piece of work in milliseconds and write debug log lines under one
 * tag, each prefixed with the current thread.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

public class Common {

    public static Long startTime() {
        Long startTime = System.currentTimeMillis();
        log("start!");
        return startTime;
    }

    public static Long endTime(Long startTime) {
        Long endTime = System.currentTimeMillis();
        // startTime must not be null, because unboxing it throws. For example, 1500 ms elapsed
        // logs end! 1.5s and returns 1500.
        Long elapsedTime = endTime - startTime;
        log("end! " + (double)elapsedTime / 1000.0 + "s");
        return elapsedTime;
    }

    public static void log(String msg) {
        Log.d("Membership", Thread.currentThread() + msg);
    }
}
