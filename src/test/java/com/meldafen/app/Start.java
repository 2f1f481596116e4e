package com.meldafen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Arranque de la app en Robolectric, como lo haría el launcher de un teléfono: abre la
// actividad MAIN/LAUNCHER del manifest, guarda la ventana dibujada en target/screen.png y
// dice qué pantalla se ve. No es un test: `mvn -q test -Dtest=Start` lo ejecuta.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        String screen = activity.findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE ? "loading"
                : activity.findViewById(R.id.noInternetLayout).getVisibility() == View.VISIBLE ? "no-internet"
                : "page";
        System.out.println("Pantalla: " + screen + " (target/screen.png)");
    }
}
