package app.call.audio;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.util.Logger2;

// Reads the Open Graph tags (og:title, og:description, og:image) of a page typed in the chat and
// hands them to the listeners; all null when the page cannot be read
public class LinkPreviewCallback implements Callback {
    public final AppController service;
    public final String url;

    public LinkPreviewCallback(AppController service, String url) {
        this.service = service;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger2.debug("OGLOG", "onFailure: " + e.getMessage());
        // Failures and unreadable pages all report four nulls.
        notifyListeners(null, null, null, null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String html = null;
        try {
            if (response.isSuccessful() && response.body() != null) {
                html = response.body().string();
            }
        } finally {
            // Closed even when reading the body throws.
            response.close();
        }
        if (html == null) {
            notifyListeners(null, null, null, null);
            return;
        }
        String title = metaContent(html, "og:title");
        String description = metaContent(html, "og:description");
        String image = metaContent(html, "og:image");
        // Without og:title there is no preview, whatever description or image were found.
        if (title == null) {
            notifyListeners(null, null, null, null);
            return;
        }
        notifyListeners(url, title, description, image);
    }

    /**
     * Finds the first meta tag whose property or name equals the given value, ignoring case. Its
     * content comes back with entities decoded, e.g. content="A &amp; B" gives "A & B". Null if
     * the tag or its content is missing.
     */
    private static String metaContent(String html, String property) {
        Pattern tag = Pattern.compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(property) + "[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = tag.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        // \1 makes the closing quote match the opening one, so an apostrophe inside double quotes
        // stays in the value.
        Matcher content = Pattern.compile("content\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE).matcher(matcher.group());
        if (!content.find()) {
            return null;
        }
        return Html.fromHtml(content.group(2)).toString();
    }

    public void notifyListeners(final String pageUrl, final String title, final String description, final String image) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // a newer link was typed meanwhile
                if (service.pendingUrl != null && !service.pendingUrl.equals(url)) {
                    return;
                }
                // A copy, so listeners may unregister while being notified.
                List<SyncListener> listeners = new ArrayList<>(service.listeners);
                for (SyncListener listener : listeners) {
                    if (listener != null) {
                        listener.onOpenGraphParsed(pageUrl, title, description, image);
                    }
                }
            }
        });
    }
}
