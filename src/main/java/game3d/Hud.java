/*
 * Page for canvas state 3, whose update has no effect.
 */
package game3d;

public class Hud
{
	GameCanvas game;

	public Hud(GameCanvas game)
	{
		this.game = game;

	}

	public void update()
	{
	}
}
