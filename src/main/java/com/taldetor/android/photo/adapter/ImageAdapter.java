/*
 * Builds grid or list item views for a list of Image entries and caches each built view by
 * position in a fixed-size array. An image given by resource id is drawn at once. An image given
 * by URL shows a loading drawable while an ImageReceiver thread loads the bitmap, first from an
 * SD-card cache file and otherwise over HTTP, saving the download to that file. The thread then
 * passes an ImageDisplayer to the callback, which applies it. isStrech is shared adapter-wide:
 * getView sets it and receiver threads read it when they finish.
 */
package com.taldetor.android.photo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.R;
import com.taldetor.android.photo.PhotoidContext;
import com.taldetor.android.util.FileUtils;
import com.taldetor.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Cliparts Image Adapter
 *
 */
public class ImageAdapter extends BaseAdapter {
    private Context context;
    /**
     * Positions in this list also index loaded, so it must hold no more than ArraySize entries or
     * getView throws ArrayIndexOutOfBoundsException.
     */
    public ArrayList<Image> imagesArray = new ArrayList<Image>();
    private int layoutResId = 0;
    /**
     * Positions below this count show the free badge; -1 turns the badge off.
     */
    private int freeCount = 0;
    /**
     * Becomes true once any titled item is built and is never reset, so every download that
     * finishes afterwards is drawn as a background.
     */
    private boolean isStrech = false;
    private ImageReceivedCallback imageRenderCallback;
    /**
     * Chooses the cache folder: icons_<version> when not -1, plain icons otherwise.
     */
    private int downloadVersion = -1;

    /**
     *  Cliparts Adapter Constructor
     * 
     * @param context
     * @param mImageRenderCallback receives the downloaded images
     * @param ArraySize maximum photo count
     * @param layoutResId item layout
     * @param freeCount the first freeCount photos are marked free, -1 for none
     * @param downloadVersion icons cache version, -1 for none
     */
    public ImageAdapter( Context context, ImageReceivedCallback mImageRenderCallback, int ArraySize, int layoutResId, int freeCount, int downloadVersion )
    {
        this.context = context;
        this.layoutResId = layoutResId;
        this.imageRenderCallback = mImageRenderCallback;
        this.freeCount = freeCount;
        this.downloadVersion = downloadVersion;
        loaded = new View [ArraySize];
    }
    
    /**
     * 
     * Add list item
     * 
     * @param image
     */
    public void addItem ( Image image)
    {
        this.imagesArray.add(image);
    }

    @Override
    public int getCount() {
        return imagesArray.size();
    }

    @Override
    public Object getItem(int position) {
        return imagesArray.get( position );
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
                
    @Override
    public boolean hasStableIds(){
        return true;
    }
    
    /**
     * Per-position cache of built views. getView returns the cached view and never reuses
     * convertView.
     */
    private View[] loaded;

    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {
        Utils.dumpMemory();
        // Cache miss: inflate a fresh item. A null parent means the layout's root layout params
        // are not applied.
        if(loaded[position] == null){
            View v = LayoutInflater.from(context).inflate(layoutResId, null);
            ViewHolder holder = new ViewHolder();
            
            holder.picture = (ImageView)v.findViewById(R.id.photoid_adapter_image_id);
    
               // The badge needs freeCount other than -1 and position below it. With freeCount 3,
               // positions 0, 1 and 2 get the badge.
               if(freeCount != -1)
                    if ( position < freeCount )
                    {
                        RelativeLayout freeLayout = (RelativeLayout)v.findViewById(R.id.photo_free_icon);
                        freeLayout.setVisibility(View.VISIBLE);                    
                    }
                
                    Image image = imagesArray.get( position );
                    
                    // A title is shown under the image and switches the whole adapter to
                    // background (stretched) drawing.
                    if ( image.getImageTitle () != null  ) 
                    {
                            TextView textView = (TextView) v.findViewById(R.id.photoid_adapter_text_id);
                            textView.setText( image.getImageTitle () );
                            
                            isStrech = true;
                    }
                    
                    // No URL: the resource id is drawn at once and the view is cached, with no
                    // thread started.
                    if ( image.getImageUrl()  == null ) 
                    {
                            ImageView iv = (ImageView) v.findViewById(R.id.photoid_adapter_image_id);
                            iv.setImageResource(  image.getResId ()  );
                            loaded[position] = v;
                    }
                    else
                    {
                            // The placeholder stays visible until the receiver thread delivers a
                            // bitmap, and stays for good if none arrives.
                            holder.picture.setImageResource(R.drawable.loading);
                            
                            // The constructor starts the thread itself. The result reaches this
                            // ImageView through the callback.
                            new ImageReceiver ( image, imageRenderCallback, holder.picture );
                            loaded[position] = v;
                            // Caching a URL item at position p drops the cached view at p-50. For
                            // example, p=120 clears 70, so scrolling back to 70 inflates it again
                            // and reloads its image, though the SD-card file may then hit.
                            // Resource-only items never evict.
                            if(position-50 >=0){
                            L.d("Adapter.clear cache at pos:", (position-50)+"");
                            loaded[position-50] = null;}
                    }
            return loaded[position];
        }
        else{
            return loaded[position];
        }
    }  

    /**
     * Download Cache Image Methods 
     * @param String imageURL - image url
     * @param boolean useCache - use cache / true or false /
     * @param String cacheRootPathRelativeToSdcard - image cache root path  ( ex.  /sd / ...  )
     * @param String cacheFileName - cache image name
     * @return Bitmap downloaded image
     */
    private Bitmap downloadImage(final String imageURL, final boolean useCache, final String cacheRootPathRelativeToSdcard,final String cacheFileName ) 
    {
        // One options object serves both decode paths. In LOW_MEMORY mode inSampleSize 2 halves
        // each side, e.g. 600x430 becomes 300x215.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if(PhotoidContext.memoryType == PhotoidContext.LOW_MEMORY){
            options.inSampleSize = 2;
        }
        Bitmap b = null;
        if (useCache)
        {
            // Cache read. A missing or unreadable file leaves b null, and an exception is logged
            // after a gc request, so either case falls through to the download.
            File file = FileUtils.getFileFromSdCard( cacheRootPathRelativeToSdcard, cacheFileName);
            // Extract the bitmap from file cache
            try {
                b = BitmapFactory.decodeFile( file.getAbsolutePath(), options );  
            } catch (Exception e) {
                System.gc();
                L.d(e.toString());
            }
            // If cache hit, extract
            if (b != null )
                L.d("Cache Hit - ", file.getAbsolutePath());
        }

        // If there is no cache, or cache not used, download it
        if (b == null)
        {
            // Reached on a cache miss or when caching is off. The HTTP request disables caches so
            // the response comes from the server.
            L.d ("No Cach - download from - ", imageURL);
            try
            {
                URL url = new URL(imageURL);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);
                conn.connect();
                try
                {
                
                    InputStream is = conn.getInputStream();
                    
                    if (useCache)
                    {
                        // The response is saved to the SD card and decoded from the saved file.
                        // When writeSdCard returns null, decoding falls back to the stream.
                        File file = FileUtils.writeSdCard(cacheRootPathRelativeToSdcard, cacheFileName, is);
                        if (file != null) {
                            b = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        } else {
                            b = BitmapFactory.decodeStream(is, null, options);
                        }
                        L.d ("Clipart - put in cache ");

                    }
                    else // if no caches is set only load images in memory
                    {
                        // This branch decodes without options, so LOW_MEMORY sampling does not
                        // apply here.
                        b = BitmapFactory.decodeStream(is);
                    }
                    // Close the input stream
                    is.close();
                }
                catch (Exception e)
                {
                    // Any read, write or decode failure is only printed, so b stays null and the
                    // caller gets null.
                    e.printStackTrace();
                }
        
            }  catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                    e.printStackTrace();
            }
        }
        
        if (b != null)
            return b;
        else
            return null;
        
    }
    
    /**
     * Holds only the image view, which is filled during inflation and handed to the receiver
     * thread.
     */
    static class ViewHolder 
    {
        ImageView picture;
    }

    /**
     * 
     * Image Receiver Class thread 
     * 
     */
    public class ImageReceiver extends Thread {
                    int position;
                    View convertView;
                    Image image;
                    ImageView view;
                    ImageReceivedCallback callback;
                    /**
                     * Fields are set before start(), so run() sees them; callers must not call
                     * start() again.
                     */
                    public ImageReceiver ( Image image, ImageReceivedCallback callback, ImageView view )
                    {
                            super();
                            this.image = image;
                            this.callback = callback;
                            this.view = view;
                            start();
                    }
                    public void run() 
                    {
                        String imageURL = image.getImageUrl();       
                            
                        // The cache name is the text between the last '/' and the last '.', e.g.
                        // ".../icons/star.png" gives "star". Two URLs with the same file name
                        // share one cache file. With no '.' after the last '/', substring throws
                        // and nothing is delivered.
                        String cacheFileName = imageURL.substring(imageURL.lastIndexOf("/")+1,imageURL.lastIndexOf("."));
                        
                        String path;
                        // Path is image_dir/download_dir/icons_<version>, or .../icons when the
                        // version is -1.
                        if (ImageAdapter.this.downloadVersion != -1) {
                            path = context.getString(R.string.image_dir) + "/" + context.getString(R.string.download_dir) + "/icons_" + ImageAdapter.this.downloadVersion;
                        } else {
                            path = context.getString(R.string.image_dir) + "/" + context.getString(R.string.download_dir) + "/icons";
                        }
                        // The cache is always used here, so each new download is also written to
                        // the SD card.
                        Bitmap b = downloadImage(imageURL, true, path, cacheFileName );
                        
                        // A null bitmap delivers nothing, and the view keeps its loading drawable.
                        if ( b != null )
                        {
                            // isStrech is read when the download finishes, not when the item was
                            // built.
                            ImageDisplayer displayer = new ImageDisplayer( view, b, isStrech );
                            callback.onImageReceived( displayer );
                        }

                    }
    }
}
