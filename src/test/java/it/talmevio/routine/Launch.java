package it.talmevio.routine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the Routine server stand-in, then MainActivity as the launcher builds it,
 * with the texts on its screen printed. Outside surefire's default includes, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        RoutineServer server = RoutineServer.start(new File("stubs/routine.json"));
        System.out.println("Routine server stand-in, pairing link: " + server.link());
        print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
        server.stop();
    }

    static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence shown = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (shown != null) System.out.println(shown);
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
