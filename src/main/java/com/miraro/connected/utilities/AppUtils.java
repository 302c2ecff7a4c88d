/*
 * Static helpers for the Android app. They cover formatting of money, durations, energy and
 * percentages; resource lookups; network and package checks; intents for URLs and support mail;
 * keyboard and view animation; private file and bitmap storage; and version comparison. Most
 * methods get their Context or Activity from ActivityMain's current context or activity, so their
 * results depend on what that returns when called. Image loading goes through decodeScaledBitmap,
 * which reads the bounds, reads the EXIF orientation, picks a power-of-two sample size, decodes
 * and then rotates. On Android Q or later it treats paths as content URIs. Versions are compared
 * two ways: parseVersion with versionDifference for numeric triples, and compareVersions for
 * dotted strings with -rc suffixes.
 */
package com.miraro.connected.utilities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import app.ui.util.MathUtils;
import app.ui.drawer.BaseNavActivity;
import app.colors.ProductType;
import app.screen.BaseScreen;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.miraro.connected.R;
import com.miraro.connected.device.ProductDevice;
import com.miraro.connected.main.ActivityMain;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.main.PermissionHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    //region Converters

    public static String formatCurrency(double cents){
        // The amount is given in cents and scaled to whole units before formatting with the
        // default locale's currency format, so 1999 becomes 19.99 with that locale's symbol and
        // separators.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        return format.format(cents * 0.01);
    }

    public static String formatDuration(long seconds){
        // Integer division keeps whole hours and whole minutes and drops leftover seconds: for
        // 3725 seconds, hours is 1 and mins is (3725 - 3600) / 60 = 2, giving "1:02". Minutes are
        // zero-padded to two digits, hours are not.
        long hours = seconds / 3600;
        long mins = (seconds - (hours * 3600)) / 60;
        return String.format("" + hours + ":%02d", mins);
    }

    public static String formatHours(long seconds){
        // Converts to fractional hours before formatting, so 5400 seconds becomes 1.5, which
        // formatTrimmed renders as "1.5" inside the x_hours string.
        double sec = seconds;
        sec /= 3600;
        return String.format(getAppString(R.string.x_hours), formatTrimmed(sec, 2));
    }

    public static String formatKwh(double kwh){
        // The #.## pattern prints at most two fraction digits and drops trailing zeros, so a
        // rounded 3.0 shows as "3" and 2.5 as "2.5".
        DecimalFormat format = new DecimalFormat("#.##");
        kwh = MathUtils.round(kwh, 2);
        return String.format(getAppString(R.string.x_kwh), format.format(kwh));
    }

    public static boolean is24HourFormat(){
        return DateFormat.is24HourFormat(ActivityMain.getCurrentContext());
    }

    public static String formatPercent(double d, int maxDigits){
        // The same #.## pattern caps the output at two fraction digits whatever maxDigits is,
        // since maxDigits only feeds the rounding step; the percent sign is appended with no
        // space.
        DecimalFormat format = new DecimalFormat("#.##");
        d = MathUtils.round(d, maxDigits);

        return format.format(d) + '%';
    }

   public static int getColor(Context ctx, int id){
       return ContextCompat.getColor(ctx, id);
   }

    public static int getAppColor(int id){
        return getColor(ActivityMain.getCurrentContext(), id);
    }

    // Resolves a drawable resource id by its name
    public static int getDrawableId(String drawableName){
        // getIdentifier looks the name up among this package's drawable resources and yields 0
        // when no drawable of that name exists, so 0 means not found.
        return ActivityMain.getCurrentContext().getResources().getIdentifier(drawableName, "drawable", "com.miraro.connected");
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2){
        // Two nulls count as equal; otherwise the first object's equals decides, so a null first
        // argument against a non-null second gives false.
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    public static String getContextString(Context ctx, int resId){
        return ctx.getString(resId);
    }
    public static String getAppString(int resId){
        // The current context is cast to Activity, so this only works while ActivityMain reports
        // an Activity as its current context.
        Activity act = (Activity) ActivityMain.getCurrentContext();
        return act.getString(resId);
    }

    public static boolean isDeviceReady(ProductDevice device){
        // A null device gives false; if refreshAccessoryInfo(null) returns false the method
        // returns true at once; otherwise the answer is whatever isFirmwareUpdateAvailable
        // reports.
        boolean bReady = false;
        if(device != null){
            if(device.refreshAccessoryInfo(null)){
                bReady = device.isFirmwareUpdateAvailable();
            }
            else{
                return true;
            }
        }
        return bReady;
    }

    public static String getFormattedStringWithContext(Context ctx, int resId, Object... objArray){
        String strName = getContextString(ctx, resId);
        return String.format(strName, objArray);
    }

    public static String getFormattedString(int resId, Object... objArray){
        // Resolves the template through ActivityMain's current context; the varargs go to
        // String.format, so they must match the placeholders in the resource string.
        String strName = getContextString(ActivityMain.getCurrentContext(), resId);
        return String.format(strName, objArray);
    }

    public static String yesNo(boolean b){
        return b ? getAppString(R.string.yes) : getAppString(R.string.no);
    }


    //endregion

    public static String getStackTraceText(Throwable ex){
        StringWriter sw = new StringWriter();
        // The PrintWriter autoflushes, and printStackTrace writes the full trace, including
        // causes, into the StringWriter buffer that is returned.
        ex.printStackTrace(new PrintWriter(sw, true));
        return sw.getBuffer().toString();
    }

    private static boolean isPackageInstalled(String packagename) {
        PackageManager pm = ActivityMain.getCurrentActivity().getPackageManager();
        try {
            // Only existence matters: the returned PackageInfo is discarded, and
            // NameNotFoundException is the not-installed signal.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Ignores both arguments; emptyHandler only forwards its value here, so calling emptyHandler
     * has no effect.
     */
    private static void emptyAction(String tag, boolean val){}

    public static void emptyHandler(boolean val) {
        emptyAction("", val);
    }

    //region Web Helpers

    public enum VersionComparison {
        /**
         * Result of compareVersions, giving the first version's order relative to the second.
         */
        LOWER,
        SAME,
        HIGHER
    }

    public static void openUrl(Activity act, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Uses request code 0. If no app can view the URL this throws ActivityNotFoundException,
        // which openInPlayStore catches to try its fallback.
        act.startActivityForResult(intent, 0);
        // The transition override is applied right after starting the activity, which is when
        // Android uses it for that launch.
        act.overridePendingTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ActivityMain.getCurrentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when the active one is not fully
        // connected, for example while it is still connecting.
        return activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isValidEmail(String target) {
        // An empty string is rejected without running the pattern; a null target throws
        // NullPointerException here, so callers must pass non-null.
        if (target.equals("")) {
            return false;
        }
        else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static int dpToPixels(Context ctx, int dpPixels){
        // The cast truncates the float toward zero, so 3 dp at 240 dpi (scale 1.5) gives 4.5 and
        // returns 4.
        float px = dpToPixelsFloat(ctx, (float)dpPixels);
        return (int)px;
    }

    public static float dpToPixelsFloat(Context ctx, float dpPixels){
        Resources r = ctx.getResources();
        // Scales by densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3, so 10 dp
        // becomes 30 px.
        return dpPixels * ((float)r.getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float getLevelFraction(long level) {
        // Maps a level onto 0..1 with -90 as the bottom and -30 as the top; for example, -60 gives
        // (-60 + 90) / (-30 + 90) = 0.5.
        return computeFraction(level, -30);
    }

    public static int dpToPixelsForApp(int dpPixels){
        return dpToPixels(ActivityMain.getCurrentContext(), dpPixels);
    }

    public static void launchApp(String packageName, String urlOnError) {
        Activity act = ActivityMain.getCurrentActivity();
        PackageManager manager = ActivityMain.getCurrentActivity().getPackageManager();

        // An installed package is started through its launch intent. Otherwise the user is sent to
        // urlOnError, falling back to the store page for packageName when no app handles that URL.
        if (isPackageInstalled(packageName)) {
            act.startActivity(manager.getLaunchIntentForPackage(packageName));
        }
        else {
            openInPlayStore(packageName, urlOnError);
        }
    }

    /**
     * Places runs on Google Play services.
     */
    public static boolean isPlacesSupported() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ActivityMain.getCurrentContext()) == ConnectionResult.SUCCESS;
    }

    public static Intent createSupportEmailIntent(){
        // Builds a mailto intent to the address in the support_email string, with no subject;
        // createSupportIntent builds the same intent and adds a subject.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", AppUtils.getAppString(R.string.support_email), null));
    }

    public static Intent createSupportIntent(ProductType productType, String accountEmail){
        Activity act = ActivityMain.getCurrentActivity();
        Intent supportIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", AppUtils.getAppString(R.string.support_email), null));
        // Each listed product type maps to its own subject line; any other type, including null,
        // gets the generic support subject.
        if(productType == ProductType.Switch){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.indoor_switch_support));
        }
        else if(productType == ProductType.OutdoorSwitch){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.outdoor_switch_support));
        }
        else if(productType == ProductType.Socket){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.socket_support));
        }
        else if(productType == ProductType.Thermostat){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.thermostat_support));
        }
        else if(productType == ProductType.WallSwitch){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.wall_switch_support));
        }
        else if(productType == ProductType.Dimmer){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.dimmer_support));
        }
        else if(productType == ProductType.Outlet){
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.outlet_support));
        }
        else {
            supportIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.support));
        }
        // The second argument goes to setPackage, which restricts resolution of this intent to the
        // app whose package name equals that string.
        supportIntent.setPackage(accountEmail);
        return supportIntent;
    }

    //endregion

    private static void openInPlayStore(String packageName, String fallbackUrl){
        Activity act = ActivityMain.getCurrentActivity();
        try{
            // Try the given URL first
            openUrl(act, fallbackUrl);

        } catch (ActivityNotFoundException anfe) {

            // Fall back to the Play Store page of the package
            openUrl(act, "https://play.google.com/store/apps/details?id=" + packageName);

        }
    }

    public static void openAppInPlayStore(){
        // Passes this app's own package name, so when the first URL cannot be opened the fallback
        // shows this app's store page.
        openInPlayStore("com.miraro.connected", "");
    }

    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends its own random digits and the .jpg suffix to this prefix, so two
        // calls in the same second still get distinct new files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes in the shared public Pictures directory rather than app-private storage;
        // createTempFile throws IOException if it cannot create it there.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    public static Bitmap loadBitmapFromFile(String fileName) {
        Bitmap b = null;

        FileInputStream fis;
        try {
            // Reads from the app's private files directory. A missing file or a read error leaves
            // b null, and decodeStream also yields null for data it cannot decode.
            fis = ActivityMain.getCurrentContext().openFileInput(fileName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (IOException ex) {

        }
        return b;
    }

    public static boolean saveBitmapAsPng(Bitmap bm, String fileName) {

        FileOutputStream fos = null;
        try {
            fos = ActivityMain.getCurrentContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect. A null bitmap throws here
            // and is reported as false by the catch, which is how saveStreamAsImage reports a
            // failed decode.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            // failures are reported as false
            return false;
        } finally {
            // The stream is closed whether or not compressing succeeded, and a failure to close is
            // ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    public static boolean internalFileExists(String filePathName){
        // Checks the same directory that openFileOutput and openFileInput use, so names saved by
        // saveBitmapAsPng can be tested here.
        String path = ActivityMain.getCurrentContext().getFilesDir().getAbsolutePath() + "/" + filePathName;
        File f = new File(path);
        return f.exists();
    }

    public static void deleteInternalFile(String filePathName){
        try {
            // deleteFile reports success as a boolean that is ignored, so deleting a missing file
            // does nothing.
            ActivityMain.getCurrentContext().deleteFile(filePathName);
        }
        catch (Exception ignored){}
    }

    public static void showKeyboard(EditText editText) {
        Context ctx = ActivityMain.getCurrentContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request, so the system may decline to show the
        // keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard() {
        Context ctx = ActivityMain.getCurrentContext();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The window token comes from the current fragment's root view; with no current fragment,
        // or no view yet, the method returns without hiding anything.
        BaseScreen frag = NavigationController.getInstance().getCurrentFragment();
        if(frag == null){
            return;
        }
        View v = frag.getView();
        if(v == null){
            return;
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void resetRipple(View v){
        Drawable d = v.getBackground();
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                d instanceof RippleDrawable) {
            RippleDrawable rippleBackground = (RippleDrawable)d;
            // Setting an empty state array clears pressed and focused states, returning the
            // background to its resting look.
            rippleBackground.setState(new int[] {});
        }
        else {
            d.setState(new int[] {});
        }
    }

    public static void collapseView(final View v, int duration, int targetHeightDP){
        // Animates the layout height from the current height to the target converted from dp;
        // requestLayout on each frame makes the new height take effect.
        ValueAnimator anim = ValueAnimator.ofInt(v.getHeight(), dpToPixelsForApp(targetHeightDP));
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = val;
                v.requestLayout();
                // On the last frame the view is hidden entirely, so it stops taking space even
                // when the target height is not zero.
                if(animation.getAnimatedFraction() == 1f){
                    v.setVisibility(View.GONE);
                }
            }
        });
        // This replaces the decelerate interpolator set above, so the collapse runs at constant
        // speed.
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.start();

    }

    public static void expandView(final View v, int duration, int targetHeightDP){
        int prevHeight  = v.getHeight();
        // The view is made visible before animating, so its growing height is laid out and drawn
        // from the first frame.
        v.setVisibility(View.VISIBLE);

        ValueAnimator anim = ValueAnimator.ofInt(prevHeight, dpToPixelsForApp(targetHeightDP));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = val;
                v.requestLayout();
            }
        });
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(duration);
        anim.start();

    }

    public static boolean isConfirmKey(int keyCode){
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    public static String[] getStringArray(int id){
        Context ctx = ActivityMain.getCurrentContext();
        Resources res = ctx.getResources();
        return res.getStringArray(id);
    }

    public static int[] parseVersion(String version){
        // Defaults to {0, 0, 0}; a null version returns this directly.
        int[] rval = {0, 0, 0};
        if(version == null){
            return rval;
        }
        // Patterns are tried from most to least specific, and the first that matches anywhere in
        // the string wins, so "v2.5-beta" skips the three-part pattern and yields {2, 5, 0}.
        String[] patterns = new String[]{"\\d+\\.\\d+\\.\\d+", "\\d+\\.\\d+", "\\d+"};
        for(String pat : patterns){
            Pattern regex = Pattern.compile(pat);
            Matcher m = regex.matcher(version);
            if(m.find()){
                String sMatch = m.group();
                String[] bits = sMatch.split("\\.");
                rval = new int[]{0, 0, 0};
                for(int i = 0; i < Math.min(3,  bits.length); i++){
                    // A digit run too large for int makes Integer.valueOf throw
                    // NumberFormatException, which is not caught here.
                    rval[i] = Integer.valueOf(bits[i]);
                }
                break;
            }
        }
        return rval;
    }

    public static int versionDifference(String string1, String string2) {
        int[] vals1 = AppUtils.parseVersion(string1);
        int[] vals2 = AppUtils.parseVersion(string2);

        // Compares major, minor and patch in order and returns the first nonzero difference, so
        // "1.4.2" against "1.2.9" gives 2 and equal versions give 0; only the sign is meaningful
        // as an order.
        for(int i = 0; i < 3; i++){
            int diff = vals1[i] - vals2[i];
            if(diff != 0){
                return diff;
            }
        }
        return 0;
    }

    public static void focusView(View v){
        // isInEditMode is true inside the layout editor preview, where focus and accessibility
        // events are skipped.
        if (v.isInEditMode()) {
            return;
        }
        v.requestFocus();
        // Sending TYPE_VIEW_FOCUSED lets accessibility services such as screen readers announce
        // the newly focused view.
        v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    public static String formatUtcTimestamp(long timestamp){
        Calendar utcCal = Calendar.getInstance();
        // The calendar is switched to UTC before the time is set, so the formatted fields and the
        // z zone label are in UTC rather than the device's zone.
        utcCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcCal.setTimeInMillis(timestamp);
        return DateFormat.format("MMM dd, yyyy k:mm:ss z", utcCal).toString();
    }

    public static int getScreenHeight(){
        BaseNavActivity act = ActivityMain.getCurrentActivity();
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the default display's metrics through the current activity's window manager;
        // heightPixels is the display height in pixels.
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static String formatTrimmed(double val, int iDecimals){
        // Formats with exactly iDecimals fraction digits in the default locale, then strips
        // trailing zeros and a bare decimal point.
        String strVal = String.format("%." + iDecimals + "f", val);
        int iTrim = 0;
        int idp = strVal.lastIndexOf('.');
        // With no '.' in the text, as with iDecimals 0 or a locale that uses a comma separator,
        // the text is returned untrimmed.
        if(idp < 0){
            return strVal;
        }
        // Walks back from the end counting zeros and stops at the first nonzero digit. Reaching
        // the point counts it too, so "1.50" trims to "1.5" and "2.00" loses three characters to
        // give "2".
        for(int i = strVal.length() - 1; i >= idp; i--){
            if(strVal.charAt(i) != '0' && i != idp){
                break;
            }
            iTrim++;
        }
        if(iTrim > 0){
            strVal = strVal.substring(0, strVal.length() - iTrim);
        }
        return strVal;
    }

    public static boolean saveStreamAsImage(String filePathName, InputStream is){
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
        // If the stream cannot be decoded the bitmap is null, and saveBitmapAsPng then returns
        // false.
        Bitmap myBitmap = BitmapFactory.decodeStream(bufferedInputStream);
        return AppUtils.saveBitmapAsPng(myBitmap, filePathName);
    }

    public static String getRealPathFromUri(Uri contentUri) {

        // The DATA column of the media store holds an entry's file path.
        String [] proj={MediaStore.Images.Media.DATA};

        Context ctx = ActivityMain.getCurrentContext();
        Activity act = (Activity)ctx;
        // A null current context returns an empty string.
        if (act == null) {
            return "";
        }
        else{
            Cursor cursor = act.getContentResolver().query( contentUri,
                    proj, // Which columns to return
                    null,       // WHERE clause; which rows to return (all rows)
                    null,       // WHERE clause selection arguments (none)
                    null); // Order-by clause (ascending by name)

            if(cursor != null){
                int column_index =
                        cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                boolean hasRow = cursor.moveToFirst();

                // Falls back to the URI's own string form when the cursor has no row or lacks the
                // DATA column; either way, the cursor is closed before returning.
                String path = hasRow && column_index >= 0 ? cursor.getString( column_index ) : contentUri.toString();
                if(!cursor.isClosed()){
                    cursor.close();
                }
                return path;
            }
            else {
                return contentUri.toString();
            }
        }
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both limits keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

        /*
         * Calculate the largest sampleSize value that is a power of 2 and keeps
         * both height and width larger than the requested height and width.
         */
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // For a 4000x3000 image with limits 1000x1000, the halves are 2000x1500. At size 1
                // both exceed 1000, so the size doubles to 2; then 2000/2 = 1000 is not above 1000
                // and the loop stops, decoding at 2000x1500.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static void decodeBounds(String filePath, BitmapFactory.Options options){
        // On Android Q or later, filePath is parsed as a content URI and read through the
        // ContentResolver; earlier versions read it as a file path. With inJustDecodeBounds set,
        // only outWidth and outHeight are filled.
        if(PermissionHelper.getInstance().isQOrLater()){
            ContentResolver resolver = ActivityMain.getCurrentActivity().getContentResolver();
            try (InputStream stream = resolver.openInputStream(Uri.parse(filePath))) {
                BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            BitmapFactory.decodeFile(filePath, options);
        }
    }

    private static Bitmap decodeBitmap(String filePath, BitmapFactory.Options options){
        Bitmap bm = null;
        if(PermissionHelper.getInstance().isQOrLater()){
            ContentResolver resolver = ActivityMain.getCurrentActivity().getContentResolver();
            try (InputStream stream = resolver.openInputStream(Uri.parse(filePath))) {
                // An IOException while opening or reading is printed and leaves bm null, the same
                // result as a decode failure.
                bm = BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            bm = BitmapFactory.decodeFile(filePath, options);
        }
        return bm;
    }

    public static Bitmap decodeScaledBitmap(String filePath, BitmapFactory.Options options, Integer maxWidth, Integer maxHeight){
        // Bounds are read only when at least one limit is given; otherwise width and height stay 0
        // and no sampling happens.
        boolean needsScaling = (maxWidth != null || maxHeight != null);
        int width = 0, height = 0;
        if(needsScaling) {
            // A bounds-only pass fills outWidth and outHeight without allocating pixels. The flag
            // must be reset before the real decode below, or that decode would return no bitmap.
            options.inJustDecodeBounds = true;
            AppUtils.decodeBounds(filePath, options);
            width = options.outWidth;
            height = options.outHeight;
            options.inJustDecodeBounds = false;
        }

        ExifInterface exif = null;
        try {
            // EXIF is read from the same kind of source as the pixels. Any IOException leaves exif
            // null, which is treated as normal orientation.
            if(PermissionHelper.getInstance().isQOrLater()){
                try (InputStream stream = ActivityMain.getCurrentActivity().getContentResolver().openInputStream(Uri.parse(filePath))) {
                    exif = new ExifInterface(stream);
                }
            }
            else{
                exif = new ExifInterface(filePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        int orientation = exif != null ?
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) :
                ExifInterface.ORIENTATION_NORMAL;
        int rotationAngle = 0;
        // For 90 and 270 degree orientations the displayed image is sideways to the stored one, so
        // width and height are swapped before checking the limits; 180 keeps the dimensions.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationAngle = 90;
            int temp = height;
            height = width;
            width = temp;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationAngle = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationAngle = 270;
            int temp = height;
            height = width;
            width = temp;
        }

        // Recomputed with the oriented sizes, so a stored 3000x4000 photo tagged rotate-90 is
        // checked as 4000x3000 against maxWidth and maxHeight.
        needsScaling = ((maxWidth != null && width > maxWidth) || (maxHeight != null && height > maxHeight));
        if(needsScaling) {
            // A missing limit becomes Integer.MAX_VALUE, so only the given dimension constrains
            // the sample size. The caller's options object is changed in place.
            options.inSampleSize = AppUtils.calculateSampleSize(options, maxWidth != null ? maxWidth : Integer.MAX_VALUE, maxHeight != null ? maxHeight : Integer.MAX_VALUE);
        }

        Bitmap bm = null;
        bm = AppUtils.decodeBitmap(filePath, options);

        // A failed decode returns null without attempting rotation.
        if(bm == null){
            return bm;
        }

        if(rotationAngle != 0){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // Rotation builds a new bitmap from the whole decoded one with filtering on, so the
            // result's width and height match the EXIF orientation.
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                    matrix, true);

        }
        return bm;
    }

    //region Version Comparison Methods

    public static VersionComparison compareVersions(String firmwareVersion, String hardwareVersion){
        VersionComparison rval = VersionComparison.SAME;

        // A release-candidate suffix becomes an extra numeric part, so "1.2-rc3" compares as
        // 1.2.3.
        firmwareVersion = firmwareVersion.replace("-rc", ".");
        hardwareVersion = hardwareVersion.replace("-rc", ".");

        String dashRegex = Pattern.quote("-");
        String dotRegex = Pattern.quote(".");

        // Only the part before the first remaining dash is compared, so anything after a dash is
        // ignored.
        String[] fwBlocks = firmwareVersion.split(dashRegex);
        String[] hwBlocks = hardwareVersion.split(dashRegex);

        String[] fwVer1 = fwBlocks[0].split(dotRegex);
        String[] hwVer1 = hwBlocks[0].split(dotRegex);

        try {
            int i = 0;
            int j = 0;

            // Parts are compared left to right, with missing ones read as 0. "2.1" against "2.0.5"
            // finds 1 > 0 at the second part and returns HIGHER, and "1.0" equals "1.0.0".
            for(; i < fwVer1.length || j < hwVer1.length; i++, j++){
                int intVerFW = i < fwVer1.length ? Integer.parseInt(fwVer1[i]) : 0;
                int intVerHW = j < hwVer1.length ? Integer.parseInt(hwVer1[j]) : 0;

                if(intVerFW > intVerHW){
                    rval = VersionComparison.HIGHER;
                    break;
                }
                else if(intVerFW < intVerHW){
                    rval = VersionComparison.LOWER;
                    break;
                }
            }
        }
        catch (NumberFormatException ex){
            // malformed version strings compare as SAME
        }

        return rval;
    }

    public static float computeFraction(long value, int nMax){
        float rval = -1;

        // Clamps to 1 at or above nMax and to 0 at or below -90; between these bounds the value is
        // placed linearly on the span from -90 to nMax.
        if(value >= nMax){
            rval = 1;
        }
        else if(value <= -90){
            rval = 0;
        }
        else{
            rval = (float)(value - (-90)) / (float)(nMax + 90);
        }
        return rval;
    }
    //endregion

}
