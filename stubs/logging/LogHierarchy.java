// Stand-in for the renamed logger repository of a log4j-style logging library:
// a thin class over org.apache.log4j.LogManager's repository (log4j:log4j:1.2.17).
package logging;

import org.apache.log4j.LogManager;

public class LogHierarchy {
    private static final LogHierarchy INSTANCE = new LogHierarchy();

    public static LogHierarchy getInstance() {
        return INSTANCE;
    }

    /** Drops every appender and level set so far. */
    public void reset() {
        LogManager.getLoggerRepository().resetConfiguration();
    }
}
