/*
 * Implemented by the game canvas, which GameMidlet stores as its listener.
 */
package unnamed;

/**
 * Receives the choice made in a SelectionGrid: the grid, a sign (always 0) and the chosen index.
 */
public interface GameListener {
	void onMenuAction(Object menu, int extra, int option);
}
