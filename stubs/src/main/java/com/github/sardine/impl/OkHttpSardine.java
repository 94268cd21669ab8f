/*
 * Stand-in for the OkHttp-backed Sardine WebDAV client the app builds from its OkHttpClient
 * (no served Sardine takes an OkHttpClient). Only the members the app calls, over OkHttp 3;
 * resources and errors are lookfirst sardine's DavResource and SardineException, and PROPFIND
 * answers are parsed by its SardineUtil.
 */
package com.github.sardine.impl;

import com.github.sardine.DavResource;
import com.github.sardine.model.Allprop;
import com.github.sardine.model.Multistatus;
import com.github.sardine.model.Propfind;
import com.github.sardine.model.Response;
import com.github.sardine.util.SardineUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpSardine {

    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    private final OkHttpClient client;
    private String authorization;

    public OkHttpSardine(OkHttpClient client) {
        this.client = client;
    }

    /** Sends Basic credentials with every request. */
    public void setCredentials(String username, String password) {
        this.authorization = Credentials.basic(username, password, StandardCharsets.UTF_8);
    }

    /** A PROPFIND of the resource alone: true on 2xx, false on 404. */
    public boolean exists(String url) throws IOException {
        okhttp3.Response response = execute(propfind(url, "0"));
        try {
            if (response.code() == 404) {
                return false;
            }
            check(response);
            return true;
        } finally {
            response.close();
        }
    }

    /** The resources at depth 1; as in Sardine, the folder itself comes first. */
    public List<DavResource> list(String url) throws IOException {
        return propfindResources(url, "1");
    }

    /** The resource itself (depth 0); a missing one throws SardineException with status 404. */
    public DavResource getResource(String url) throws IOException {
        List<DavResource> resources = propfindResources(url, "0");
        if (resources.isEmpty()) {
            throw new SardineException("No resource", 404, "Not Found");
        }
        return resources.get(0);
    }

    /** The body of a GET; the caller closes it. */
    public InputStream get(String url) throws IOException {
        okhttp3.Response response = execute(request(url).get().build());
        try {
            check(response);
        } catch (IOException e) {
            response.close();
            throw e;
        }
        return response.body().byteStream();
    }

    public void put(String url, byte[] data) throws IOException {
        run(request(url).put(RequestBody.create(null, data)).build());
    }

    public void delete(String url) throws IOException {
        run(request(url).delete().build());
    }

    public void createDirectory(String url) throws IOException {
        run(request(url).method("MKCOL", null).build());
    }

    /** Moves the resource, replacing an existing destination. */
    public void move(String sourceUrl, String destinationUrl) throws IOException {
        run(request(sourceUrl)
                .method("MOVE", null)
                .header("Destination", okhttp3.HttpUrl.get(destinationUrl).toString())
                .header("Overwrite", "T")
                .build());
    }

    private List<DavResource> propfindResources(String url, String depth) throws IOException {
        okhttp3.Response response = execute(propfind(url, depth));
        Multistatus multistatus;
        try {
            check(response);
            multistatus = SardineUtil.unmarshal(response.body().byteStream());
        } finally {
            response.close();
        }
        List<DavResource> resources = new ArrayList<>();
        for (Response r : multistatus.getResponse()) {
            try {
                resources.add(new DavResource(r));
            } catch (URISyntaxException e) {
                // An entry whose href is not a URI is skipped, as Sardine does.
            }
        }
        return resources;
    }

    private Request propfind(String url, String depth) throws IOException {
        Propfind body = new Propfind();
        body.setAllprop(new Allprop());
        return request(url)
                .header("Depth", depth)
                .method("PROPFIND", RequestBody.create(XML, SardineUtil.toXml(body)))
                .build();
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private okhttp3.Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    private void run(Request request) throws IOException {
        okhttp3.Response response = execute(request);
        try {
            check(response);
        } finally {
            response.close();
        }
    }

    private static void check(okhttp3.Response response) throws SardineException {
        if (!response.isSuccessful()) {
            throw new SardineException("Unexpected response", response.code(), response.message());
        }
    }
}
