/*
 * Holds an order's id, grid column and row, progress and title; the empty constructor uses -1 for
 * id and progress, 0 for column and row, and an empty title.
 */
package app.layout;

public final class Order {
    public int id;
    public int col;
    public int row;
    public int progress;
    public String title;

    public Order() {
        this.id = -1;
        this.col = 0;
        this.row = 0;
        this.progress = -1;
        this.title = "";
    }

    public Order(int id, int col, int row, int progress, String title) {
        this.id = id;
        this.col = col;
        this.row = row;
        this.progress = progress;
        this.title = title;
    }
}
