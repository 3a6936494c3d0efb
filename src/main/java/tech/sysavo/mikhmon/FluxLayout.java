/*
 * Lays children out left to right and starts a new row when the next child would pass the
 * available width. onMeasure and onLayout apply the same wrapping test, so the measured height
 * matches where onLayout places the children. Children marked GONE take no space.
 */
package tech.sysavo.mikhmon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Rangée de puces qui passe à la ligne suivante quand la largeur est remplie.
 */
public class FluxLayout extends ViewGroup {

    /**
     * Gap of 8 dp, in pixels. The same value is used between children in a row and between rows.
     */
    private final int ecart;

    public FluxLayout(Context c) {
        super(c);
        ecart = Ui.dp(c, 8);
    }

    @Override
    protected void onMeasure(int largeurSpec, int hauteurSpec) {
        // With an UNSPECIFIED width the limit is Integer.MAX_VALUE, so no row ever wraps.
        int max = MeasureSpec.getMode(largeurSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(largeurSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, ligne = 0, large = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            measureChild(v, largeurSpec, hauteurSpec);
            int w = v.getMeasuredWidth();
            // The x > 0 test keeps a child wider than max on a row of its own, instead of first
            // closing an empty row.
            if (x > 0 && x + w > max) { y += ligne + ecart; x = 0; ligne = 0; }
            x += w + ecart;
            // Subtracting ecart leaves out the gap that was added after the last child of the row.
            large = Math.max(large, x - ecart);
            ligne = Math.max(ligne, v.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(large + getPaddingLeft() + getPaddingRight(), largeurSpec),
                resolveSize(y + ligne + getPaddingTop() + getPaddingBottom(), hauteurSpec));
    }

    @Override
    protected void onLayout(boolean change, int g, int h, int d, int b) {
        int max = d - g - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), ligne = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            int w = v.getMeasuredWidth();
            // This is the same test as in onMeasure, shifted by the left padding. With width 250,
            // three 100-wide children and gap e: the second child starts at 100+e, and the third
            // would end at 300+2e, so it moves to the next row at top 40+e.
            if (x > getPaddingLeft() && x + w > max) { y += ligne + ecart; x = getPaddingLeft(); ligne = 0; }
            v.layout(x, y, x + w, y + v.getMeasuredHeight());
            x += w + ecart;
            ligne = Math.max(ligne, v.getMeasuredHeight());
        }
    }
}
