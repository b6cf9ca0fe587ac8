/*
 * Blurs images as a Picasso transformation using RenderScript's intrinsic blur. The constructor
 * creates one RenderScript context, and each transform call copies the bitmap into an input
 * allocation, blurs it into an output allocation and copies the result back into a new bitmap. Any
 * exception during that sequence returns the source bitmap unchanged.
 */
package com.eldavel.digital.digitaldripped.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class BlurTransform implements Transformation {
    RenderScript rs;

    public BlurTransform(Context context) {
        try {
            rs = RenderScript.create(context);
        } catch (OutOfMemoryError err) {
            System.gc();
        }
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        Bitmap blurredBitmap;

        try {
            blurredBitmap = Bitmap.createBitmap(bitmap);
            Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
            Allocation output = Allocation.createTyped(rs, input.getType());

            // ScriptIntrinsicBlur needs API 17 or newer, so older devices skip the blur step.
            if (android.os.Build.VERSION.SDK_INT > 16) {
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setInput(input);
                script.setRadius(10f);
                script.forEach(output);
                script.destroy();
            }

            output.copyTo(blurredBitmap);
            input.destroy();
            output.destroy();
        } catch (Exception e) {
            return bitmap;
        }

        return blurredBitmap;
    }

    @Override
    public String key() {
        // Picasso folds this key into its cache key, so every instance of this transformation
        // shares one cache identity.
        return "blur";
    }
}
