// Stand-in for the PatternLockView library (not served): a 3x3 grid of plain circles. A finger
// put down, moved and lifted picks the dots it passes over and reports them to the listeners.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    /**
     * The library's Dot comes from Dot.of(row, column) and is read through getters such as getId;
     * this stub's Dot is built here and read through its public id field.
     */
    public static class Dot {
        /** row * 3 + column, 0 to 8 */
        public final int id;

        Dot(int id) {
            this.id = id;
        }
    }

    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final ArrayList<Dot> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The attributes are passed to View only: unlike the library, which reads its XML attributes
     * for dot count, colours and sizes, this stub always draws a 3x3 grid in fixed colours.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    private float centerX(int id) {
        return getWidth() * (id % 3 * 2 + 1) / 6f;
    }

    private float centerY(int id) {
        return getHeight() * (id / 3 * 2 + 1) / 6f;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 12f;
    }

    /** Adds the dot under the finger, if it has none yet; true when one was added. */
    private boolean pick(float x, float y) {
        for (int id = 0; id < 9; id++) {
            float dx = x - centerX(id), dy = y - centerY(id);
            if (dx * dx + dy * dy <= 4 * radius() * radius()) {
                for (Dot dot : pattern) {
                    if (dot.id == id) {
                        return false;
                    }
                }
                pattern.add(new Dot(id));
                invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                // fall through: the dot under the finger counts
            case MotionEvent.ACTION_MOVE:
                if (pick(event.getX(), event.getY())) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onProgress(new ArrayList<>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty()) {
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(new ArrayList<>(pattern));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFF1A4F8B);
        for (int i = 1; i < pattern.size(); i++) {
            int from = pattern.get(i - 1).id, to = pattern.get(i).id;
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        for (int id = 0; id < 9; id++) {
            boolean picked = false;
            for (Dot dot : pattern) {
                picked |= dot.id == id;
            }
            paint.setColor(picked ? 0xFF1A4F8B : 0xFF9E9E9E);
            canvas.drawCircle(centerX(id), centerY(id), radius(), paint);
        }
    }
}
