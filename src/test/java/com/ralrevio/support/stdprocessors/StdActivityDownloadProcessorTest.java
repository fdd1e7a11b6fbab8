/*
 * Checks that a StdActivityDownloadProcessor whose summaries request fails goes back to accepting
 * starts. A dynamic proxy stands in for the ActivityDownload capability: it counts
 * downloadSummaries calls and answers each one with CONNECTION_ERROR. The constructor issues the
 * first request, and then start() must return OK and issue a second. The Parent stub reports a
 * paired sensor with id 1 and uses the Robolectric application as its context.
 */
package com.ralrevio.support.stdprocessors;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ActivityDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * A refused summaries request returns the processor to Ready, so the next start is taken rather
 * than answered BUSY. One test, because StdApp can be started once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StdActivityDownloadProcessorTest {

    @Test
    public void refusedSummariesRequestLeavesProcessorReady() {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // still increment the count.
        final int[] requests = {0};
        ActivityDownload cap = (ActivityDownload) Proxy.newProxyInstance(
                ActivityDownload.class.getClassLoader(), new Class<?>[] {ActivityDownload.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("downloadSummaries")) {
                        requests[0]++;
                        return ActivityDownload.ActivityDownloadResult.CONNECTION_ERROR;
                    }
                    // Every other capability method answers false if it returns boolean and null
                    // otherwise, so the processor sees no extra support. A primitive boolean
                    // return needs a non-null value, or the proxy call would fail on unboxing.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });

        // The constructor makes the first start, which the sensor refuses.
        StdActivityDownloadProcessor processor = new StdActivityDownloadProcessor(parent(), cap);
        assertEquals(1, requests[0]);

        // The count going from 1 to 2 shows that start made a fresh request rather than reporting
        // the earlier refusal.
        assertEquals(StdActivityDownloadProcessor.Result.OK, processor.start());
        assertEquals(2, requests[0]);
    }

    private static StdActivityDownloadProcessor.Parent parent() {
        return new StdActivityDownloadProcessor.Parent() {
            @Override
            public boolean isSensorPaired() {
                return true;
            }

            @NonNull
            @Override
            public String getSensorName() {
                return "TICKR X";
            }

            @NonNull
            @Override
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public int getSensorId() {
                return 1;
            }
        };
    }
}
