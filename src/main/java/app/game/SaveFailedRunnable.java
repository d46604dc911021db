package app.game;

import android.widget.Toast;

/**
 * Posted to the UI thread when a screenshot could not be saved: shows the error.
 */
final class SaveFailedRunnable implements Runnable {
    private final ItemBoardScreen board;

    SaveFailedRunnable(ItemBoardScreen board) {
        this.board = board;
    }

    @Override
    public void run() {
        Toast.makeText(this.board.app, this.board.statusMessage, Toast.LENGTH_LONG).show();
    }
}
