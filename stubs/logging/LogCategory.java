// Stand-in for the renamed logger category of a log4j-style logging library:
// a thin class over org.apache.log4j.Logger (log4j:log4j:1.2.17).
package logging;

import org.apache.log4j.Logger;

public class LogCategory {
    final Logger logger;

    LogCategory(Logger logger) {
        this.logger = logger;
    }

    public void setLevel(LogLevel level) {
        logger.setLevel(level.level);
    }

    public void addAppender(RollingLogAppender appender) {
        logger.addAppender(appender.appender);
    }
}
