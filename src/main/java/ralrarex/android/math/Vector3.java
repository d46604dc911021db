/*
 * Mutable three-component float vector whose operations change it in place.
 */
package ralrarex.android.math;

public final class Vector3
{
	public float z;
	public float x;
	public float y;

	public Vector3()
	{
		this.z = 0.0F;
		this.y = 0.0F;
		this.x = 0.0F;
	}

	public Vector3(float px, float py, float pz)
	{
		set(px, py, pz);
	}

	public final void normalize()
	{
		// The zero vector has no direction, so normalising it throws instead of dividing by zero.
		if ((this.x == 0.0F) && (this.y == 0.0F) && (this.z == 0.0F))
		{
			throw new ArithmeticException();
		}

		// Each component is divided by the length: (3, 4, 0) has length 5 and becomes (0.6, 0.8,
		// 0).
		float length = MathUtil.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
		if (length != 0.0F)
		{
			this.x /= length;
			this.y /= length;
			this.z /= length;
		}
	}

	public final void add(float px, float py, float pz)
	{
		this.x += px;
		this.y += py;
		this.z += pz;
	}

	public final void set(float ax, float ay, float az)
	{
		this.x = ax;
		this.y = ay;
		this.z = az;
	}
}
