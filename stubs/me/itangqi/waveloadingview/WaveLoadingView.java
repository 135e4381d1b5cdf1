// Stand-in for the WaveLoadingView library view (not served here): a plain View that fills its lower
// part in proportion to the progress and draws a top title and a centre title over it.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints the background, then a flat fill rising from the bottom by progress percent of the height
 * (40 covers the lower 40%), where the library draws an animated wave; titles sit at 20% and 50%
 * of the height.
 */
public class WaveLoadingView extends View {
    private static final int BACKGROUND_COLOR = 0xFFE3F2FD;
    private static final int FILL_COLOR = 0xFF64B5F6;
    private static final int TEXT_COLOR = 0xFF212121;

    private final Paint backgroundPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String topTitle;
    private String centerTitle;
    private int progressValue;

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(BACKGROUND_COLOR);
        fillPaint.setColor(FILL_COLOR);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTopTitle(String title) {
        topTitle = title;
        invalidate();
    }

    public String getTopTitle() {
        return topTitle;
    }

    public void setCenterTitle(String title) {
        centerTitle = title;
        invalidate();
    }

    public String getCenterTitle() {
        return centerTitle;
    }

    /** Progress in percent, clamped to 0..100. */
    public void setProgressValue(int progress) {
        progressValue = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgressValue() {
        return progressValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        canvas.drawRect(0, h - h * progressValue / 100f, w, h, fillPaint);
        float size = Math.min(w, h);
        if (topTitle != null) {
            drawCentred(canvas, topTitle, w / 2f, h * 0.2f, size / 10f);
        }
        if (centerTitle != null) {
            drawCentred(canvas, centerTitle, w / 2f, h / 2f, size / 4f);
        }
    }

    private void drawCentred(Canvas canvas, String text, float x, float y, float textSize) {
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
