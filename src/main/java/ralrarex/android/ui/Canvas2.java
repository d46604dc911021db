package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Vector;

/**
 * Drawing on an android.graphics.Canvas with a current colour, an origin that every coordinate
 * is moved by, a scale, one clip rectangle and a blend mode.
 * A point x, y lands on the device at (originX + x * scale / density, originY + y * scale / density):
 * the origin is in device pixels, the scale in base-width units (density is what a scale of 1:1
 * reads: 100 for a canvas of screen pixels, the base width for one set to a Viewport).
 * The logical size (240 x 240 unless setSize) is what getHeight/setHeight measure the scale by.
 */
public class Canvas2
{
	/** Text size of a fresh canvas, and of setFont(0) **/
	static final int DEFAULT_FONT = 12;

	private Canvas canvas;
	private Paint paint = new Paint();
	private int originX, originY;
	private int density = 100;
	private float factor = 1;
	private int sizeW = 240, sizeH = 240;
	private int color = 0xFF000000;
	private int textSize = DEFAULT_FONT;
	/** Blend alpha and brightness, colour filter mode **/
	private int blendAlpha = 255, brightness = 255, filter;
	/** What images are multiplied by, 0xFFFFFF for none **/
	private int tint = 0xFFFFFF;
	private Matrix matrix;

	/** The clip of setClip (device), the clips of clipRect over it, the save count that undoes them **/
	private RectF clip;
	private Vector<Object[]> saved = new Vector<Object[]>();
	private boolean clipping = true;
	private int clipSave = -1;

	public Canvas2(Canvas canvas)
	{
		this.canvas = canvas;
		this.paint.setAntiAlias(false);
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

	/** Origin 0,0, scale 1:1, size 240 x 240, no clip, no matrix, black, normal blending. **/
	public void reset()
	{
		this.originX = this.originY = 0;
		this.factor = 1;
		this.sizeW = this.sizeH = 240;
		this.matrix = null;
		this.textSize = DEFAULT_FONT;
		this.clipping = true;
		clearClip();
		this.filter = 0;
		this.tint = 0xFFFFFF;
		clearBlendMode();
		setColor(0xFF000000);
	}

	public final void setOrigin(int x, int y)
	{
		this.originX = x;
		this.originY = y;
	}

	public final int getX()
	{
		return this.originX;
	}

	public final int getY()
	{
		return this.originY;
	}

	/** The scale in base-width units: the density reads 1:1. **/
	public final int getScale()
	{
		return Math.round(this.factor * this.density);
	}

	public final void setScale(int scale)
	{
		this.factor = (float) scale / this.density;
	}

	/** Drawing on this canvas is in units of the viewport: it reads the viewport's scale at 1:1. **/
	public final void setViewport(Viewport viewport)
	{
		this.density = viewport.getScale();
	}

	/** The logical size; the state before is kept for restore(). **/
	public final void setSize(int w, int h)
	{
		save();
		this.sizeW = w;
		this.sizeH = h;
	}

	/** The height in pixels that the logical height covers at the current scale **/
	public final int getHeight()
	{
		return Math.round(this.sizeH * this.factor);
	}

	/** Scales evenly so that the logical height covers h pixels. **/
	public final void setHeight(int h)
	{
		this.factor = (float) h / this.sizeH;
	}

	/** The area this canvas draws on: x, y, width, height in device pixels **/
	public final int[] getBounds()
	{
		return new int[] { 0, 0, this.canvas.getWidth(), this.canvas.getHeight() };
	}

	/** A copy of the matrix drawing goes through, identity when none is set **/
	public final Matrix getMatrix()
	{
		return this.matrix == null ? new Matrix() : new Matrix(this.matrix);
	}

	public final void setMatrix(Matrix m)
	{
		this.matrix = (m == null || m.isIdentity()) ? null : new Matrix(m);
		this.canvas.setMatrix(this.matrix);
	}

	public final void setColor(int argb)
	{
		this.color = argb;
		applyPaint();
	}

	public final void setColor(int r, int g, int b)
	{
		setColor(rgb(r, g, b));
	}

	/** Fills the whole canvas with the colour. **/
	public final void setBackground(int r, int g, int b)
	{
		this.canvas.drawColor(rgb(r, g, b));
	}

	/**
	 * op 1 mixes src/255 of what is drawn with dst/255 of what is there (alpha blending);
	 * op 0 draws at src/255 of its brightness. (0, 255, 0) is normal drawing.
	 */
	public final void setBlendMode(int op, int src, int dst)
	{
		if (op == 1)
		{
			this.blendAlpha = src;
			this.brightness = 255;
		}
		else
		{
			this.blendAlpha = 255;
			this.brightness = src;
		}
		applyPaint();
	}

	public final void clearBlendMode()
	{
		setBlendMode(0, 255, 0);
	}

	/** Multiplies what is drawn by the colour r, g, b; (255, 255, 255) draws it as it is. **/
	public final void setTint(int r, int g, int b)
	{
		this.tint = rgb(r, g, b) & 0xFFFFFF;
		applyPaint();
	}

	/** 1 draws in grey, 0 in colour. **/
	public final void setFilter(int mode)
	{
		this.filter = mode;
		applyPaint();
	}

	private void applyPaint()
	{
		this.paint.setColor(this.color);
		this.paint.setAlpha(this.blendAlpha * (this.color >>> 24) / 255);
		if (this.filter == 0 && this.brightness >= 255 && this.tint == 0xFFFFFF)
		{
			this.paint.setColorFilter(null);
			return;
		}
		ColorMatrix m = new ColorMatrix();
		if (this.filter == 1)
		{
			m.setSaturation(0);
		}
		if (this.brightness < 255)
		{
			float k = this.brightness / 255f;
			ColorMatrix dim = new ColorMatrix();
			dim.setScale(k, k, k, 1);
			m.postConcat(dim);
		}
		if (this.tint != 0xFFFFFF)
		{
			ColorMatrix tinted = new ColorMatrix();
			tinted.setScale((this.tint >> 16) / 255f, ((this.tint >> 8) & 255) / 255f, (this.tint & 255) / 255f, 1);
			m.postConcat(tinted);
		}
		this.paint.setColorFilter(new ColorMatrixColorFilter(m));
	}

	private float dx(float x)
	{
		return this.originX + x * this.factor;
	}

	private float dy(float y)
	{
		return this.originY + y * this.factor;
	}

	private RectF device(float x, float y, float w, float h)
	{
		return new RectF(dx(x), dy(y), dx(x + w), dy(y + h));
	}

	/** Clips to the rectangle alone. **/
	public final void setClip(float x, float y, float w, float h)
	{
		this.saved.clear();
		this.clip = device(x, y, w, h);
		applyClip();
	}

	public final void clearClip()
	{
		this.saved.clear();
		this.clip = null;
		applyClip();
	}

	/** Narrows the clip to the rectangle; restore() undoes it. **/
	public final void clipRect(float x, float y, float w, float h)
	{
		save();
		RectF r = device(x, y, w, h);
		if (this.clip != null && !r.intersect(this.clip))
		{
			r.setEmpty();
		}
		this.clip = r;
		applyClip();
	}

	private void save()
	{
		this.saved.add(new Object[] { this.clip, Integer.valueOf(this.sizeW), Integer.valueOf(this.sizeH) });
	}

	/** Undoes the last clipRect or setSize. **/
	public final void restore()
	{
		if (this.saved.isEmpty())
		{
			return;
		}
		Object[] s = this.saved.remove(this.saved.size() - 1);
		this.sizeW = ((Integer) s[1]).intValue();
		this.sizeH = ((Integer) s[2]).intValue();
		if (this.clip != s[0])
		{
			this.clip = (RectF) s[0];
			applyClip();
		}
	}

	/** While false, drawing ignores the clip, which stays set. **/
	public final void setClipping(boolean on)
	{
		this.clipping = on;
		applyClip();
	}

	public final boolean isClipping()
	{
		return this.clipping;
	}

	/** The clip is in device pixels, whatever matrix is set. **/
	private void applyClip()
	{
		if (this.clipSave != -1)
		{
			this.canvas.restoreToCount(this.clipSave);
			this.clipSave = -1;
		}
		if (this.clipping && this.clip != null)
		{
			this.clipSave = this.canvas.save();
			this.canvas.setMatrix(null);
			this.canvas.clipRect(this.clip);
		}
		this.canvas.setMatrix(this.matrix);
	}

	public final void fillRect(float x, float y, float w, float h)
	{
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawRect(device(x, y, w, h), this.paint);
	}

	/** The outline covers w + 1 by h + 1 pixels, as on the handset. **/
	public final void drawRect(int x, int y, int w, int h)
	{
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(0);
		float half = this.factor / 2;
		this.canvas.drawRect(dx(x) + half, dy(y) + half, dx(x + w) + half, dy(y + h) + half, this.paint);
		this.paint.setStyle(Paint.Style.FILL);
	}

	public final void fillOval(float x, float y, float w, float h)
	{
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawOval(device(x, y, w, h), this.paint);
	}

	public final void drawLine(float x1, float y1, float x2, float y2)
	{
		this.paint.setStrokeWidth(this.factor > 1 ? this.factor : 0);
		this.canvas.drawLine(dx(x1), dy(y1), dx(x2), dy(y2), this.paint);
	}

	/** Measures text in the current font. **/
	public final Font getFont()
	{
		return new Font(this);
	}

	/** The text settings: the font size. **/
	public final Painter getPaint()
	{
		return new Painter(this);
	}

	final int getTextSize()
	{
		return this.textSize;
	}

	final void setTextSize(int size)
	{
		this.textSize = size <= 0 ? DEFAULT_FONT : size;
	}

	/** Width of s in logical units at the current font size **/
	final float measure(String s)
	{
		this.paint.setTextSize(this.textSize);
		return this.paint.measureText(s);
	}

	/** Text whose top-left is x, y. **/
	public final void drawString(String s, float x, float y)
	{
		drawString(s, x, y, 0);
	}

	/** align: 2 centres the text on x, 4 ends it at x, other values start it at x. **/
	public final void drawString(String s, float x, float y, int align)
	{
		if (s.indexOf("<co=") >= 0)
		{
			drawMarked(s, x, y, align);
			return;
		}
		if (align == 2)
		{
			x -= measure(s) / 2;
		}
		else if (align == 4)
		{
			x -= measure(s);
		}
		this.paint.setTextSize(this.textSize * this.factor);
		this.canvas.drawText(s, dx(x), dy(y) - this.paint.ascent(), this.paint);
	}

	/** Text whose runs marked <co=rrggbb>…</co> (the game's messages) are drawn in that colour. **/
	private void drawMarked(String s, float x, float y, int align)
	{
		float w = measure(s.replaceAll("<co=[0-9a-fA-F]{6}>|</co>", ""));
		x -= align == 2 ? w / 2 : align == 4 ? w : 0;
		int base = this.color;
		for (String run : s.split("(?=<co=[0-9a-fA-F]{6}>)|</co>"))
		{
			setColor(run.startsWith("<co=") ? 0xFF000000 | Integer.parseInt(run.substring(4, 10), 16) : base);
			run = run.startsWith("<co=") ? run.substring(11) : run;
			drawString(run, x, y, 0);
			x += measure(run);
		}
		setColor(base);
	}

	/** Text in the size of the spec, moved by its offsets. **/
	public final void drawFontText(FontSpec spec, String s, float x, float y)
	{
		drawFontTextAligned(spec, s, x, y, 0);
	}

	public final void drawFontTextAligned(FontSpec spec, String s, float x, float y, int align)
	{
		int size = this.textSize;
		if (spec.size > 0)
		{
			this.textSize = spec.size;
		}
		try
		{
			drawString(s, x + spec.dx, y + spec.dy, align);
		}
		finally
		{
			this.textSize = size;
		}
	}

	private Paint bitmapPaint()
	{
		this.paint.setFilterBitmap(GameCanvas.getInstance() == null || GameCanvas.getInstance().isFiltering());
		return this.paint;
	}

	public final void drawImage(OffscreenBuffer img, float x, float y)
	{
		drawImage(img, x, y, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight());
	}

	/** The source rect sx, sy, w, h drawn unscaled at dx, dy. **/
	public final void drawRegion(OffscreenBuffer img, float dx, float dy, int sx, int sy, int w, int h)
	{
		drawImage(img, dx, dy, w, h, sx, sy, w, h);
	}

	/** The source rect sx, sy, sw, sh scaled into dx, dy, dw, dh. **/
	public final void drawImage(OffscreenBuffer img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh)
	{
		this.canvas.drawBitmap(img.getBitmap(), new Rect(sx, sy, sx + sw, sy + sh), device(dx, dy, dw, dh), bitmapPaint());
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
