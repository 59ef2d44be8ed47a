package com.zenrodor.imagesearch;

import android.graphics.Bitmap;

// delivers the image chosen from the search results
public interface ImageSearchListener {
    /**
     * Called on the download's background thread, so UI work inside it must be posted to the UI
     * thread.
     */
    public void onImageSearchItemSelected(Bitmap bmp);
}
