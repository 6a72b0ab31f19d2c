/*
 * Helpers for running a Robolectric class from main and showing its screens as text or a picture.
 * run drives JUnitCore, prints each failure's trace and exits with 0 on success or 1 otherwise.
 * print walks the activity's content views, and the top dialog if one is showing, writing one
 * indented line per visible text or image. savePng draws the window's decor view into a bitmap and
 * writes it as PNG.
 */
package com.ralrazo.labourcloud;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the README's commands: runs a Robolectric class from main(), prints what a screen shows and
 * saves it as a PNG.
 */
public class Screen {

    /**
     * Runs the class's tests and exits; Robolectric leaves a non-daemon thread behind.
     */
    public static void run(Class<?> runner) {
        Result result = JUnitCore.runClasses(runner);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints the shown views of the activity's content, and the dialog on top of it if any.
     */
    public static void print(String title, Activity activity) {
        System.out.println("== " + title + ": " + activity.getClass().getSimpleName());
        // Hidden views in the activity content are named; in a dialog they are left out.
        print(activity.findViewById(android.R.id.content), "  ", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is printed only while showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ", false);
        }
    }

    private static void print(View view, String indent, boolean showHidden) {
        // An invisible view ends the walk there, so its children are never printed, however
        // visible they are themselves.
        if (view.getVisibility() != View.VISIBLE) {
            if (showHidden) {
                System.out.println(indent + view.getClass().getSimpleName() + " (hidden)");
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text prints nothing. Multi-line text keeps its later lines indented under the
            // first.
            if (text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": "
                        + text.toString().replace("\n", "\n" + indent + "  "));
            }
        } else if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent, showHidden);
            }
        } else if (view.getBackground() != null || view instanceof ImageView) {
            System.out.println(indent + view.getClass().getSimpleName() + " (image)");
        }
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static void savePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Needs the decor laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the target directory if it is not there yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
