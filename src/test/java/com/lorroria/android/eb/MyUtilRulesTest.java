/*
 * Checks two MyUtil rules used by the blacklist rows. avatarBackgroundLogic maps a character to a
 * colour index: a digit to itself, letters in groups of three, anything else to 5.
 * getTimeDifference turns a past timestamp into text counted in seconds, minutes, hours, then
 * "yesterday" and days.
 */
package com.lorroria.android.eb;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** MyUtil's rules behind the blacklist rows: avatar colour from the last character, age text. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilRulesTest {

    @Test
    public void avatarColourFollowsDigitsLetterGroupsAndOtherCharacters() {
        MyUtil util = new MyUtil();
        for (int digit = 0; digit <= 9; digit++) {
            assertEquals(digit, util.avatarBackgroundLogic(String.valueOf(digit)));
        }
        // Only the first and last letter of each group are tried, in mixed case; j to l skips
        // index 3, so no letter maps to 3.
        String[] letters = {"aC", "dF", "gI", "jL", "mO", "pR", "sU", "vX", "yZ"};
        int[] colours = {0, 1, 2, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < letters.length; i++) {
            for (char c : letters[i].toCharArray()) {
                assertEquals(letters[i] + " " + c, colours[i], util.avatarBackgroundLogic(String.valueOf(c)));
            }
        }
        // Symbols and the empty string all fall back to 5.
        assertEquals(5, util.avatarBackgroundLogic("+"));
        assertEquals(5, util.avatarBackgroundLogic("#"));
        assertEquals(5, util.avatarBackgroundLogic(""));
    }

    @Test
    public void ageTextCountsSecondsMinutesHoursThenYesterdayThenDays() {
        Context context = RuntimeEnvironment.getApplication();
        MyUtil util = new MyUtil();
        // The extra half second keeps each age inside its unit while time passes during the call:
        // 30.5 seconds still reads "30 seconds ago".
        long second = 1000, minute = 60 * second, hour = 60 * minute, day = 24 * hour, half = 500;
        long[] ages = {30 * second + half, 59 * second + half, minute + half, 59 * minute + half, hour + half,
                23 * hour + 59 * minute, day + half, 47 * hour, 2 * day + half, 40 * day};
        String[] texts = {"30 seconds ago", "59 seconds ago", "1 minutes ago", "59 minutes ago", "1 hours ago",
                "23 hours ago", "yesterday", "yesterday", "2 days ago", "40 days ago"};
        for (int i = 0; i < ages.length; i++) {
            assertEquals(texts[i], util.getTimeDifference(context, System.currentTimeMillis() - ages[i]));
        }
    }
}
