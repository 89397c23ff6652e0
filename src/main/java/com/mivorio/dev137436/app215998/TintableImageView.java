/*
 * An ImageView that tints its image with the color a ColorStateList gives for the view's current
 * drawable state. The list and blend mode come from XML attributes at inflation or from setTint at
 * runtime. drawableStateChanged reapplies the color whenever states such as pressed or selected
 * change, so a stateful list follows the view.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    // member variables to hold the ColorStateList to be assigned to the View
    private ColorStateList tintList;
    /**
     * SRC_IN replaces the image's colors with the tint while keeping the image's alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * This constructor reads no attributes, so the view stays untinted until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadTintAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        loadTintAttributes(context, attributeSet, defStyleAttr);
    }

    // apply the desired tint to the drawables
    private void applyTint() {
        if (tintList != null) {
            // If no state matches and the list has no default, the fallback 0 (transparent) is
            // used.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    // load the attributes defined in XML
    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // use try/catch to guard against missing resources
        try {
            if (context != null) {
                final TintTypedArray a =
                        TintTypedArray.obtainStyledAttributes(context, attributeSet,
                                R.styleable.TintableImageView, defStyleAttr, 0);
                // The attribute is read first as a resource id so that color state list resources
                // resolve through AppCompatResources; an inline color has no resource id and is
                // read with getColorStateList.
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tintColors, 0);
                if (resourceId != 0) {
                    // support color state lists referenced by resource id
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColors);
                }
                a.recycle();
                // The tint is applied right away, so it is already in effect for the first draw.
                applyTint();
            }
        } catch (Resources.NotFoundException ex) {
            // leave the tint unset
        }
    }

    // setter to change the tint color after the View was created
    public final void setTint(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;

        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            // Calls the superclass directly and then invalidates the view, so the new color is
            // redrawn at once.
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            // A null list removes any filter and restores the untinted image.
            super.clearColorFilter();
        }
    }

    // gets called when the drawable state of the object changes
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // updates the tint color if the ColorStateList contains multiple colors
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
