package greendroid.graphics.drawable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Stand-in for GreenDroid's greendroid.graphics.drawable.ActionBarDrawable (GreenDroid is not
 * served): the icon of an action bar item, made from a bitmap resource.
 */
public class ActionBarDrawable extends BitmapDrawable {

	public ActionBarDrawable(Context context, int resId) {
		super(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId));
	}
}
