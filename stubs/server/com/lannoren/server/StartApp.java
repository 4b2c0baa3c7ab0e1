/*
 * The start command's host part: starts the stand-in server, launches MainActivity in Robolectric,
 * and prints what the home screen shows (and saves a picture of it where native graphics run).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.lannoren.server;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.GadgetUpdateService;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        DemoServer server = new DemoServer();
        System.setProperty("lannoren.api", "http://127.0.0.1:" + server.start(0));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.rvGadgets);
            // each gadget the update stores reloads the list: the rows are printed and drawn once it has ended
            Host.runUntil(() -> rows(list) > 0 && !Host.running(GadgetUpdateService.class), 30000);
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("Home screen: " + activity.getSupportActionBar().getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
                if (title == null) continue;
                int[] at = new int[2];
                title.getLocationInWindow(at);
                if (at[1] + title.getHeight() <= 800) {
                    System.out.println("  gadget: " + title.getText());
                }
            }
            save(root);
        } finally {
            server.stop();
        }
    }

    private static int rows(RecyclerView list) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += list.getChildAt(i).findViewById(R.id.tvTitle) == null ? 0 : 1;
        }
        return rows;
    }

    private static void save(View root) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/home.png");
        } catch (Exception | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
}
