/*
 * Converts an hours:minutes:seconds:frames timecode string into whole seconds, returned as text,
 * through one shared instance.
 */
package com.velvorix.iLived.Model;

public class TimecodeConverter {

    private static final float FRAME_RATE = 23.98f;
    private static TimecodeConverter ourInstance = new TimecodeConverter();

    public static TimecodeConverter getInstance() {
        return ourInstance;
    }

    private TimecodeConverter() {
    }

    public String convert(String timecode) {
        String [] timecodeElements = timecode.split(":");
        int hours = Integer.parseInt(timecodeElements[0]);
        int minutes = Integer.parseInt(timecodeElements[1]);
        int seconds = Integer.parseInt(timecodeElements[2]);
        int frames = Integer.parseInt(timecodeElements[3]);

        // Frames add a fraction of a second before the cast truncates: 00:01:05:12 gives 65 +
        // 12/23.98 ≈ 65.5, so "65".
        int timecodeInSeconds = (int) (minutes*60 + seconds + hours*60*60 + frames / FRAME_RATE);

        return String.valueOf(timecodeInSeconds);
    }
}
