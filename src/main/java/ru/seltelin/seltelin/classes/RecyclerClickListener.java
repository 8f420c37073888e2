/*
 * Turns touch events on a RecyclerView into item clicks. The GestureDetector decides whether an
 * event completes a single tap. onInterceptTouchEvent then finds the child under the finger and
 * passes it, with its adapter position, to the listener.
 */
package ru.seltelin.seltelin.classes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Обработчик нажатий на элементы RecyclerView: одиночное касание отдаёт элемент под пальцем
 * и его позицию в адаптере.
 */
public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // True only on the up event of a single tap, so scrolls and long presses do not
                // produce clicks.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            int position = view.getChildAdapterPosition(child);
            // NO_POSITION is skipped. It occurs when the child is no longer bound to an adapter
            // item.
            if (position != RecyclerView.NO_POSITION) mListener.onItemClick(child, position);
        }
        // Never intercepting leaves scrolling and the child views working normally.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
