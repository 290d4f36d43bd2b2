package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

public class RandomUtils
{
	private final Main main;
	
	public RandomUtils(final Main main)
	{
		if(main == null) throw new NullPointerException("RandomUtils class failed to load!");
		
		this.main = main;
	}
	
	/**
	 * Sends the message to the user when there is one, and to the console when checkConsole is
	 * set.
	 */
	public void sendError(final CommandSender user, final String message, final boolean checkConsole)
	{
		if(user != null)
		{
			user.sendMessage(TextComponent.fromLegacy(message));
		}
		
		if(checkConsole)
		{
			this.sendConsoleError(message, false);
		}
	}
	
	public void sendConsoleError(final String message, final boolean checkStackTrace)
	{
		this.sendConsoleError(message, null, checkStackTrace);
	}
	
	/**
	 * The exception is named after the message; its stack trace follows when checkStackTrace is
	 * set.
	 */
	public void sendConsoleError(final String message, final Exception ex, final boolean checkStackTrace)
	{
		this.main.getConsoleUtils().sendError(ex == null ? message : message + " &8(&5" + ex + "&8)");
		
		if(ex != null && checkStackTrace)
		{
			ex.printStackTrace();
		}
	}
	
	public int getMilliseconds(final int seconds)
	{
		return seconds * 1000;
	}
}
