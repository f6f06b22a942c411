// Stand-in for the platform class kd.bos.logging.LogFactory.
package kd.bos.logging;

public class LogFactory {

    /**
     * Every log here only prints to standard error, with {} filled in order and a trailing
     * Throwable's stack trace printed after the line; the platform's logs go to its logging
     * backend.
     */
    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        private StderrLog(String name) {
            this.name = name;
        }

        private void log(String level, String msg, Object... args) {
            StringBuilder out = new StringBuilder();
            String text = String.valueOf(msg);
            int argIndex = 0;
            int at = 0;
            for (int i = text.indexOf("{}"); i >= 0 && args != null && argIndex < args.length; i = text.indexOf("{}", at)) {
                out.append(text, at, i).append(args[argIndex++]);
                at = i + 2;
            }
            out.append(text.substring(at));
            System.err.println(level + " [" + name + "] " + out);
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void info(String msg, Object... args) {
            log("INFO", msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            log("WARN", msg, args);
        }

        @Override
        public void error(String msg, Object... args) {
            log("ERROR", msg, args);
        }
    }
}
