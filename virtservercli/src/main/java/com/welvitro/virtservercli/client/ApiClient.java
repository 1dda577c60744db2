/*
 * Builds and runs the client's HTTP calls. buildCall turns a path, query pairs, headers and a body
 * into an OkHttp Call against basePath, and execute runs that call synchronously, then returns the
 * body text or throws ApiException. Base path, credentials and default headers are read only when
 * buildCall runs, so they must be set before a call is built. Every call goes through the one
 * OkHttpClient, so setVerifyingSsl affects all calls made after it.
 */
package com.welvitro.virtservercli.client;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP client of the virt server API. Calls are built against the base path and sent with OkHttp.
 */
public class ApiClient {

    private String basePath;
    private String username;
    private String password;
    /**
     * Copied into each call's headers first, so a per-call header with the same name replaces the
     * default one.
     */
    private final Map<String, String> defaultHeaderMap = new HashMap<>();
    /**
     * Shared by every call; setVerifyingSsl changes its socket factory and host name verifier in
     * place.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson json = new Gson();

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ApiClient addDefaultHeader(String key, String value) {
        defaultHeaderMap.put(key, value);
        return this;
    }

    /**
     * With false, any server certificate and host name is accepted.
     */
    public ApiClient setVerifyingSsl(boolean verifyingSsl) {
        // With true nothing is touched, so the client keeps its default trust and host name
        // checks; true after false does not bring them back.
        if (!verifyingSsl) {
            // Neither check method throws, so every certificate chain passes.
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                httpClient.setSslSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            // Returns true for every host, so the name in the certificate is never compared.
            httpClient.setHostnameVerifier((hostname, session) -> true);
        }
        return this;
    }

    /**
     * Null becomes "", anything else String.valueOf, e.g. 7 gives "7".
     */
    public String parameterToString(Object param) {
        return param == null ? "" : String.valueOf(param);
    }

    /**
     * Gives at most one pair and never reads collectionFormat, e.g. ("csv", "virtID", 7) gives
     * [virtID=7]; a null or empty name, or a null value, gives an empty list.
     */
    public List<Pair> parameterToPairs(String collectionFormat, String name, Object value) {
        if (name == null || name.isEmpty() || value == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Pair(name, parameterToString(value)));
    }

    /**
     * Returns null when no type is accepted, so no Accept header is sent.
     */
    public String selectHeaderAccept(String[] accepts) {
        // The accepted types are joined with commas, e.g. {"application/json", "text/plain"} gives
        // "application/json,text/plain".
        return accepts.length == 0 ? null : String.join(",", accepts);
    }

    public String selectHeaderContentType(String[] contentTypes) {
        // Only the first listed type is used; with none, JSON is assumed.
        return contentTypes.length == 0 ? "application/json" : contentTypes[0];
    }

    /**
     * Builds a call to basePath + path. A File body is sent as it is, with the Content-Type of
     * headerParams; any other body is sent as JSON.
     */
    public Call buildCall(String path, String method, List<Pair> queryParams, Object body, Map<String, String> headerParams,
                          Map<String, Object> formParams, String[] authNames, Object progressRequestListener) throws ApiException {
        // The two are joined as plain text, so the path must begin with "/" unless basePath ends
        // with one.
        HttpUrl.Builder url = HttpUrl.parse(basePath + path).newBuilder();
        if (queryParams != null) {
            for (Pair param : queryParams) {
                url.addQueryParameter(param.getName(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // Defaults go in first, then the call's own headers, then Authorization, each overriding
        // the one before; headerParams and authNames must be non-null.
        Map<String, String> headers = new HashMap<>(defaultHeaderMap);
        headers.putAll(headerParams);
        if (Arrays.asList(authNames).contains("basicAuth") && username != null && password != null) {
            headers.put("Authorization", Credentials.basic(username, password));
        }
        headers.forEach(request::header);

        // The body's media type comes from the merged headers, so a Content-Type header passed by
        // the caller decides how a File is labelled.
        MediaType contentType = MediaType.parse(headers.getOrDefault("Content-Type", "application/json"));
        RequestBody requestBody = null;
        if (body instanceof File) {
            requestBody = RequestBody.create(contentType, (File) body);
        } else if (body != null) {
            requestBody = RequestBody.create(contentType, json.toJson(body));
        } else if (HttpMethod.requiresRequestBody(method)) {
            requestBody = RequestBody.create(contentType, new byte[0]);
        }
        return httpClient.newCall(request.method(method, requestBody).build());
    }

    /**
     * Runs the call. A non-2xx answer throws ApiException with its status code and body; so does
     * a call that got no answer, with the cause's message.
     */
    public <T> ApiResponse<T> execute(Call call, Class<T> returnType) throws ApiException {
        try {
            Response response = call.execute();
            // The body is read before the status check so that an error answer's text can be put
            // into the ApiException.
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new ApiException(response.code(), body);
            }
            // The data is the body String itself, so returnType must be String or one of its
            // supertypes, or the cast throws ClassCastException; a null returnType gives null
            // data.
            return new ApiResponse<>(returnType == null ? null : returnType.cast(body));
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
