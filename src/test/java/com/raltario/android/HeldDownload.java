/*
 * Holds one of the app's web requests open so a test can act mid-download. The constructor moves
 * AsyncTask work onto a single background thread and points http.proxyPort at a local
 * ServerSocket, so it must run before the download starts. awaitRequest blocks until the app
 * connects. finish closes that connection, waits for the task and restores the old port and inline
 * task running, so calls go constructor, awaitRequest, finish.
 */
package com.raltario.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Lets a test act while a download is under way: background tasks run on a thread of their own,
 * and the app's next web request reaches a proxy that holds it unanswered until finish().
 */
final class HeldDownload
{
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Port 0 takes any free port, bound to loopback only.
     */
    private final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    /**
     * Read before the constructor overrides the property, so finish can put the old value back;
     * when it was unset, the proxy port is left as is.
     */
    private final String standInPort = System.getProperty("http.proxyPort");
    private Socket request;

    HeldDownload() throws IOException
    {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // accept throws after 10 seconds instead of hanging when no request arrives.
        proxy.setSoTimeout(10000);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Returns once the app has sent its request: the download is now under way. */
    void awaitRequest() throws IOException
    {
        request = proxy.accept();
    }

    /** Drops the held request (the app sees the connection fail), waits for the task to end. */
    void finish() throws Exception
    {
        request.close();
        proxy.close();
        executor.shutdown();
        if (!executor.awaitTermination(10, TimeUnit.SECONDS))
            throw new AssertionError("the background task did not end");
        if (standInPort != null)
            System.setProperty("http.proxyPort", standInPort);
        // Tasks run inline on the calling thread again for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }
}
