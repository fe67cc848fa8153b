/*
 * Lifecycle, tick, paint and popup or menu callback contract that a game screen implements.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	void paint(Graphics g);

	boolean update();

	void enter();

	void exit();

	void handleAction(int actionId, boolean confirmed);

	void handleEvent(int eventType, int itemId, boolean confirmed);
}
