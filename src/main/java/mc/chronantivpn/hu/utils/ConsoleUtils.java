package mc.chronantivpn.hu.utils;

import java.util.logging.Logger;

/**
 * Writes to the plug-in's console log, without the & and § colour codes.
 */
public class ConsoleUtils {

    private final Logger logger;

    public ConsoleUtils(Logger logger) {

        if (logger == null) {
            throw new NullPointerException("ConsoleUtils class failed to load!");
        }
        this.logger = logger;
    }

    public void sendError(String message) {
        this.logger.info(message.replaceAll("[&§][0-9a-fk-orA-FK-OR]", ""));
    }
}
