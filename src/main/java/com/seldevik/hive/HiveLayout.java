/*
 * Places HiveCell views in a honeycomb inside an AbsoluteLayout. Rows alternate between FIRST_ROW
 * and SECOND_ROW cells, with the shorter row shifted by half a cell. Each cell is a square one
 * display-width/FIRST_ROW wide. addCell inflates and fills a cell, then derives its absolute
 * position from its index in cells, so cells appear in the order added. The row counts and cell
 * size are static, shared by every instance.
 */
package com.seldevik.hive;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.lannedor.market.R;

import java.util.ArrayList;

public class HiveLayout extends AbsoluteLayout {

    /**
     * One serie is a full row followed by a shorter row, 3 + 2 = 5 cells by default.
     */
    private static int FIRST_ROW = 3;
    private static int SECOND_ROW = 2;
    private static int SERIE = FIRST_ROW + SECOND_ROW;

    /**
     * Cell width and height in pixels; they are equal, so cells are square.
     */
    static int wb;
    static int hb;
    int numberOfRow;
    ArrayList<HiveCell> cells = new ArrayList<HiveCell>();
    LayoutInflater inflater;

    public HiveLayout(Context context) {
        super(context);
        createInflater(context);
    }

    public HiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        createInflater(context);
        readAttrs(attrs);
    }

    public HiveLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createInflater(context);
        readAttrs(attrs);
    }

    private void createInflater(Context context) {
        this.inflater = LayoutInflater.from(context);
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        wb = display.getWidth() / FIRST_ROW;
        hb = wb;
    }

    /**
     * Affects only cells added afterwards, since existing cells keep their params. rowDensity must
     * be positive because it divides the display width, and the second row gets one cell fewer.
     */
    public void setLayoutRule(int rowDensity) {
        FIRST_ROW = rowDensity;
        SECOND_ROW = FIRST_ROW - 1;
        SERIE = FIRST_ROW + SECOND_ROW;
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        wb = display.getWidth() / FIRST_ROW;
        hb = wb;
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typed = getContext().obtainStyledAttributes(
                    attrs, R.styleable.Hive, 0, 0);
            // Stays 0 when the attribute is absent or attrs is null.
            this.numberOfRow = typed.getInt(R.styleable.Hive_numberOfRow, 0);
            typed.recycle();
        }
    }

    public HiveCell addCell(String name, float rating,
                            Bitmap bitmap, int color) {
        // The inflated root must be a HiveCell. prepare runs before the setters because setName
        // and setRating use the views it looks up.
        HiveCell cell = (HiveCell) inflater.inflate(R.layout.hive_cell, null);
        cell.prepare();
        cell.setBitmap(bitmap);
        cell.setLineColor(color);
        cell.setName(name);
        cell.setRating(rating);
        cells.add(cell);
        layoutCell(cell, cells.size() - 1);
        return cell;
    }

    /**
     * The cells and the mascot are removed, so numbering for the next addCell restarts at index 0.
     */
    public void removeAllCells() {
        cells.clear();
        removeAllViews();
    }

    private void layoutCell(HiveCell cell, int index) {
        // With 5 cells per serie, index 7 is serie 1, row 0, column 2, and index 8 is serie 1, row
        // 1, column 0.
        int serie = serieOf(index);
        int row = rowOf(index, serie);
        int col = columnOf(index, serie);
        // Prints index:serie:row:col to standard output for every cell placed.
        System.out.println(new StringBuilder(String.valueOf(index)).append(":")
                .append(serie).append(":").append(row).append(":").append(col));
        if (row % 2 == 0) {
            firstRow(cell, row, col, serie);
        } else {
            secondRow(cell, row, col, serie);
        }
    }

    private int serieOf(int index) {
        return index / SERIE;
    }

    private int columnOf(int index, int serie) {
        int col = index - (SERIE * serie);
        if (col >= FIRST_ROW)
            col -= FIRST_ROW;
        return col;
    }

    private int rowOf(int index, int serie) {
        int ind = index - (SERIE * serie);
        return ind < FIRST_ROW ? 0 : 1;
    }

    private void secondRow(HiveCell cell, int row, int col, int serie) {
        // Each serie is 1.58 cell heights tall, the second row starts 0.78 cell heights lower, and
        // there is a 50 px top margin, with x shifted half a cell right; with wb = hb = 240, index
        // 8 lands at x 120, y 616.
        int h = (int) (serie * (hb * 1.58));
        h += hb * 0.78;
        h += 50;
        cell.setLayoutParams(new LayoutParams(wb, hb,
                (wb * col) + (wb / 2), h));
        cell.setBackgroundColor(Color.TRANSPARENT);
        addView(cell);
    }

    private void firstRow(HiveCell cell, int row, int col, int serie) {
        // Full rows start at the serie offset plus the 50 px margin, one cell width per column
        // from the left edge.
        int h = (int) (serie * (hb * 1.58));
        h += 50;
        cell.setLayoutParams(new LayoutParams(wb, hb,
                (wb * col), h));
        cell.setBackgroundColor(Color.TRANSPARENT);
        addView(cell);
    }

    public void addMascot() {
        // Needs at least one cell. The half-size logo sits at the left edge with its bottom
        // aligned to the last cell's bottom, e.g. y 736 when that cell is at 616 with hb 240.
        LayoutParams p = (LayoutParams) cells.get(cells.size() - 1).getLayoutParams();
        int height = p.y + hb;
        ImageView mascot = new ImageView(getContext());
        mascot.setLayoutParams(new LayoutParams(
                wb / 2, hb / 2, 0, height - (hb / 2)));
        mascot.setImageResource(R.drawable.home_logo);
        mascot.setAlpha(200);
        addView(mascot);
    }
}
