/*
 * Posts a single embed to a Discord webhook describing a blocked player: reason, name, address,
 * country code and server name, each filled into one of five configured template lines. Sending is
 * skipped when the configured URL is the literal "none". Any failure while building or sending is
 * logged to the console instead of thrown.
 */
package bukkit.chronantivpn.hu.webhook;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;

import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordWebhook;

public class DiscordNotification {

    private final ConsoleUtils consoleUtils;

    public DiscordNotification(Main plugin) {

        if (plugin != null && (consoleUtils = plugin.getConsoleUtils()) != null) {
            return;
        }
        throw new NullPointerException("DiscordNotification class failed to load!");
    }

    public String getUrl() {
        return CreateConf.Url;
    }

    public boolean checkUrl() {
        // True means disabled: it returns true only for the literal "none".
        return getUrl().equals("none");
    }

    public void sendDiscord(String reason, String name, String address, String isocode) {
        if (!checkUrl()) {
            try {
                DiscordWebhook webhook = new DiscordWebhook(getUrl());
                webhook.setAvatarUrl("https://www.spigotmc.org/data/resource_icons/113/113659.jpg?1700573701");
                webhook.setUsername("ChronAntiVPN");

                // DcNotification needs at least five entries; a shorter array throws inside the
                // try and lands in the catch.
                String[] dcNotification = CreateConf.DcNotification;

                webhook.addEmbed(new DiscordWebhook.Embed()
                        .setAuthor(CreateConf.Header, null, null)
                        .setDescription("```md\\n" + dcNotification[0].replace("%reason%", reason) + "\\n```\\n"
                                + "```md\\n" + dcNotification[1].replace("%user%", name) + "\\n```\\n"
                                + "```md\\n" + dcNotification[2].replace("%address%", address) + "\\n```\\n"
                                + "```md\\n" + dcNotification[3].replace("%isocode%", isocode) + "\\n```\\n"
                                + "```md\\n" + dcNotification[4].replace("%server%", CreateConf.Server) + "\\n```\\n")
                        .setThumbnail("https://minotar.net/avatar/" + name + "/64").setFooter(CreateConf.Footer, null));

                webhook.execute(); // Send Embeds to the Discord Server!
            } catch (Exception exception) {
                consoleUtils.sendError("&cError! &cDiscord webhook link not work!");
            }

        }
    }
}
