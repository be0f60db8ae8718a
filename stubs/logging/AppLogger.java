// Stand-in for the renamed Logger class of a log4j-style logging library:
// a thin class over org.apache.log4j.Logger (log4j:log4j:1.2.17).
package logging;

import org.apache.log4j.Logger;

public class AppLogger extends LogCategory {
    AppLogger(Logger logger) {
        super(logger);
    }

    public static LogCategory getRootLogger() {
        return new LogCategory(Logger.getRootLogger());
    }

    public static AppLogger getLogger(String name) {
        return new AppLogger(Logger.getLogger(name));
    }

    public void info(String message) {
        logger.info(message);
    }
}
