/*
 * Routes taps on a RecyclerView's item views to one listener. addTo builds the helper, and its
 * constructor registers an attach listener that gives every item view, as it attaches, one shared
 * click handler. On a tap the handler looks up the view's holder in the RecyclerView and passes
 * the RecyclerView, the adapter position and the view to the listener stored by
 * setOnItemClickListener. That listener must be set before the first tap, because the handler
 * calls it without a null check.
 */
package cs.xx.xxmoviemaker;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives a RecyclerView item taps: each item view, once attached, reports its adapter position.
 */
public class TGItemClickSupport {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private TGItemClickSupport(RecyclerView recyclerView) {
        this.mRecyclerView = recyclerView;
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the item's position
                // is not yet known after an adapter change, and that value is passed on unchanged.
                int position = TGItemClickSupport.this.mRecyclerView.getChildViewHolder(v).getAdapterPosition();
                TGItemClickSupport.this.mOnItemClickListener.onItemClicked(TGItemClickSupport.this.mRecyclerView, position, v);
            }
        };
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The handler is set again on every attach, so recycled views keep it, and nothing
                // is undone on detach.
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static TGItemClickSupport addTo(RecyclerView view) {
        return new TGItemClickSupport(view);
    }

    /**
     * Returns this so the call can be chained straight after addTo.
     */
    public TGItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
