/*
 * Circular ImageView whose background is an oval in the given color, with an optional percentage
 * label centered on it. On Lollipop and later the shadow comes from view elevation; on earlier
 * versions a ShadowOvalShape drawn in a software layer supplies it, with extra measured size to
 * make room. setProgress or setPercent prepares the label text and its bounds, and onDraw uses
 * them to center the label. Animation start and end events are forwarded to one optional listener.
 */
package me.calbevel.easymark.widget.refreshLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.animation.Animation;
import android.widget.ImageView;

import me.calbevel.easymark.util.DisplayUtils;

class CircleProgressView extends ImageView {

    int shadowSize;

    private Paint textPaint;
    private String percentText;
    private int textSize;
    private int textColor;
    private int percent;
    private Rect textBounds;

    private Animation.AnimationListener animationListener;

    CircleProgressView(Context context, int color) {
        super(context);

        final float density = getContext().getResources().getDisplayMetrics().density;
        // These sizes scale with density: at density 2, yOffset is 3 px and shadowSize is 7 px.
        final int yOffset = (int) (1.75f * density);
        final int xOffset = 0;

        shadowSize = (int) (3.5f * density);

        ShapeDrawable shapeDrawable;

        if (supportsShadow()) {
            shapeDrawable = new ShapeDrawable(new OvalShape());
            ViewCompat.setElevation(this, 4f * density);
        } else {
            // Before Lollipop the shadow is drawn by hand in software
            Shape circle = new ShadowOvalShape(shadowSize);
            shapeDrawable = new ShapeDrawable(circle);

            // On these versions a paint shadow layer on a shape is drawn only in software
            // rendering, so the view is switched to a software layer first.
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, shapeDrawable.getPaint());
            shapeDrawable.getPaint().setShadowLayer(shadowSize, xOffset, yOffset, 503316480);
            int padding = shadowSize;
            setPadding(padding, padding, padding, padding);
        }
        shapeDrawable.getPaint().setColor(color);
        ViewCompat.setBackground(this, shapeDrawable);
    
        textSize = DisplayUtils.spToPixels(getContext(), 12.0f);
        textColor = Color.BLACK;
        percent = -1;
        textBounds = new Rect();

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
    }

    public void setProgress(int progress, int total) {
        // Invalid input (negative progress, progress above total, or a total of zero or less)
        // hides the label. Otherwise the ratio is computed in float, so 3 of 8 gives 37.5, which
        // is truncated to 37.
        if (progress > total || total <= 0 || progress < 0) {
            setPercent(-1);
        } else {
            setPercent((int) (1f * progress / total * 100));
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
        if (this.percent < 0) {
            percentText = null;
        } else {
            // Any value of 99 or more, 100 included, is shown as 99%.
            if (this.percent >= 99) {
                this.percent = 99;
            }
            percentText = String.format("%s%%", this.percent);
            // The bounds are measured here, not in onDraw, so every draw reuses them until the
            // percent changes again.
            textPaint.getTextBounds(percentText, 0, percentText.length(), textBounds);
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(this.textColor);
    }

    public void setTextColorRes(int res) {
        setTextColor(ContextCompat.getColor(getContext(), res));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the text: for a 100x100 view and 30x10 text bounds, x is 35 and the baseline y
        // is 55.
        int x = getWidth() / 2 - textBounds.width() / 2;
        int y = getHeight() / 2 + textBounds.height() / 2;
        if (percentText != null) {
            canvas.drawText(percentText, x, y, textPaint);
        }
    }

    private boolean supportsShadow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!supportsShadow()) {
            // Before Lollipop the view grows by shadowSize on each side, so at density 2 it is 14
            // px wider and 14 px taller.
            setMeasuredDimension(getMeasuredWidth() + shadowSize * 2, getMeasuredHeight()
                    + shadowSize * 2);
        }
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolors the oval's paint instead of replacing the background drawable, so the shape and
        // its shadow stay. With any other background the call does nothing.
        if (getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) getBackground()).getPaint().setColor(color);
        }
    }

    private class ShadowOvalShape extends OvalShape {
        private RadialGradient gradient;
        private Paint shadowPaint = new Paint();

        ShadowOvalShape(int shadowSize) {
            CircleProgressView.this.shadowSize = shadowSize;
            // The shape may have no size yet at this point, so onResize rebuilds the gradient
            // whenever the bounds change.
            updateGradient((int) rect().width());
        }

        @Override
        protected void onResize(float width, float height) {
            super.onResize(width, height);
            updateGradient((int) width);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final int viewWidth = CircleProgressView.this.getWidth();
            final int viewHeight = CircleProgressView.this.getHeight();
            // Both circles are sized from the view, not from the shape bounds. The shadow fills
            // the full half-width and the colored disc is inset by shadowSize.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, shadowPaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - shadowSize, paint);
        }

        private void updateGradient(int width) {
            final int radius = width / 2;
            // The gradient is centered on the shape and fades to transparent over shadowSize
            // pixels; CLAMP keeps the transparent end color beyond that radius.
            gradient =
                    new RadialGradient(radius, radius, shadowSize,
                            new int[] {
                                    0x3D000000, Color.TRANSPARENT
                            }, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
        }
    }
}
