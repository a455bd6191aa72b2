/*
 * Animates and draws a sprite built from image tiles. setFrameData or copyFrom must supply the
 * lookup tables before any frame check, advance or paint. update picks a sequence, restarts it
 * when the sequence changes, moves the sprite and steps one frame. paint reads the current frame's
 * record, places each of its tiles (mirrored if needed) relative to the camera, skips tiles off
 * the 176x208 screen and draws the rest through GameScreen.drawTile. It also carries countdown
 * timers and state flag bits for its caller.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
	/**
	 * frame is the index paint draws; nextFrame is the index advanceFrame will show next.
	 */
	public short frame;
	public short nextFrame;
	/**
	 * One row per sequence, five shorts per frame: x offset at 0, y offset at 1, transform at 3
	 * and sheet index at 4.
	 */
	private short[][] frameData;
	/**
	 * Per sequence, entry 0 is the frame count and entry 1 is transform bits OR'd into every frame
	 * of it.
	 */
	private short[][] sequences;
	/**
	 * Per sheet index, a run of 6-byte tile records.
	 */
	private byte[][] layerData;
	/**
	 * Per sheet index: tile count, layer width, layer height.
	 */
	private short[][] blockInfo;
	/**
	 * Per texture id: source x, y, width, height in the tile image.
	 */
	private short[][] tileInfo;
	private int frameDataCount;
	private int blockInfoCount;
	private int tileInfoCount;
	public int sequence;
	public int lastSequence;
	private boolean looping;
	public int posX;
	public int posY;
	public byte direction;
	public boolean visible;
	public int stateFlags;
	public int timer;
	public int spare;
	public int layer;
	public int extraValue;
	public int extraCounter;
	public int cooldown;

	public final void setFrameToLast() {
		// The last index is the frame count minus one, so a 4-frame sequence lands on frame 3.
		frame = (short)(sequences[sequence][0] - 1);
		nextFrame = frame;
	}

	public final void tickTimer(int delta) {
		if (timer > 0) {
			// Counts down only while positive and can overshoot below zero: timer 2 with delta 5
			// becomes -3.
			timer -= delta;
		}
	}

	public final void tickCooldown(int delta) {
		if (cooldown > 0) {
			cooldown -= delta;
		}
	}

	public final boolean isNextAtEndOfSequence() {
		return isNextAtEnd(sequence);
	}

	public final boolean isAtSequenceEnd() {
		return frame == sequences[sequence][0] - 1;
	}

	public final boolean isActive() {
		// Bit 0x8000 set marks the sprite inactive; bit 0x4000 below marks it paused.
		return (stateFlags & 0x8000) == 0;
	}

	public final boolean isNotPaused() {
		return (stateFlags & 0x4000) == 0;
	}

	public final boolean isPaused() {
		return !isNotPaused();
	}

	public final void setStateFlag(int flag) {
		stateFlags |= flag;
	}

	public final void clearStateFlag(int flag) {
		stateFlags &= ~flag;
	}

	public SpriteAnimator() {
		// The tables stay null here, so setFrameData or copyFrom must run before paint or any
		// sequence lookup.
		init(0, 0, true, 0, 0);
	}

	public final void setFrameData(short[][] frameData, short[][] sequences, byte[][] layerData, 
			short[][] blockInfo, short[][] tileInfo) {
		this.frameData = frameData;
		this.frameDataCount = frameData.length;
		this.sequences = sequences;
		this.layerData = layerData;
		this.blockInfo = blockInfo;
		this.blockInfoCount = blockInfo.length;
		this.tileInfo = tileInfo;
		this.tileInfoCount = tileInfo.length;
	}

	public final void copyFrom(SpriteAnimator src) {
		// Shares the source's table arrays; position, frame and flags are left as they were.
		frameData = src.frameData;
		frameDataCount = src.frameDataCount;
		sequences = src.sequences;
		layerData = src.layerData;
		blockInfo = src.blockInfo;
		blockInfoCount = src.blockInfoCount;
		tileInfo = src.tileInfo;
		tileInfoCount = src.tileInfoCount;
	}

	public final void init(int x, int y, boolean visible, int timer, int layer) {
		looping = true;
		sequence = 0;
		lastSequence = 0;
		this.visible = visible;
		this.timer = timer;
		this.layer = layer;
		setPosition(x, y);
		resetFrames();
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final boolean isCurrentAtEnd(int seq) {
		return frame == sequences[seq][0] - 1;
	}

	public final boolean isNextAtEnd(int seq) {
		return nextFrame == sequences[seq][0] - 1;
	}

	public final void resetFrames() {
		frame = 0;
		nextFrame = 0;
	}

	/**
	 * Shows the queued frame, then queues the next one; without loop, nextFrame stops at the last
	 * frame, so the sprite holds it. For a 3-frame sequence, nextFrame runs 0,1,2,0.
	 */
	public final void advanceFrame(int seq, boolean loop) {
		frame = nextFrame;
		if (loop || nextFrame < sequences[seq][0] - 1) {
			// wrap to the first frame after the last one has been shown
			if (nextFrame >= sequences[seq][0] - 1) {
				nextFrame = 0;
			} else {
				nextFrame++;
			}
		}
	}

	public final void advanceAtPosition(int seq, boolean loop) {
		update(posX, posY, seq, loop);
	}

	public final void update(int x, int y, int sequence, boolean loop) {
		looping = loop;
		this.sequence = sequence;
		// A new sequence restarts at frame 0 so an index from the old sequence never overruns the
		// new one's frames.
		if (lastSequence != this.sequence) {
			resetFrames();
			lastSequence = this.sequence;
		}
		setPosition(x, y);
		// On a fresh sequence this shows frame 0 and queues frame 1.
		advanceFrame(this.sequence, looping);
	}

	public final void paint(Graphics g, int camX, int camY) {
		if (!visible) {
			return;
		}
		int frameIdx = frame;
		int offsetX = frameData[sequence][(frameIdx * 5) + 0];
		int offsetY = frameData[sequence][(frameIdx * 5) + 1];
		int spritesheetIdx = frameData[sequence][(frameIdx * 5) + 4];
		// Bit 1 mirrors horizontally and bit 2 vertically, as the switches below use them.
		int transform = frameData[sequence][(frameIdx * 5) + 3] | sequences[sequence][1];

		byte[] layerTileData = layerData[spritesheetIdx];
		short[] layerDimensions = blockInfo[spritesheetIdx];
		int tileCount = layerDimensions[0];
		int layerWidth = layerDimensions[1];
		int layerHeight = layerDimensions[2];

		int tileIdx = 0;
		int textureId = 0;
		int flip = 0;
		int tileX = 0;
		int tileY = 0;
		int srcX = 0;
		int srcY = 0;
		int srcW = 0;
		int srcH = 0;
		int destX = 0;
		int destY = 0;

		// each tile record is 6 bytes: [?, image, texture, flip, x, y]
		for (int i = 0; i < tileCount; i++) {
			tileIdx = layerTileData[i * 6 + 1];
			textureId = layerTileData[i * 6 + 2];
			flip = layerTileData[i * 6 + 3];
			tileX = layerTileData[i * 6 + 4];
			tileY = layerTileData[i * 6 + 5];

			srcX = tileInfo[textureId][0];
			srcY = tileInfo[textureId][1];
			srcW = tileInfo[textureId][2];
			srcH = tileInfo[textureId][3];
			destX = tileX;
			destY = tileY;

			// Mirroring reflects the tile inside the layer box: width 40, tileX 5, srcW 10 gives
			// destX 25.
			switch (transform) {
			case 1:
				destX = layerWidth - tileX - srcW;
				break;
			case 2:
				destY = layerHeight - tileY - srcH;
				break;
			case 3:
				destX = layerWidth - tileX - srcW;
				destY = layerHeight - tileY - srcH;
				break;
			}

			// Layer coordinates become screen coordinates: sprite position minus camera plus the
			// frame's offset.
			destX += posX - camX + offsetX;
			destY += posY - camY + offsetY;

			// skip tiles outside the 176x208 screen
			if (destX >= 176 || destY >= 208 || destX + srcW <= 0 || destY + srcH <= 0) {
				continue;
			}

			// Combines the sprite's transform with the tile's own flip: equal values cancel to 0,
			// a zero side yields the other, and two different nonzero values keep the flips that only
			// one of them has (1 and 2 give 3).
			int dir;
			if (transform == flip) {
				dir = 0;
			} else if (transform == 0 || flip == 0) {
				dir = transform + flip;
			} else {
				dir = transform ^ flip;
			}

			int mirrorFlags = 0;
			switch (dir) {
			case 0:
				mirrorFlags = 0;
				break;
			case 1:
				mirrorFlags = DirectGraphics.FLIP_HORIZONTAL;
				break;
			case 2:
				mirrorFlags = DirectGraphics.FLIP_VERTICAL;
				break;
			case 3:
				// Flipping both ways is the same as a half turn.
				mirrorFlags = DirectGraphics.ROTATE_180;
				break;
			}

			// tileIdx from the record picks the source image; the texture rectangle picks the
			// region within it.
			GameScreen.drawTile(GameScreen.tileImages[tileIdx], srcX, srcY, srcW, srcH, destX, destY, mirrorFlags);
		}
	}
}
