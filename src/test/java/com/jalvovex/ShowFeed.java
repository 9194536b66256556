/*
 * Runs and steers the Python stub server as a child process, and provides the waiting and
 * row-reading helpers that FeedTest imports. Its own show test starts the server, prints each home
 * row and stops the server in finally. The server's Process lives in one static field, so
 * stopServer and signalServer always act on the most recently started server.
 */
package com.jalvovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalvovex.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start command (README): the stub server of stubs/, then the launcher activity under
 * Robolectric; prints the rows of the home feed, a line each. Its helpers serve FeedTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowFeed {

    private static Process server;

    static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
        // Polls the port until a connection succeeds, failing after 100 tries 50 ms apart, about
        // five seconds; 8808 is also the port in ApiClient's default base URL.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", 8808)) {
                return;
            } catch (IOException e) {
                assertTrue("stub server not up", i < 100);
                Thread.sleep(50);
            }
        }
    }

    static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the exit means the old process is gone before a following startServer
        // launches another.
        server.waitFor();
    }

    /** Sends the stub server a signal: STOP holds its answers, CONT sends them, KILL drops them. */
    static void signalServer(String signal) throws Exception {
        // The signal name goes straight into kill -NAME, so it must be a name the shell's kill
        // accepts.
        new ProcessBuilder("sh", "-c", "kill -" + signal + " " + server.pid()).start().waitFor();
    }

    /** Runs the main looper, and its clock, until done holds. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Each round sleeps 10 ms of real time, letting OkHttp's threads progress, then advances
        // the main looper's clock by 100 ms so timers and animations run. It fails after 1000
        // rounds, about 10 s real time and 100 s of looper time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The text that each row of the list shows, ad rows included. */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates and binds a fresh holder for every position, so rows off screen are read too
            // and the list's own views are left untouched.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView).getText().toString());
        }
        return rows;
    }

    /** Starts the launcher activity and waits for the home feed's first page. */
    static MainActivity startHome() throws Exception {
        // The refresh spinner going off marks the end of the home feed's first load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refreshl_home_fragment);
        waitFor(() -> !refresh.isRefreshing());
        return activity;
    }

    @Test
    public void show() throws Exception {
        startServer();
        try {
            for (String row : rows(startHome().findViewById(R.id.recycle_view_home_fragment))) {
                System.out.println(row);
            }
        } finally {
            stopServer();
        }
    }
}
