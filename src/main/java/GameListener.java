/**
 * Told when a MenuBox item is chosen.
 */
public interface GameListener {

    /**
     * @param source The MenuBox.
     * @param type The event type (0: an item was chosen).
     * @param item The chosen item's index.
     */
    void onMenuAction(Object source, int type, int item);
}
