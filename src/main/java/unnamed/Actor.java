/*
 * Models an on-screen element whose current animation frame supplies its collision boxes, and
 * tests them against a HitWorld's static boxes and against other actors' frame boxes. A hit runs a
 * ScriptHandler script with the matched box's data. World boxes are treated as absolute, while
 * frame boxes are shifted by the owning actor's x and y. The canCollideWith, isHitBy and
 * isBlockedBy hooks all return false here; subclasses override them to skip other actors or
 * silence their scripts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor extends Element {
	/**
	 * Current animation. Its current CollisionFrame supplies every box these methods read, and a
	 * null shape or frame means no contact is reported.
	 */
	public Animation shape;
	/**
	 * Used only by destroy. findHit and checkHit take their own listener parameter, which hides
	 * this field.
	 */
	public ScriptHandler listener;

	public Actor(Animation s, int x, int y) {
		super(x, y);
		setShape(s);
	}

	/**
	 * Calls start() on every call, even when the same animation is passed again.
	 */
	public final void setShape(Animation s) {
		shape = s;
		if (shape != null) {
			shape.start();
		}
	}

	/**
	 * Returns true on the first overlap and runs at most one script. With useHitBoxes it tests the
	 * world's hit boxes, then each other actor's hurt boxes; otherwise it tests the world's hurt
	 * boxes, then other actors' hit boxes. On this actor's side the test always uses its own hit
	 * boxes, through overlaps.
	 */
	public final boolean findHit(HitWorld world, boolean useHitBoxes,
			boolean skipBoxes, boolean skipActors, ScriptHandler listener) {
		if (useHitBoxes) {
			if (!skipBoxes) {
				int boxCount = world.getHitBoxCount();
				HitBox box;
				for (int i = 0; i < boxCount; i++) {
					box = world.getHitBox(i);

					if (overlaps(box.x, box.y, box.width, box.height)) {
						if (listener != null) {
							listener.runScript(box.data, world);
						}
						return true;
					}
				}
			}
			if (!skipActors) {
				int elementCount = world.getElementCount();
				Element el;
				for (int i = 0; i < elementCount; i++) {
					el = world.getElement(i);
					if (el != this && el instanceof Actor) {
						Actor a = (Actor) el;
						Animation s = a.shape;
						if (s != null) {
							CollisionFrame frame = s.getFrame();
							if (frame != null) {

								// An actor whose isBlockedBy(this) is true is skipped entirely in
								// this pass.
								if (!a.isBlockedBy(this)) {
									int boxCount = frame.getHurtBoxCount();
									HitBox box;
									for (int j = 0; j < boxCount; j++) {
										box = frame.getHurtBox(j);
										if (overlaps(el.x + box.x, el.y + box.y,
												box.width, box.height)) {
											if (listener != null) {
												listener.runScript(box.data, a);
											}
											return true;
										}
									}
								}

							}

						}
					}
				}
				// With skipActors true, control instead falls through to the final return false.
				return false;
			}
		} else {
			if (!skipBoxes) {
				int boxCount = world.getHurtBoxCount();
				HitBox box;
				for (int i = 0; i < boxCount; i++) {
					box = world.getHurtBox(i);
					if (overlaps(box.x, box.y, box.width, box.height)) {
						if (listener != null) {
							listener.runScript(box.data, world);
						}
						return true;
					}
				}
			}
			if (!skipActors) {
				int elementCount = world.getElementCount();
				Element el;
				for (int i = 0; i < elementCount; i++) {
					el = world.getElement(i);
					if (el != this && el instanceof Actor) {
						Actor a = (Actor) el;
						Animation s = a.shape;
						if (s != null) {
							CollisionFrame frame = s.getFrame();
							if (frame != null) {

								// Here the other actor is skipped when its canCollideWith(this) is
								// true. The base class answers false, so every actor is tested.
								if (!a.canCollideWith(this)) {

									int boxCount = frame.getHitBoxCount();
									HitBox box;
									for (int j = 0; j < boxCount; j++) {
										box = frame.getHitBox(j);
										if (overlaps(el.x + box.x, el.y + box.y,
												box.width, box.height)) {
											if (listener != null) {
												// isHitBy only stops the script; the overlap still
												// counts and true is returned.
												if (!a.isHitBy(this)) {
													listener
															.runScript(box.data, a);
												}
											}
											return true;
										}
									}
								}

							}

						}
					}
				}
				return false;
			}

		}
		return false;
	}

	/**
	 * Runs the same tests as the actor pass of findHit, but against one given actor. Both actors
	 * need a current frame, or the result is false.
	 */
	public final boolean checkHit(Actor a, boolean useHitBox,
			ScriptHandler listener) {

		if (shape != null) {
			CollisionFrame frame = shape.getFrame();
			if (frame != null) {

				Animation as = a.shape;
				if (as != null) {
					CollisionFrame otherFrame = as.getFrame();
					if (otherFrame != null) {
						if (useHitBox) {
							if (!a.isBlockedBy(this)) {
								int boxCount = otherFrame.getHurtBoxCount();
								HitBox box;
								for (int j = 0; j < boxCount; j++) {
									box = otherFrame.getHurtBox(j);
									if (overlaps(a.x + box.x, a.y + box.y,
											box.width, box.height)) {
										if (listener != null) {
											listener.runScript(box.data, a);
										}
										return true;
									}
								}
							}
							return false;
						} else {
							if (!a.canCollideWith(this)) {
								int boxCount = otherFrame.getHitBoxCount();
								HitBox box;
								for (int j = 0; j < boxCount; j++) {
									box = otherFrame.getHitBox(j);
									if (overlaps(a.x + box.x, a.y + box.y,
											box.width, box.height)) {
										if (listener != null) {
											if (!a.isHitBy(this))
												listener.runScript(box.data, a);
										}
										return true;
									}
								}
							}
							return false;
						}
					}

				}
			}

		}
		return false;
	}

	/**
	 * A rectangle overlaps when both its horizontal and vertical ranges meet one of this frame's
	 * hit boxes. For example, an actor at x=10 with a box at b.x=2, width 4 tests the range
	 * starting at 12 with length 4 against xx, ww.
	 */
	public final boolean overlaps(int xx, int yy, int ww, int hh) {

		if (shape != null) {
			CollisionFrame frame = shape.getFrame();
			if (frame != null) {
				int boxCount = frame.getHitBoxCount();
				HitBox b;
				for (int i = 0; i < boxCount; i++) {
					b = frame.getHitBox(i);

					if ((StringUtil.rangesOverlap(x + b.x, b.width, xx, ww))
							&& (StringUtil.rangesOverlap(y + b.y, b.height,
									yy, hh))) {
						return true;
					}

				}
				return false;
			}

		}

		return false;
	}

	/**
	 * These three filters are called by findHit and checkHit on the other actor; all return false
	 * here.
	 */
	public boolean canCollideWith(Actor a) {

		return false;
	}

	public boolean isHitBy(Actor a) {

		return false;
	}

	public boolean isBlockedBy(Actor a) {

		return false;
	}

	/**
	 * Runs the script named by the current frame's label only when listener is set, then advances
	 * the animation. Always returns true.
	 */
	public boolean destroy() {
		if (shape != null) {
			if (listener != null) {
				CollisionFrame frame = shape.getFrame();
				if (frame != null) {
					listener.runScript(frame.label, this);
				}
			}
			shape.update();
		}
		return true;
	}

	/**
	 * Asks the frame's TileLayout whether it overlaps the area ax, ay, aw, ah when placed at the
	 * scroll offset plus position plus the frame's origin.
	 */
	public boolean intersects(int dx, int dy, int ax, int ay, int aw, int ah) {

		if (shape != null) {
			CollisionFrame frame = shape.getFrame();
			if (frame != null) {

				TileLayout zone = frame.getZone();
				return zone.overlaps(dx + x + frame.originX, dy + y
						+ frame.originY, ax, ay, aw, ah);

			}
		} else {

			return false;
		}
		return false;
	}

	/**
	 * Draws at the scroll offset plus position, using the images and renderer held by Element.
	 */
	public void paint(Graphics g, int dx, int dy, int ax, int ay, int aw, int ah) {
		if (shape != null) {

			shape.draw(g, images, dx + x, dy + y, ax, ay, aw, ah, renderer);
		}

	}

}
