package com.braronex;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

//Loads an image from a URL, or from the file it was saved as, on a background thread and sets it
//on the ImageView on the main thread.
public class BT_imageLoader {
    public static void loadImage(final Activity activity, BT_item theItem, final ImageView imageView, final String imageURL) {
        //A recycled row may be given another URL before this one is loaded: the tag tells
        imageView.setTag(imageURL);
        // The old picture is cleared, so a reused view shows nothing while this one loads.
        imageView.setImageDrawable(null);
        new Thread(new Runnable() {
            public void run() {
                // The saved name comes from the URL before variables are merged. URLs with the
                // same last path part share one file.
                String saveAsFileName = BT_strings.getSaveAsFileNameFromURL(imageURL);
                final Drawable image;
                // A saved file always wins; it is downloaded again only after it is deleted.
                if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
                    image = BT_fileManager.getDrawableFromCache(saveAsFileName);
                } else {
                    BT_downloader downloader = new BT_downloader(BT_strings.mergeBTVariablesInString(imageURL));
                    downloader.setSaveAsFileName(saveAsFileName);
                    image = downloader.downloadDrawable();
                }
                // Views are touched only on the main thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The image is dropped if the view has since been given another URL.
                        if (imageURL.equals(imageView.getTag())) {
                            imageView.setImageDrawable(image);
                        }
                    }
                });
            }
        }).start();
    }
}
