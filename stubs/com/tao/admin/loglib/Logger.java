/*
 * Stand-in for the com.tao.admin.loglib file-log library, which no registry serves: Logger.i
 * appends one line "[yyyy-MM-dd HH:mm:ss I/tag]:content" to the app's log file (FileUtils).
 */
package com.tao.admin.loglib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    public static void i(String tag, String content) {
        String prefix = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " I/" + tag + "]:";
        synchronized (FileUtils.class) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(FileUtils.logFile(), true), "UTF-8")) {
                w.write(prefix + content + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
