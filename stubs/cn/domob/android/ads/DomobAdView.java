// Stand-in for the ad service's banner view (stubs/, not the real library). It shows no ads and
// makes no network requests: a transparent view of the banner's size ("320x50", in dp) that
// lets touches through.
package cn.domob.android.ads;

import android.app.Activity;
import android.view.View;

public class DomobAdView extends View
{
	private final int width, height;

	public DomobAdView(Activity activity, String publisherId, String size)
	{
		super(activity);
		float dp = activity.getResources().getDisplayMetrics().density;
		String[] wh = size.split("x");
		this.width = (int) (Integer.parseInt(wh[0].trim()) * dp);
		this.height = (int) (Integer.parseInt(wh[1].trim()) * dp);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		setMeasuredDimension(resolveSize(this.width, widthSpec), resolveSize(this.height, heightSpec));
	}
}
