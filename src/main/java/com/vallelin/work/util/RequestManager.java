/*
 * Sends HTTP requests through one shared Volley RequestQueue and reports each outcome to a
 * caller's Handler as a Message. In every send method, the success listener posts the response
 * body as obj and the error listener posts the string "error", both tagged with the caller's what
 * code. The Handler must therefore tell results apart by what and check for "error". getInstance
 * hands out one lazily created instance whose queue is built from the application context. The
 * upload methods override getBody to build multipart/form-data bodies by hand in a byte buffer,
 * and they turn off retries.
 */
package com.vallelin.work.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.vallelin.work.activity.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestManager {
    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls still produce a single instance.
     */
    private static RequestManager instance;
    /**
     * The initializer calls getRequestQueue while this field is still null, so the queue is built
     * during construction. MyApplication.getAppContext() must already return a context by then.
     */
    private RequestQueue requestQueue = getRequestQueue();

    public static synchronized RequestManager getInstance() {
        if (instance == null)
            instance = new RequestManager();

        return instance;
    }

    /**
     * Creates the queue once and returns that same queue on every later call.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(MyApplication.getAppContext());

        return requestQueue;
    }

    /**
     * Sends a GET to url with no body. The Handler receives either the response text or "error" in
     * obj, with what set to the given code.
     */
    public void get(String url, final int what, final Handler handler) {
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response);
            }

            // Builds a fresh Message for each delivery, so handler must still be usable whenever
            // the response arrives.
            public void deliver(String response) {
                Message message = new Message();
                message.obj = response;
                message.what = what;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                // The VolleyError details are dropped and only this literal reaches the Handler,
                // so a server reply that is exactly "error" looks the same as a failure.
                message.obj = "error";
                message.what = what;
                handler.sendMessage(message);
            }
        });

        requestQueue.add(stringRequest);
    }

    /**
     * Volley calls getParams when it builds the body and URL-encodes each entry with its default
     * UTF-8 params encoding. A null or empty map produces no body.
     */
    public void postForm(String url, final int what, final Handler handler, final Map<String, String> map) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response);
            }

            public void deliver(String response) {
                Message message = new Message();
                message.obj = response;
                message.what = what;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                message.obj = "error";
                message.what = what;
                handler.sendMessage(message);
            }
        }) {
            // Returns the caller's map as given, so entries changed before the request runs are
            // what get sent.
            @Override
            protected Map<String, String> getParams() {
                return map;
            }

            // Adds only a header literally named "charset". The body's content type still comes
            // from Volley's default form encoding.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("charset", "utf-8");
                return headers;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Uploads bitmap as one multipart file part named uploadimg with filename img.jpg, JPEG at
     * quality 90, and then recycles it. The body is built later on Volley's network thread, so the
     * bitmap must stay valid until then, and the caller must not use it afterwards.
     */
    public void uploadImage(String url, final int what, final Handler handler, final Bitmap bitmap) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response);
            }

            public void deliver(String response) {
                Message message = new Message();
                message.what = what;
                message.obj = response;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                message.obj = "error";
                message.what = what;
                handler.sendMessage(message);
            }
        }) {
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                StringBuilder body = new StringBuilder();
                // Each part starts with a line of PREFIX followed by BOUNDARY_FLAG, and the body
                // ends with that same text plus a trailing PREFIX. This is the boundary declared
                // in getBodyContentType.
                String PREFIX = "--", BOUNDARY_FLAG = "--------------15-10-20;", LINE_END = "\r\n";

                body.append(PREFIX).append(BOUNDARY_FLAG).append(LINE_END);
                body.append("Content-Disposition: form-data;").append("name=\"").append("uploadimg").append("\"")
                        .append(";filename=\"").append("img.jpg").append("\"").append(LINE_END);
                body.append("Content-Type: image/jpeg;").append(LINE_END);
                // The empty line ends the part headers; the bytes written next are the part's
                // content.
                body.append(LINE_END);
                try {
                    bos.write(body.toString().getBytes(StandardCharsets.UTF_8));

                    // compress writes the JPEG into a separate buffer first, and those bytes are
                    // then copied into bos, so the whole image is held in memory twice for a
                    // moment.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // use jpeg format to compress bitmap.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] bb = baos.toByteArray();
                    bos.write(bb); // write image bytes to BAOS of multi-part request
                    bos.write(LINE_END.getBytes(StandardCharsets.UTF_8));

                    // Recycling happens inside the body builder, after the bytes are copied, so
                    // getBody can produce the image only once. The retry policy below means Volley
                    // does not ask for the body a second time after a failure.
                    if (!bitmap.isRecycled()){
                        bitmap.recycle();
                    }
                } catch (IOException e) {
                    // On an IOException the writes after the failing one are skipped. The closing
                    // delimiter below is still appended, because it sits in its own try.
                    e.printStackTrace();
                }

                // The closing delimiter is PREFIX, BOUNDARY_FLAG and another PREFIX; the trailing
                // "--" marks the end of the multipart body.
                String end = PREFIX + BOUNDARY_FLAG + PREFIX + LINE_END;
                try {
                    bos.write(end.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return bos.toByteArray();
            }

            @Override
            public String getBodyContentType() {
                // Must stay in step with BOUNDARY_FLAG in getBody; changing one without the other
                // leaves the server unable to find the parts.
                return "multipart/form-data; boundary=--------------15-10-20;";
            }
        };

        // Sets a timeout of 0 ms, max retries of -1 and a backoff of 1.0. DefaultRetryPolicy
        // allows another attempt only while the retry count is at or below the maximum, so the
        // first failure goes straight to the error listener. The 0 ms timeout is passed to the
        // HTTP stack, where HttpURLConnection treats zero as no limit.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Performs the same single-part upload as uploadImage but leaves bitmap alive. The caller owns
     * recycling it and must not do so before Volley has built the body on its network thread.
     */
    public void uploadImageKeepBitmap(String url, final int what, final Handler handler, final Bitmap bitmap) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response);
            }

            public void deliver(String response) {
                Message message = new Message();
                message.what = what;
                message.obj = response;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                message.obj = "error";
                message.what = what;
                handler.sendMessage(message);
            }
        }) {
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                StringBuilder body = new StringBuilder();
                String PREFIX = "--", BOUNDARY_FLAG = "--------------15-10-20;", LINE_END = "\r\n";

                body.append(PREFIX).append(BOUNDARY_FLAG).append(LINE_END);
                body.append("Content-Disposition: form-data;").append("name=\"").append("uploadimg").append("\"")
                        .append(";filename=\"").append("img.jpg").append("\"").append(LINE_END);
                body.append("Content-Type: image/jpeg;").append(LINE_END);
                body.append(LINE_END);
                try {
                    bos.write(body.toString().getBytes(StandardCharsets.UTF_8));

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // use jpeg format to compress bitmap.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                    byte[] bb = baos.toByteArray();
                    bos.write(bb); // write image bytes to BAOS of multi-part request
                    bos.write(LINE_END.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String end = PREFIX + BOUNDARY_FLAG + PREFIX + LINE_END;
                try {
                    bos.write(end.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return bos.toByteArray();
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=--------------15-10-20;";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Sends each entry of params that has a non-null value as a text part. If bitmap is not null,
     * it then adds the uploadimg JPEG part. The bitmap is not recycled.
     */
    public void uploadFormAndImage(String url, final int what, final Handler handler,
                                   final HashMap<String, String> params, final Bitmap bitmap) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response);
            }

            public void deliver(String response) {
                Message message = new Message();
                message.what = what;
                message.obj = response;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                message.obj = "error";
                message.what = what;
                handler.sendMessage(message);
            }
        }) {
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    StringBuilder body;
                    body = new StringBuilder();
                    String prefix = "--", BOUNDARY_FLAG = "--------------15-10-20;", LINE_END = "\r\n";
                    // Parts follow HashMap iteration order, so their order is unspecified. Keys
                    // and values are written as they are, with no escaping of quotes or line
                    // breaks.
                    if (params != null) {
                        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // Null values are skipped outright, so a key with a null value does
                            // not appear in the body at all.
                            if (value == null) {
                                continue;
                            }
                            // Each part opens with CRLF before its delimiter line, and that CRLF
                            // also ends the previous part's value, which is appended with no line
                            // end of its own. For example, params {a=1} give CRLF, PREFIX and
                            // flag, CRLF, the header with name="a", a blank line, then 1.
                            body.append(LINE_END);
                            body.append(prefix);
                            body.append(BOUNDARY_FLAG);
                            body.append(LINE_END);

                            body.append("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
                            body.append(value);
                        }
                        bos.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }

                    // When bitmap is null, the image part is left out and the body holds only the
                    // text parts and the closing delimiter. If params is also null, the body is
                    // just the closing delimiter.
                    if (bitmap != null) {
                        body = new StringBuilder();
                        String BOUNDARY_FLAG2 = "--------------15-10-20;";
                        body.append(LINE_END);
                        body.append(prefix).append(BOUNDARY_FLAG2).append(LINE_END);
                        body.append("Content-Disposition: form-data;").append("name=\"").append("uploadimg").append("\"")
                                .append(";filename=\"").append("img.jpg").append("\"").append(LINE_END);
                        body.append("Content-Type: image/jpeg;").append(LINE_END);
                        body.append(LINE_END);
                        bos.write(body.toString().getBytes(StandardCharsets.UTF_8));

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // use jpeg format to compress bitmap.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                        byte[] bb = baos.toByteArray();
                        bos.write(bb); // write image bytes to BAOS of multi-part request
                    }

                    // The leading CRLF closes the last part, whether text or image, before the
                    // final delimiter with its trailing "--".
                    String end = LINE_END + prefix + BOUNDARY_FLAG + prefix + LINE_END;
                    bos.write(end.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // A failure here skips everything after it in the try, including the closing
                    // delimiter, and the partial buffer is still returned.
                    e.printStackTrace();
                }

                return bos.toByteArray();
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=--------------15-10-20;";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Works like uploadFormAndImage but with its own boundary. The file part is read from path and
     * sent under the field name video with content type video/mp4. A null or empty path sends only
     * the text parts.
     */
    public void uploadFormAndVideo(String url, final int what, final Handler handler,
                                   final HashMap<String, String> params, final String path) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                deliver(response);
            }

            public void deliver(String response) {
                Message message = new Message();
                message.what = what;
                message.obj = response;
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message message = new Message();
                message.obj = "error";
                message.what = what;
                handler.sendMessage(message);
            }
        }) {
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    StringBuilder body;
                    body = new StringBuilder();
                    // This boundary differs from the one used by the image methods, and it must
                    // match getBodyContentType below.
                    String prefix = "--", BOUNDARY_FLAG = "--------------20-05-12;", LINE_END = "\r\n";
                    if (params != null) {
                        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (value == null) {
                                continue;
                            }
                            body.append(LINE_END);
                            body.append(prefix);
                            body.append(BOUNDARY_FLAG);
                            body.append(LINE_END);

                            body.append("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
                            body.append(value);
                        }
                        bos.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }

                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        String contentType = "video/mp4";
                        body = new StringBuilder();
                        String BOUNDARY_FLAG2 = "--------------20-05-12;";
                        body.append(LINE_END);
                        body.append(prefix).append(BOUNDARY_FLAG2).append(LINE_END);
                        body.append("Content-Disposition: form-data;").append("name=\"").append("video").append("\"")
                                .append(";filename=\"").append("img.jpg").append("\"").append(LINE_END);
                        body.append("Content-Type: " + contentType + ";").append(LINE_END);
                        body.append(LINE_END);
                        bos.write(body.toString().getBytes(StandardCharsets.UTF_8));

                        // A missing file throws FileNotFoundException, an IOException caught
                        // below. By then the video part header is already in bos, and the closing
                        // delimiter is skipped.
                        InputStream input = new FileInputStream(file);
                        try {
                            // Copies the file in 1024-byte chunks, writing only len bytes of each;
                            // read returns -1 at end of file. The whole file is held in bos, and
                            // toByteArray copies it again when the body is returned.
                            byte[] bb = new byte[1024];
                            int len;
                            while ((len = input.read(bb)) != -1) {
                                bos.write(bb, 0, len);
                            }
                        } finally {
                            // Runs even when a read or write fails, so the file stream is always
                            // closed.
                            input.close();
                        }
                    }

                    String end = LINE_END + prefix + BOUNDARY_FLAG + prefix + LINE_END;
                    bos.write(end.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return bos.toByteArray();
            }

            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=--------------20-05-12;";
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1.0F));
        requestQueue.add(stringRequest);
    }
}
