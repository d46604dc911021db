package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing on an android.graphics.Canvas with a current colour, an origin that every coordinate
 * is moved by, one clip rectangle and a blend mode.
 */
public class Canvas2
{
	private Canvas canvas;
	private Paint paint = new Paint();
	private int originX, originY;
	private int clipSave = -1;
	private int color = 0xFF000000;

	public Canvas2(Canvas canvas)
	{
		this.canvas = canvas;
		reset();
	}

	/** @return an opaque ARGB colour **/
	public static int rgb(int r, int g, int b)
	{
		return 0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	public final Object getNativeCanvas()
	{
		return this.canvas;
	}

	/** Origin 0,0, no clip, black, normal blending. **/
	public void reset()
	{
		this.originX = this.originY = 0;
		clearClip();
		clearBlendMode();
		setColor(0xFF000000);
	}

	public final void setOrigin(int x, int y)
	{
		this.originX = x;
		this.originY = y;
	}

	public final void setColor(int argb)
	{
		this.color = argb;
		applyColor();
	}

	public final void setColor(int r, int g, int b)
	{
		setColor(rgb(r, g, b));
	}

	private void applyColor()
	{
		int alpha = this.paint.getAlpha();
		this.paint.setColor(this.color);
		this.paint.setAlpha(alpha * (this.color >>> 24) / 255);
	}

	/**
	 * op 1 mixes src/255 of what is drawn with dst/255 of what is there (alpha blending);
	 * op 0 draws at src/255 of its brightness. (0, 255, 0) is normal drawing.
	 */
	public final void setBlendMode(int op, int src, int dst)
	{
		if (op == 1)
		{
			this.paint.setColorFilter(null);
			this.paint.setAlpha(src);
		}
		else
		{
			this.paint.setAlpha(255);
			this.paint.setColorFilter(src >= 255 ? null : new LightingColorFilter(rgb(src, src, src) & 0xFFFFFF, 0));
		}
		applyColor();
	}

	public final void clearBlendMode()
	{
		setBlendMode(0, 255, 0);
	}

	public final void setClip(int x, int y, int w, int h)
	{
		clearClip();
		this.clipSave = this.canvas.save();
		this.canvas.clipRect(x + this.originX, y + this.originY, x + this.originX + w, y + this.originY + h);
	}

	public final void clearClip()
	{
		if (this.clipSave != -1)
		{
			this.canvas.restoreToCount(this.clipSave);
			this.clipSave = -1;
		}
	}

	public final void fillRect(float x, float y, float w, float h)
	{
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawRect(x + this.originX, y + this.originY, x + this.originX + w, y + this.originY + h, this.paint);
	}

	/** The outline covers w + 1 by h + 1 pixels, as on the handset. **/
	public final void drawRect(int x, int y, int w, int h)
	{
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(0);
		this.canvas.drawRect(x + this.originX + 0.5f, y + this.originY + 0.5f, x + this.originX + w + 0.5f, y + this.originY + h + 0.5f, this.paint);
		this.paint.setStyle(Paint.Style.FILL);
	}

	public final void drawLine(float x1, float y1, float x2, float y2)
	{
		this.canvas.drawLine(x1 + this.originX, y1 + this.originY, x2 + this.originX, y2 + this.originY, this.paint);
	}

	/** Text whose baseline starts at x, y. **/
	public final void drawString(String s, float x, float y)
	{
		this.canvas.drawText(s, x + this.originX, y + this.originY, this.paint);
	}

	public final void drawImage(OffscreenBuffer img, float x, float y)
	{
		this.canvas.drawBitmap(img.getBitmap(), x + this.originX, y + this.originY, this.paint);
	}

	/** The source rect sx, sy, sw, sh scaled into dx, dy, dw, dh. **/
	public final void drawImage(OffscreenBuffer img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh)
	{
		this.paint.setFilterBitmap(true);
		this.canvas.drawBitmap(img.getBitmap(), new Rect(sx, sy, sx + sw, sy + sh), new RectF(dx + this.originX, dy + this.originY, dx + this.originX + dw, dy + this.originY + dh), this.paint);
		this.paint.setFilterBitmap(false);
	}

	public void dispose()
	{
		this.canvas = null;
	}

	final void setBitmap(Bitmap bitmap)
	{
		this.canvas.setBitmap(bitmap);
		this.clipSave = -1;
		reset();
	}
}
