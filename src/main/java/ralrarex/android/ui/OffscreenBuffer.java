package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.Vector;

/**
 * An image to draw into and to draw from: a Bitmap with its own Canvas2.
 */
public final class OffscreenBuffer
{
	/** While false, new buffers are left to their owner to release **/
	private static boolean managed = true;
	/** The managed buffers, released together by releaseAll **/
	private static Vector<OffscreenBuffer> all = new Vector<OffscreenBuffer>();

	private Bitmap bitmap;
	private Canvas2 canvas;

	private OffscreenBuffer(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		if (managed)
		{
			all.add(this);
		}
	}

	public static OffscreenBuffer create(int w, int h)
	{
		return create(w, h, true);
	}

	/** @param alpha keeps a transparency channel; otherwise the buffer starts black **/
	public static OffscreenBuffer create(int w, int h, boolean alpha)
	{
		return create(w, h, alpha, Bitmap.Config.ARGB_8888);
	}

	/** @param config the pixel format, e.g. Bitmap.Config.RGB_565 **/
	public static OffscreenBuffer create(int w, int h, boolean alpha, Bitmap.Config config)
	{
		Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), config);
		if (!alpha)
		{
			b.eraseColor(0xFF000000);
		}
		return new OffscreenBuffer(b);
	}

	/** An image from PNG (or any other format Android reads) data, or null. **/
	public static OffscreenBuffer decode(byte[] data)
	{
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		return b == null ? null : new OffscreenBuffer(b.copy(Bitmap.Config.ARGB_8888, true));
	}

	public static void setManaged(boolean value)
	{
		managed = value;
	}

	public final Canvas2 getCanvas()
	{
		if (this.canvas == null)
		{
			this.canvas = new Canvas2(new Canvas(this.bitmap));
		}
		return this.canvas;
	}

	/** Fills every pixel with the colour a, r, g, b (0-255 each). **/
	public final void clear(int a, int r, int g, int b)
	{
		this.bitmap.eraseColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
	}

	public final int getWidth()
	{
		return this.bitmap.getWidth();
	}

	public final int getHeight()
	{
		return this.bitmap.getHeight();
	}

	public final Bitmap getBitmap()
	{
		return this.bitmap;
	}

	public final Object getImage()
	{
		return this.bitmap;
	}

	/** Releases every managed buffer still held, when the game ends. **/
	public static void releaseAll()
	{
		while (!all.isEmpty())
		{
			all.lastElement().dispose();
		}
	}

	public final void dispose()
	{
		all.remove(this);
		if (this.canvas != null)
		{
			this.canvas.dispose();
			this.canvas = null;
		}
		this.bitmap.recycle();
	}
}
