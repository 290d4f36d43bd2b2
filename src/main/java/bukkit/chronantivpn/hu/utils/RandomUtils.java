package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

public class RandomUtils {

    private final Main plugin;

    public RandomUtils(Main plugin) {

        if (plugin == null) {
            throw new NullPointerException("RandomUtils class failed to load!");
        }
        this.plugin = plugin;
    }

    /**
     * Sends the message to the user when there is one, and to the console when checkConsole is
     * set.
     */
    public void sendError(CommandSender user, String message, boolean checkConsole) {
        if (user != null) {
            user.sendMessage(message);
        }
        if (checkConsole) {
            sendConsoleError(message, false);
        }
    }

    public void sendConsoleError(String message, boolean checkStackTrace) {
        sendConsoleError(message, null, checkStackTrace);
    }

    /**
     * The exception is named after the message; its stack trace follows when checkStackTrace is
     * set.
     */
    public void sendConsoleError(String message, Exception exception, boolean checkStackTrace) {
        plugin.getConsoleUtils().sendError(exception == null ? message : message + " &8(&5" + exception + "&8)");
        if (exception != null && checkStackTrace) {
            exception.printStackTrace();
        }
    }

    public int getMilliseconds(int seconds) {
        return seconds * 1000;
    }

    /**
     * Hands the value to the consumer on the server thread when checkSynchronously is set, else at
     * once on the calling thread.
     */
    public <T> void callback(Consumer<T> consumer, T value, boolean checkSynchronously) {
        if (checkSynchronously) {
            plugin.getTaskUtils().runTask(() -> consumer.accept(value));
        } else {
            consumer.accept(value);
        }
    }
}
