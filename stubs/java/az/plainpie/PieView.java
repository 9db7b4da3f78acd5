// Yerine geçen (stubs/): az.plainpie PieView. Gri bir disk, üstünde yüzde kadar bir dilim
// (setPercentageBackgroundColor rengiyle) ve ortasında setInnerText yazısını çizer.
package az.plainpie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieView extends View {
    private float yuzde = 0;
    private String icYazi = "";
    private final Paint boya = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dilimBoyasi = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmPercentage(float yuzde) {
        this.yuzde = yuzde;
        invalidate();
    }

    public void setPercentageBackgroundColor(int renk) {
        dilimBoyasi.setColor(renk);
        invalidate();
    }

    public void setInnerText(String yazi) {
        icYazi = yazi;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, y = getHeight() / 2f, r = Math.min(x, y);
        boya.setColor(Color.LTGRAY);
        canvas.drawCircle(x, y, r, boya);
        canvas.drawArc(new RectF(x - r, y - r, x + r, y + r), -90, 360 * yuzde / 100, true, dilimBoyasi);
        boya.setColor(Color.WHITE);
        canvas.drawCircle(x, y, r * 0.6f, boya);
        boya.setColor(Color.BLACK);
        boya.setTextSize(r / 2);
        boya.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(icYazi, x, y - (boya.ascent() + boya.descent()) / 2, boya);
    }
}
