/*
 * Builds a shareable high-score image on a background thread. It loads the theme's popup score
 * drawable and makes sure the bitmap is mutable, copying it through a temporary mapped file if
 * needed. It then draws the doodler asset tilted 17 degrees about the image centre and draws
 * tinted glyphs cut from a font atlas. Finally it compresses the result as JPEG or PNG into an
 * app-private file. If an image fails to load, or memory runs out, it stops quietly and may write
 * no file.
 */
package com.ixmedex.doodlejumpandroid;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class GenerateNewHighScoreShareImageTask  extends AsyncTask<Void, Void, Void>
{
    static final String TAG = "DoodleJump";

    /**
     * Supplies every input: theme and asset paths, glyph rectangles, font rotation and colour, and
     * the output file name.
     */
    Messages.MsgNewHighScoreShareImageData imageData;
    private Context mContext;

    GenerateNewHighScoreShareImageTask(Context context , Messages.MsgNewHighScoreShareImageData inImageData)
    {
        imageData = inImageData;
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        processImage();
        return null;
    }

    /**
     * Returns null if the asset cannot be opened or decoded, and processImage treats that null as
     * a reason to stop. The stream is closed in the finally block whether or not decoding
     * succeeded.
     */
    public Bitmap loadBitmapFromAssets(Context context, String filePath)
    {
        Bitmap bitmap = null;
        InputStream stream = null;
        try
        {
            stream = context.getAssets().open(filePath);
            bitmap = BitmapFactory.decodeStream(stream);
        }
        catch (Exception e)
        {
            // do nothing
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
        }

        return bitmap;
    }

    /**
     * Makes a mutable copy by staging the raw pixels in a memory-mapped cache file. This lets the
     * source be recycled before the copy is allocated, so two full bitmaps never sit in memory
     * together. Returns null on any exception.
     */
    @TargetApi(14)
    private static Bitmap convertToMutable(Context context, Bitmap imgIn)
    {
        int width = imgIn.getWidth();
        int height= imgIn.getHeight();
        Bitmap.Config type = imgIn.getConfig();
        File cacheDir = context.getCacheDir();

        //this is the file going to use temporally to save the bytes.
        // This file will not be a image, it will store the raw image data.
        File file = null;
        RandomAccessFile randomAccessFile = null;


        try
        {
            // We create an empty file in the cache directory
            file = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cacheDir);

            // delete on exit
            file.deleteOnExit();
            randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();

            // The mapped size is rowBytes × height; for example, a 600×400 ARGB_8888 bitmap has
            // 2400 row bytes, giving 960000 bytes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle to save our memory
            imgIn.recycle();

            // Using the same width, height and config gives the new bitmap the byte layout that
            // was written into the buffer.
            Bitmap mutableBitmap = Bitmap.createBitmap(width, height, type);
            // copyPixelsToBuffer advanced the position past the written pixels; without this
            // rewind, copyPixelsFromBuffer would find no data left to read.
            map.position(0);
            mutableBitmap.copyPixelsFromBuffer(map);
            channel.close();
            randomAccessFile.close();
            file.delete();

            return mutableBitmap;

        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            // This also closes the file and removes it when an exception was thrown.
            if (randomAccessFile != null)
            {
                try
                {
                    randomAccessFile.close();
                }
                catch (IOException e)
                {
                    // do nothing
                }
            }
            if (file != null)
            {
                file.delete();
            }
        }
    }


    private void processImage()
    {
        BitmapFactory.Options opts = null;
        int resourceId;
        Bitmap sourceBitmap;
        int i;

        try
        {
            opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // inMutable exists only from API 11. On older devices the decoded bitmap is immutable
            // and takes the convertToMutable path below.
            if (Build.VERSION.SDK_INT >= 11)
            {
                opts.inMutable = true;
                opts.inDither = false;
            }
            // The drawable name is the theme path plus "_popup_score"; for example, "space" looks
            // up "space_popup_score".
            resourceId = mContext.getResources().getIdentifier(imageData.theme_asset_path + "_popup_score", "drawable", mContext.getPackageName());
            sourceBitmap = BitmapFactory.decodeResource(mContext.getResources() , resourceId, opts);
            // A theme without its popup image gives no file.
            if (sourceBitmap == null)
                return;

            if (!sourceBitmap.isMutable())
            {
                sourceBitmap = convertToMutable(mContext, sourceBitmap);
            }
            Canvas c = new Canvas(sourceBitmap);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // An empty path skips the doodler, but a path whose asset fails to load aborts the
            // whole image.
            if (imageData.doodler_asset_path.length() > 0)
            {
                Bitmap smallBitmap = loadBitmapFromAssets(mContext, imageData.doodler_asset_path);
                if (smallBitmap == null)
                    return;
                // The doodler is centred at (506, 179) in the rotated frame; a 100×80 doodler
                // therefore gets its top-left corner at (456, 139). Rotating back afterwards lets
                // the glyphs use their own font_rotation.
                c.rotate(17 , sourceBitmap.getWidth() / 2   , sourceBitmap.getHeight() / 2); // rotate 17 degrees and draw the doodler
                c.drawBitmap( smallBitmap , 506 - smallBitmap.getWidth() / 2   , 179.0f - smallBitmap.getHeight() / 2.0f , paint);
                c.rotate(-17 , sourceBitmap.getWidth() / 2  , sourceBitmap.getHeight() / 2);// rotate back
            }

            // If font_chars is not a multiple of 8, no glyphs are drawn, but the file is still
            // written.
            if (imageData.font_chars.length % 8 == 0)
            {
                c.rotate(imageData.font_rotation , sourceBitmap.getWidth() / 2   , sourceBitmap.getHeight() / 2);
                // each character takes 8 values: the destination rectangle and the source rectangle in the font bitmap
                Bitmap fontBmp = loadBitmapFromAssets(mContext, imageData.font_asset_path);
                // A missing font bitmap is tolerated only when there are no glyphs to draw.
                if (fontBmp == null && imageData.font_chars.length > 0)
                    return;
                // now set the colour filter
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.rgb(imageData.font_color[0],
                        imageData.font_color[1],
                        imageData.font_color[2]),
                        PorterDuff.Mode.SRC_IN);
                paint.setColorFilter(colorFilter);

                // we got the font
                for(i=0; i<( imageData.font_chars.length/8); i++)
                {
                    // the source, its vertical coordinates are stored flipped
                    Rect charSrcRect = new Rect((int)imageData.font_chars[i*8+2] , (int)imageData.font_chars[i*8+4+3] ,
                            (int)imageData.font_chars[i*8+4+2] , (int)imageData.font_chars[i*8+3]);
                    // the destination
                    Rect charDesRect = new Rect((int)imageData.font_chars[i*8+0] , (int)imageData.font_chars[i*8+1] ,
                            (int)imageData.font_chars[i*8+4+0] , (int)imageData.font_chars[i*8+4+1]);
                    c.drawBitmap(fontBmp , charSrcRect , charDesRect , paint);
                }
            }

            // now write the data into a filed named generated_file_path;
            // now save the data in the file system so we can share it
            FileOutputStream fout = null;

            try
            {
                // The name is resolved inside the app's files directory and may not contain path
                // separators.
                fout = mContext.openFileOutput(imageData.generated_file_path, Context.MODE_PRIVATE);

                // The format is picked by substring, not by suffix. A name with none of the listed
                // extensions leaves the file created but empty. The quality value 100 only affects
                // JPEG.
                if(imageData.generated_file_path.contains(".jpg") || imageData.generated_file_path.contains(".jpeg"))
                {
                    sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                }
                else if(imageData.generated_file_path.contains(".png"))
                {
                    sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                }

                // The bitmap is unusable after recycle, so this must come after compress.
                sourceBitmap.recycle();
            }
            catch( IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if ( fout != null )
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        catch(OutOfMemoryError e)
        {
            e.printStackTrace();
        }
    }
}
