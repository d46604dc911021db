/*
 * Keeps an ordered Vector of Callback children and passes draw, layout, reset and hit-test calls
 * on to them. It also plays an animated turn of the whole layer when the display orientation
 * changes. Two square offscreen buffers, each as wide as the longer screen side, are indexed by
 * orientation parity. updateRotation renders the children into the old orientation's slot, eases a
 * scaled and rotated copy of it onto the GameCanvas, and halfway through switches to the new
 * orientation's slot, which is filled after prepareFrame. computeBounds, sizes and drawn are
 * working state shared between those steps, and releaseBuffers frees the buffers, which
 * updateRotation rebuilds on next use.
 */
package ralrarex.android.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyEvent;

import java.lang.reflect.Array;
import java.util.Vector;

import ralrarex.android.anim.Easing;
import ralrarex.android.task.TaskRunner;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.OffscreenBuffer;

public abstract class PageFlipLayer
{
    /**
     * Every element is cast to Callback wherever it is used, so each child must implement
     * Callback.
     */
    protected Vector children;
    /**
     * Reusable scratch array for dispatchStart; it grows to the total sprite count and is never
     * shrunk, so entries past the current count can be stale.
     */
    private Sprite[] sprites;
    /**
     * Last orientation seen by updateRotation; -1 until the first call, which only records it.
     */
    private int lastPage;
    /**
     * Shared result array of computeBounds as x, y, width, height; each call overwrites the
     * previous result.
     */
    private int[] bounds;
    /**
     * Indexed by orientation modulo 2, so orientations 0 and 2 share slot 0, and 1 and 3 share
     * slot 1.
     */
    private OffscreenBuffer[] buffers;
    private Canvas2[] canvases;
    /**
     * Per slot, the right and bottom edge of the area rendered into that buffer; a width of zero
     * or less marks the slot as not rendered yet.
     */
    private int[][] sizes;
    /**
     * Per slot, whether rendering has been done during the current animation.
     */
    private boolean[] drawn;
    /**
     * Slot drawn to the screen; it switches to pendingSlot once half the animation time has
     * passed.
     */
    private int currentSlot;
    /**
     * Slot of the orientation being turned to.
     */
    private int pendingSlot;
    /**
     * Set while updateRotation animates and cleared in its finally block.
     */
    private boolean animating;

    protected PageFlipLayer() {
        this.children = new Vector();
        this.sprites = new Sprite[0];
        this.lastPage = -1;
        this.bounds = new int[4];
        final IApplication app = IApplication.getInstance();
        // Each buffer is a square of the longer screen side, so the content fits in both portrait
        // and landscape.
        int maxSide;
        if (app.getScreenWidth() > app.getScreenHeight()) {
            maxSide = app.getScreenWidth();
        }
        else {
            maxSide = app.getScreenHeight();
        }
        this.buffers = new OffscreenBuffer[2];
        this.canvases = new Canvas2[2];
        // Builds a 2-by-2 int array, one width and height pair per buffer.
        this.sizes = (int[][])Array.newInstance(Integer.TYPE, new int[] { this.buffers.length, 2 });
        this.drawn = new boolean[2];
        for (int i = 0; i < this.buffers.length; ++i) {
            this.buffers[i] = OffscreenBuffer.create(maxSide, maxSide, false);
            this.canvases[i] = this.buffers[i].getCanvas();
        }
    }

    /**
     * Returns the union rectangle of all children as x, y, width, height. Example: children at
     * (10,20) sized 100x50 and at (40,0) sized 30x30 give minX 10, minY 0, maxX 110, maxY 70, so
     * the bounds are 10, 0, 100, 70.
     */
    private int[] computeBounds() {
        final int[] bounds = this.bounds;
        // With no children all four values are zero, not the extreme start values used below.
        if (this.children.size() == 0) {
            bounds[3] = 0;
            bounds[2] = 0;
            bounds[1] = 0;
            bounds[0] = 0;
            return bounds;
        }
        // Starting at the int extremes lets the first child set every edge.
        int minY = 2147483647;
        int maxY = -2147483648;
        int minX = 2147483647;
        int maxX = -2147483648;
        for (int j = 0; j < this.children.size(); ++j) {
            final Callback callback = (Callback)this.children.elementAt(j);
            if (callback.getX() < minX) {
                minX = callback.getX();
            }
            if (callback.getY() < minY) {
                minY = callback.getY();
            }
            if (callback.getX() + callback.getWidth() > maxX) {
                maxX = callback.getX() + callback.getWidth();
            }
            if (callback.getY() + callback.getHeight() > maxY) {
                maxY = callback.getY() + callback.getHeight();
            }
        }
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
        return bounds;
    }

    /**
     * Returns the live Vector itself, so changes made through it affect every dispatch method.
     */
    public final Vector getChildren() {
        return this.children;
    }

    /**
     * Calls update on each child, last-added child first.
     */
    public final void layoutChildren() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            ((Callback)this.children.elementAt(i)).update();
        }
    }

    public final void keyPressed(final int keyCode, final KeyEvent keyEvent) {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.elementAt(i);
        }
    }

    /**
     * Calls drawUnder on each child, last child first.
     */
    public final void dispatchFrontDraw(final Canvas2 canvas2) {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            ((Callback)this.children.elementAt(i)).drawUnder(canvas2);
        }
    }

    // Animates the buffered layer turning to the new display orientation.
    public final void updateRotation(final boolean animating) {
        final IApplication app = IApplication.getInstance();
        final PageFlipLayer layer = GameCanvas.getInstance().getFlipLayer();
        if (!app.isAutoRotate()) {
            return;
        }
        // The previous orientation is kept locally because this.lastPage is updated before the
        // checks below, so the first call only records the orientation.
        final int lastPage = this.lastPage;
        if (!app.isOrientationReady()) {
            return;
        }
        this.lastPage = app.getOrientation();
        // No animation on the first call, when the orientation has not changed, when there is no
        // flip layer, or when the caller passes true.
        if (lastPage == -1 || lastPage == app.getOrientation() || layer == null || (animating && true)) {
            return;
        }
        // Every exit from here on passes through the finally that clears this flag.
        this.animating = true;
        try {
            int orientation = app.getOrientation();
            // A null buffer array means no animation; released buffers, whose elements are null,
            // are rebuilt below instead.
            if (this.buffers == null) {
                return;
            }
            final GameCanvas gameCanvas = GameCanvas.getInstance();
            final IApplication currentApp = IApplication.getInstance();
            final TaskRunner runner = currentApp.getTaskRunner();
            // On one specific device model the buffers are freed and no animation is played.
            if (Build.MODEL.equals("MZ604")) {
                this.releaseBuffers();
                return;
            }
            // buffers[0] is null after releaseBuffers, so the buffers are rebuilt at the same
            // square size as in the constructor.
            if (this.buffers[0] == null) {
                int maxSide;
                if (currentApp.getScreenWidth() > currentApp.getScreenHeight()) {
                    maxSide = currentApp.getScreenWidth();
                }
                else {
                    maxSide = currentApp.getScreenHeight();
                }
                this.buffers = new OffscreenBuffer[2];
                this.canvases = new Canvas2[2];
                this.sizes = (int[][])Array.newInstance(Integer.TYPE, this.buffers.length, 2);
                this.drawn = new boolean[2];
                // Creation runs with OffscreenBuffer management switched off, and finally switches
                // it back on; if any creation throws, the partial set is released.
                OffscreenBuffer.setManaged(false);
                try {
                    for (int j = 0; j < this.buffers.length; ++j) {
                        this.buffers[j] = OffscreenBuffer.create(maxSide, maxSide, false);
                        this.canvases[j] = this.buffers[j].getCanvas();
                    }
                }
                catch (Throwable t2) {
                    this.releaseBuffers();
                }
                finally {
                    OffscreenBuffer.setManaged(true);
                }
            }
            // Marks both slots as unrendered so sizes left from an earlier animation are not
            // shown.
            for (int k = 0; k < this.sizes.length; ++k) {
                this.sizes[k][0] = (this.sizes[k][1] = 0);
                this.drawn[k] = false;
            }
            int scaleWidth = GameCanvas.getBaseWidth();
            int scaleHeight = gameCanvas.getBaseHeight();
            // Same parity means a half turn on one axis, for example 0 to 2, so the scale pair is
            // swapped and the screen is cleared to black first.
            if (lastPage % 2 == orientation % 2) {
                scaleWidth = gameCanvas.getBaseHeight();
                scaleHeight = GameCanvas.getBaseWidth();
                final Canvas2 screen = gameCanvas.lockCanvas();
                // If the screen cannot be locked, the animation is abandoned.
                if (screen == null) {
                    return;
                }
                screen.setColor(0, 0, 0);
                screen.fillRect(0.0f, 0.0f, gameCanvas.getWidth(), gameCanvas.getHeight());
                gameCanvas.unlockCanvas();
            }
            // The old orientation's slot is shown first and is rendered right now from the
            // children's current layout.
            this.currentSlot = lastPage % 2;
            this.pendingSlot = orientation % 2;
            this.drawn[this.currentSlot] = true;
            final OffscreenBuffer buffer = this.buffers[this.currentSlot];
            final Canvas2 bufferCanvas = this.canvases[this.currentSlot];
            final int[] slotSize = this.sizes[this.currentSlot];
            final int[] area = this.computeBounds();
            // The stored size is the right and bottom edge of the children's union, so the
            // rendered area always starts at the buffer's origin.
            slotSize[0] = area[2] + area[0];
            slotSize[1] = area[3] + area[1];
            final Canvas2 offscreen = gameCanvas.beginOffscreen(bufferCanvas);
            if (offscreen != null) {
                if (runner != null) {
                    runner.requestRefresh();
                }
                // The whole buffer is cleared to black, then drawing is clipped to the children's
                // area.
                offscreen.setColor(0, 0, 0);
                offscreen.fillRect(0.0f, 0.0f, buffer.getWidth(), buffer.getHeight());
                offscreen.setClip(0, 0, slotSize[0], slotSize[1]);
                this.drawChildren(offscreen);
                gameCanvas.endOffscreen(offscreen);
                offscreen.clearClip();
            }
            // Angle from the old to the new orientation, normalised into a signed turn between
            // -180 and 180. Example: old 3 and new 0 give startAngle 270 and turn -270, plus 360
            // is 90, so the picture turns from 270 to 360; the end angle is always a multiple of
            // 360.
            int startAngle = lastPage * 90 - orientation * 90;
            float turn = 0 - startAngle;
            if (turn < 0.0f) {
                turn += 360.0f;
            }
            if (turn > 180.0f) {
                turn -= 360.0f;
            }
            int degrees = (int)Math.abs(turn);
            // Time scales at 1300 ms per 180 degrees with a cap of 650 ms, so a 90 or 180 degree
            // turn both take 650 ms, 325 ms per half.
            int duration = 1300 * degrees / 180;
            if (duration > 650) {
                duration = 650;
            }
            int half = duration / 2;
            long startTime = System.currentTimeMillis();
            float angle = (float)startAngle;
            // The starting size takes the scale pair with width and height exchanged.
            int fromWidth = scaleHeight;
            int fromHeight = scaleWidth;
            // Each pass renders the pending slot if needed and draws one frame; the loop ends
            // after duration, on exit or finishing, or when the canvas cannot be locked.
            while (!runner.isExitRequested()) {
                // If the orientation changes again mid-turn, the animation restarts from the
                // current angle towards the newest orientation with a fresh time budget.
                if (orientation != currentApp.getOrientation()) {
                    this.lastPage = currentApp.getOrientation();
                    if (orientation % 2 == currentApp.getOrientation() % 2) {
                        final Canvas2 screen = gameCanvas.lockCanvas();
                        if (screen == null) {
                            break;
                        }
                        screen.setColor(0, 0, 0);
                        screen.fillRect(0.0f, 0.0f, gameCanvas.getWidth(), gameCanvas.getHeight());
                        gameCanvas.unlockCanvas();
                    }
                    this.pendingSlot = this.lastPage % 2;
                    // Example: at angle -45 while turning to 1, a change to 2 gives startAngle -45
                    // - 90 = -135 and turn 135, so duration 975 is capped to 650 and the end angle
                    // is still 0.
                    startAngle = (int)angle - (this.lastPage - orientation) * 90;
                    turn = 0 - startAngle;
                    if (turn < 0.0f) {
                        turn += 360.0f;
                    }
                    if (turn > 180.0f) {
                        turn -= 360.0f;
                    }
                    degrees = (int)Math.abs(turn);
                    duration = 1300 * degrees / 180;
                    if (duration > 650) {
                        duration = 650;
                    }
                    half = duration / 2;
                    orientation = this.lastPage;
                    this.prepareFrame();
                    startTime = System.currentTimeMillis();
                    // From here the size eases from the scale values reached so far.
                    fromWidth = scaleWidth;
                    fromHeight = scaleHeight;
                }
                // The new orientation's slot is rendered once per animation, after prepareFrame
                // has let the subclass prepare for it.
                if (!this.drawn[this.pendingSlot]) {
                    this.prepareFrame();
                    this.drawn[this.pendingSlot] = true;
                    // Rendering is skipped if this slot already holds a size.
                    if (this.sizes[this.pendingSlot][0] <= 0) {
                        final OffscreenBuffer pendingBuffer = this.buffers[this.pendingSlot];
                        final Canvas2 pendingCanvas = this.canvases[this.pendingSlot];
                        final int[] pendingSize = this.sizes[this.pendingSlot];
                        final int[] pendingArea = this.computeBounds();
                        final int pendingWidth = pendingArea[2] + pendingArea[0];
                        final int pendingHeight = pendingArea[3] + pendingArea[1];
                        final Canvas2 pendingOffscreen = gameCanvas.beginOffscreen(pendingCanvas);
                        if (pendingOffscreen != null) {
                            if (runner != null) {
                                runner.requestRefresh();
                            }
                            pendingOffscreen.setColor(0, 0, 0);
                            pendingOffscreen.fillRect(0.0f, 0.0f, pendingBuffer.getWidth(), pendingBuffer.getHeight());
                            pendingOffscreen.setClip(0, 0, pendingWidth, pendingHeight);
                            this.drawChildren(pendingOffscreen);
                            gameCanvas.endOffscreen(pendingOffscreen);
                            pendingOffscreen.clearClip();
                        }
                        // The size is stored even when no offscreen canvas was obtained.
                        pendingSize[0] = pendingWidth;
                        pendingSize[1] = pendingHeight;
                    }
                }
                if (currentApp.isFinishing()) {
                    break;
                }
                final Canvas2 frame = gameCanvas.lockCanvas();
                if (frame == null) {
                    break;
                }
                try {
                    // The first half eases size and angle from the start to the midpoint; the
                    // second half eases from the midpoint to the full canvas size and target
                    // angle, and shows the new orientation's slot. Example: fromWidth 480 on an
                    // 800-wide canvas gives a midpoint of 640.
                    final int elapsed = (int)(System.currentTimeMillis() - startTime);
                    if (elapsed >= half) {
                        scaleWidth = Easing.ease((gameCanvas.getWidth() - fromWidth) / 2 + fromWidth, gameCanvas.getWidth(), half, elapsed - half, 90);
                        scaleHeight = Easing.ease((gameCanvas.getHeight() - fromHeight) / 2 + fromHeight, gameCanvas.getHeight(), half, elapsed - half, 90);
                        angle = Easing.ease(startAngle + turn / 2.0f, startAngle + turn, half, elapsed - half, 90.0f);
                        this.currentSlot = this.pendingSlot;
                    }
                    else {
                        scaleWidth = Easing.ease(fromWidth, (gameCanvas.getWidth() - fromWidth) / 2 + fromWidth, half, elapsed, -90);
                        scaleHeight = Easing.ease(fromHeight, (gameCanvas.getHeight() - fromHeight) / 2 + fromHeight, half, elapsed, -90);
                        angle = Easing.ease(startAngle, startAngle + turn / 2.0f, half, elapsed, -90.0f);
                    }
                    // If the chosen slot has no rendered size, the other slot is shown instead.
                    int slot = this.currentSlot;
                    if (this.sizes[slot][0] <= 0) {
                        slot = (slot + 1) % 2;
                    }
                    final int[] shownSize = this.sizes[slot];
                    final OffscreenBuffer shownBuffer = this.buffers[slot];
                    frame.setColor(0, 0, 0);
                    frame.fillRect(0.0f, 0.0f, gameCanvas.getWidth(), gameCanvas.getHeight());
                    final Canvas nativeCanvas = (Canvas)frame.getNativeCanvas();
                    // Moves the rendered area's centre to the origin, scales it to the eased size,
                    // rotates it by the eased angle, then centres it on the canvas.
                    final Matrix matrix = new Matrix();
                    matrix.postTranslate((float)(-shownSize[0] / 2), (float)(-shownSize[1] / 2));
                    matrix.postScale(scaleWidth / (float)shownSize[0], scaleHeight / (float)shownSize[1]);
                    matrix.postRotate(angle);
                    matrix.postTranslate((float)(gameCanvas.getWidth() / 2), (float)(gameCanvas.getHeight() / 2));
                    nativeCanvas.drawBitmap((Bitmap)shownBuffer.getImage(), matrix, new Paint() {
                        {
                            // Filtering smooths the scaled and rotated bitmap.
                            this.setFilterBitmap(true);
                        }
                    });
                    // A newer orientation is picked up at the top of the loop; continue still runs
                    // the finally that unlocks the frame.
                    if (orientation != currentApp.getOrientation()) {
                        if (orientation % 2 == currentApp.getOrientation() % 2) {
                            final Canvas2 blank = gameCanvas.lockCanvas();
                            if (blank == null) {
                                break;
                            }
                            blank.setColor(0, 0, 0);
                            blank.fillRect(0.0f, 0.0f, gameCanvas.getWidth(), gameCanvas.getHeight());
                            gameCanvas.unlockCanvas();
                        }
                        continue;
                    }
                    if (elapsed >= duration) {
                        break;
                    }
                }
                finally {
                    gameCanvas.unlockCanvas();
                }
            }
        }
        catch (Throwable t) {}
        finally {
            // Cleared on every path out of the try, including its early returns.
            this.animating = false;
        }
        this.animating = false;
    }

    /**
     * Called before the new orientation's slot is rendered, so a subclass can prepare its children
     * for that orientation.
     */
    public abstract void prepareFrame();

    public final void postUpdate(final int value) {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.elementAt(i);
        }
    }

    public final void keyReleased(final int keyCode, final KeyEvent keyEvent) {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            this.children.elementAt(i);
        }
    }

    /**
     * Calls drawOverlay on each child, last child first.
     */
    public final void dispatchBackDraw(final Canvas2 canvas2) {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            ((Callback)this.children.elementAt(i)).drawOverlay(canvas2);
        }
    }

    /**
     * Resets each child, last child first.
     */
    public final void reset() {
        for (int i = this.children.size() - 1; i >= 0; --i) {
            ((Callback)this.children.elementAt(i)).reset();
        }
    }

    /**
     * Draws children in insertion order, so later children paint over earlier ones; updateRotation
     * uses this to fill the offscreen buffers.
     */
    public void drawChildren(final Canvas2 canvas2) {
        for (int i = 0; i < this.children.size(); ++i) {
            ((Callback)this.children.elementAt(i)).draw(canvas2);
        }
    }

    /**
     * Runs one hit test: each child is opened, all sprites are gathered and ordered by depth, the
     * highest-depth sprite is offered the hit first, and the children are closed in reverse order.
     */
    public final void dispatchStart() {
        for (int i = 0; i < this.children.size(); ++i) {
            ((Callback)this.children.elementAt(i)).beginHitTest();
        }
        int total = 0;
        for (int j = 0; j < this.children.size(); ++j) {
            total += ((Callback)this.children.elementAt(j)).getSpriteCount();
        }
        // The array only grows; a smaller count reuses the larger array.
        if (this.sprites.length < total) {
            this.sprites = new Sprite[total];
        }
        int index = 0;
        for (int k = 0; k < this.children.size(); ++k) {
            final Callback callback = (Callback)this.children.elementAt(k);
            for (int s = 0; s < callback.getSpriteCount(); ++s) {
                this.sprites[index] = callback.getSprite(s);
                ++index;
            }
        }
        // Bubble sort by depth
        for (int outer = 0; outer < total - 1; ++outer) {
            // Swapping only on strictly greater depth keeps equal-depth sprites in gathering
            // order, and each outer pass moves the smallest remaining depth to index outer.
            for (int inner = total - 1; inner > outer; --inner) {
                if (this.sprites[inner - 1].getDepth() > this.sprites[inner].getDepth()) {
                    final Sprite sprite = this.sprites[inner];
                    this.sprites[inner] = this.sprites[inner - 1];
                    this.sprites[inner - 1] = sprite;
                }
            }
        }
        // Topmost sprite first; stop at the first one that takes the hit
        for (int top = total - 1; top >= 0; --top) {
            final Sprite sprite2 = this.sprites[top];
            // onHit returning true consumes the hit, so sprites below it are not asked.
            if (sprite2.owner.onHit(sprite2)) {
                break;
            }
        }
        for (int last = this.children.size() - 1; last >= 0; --last) {
            ((Callback)this.children.elementAt(last)).endHitTest();
        }
    }

    /**
     * Draws each sprite's hit box: left and top become an offset from the child's position, and
     * right and bottom become width and height, all scaled by baseWidth/100. Example: baseWidth
     * 240 gives 2.4, so left 10 becomes 24 pixels.
     */
    public void drawDebugBounds(final Canvas2 canvas2) {
        for (int i = 0; i < this.children.size(); ++i) {
            final Callback callback = (Callback)this.children.elementAt(i);
            final double scale = callback.getBaseWidth() / 100.0;
            for (int j = callback.getSpriteCount() - 1; j >= 0; --j) {
                final Sprite sprite = callback.getSprite(j);
                canvas2.setColor(0, 255, 255);
                canvas2.setBlendMode(1, 32, 223);
                canvas2.fillRect(callback.getX() + (int)(sprite.left * scale), callback.getY() + (int)(sprite.top * scale), (int)(sprite.right * scale), (int)(sprite.bottom * scale));
                canvas2.clearBlendMode();
                // The red outline is one pixel smaller than the cyan fill so it lies inside the
                // filled area.
                canvas2.setColor(255, 0, 0);
                canvas2.drawRect(callback.getX() + (int)(sprite.left * scale), callback.getY() + (int)(sprite.top * scale), (int)(sprite.right * scale) - 1, (int)(sprite.bottom * scale) - 1);
            }
        }
    }

    /**
     * Same as updateRotation with false, so only the orientation and layer checks can prevent the
     * animation.
     */
    public final void flipNext() {
        this.updateRotation(false);
    }

    /**
     * Disposes each canvas before its buffer and nulls both; the arrays stay, so updateRotation
     * sees buffers[0] null and rebuilds them, and a second call does nothing.
     */
    public final void releaseBuffers() {
        if (this.buffers != null && this.buffers[0] != null) {
            for (int i = this.buffers.length - 1; i >= 0; --i) {
                if (this.canvases[i] != null) {
                    this.canvases[i].dispose();
                }
                this.canvases[i] = null;
                if (this.buffers[i] != null) {
                    this.buffers[i].dispose();
                }
                this.buffers[i] = null;
            }
        }
    }
}
