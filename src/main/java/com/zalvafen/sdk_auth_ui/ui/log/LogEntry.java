package com.zalvafen.sdk_auth_ui.ui.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One line of the order log. */
public class LogEntry {

    private final Date date;
    private final String text;

    public LogEntry(Date date, String text) {
        this.date = date;
        this.text = text;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date) + " " + text;
    }
}
