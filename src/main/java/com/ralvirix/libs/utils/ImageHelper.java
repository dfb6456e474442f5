/*
 * Prepares photos and loads remote images for the library. Local files can be Base64-encoded,
 * downsampled to about 800 pixels on a side, or rotated, with results written as JPEG into a
 * folder under external storage by saveImageToExternalStorage. Remote loading goes through one
 * Universal Image Loader that getImageLoader configures on first use. The getImage overloads pick
 * display options and either show an image in a view or pass the bitmap to a callback.
 * getBitmapFromID and loadBaseImage first turn a media id or a base-image descriptor into a URL or
 * inline Base64 data, then use the same loader.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ralvirix.libs.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import net.iharder.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageHelper {
    /**
     * Set by getImageLoader on first use; non-null means the global loader has already been
     * configured.
     */
    private static ImageLoader mImageLoader = null;

    /**
     * Reads the whole file and returns its Base64 text; an IOException is logged and yields an
     * empty string.
     */
    public static String getBase64(String fileName) {
        String pictureFileBase64 = "";
        try {
            pictureFileBase64 = Base64.encodeFromFile(fileName);
        } catch (IOException e) {
            Log.e("pictureFileBase64", e.getMessage());
        }
        return pictureFileBase64;
    }

    /**
     * Returns the path of the scaled copy saved under "Iamat/scaled" with the same file name. It
     * returns "" when the file cannot be opened and null when saving fails.
     */
    public static String resizePicture(File file) {
        Log.d("resize.photo", "path " + file.getAbsolutePath());
        String fileName = "";
        try {
            int scale = 1;
            BitmapFactory.Options optionsFoto = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled, so the full
            // image is not loaded just to pick the scale.
            optionsFoto.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), optionsFoto);
            // Doubles the scale while both halved dimensions stay at least 800. Example: 3264x2448
            // gives 1632 and 1224, so scale becomes 2. The next check gives 816 and 612, and 612 <
            // 800 stops the loop, so the photo decodes at 1632x1224.
            while (optionsFoto.outWidth / scale / 2 >= 800 && optionsFoto.outHeight / scale / 2 >= 800) {
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            Bitmap fotoScaled = BitmapFactory.decodeStream(new FileInputStream(file), null, o2);
            fileName = saveImageToExternalStorage(fotoScaled, "Iamat/scaled", file.getName());
        } catch (FileNotFoundException e) {
            Log.e("ImageHelper.resizePicture", "file " + file.getAbsolutePath(), e);
        }
        return fileName;
    }

    /**
     * Rotates by degrees about the origin. The rotated copy is written under "Iamat/scaled" with
     * the source file name rather than back to path, and both bitmaps are recycled once it is
     * saved.
     */
    public static void rotate(String path, float degrees) {
        File file = new File(path);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            Bitmap foto = BitmapFactory.decodeStream(new FileInputStream(file));
            Bitmap fotoRotated = Bitmap.createBitmap(foto, 0, 0, foto.getWidth(), foto.getHeight(), matrix, false);
            saveImageToExternalStorage(fotoRotated, "Iamat/scaled", file.getName());
            foto.recycle();
            fotoRotated.recycle();
        } catch (FileNotFoundException e) {
            Log.e("ImageHelper.rotate", "path " + path, e);
        }
    }

    /**
     * Same as the float version, but applies a caller-built matrix such as the one from
     * getMatrixWithRotation.
     */
    public static void rotate(String path, Matrix rotate) {
        File file = new File(path);
        try {
            Bitmap foto = BitmapFactory.decodeStream(new FileInputStream(file));
            Bitmap fotoRotated = Bitmap.createBitmap(foto, 0, 0, foto.getWidth(), foto.getHeight(), rotate, false);
            saveImageToExternalStorage(fotoRotated, "Iamat/scaled", file.getName());
            foto.recycle();
            fotoRotated.recycle();
        } catch (FileNotFoundException e) {
            Log.e("ImageHelper.rotate", "path " + path, e);
        }
    }

    /**
     * Maps the EXIF orientation tag to the rotation that turns the pixels upright. Normal or any
     * other value gives an identity matrix, and null is returned only when the EXIF data cannot be
     * read.
     */
    public static Matrix getMatrixWithRotation(String path) {
        Matrix rotate = null;
        try {
            ExifInterface exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d("upload_media", "orientation " + rotation);
            rotate = new Matrix();
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate.postRotate(90);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate.postRotate(180);
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                // -90 degrees is the same turn as 270 degrees clockwise.
                rotate.postRotate(-90);
            }
        } catch (IOException e) {
            Log.e("getMatrixRotation", e.toString());
        }
        return rotate;
    }

    /**
     * Creates the folder when needed and replaces any file of the same name, writing JPEG at
     * quality 100. Returns the written path, or null if any step throws.
     */
    public static String saveImageToExternalStorage(Bitmap finalBitmap, String folderName, String imageName) {
        String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderName;
        String filePath = null;
        try {
            File dir = new File(fullPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(fullPath, imageName);
            if (file.exists()) file.delete();
            file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            filePath = file.getPath();
        } catch (Exception e) {
            Log.e("saveToExternalStorage", e.getMessage());
        }
        return filePath;
    }

    /**
     * The configuration is applied only on the first call, so ctx is ignored on later calls. It
     * uses three worker threads below normal priority, MD5-named disk cache files, and serves the
     * newest queued request first.
     */
    public static ImageLoader getImageLoader(Context ctx){
        if(mImageLoader==null) {
            mImageLoader = ImageLoader.getInstance();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY-2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024) // 50 MiB
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .writeDebugLogs() // Remove for release app
                    .build();
            ImageLoader.getInstance().init(config);
        }
        return mImageLoader;
    }

    /**
     * Shows url in target with the defaults used across this class: power-of-two downsampling,
     * disk cache on and memory cache off.
     */
    public static void getImage(Context ctx, String url, ImageView target) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        getImageLoader(ctx).displayImage(url, target, options);


    }
    /**
     * Uses the caller's options unchanged.
     */
    public static void getImage(Context ctx, String url, ImageView target,DisplayImageOptions options) {
        getImageLoader(ctx).displayImage(url, target, options);
    }
    /**
     * Adds placeholderid as the image shown when url is empty.
     */
    public static void getImage(Context ctx, String url, ImageView target,int placeholderid) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageForEmptyUri(placeholderid)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        getImageLoader(ctx).displayImage(url, target, options);


    }

    /**
     * The callback runs only on success; on failure nothing is called back, and only an
     * out-of-memory failure is logged with its cause.
     */
    public static void getImage(final Context ctx, final String url, DisplayImageOptions options, final AtcodeManager.BitmapCallback bmcb) {


        getImageLoader(ctx).loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                bmcb.onFinishRequest(loadedImage);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (failReason.getType().equals(FailReason.FailType.OUT_OF_MEMORY)){


                Log.e("getImage.onLoadingFailed", "image " + imageUri, failReason.getCause());


            }
            }
        });
    }


    /**
     * Uses the default options, and only onLoadingComplete is overridden, so a failed load reaches
     * no callback.
     */
    public static void getImage(final Context ctx, final String url, final AtcodeManager.BitmapCallback bmcb) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
        getImageLoader(ctx).loadImage(url, options, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                bmcb.onFinishRequest(loadedImage);
            }
        });

    }
    /**
     * Asks AtcodeManager for the media record and reads data.src. Inline Base64 data is decoded
     * here; otherwise a relative src gets the media_base_url prefix and the bitmap is loaded
     * through getImage.
     */
    public static void getBitmapFromID(final Context ctx, String mediaIDreq,final AtcodeManager.BitmapCallback bitmapCallback){
        AtcodeManager.getMedia(ctx,mediaIDreq,new AtcodeManager.MediaCallback() {
            @Override public void onFinishRequest(String mediaID) {
                try {
                    JSONObject json = new JSONObject(mediaID);
                    json = json.getJSONObject("data");
                    if(json.has("src")) {

                        String src = json.getString("src");
                        int indexb64 = src.indexOf("base64");
                        // Requires "base64" after position 0. For a data URI such as
                        // "data:image/png;base64,AAAA", indexOf returns 15, and 15 + 7 = 22 is
                        // where the payload starts.
                        if (indexb64 > 0) {
                            // skip the "base64," prefix
                            indexb64 = indexb64 + 7;
                            try {
                                byte[] imageByte = Base64.decode(src.substring(indexb64).getBytes());
                                bitmapCallback.onFinishRequest(BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.d("base64", "is base 64");
                        } else {
                            // Any src containing "http" anywhere is taken as a full URL.
                            if (!src.contains("http"))
                                src = ctx.getString(R.string.media_base_url) + src;
                            getImage(ctx, src, bitmapCallback);
                        }
                    }else{
                        // With no src, the callback is never called.
                        Log.d("errores", "no json src in getBitmapFromID" );
                    }
                } catch (JSONException e) {
                    Log.d("testeo", "mediaID=" + mediaID);
                    Log.d("errores",e.toString());
                    e.printStackTrace();

                }


            }
        });
    }
    /**
     * Same lookup as the callback version, but src is always treated as a URL and shown directly
     * in target; inline Base64 is not decoded on this path.
     */
    public static void getBitmapFromID(final Context ctx,String atcode,String mediaIDreq, final ImageView target){
        AtcodeManager.getMedia(ctx, mediaIDreq, new AtcodeManager.MediaCallback() {
            @Override
            public void onFinishRequest(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    json = json.getJSONObject("data");
                    if (json.has("src")) {
                        String src = json.getString("src");
                        if (!src.contains("http"))
                            src = ctx.getString(R.string.media_base_url) + src;

                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .build();
                        getImageLoader(ctx).displayImage(src, target, options);


                    } else {
                        Log.d("errores", "no json src in getBitmapFromID");

                    }
                } catch (JSONException e) {
                    Log.d("testeo", "mediaID=" + result);
                    Log.d("errores", e.toString());
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Builds the URL for formatConfig and loads it at width x height into target.
     */
    public static void loadBaseImage(Context ctx, JSONObject baseImg, ImageView target, Drawable placeholder,String formatConfig,int width,int height) throws JSONException {

        String imageUrl = getURLfromBaseImage(baseImg, formatConfig);
        getImage(ctx,imageUrl,target,placeholder,width,height);

    }
    /**
     * Uses the class defaults, plus placeholder for empty or failed URLs; width and height set the
     * decode size.
     */
    public static void getImage(final Context ctx, final String url,final ImageView target,Drawable placeholder,int width,int height) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(placeholder)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        ImageSize targetSize  = new ImageSize(width, height);
        // With a view, the bitmap is set and the view made visible only after loading. Without
        // one, the image is just loaded, so with disk caching on, later requests for the same url
        // can come from disk.
        if(target!=null){
            getImageLoader(ctx).loadImage(url,targetSize, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    target.setVisibility(View.VISIBLE);
                    target.setImageBitmap(loadedImage);


                }
            });
        }else {
            Log.d("image","fetch");
            getImageLoader(ctx).loadImage(url,targetSize, options, new SimpleImageLoadingListener());
        }



    }

    /**
     * Returns the resolved URL whether or not target is given. The view is made visible before
     * loading starts.
     */
    public static String loadBaseImage(Context ctx, JSONObject baseImg, ImageView target, Drawable placeholder,String formatConfig) throws JSONException {
        String imageUrl = getURLfromBaseImage(baseImg, formatConfig);
        Log.d("loadBaseImage.url",imageUrl);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(placeholder)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        if(target!=null) {
            Log.d("loadBaseImage", "from url");
            target.setVisibility(View.VISIBLE);
            getImageLoader(ctx).displayImage(imageUrl, target, options);
        }else {
            Log.d("loadBaseImage", "fetch");
           getImageLoader(ctx).loadImage(imageUrl, options, new SimpleImageLoadingListener());
        }

return imageUrl;
    }
    /**
     * Same as the JSONObject version, but reads the fields of a JSONClasses.Base and throws no
     * JSONException.
     */
    public static String loadBaseImage(Context ctx, JSONClasses.Base baseImg, ImageView target, Drawable placeholder,String formatConfig)  {
        String imageUrl = getURLfromBaseImage(baseImg, formatConfig);
        Log.d("loadBaseImage.url",imageUrl);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(placeholder)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(placeholder)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();

        if(target!=null) {
            target.setVisibility(View.VISIBLE);
            Log.d("loadBaseImage","from url");
            getImageLoader(ctx).displayImage(imageUrl, target, options);
        }else {
            Log.d("loadBaseImage","fetch");
            getImageLoader(ctx).loadImage(imageUrl, options, new SimpleImageLoadingListener());
        }

        return imageUrl;
    }

    /**
     * Uses the "original" format and discards the returned URL.
     */
    public static void loadBaseImage(Context ctx, JSONObject baseImg, ImageView target, Drawable placeholder) throws JSONException {

        String formatConfig = "original";
        loadBaseImage(ctx,baseImg,target,placeholder,formatConfig);

    }

    /**
     * Falls back to "original" when formatConfig is not in the formats list. Example: with
     * basePath "media/", filename "abc" and ext "jpg", a listed format "thumb" gives
     * "media/abc.thumb.jpg", and an unlisted one gives "media/abc.original.jpg".
     */
    public static String getURLfromBaseImage(JSONObject config, String formatConfig) throws JSONException {
        JSONArray formats = config.optJSONArray("formats");
        boolean formatFound = false;
        // Keeps scanning after a match; the result depends only on whether any entry matched.
        for (int i = 0; i < formats.length(); i++) {
            if (formats.getString(i).equals(formatConfig))
                formatFound = true;
        }
        if (!formatFound) formatConfig = "original";
        String img_url = config.getString("basePath") + config.getString("filename")
                + "." + formatConfig + "." + config.getString("ext");
        return img_url;
    }
    /**
     * Applies the same URL rule as the JSONObject overload to the Base fields.
     */
    public static String getURLfromBaseImage(JSONClasses.Base base, String formatConfig) {

        boolean formatFound = false;
        for (int i = 0; i < base.formats.length; i++) {
            if (base.formats[i].equals(formatConfig))
                formatFound = true;
        }
        if (!formatFound) formatConfig = "original";
        String img_url = base.basePath + base.filename
                + "." + formatConfig + "." + base.ext;
        return img_url;
    }
}
