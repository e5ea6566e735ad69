/*
 * Sends app requests through OkGo to one base address and reports results to an OnHttpCallBack.
 * Each post variant first adds the stored user id and then the caller's params. post and upload
 * read a JSON envelope: they pass the "data" field on status 200 and toast "msg" otherwise, while
 * postSimple and testPost pass the raw body. Every variant except testPost shares the static
 * alertDialog, so overlapping requests reuse whichever dialog is showing and the first one to
 * finish dismisses it. download queues a file with OkDownload unless a task already exists for
 * that URL.
 */
package com.ice.yizhuangyuan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.ice.yizhuangyuan.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Read once from the "yizhuangyuan.baseUrl" system property, falling back to the default,
     * which ends in "/"; every request path is appended directly to it.
     */
    public static final String baseUrl = System.getProperty("yizhuangyuan.baseUrl", "http://www.api-host.example/");
    /**
     * Reads the same property key and default as baseUrl, so both fields always hold the same
     * value.
     */
    public static final String imageUrl = System.getProperty("yizhuangyuan.baseUrl", "http://www.api-host.example/");
    /**
     * Ends in "#", so any route appended after it lands in the URL fragment.
     */
    public static final String vueBaseUrl = "http://www.api-host.example/yizhuangyuanvue/#";
    public static final String webBaseUrl = "http://www.api-host.example/web/";
    /**
     * The one progress dialog shared by all requests; it is set in onStart and reset to null in
     * every onFinish.
     */
    private static android.app.AlertDialog alertDialog = null;

    /**
     * The request is tagged with the activity, so OkGo can cancel it by that tag; params must be
     * non-null because its entrySet is iterated.
     */
    public static void post(final Activity activity, final String url, Map<String, String> params, final OnHttpCallBack onHttpCallBack) {
        // A builder is made on every call, but it is shown only if no other request's dialog is on
        // screen.
        View progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        final android.app.AlertDialog.Builder builder = MyUtils.INSTANCE.initTransparentDialog(activity, progressView);
        HttpParams httpParams = new HttpParams();
        // An empty stored id means no user is logged in, and then no user_id field is sent; the
        // caller's entries are put after it.
        if (!TextUtils.isEmpty(SharedPreferenceUtil.Companion.init(activity).get("user_id", ""))) {
            httpParams.put("user_id", SharedPreferenceUtil.Companion.init(activity).get("user_id", ""));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpParams.put(entry.getKey(), entry.getValue());
        }
        OkGo.<String>post(baseUrl + url).tag(activity).params(httpParams).execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                // If another request's dialog is already showing, this request shows none and
                // relies on that one.
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog = builder.show();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // A body that is not JSON throws JSONException, which is only printed, so
                    // onSuccess is skipped while onFinish still runs.
                    JSONObject jsonObject = new JSONObject(response.body());
                    // For example, {"status":200,"data":{"id":1}} passes "{"id":1}" to the
                    // callback, so an object or array in data arrives as its JSON text. A missing
                    // status key throws and is caught below.
                    if (jsonObject.getInt("status") == 200) {
                        onHttpCallBack.onSuccess(jsonObject.get("data").toString());
                    } else {
                        // the chapter list request shows no error message
                        if (!url.equals("mobile/studyIndex/chaptersList")) {
                            // A missing "msg" key throws JSONException here, which is caught, so
                            // no toast appears.
                            MyUtils.INSTANCE.toast(activity.getApplicationContext(), jsonObject.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Transport and HTTP failures show only this fixed message; the callback's
                // onSuccess is not called, and cleanup is left to onFinish.
                MyUtils.INSTANCE.toast(activity.getApplicationContext(), "服务器繁忙");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The caller's onFinish runs before the dialog is dismissed, on success and on
                // error alike.
                onHttpCallBack.onFinish();
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Cleared even when the dialog was not showing, so the next request's onStart
                // builds and shows a fresh one.
                alertDialog = null;
            }
        });
    }

    /**
     * Same flow as the four-argument post, except that the caller picks the cancel tag and every
     * non-200 message is toasted, with no chapter-list exception.
     */
    public static void post(final Activity activity, final String url, Map<String, String> params, Object tag, final OnHttpCallBack onHttpCallBack) {
        View progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        final AlertDialog.Builder builder = MyUtils.INSTANCE.initTransparentDialog(activity, progressView);
        HttpParams httpParams = new HttpParams();
        if (!TextUtils.isEmpty(SharedPreferenceUtil.Companion.init(activity).get("user_id", ""))) {
            httpParams.put("user_id", SharedPreferenceUtil.Companion.init(activity).get("user_id", ""));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpParams.put(entry.getKey(), entry.getValue());
        }
        OkGo.<String>post(baseUrl + url).tag(tag).params(httpParams).execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog = builder.show();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    if (jsonObject.getInt("status") == 200) {
                        onHttpCallBack.onSuccess(jsonObject.get("data").toString());
                    } else {
                        MyUtils.INSTANCE.toast(activity.getApplicationContext(), jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                MyUtils.INSTANCE.toast(activity.getApplicationContext(), "服务器繁忙");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                onHttpCallBack.onFinish();
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
        });
    }

    /**
     * Skips the envelope check: the whole response body goes to the callback, so the caller must
     * read status and data itself.
     */
    public static void postSimple(final Activity activity, final String url, Map<String, String> params, final OnHttpCallBack onHttpCallBack) {
        View progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        final android.app.AlertDialog.Builder builder = MyUtils.INSTANCE.initTransparentDialog(activity, progressView);
        HttpParams httpParams = new HttpParams();
        if (!TextUtils.isEmpty(SharedPreferenceUtil.Companion.init(activity).get("user_id", ""))) {
            httpParams.put("user_id", SharedPreferenceUtil.Companion.init(activity).get("user_id", ""));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpParams.put(entry.getKey(), entry.getValue());
        }
        OkGo.<String>post(baseUrl + url).tag(activity).params(httpParams).execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog = builder.show();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // Any JSONException thrown from the caller's own parsing in onSuccess is
                    // caught and printed here rather than left to propagate.
                    onHttpCallBack.onSuccess(response.body());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                MyUtils.INSTANCE.toast(activity.getApplicationContext(), "服务器繁忙");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                onHttpCallBack.onFinish();
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
        });
    }

    /**
     * Tagged form of postSimple; the caller's tag lets the request be cancelled separately from
     * other requests on the same activity.
     */
    public static void postSimple(final Activity activity, final String url, Map<String, String> params, Object tag, final OnHttpCallBack onHttpCallBack) {
        View progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        final android.app.AlertDialog.Builder builder = MyUtils.INSTANCE.initTransparentDialog(activity, progressView);
        HttpParams httpParams = new HttpParams();
        if (!TextUtils.isEmpty(SharedPreferenceUtil.Companion.init(activity).get("user_id", ""))) {
            httpParams.put("user_id", SharedPreferenceUtil.Companion.init(activity).get("user_id", ""));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpParams.put(entry.getKey(), entry.getValue());
        }
        OkGo.<String>post(baseUrl + url).tag(tag).params(httpParams).execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog = builder.show();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                try {
                    onHttpCallBack.onSuccess(response.body());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                MyUtils.INSTANCE.toast(activity.getApplicationContext(), "服务器繁忙");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                onHttpCallBack.onFinish();
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
        });
    }

    /**
     * Sends one multipart part named "file" to the fixed upload endpoint; unlike post, it adds no
     * user_id field.
     */
    public static void upload(final Activity activity, File file, final OnHttpCallBack onHttpCallBack) {
        View progressView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        final android.app.AlertDialog.Builder builder = MyUtils.INSTANCE.initTransparentDialog(activity, progressView);
        HttpParams httpParams = new HttpParams();
        httpParams.put("file", file);
        // isMultipart(true) forces a multipart body, and the response uses the same
        // status/data/msg envelope as post.
        OkGo.<String>post(baseUrl + "mobile/MobileBase/upload").tag(activity).isMultipart(true).params(httpParams).execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                if (alertDialog == null || !alertDialog.isShowing()) {
                    alertDialog = builder.show();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    if (jsonObject.getInt("status") == 200) {
                        onHttpCallBack.onSuccess(jsonObject.get("data").toString());
                    } else {
                        MyUtils.INSTANCE.toast(activity.getApplicationContext(), jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                MyUtils.INSTANCE.toast(activity.getApplicationContext(), "服务器繁忙");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                onHttpCallBack.onFinish();
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
        });
    }

    /**
     * Sends no user_id, shows no dialog and no error toast, and tags every call with the fixed
     * string "okgo". Because it does not override onFinish, the callback's onFinish is never
     * called.
     */
    public static void testPost(String url, Map<String, String> params, final OnHttpCallBack onHttpCallBack) {
        HttpParams httpParams = new HttpParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            httpParams.put(entry.getKey(), entry.getValue());
        }
        OkGo.<String>post(baseUrl + url).tag("okgo").params(httpParams).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // The raw body is passed through as in postSimple, and JSONExceptions from the
                    // callback are only printed.
                    onHttpCallBack.onSuccess(response.body());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * url is both the request address and the OkDownload task id. type, name and cat are stored
     * with the task as extra1 to extra3, with type turned into a string.
     */
    public static void download(Context context, String url, int type, String name, String cat) {
        // Any task registered under this url blocks a new download, not only one that has
        // finished.
        if (OkDownload.getInstance().getTask(url) != null) {
            MyUtils.INSTANCE.toast(context, "已下载");
        } else {
            GetRequest<File> request = OkGo.get(url);
            // save() stores the task record before start(), so the extras and the
            // LogDownloadListener are attached before transfer begins. Files go into a
            // "yizhuangyuan" folder under external storage.
            OkDownload.request(url, request)
                    .folder(Environment.getExternalStorageDirectory().getAbsolutePath() + "/yizhuangyuan/")
                    .extra1(type + "")
                    .extra2(name)
                    .extra3(cat)
                    .save()
                    .register(new LogDownloadListener())
                    .start();
            // This toast appears as soon as the task is queued, before any data arrives.
            MyUtils.INSTANCE.toast(context, "正在下载");
        }
    }

    /**
     * onSuccess may throw JSONException, which each helper catches and prints. onFinish is
     * optional and does nothing by default; every helper except testPost calls it after success or
     * failure.
     */
    public abstract static class OnHttpCallBack {
        public abstract void onSuccess(String result) throws JSONException;

        public void onFinish() {
        }
    }
}
