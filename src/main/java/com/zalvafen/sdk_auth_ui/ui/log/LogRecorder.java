package com.zalvafen.sdk_auth_ui.ui.log;

import android.content.Context;
import android.os.Bundle;

import com.zalvafen.sdk_auth_ui.bean.OrderEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/** Appends the order log to a file in the app's files folder. */
public class LogRecorder {

    public static final String FILE_NAME = "sdk_auth_ui.log";

    public static synchronized void record(Context context, LogEntry entry) {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            writer.write(entry + "\n");
        } catch (IOException e) {
            // The log is best effort: an order goes on without it.
        }
    }

    public static void recordOrder(Context context, Bundle order) {
        record(context, new LogEntry(new Date(), "order -- " + OrderEntity.print(order)));
    }
}
