/*
 * Builds round avatar bitmaps for a phone number. getAvatarLarge looks up the contact photo
 * through getPhotoUri; when that fails it paints a coloured square with a default person icon
 * instead, the colour picked by getAvatarBackground from the number's last character. Either
 * bitmap is wrapped in ImageCircular at 40dp and flattened back to a Bitmap by drawableToBitmap.
 * dpToPx converts every size here to pixels for the current screen density.
 */
package com.lorroria.android.eb.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.lorroria.android.eb.R;

public class ImageUtil {

    /**
     * Rounds dp times density to the nearest pixel, e.g. 40dp at density 2.0 gives 80 px and 8dp
     * at density 1.5 gives 12 px.
     */
    public int dpToPx(Context context, int dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public Bitmap getAvatarLarge(Context context, String senderNumber) {

        Bitmap bitmap = null;
        Drawable drawable;

        // Any exception while resolving, decoding or rounding the contact photo sends control to
        // the generated avatar below.
        try {

            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(getPhotoUri(context, senderNumber)));
            drawable = new ImageCircular(bitmap, dpToPx(context, 40));
            bitmap = drawableToBitmap(drawable);

        } catch (Exception e) {

            bitmap = Bitmap.createBitmap(dpToPx(context, 40), dpToPx(context, 40),  Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // senderNumber must be non-empty here, because charAt(length - 1) on an empty string
            // throws outside this catch; the colour resource ID is resolved to a colour value
            // before filling the square.
            canvas.drawColor(context.getResources().getColor(getAvatarBackground(String.valueOf(senderNumber.charAt(senderNumber.length() - 1)))));

            // Draw default avatar
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_person_white_24);
            // The icon is drawn unscaled, with its top-left corner 8dp in from both edges of the
            // 40dp square.
            int left = dpToPx(context, 8);
            int top = dpToPx(context, 8);
            canvas.drawBitmap(icon, left, top, null);

            drawable = new ImageCircular(bitmap, dpToPx(context, 40));
            bitmap = drawableToBitmap(drawable);
        }

        return bitmap;
    }

    private String getPhotoUri(Context context, String senderNumber) {

        Cursor cursor = null;
        String photoUri = null;

        try {
            // Matches the number against contacts through PhoneLookup, with the number
            // URI-encoded, and reads PHOTO_URI from the first match only; no match, a contact
            // without a photo, or any query error leaves photoUri null.
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(senderNumber)),
                    new String[] { ContactsContract.PhoneLookup.PHOTO_URI },
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst())
                photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));

        } catch (Exception ignored){
        } finally {
            // Closing in finally releases the cursor on both the success and the exception path.
            if (cursor != null)
                cursor.close();
        }

        return photoUri;
    }

    private static Bitmap drawableToBitmap (Drawable drawable) {

        // A BitmapDrawable's own bitmap is returned as is, without redrawing.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        // Use the intrinsic size, falling back to 1 pixel when it is not positive
        final int width = drawable.getIntrinsicWidth() <= 0 ? 1 : drawable.getIntrinsicWidth();

        final int height = drawable.getIntrinsicHeight() <= 0 ? 1 : drawable.getIntrinsicHeight();

        final Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the full bitmap so the drawable is scaled to fill it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;

    }

    /**
     * Maps one character to a colour resource ID. Digits 0 to 9 pick round_0 to round_9, and
     * letters are compared case-insensitively in groups of three: 'K' gives round_4, 'y' gives
     * round_9, and no group gives round_3. Any other character, such as '+' or '#', gives round_5.
     * The initial round_9 is always overwritten because the chain ends in an else.
     */
    private int getAvatarBackground(String lastDigit){

        int color = R.color.round_9;

        if (lastDigit.equalsIgnoreCase("0"))
            color = R.color.round_0;

        else if (lastDigit.equalsIgnoreCase("1"))
            color = R.color.round_1;

        else if (lastDigit.equalsIgnoreCase("2"))
            color = R.color.round_2;

        else if (lastDigit.equalsIgnoreCase("3"))
            color = R.color.round_3;

        else if (lastDigit.equalsIgnoreCase("4"))
            color = R.color.round_4;

        else if (lastDigit.equalsIgnoreCase("5"))
            color = R.color.round_5;

        else if (lastDigit.equalsIgnoreCase("6"))
            color = R.color.round_6;

        else if (lastDigit.equalsIgnoreCase("7"))
            color = R.color.round_7;

        else if (lastDigit.equalsIgnoreCase("8"))
            color = R.color.round_8;

        else if (lastDigit.equalsIgnoreCase("9"))
            color = R.color.round_9;

        else if (lastDigit.equalsIgnoreCase("a") || lastDigit.equalsIgnoreCase("b") || lastDigit.equalsIgnoreCase("C"))
            color = R.color.round_0;

        else if (lastDigit.equalsIgnoreCase("d") || lastDigit.equalsIgnoreCase("e") || lastDigit.equalsIgnoreCase("f"))
            color = R.color.round_1;

        else if (lastDigit.equalsIgnoreCase("g") || lastDigit.equalsIgnoreCase("h") || lastDigit.equalsIgnoreCase("I"))
            color = R.color.round_2;

        else if (lastDigit.equalsIgnoreCase("j") || lastDigit.equalsIgnoreCase("k") || lastDigit.equalsIgnoreCase("l"))
            color = R.color.round_4;

        else if (lastDigit.equalsIgnoreCase("m") || lastDigit.equalsIgnoreCase("n") || lastDigit.equalsIgnoreCase("O"))
            color = R.color.round_5;

        else if (lastDigit.equalsIgnoreCase("p") || lastDigit.equalsIgnoreCase("q") || lastDigit.equalsIgnoreCase("r"))
            color = R.color.round_6;

        else if (lastDigit.equalsIgnoreCase("s") || lastDigit.equalsIgnoreCase("t") || lastDigit.equalsIgnoreCase("u"))
            color = R.color.round_7;

        else if (lastDigit.equalsIgnoreCase("v") || lastDigit.equalsIgnoreCase("w") || lastDigit.equalsIgnoreCase("x"))
            color = R.color.round_8;

        else if (lastDigit.equalsIgnoreCase("y") || lastDigit.equalsIgnoreCase("z"))
            color = R.color.round_9;

        else
            color = R.color.round_5;

        return color;
    }
}
