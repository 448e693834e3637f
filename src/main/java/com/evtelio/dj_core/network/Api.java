/*
 * Builds Volley GET requests to the server's endpoints and parses the responses into app models.
 * init must run first, as DjCoreApplication does, to create the shared queue and fill endpoints; a
 * call made before init finds the queue null. Each get method wraps a FeedRequest (RSS XML) or a
 * GsonRequest (JSON) and hands it to add, which tags the request and, when asked, expires its
 * cached copy. Parsing happens in ParsedRequest.parseNetworkResponse, and results reach the
 * listener through deliverResponse.
 */
package com.evtelio.dj_core.network;

import android.content.Context;
import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.evtelio.dj_core.R;
import com.evtelio.dj_core.listeners.VolleyListener;
import com.evtelio.dj_core.models.Albums;
import com.evtelio.dj_core.models.CMSFeed;
import com.evtelio.dj_core.models.Events;
import com.evtelio.dj_core.models.Photos;
import com.evtelio.dj_core.models.StandardTrack;
import com.google.gson.Gson;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's requests to its server. Every request is tagged with its listener, so
 * cancelAllRequests(listener) cancels exactly that listener's requests.
 */
public final class Api {

    /**
     * The server's URLs, read by init from the settings in res/values/settings.xml.
     */
    public static final class endpoints {
        /**
         * All endpoint fields stay null until init assigns them.
         */
        public static String CMS_FEED;
        public static String REMIX_FEED;
        public static String VIDEO_FEED;
        public static String EVENTS;
        public static String ALBUMS;
        /** A format string that takes the album id. */
        public static String ALBUM_PHOTOS;
        public static String WEBVIEW1;
        public static String WEBVIEW2;
        public static String WEBVIEW3;
        public static String WEBVIEW4;
        public static String WEBVIEW5;
        public static String WEBVIEW6;
    }

    /**
     * The one queue for the whole process, shared by every request made here.
     */
    private static RequestQueue queue;

    public static void init(Context context) {
        // Built on the application context, so the queue does not hold on to any activity.
        queue = Volley.newRequestQueue(context.getApplicationContext());
        endpoints.CMS_FEED = context.getString(R.string.endpoint_cms_feed);
        endpoints.REMIX_FEED = context.getString(R.string.endpoint_remix_feed);
        endpoints.VIDEO_FEED = context.getString(R.string.endpoint_video_feed);
        endpoints.EVENTS = context.getString(R.string.endpoint_events);
        endpoints.ALBUMS = context.getString(R.string.endpoint_albums);
        endpoints.ALBUM_PHOTOS = context.getString(R.string.endpoint_album_photos);
        endpoints.WEBVIEW1 = context.getString(R.string.endpoint_webview1);
        endpoints.WEBVIEW2 = context.getString(R.string.endpoint_webview2);
        endpoints.WEBVIEW3 = context.getString(R.string.endpoint_webview3);
        endpoints.WEBVIEW4 = context.getString(R.string.endpoint_webview4);
        endpoints.WEBVIEW5 = context.getString(R.string.endpoint_webview5);
        endpoints.WEBVIEW6 = context.getString(R.string.endpoint_webview6);
    }

    /**
     * fromCache true lets a cached response answer; false goes to the network.
     */
    public static void getCMSFeed(VolleyListener<StandardTrack[]> listener, boolean fromCache) {
        add(new FeedRequest(endpoints.CMS_FEED, listener), listener, fromCache);
    }

    public static void getRemixFeed(VolleyListener<StandardTrack[]> listener, boolean fromCache) {
        add(new FeedRequest(endpoints.REMIX_FEED, listener), listener, fromCache);
    }

    public static void getVideoFeed(VolleyListener<StandardTrack[]> listener, boolean fromCache) {
        add(new FeedRequest(endpoints.VIDEO_FEED, listener), listener, fromCache);
    }

    public static void getEvents(VolleyListener<Events> listener) {
        // Events, albums and album photos always let a cached response answer.
        add(new GsonRequest<Events>(endpoints.EVENTS, Events.class, listener), listener, true);
    }

    public static void getAlbums(VolleyListener<Albums> listener) {
        add(new GsonRequest<Albums>(endpoints.ALBUMS, Albums.class, listener), listener, true);
    }

    public static void getAlbumPhotos(String albumId, VolleyListener<Photos> listener) {
        // String.format inserts the album id into the endpoint pattern.
        String url = String.format(endpoints.ALBUM_PHOTOS, albumId);
        add(new GsonRequest<Photos>(url, Photos.class, listener), listener, true);
    }

    public static void cancelAllRequests(Object listener) {
        // Matches requests whose tag equals this listener. A cancelled request delivers neither a
        // result nor an error.
        queue.cancelAll(listener);
    }

    private static void add(Request<?> request, Object listener, boolean fromCache) {
        // The tag is the listener itself, which is what cancelAllRequests matches against.
        request.setTag(listener);
        if (!fromCache) {
            // Invalidating with fullExpire true expires the cached entry completely, so the
            // request must go to the network. The fresh response then replaces the entry.
            queue.getCache().invalidate(request.getCacheKey(), true);
        }
        queue.add(request);
    }

    /**
     * A GET whose body parse() turns into the listener's type; a body that doesn't parse is an
     * error.
     */
    private abstract static class ParsedRequest<T> extends Request<T> {
        /**
         * Kept here because the base Request only takes the error listener. VolleyListener serves
         * both roles, and super receives it as the ErrorListener.
         */
        private final Response.Listener<T> listener;

        ParsedRequest(String url, VolleyListener<T> listener) {
            super(Method.GET, url, listener);
            this.listener = listener;
        }

        abstract T parse(byte[] data) throws Exception;

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The response's cache headers decide how long the stored copy can answer later
                // calls that allow the cache.
                return Response.success(parse(response.data), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                // Any exception from parse, such as malformed XML or JSON, becomes a ParseError
                // passed to onErrorResponse.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            listener.onResponse(response);
        }
    }

    /**
     * An RSS 2.0 feed whose items become tracks, in document order.
     */
    private static class FeedRequest extends ParsedRequest<StandardTrack[]> {

        FeedRequest(String url, VolleyListener<StandardTrack[]> listener) {
            super(url, listener);
        }

        @Override
        StandardTrack[] parse(byte[] data) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(new ByteArrayInputStream(data), null);
            List<StandardTrack> tracks = new ArrayList<StandardTrack>();
            // These fields are reset at each item's start tag, so values from the previous item do
            // not carry over.
            String guid = null, title = null, link = null, imageUrl = null, description = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                // inItem keeps the channel's own title, link and description from being read as
                // track fields.
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    guid = title = link = imageUrl = description = null;
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    tracks.add(new CMSFeed(guid, title, link, imageUrl, description).toStandardTrack());
                } else if (event == XmlPullParser.START_TAG && inItem) {
                    if ("enclosure".equals(tag)) {
                        // The enclosure's url attribute is used as the image URL. It is read from
                        // the attribute, not the text, so nextText is not called.
                        imageUrl = parser.getAttributeValue(null, "url");
                    } else if ("guid".equals(tag)) {
                        // nextText returns the element's text and leaves the parser on its
                        // END_TAG. The loop's next event then comes after this element.
                        guid = parser.nextText();
                    } else if ("title".equals(tag)) {
                        title = parser.nextText();
                    } else if ("link".equals(tag)) {
                        link = parser.nextText();
                    } else if ("description".equals(tag)) {
                        description = parser.nextText();
                    }
                }
            }
            return tracks.toArray(new StandardTrack[tracks.size()]);
        }
    }

    /**
     * A JSON document read by Gson into the given type.
     */
    private static class GsonRequest<T> extends ParsedRequest<T> {
        private final Class<T> type;

        GsonRequest(String url, Class<T> type, VolleyListener<T> listener) {
            super(url, listener);
            this.type = type;
        }

        @Override
        T parse(byte[] data) throws Exception {
            // The body is decoded as UTF-8 whatever the response headers say, then Gson maps it
            // onto the given class.
            return new Gson().fromJson(new String(data, "UTF-8"), type);
        }
    }
}
