/*
 * Builds an NPC's renderable model each frame from its definition, mixing its action animation
 * frame with its movement frame. When a spot animation is active, it also merges in a lit, scaled
 * and posed copy of that animation's model.
 */
package com.alnenex.client;

public final class NPC extends Entity {

	public Model buildAnimatedModel() {
		// A running, undelayed action animation drives the pose, and the movement frame is added
		// only when it differs from the stand animation. Otherwise the movement frame is used
		// alone.
		if (this.anim >= 0 && this.animDelay == 0) {
			int i = Animation.anims[this.anim].frameIds[this.animFrame];
			int j = -1;
			if (this.movementAnim >= 0 && this.movementAnim != this.standAnim)
				j = Animation.anims[this.movementAnim].frameIds[this.movementFrame];
			return desc.getAnimatedModel(j, i, Animation.anims[this.anim].interleaveOrder);
		}
		int k = -1;
		if (this.movementAnim >= 0)
			k = Animation.anims[this.movementAnim].frameIds[this.movementFrame];
		return desc.getAnimatedModel(-1, k, null);
	}

	@Override
	public Model getRotatedModel() {
		if (desc == null)
			return null;
		Model model = buildAnimatedModel();
		if (model == null)
			return null;
		height = model.modelHeight;
		if (spotAnimId != -1 && spotAnimFrame != -1) {
			SpotAnim spotAnim = SpotAnim.cache[spotAnimId];
			Model spotModel = spotAnim.getModel();
			if (spotModel != null) {
				int j = spotAnim.animation.frameIds[spotAnimFrame];
				Model animatedSpot = new Model(true, AnimFrame.isNullFrame(j),
						false, spotModel);
				animatedSpot.translate(0, -spotAnimHeight, 0);
				animatedSpot.prepareSkeleton();
				animatedSpot.applyFrame(j);
				animatedSpot.faceGroups = null;
				animatedSpot.vertexGroups = null;
				// Either scale value set to 128 leaves the copy unscaled.
				if (spotAnim.scaleXZ != 128 || spotAnim.scaleY != 128)
					animatedSpot.scale(spotAnim.scaleXZ, spotAnim.scaleXZ,
							spotAnim.scaleY);
				animatedSpot.light(64 + spotAnim.ambient,
						850 + spotAnim.contrast, -30, -50, -30, true);
				Model models[] = { model, animatedSpot };
				model = new Model(models);
			}
		}
		if (desc.size == 1)
			model.fitsOnSingleSquare = true;
		return model;
	}

	@Override
	public boolean isVisible() {
		return desc != null;
	}

	NPC() {
	}

	public EntityDef desc;
}
