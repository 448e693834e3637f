/*
 * Stand-in for the image loader of com.xtremelabs.imageutils, which no registry serves.
 * Only the members this app calls; the work is done by Volley's ImageRequest.
 */
package com.xtremelabs.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

    public static class Options {
        /** Shown while the image loads; 0 shows nothing. */
        public int placeholderImageResourceId;
    }

    private static RequestQueue queue;

    /** The URL each view is bound to now; a response for any other binding is dropped. */
    private final Map<ImageView, String> bound = new WeakHashMap<ImageView, String>();
    private Options defaultOptions = new Options();

    public ImageLoader(Context context) {
        synchronized (ImageLoader.class) {
            if (queue == null) {
                queue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
    }

    public void setDefaultOptions(Options options) {
        defaultOptions = options;
    }

    public void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, defaultOptions);
    }

    public void loadImage(final ImageView imageView, final String url, Options options) {
        imageView.setImageResource(options.placeholderImageResourceId);
        bound.put(imageView, url);
        Request<Bitmap> request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (url.equals(bound.get(imageView))) {
                    bound.remove(imageView);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The placeholder stays.
            }
        });
        request.setTag(this);
        queue.add(request);
    }

    public void loadImageFromResource(ImageView imageView, int resourceId) {
        bound.remove(imageView);
        imageView.setImageResource(resourceId);
    }

    /** Cancels every load this loader still has pending. */
    public void destroy() {
        queue.cancelAll(this);
        bound.clear();
    }
}
