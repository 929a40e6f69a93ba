/*
 * Sends SDK requests to a server whose base URL comes from the aceband.server system property. It
 * uses one shared OkHttp client and delivers every outcome on the main thread through one shared
 * Handler. call builds base/path?query, uses POST when there is a body, and sends HTTP 200 to
 * onResponse. Any other status, an I/O failure or an unparsable base URL goes to onFail. The
 * public methods wrap single endpoints. checkAppid validates and stores the authorization result,
 * and getStatisticsData saves the daily totals locally before passing the body on.
 */
package com.dramerel.aceband.ble.net;

import android.os.Handler;
import android.os.Looper;

import com.dramerel.aceband.ble.database.op.StatisSleepRecordOp;
import com.dramerel.aceband.ble.database.op.StatisStepRecordOp;
import com.dramerel.aceband.ble.net.pojo.CheckAppIdResult;
import com.dramerel.aceband.ble.net.pub.HttpTaskCallback;
import com.dramerel.aceband.sdk.AuthorizeCallback;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * SDK的服务器接口，都是异步的，回调在主线程执行。
 * 服务器地址来自系统属性 aceband.server，没有设置时请求都回调onFail
 */
public class HttpUtil {
    static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread made the
     * request.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 请求 服务器地址/path?query，有body时为POST；成功(HTTP 200)时回调onResponse，否则回调onFail
     */
    static void call(String path, String[] query, RequestBody body, final HttpTaskCallback callback) {
        // With the property unset, the empty default does not parse, so base is null.
        HttpUrl base = HttpUrl.parse(System.getProperty("aceband.server", ""));
        if (base == null) {
            // Even this early failure is posted instead of called directly, so callers always get
            // the callback later and on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail("aceband.server is not set");
                }
            });
            return;
        }
        HttpUrl.Builder url = base.newBuilder().addPathSegment(path);
        // query holds alternating name and value entries, so its length must be even. A pair whose
        // value is null is skipped: {"uid","u1","lasttime",null} yields only ?uid=u1.
        for (int i = 0; query != null && i < query.length; i += 2) {
            if (query[i + 1] != null) {
                url.addQueryParameter(query[i], query[i + 1]);
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // Without a body the request stays a GET.
        if (body != null) {
            request.post(body);
        }
        // enqueue runs the request on OkHttp's own threads; both outcomes are handed back through
        // mainHandler.
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null message into the text "null", so onFail
                        // never receives null.
                        callback.onFail(String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final int code = response.code();
                // The body is read here on the network thread before posting, since reading it
                // does I/O.
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only exactly 200 counts as success; any other status, including other
                        // 2xx codes, passes the body text to onFail.
                        if (code == 200) {
                            callback.onResponse(body);
                        } else {
                            callback.onFail(body);
                        }
                    }
                });
            }
        });
    }

    /**
     * 验证AppId，成功时把结果保存到 key_appidresult
     */
    public static void checkAppid(String appId, String appKey, String packageName, final AuthorizeCallback callback) {
        // Sends the credentials as a form-encoded POST body.
        RequestBody body = new FormEncodingBuilder().add("appid", appId).add("appkey", appKey)
                .add("package", packageName).build();
        call("checkappid", null, body, new HttpTaskCallback() {
            @Override
            public void onFail(String errorMsg) {
                callback.onError(new Exception(errorMsg));
            }

            @Override
            public void onResponse(String val) {
                CheckAppIdResult result = null;
                try {
                    // A parse error goes to onError and stops here.
                    result = new Gson().fromJson(val, CheckAppIdResult.class);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                // Gson gives null for an empty body. Both scode and expire must be present before
                // anything is stored.
                if (result == null || result.scode == null || result.expire == null) {
                    callback.onError(new Exception(val));
                    return;
                }
                // The raw JSON is stored only after validation, and before onComplete, so the
                // callback can already read it.
                PrefUtil.writePreference("key_appidresult", val);
                callback.onComplete(result.scode, result.expire);
            }
        });
    }

    public static void getServerHasDataDate(String uid, HttpTaskCallback callback) {
        call("hasdatadate", new String[]{"uid", uid}, null, callback);
    }

    public static void changeTargetSteps(String uid, int targetSteps, HttpTaskCallback callback) {
        RequestBody body = new FormEncodingBuilder().add("uid", uid).add("steps", String.valueOf(targetSteps)).build();
        call("targetsteps", null, body, callback);
    }

    /**
     * @param kind "heart", "sleep" 或 "step"，日期为yyyyMMdd
     */
    public static void getSportSleepInfoByDate(String uid, String startDate, String endDate, String kind, HttpTaskCallback callback) {
        // Sent as a GET; a null date or kind drops that parameter.
        call("sportsleepinfo", new String[]{"uid", uid, "start", startDate, "end", endDate, "kind", kind}, null, callback);
    }

    /**
     * 拉取lastTime之后的每日统计 {"steps":[{date,step,distance,calorie}],"sleeps":[{date,deep,light}]}，存入本地统计表
     */
    public static void getStatisticsData(final String uid, String lastTime, final HttpTaskCallback callback) {
        call("statistics", new String[]{"uid", uid, "lasttime", lastTime}, null, new HttpTaskCallback() {
            @Override
            public void onFail(String errorMsg) {
                callback.onFail(errorMsg);
            }

            @Override
            public void onResponse(String val) {
                try {
                    // Parsing and saving run on the main thread inside this callback. A missing
                    // field or a wrong JSON shape throws and sends the raw body to onFail. Rows
                    // saved before the throw stay saved, since no transaction wraps these inserts.
                    JsonObject data = JsonParser.parseString(val).getAsJsonObject();
                    JsonArray steps = data.getAsJsonArray("steps");
                    // A missing "steps" or "sleeps" array is treated as empty.
                    for (int i = 0; steps != null && i < steps.size(); i++) {
                        JsonObject s = steps.get(i).getAsJsonObject();
                        StatisStepRecordOp.saveStepRecord(uid, s.get("date").getAsInt(), s.get("step").getAsInt(),
                                s.get("distance").getAsInt(), s.get("calorie").getAsInt());
                    }
                    JsonArray sleeps = data.getAsJsonArray("sleeps");
                    for (int i = 0; sleeps != null && i < sleeps.size(); i++) {
                        JsonObject s = sleeps.get(i).getAsJsonObject();
                        StatisSleepRecordOp.saveSleepRecord(uid, s.get("date").getAsInt(), s.get("deep").getAsInt(),
                                s.get("light").getAsInt());
                    }
                } catch (Exception e) {
                    callback.onFail(val);
                    return;
                }
                // Reached only after every entry has been saved.
                callback.onResponse(val);
            }
        });
    }

    /**
     * 上传未同步的记录
     */
    public static void uploadData(String uid, String json, HttpTaskCallback callback) {
        // The records JSON travels as the form field "data" next to the uid.
        RequestBody body = new FormEncodingBuilder().add("uid", uid).add("data", json).build();
        call("upload", null, body, callback);
    }
}
