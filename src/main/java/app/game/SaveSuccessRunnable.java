package app.game;

import android.widget.Toast;

/**
 * Posted to the UI thread when a screenshot was saved: shows where it went.
 */
final class SaveSuccessRunnable implements Runnable {
    private final ItemBoardScreen board;

    SaveSuccessRunnable(ItemBoardScreen board) {
        this.board = board;
    }

    @Override
    public void run() {
        Toast.makeText(this.board.app, this.board.statusMessage, Toast.LENGTH_LONG).show();
    }
}
