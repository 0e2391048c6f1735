package com.vallelin.work.api;

/**
 * The emoji of the emoji panels, in panel order. Each entry is the lowercase hex code point
 * (two joined by "_" for a pair); the text stores it as "[e]code[/e]" and the panel and text show
 * the drawable named "emoji_" plus the code.
 */
public class EmojiCodes {

    public static final String[] emojiCodes = {
            "1f600", "1f601", "1f602", "1f603", "1f604", "1f605", "1f606", "1f607", "1f608", "1f609",
            "1f60a", "1f60b", "1f60c", "1f60d", "1f60e", "1f60f", "1f610", "1f612", "1f613", "1f614",
            "1f616", "1f618", "1f61a", "1f61c", "1f61d", "1f61e", "1f620", "1f621", "1f622", "1f623",
            "1f624", "1f625", "1f628", "1f629", "1f62a", "1f62b", "1f62d", "1f630", "1f631", "1f632",
            "1f633", "1f635", "1f637", "1f44d", "1f44e", "1f44c", "1f44f", "1f64f", "1f4aa", "270c",
            "2764", "1f494", "1f339", "1f382", "1f381", "1f389", "1f4b0", "2600", "1f319", "2b50"
    };
}
