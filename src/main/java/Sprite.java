public class Sprite {

	public int kind, value, state, tick, anim;

	public int posX, posY, baseY, w, h, flags, shift, bodyHeight, iconFrame;

	public int hp, maxHp, kills;

	public Sprite child, owner;

	public boolean hasTarget, flagged, hidden;

	public int frame() {
		return anim;
	}
}
