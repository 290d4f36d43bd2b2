/*
 * Posts a notice to a Discord webhook when a connection is flagged, unless the configured URL is
 * the text "none". Each call builds a new webhook with a fixed avatar and name, one embed from
 * configured templates and the given details, then sends it; failures only log a console error.
 */
package cord.chronantivpn.hu.webhook;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;

import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordWebhook;

public class DiscordNotification
{
	private final ConsoleUtils ConsoleUtils;
	
	public DiscordNotification(final Main main)
	{
		if(main == null || (this.ConsoleUtils = main.getConsoleUtils()) == null)
		{
			throw new NullPointerException("DiscordNotification class failed to load!");
		}
	}
	
	public String getUrl()
	{
		return CreateConf.Url;
	}
	
	public boolean checkUrl()
	{
		return this.getUrl().equals("none");
	}
	
	public void sendDiscord(final String reason, final String name, final String address, final String isocode)
	{
		if(!this.checkUrl())
		{
			try
			{
				final DiscordWebhook webhook = new DiscordWebhook(this.getUrl());
				webhook.setAvatarUrl("https://www.spigotmc.org/data/resource_icons/113/113659.jpg?1700573701");
				webhook.setUsername("ChronAntiVPN");
				// Must hold at least five templates: index 0 takes %reason%, 1 %user%, 2
				// %address%, 3 %isocode% and 4 %server%, each replaced only within its own line.
				final String DcNotification[] = CreateConf.DcNotification;
				webhook.addEmbed(new DiscordWebhook.Embed()
				.setAuthor(CreateConf.Header, null, null)
				.setDescription(new StringBuilder("```md\\n").append(DcNotification[0].replace("%reason%", reason)).append("\\n```\\n")
								.append("```md\\n").append(DcNotification[1].replace("%user%", name)).append("\\n```\\n")
								.append("```md\\n").append(DcNotification[2].replace("%address%", address)).append("\\n```\\n")
								.append("```md\\n").append(DcNotification[3].replace("%isocode%", isocode)).append("\\n```\\n")
								.append("```md\\n").append(DcNotification[4].replace("%server%", CreateConf.Server)).append("\\n```\\n").toString())
				.setThumbnail(new StringBuilder("https://minotar.net/avatar/").append(name).append("/64").toString())
				.setFooter(CreateConf.Footer, null));
				webhook.execute();
			}
			catch(final Exception ex)
			{
				// Catches every exception, so a bad URL, a network failure or a too-short template
				// array all end here with the same message.
				this.ConsoleUtils.sendError("&cError! &cDiscord webhook link not work!");
			}
		}
	}
}
