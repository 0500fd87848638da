/*
 * A row of two ItemCell views found by the ids left_cell and right_cell. prepare() must run after
 * inflation and before the cells are used; it prepares both cells and marks the second one as
 * right, so only the left cell draws the shared separator. animateAfter plays the fall_down
 * animation after a delay given in milliseconds, which lets rows enter one after another.
 */
package com.seldevik.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lannedor.market.R;

public class ItemRow extends FrameLayout
{
    ItemCell left;
    ItemCell right;

    public ItemRow(Context context)
    {
	super(context);
    }

    public ItemRow(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    public void prepare()
    {
	left = (ItemCell)findViewById(R.id.left_cell);
	right = (ItemCell)findViewById(R.id.right_cell);
	left.prepare();
	right.prepare();
	right.setRight(true);
    }

    public ItemCell getLeftCell()
    {
	return left;
    }

    public ItemCell getRightCell()
    {
	return right;
    }

    public void animateAfter(int delay)
    {
	final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fall_down);
	anim.setStartOffset(delay);
	startAnimation(anim);
    }

}
