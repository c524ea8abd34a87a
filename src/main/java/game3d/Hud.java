package game3d;

public class Hud
{
	GameCanvas game;

	public Hud(GameCanvas game)
	{
		GameCanvas owner = this.game;

	}

	/**
	 * Called every frame in state 3 and on each tap in that state.
	 */
	public void update()
	{
	}
}
