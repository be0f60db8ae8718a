// Stand-in for the renamed rolling file appender of a log4j-style logging library:
// a thin class over org.apache.log4j.RollingFileAppender (log4j:log4j:1.2.17).
package logging;

import java.io.IOException;

import org.apache.log4j.RollingFileAppender;

public class RollingLogAppender {
    final RollingFileAppender appender;

    /** Opens (and creates, with its folders) the file to append to. */
    public RollingLogAppender(LogLayout layout, String fileName) throws IOException {
        this.appender = new RollingFileAppender(layout.layout, fileName);
    }

    public void setMaxBackupCount(int count) {
        appender.setMaxBackupIndex(count);
    }

    public void setMaxFileSize(long size) {
        appender.setMaximumFileSize(size);
    }

    public void setAppend(boolean append) {
        appender.setAppend(append);
    }

    public void setThreshold(LogLevel level) {
        appender.setThreshold(level.level);
    }
}
