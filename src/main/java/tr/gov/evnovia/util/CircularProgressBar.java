/*
 * Draws a progress ring in onDraw from fields that the setters change before calling invalidate.
 * setProgress clamps its value and either stores it or animates toward it with a ValueAnimator.
 * Each frame paints the disc, the grey track and then the coloured arc, and writes the two text
 * lines centred on them. In indeterminate mode onDraw advances the arc angle itself and asks for
 * the next frame, so the spin lasts until indeterminate is turned off.
 */
package tr.gov.evnovia.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A white disc with a ring that fills clockwise with the progress (0 to 100), a title in the middle
 * and a subtitle under it. While indeterminate, a quarter arc turns round instead.
 */
public class CircularProgressBar extends View {
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private float turn;
    private boolean indeterminate;
    private String title = "";
    private String subTitle = "";
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text sizes are given in dp and scaled by density: with density 3 the
        // ring strokes are 24 px wide and the title is 84 px.
        float density = getResources().getDisplayMetrics().density;
        discPaint.setColor(Color.WHITE);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x1E, 0x5A, 0xA8));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(28 * density);
        titlePaint.setColor(Color.DKGRAY);
        subTitlePaint.setTextAlign(Paint.Align.CENTER);
        subTitlePaint.setTextSize(14 * density);
        subTitlePaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * With animate, the ring moves from the current value to the new one in 300 ms.
     */
    public void setProgress(int progress, boolean animate) {
        // Clamped to 0..100, so 150 draws a full ring and -5 an empty one.
        float target = Math.max(0, Math.min(100, progress));
        // A running animation is cancelled first, so its updates cannot overwrite the new value.
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            this.progress = target;
            invalidate();
            return;
        }
        // Starts from the value drawn now, which may be partway through an earlier animation.
        animator = ValueAnimator.ofFloat(this.progress, target).setDuration(300);
        animator.addUpdateListener(a -> {
            this.progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle == null ? "" : subTitle;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    /**
     * Colour of the filled arc; 0 makes it transparent.
     */
    public void setColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width so the ring is not clipped at the view's
        // edges; a view that is not square gives an ellipse.
        float inset = arcPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // The disc is drawn before the track so the grey ring lies on top of the white fill.
        canvas.drawOval(oval, discPaint);
        canvas.drawOval(oval, trackPaint);
        if (indeterminate) {
            // Angle -90 is twelve o'clock and sweeps run clockwise; the quarter arc starts turn
            // degrees past the top and moves six degrees per frame, a full turn every 60 frames.
            canvas.drawArc(oval, turn - 90, 90, false, arcPaint);
            turn = (turn + 6) % 360;
            postInvalidateOnAnimation();
        } else {
            // Progress 25 gives a sweep of 25 * 360 / 100 = 90 degrees, a quarter of the ring from
            // the top.
            canvas.drawArc(oval, -90, progress * 360 / 100, false, arcPaint);
        }
        float cx = oval.centerX();
        float cy = oval.centerY();
        // The baseline sits a third of the title size below the centre, so the title looks roughly
        // centred; the subtitle's baseline is a further 1.2 times its own size lower.
        canvas.drawText(title, cx, cy + titlePaint.getTextSize() / 3, titlePaint);
        canvas.drawText(subTitle, cx, cy + titlePaint.getTextSize() / 3 + subTitlePaint.getTextSize() * 1.2f, subTitlePaint);
    }
}
