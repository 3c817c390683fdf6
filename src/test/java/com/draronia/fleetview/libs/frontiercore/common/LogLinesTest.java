/*
 * Writes structured log lines through Log as the plugins do, and reads back what the logger got:
 * a quoted value keeps its backslashes and quotes escaped, so it cannot end early.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogLinesTest {

    @Test
    void aQuotedValueStaysOneField() {
        List<String> lines = new ArrayList<>();
        Logger logger = Logger.getLogger("LogLinesTest");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Log.of(logger).info("Command failed", "reason", "C:\\dir\\\" set x=1", "code", 2);
        assertEquals(List.of("Command failed reason=\"C:\\\\dir\\\\\\\" set x=1\" code=2"), lines);
    }
}
