package game3d;

/**
 * A scene object with per-frame behaviour. Its game fields are GameScene's statics, read through
 * game.
 */
public class GameObject extends ModelNode
{
	/**
	 * Package-private, so only classes in game3d can assign it.
	 */
	GameScene game;
}
