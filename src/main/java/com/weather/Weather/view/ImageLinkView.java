/*
 * A layout that shows a tappable thumbnail whose link and image urls come from XML attributes. The
 * attribute-taking constructors read both urls, inflate the image_link layout and start an
 * asynchronous bitmap fetch. The fetch callback posts the bitmap to a Handler, which puts it into
 * the image_icon ImageView, makes the view visible and attaches a touch listener that opens the
 * link with ACTION_VIEW. A failed fetch hides the view instead. initialize must run before
 * loadInitialData, because the fetch callback sends through the handler that initialize creates.
 */
package com.weather.Weather.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solveren.Weather.R;
import com.weather.Weather.dfpp.ads.TwcCfgBeacons;
import com.weather.Weather.util.FlagshipApplication;
import com.weather.Weather.video.ImageViewOnTouchListener;
import com.weather.Weather.video.MustSeeThumbnailConnection;
import com.weather.dal.net.Receiver;
import com.weather.dal.util.ExceptionUtil;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

public class ImageLinkView extends RelativeLayout {
    public static final String TAG = "ImageLinkView";

    /**
     * Created in initialize with the default Handler constructor, so it runs on the looper of the
     * thread that built the view; the fetch callback routes the bitmap through it.
     */
    private ImageLinkHandler handler;
    /**
     * url and imageUrl are per instance, so each ImageLinkView keeps the link and image from its
     * own XML attributes, including the tap target.
     */
    private String url;
    private String imageUrl;
    /**
     * Message code whose obj is the fetched Bitmap; handleMessage sets an image only for this
     * code.
     */
    private static final int SET_BITMAP = 1;

    /**
     * No attributes are read here, so url and imageUrl stay null and no fetch is started.
     */
    public ImageLinkView(final Context context) {
        super(context);
        initialize(context);
    }

    public ImageLinkView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ImageLinkView);
        // Attributes are read by position in the ImageLinkView styleable: index 0 is the link,
        // index 1 the image url.
        url =  a.getString(0);
        // Swaps the "_122." size marker for one that fits the screen; for example "a_122.jpg" on a
        // normal high-density screen becomes "a_485x273.jpg". The three-argument constructor keeps
        // the url as written.
        imageUrl =  a.getString(1).replace("_122.", getImageLinkSuffix());
        a.recycle();
        initialize(context);
        loadInitialData(context);
    }

    public ImageLinkView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ImageLinkView);
        url = a.getString(0);
        imageUrl =  a.getString(1);
        a.recycle();
        initialize(context);
        loadInitialData(context);
    }

    private void initialize(Context context){
        handler = new ImageLinkHandler(this, context);
        final LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.image_link, this, true);
    }

    private void loadInitialData(final Context context) {

        final Receiver<Bitmap> thumbnailReceiver = new Receiver<Bitmap>() {

            @Override
            public void onError(Throwable ex, @Nullable Object context) {
                ExceptionUtil.logExceptionError(ImageLinkView.TAG, "onError: ", ex);
                Log.d(TAG, "onError mustSeethumbReceiver: " + ex);
                // GONE removes the view from layout entirely, so a failed fetch leaves no space
                // behind.
                setVisibility(GONE);
            }

            @Override
            public void onCompletion(Bitmap data, Object context) {
              Log.d(TAG, "setbitmap ");
                // The bitmap is not applied here; it travels as the message's obj to the handler,
                // which sets it.
                Message msg = handler.obtainMessage(SET_BITMAP, data);
                handler.sendMessage(msg);
            }
        };

        MustSeeThumbnailConnection.get().asyncFetch(imageUrl, thumbnailReceiver, null);
        Log.i(TAG, "image fetch!");


    }


    /**
     * Large or larger screens, and extra-high or extra-extra-high densities, get "_650x366."; high
     * density gets "_485x273."; everything else gets "_320x180.". For example, a normal-size phone
     * at 240 dpi gets "_485x273.". Each suffix keeps the leading underscore and trailing dot, so
     * it can replace "_122." directly.
     */
    public static String getImageLinkSuffix(){
        String urlExtension;
        int dpi = FlagshipApplication.getRootContext().getResources()
                .getDisplayMetrics().densityDpi;
        Configuration config = FlagshipApplication.getRootContext().getResources()
                .getConfiguration();
        // The masked size is compared as a number, so XLARGE layouts also pass the LARGE test.
        if((((config.screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                (dpi == DisplayMetrics.DENSITY_XHIGH ||
                        dpi == DisplayMetrics.DENSITY_XXHIGH)){

            urlExtension = "_650x366.";
        }else if(dpi == DisplayMetrics.DENSITY_HIGH){
            urlExtension = "_485x273.";
        }else{
            urlExtension = "_320x180.";
        }
        return urlExtension;
    }

    /**
     * Holds the view only weakly, so queued or delayed messages do not keep a discarded view
     * alive; once the view is collected, its messages are dropped.
     */
    private static class ImageLinkHandler extends Handler {

        private Context context;

        final WeakReference<ImageLinkView> imageLinkViewHolder;
        ImageLinkHandler(final ImageLinkView imageLinkView, Context context) {
            this.context = context;
            imageLinkViewHolder = new WeakReference<ImageLinkView>(imageLinkView);
        }
        @Override
        public void handleMessage(final Message msg) {
            final ImageLinkView imageLinkView = imageLinkViewHolder.get();
            if(imageLinkView != null) {
                ImageView imageView = (ImageView) imageLinkView.findViewById(R.id.image_icon);
                if (imageView != null) {
                    // The touch listener is reattached on every message, and the tap opens the
                    // view's own url.
                    imageView.setOnTouchListener(new ImageViewOnTouchListener(
                            imageView) {
                        @Override
                        public void onImageButtonClick(View v) {
                            TwcCfgBeacons.sendBeacon(context, "tap-video-thumbnail");
                            // url is read from the view at tap time, so the intent opens whatever
                            // link that instance holds at that moment.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(imageLinkView.url));
                            context.startActivity(i);

                        }
                    });
                }
                switch (msg.what) {
                    case SET_BITMAP:
                        try {
                            Log.i(TAG, "set bitmap in handler");
                            Bitmap data = (Bitmap) msg.obj;
                            if (imageView != null) {
                                imageLinkView.setVisibility(VISIBLE);
                                Log.i(TAG, "non null imageview");
                                imageView.setImageBitmap(data);
                            } else {
                                // While image_icon cannot be found, the same bitmap is posted
                                // again after 500 ms; this repeats until the ImageView appears or
                                // the view is collected.
                                Message newMessage = obtainMessage(SET_BITMAP, data);
                                this.sendMessageDelayed(newMessage, 500);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "videosView.handler.handleMessage: Error populating video drawable: ex="
                                    + ex);
                            ex.printStackTrace();
                        }
                        break;
                    default:
                        String s = "In default -- no matching case";
                        Log.i(TAG, s);
                    }
            }

        }
    }

}
