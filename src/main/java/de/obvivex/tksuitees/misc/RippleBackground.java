/*
 * Draws expanding, fading circles behind its children. init reads the styled attributes, adds
 * rippleAmount centered RippleView children and builds one AnimatorSet that, for each child,
 * scales it from 1 to rippleScale while fading it out, repeating without end. Start delays are
 * spaced by rippleDuration / rippleAmount so the circles follow one another. startRippleAnimation
 * shows the children and starts the set once, and stopRippleAnimation ends it. Each RippleView
 * draws its circle with the outer view's shared paint and strokeWidth.
 */
package de.obvivex.tksuitees.misc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {

    /**
     * Filled only by init, so it stays empty when the single-argument constructor is used.
     */
    private final ArrayList<RippleView> rippleViews = new ArrayList<>();
    private final Logger logger;
    /**
     * Read by RippleView.onDraw to inset the circle; forced to 0 for the fill type.
     */
    private float strokeWidth;
    private AnimatorSet animatorSet;
    private Paint paint;
    /**
     * Guards start and stop so the set is started or ended only once per cycle.
     */
    private boolean animating;


    /**
     * A class that draws a ripple animation in the background of a View.
     *
     * @param context this is the context of the View in which the Ripple animation is (for example,
     * your MainActivity)
     */
    public RippleBackground(Context context) {
        // init is not called here, so no ripple views and no animator set are created, and
        // startRippleAnimation does nothing.
        super(context);
        logger = new Logger(context, "RippleBackground");
        logger.logDebug("RippleBackground(" + context + ")");
    }


    /**
     * A class that draws a ripple animation in the background of a View.
     *
     * @param context this is the context of the View in which the Ripple animation is (for example,
     * your MainActivity)
     */
    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        logger = new Logger(context, "RippleBackground");
        logger.logDebug("RippleBackground(" + context + ", " + attrs + ")");
        init(context, attrs);
    }


    /**
     * A class that draws a ripple animation in the background of a View.
     *
     * @param context this is the context of the View in which the Ripple animation is (for example,
     * your MainActivity)
     */
    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        logger = new Logger(context, "RippleBackground");
        logger.logDebug("RippleBackground(" + context + ", " + attrs + ", " + defStyleAttr + ")");
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        logger.logVerbose("init(" + context + ", " + attrs + ")");
        // In the layout editor nothing is read or built; outside it a null AttributeSet throws.
        if (isInEditMode()) return;

        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        // Each attribute is read with a default when it is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);

        int rippleColor = a.getColor(R.styleable.RippleBackground_rb_color, ContextCompat.getColor(
                context, R.color.rippelColor));

        strokeWidth = a.getDimension(R.styleable.RippleBackground_rb_strokeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));

        float rippleRadius = a.getDimension(R.styleable.RippleBackground_rb_radius, getResources().getDimension(R.dimen.rippleRadius));

        // Example with all defaults: 3000 ms and 6 ripples give a 500 ms gap between ripples, each
        // growing to 6 times its size.
        int rippleDuration = a.getInt(R.styleable.RippleBackground_rb_duration, 3000);

        int rippleAmount = a.getInt(R.styleable.RippleBackground_rb_rippleAmount, 6);

        float rippleScale = a.getFloat(R.styleable.RippleBackground_rb_scale, 6.0f);

        int rippleType = a.getInt(R.styleable.RippleBackground_rb_type, 0);

        a.recycle();

        // Integer division; a rippleAmount of 0 makes it throw ArithmeticException.
        final int rippleDelay = rippleDuration / rippleAmount;

        paint = new Paint();
        paint.setAntiAlias(true);

        // Type 0 fills the circle and zeros strokeWidth, so the child size and the draw inset
        // ignore the stroke; any other type draws an outline.
        if (rippleType == 0) {
            strokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(rippleColor);

        // Each child is a centered square of side 2 × (radius + stroke); for example, radius 64
        // and stroke 2 give 132 px.
        LayoutParams rippleParams = new LayoutParams((int) (2 * (rippleRadius + strokeWidth)), (int) (2 * (rippleRadius + strokeWidth)));
        rippleParams.addRule(CENTER_IN_PARENT, TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        ArrayList<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < rippleAmount; i++) {
            RippleView rippleView = new RippleView(getContext());
            addView(rippleView, rippleParams);
            rippleViews.add(rippleView);
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, rippleScale);
            scaleXAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ValueAnimator.RESTART);
            // Ripple i waits i × rippleDelay before its first run; the three animators of one
            // ripple share delay and duration so scaling and fading stay in step.
            scaleXAnimator.setStartDelay((long) i * rippleDelay);
            scaleXAnimator.setDuration(rippleDuration);
            animatorList.add(scaleXAnimator);
            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, rippleScale);
            scaleYAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ValueAnimator.RESTART);
            scaleYAnimator.setStartDelay((long) i * rippleDelay);
            scaleYAnimator.setDuration(rippleDuration);
            animatorList.add(scaleYAnimator);
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
            alphaAnimator.setStartDelay((long) i * rippleDelay);
            alphaAnimator.setDuration(rippleDuration);
            animatorList.add(alphaAnimator);
        }

        // All 3 × rippleAmount animators start together; their own start delays do the staggering.
        animatorSet.playTogether(animatorList);
    }


    public void startRippleAnimation() {
        logger.logDebug("startRippleAnimation()");
        // animatorSet is null when init did not run, so the call then does nothing.
        if (!animating && animatorSet != null) {
            for (RippleView rippleView : rippleViews) {
                rippleView.setVisibility(VISIBLE);
            }
            animatorSet.start();
            animating = true;
        }
    }


    public void stopRippleAnimation() {
        logger.logDebug("stopRippleAnimation()");
        if (animating) {
            // The ripple views are not hidden again after stopping.
            animatorSet.end();
            animating = false;
        }
    }

    private final class RippleView extends View {

        private final Logger logger;

        private RippleView(Context context) {
            super(context);
            logger = new Logger(context, "RippleView");
            logger.logDebug("RippleView(" + context + ")");
            // Ripples start hidden until startRippleAnimation makes them visible.
            setVisibility(View.INVISIBLE);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            logger.logVerbose("onDraw(" + canvas + ")");
            // The radius is half the shorter side, and strokeWidth is subtracted so an outline
            // stays inside the bounds; for example, 132 px with stroke 2 draws radius 64 around
            // (66, 66).
            int radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }
}
