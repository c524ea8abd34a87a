package game3d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	GameCanvas canvas;
	static GameMIDlet instance;
	boolean firstRun = true;
	boolean active = true;
	byte savedState;
	int counter = 0;
	int retries = 0;

	protected void startApp()
	{
		// The first call follows the constructor, which has already shown the canvas, and starts
		// its thread once the host has made this MIDlet current; later resumes restore the saved
		// state.
		if (!firstRun)
		{
			canvas.setFullScreenMode(true);
			canvas.state = savedState;
		}
		else
		{
			canvas.start();
		}
		firstRun = false;
	}

	protected void pauseApp()
	{
		try
		{
			// The state is saved before it is overwritten with MODE_PAUSED, so startApp can
			// restore it on resume.
			savedState = (byte) canvas.state;
			if (canvas.state != GameCanvas.MODE_PAUSED)
			{
				canvas.defaultState = canvas.state;
			}
			canvas.state = GameCanvas.MODE_PAUSED;
			canvas.setFullScreenMode(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void destroyApp(boolean bool)
	{
	}

	public void quit()
	{
		if (canvas != null)
		{
			canvas.scoreStore.save(canvas);
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startGame()
	{
		canvas = new GameCanvas(this);

		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public GameMIDlet()
	{
		instance = this;
		startGame();
	}
}
