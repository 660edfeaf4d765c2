package com.company.project.utils.baidu;

import com.company.project.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Baidu AI face API v3: face detection on a photo and the comparison of two faces. Calls block, so
 * they run off the main thread. The API host is the setting face.api.url (Java system property,
 * default Baidu's own), the app's keys the settings face.api.key and face.secret.key; each call
 * first fetches an access token with those keys.
 */
public class FaceMatch {
    private static final MediaType MEDIA_JSON = MediaType.parse("application/json;charset=utf-8");
    /**
     * One shared client, so calls reuse its connection pool; connect and read each time out after
     * 30 s.
     */
    private static final OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Detects a face in the photo.
     *
     * @param base64 the photo as Base64
     */
    public static BaseResult detect(String base64) throws Exception {
        Map<String, String> image = new HashMap<>();
        image.put("image", base64);
        image.put("image_type", "BASE64");
        // The body is a single object with the image and its type.
        return post("rest/2.0/face/v3/detect", JsonUtils.beanToJson(image));
    }

    /**
     * Compares the face of a stored photo with the face of a new one.
     *
     * @param url    address of the stored photo
     * @param base64 the new photo as Base64
     */
    public static BaseResult faceMatch(String url, String base64) throws Exception {
        // match takes a JSON array of two images: the stored one by URL first, the new photo
        // second.
        List<Map<String, String>> images = new ArrayList<>();
        Map<String, String> stored = new HashMap<>();
        stored.put("image", url);
        stored.put("image_type", "URL");
        images.add(stored);
        Map<String, String> taken = new HashMap<>();
        taken.put("image", base64);
        taken.put("image_type", "BASE64");
        images.add(taken);
        return post("rest/2.0/face/v3/match", JsonUtils.beanToJson(images));
    }

    private static BaseResult post(String path, String json) throws Exception {
        Request request = new Request.Builder()
                .url(getApiUrl() + path + "?access_token=" + getAccessToken())
                .post(RequestBody.create(MEDIA_JSON, json))
                .build();
        // The body is read whatever the HTTP status, so an error reply in JSON comes back through
        // error_code.
        String body = client.newCall(request).execute().body().string();
        return JsonUtils.jsonToBean(body, BaseResult.class);
    }

    private static String getAccessToken() throws Exception {
        Request request = new Request.Builder()
                .url(getApiUrl() + "oauth/2.0/token?grant_type=client_credentials&client_id="
                        + System.getProperty("face.api.key", "") + "&client_secret=" + System.getProperty("face.secret.key", ""))
                .post(RequestBody.create(MEDIA_JSON, ""))
                .build();
        String body = client.newCall(request).execute().body().string();
        Map map = JsonUtils.jsonToBean(body, Map.class);
        // without a token the face call goes out with an empty one, and the API answers its error
        return map == null || map.get("access_token") == null ? "" : (String) map.get("access_token");
    }

    private static String getApiUrl() {
        // Ends with '/' because the paths appended to it have no leading slash.
        return System.getProperty("face.api.url", "https://aip.baidubce.com/");
    }
}
