/*
 * Stand-in for the runtime library's InstrumentationCallbacks (see README): only what the rewritten
 * code calls. Each call prints one line; a replaced call hands on to the call it replaces.
 */
package com.appdynamics.eumagent.runtime;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class InstrumentationCallbacks {

    public static void requestAboutToBeSent(URLConnection connection) {
        print("requestAboutToBeSent", connection.getURL());
    }

    public static void requestSent(URLConnection connection) {
        print("requestSent", connection.getURL());
    }

    public static void networkError(URLConnection connection, IOException error) {
        print("networkError", connection.getURL() + " " + error);
    }

    public static void requestHarvestable(URLConnection connection) {
        print("requestHarvestable", connection.getURL());
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        print("getInputStream", connection.getURL());
        return connection.getInputStream();
    }

    public static InputStream getErrorStream(HttpURLConnection connection) {
        print("getErrorStream", connection.getURL());
        return connection.getErrorStream();
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        print("execute", request.getURI());
        return client.execute(request);
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) throws IOException {
        print("execute", request.getURI());
        return client.execute(request, context);
    }

    public static HttpResponse execute(HttpClient client, HttpHost host, HttpRequest request) throws IOException {
        print("execute", host + request.getRequestLine().getUri());
        return client.execute(host, request);
    }

    public static HttpResponse execute(HttpClient client, HttpHost host, HttpRequest request, HttpContext context) throws IOException {
        print("execute", host + request.getRequestLine().getUri());
        return client.execute(host, request, context);
    }

    public static Object execute(HttpClient client, HttpUriRequest request, ResponseHandler<?> handler) throws IOException {
        print("execute", request.getURI());
        return client.execute(request, handler);
    }

    public static Object execute(HttpClient client, HttpUriRequest request, ResponseHandler<?> handler, HttpContext context) throws IOException {
        print("execute", request.getURI());
        return client.execute(request, handler, context);
    }

    public static Object execute(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler<?> handler) throws IOException {
        print("execute", host + request.getRequestLine().getUri());
        return client.execute(host, request, handler);
    }

    public static Object execute(HttpClient client, HttpHost host, HttpRequest request, ResponseHandler<?> handler, HttpContext context) throws IOException {
        print("execute", host + request.getRequestLine().getUri());
        return client.execute(host, request, handler, context);
    }

    public static void onCreateCalled(Activity activity) {
        print("onCreateCalled", activity.getClass().getName());
    }

    public static void onStartCalled(Activity activity) {
        print("onStartCalled", activity.getClass().getName());
    }

    public static void onRestartCalled(Activity activity) {
        print("onRestartCalled", activity.getClass().getName());
    }

    public static void onResumeCalled(Activity activity) {
        print("onResumeCalled", activity.getClass().getName());
    }

    public static void onPauseCalled(Activity activity) {
        print("onPauseCalled", activity.getClass().getName());
    }

    public static void onStopCalled(Activity activity) {
        print("onStopCalled", activity.getClass().getName());
    }

    public static void onDestroyCalled(Activity activity) {
        print("onDestroyCalled", activity.getClass().getName());
    }

    private static void print(String call, Object subject) {
        System.out.println("[runtime] " + call + " " + subject);
    }
}
