// Stand-in for the renamed log level class of a log4j-style logging library:
// a thin class over org.apache.log4j.Level (log4j:log4j:1.2.17).
package logging;

import org.apache.log4j.Level;

public class LogLevel {
    /** Level of the root logger: everything from DEBUG up. */
    public static final LogLevel ROOT_LEVEL = new LogLevel(Level.DEBUG);
    /** Threshold of the file appender: everything from DEBUG up. */
    public static final LogLevel FILE_LEVEL = new LogLevel(Level.DEBUG);

    final Level level;

    LogLevel(Level level) {
        this.level = level;
    }
}
