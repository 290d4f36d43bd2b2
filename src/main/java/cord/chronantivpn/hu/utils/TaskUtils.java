/*
 * Wraps the BungeeCord scheduler so callers can run work off the calling thread with this plugin
 * as the task owner. There is no main-thread variant here.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

public class TaskUtils
{
	private final Main main;
	
	public TaskUtils(final Main main)
	{
		if(main == null) throw new NullPointerException("TaskUtils class failed to load!");
		
		this.main = main;
	}
	
	public void runTaskAsynchronously(final Runnable runnable)
	{
		this.main.getProxy().getScheduler().runAsync(this.main, runnable);
	}
}
