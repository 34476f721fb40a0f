// Stand-in for the watermark library (lib.image.watermark.Watermark): only the members the app calls.
// build() draws the configured text onto a copy of the base bitmap with Canvas/Paint: once, centred on its
// position, or in tile mode repeated in rows and columns over the whole image (rotated about the position).
package lib.image.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import lib.image.watermark.text.WatermarkConfig;

public class Watermark {
    private final Context context;
    private final Bitmap base;
    private WatermarkConfig config;
    private boolean tileMode;
    private Bitmap output;

    private Watermark(Context context, Bitmap base) {
        this.context = context;
        this.base = base;
    }

    public static Watermark create(Context context, Bitmap base) {
        return new Watermark(context, base);
    }

    public Watermark setTextConfig(WatermarkConfig config) {
        this.config = config;
        return this;
    }

    public Watermark setTileMode(boolean tile) {
        this.tileMode = tile;
        return this;
    }

    public Watermark build() {
        output = base.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(config.textColor);
        paint.setAlpha(config.textAlpha);
        paint.setTextSize((float) config.textSize * context.getResources().getDisplayMetrics().scaledDensity);
        float x = (float) config.positionX * output.getWidth();
        float y = (float) config.positionY * output.getHeight();
        canvas.rotate((float) config.rotation, x, y);
        float width = Math.max(1f, paint.measureText(config.text));
        if (!tileMode) {
            canvas.drawText(config.text, x - width / 2, y, paint);
            return this;
        }
        // Rows start at the position and reach past every edge, so a rotated grid still covers the image
        float step = Math.max(1f, paint.getFontSpacing());
        float reach = output.getWidth() + output.getHeight();
        int row = 0;
        for (float rowY = y - reach; rowY < y + reach; rowY += step, row++) {
            float shift = (row % 2) * width / 2;
            for (float colX = x - reach - shift; colX < x + reach; colX += width) {
                canvas.drawText(config.text, colX, rowY, paint);
            }
        }
        return this;
    }

    public Bitmap getOutputImage() {
        return output;
    }
}
