package oracle.ml.jetty;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Rotating file handler of the access log: appends each entry exactly as given (one JSON object
 * per line, already ending in a newline).
 */
public class MongoAccessLogFileHandler extends FileHandler {

    public MongoAccessLogFileHandler(String pattern, int limit, int count) throws IOException {
        // Append mode continues the current log file on reopen instead of truncating it. limit and
        // count set the rotation size and the number of files.
        super(pattern, limit, count, true);
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return record.getMessage();
            }
        });
    }
}
