package app.game;

import android.widget.Toast;

/**
 * Posted to the UI thread when a screenshot finds no SD card: tells the player.
 */
final class NoSdCardRunnable implements Runnable {
    private final ItemBoardScreen board;

    NoSdCardRunnable(ItemBoardScreen board) {
        this.board = board;
    }

    @Override
    public void run() {
        Toast.makeText(this.board.app, this.board.statusMessage, Toast.LENGTH_SHORT).show();
    }
}
