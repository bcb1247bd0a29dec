/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks. Every touch over a child
 * and with a listener set is fed to a GestureDetector from onInterceptTouchEvent; when the
 * detector reports a finished tap, the child under the finger is reported to onItemClick and the
 * event is intercepted. Long presses are reported from the detector's own onLongPress callback.
 */
package com.transsion.fantasyfont.fonts;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final ItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface ItemClickListener {

        void onItemClick(View childView, int position);

        void onItemLongClick(View childView, int position);

    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickListener listener){
        this.listener = listener;

        // onSingleTapUp returns true so that the detector's onTouchEvent returns true when the
        // finger lifts on a tap, which is the signal onInterceptTouchEvent waits for.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null && RecyclerItemClickListener.this.listener != null) {
                    // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while the
                    // adapter position is not known, and the value is passed on as is.
                    RecyclerItemClickListener.this.listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        View childView = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // The detector is called only when a child is under the touch and a listener is set, so
        // touches over empty space never reach it.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            return true;
        }

        return false;

    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
