package com.transsion.fantasyfont.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.fonts.activity.OnlineViewActivity;
import com.transsion.fantasyfont.fonts.activity.Phone;
import com.transsion.fantasyfont.stubserver.FontServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app as a phone starts it. The font server replacement runs on
 * this machine, the manifest's Application starts, and the launcher opens with storage granted;
 * once the list has loaded, the texts on screen are printed and the screen is written to
 * target/screen.png. Run with: mvn -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        FontServer server = new FontServer();
        server.start();
        try {
            Phone.storage(true);
            Activity activity = Robolectric.buildActivity(OnlineViewActivity.class).setup().get();
            Phone.waitFor(() -> {
                RecyclerView grid = activity.findViewById(R.id.fonts_show_container);
                return grid != null && grid.getChildCount() > 1;
            });
            View screen = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(screen, texts);
            System.out.println("On screen:" + texts);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
