/*
 * Stands in for the radar device: a plain TCP server on 127.0.0.1 (not a rebuild of the device)
 * that answers the commands the app sends (SettingsFragment, ScanFragment, Tab2, the dialogs,
 * UpgradeFragment, Codec's creatSet... methods) in the forms Codec.doConfigDecode and
 * Codec.doTargetDecode read, and keeps the settings it is given.
 *   c0 01 settings, one CRLF line a field of its protocol   c0 00 BrateRo:<ver>   c0 08 SN1:..SN2:..
 *   a5 a7 a8 ab ac ad af b1 bf 01  settings                  bf 00 UpDataFlash     bf ff ClearnFlash
 *   aa 01/02/03 study, aa 00 work   c2 <4 hex bytes> clock   b9 00 CarCnt=<n>
 *   a9 04 / a9 00 target lines every 200 ms                 c1 XMO, then XMODEM (XmodemReceiver)
 *   c0 02 (protocol 0) In/Exter/UpDownNoise   c0 04, c0 05 (protocol 1) BackPoint, CFarAmpNoise
 *   c3 00 vehicle records or NoneLog          c3 ff ClearLog
 * The app hands each TCP read to its decoders as one message, so every reply is one write, and
 * the next write waits a moment so that the app reads them apart.
 * Start: java standin.RadarDevice <port> <protocol 0|1> [cancel]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class RadarDevice {
    private static final String VERSION = "V2.1.6";
    private static final String SN = "BR20190618A012";
    private static final String SN_BOARD = "PCB7731-0042";
    /** Pause after each write, so that consecutive replies reach the app as separate reads. */
    private static final int GAP_MS = 30;

    private final int protocol;
    private final ServerSocket server;
    private Socket socket;
    private OutputStream out;
    private volatile boolean running;
    private volatile boolean scanning;
    private Thread acceptThread;
    private boolean log;

    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean silent;
    private volatile boolean failSave;
    private volatile boolean noiseAt;
    private volatile boolean cancelFirmware;
    private volatile byte[] firmware;

    // Settings, in the units the commands carry: tenths of a metre or a second, centimetres.
    private boolean modeCar;
    private int workMode;
    private int xTenths;
    private int yTenths;
    private int leftTenths;
    private int rightTenths;
    private int protectTenths;
    private int upRiseTenths;
    private char rfTable;
    private boolean barLeft;
    private int barRangeCm;
    private boolean fenceBar;
    private int study;
    private long clock;
    private long clockSetAt;
    private final List<long[]> records = new ArrayList<>();

    public RadarDevice(int port, int protocol) throws IOException {
        this.protocol = protocol;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        defaults();
        // Eight records, so that the app's progress (Index*100 / Total rounded down to 8) ends at 100.
        int[] states = {7, 1, 0, 1, 0, 1, 0, 1};
        long first = secondsFrom1900("2024-05-01-08:00:00");
        for (int i = 0; i < states.length; i++)
            records.add(new long[]{first + i * 600L, states[i]});
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        serve(server.accept());
                    } catch (IOException e) {
                        if (running) e.printStackTrace();
                    }
                }
            }
        }, "RadarDevice");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        running = false;
        scanning = false;
        try {
            server.close();
            Socket s = socket;
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- test hooks ----

    /** Every command received, in order, e.g. "a8 25", "bf 00", "c2 e9 3f 12 ab". */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Answers nothing at all. */
    public void setSilent(boolean b) {
        silent = b;
    }

    /** "bf 00" answers "UpDataFlashErr" instead of "UpDataFlash". */
    public void setFailSave(boolean b) {
        failSave = b;
    }

    /** The noise queries (c0 02, c0 04, c0 05) answer "AT". */
    public void setNoiseAt(boolean b) {
        noiseAt = b;
    }

    /** Cancels the next firmware transfer (CAN). */
    public void setCancelFirmware(boolean b) {
        cancelFirmware = b;
    }

    /** The image of the last firmware transfer; null from "c1" until it ends, and after a cancel. */
    public byte[] firmware() {
        return firmware;
    }

    /** Replaces the vehicle records: times in seconds since 1900, states 0 leave, 1 enter, 7 restart. */
    public synchronized void setVehicleRecords(long[] times, int[] states) {
        records.clear();
        for (int i = 0; i < times.length; i++)
            records.add(new long[]{times[i], states[i]});
    }

    /** The device clock in seconds since 1900, 0 before "c2" set it. */
    public synchronized long clock() {
        return clock == 0 ? 0 : clock + (System.currentTimeMillis() - clockSetAt) / 1000;
    }

    /** The "c0 01" reply as it stands. */
    public synchronized String configText() {
        StringBuilder b = new StringBuilder();
        if (protocol == 0) {
            line(b, (modeCar ? "Car" : "All") + "Mode" + tenths(xTenths) + "m");
            line(b, "Range=" + tenths(yTenths) + "m");
            line(b, "FreqTable" + rfTable);
            line(b, "ProtectTime=" + tenths(protectTenths) + "s,UpRiseTime=" + tenths(upRiseTenths) + "s");
            line(b, barLeft ? "BarLeft" : "BarRight");
            line(b, fenceBar ? "BrakeBar" : "StraightBar");
        } else {
            line(b, "WorkMod=" + (workMode == 3 ? "person car motor" : "person car"));
            line(b, modeCar ? "Distinguished" : "NotDistinguished");
            line(b, "SetLeftRange=-" + tenths(leftTenths) + "m");
            line(b, "SetRightRange=" + tenths(rightTenths) + "m");
            line(b, "Range=" + tenths(yTenths) + "m");
            line(b, "FreqTable" + rfTable);
            line(b, String.format(Locale.ROOT, "BrakeShift=%.2f", (barLeft ? -barRangeCm : barRangeCm) / 100.0));
        }
        return b.toString();
    }

    /** Seconds since 1900 of a local time "yyyy-MM-dd-HH:mm:ss", counted as the app's Utils counts. */
    public static long secondsFrom1900(String time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        try {
            return (f.parse(time).getTime() - f.parse("1900-01-01-00:00:00").getTime()) / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException(time);
        }
    }

    // ---- connection ----

    private void serve(Socket s) throws IOException {
        socket = s;
        out = s.getOutputStream();
        InputStream in = s.getInputStream();
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                for (String cmd : split(new String(buf, 0, n, StandardCharsets.ISO_8859_1))) {
                    commands.add(cmd);
                    if (log) System.out.println("<- " + cmd);
                    if (cmd.equals("c1")) {
                        firmware(in);
                    } else if (!silent) {
                        handle(cmd);
                    }
                }
            }
        } finally {
            scanning = false;
            s.close();
            socket = null;
            out = null;
        }
    }

    /**
     * Splits what one read brought: "a8 25bf 00" gives "a8 25" and "bf 00". A command is two hex
     * digits and its arguments, each after one space: two hex digits, or a run of decimal digits
     * (b1's centimetres, a8's tenths). Terminators such as "\n" are skipped.
     */
    static List<String> split(String s) {
        List<String> cmds = new ArrayList<>();
        int i = 0;
        while (i + 1 < s.length()) {
            if (!hex(s.charAt(i)) || !hex(s.charAt(i + 1))) {
                i++;
                continue;
            }
            int start = i;
            i += 2;
            while (i + 2 < s.length() && s.charAt(i) == ' ' && hex(s.charAt(i + 1)) && hex(s.charAt(i + 2))) {
                i += 3;
                if (Character.isDigit(s.charAt(i - 2)) && Character.isDigit(s.charAt(i - 1)))
                    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            }
            cmds.add(s.substring(start, i));
        }
        return cmds;
    }

    private static boolean hex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
    }

    private synchronized void handle(String cmd) {
        String[] a = cmd.split(" ");
        String arg = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "c0":
                if (arg.equals("01")) reply(configText());
                else if (arg.equals("00")) reply("BrateRo:" + VERSION + "\r\n");
                else if (arg.equals("08")) reply("SN1:" + SN + "SN2:" + SN_BOARD + "\r\n");
                else if (noiseAt && (arg.equals("02") || arg.equals("04") || arg.equals("05"))) reply("AT\r\n");
                else if (arg.equals("02")) noise();
                else if (arg.equals("04")) backPoints();
                else if (arg.equals("05")) doorNoise();
                break;
            case "bf":
                if (arg.equals("00")) {
                    reply(failSave ? "UpDataFlashErr\r\n" : "UpDataFlash\r\n");
                } else if (arg.equals("01")) {
                    fenceBar = false;
                } else if (arg.equals("ff")) {
                    defaults();
                    reply("ClearnFlash\r\n");
                }
                break;
            case "a5":
                workMode = Integer.parseInt(arg, 16) + 2;
                break;
            case "a7":
                if (a.length > 2) {// protocol 1: "a7 01 12" left 1.2 m, "a7 00 05" right 0.5 m
                    if (arg.equals("01")) leftTenths = Integer.parseInt(a[2]);
                    else rightTenths = Integer.parseInt(a[2]);
                } else {// protocol 0: (10 - 10 x) / 2, plus 4 when telling people from cars
                    int v = Integer.parseInt(arg, 16);
                    modeCar = v >= 4;
                    xTenths = 10 - 2 * (v % 4);
                }
                break;
            case "a8":
                yTenths = Integer.parseInt(arg);
                break;
            case "ab":
                rfTable = (char) ('A' + Integer.parseInt(arg, 16));
                break;
            case "ac":
                protectTenths = Integer.parseInt(arg, 16);
                break;
            case "af":
                upRiseTenths = Integer.parseInt(arg, 16);
                break;
            case "ad":
                modeCar = arg.equals("01");
                break;
            case "b1":
                barLeft = arg.equals("01");
                barRangeCm = Integer.parseInt(a[2]);
                break;
            case "aa":
                study = Integer.parseInt(arg, 16);
                // Protocol 0's dynamic study is the fence bar study: the bar is a fence from then on.
                if (protocol == 0 && study == 3) fenceBar = true;
                break;
            case "c2":
                clock = Long.parseLong(cmd.substring(3).replace(" ", ""), 16);
                clockSetAt = System.currentTimeMillis();
                break;
            case "b9":
                int cars = 0;
                for (long[] r : records)
                    if (r[1] == 1) cars++;
                reply("CarCnt=" + cars + "\r\n");
                break;
            case "c3":
                if (arg.equals("ff")) {
                    records.clear();
                    reply("ClearLog\r\n");
                } else if (records.isEmpty()) {
                    reply("NoneLog\r\n");
                } else {
                    for (int i = 0; i < records.size(); i++)
                        reply("Total=" + records.size() + ",Index=" + (i + 1) + ",Time=" + records.get(i)[0]
                                + ",State=" + records.get(i)[1] + "\r\n");
                }
                break;
            case "a9":
                if (arg.equals("04") && !scanning) scan();
                else if (arg.equals("00")) scanning = false;
                break;
        }
    }

    private void defaults() {
        modeCar = true;
        workMode = 2;
        xTenths = 8;
        yTenths = 30;
        leftTenths = 15;
        rightTenths = 15;
        protectTenths = 20;
        upRiseTenths = 40;
        rfTable = 'B';
        barLeft = false;
        barRangeCm = 30;
        fenceBar = false;
        study = 0;
    }

    /** Protocol 0 "c0 02": the InterNoise, ExterNoise and UpDownNoise values, 128 each. */
    public static int[][] noiseValues() {
        Random r = new Random(1);
        int[][] v = new int[3][128];
        for (int[] table : v)
            for (int i = 0; i < 128; i++)
                table[i] = 20 + r.nextInt(40);
        return v;
    }

    /** Protocol 1 "c0 04": the back points, range, angle and elevation. */
    public static final double[][] BACK_POINTS = {{1.20, -12.5, 0.3}, {2.45, 8.0, 0.5}, {3.10, -3.5, 1.2}, {4.75, 15.0, 0.8}, {6.30, 2.5, 2.1}};

    /** Protocol 1 "c0 05": the 115 door noise values. */
    public static double[] doorNoiseValues() {
        Random r = new Random(2);
        double[] v = new double[115];
        for (int i = 0; i < v.length; i++)
            v[i] = (100 + r.nextInt(300)) / 10.0;
        return v;
    }

    /** Protocol 0: three dumps of 128 values, 8 to a line; a line ends in "," so lines may join. */
    private void noise() {
        String[] names = {"InterNoise", "ExterNoise", "UpDownNoise"};
        int[][] values = noiseValues();
        for (int t = 0; t < names.length; t++) {
            for (int i = 0; i < 128; i += 8) {
                StringBuilder b = new StringBuilder(i == 0 ? names[t] + ":" : "");
                for (int j = i; j < i + 8; j++)
                    b.append(values[t][j]).append(',');
                reply(b.append("\r\n").toString());
            }
        }
    }

    /** Protocol 1: the point count in the two characters before ':', then one point a line. */
    private void backPoints() {
        double[][] points = BACK_POINTS;
        for (int i = 0; i < points.length; i++) {
            String head = i == 0 ? String.format(Locale.ROOT, "BackPoint%2d: ", points.length) : "";
            reply(head + String.format(Locale.ROOT, "Range = %.2f, Angle = %.1f, Elevation = %.1f,\r\n",
                    points[i][0], points[i][1], points[i][2]));
        }
    }

    /** Protocol 1: 115 door noise values, 8 to a line. */
    private void doorNoise() {
        double[] values = doorNoiseValues();
        for (int i = 0; i < 115; i += 8) {
            StringBuilder b = new StringBuilder(i == 0 ? "CFarAmpNoise:" : "");
            for (int j = i; j < Math.min(i + 8, 115); j++)
                b.append(String.format(Locale.ROOT, "%.1f", values[j])).append(',');
            reply(b.append("\r\n").toString());
        }
    }

    /** Two targets, one coming down the lane and one crossing it, a line every 200 ms. */
    private void scan() {
        scanning = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int frame = 0; scanning; frame++) {
                    double y1 = 9.5 - (frame % 45) * 0.2;
                    double x2 = -2.5 + (frame % 50) * 0.1;
                    if (!silent)
                        reply(String.format(Locale.ROOT, "TarNum=2,X=%.2f,Y=%.2f,Amp=%d,X=%.2f,Y=%.2f,Amp=%d,Frame=%d\r\n",
                                0.4 + 0.1 * Math.sin(frame / 5.0), y1, 60 + frame % 7, x2, 6.0, 45 + frame % 5, frame));
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "RadarDevice-scan");
        t.setDaemon(true);
        t.start();
    }

    /** "c1": answers "XMO" and takes the image over XMODEM on the same connection. */
    private void firmware(InputStream in) throws IOException {
        scanning = false;
        firmware = null;
        if (silent) return;
        reply("XMO");
        pause(100);
        firmware = XmodemReceiver.receive(in, out, cancelFirmware);
        if (log) System.out.println("firmware: " + (firmware == null ? "cancelled" : firmware.length + " bytes"));
    }

    private void reply(String text) {
        OutputStream o = out;
        if (o == null) return;
        synchronized (o) {
            try {
                o.write(text.getBytes(StandardCharsets.ISO_8859_1));
                o.flush();
                if (log) System.out.print("-> " + text + (text.endsWith("\n") ? "" : "\n"));
            } catch (IOException e) {
                scanning = false;
            }
            pause(GAP_MS);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void line(StringBuilder b, String s) {
        b.append(s).append("\r\n");
    }

    private static String tenths(int v) {
        return v / 10 + "." + v % 10;
    }

    public static void main(String[] args) throws Exception {
        RadarDevice device = new RadarDevice(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        device.setCancelFirmware(args.length > 2 && args[2].equals("cancel"));
        device.log = true;
        device.start();
        System.out.println("RadarDevice: 127.0.0.1:" + device.getPort() + ", protocol " + args[1]);
        device.acceptThread.join();
    }
}
