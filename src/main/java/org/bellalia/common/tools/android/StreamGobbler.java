package org.bellalia.common.tools.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a process stream to its end so the process never blocks on a full pipe. Each line is
 * logged as "name: line" at the given level ("debug", "info", "error"); an empty level only drains.
 */
public class StreamGobbler extends Thread {
    static Logger log = LoggerFactory.getLogger(StreamGobbler.class);

    private final String level;
    private final InputStream inputStream;
    private final String name;

    public StreamGobbler(String level, InputStream inputStream, String name) {
        this.level = level;
        this.inputStream = inputStream;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.equalsIgnoreCase(level, "debug"))
                    log.debug(name + ": " + line);
                else if (StringUtils.equalsIgnoreCase(level, "info"))
                    log.info(name + ": " + line);
                else if (StringUtils.equalsIgnoreCase(level, "error"))
                    log.error(name + ": " + line);
            }
            reader.close();
        } catch (IOException e) {
            log.error("", e);
        }
    }
}
