// Stand-in for the renamed pattern layout of a log4j-style logging library:
// a thin class over org.apache.log4j.PatternLayout (log4j:log4j:1.2.17).
package logging;

import org.apache.log4j.PatternLayout;

public class LogLayout {
    final PatternLayout layout;

    /** An empty pattern means log4j's default conversion pattern ("%m%n"), as PatternLayout() has. */
    public LogLayout(String pattern) {
        this.layout = new PatternLayout(pattern == null || pattern.isEmpty()
                ? PatternLayout.DEFAULT_CONVERSION_PATTERN : pattern);
    }
}
