/*
 * Runs the game as a MIDlet, handing the start, pause and destroy lifecycle calls to one
 * GameEngine built in the constructor. It also reads application properties for an optional web
 * game link.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet
{
	/**
	 * The main class for the game.
	 */
	private GameEngine engine;

	/* {@link MIDlet} members */
	public AppMain()
	{
		engine = new GameEngine(this);
	}

	protected final void destroyApp(boolean unconditional)
	{
		if(engine != null)
		{
			engine.shutdown();
		}
	}

	protected final void pauseApp()
	{
		if(engine != null)
		{
			engine.hideNotify();
		}
	}

	protected final void startApp()
	{		
		try
		{
			if(engine != null)
			{
				engine.startDisplay();
			}
		}
		catch(Error e)
		{
            // Any Error or Exception thrown while starting the display ends the MIDlet.
            notifyDestroyed();
		}
		catch(Exception e)
		{
            notifyDestroyed();
		}
	}
	
	private String getGameUrl()
	{
		try
		{
			return getAppProperty("GameUrl");
		}
		catch(Exception e)
		{
			// This fallback is used only when the property lookup throws.
			return "http://games.example/portal/";
		}
	}

	public final boolean isGameLinkEnabled()
	{
		try
		{
			String value = getAppProperty("GameLinkEnabled");

			// The link is enabled only by the exact uppercase value "TRUE".
			return (value != null && value.equals("TRUE"));
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public final void openGameLink()
	{
		try
		{
			platformRequest(getGameUrl());
		}
		catch(Exception e)
		{
			// A failed platform request is only printed.
			e.printStackTrace();
		}
	}
}
