/*
 * Paces the task runner's frames and keeps a few per-frame counters. onBegin compares the top task
 * with the one seen at the previous frame start. For dialog tasks with id 4, it sets a flash timer
 * or restarts a start time from their hp and state. onEnd waits until the frame interval has
 * passed since the last frame, flipping the page layer while it waits, then updates a
 * once-per-second frame count and a two-step countdown before handing back to the runner. One
 * shared instance is created on first use by getInstance.
 */
package app.battle;

import app.data2.GameSession;
import ralrarex.android.flip.PageFlipLayer;
import ralrarex.android.task.Task;
import ralrarex.android.task.TaskRunner;
import ralrarex.android.ui.GameCanvas;

public final class FrameLimiter extends TaskRunner {
    private boolean paused;
    private int timeLeft;
    private int framesThisSecond;
    private long lastSecondMs;
    private int tick;
    private int targetFps;
    private int fpsDisplay;
    private long lastFrameMs;
    private int phase;
    private int lastKind;
    private int lastState;
    private int lastHp;
    private static FrameLimiter instance;

    protected FrameLimiter() {
        this.lastFrameMs = System.currentTimeMillis();
        // targetFps holds the requested rate plus one, so the default 21 reads back as 20 from
        // getFps and gives a frame interval of 1000 / 21 = 47 ms.
        this.targetFps = 21;
        this.fpsDisplay = 1;
        this.lastKind = -1;
        this.lastHp = -1;
    }

    public static FrameLimiter getInstance() {
        if (instance == null) {
            instance = new FrameLimiter();
        }
        return instance;
    }

    public final void setFps(int target) {
        this.targetFps = target + 1;
    }

    public final int getFps() {
        return this.targetFps - 1;
    }

    @Override
    public final void pause() {
        super.pause();
    }

    @Override
    protected final void onBegin() {
        super.onBegin();
        Task top = peekTask();
        if (top.getId() == 4) {
            Dialog dlg = (Dialog) top;
            // A flash of 5 is set only when the previous frame also had a dialog on top, both
            // frames had hp 0, and the dialog's state has changed since then.
            if (top.getId() == this.lastKind && dlg.hp == 0 && dlg.hp == this.lastHp && dlg.state != this.lastState) {
                dlg.flashTimer = 5;
            }
            // Going from a task with id 2 to a dialog with hp 0 restarts the dialog's start time.
            if (this.lastKind == 2 && dlg.hp == 0) {
                dlg.startMs = System.currentTimeMillis();
            }
            this.lastHp = dlg.hp;
            this.lastState = dlg.state;
        }
        // lastKind is updated for every top task, so a frame with a non-dialog task in between
        // breaks the dialog comparison above.
        this.lastKind = top.getId();
    }

    @Override
    protected final void onEnd() {
        GameSession.getInstance();
        int frameInterval = 1000 / this.targetFps;
        if (!this.paused) {
            try {
                PageFlipLayer layer = GameCanvas.getInstance().getFlipLayer();
                // Wait out the rest of the frame interval while flipping pages
                while (System.currentTimeMillis() - this.lastFrameMs < frameInterval) {
                    // sleep(0) only yields. The loop keeps flipping pages until the interval is
                    // reached, and any exception just ends the wait.
                    Thread.sleep(0L);
                    layer.flipNext();
                }
            } catch (Exception ignored) {
            }
        }
        this.lastFrameMs = System.currentTimeMillis();
        long delta = System.currentTimeMillis() - this.lastFrameMs;
        if (delta < 0L) {
            delta = frameInterval;
        }
        // Once 1000 ms or more have passed since lastSecondMs, the frame count is copied to
        // fpsDisplay with a floor of 1 and counting starts over.
        if (System.currentTimeMillis() - this.lastSecondMs >= 1000L) {
            this.fpsDisplay = this.framesThisSecond;
            if (this.fpsDisplay <= 0) {
                this.fpsDisplay = 1;
            }
            this.framesThisSecond = 0;
            this.lastSecondMs = System.currentTimeMillis();
        } else {
            this.framesThisSecond++;
        }
        // Phase 1 moves to 2 at the next frame end. In phase 2, timeLeft is reduced by delta each
        // frame, and reaching 0 returns to phase 0.
        if (this.phase == 1) {
            this.phase = 2;
        } else if (this.phase == 2) {
            this.timeLeft = (int) ((long) this.timeLeft - delta);
            if (this.timeLeft <= 0) {
                this.phase = 0;
                this.timeLeft = 0;
            }
        }
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;
        super.onEnd();
    }
}
