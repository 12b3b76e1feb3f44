/*
 * Tees System.out and System.err into several output streams and installs a root log handler that
 * prints one padded line per record. LogPrintStream forwards every write to each stream in its
 * list, and the redirect methods wrap one in a PrintStream and install it as System.out or
 * System.err. The instances are kept in sLogOut and sLogErr so addPrintOut can attach more targets
 * later. The directory-based redirect puts the current console stream first in each list, so
 * output still reaches the console while it is also written to out.txt or err.txt.
 */
package com.ixnorel.lib.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Logging {
    private final static Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    public final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy HH'h'mm'm'ss.SSS's'");

    private final static String PADDING = "                                         ";
    private static File sFileOut;
    private static File sFileErr;
    private static LogPrintStream sLogOut;
    private static LogPrintStream sLogErr;

    private static class LogPrintStream extends OutputStream {
        /**
         * Holds the caller's list itself, not a copy, so later changes to that list change where
         * writes go.
         */
        List<OutputStream> mStreams;

        public LogPrintStream(List<OutputStream> streams) {
            mStreams = streams;
        }

        @Override
        public void write(int b) throws IOException {
            for (OutputStream os : mStreams)
                os.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (OutputStream os : mStreams)
                os.write(b, off, len);
        }

        public void addOut(OutputStream out) {
            if (mStreams == null)
                mStreams = new ArrayList<OutputStream>();
            mStreams.add(out);
        }
    }

    public static class DefaultHandler extends Handler {

        @Override
        public void publish(LogRecord record) { System.out.println(buildMessage(record)); }

        @Override
        public void flush() { }

        @Override
        public void close() throws SecurityException { }

    }

    private static String buildMessage(LogRecord record) {
        // Takes the line number from the first frame whose method name equals the record's source
        // method, compared by name only; if no frame matches, the line number stays 0.
        StackTraceElement[] callers = Thread.currentThread().getStackTrace();
        int lineNumber = 0;
        for (int i = 0; i < callers.length; i++)
            if (callers[i].getMethodName().equals(record.getSourceMethodName())) {
                lineNumber = callers[i].getLineNumber();
                break;
            }

        // Pads the message with P - L % P spaces, where P is the PADDING length and L the message
        // length, so the bracketed suffix starts at the next multiple of P. For example, L = P + 3
        // gets P - 3 spaces, and a message of exactly P characters gets a full P spaces.
        return new StringBuilder(record.getMessage())
        .append(PADDING.substring(0, PADDING.length() - record.getMessage().length() % PADDING.length()))
        .append(" [").append(record.getSourceClassName()).append(".").append(record.getSourceMethodName())
        .append("()#").append(lineNumber).append(" ")
        .append(((SimpleDateFormat) DATE_FORMATTER.clone()).format(new Date())).append("]")
        .toString();
    }

    public static void setDefaultLogging() {
        // The empty name selects the root logger; clearing its handlers first leaves
        // DefaultHandler as the only one there.
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers())
            rootLogger.removeHandler(handler);

        rootLogger.addHandler(new DefaultHandler());
    }

    public static void redirectPrintOutputs(String rootDirectory) {
        sFileOut = new File(rootDirectory + "/out.txt");
        sFileErr = new File(rootDirectory + "/err.txt");

        // The parent of rootDirectory/out.txt is rootDirectory itself, so this creates the
        // directory, and any missing ancestors, before the files.
        sFileOut.getParentFile().mkdirs();
        if(!sFileOut.exists()) {
            try {
                sFileOut.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(!sFileErr.exists()) {
            try {
                sFileErr.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<OutputStream> streamsOut = new ArrayList<OutputStream>();
        // The current System.out is captured before it is replaced, which keeps console output
        // inside the new tee.
        streamsOut.add(System.out);
        try {
            // FileOutputStream opens without append, so an existing out.txt is truncated on each
            // call. If opening fails, System.out is left unchanged.
            streamsOut.add(new FileOutputStream(sFileOut));
            sLogOut = new LogPrintStream(streamsOut);
            System.setOut(new PrintStream(sLogOut));
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<OutputStream> streamsErr = new ArrayList<OutputStream>();
        streamsErr.add(System.err);
        try {
            streamsErr.add(new FileOutputStream(sFileErr));
            sLogErr = new LogPrintStream(streamsErr);
            System.setErr(new PrintStream(sLogErr));
        } catch(IOException e) {
            e.printStackTrace();
        }

        Date date = new Date();
        // Printed through the new tees, so the banner reaches both the console and the file.
        System.out.println(
                date.toString() + "\r\n" + sFileOut.getAbsolutePath() +
                "\r\n---------------Application started------------------\r\n");
        System.err.println(
                date.toString() + "\r\n" + sFileErr.getAbsolutePath() +
                "\r\n---------------Application started------------------\r\n");

        LOGGER.info("Redirected print output to " + sFileOut.getAbsolutePath());
        LOGGER.info("Redirected print error to " + sFileErr.getAbsolutePath());
    }

    public static void redirectPrintOutputs(List<OutputStream> outStreams, List<OutputStream> errStreams) {
        // Uses the given lists as they are; the console is included only if the caller put it
        // there.
        sLogOut = new LogPrintStream(outStreams);
        System.setOut(new PrintStream(sLogOut));

        sLogErr = new LogPrintStream(errStreams);
        System.setErr(new PrintStream(sLogErr));
    }

    public static void addPrintOut(OutputStream out, OutputStream err) {
        if (out != null) {
            // On the first call the tee holds only the given stream, so the previous System.out no
            // longer receives output. Later calls append to the existing tee.
            if (sLogOut == null) {
                List<OutputStream> streams = new ArrayList<OutputStream>();
                streams.add(out);

                sLogOut = new LogPrintStream(streams);
                System.setOut(new PrintStream(sLogOut));
            } else
                sLogOut.addOut(out);
        }

        if (err != null) {
            if (sLogErr == null) {
                List<OutputStream> streams = new ArrayList<OutputStream>();
                streams.add(err);

                sLogErr = new LogPrintStream(streams);
                System.setErr(new PrintStream(sLogErr));
            } else
                sLogErr.addOut(err);
        }
    }

    /**
     * Null until redirectPrintOutputs(String) has run.
     */
    public static File getFileOut() {
        return sFileOut;
    }

    public static File getFileErr() {
        return sFileErr;
    }
}
