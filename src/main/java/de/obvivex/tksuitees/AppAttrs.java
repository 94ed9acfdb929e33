package de.obvivex.tksuitees;

/**
 * Styleable attribute arrays of the app's custom views.
 */
public final class AppAttrs {

    public static final class Styleable {
        /** rb_color, rb_duration, rb_radius, rb_rippleAmount, rb_scale, rb_strokeWidth, rb_type (indices 0 to 6) */
        public static final int[] RippleBackground = R.styleable.RippleBackground;
    }
}
