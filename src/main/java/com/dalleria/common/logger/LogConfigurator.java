/*
 * Sets up file logging for the library through a shared instance that is fetched with a tag.
 * startFileLogging resets the logging hierarchy, sets the root level and attaches a rolling file
 * appender to the root logger, writing to the directory and file name that OPLoggerManager
 * reports. Call getInstance before startFileLogging, because startFileLogging's log calls read the
 * tag that getInstance stores. After the appender is added, OnePassLogger and RaonLogger fetch
 * their loggers again.
 */
package com.dalleria.common.logger;

import logging.LogCategory;
import logging.LogLevel;
import logging.LogHierarchy;
import logging.AppLogger;
import logging.LogLayout;
import logging.RollingLogAppender;

import com.dalleria.common.StringResolver;

import java.io.IOException;

public class LogConfigurator {
    private static LogConfigurator instance = null;
    private static String tag;
    private static final String defaultPrefix = "";
    private String prefix;
    private int fileCount;
    private final long maxSize;

    public LogConfigurator() {
        this.prefix = "";
        this.fileCount = 10;
        this.maxSize = 1048576L;
    }

    /**
     * The instance is created only once, but each call replaces the static tag, so later messages
     * use the most recent caller's tag.
     */
    public static LogConfigurator getInstance(String TAG) {
        OnePassLogger.d(TAG, "", StringResolver.decode(""), RSLogger.decode(""));
        if (instance == null) {
            instance = new LogConfigurator();
        }
        tag = TAG;
        OnePassLogger.d(TAG, "", StringResolver.decode(""), RSLogger.decode(""));
        return instance;
    }

    public void startFileLogging(int maxSize) {
        LogHierarchy hierarchy = LogHierarchy.getInstance();
        hierarchy.reset();
        LogCategory rootLogger = AppLogger.getRootLogger();
        rootLogger.setLevel(LogLevel.ROOT_LEVEL);
        LogLayout layout = new LogLayout(this.prefix);
        OPLoggerManager opLoggerManager = OPLoggerManager.getInstance(StringResolver.decode(""));
        RollingLogAppender rollingFileAppender = null;

        try {
            rollingFileAppender = new RollingLogAppender(layout, opLoggerManager.getRootDirPath() + opLoggerManager.getLogFileName());
        } catch (IOException e) {
            // A failure to open the log file is rethrown as an unchecked exception, which ends
            // setup before any appender is added.
            throw new RuntimeException(RSLogger.decode(""), e);
        }

        rollingFileAppender.setMaxBackupCount(this.fileCount);
        OnePassLogger.i(tag, "", StringResolver.decode(""), RSLogger.decode("") + this.fileCount);
        // The argument is in megabytes. For example, 5 gives 5 * 1048576 = 5242880 bytes per file,
        // and the cast to long keeps large values from overflowing int.
        rollingFileAppender.setMaxFileSize((long)maxSize * 1048576L);
        OnePassLogger.i(tag, "", StringResolver.decode(""), RSLogger.decode("") + opLoggerManager.getMaxSize());
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setThreshold(LogLevel.FILE_LEVEL);
        rootLogger.addAppender(rollingFileAppender);
        OnePassLogger.SetLogger();
        RaonLogger.SetLogger();
    }
}
