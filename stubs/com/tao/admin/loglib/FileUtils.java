/*
 * Stand-in for the com.tao.admin.loglib file-log library, which no registry serves: reads and
 * deletes the log file that Logger writes (dev_log.txt in the app's files dir), and reads firmware
 * files.
 */
package com.tao.admin.loglib;

import com.bratero.radar.RadarApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    static File logFile() {
        return new File(RadarApp.AppContext.getFilesDir(), "dev_log.txt");
    }

    /** The log file's lines, oldest first; none when there is no file. */
    public static synchronized String[] readDevLogLines() {
        List<String> lines = new ArrayList<>();
        File file = logFile();
        if (file.exists()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null)
                    lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lines.toArray(new String[0]);
    }

    public static synchronized void deleteLogFile() {
        logFile().delete();
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readFirmware(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
                off += n;
            return off == data.length ? data : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's length in bytes, 0 when there is no such file. */
    public static long getFirmwareLength(String path) {
        return new File(path).length();
    }
}
