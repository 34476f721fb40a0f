// Stand-in for the watermark library's text settings (lib.image.watermark.text.WatermarkConfig): only the
// members the app calls. Position is a fraction of the image size, alpha 0-255, rotation in degrees, size in sp.
package lib.image.watermark.text;

public class WatermarkConfig {
    public final String text;
    public double positionX;
    public double positionY;
    public int textColor;
    public int textAlpha = 255;
    public double rotation;
    public double textSize;

    public WatermarkConfig(String text) {
        this.text = text;
    }

    public WatermarkConfig setPositionX(double x) {
        positionX = x;
        return this;
    }

    public WatermarkConfig setPositionY(double y) {
        positionY = y;
        return this;
    }

    public WatermarkConfig setTextColor(int color) {
        textColor = color;
        return this;
    }

    public WatermarkConfig setTextAlpha(int alpha) {
        textAlpha = alpha;
        return this;
    }

    public WatermarkConfig setRotation(double degrees) {
        rotation = degrees;
        return this;
    }

    public WatermarkConfig setTextSize(double size) {
        textSize = size;
        return this;
    }
}
