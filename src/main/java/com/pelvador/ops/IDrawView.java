/*
 * Operations on a drawing surface: pick the shape, stroke width and colour, set a bitmap, clear,
 * backspace and draw text.
 */
package com.pelvador.ops;

import android.graphics.Bitmap;

public interface IDrawView {
    void setDrawGraph(int drawGraph);
    void setStrokeWidth(int size);
    void setDrawColor(int color);
    void setBtimap(Bitmap bitmap);
    void clear();
    void backspace();
    void drawText(String text);
}
