/*
 * Builds the game canvas, the four-item menu and the score canvas once, gives the score canvas the
 * Score-Gateway and Score-Password application properties when they are set, and shows the menu.
 * Each menu choice then either starts a round or runs the score canvas on a new thread, opened at
 * a chosen screen state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements CommandListener {
	public Display display;
	public GameScreen game;
	public List menu;
	public HighScoreCanvas scores;

	protected void startApp() {
		// MIDP calls startApp again after a pause, so the null check keeps the screens, and any
		// round or score thread already built, from being built twice.
		if (display != null) {
			return;
		}
		display = Display.getDisplay(this);
		game = new GameScreen(this);
		menu = new List("CS", List.IMPLICIT, new String[] { "开始游戏", "评价等级", "更多游戏", "退出" }, null);
		menu.setCommandListener(this);
		scores = new HighScoreCanvas(display, menu);
		String gateway = getAppProperty("Score-Gateway");
		if (gateway != null) {
			scores.gateway = gateway;
		}
		String password = getAppProperty("Score-Password");
		if (password != null) {
			scores.password = password;
		}
		display.setCurrent(menu);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		// The selected index decides the action, not the command, so any command from the list
		// acts on the highlighted item.
		switch (menu.getSelectedIndex()) {
		case 0:
			game.start();
			break;
		case 1:
			scores.requestFlags[33][0] = true;
			openScores(33);
			break;
		default:
			// 更多游戏 comes back to the menu, 退出 ends the MIDlet
			scores.exitOnBack = menu.getSelectedIndex() == 3;
			openScores(40);
		}
	}

	/**
	 * screenState and running are set before the thread starts, so the thread sees them on its
	 * first pass.
	 */
	private void openScores(int state) {
		scores.screenState = state;
		scores.running = true;
		new Thread(scores).start();
		display.setCurrent(scores);
	}
}
