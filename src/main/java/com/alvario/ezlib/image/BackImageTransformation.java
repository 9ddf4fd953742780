package com.alvario.ezlib.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation for the text viewer's background image: a copy of the image, in grey
 * when grayscale is set.
 */
public class BackImageTransformation extends BitmapTransformation
{
    private static final String ID = "com.alvario.ezlib.image.BackImageTransformation";
    private final boolean grayscale;

    public BackImageTransformation(boolean grayscale)
    {
        this.grayscale = grayscale;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight)
    {
        if (!grayscale) return toTransform;
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof BackImageTransformation && ((BackImageTransformation) o).grayscale == grayscale;
    }

    @Override
    public int hashCode()
    {
        return ID.hashCode() + (grayscale ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest)
    {
        messageDigest.update((ID + grayscale).getBytes(StandardCharsets.UTF_8));
    }
}
