/*
 * Runs a round. start resets the score, places the player sprite and starts a thread that advances
 * its animation and repaints every 150 ms. Keys move the sprite four pixels and turn its sequence,
 * or add points. The left soft key ends the round and passes the score to the score canvas. paint
 * stores its Graphics in a static field, so drawTile draws into the Graphics of the paint under
 * way.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * This is the gameId handed to showScores; the round test expects 1 on the score canvas.
	 */
	public static final int GAME_ID = 1;
	public static Image[] tileImages;
	public static boolean playing;
	public static boolean exitRequested;
	private static Graphics graphics;
	private static GameMIDlet midlet;

	// The player's walk: each frame is offsetX, offsetY, unused, transform, layer.
	private static final short[] WALK = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
	// Sequence 1 is sequence 0 mirrored: entry 1 is OR'd into every frame's transform.
	private static final short[][] SEQUENCES = { { 2, 0 }, { 2, 1 } };
	// Each tile is [unused, image, texture, flip, x, y]: a body and a foot that steps from left to
	// right.
	private static final byte[][] LAYERS = { { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 16 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 8, 16 } };
	private static final short[][] BLOCKS = { { 2, 16, 24 }, { 2, 16, 24 } };
	private static final short[][] TEXTURES = { { 0, 0, 16, 16 }, { 0, 0, 8, 8 } };

	public final SpriteAnimator player = new SpriteAnimator();
	public int score;

	public GameScreen(GameMIDlet owner) {
		midlet = owner;
		try {
			// CLDC's RuntimeException takes only a message, so a missing /tile.png surfaces as an
			// unchecked exception that carries the IOException's text.
			tileImages = new Image[] { Image.createImage("/tile.png") };
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
		player.setFrameData(new short[][] { WALK, WALK }, SEQUENCES, LAYERS, BLOCKS, TEXTURES);
	}

	public void start() {
		score = 0;
		// posX starts at 80, so one LEFT leaves it at 76, as the round test checks.
		player.init(80, 150, true, 0, 0);
		// playing is set before the thread starts; otherwise run's loop could find it false and
		// end at once.
		playing = true;
		new Thread(this).start();
		midlet.display.setCurrent(this);
	}

	public void run() {
		// keyPressed clears this static flag, and the loop notices at its next check, which can be
		// up to 150 ms later.
		while (playing) {
			player.advanceAtPosition(player.sequence, true);
			repaint();
			// serviceRepaints waits until the pending paint is done, so each step is drawn before
			// the sleep.
			serviceRepaints();
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// -6 is the left soft key, which has no game action, so it is tested on the raw key code
		// first.
		if (keyCode == -6) {
			// playing is cleared before the score canvas takes over, so the walk thread stops.
			playing = false;
			midlet.scores.showScores(GAME_ID, score);
			return;
		}
		switch (getGameAction(keyCode)) {
		case LEFT:
			player.posX -= 4;
			// Sequence 1 is the mirrored walk, so the sprite faces the way it moves.
			player.sequence = 1;
			break;
		case RIGHT:
			player.posX += 4;
			player.sequence = 0;
			break;
		case FIRE:
			// Each FIRE adds 100: two presses give the 200 the round test expects.
			score += 100;
			break;
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		player.paint(g, 0, 0);
		// drawTile leaves the clip narrowed to the last tile, so it is reset to the whole canvas
		// before the score text is drawn.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("得分:" + score, 2, 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the region of img at destX, destY, flipped by Nokia's mirrorFlags, the MIDP 1.0 way: the
	 * clip keeps to the destination and the flipped image is placed so the region lands there.
	 */
	public static void drawTile(Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY,
			int mirrorFlags) {
		// Unflipped, the whole image is shifted so the region's corner lands on the destination.
		// For example, srcX 8 and destX 48 give x = 40.
		int x = destX - srcX;
		int y = destY - srcY;
		// When mirrored, the region sits on the other side of the image. For a 32-wide image with
		// srcX 8, srcW 8 and destX 48, x = 48 - (32 - 8 - 8) = 32. The flipped region then covers
		// x 48 to 55. Only these exact flag values shift the position.
		if (mirrorFlags == DirectGraphics.FLIP_HORIZONTAL || mirrorFlags == DirectGraphics.ROTATE_180) {
			x = destX - (img.getWidth() - srcX - srcW);
		}
		if (mirrorFlags == DirectGraphics.FLIP_VERTICAL || mirrorFlags == DirectGraphics.ROTATE_180) {
			y = destY - (img.getHeight() - srcY - srcH);
		}
		// The clip limits the draw to the region, since the whole image is drawn.
		graphics.setClip(destX, destY, srcW, srcH);
		DirectUtils.getDirectGraphics(graphics).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, mirrorFlags);
	}

	/**
	 * Nothing happens unless exitRequested is set. notifyDestroyed does not call destroyApp, so
	 * destroyApp is called first to do the same cleanup.
	 */
	public static void onScoresClosed() {
		if (exitRequested) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
}
