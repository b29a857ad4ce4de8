package istat.android.base.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import istat.android.base.interfaces.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for istat.android.base's ToolKits: word, number, stream, screen, keyboard, permission,
 * dialog, date and media-file helpers.
 */
public final class ToolKits {
    private ToolKits() {
    }

    public static final class Word {
        private Word() {
        }

        public static int parseInt(Object o) {
            if (o instanceof Number) return ((Number) o).intValue();
            if (o == null) return 0;
            try {
                return Integer.parseInt(o.toString().trim());
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(o.toString().trim());
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }

        public static String parseString(Object o) {
            return o != null ? o.toString() : null;
        }

        public static boolean parseBoolean(Object o) {
            if (o instanceof Boolean) return (Boolean) o;
            return o != null && Boolean.parseBoolean(o.toString().trim());
        }

        public static String beginByUpperCase(String word) {
            if (word == null || word.isEmpty()) return word;
            return word.substring(0, 1).toUpperCase(Locale.getDefault()) + word.substring(1);
        }

        public static String beginByLowerCase(String word) {
            if (word == null || word.isEmpty()) return word;
            return word.substring(0, 1).toLowerCase(Locale.getDefault()) + word.substring(1);
        }

        /** Capitalised, trimmed, and ended by the given mark unless it already ends with punctuation. */
        public static String toSentence(String text, String end) {
            if (text == null) return null;
            String s = beginByUpperCase(text.trim());
            if (s.isEmpty() || end == null || end.isEmpty()) return s;
            char last = s.charAt(s.length() - 1);
            if (".?!:;".indexOf(last) >= 0) return s;
            return s + end;
        }

        /** The text cut to at most max characters, ending with "..." when cut. */
        public static String shortWord(String text, int max) {
            if (text == null || text.length() <= max) return text;
            if (max <= 3) return text.substring(0, Math.max(0, max));
            return text.substring(0, max - 3) + "...";
        }

        /** Two digits at least: 5 gives "05". */
        public static String sweetNumber(int n) {
            return n >= 0 && n < 10 ? "0" + n : String.valueOf(n);
        }

        /** A number without a useless fraction: 2.0 gives "2", 2.5 gives "2.5". */
        public static String adjustNumber(double n) {
            if (n == Math.rint(n) && !Double.isInfinite(n)) return String.valueOf((long) n);
            return String.valueOf(n);
        }
    }

    public static final class WordFormat {
        private WordFormat() {
        }

        public static boolean isInteger(Object o) {
            if (o == null) return false;
            try {
                Long.parseLong(o.toString().trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        public static boolean isNumber(Object o) {
            if (o == null) return false;
            try {
                Double.parseDouble(o.toString().trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    public static final class Software {
        private Software() {
        }

        public static boolean hasPermission(Context context, String permission) {
            return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        /** The APK of an installed package; a package that is not installed gives a FileNotFoundException. */
        public static File getApplicationInstallationFile(Context context, String packageName) throws FileNotFoundException {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                return new File(info.sourceDir);
            } catch (PackageManager.NameNotFoundException e) {
                throw new FileNotFoundException(packageName);
            }
        }
    }

    public static final class Hardware {
        private Hardware() {
        }

        public static void vibrate(Context context, long millis) {
            if (context == null) return;
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= 26)
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(millis);
        }

        public static void closeKeyboard(Activity activity) {
            if (activity == null) return;
            View view = activity.getCurrentFocus();
            if (view == null) view = activity.getWindow().getDecorView();
            closeKeyboard(view);
        }

        public static void closeKeyboard(View view) {
            if (view == null) return;
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        public static void showKeyboard(Context context) {
            if (context == null) return;
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static final class Stream {
        private Stream() {
        }

        public static long copyStream(InputStream in, OutputStream out) throws IOException {
            return copyStream(in, out, 8192);
        }

        public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
            long total = 0;
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[Math.max(1, bufferSize)];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                    total += n;
                }
                output.flush();
            }
            return total;
        }

        public static long copyStream(File source, File destination) throws IOException {
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            return copyStream(new FileInputStream(source), new FileOutputStream(destination));
        }

        public static String streamToString(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class Screen {
        private Screen() {
        }

        public static void setPortrait(Context context) {
            Activity activity = activityOf(context);
            if (activity != null) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        public static void setLandScape(Context context) {
            Activity activity = activityOf(context);
            if (activity != null) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        public static void setSystemUiVisible(Activity activity, boolean visible) {
            if (activity == null) return;
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsController controller = activity.getWindow().getInsetsController();
                if (controller == null) return;
                if (visible) controller.show(WindowInsets.Type.systemBars());
                else controller.hide(WindowInsets.Type.systemBars());
            } else {
                View decor = activity.getWindow().getDecorView();
                decor.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE
                        : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        private static Activity activityOf(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) return (Activity) context;
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }

    public static final class Dialogs {
        private Dialogs() {
        }

        /** Asks whether to leave; the first label confirms and finishes the activity, the second cancels. */
        public static AlertDialog displayExitDialog(final Activity activity, String[] labels) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(labels.length > 0 ? labels[0] : null, (d, w) -> activity.finish());
            builder.setNegativeButton(labels.length > 1 ? labels[1] : null, (d, w) -> d.dismiss());
            return builder.show();
        }

        public static AlertDialog displayExitDialog(Activity activity, int[] labels) {
            String[] texts = new String[labels.length];
            for (int i = 0; i < labels.length; i++) texts[i] = activity.getString(labels[i]);
            return displayExitDialog(activity, texts);
        }
    }

    public static final class Dates {
        private Dates() {
        }

        public static String simpleDateTime(long time) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
        }
    }

    public static final class FileKits {
        private FileKits() {
        }

        /**
         * Media-store files with one of the extensions, under one of the folders when folders are given,
         * decoded from their paths; files the decoder turns into null are left out.
         */
        public static <T> List<T> findFileWithExtension(Context context, Decoder<T, String> decoder, String sortOrder, String[] folders, String... extensions) throws Exception {
            StringBuilder where = new StringBuilder();
            List<String> args = new ArrayList<>();
            appendExtensions(where, args, extensions);
            if (folders != null && folders.length > 0) {
                where.append(where.length() > 0 ? " AND (" : "(");
                for (int i = 0; i < folders.length; i++) {
                    if (i > 0) where.append(" OR ");
                    where.append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
                    args.add(folders[i] + "%");
                }
                where.append(")");
            }
            return query(context, decoder, where.toString(), args, sortOrder);
        }

        /** Media-store files with one of the extensions whose name contains every keyword. */
        public static <T> List<T> findFiles(Context context, Decoder<T, String> decoder, String sortOrder, String[] keywords, String... extensions) throws Exception {
            StringBuilder where = new StringBuilder();
            List<String> args = new ArrayList<>();
            appendExtensions(where, args, extensions);
            if (keywords != null) {
                for (String k : keywords) {
                    if (k == null || k.isEmpty()) continue;
                    where.append(where.length() > 0 ? " AND " : "").append(MediaStore.Files.FileColumns.DISPLAY_NAME).append(" LIKE ?");
                    args.add("%" + k + "%");
                }
            }
            return query(context, decoder, where.toString(), args, sortOrder);
        }

        private static void appendExtensions(StringBuilder where, List<String> args, String... extensions) {
            if (extensions == null || extensions.length == 0) return;
            where.append("(");
            for (int i = 0; i < extensions.length; i++) {
                if (i > 0) where.append(" OR ");
                where.append(MediaStore.Files.FileColumns.DATA).append(" LIKE ?");
                args.add("%." + extensions[i]);
            }
            where.append(")");
        }

        private static <T> List<T> query(Context context, Decoder<T, String> decoder, String where, List<String> args, String sortOrder) throws Exception {
            List<T> out = new ArrayList<>();
            Uri uri = MediaStore.Files.getContentUri("external");
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA},
                    where.isEmpty() ? null : where, args.toArray(new String[0]), sortOrder)) {
                if (cursor == null) return out;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path == null) continue;
                    T value = decoder.decode(path);
                    if (value != null) out.add(value);
                }
            }
            return out;
        }
    }
}
