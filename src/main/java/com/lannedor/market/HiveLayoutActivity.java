/*
 * Shows a full-screen black CurvesPanel and keeps it redrawing: onCreate starts an Animation that
 * repeats forever in 2000 ms cycles, and each applyTransformation call only invalidates the panel,
 * so the panel is redrawn on every animation frame. The private helpers inflate hive cells and pin
 * them at absolute pixel positions in staggered rows. Each of those cells gets a transparent
 * background and a line color picked at random from the four-entry colors table.
 */
package com.lannedor.market;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.seldevik.hive.HiveCell;
import com.seldevik.item.CurvesPanel;
import com.seldevik.util.ColorUtils;

import java.util.Random;

public class HiveLayoutActivity extends Activity {

    /**
     * Four entries, so random.nextInt(4) in the row helpers always gives a valid index from 0 to
     * 3; adding a color here means changing that bound as well.
     */
    int[] colors = new int[]{ColorUtils.getColor(R.color.app_color), ColorUtils.getColor(R.color.game_color), ColorUtils.getColor(R.color.book_color), ColorUtils.getColor(R.color.music_color)};

    Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CurvesPanel curvesPanel = new CurvesPanel(HiveLayoutActivity.this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        curvesPanel.setLayoutParams(lp);
        curvesPanel.setBackgroundColor(Color.BLACK);
        setContentView(curvesPanel);

        Animation ani = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                curvesPanel.invalidate();
            }
        };
        ani.setDuration(2000);
        ani.setRepeatCount(Animation.INFINITE);
        curvesPanel.startAnimation(ani);

        System.out.println();
    }

    /**
     * A cell with its children, built as HiveLayout.addCell builds them.
     */
    private HiveCell newCell() {
        HiveCell cell = (HiveCell) getLayoutInflater().inflate(R.layout.hive_cell, null);
        cell.prepare();
        return cell;
    }

    private void row2(ViewGroup layout, int wb, int hb, int row) {
        // cell 1
        HiveCell cell = newCell();
        // Two-cell row, shifted right by half a cell so it nests between three-cell rows; y moves
        // down three quarters of a cell height per row. For wb=100, hb=120, row=1 the cells land
        // at x=50 and x=150, y=120/4*3*1=90. Integer division truncates hb/4 first, so hb=130
        // gives 96 here but 97 in row3.
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(wb, hb, wb / 2, hb / 4 * 3 * row);
        cell.setLayoutParams(lp);
        cell.setBackgroundColor(Color.TRANSPARENT);
        cell.setLineColor(colors[random.nextInt(4)]);
        layout.addView(cell);
        // cell 2
        HiveCell cell1 = newCell();
        lp = new AbsoluteLayout.LayoutParams(wb, hb, wb / 2 * 3, hb / 4 * 3 * row);
        cell1.setLayoutParams(lp);
        cell1.setBackgroundColor(Color.TRANSPARENT);
        cell1.setLineColor(colors[random.nextInt(4)]);
        layout.addView(cell1);
    }

    private void row3(ViewGroup layout, int wb, int hb, int row) {
        // cell 1
        HiveCell cell = newCell();
        // Three-cell row starting at x=0, with cells at 0, wb and 2*wb; for row=2 and hb=120 the
        // row sits at h=(int)(2*120*0.75)=180.
        int h = (int) (row * hb * 0.75);
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(wb, hb, 0, h);
        cell.setLayoutParams(lp);
        cell.setBackgroundColor(Color.TRANSPARENT);
        cell.setLineColor(colors[random.nextInt(4)]);
        layout.addView(cell);

        // cell 2
        HiveCell cell1 = newCell();
        lp = new AbsoluteLayout.LayoutParams(wb, hb, wb * 1, h);
        cell1.setLayoutParams(lp);
        cell1.setBackgroundColor(Color.TRANSPARENT);
        cell1.setLineColor(colors[random.nextInt(4)]);
        layout.addView(cell1);

        // cell 3
        HiveCell cell2 = newCell();
        lp = new AbsoluteLayout.LayoutParams(wb, hb, wb * 2, h);
        cell2.setLayoutParams(lp);
        cell2.setBackgroundColor(Color.TRANSPARENT);
        cell2.setLineColor(colors[random.nextInt(4)]);
        layout.addView(cell2);
    }
}
