/**
 * Mutable per-entity record for GameCore's world simulation; frame() returns the animation counter
 * anim.
 */
public class Sprite {

	public int kind, value, state, tick, anim;

	public int posX, posY, baseY, w, h, flags, shift, bodyHeight, iconFrame;

	public int hp, maxHp, kills;

	public Sprite child, owner;

	public boolean collected, pickupShown, hidden;

	public int frame() {
		return anim;
	}
}
