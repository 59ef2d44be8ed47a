// Stand-in for the Presage SDK's relocated log4j Logger (shared_presage.org.apache.log4j.Logger): hands on to
// the served log4j 1.2.17.
package shared_presage.org.apache.log4j;

public final class Logger {

    private final org.apache.log4j.Logger logger;

    private Logger(org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void warn(Object message) {
        logger.warn(message);
    }
}
