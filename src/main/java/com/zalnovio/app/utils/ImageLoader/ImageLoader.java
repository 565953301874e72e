/*
 * Puts images into ImageViews from drawable resources, SVG resources or URLs. Resource ids that
 * are not of type "drawable" are parsed as SVG on a background task, optionally as a white
 * silhouette. URLs ending in .svg are downloaded by SVGWorkerTask, turned into silhouettes, stored
 * in a memory LRU cache keyed by URL, and handed to every request queued for that URL in
 * mRequestsList. Other URLs go to Glide, GIFs as animations and the rest with an optional
 * callback. syncLoadImage downloads on the calling thread and shares the same cache, and both
 * static collections are shared by every caller.
 */
package com.zalnovio.app.utils.ImageLoader;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.SyncHttpRequest;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ImageLoader {

    /**
     * Holds the view and callback of one pending SVG download through weak references, so a queued
     * request does not keep them reachable; either may be null when not supplied.
     */
    private class ImageLoadingRequest {
        private final WeakReference<ImageView> mImageView;
        private final WeakReference<ImageLoaderCallback> mCallback;

        public ImageLoadingRequest(ImageView view, ImageLoaderCallback callback) {
            if(view != null) {
                mImageView = new WeakReference<ImageView>(view);
            } else {
                mImageView = null;
            }

            if(callback != null) {
                mCallback = new WeakReference<ImageLoaderCallback>(callback);
            } else {
                mCallback = null;
            }
        }

        /**
         * Returns null both when no view was given and when it has been collected, so
         * notifyImageLoader skips that request.
         */
        public ImageView getImageView() {
            if(mImageView == null || mImageView.get() == null) {
                return null;
            }
            return mImageView.get();
        }

        public ImageLoaderCallback getCallback() {
            if(mCallback == null || mCallback.get() == null) {
                return null;
            }
            return mCallback.get();
        }
    }

    /**
     * Glide loads and cache hits report STATUS_OK to success, while SVG downloads report the HTTP
     * status they got; fail may receive a null exception.
     */
    public static interface ImageLoaderCallback {
        public static final int STATUS_OK = 200;
        public void success(String imageUrl, ImageView view, Bitmap bitmap, int statusCode);
        public void fail(Exception e, Drawable errorDrawable);
    }

	public static final String TAG = "ImageLoader";
	public static final String EXTENSION_SVG = ".svg";
	public static final String EXTENSION_GIF = ".gif";
	
	private static ImageLoader mInstance;
	/**
	 * Maps each URL whose SVG download is running to the requests waiting for it. A key exists
	 * only while its SVGWorkerTask is in flight, which keeps one download per URL. Access is
	 * synchronized on the map itself.
	 */
	private static final Map<String, List<ImageLoadingRequest>> mRequestsList;
    private static final LruCache<String, Bitmap> mSVGCache;
    static {
        // Budget is one eighth of the heap in kilobytes; for example a 64 MB heap gives 65536 KB
        // and a cache of 8192 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        mSVGCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() / 1024
                        : bitmap.getWidth() * bitmap.getHeight();
            }
        };
        mRequestsList = new HashMap<String, List<ImageLoadingRequest>>();
    }

    private ImageLoader() {
    }
	
	/**
	 * Creates the single instance on first use; all loader state lives in static fields.
	 */
	public static ImageLoader getInstance() {
		if(mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}
	
	/**
	 * A resource of type "drawable" is set directly; any other type is treated as SVG and decoded
	 * off the main thread, as a white silhouette when createSilhouette is true.
	 */
	public void loadImage(ImageView imageView, int id, boolean createSilhouette) {
		
		if(imageView != null) {
			if("drawable".equalsIgnoreCase(imageView.getResources().getResourceTypeName(id))) {
				imageView.setImageResource(id);
			} else {
				startAsyncTaskInParallel(new SVGResourceLoader(imageView, createSilhouette), id);
			}
		}
	}
	
	/**
	 * Resource SVGs default to the silhouette form.
	 */
	public void loadImage(ImageView imageView, int id) {
		loadImage(imageView, id, true);
	}
	
	/**
	 * A placeholder of -1 means none was chosen; with a callback, non-SVG loads swap it for the
	 * app's default photo placeholder.
	 */
	public void loadImage(ImageView imageView, String url) {
		loadImage(imageView, url, (ImageLoaderCallback) null, -1);
	}
	
	public void loadImage(ImageView imageView, String url, ImageLoaderCallback callback) {
		loadImage(imageView, url, callback, -1);
	}
	
	public void loadImage(ImageView imageView, String url, int placeholderId, ImageLoaderCallback callback) {
		loadImage(imageView, url, callback, placeholderId);
	}
	
	public void loadImage(ImageView imageView, String url, int placeholderId) {
		loadImage(imageView, url, (ImageLoaderCallback) null, placeholderId);
	}
	
	/**
	 * Returns null for a null drawable or any type other than the two bitmap-backed ones.
	 */
	public static Bitmap getBitmap(Drawable drawable) {
        Bitmap result = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                result = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable instanceof GlideBitmapDrawable) {
                result = ((GlideBitmapDrawable) drawable).getBitmap();
            }
        }
        return result;
    }
	
	private Bitmap getBitmapFromMemCache(String key) {
	    synchronized (mSVGCache) {
	        return mSVGCache.get(key);
	    }
	}
	
	/**
	 * Routes by case-insensitive extension. Nothing happens for a null view or source, and
	 * anything thrown while starting a load is logged with its message and not rethrown.
	 */
	private void loadImage(final ImageView imageView, final String imageSrc, final ImageLoaderCallback callback, int placeHolder) {
		if(imageView == null || imageSrc == null) return;
		
		try {
		    if(imageSrc.toLowerCase().endsWith(EXTENSION_SVG)) {
			    loadSvg(imageView, imageSrc, callback, placeHolder);
			} else if(imageSrc.toLowerCase().endsWith(EXTENSION_GIF)) {
			    Glide.with(imageView.getContext())
			    .load(imageSrc)
			    .asGif()
			    .fitCenter()
			    .placeholder(placeHolder)
			    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
			    .into(imageView);
			} else {
			    // Without a callback Glide sets the image itself, with animation turned off.
			    if(callback == null) {
			        Glide.with(imageView.getContext())
			        .load(imageSrc)
			        .placeholder(placeHolder)
			        .fitCenter()
			        .dontAnimate()
			        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
			        .into(imageView);
			    } else {
			        // Ensures a load with a callback always shows some placeholder while waiting.
			        if(placeHolder == -1) {
			            placeHolder = Utils.UI.PHOTO_PLACEHOLDER_ICON_ID;
			        }
			        Glide.with(imageView.getContext())
	                .load(imageSrc)
	                .asBitmap()
	                .fitCenter()
	                .placeholder(placeHolder)
	                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
	                .into(new BitmapImageViewTarget(imageView) {
	                    @Override
	                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
	                        super.onResourceReady(resource, glideAnimation);
	                        callback.success(imageSrc, imageView, resource, ImageLoaderCallback.STATUS_OK);
	                    }
	                    
	                    @Override
	                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
	                        super.onLoadFailed(e, errorDrawable);
	                        callback.fail(e, errorDrawable);
	                    }
	                });
			    }
			}
		} catch (Throwable e) {
		    Utils.Log.e(getClass().getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Handles displaying and formatting cross fade transition from a temporary icon
	 * to a loaded image to the destination image view
	 */
	private void crossFadeDrawables(int tempIconId, Drawable result, ImageView view) {
		
		final Resources res = view.getResources();
		
		final Drawable layers[] = new Drawable[2];
		layers[0] = res.getDrawable(tempIconId);
		layers[1] = result;

		TransitionDrawable crossfade = new TransitionDrawable(layers);
		view.setImageDrawable(crossfade);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Fades from layer 0, the temporary icon, to layer 1, the loaded image, over 500 ms.
		crossfade.startTransition(500);
	}
	
	/**
	 * Keeps the first bitmap stored under a key and skips null bitmaps, since LruCache rejects
	 * null values.
	 */
	private void addBitmapToMemCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null && bitmap != null) {
	        synchronized (mSVGCache) {
	            mSVGCache.put(key, bitmap);
	        }
	    }
	}
	
	
	private void loadSvg(final ImageView imageView, final String imageUrl, final ImageLoaderCallback callback, int placeHolder) {
	    // The placeholder is shown first; a cache hit then replaces it at once.
	    if(placeHolder != 0) {
	        imageView.setImageResource(placeHolder);
	    }
	    // A cache hit is delivered synchronously on the calling thread, with no task started.
	    final Bitmap bitmap = getBitmapFromMemCache(imageUrl);
	    if(bitmap != null) {
	        notifyImageLoader(callback, imageView, imageUrl, bitmap, ImageLoaderCallback.STATUS_OK, null);
	        Utils.Log.i(TAG, "loadSvg - loaded from memory: " + imageUrl);
	    } else {
	        Utils.Log.i(TAG, "loadSvg - creating request: " + imageUrl);
	        ImageLoadingRequest request = new ImageLoadingRequest(imageView, callback);
	        synchronized (mRequestsList) {
	            // A URL already in the map has a task running, so the new request just joins its
	            // queue and receives the same result.
	            if(mRequestsList.containsKey(imageUrl)) {
	                Utils.Log.i(TAG, "loadSvg - adding to exist queue: " + imageUrl);
	                mRequestsList.get(imageUrl).add(request);
	            } else {
	                Utils.Log.i(TAG, "loadSvg - creating queue and running network request: " + imageUrl);
	                List<ImageLoadingRequest> list = new ArrayList<ImageLoadingRequest>();
	                list.add(request);
	                // The queue is registered before the task starts, since notifyRequests looks
	                // it up when the task finishes.
	                mRequestsList.put(imageUrl, list);
	                
	                new SVGWorkerTask().execute(imageUrl);
	            }
            }
            
	    }
	}
	
	/**
	 * Runs from SVGWorkerTask.onPostExecute on the main thread. It gives one result to every
	 * queued request, then removes the key so a later call for the URL either hits the cache or
	 * starts a new download.
	 */
	private void notifyRequests(String imageUrl, Bitmap bitmap, int statusCode, Exception error) {
	    synchronized (mRequestsList) {
	        List<ImageLoadingRequest> requests = mRequestsList.get(imageUrl);
	        for(ImageLoadingRequest request : requests) {
	            notifyImageLoader(request.getCallback(), request.getImageView(), imageUrl, bitmap, statusCode, error);
	        }
	        mRequestsList.remove(imageUrl);
        }
	}
	
	/**
	 * Requests whose view is gone are dropped even if their callback is alive. On failure without
	 * a callback, the view keeps its placeholder. Without a callback, the bitmap is set and the
	 * view is made visible; otherwise only the callback is told.
	 */
	private void notifyImageLoader(ImageLoaderCallback callback, ImageView view, String imageUrl, Bitmap bitmap, int statusCode, Exception error) {
	    if(view != null) {
	        if(bitmap == null) {
	            if(callback != null) {
	                callback.fail(error, null);
	            }
	        } else if(callback == null) {
                view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                
                view.setVisibility(View.VISIBLE);
            } else {
                callback.success(imageUrl, view, bitmap, statusCode);
            }
        }
	}
	
	/**
	 * Creates a white silhouette from an SVG
	 * @param svg - raw SVG
	 * @return Bitmap for the image view
	 */
	private Bitmap createSilhouette(SVG svg) {
	    Bitmap bitmap = null; 
	    if(svg != null) {
    		Drawable image = svg.getDrawable();
    		int width = image.getIntrinsicWidth(); 
    		int height = image.getIntrinsicHeight();
    		
    		// The bitmap takes the SVG's intrinsic size, and the picture is drawn into it at that
    		// size.
    		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(bitmap);
    		canvas.drawPicture(svg.getPicture());
    		
    		//Change every non-transparent pixel to white, keeping its alpha.
    		for(int x=0;x<width;x++) {
    		    for(int y=0;y<height;y++) {
    		    	int pixel = bitmap.getPixel(x, y);
    		    	// Zero is fully transparent black, so only drawn pixels change; for example
    		    	// 0x80FF0000, half-transparent red, becomes 0x80FFFFFF.
    		    	if(pixel!=0) {
    		    		bitmap.setPixel(x, y, Color.argb(Color.alpha(pixel), 255, 255, 255));
    		    	}
    		    }
            }
		}
		return bitmap;
	}
	
	/**
	 * Runs an async task that loads an SVG from resources, formatted as a white
	 * silhouette if createSilhouette is true
	 */
	private class SVGResourceLoader extends AsyncTask<Integer, Void, Drawable> {
		private final ImageView mImageView;
		private final boolean mSilhouette;
		
		public SVGResourceLoader(ImageView imageView, boolean createSilhouette) {
			mImageView = imageView;
			mSilhouette = createSilhouette;
		}
		
		@Override
		protected Drawable doInBackground(Integer... params) {
		    // An id of 0 or no argument yields a null drawable, and onPostExecute then leaves the
		    // view unchanged.
		    int id = 0;
		    if(params != null && params.length > 0) {
		        id = params[0];
		    }
			Drawable result = null;
			if (id != 0) {
				Resources resources = mImageView.getResources();
				SVG svg = new SVGBuilder().readFromResource(resources, id).build();
				// The silhouette is rasterized to a bitmap. Otherwise the vector drawable is used
				// as is, and onPostExecute switches the view to a software layer only in that
				// case.
				if(mSilhouette) {
					result = new BitmapDrawable(resources,createSilhouette(svg));
				} else {
					result = svg.getDrawable();
				}
			}
			return result;
		}
		
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			if(result != null) {
				if(!mSilhouette) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
				}
				mImageView.setImageDrawable(result);				
			}
		};
	}
	
	/**
	 * Runs an async task that loads an SVG from the web and formats it as a
	 * white silhouette
	 */
	private class SVGWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Stays -1 until an HttpResponse arrives, so failures before then report -1.
		 */
		private int mStatusCode;
		private String mImageUrl;
		private Exception mError;
		
		public SVGWorkerTask() {
		    mStatusCode = -1;
        }
		
		@Override
		protected Bitmap doInBackground(String... params) {
		    Bitmap bitmap = null;
		    if(params != null && params.length > 0) {
		        mImageUrl = params[0];
			    if(mImageUrl != null) {
		            // The result is typed as Object; only an HttpResponse is handled, and any
		            // other value leaves the bitmap null.
		            Object response = SyncHttpRequest.http(mImageUrl);
					if(response!=null) {
					    try {
						    if(response instanceof HttpResponse) {
					            HttpResponse httpResponse = (HttpResponse) response;
					            mStatusCode = httpResponse.getStatusLine().getStatusCode();
					            // On a non-200 status the body is closed if it is streaming and
					            // null is returned, so every waiter gets fail with a null
					            // exception.
					            if(HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode()) {
					                if(httpResponse.getEntity().isStreaming()) {
					                    httpResponse.getEntity().getContent().close();
					                }
					                return bitmap;
					            }
					            SVG svg = new SVGBuilder().readFromInputStream(httpResponse.getEntity().getContent()).build();
							    bitmap = createSilhouette(svg);
							    // Caching happens before onPostExecute, so loadSvg calls for this
							    // URL made after this point are served from memory.
							    addBitmapToMemCache(mImageUrl, bitmap);
						    }
					    } catch(IOException | SVGParseException e) {
						    // Kept so the fail callbacks of all waiters receive the IO or parse
						    // error.
						    mError = e;
					    }
					}
				}
			}
			return bitmap;
		}
		
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs for success and failure alike, so the URL's queue is always removed.
			notifyRequests(mImageUrl, result, mStatusCode, mError);
    	};
	}
	
   @SuppressLint("NewApi")
private void startAsyncTaskInParallel(SVGResourceLoader task, int resId) {
        // From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is used
        // to let several resource SVGs decode at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            task.execute(resId);
        else
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resId);
    }
   
   /**
    * Blocks while downloading, so it belongs off the main thread. It returns the cached bitmap for
    * the URL, which for an SVG URL is its silhouette, or else decodes the download. The result is
    * null for a null or empty URL, an IOException or undecodable data, and a null result is not
    * cached.
    */
   public Bitmap syncLoadImage(String imageUrl) {
       Bitmap bitmap = null;
       if(imageUrl != null) {
           bitmap = getBitmapFromMemCache(imageUrl);
           if(bitmap == null && !TextUtils.isEmpty(imageUrl)) {
               Utils.Log.i(TAG, "getBitmapFromConnection - Downloading image: " + imageUrl);
               try {
                   URL url = new URL(imageUrl);
                   try (InputStream connectionStream = url.openConnection().getInputStream()) {
                       bitmap = BitmapFactory.decodeStream(connectionStream);
                       addBitmapToMemCache(imageUrl, bitmap);
                   }
               } catch (IOException e) {
               }
           }
       }
       return bitmap;
   }
}
