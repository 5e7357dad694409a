package com.valronix.fastore.decor;

/**
 * This interface definition for a callback to be invoked when list reaches the
 * last item (the last loaded item), and need to load more data
 */
public interface OnLoadMoreListener {
    /**
     * Called when list reaches the last item (the last loaded item),
     * and need to load more data
     */
    void onLoadMore();
}
