/*
 * Fetches a small XML news description in the background and takes a news id, link and image
 * address from it. The result, with or without the image bytes, goes to the UI thread as a news
 * panel message. doInBackground first reads the previous image address and ETag from shared
 * preferences. It then requests the XML through createHttpConnection, with a country query built
 * by buildURIWithQueryString, and decides whether the image comes from the cache file, a
 * conditional request or a full download. The address and ETag are written back afterwards, and
 * onPostExecute posts the result. The static isCacheDisabled flag is shared by every instance and,
 * once set, stops later tasks from using the cache.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class DownloadNewsTask extends AsyncTask<Void, Void, Messages.MsgNewsPanelResultData> {

    private Context context = null;
    private static final String cacheFileName = "news-image.png";
    /**
     * When true, the returned result carries only id and link and its image bytes are dropped; a
     * download that is needed still runs and refreshes the cache file.
     */
    private boolean metadata_only = false;
    /**
     * Loaded from preferences and saved back at the end; it names the image currently held in the
     * cache file.
     */
    private String lastImageUri = null;
    /**
     * Validator sent as If-None-Match for the cached image; it is replaced only by a 200 reply.
     */
    private String imageETag = null;
    /**
     * Static, so a storage failure in one task disables cache use for every later task in the
     * process; nothing here resets it.
     */
    private static boolean isCacheDisabled = false;

    public DownloadNewsTask(Context context, boolean meta_only) {
        metadata_only = meta_only;
        this.context = context;
    }

    // Do the long-running work in here
    @Override
    protected Messages.MsgNewsPanelResultData doInBackground(Void... params) {
        InputStream inXml = null;

        // These defaults mean failure (status 0, id -1, empty link, no image); each later step
        // overwrites only what it manages to read.
        Messages.MsgNewsPanelResultData resultData = new Messages.MsgNewsPanelResultData();
        resultData.news_link = "";
        resultData.status = 0;
        resultData.news_id = -1;
        resultData.image = null;
        resultData.image_length = 0;

        String image_uri = null;

        try {

            // If preferences can't be read, the cache is disabled, since without the stored
            // address the cached file can't be matched to an image.
            try {
                SharedPreferences sharedPref = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                lastImageUri = sharedPref.getString("news-image-uri", null);
                imageETag = sharedPref.getString("news-image-etag", null);
            } catch (Exception xx) {
                isCacheDisabled = true;
            }

            // Null when the request fails or answers with anything but 200; parsing is then
            // skipped and status stays 0.
            inXml = createHttpConnection(buildURIWithQueryString("http://news.studio.example/webservices/doodlejumpandroidtablet/news/index.aspx"));
            boolean downloadImage = false;
            File cacheFile = null;
            boolean cacheExists = false;
            boolean hasETag = false;
            if (null != inXml) {

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(inXml, null);
                int parserEvent = parser.getEventType();

                // Only start tags with an id attribute matter: NewsId reads content, NewsLink
                // reads href, NewsImg reads src, and a later tag with the same id overwrites the
                // earlier value. A non-numeric NewsId throws into the outer catch, which also
                // skips the preference save.
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_TAG:

                            String id = parser.getAttributeValue(null, "id");
                            if (id != null) {
                                if (id.equals("NewsId")) {
                                    String news_id = parser.getAttributeValue(null, "content");
                                    resultData.news_id = Integer.parseInt(news_id);
                                } else if (id.equals("NewsLink")) {
                                    resultData.news_link = parser.getAttributeValue(null, "href");
                                } else if (id.equals("NewsImg")) {
                                    image_uri = parser.getAttributeValue(null, "src");
                                }
                            }
                            break;
                    }
                    parserEvent = parser.next();
                }

                // Full mode always takes the image path; metadata-only mode takes it only when the
                // image is not cached or the cached copy has an ETag to revalidate. For example,
                // metadata-only with a matching cache and no ETag leaves downloadImage false and
                // returns status 1 without any traffic.
                if (!metadata_only)
                    downloadImage = true;
                if (null != image_uri && !isCacheDisabled) {

                    cacheFile = new File(context.getCacheDir(), cacheFileName);
                    // The cache counts only if the file exists and the stored address equals the
                    // new one, so a changed address forces a download even when a file is present.
                    cacheExists = cacheFile.exists() && (null != lastImageUri) && lastImageUri.equals(image_uri);
                    hasETag = (cacheExists && (null != imageETag));

                    if (!cacheExists || hasETag)
                        downloadImage = true;
                }

                if (!downloadImage) {
                    resultData.status = 1;
                } else {

                    resultData.image = null;
                    resultData.image_length = 0;

                    // Cached bytes are loaded before any ETag check, so a reply other than 200
                    // (such as 304) leaves these bytes as the result.
                    if (cacheExists && !metadata_only) {
                        try {
                            resultData.image_length = (int)cacheFile.length();
                            // A zero-length file is treated as no cache and is fetched again.
                            cacheExists = resultData.image_length > 0;
                            if (cacheExists) {
                                byte[] buffer = new byte[256];
                                resultData.image = ByteBuffer.allocateDirect(resultData.image_length);
                                FileInputStream inImage = new FileInputStream(cacheFile);
                                try {
                                    int readBytes = 0;
                                    int byteCount = resultData.image_length;
                                    // Reads at most 256 bytes at a time and never past the file
                                    // size; a 600-byte file is read as 256, 256, 88. An early end
                                    // throws, and the catch drops the cached image.
                                    do {
                                        readBytes = inImage.read(buffer, 0, Math.min(buffer.length, byteCount));
                                        if (readBytes < 0)
                                            throw new IOException("Unexpected end of cached image");
                                        ((ByteBuffer) resultData.image).put(buffer, 0, readBytes);
                                        byteCount -= readBytes;
                                    } while (byteCount > 0);
                                } finally {
                                    try {
                                        inImage.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        } catch (Exception x) {
                            resultData.image = null;
                            cacheExists = false;
                        }
                    }

                    // The network is skipped only when a usable cache has no ETag; every other
                    // case sends a request, conditional when a cached copy and an ETag both exist.
                    if (cacheExists && (!hasETag || !cacheExists)) {
                        // If it had his cached file and its not changed then no need to download it again.
                    } else {
                        InputStream inputStream = null;
                        FileOutputStream fo = null;
                        try {
                            HttpURLConnection urlConnection = null;
                            URL url = new URL(image_uri);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");

                            // With the stored ETag the server may answer 304; any non-200 code
                            // leaves resultData as it was, which is the cached image if it was
                            // loaded or null otherwise.
                            if (cacheExists && hasETag)
                                urlConnection.setRequestProperty("If-None-Match", imageETag);

                            urlConnection.connect();
                            int code = urlConnection.getResponseCode();

                            if (code == HttpURLConnection.HTTP_OK) {
                                byte[] buffer = new byte[256];
                                int length = urlConnection.getContentLength();
                                // A missing or zero Content-Length aborts, because the length
                                // sizes both the read loop and the direct buffer.
                                if (length <= 0)
                                    throw new IOException("Missing image content length");
                                inputStream = urlConnection.getInputStream();
                                // A null header is stored as null, and later tasks with a matching
                                // cache then skip the request for this image.
                                imageETag = urlConnection.getHeaderField("eTag");
                                ByteArrayOutputStream received = new ByteArrayOutputStream();
                                int readBytes = 0;
                                int byteCount = length;
                                // Reads exactly length bytes; a stream that ends early leaves
                                // byteCount above zero and fails the whole download.
                                while (byteCount > 0) {
                                    readBytes = inputStream.read(buffer, 0, Math.min(buffer.length, byteCount));
                                    if (readBytes < 0)
                                        break;
                                    received.write(buffer, 0, readBytes);
                                    byteCount -= readBytes;
                                }
                                if (byteCount > 0)
                                    throw new IOException("Incomplete image data");
                                resultData.image_length = length;
                                resultData.image = ByteBuffer.allocateDirect(length);
                                ((ByteBuffer) resultData.image).put(received.toByteArray());

                                // The rewind is needed because the put advanced the buffer
                                // position, and the copy to the file must start at byte 0. Only
                                // after a complete write does lastImageUri become the new address;
                                // a failure disables caching and deletes the file.
                                try {
                                    resultData.image.rewind();
                                    fo = new FileOutputStream (new File(context.getCacheDir(), cacheFileName), false);
                                    byteCount = length;
                                    do {
                                        if (byteCount < buffer.length)
                                            readBytes = byteCount;
                                        else
                                            readBytes = buffer.length;

                                        ((ByteBuffer) resultData.image).get(buffer, 0, readBytes);
                                        fo.write(buffer, 0, readBytes);
                                        byteCount -= readBytes;
                                    } while (byteCount > 0);

                                    fo.close();
                                    lastImageUri = image_uri;
                                } catch(Exception x) {
                                    try {
                                        isCacheDisabled = true;
                                        if (cacheFile != null)
                                            cacheFile.delete();
                                    } catch (Exception xx) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Connection and size errors are only logged; the image stays whatever
                            // the earlier steps left.
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) inputStream.close();
                            if (fo != null) fo.close();
                        }
                    }

                    // In full mode success means a non-empty image from either the cache or the
                    // download; metadata-only mode always reports 1 and drops the bytes.
                    if (!metadata_only) {
                        resultData.status = (resultData.image != null && resultData.image_length > 0) ? 1 : 0;
                    } else {
                        resultData.image = null;
                        resultData.image_length = 0;
                        resultData.status = 1;
                    }
                }
            }

            // Reached even when the XML request failed, in which case the values read at the start
            // are written back unchanged.
            try {
                SharedPreferences.Editor ed = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
                ed.putString("news-image-uri", lastImageUri);
                ed.putString("news-image-etag", imageETag);
                ed.commit();
            } catch (Exception ex) {
                isCacheDisabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(inXml != null){
                try {
                    inXml.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Drops the Context reference so the finished task no longer holds it.
        context = null;
        // This value will be passed to onPostExecute()
        return resultData;
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground and posts it under
     * Msg_NewsPanel_Result with two zero arguments.
     */
    @Override
    protected void onPostExecute(Messages.MsgNewsPanelResultData result) {
        NotificationCenter.sendMessage(Messages.Msg_NewsPanel_Result, result, 0, 0);
    }

    /**
     * Appends the device country, so "DE" gives "<uri>?locale=DE"; "US" remains only if the lookup
     * throws.
     */
    private String buildURIWithQueryString(String uri) {
        String locale = "US";
        try {
            locale = Locale.getDefault().getCountry();
        } catch (Exception x) {
        }
        return String.format("%s?locale=%s", uri, locale);
    }

    /**
     * Returns the body stream of a GET that answers 200; any other code disconnects and returns
     * null, and exceptions are logged and also give null. The caller must close the stream.
     */
    private InputStream createHttpConnection(String url) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            URL urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK)
                in = urlConnection.getInputStream();
            else
                urlConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }
}
