/*
 * Interface with two methods: one takes a Rect, the other a Canvas, Paint and Bitmap.
 */
package pl.droidsonroids.gif.m;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface a {

    void a(Rect bounds);

    void b(Canvas canvas, Paint paint, Bitmap buffer);
}
