package com.lorrorio.code.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.lorrorio.code.lib.base.NullException;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CacheResponse;
import java.util.logging.Logger;

public class SupportMethods {
	
	private static final Logger log = Logger.getLogger(SupportMethods.class.getName());
	
	/**
	 * Reflective access to {@link View#setLayerType(int, Paint)}; the method stays null when it is not available.
	 */
	private static class View11Holder {
	    /**
	     * Stays null if the lookup fails; setLayerType then hits a NullPointerException, which it
	     * catches and logs.
	     */
	    private static Method setLayerType;
	    static {
	        try {
	            // getDeclaredMethod only sees methods declared on View itself, not inherited ones.
	            setLayerType = View.class.getDeclaredMethod("setLayerType", int.class, Paint.class);
	        } catch(SecurityException nsme) {
	        	// not available on this platform
	        } catch(NoSuchMethodException nsme) {
	        	// not available on this platform
	        } catch (NullPointerException nsme) {
	        	// not available on this platform
			}
	    }
	  }
	
	/**
	 * Reflective access to {@link WebSettings#setAllowContentAccess(boolean)}; the method stays null when it is not available.
	 */
	private static final class WebSettings11Holder {
	    private static Method setAllowContentAccess;
	    static {
	        try {
	        	// getMethod also finds public methods inherited by WebSettings; invoke dispatches
	        	// to the instance's implementation.
	        	setAllowContentAccess = WebSettings.class.getMethod("setAllowContentAccess", boolean.class);
	        } catch(SecurityException nsme) {
	        	// not available on this platform
	        } catch(NoSuchMethodException nsme) {
	        	// not available on this platform
	        } 
	    }
	}
	
	/**
	 * Reflective access to WebSettings#setEnableSmoothTransition(boolean); the method stays null when it is not available.
	 */
	private static final class WebSettings1117Holder {
	    private static Method setEnableSmoothTransition;
	    static {
	    	try {
	    		setEnableSmoothTransition = WebSettings.class.getDeclaredMethod("setEnableSmoothTransition", boolean.class);
	        } catch(SecurityException nsme) {
	        	// not available on this platform
	        } catch(NoSuchMethodException nsme) {
	        	// not available on this platform
	        }  catch (NullPointerException nsme) {
	        	// not available on this platform
			}
		}
	}

	/**
	 * Reflective access to android.net.http.HttpResponseCache; the methods stay null when the class is not available.
	 */
	private static final class HttpResponseCacheHolder {
		private static Method install;
		private static Method delete;
		private static Method getInstalled;
		static {
			// One class lookup per field, in order: once one fails, the fields after it stay null
			// too.
			try {
				install = Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class);
				delete = Class.forName("android.net.http.HttpResponseCache").getMethod("delete");
				getInstalled = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled");
			} catch (SecurityException e) {
				// no built-in HTTP cache
			} catch (NoSuchMethodException e) {
				// no built-in HTTP cache
			} catch (ClassNotFoundException e) {
				// no built-in HTTP cache
			}
		}
	}
	

	/**
	 * 
	 * Install an HTTP response cache if the platform supports it natively and none is installed yet.
	 * 
	 * @param cacheDir cache directory, see {@link Context#getCacheDir}
	 * @param maxSize maximum number of bytes of the cache
	 */
	public static void enableHttpResponseCache(File cacheDir, long maxSize) {
		try {
			// The methods are static, so the receiver is null. A null field here throws
			// NullPointerException, caught below.
			Object instance = HttpResponseCacheHolder.getInstalled.invoke(null);
			// Only installs when no cache exists. An already installed cache falls through to the
			// severe log.
			if(instance == null) {
				// maxSize is boxed to a Long to match the long parameter of install.
				HttpResponseCacheHolder.install.invoke(null, cacheDir, maxSize);
				return;
			}
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NullPointerException e) {
		}
		
		log.severe("Cannot enable HttpResponseCache though SDK=" + Build.VERSION.SDK_INT);
	}

	
	/**
	 * 
	 * Retrieve an HTTP response from the cache.
	 * @param url 
	 * 
	 * @throws NullException always, the cache lookup is not supported.
	 */

	public static CacheResponse getFromHttpResponseCache(String url) throws NullException {
		// Always throws; callers must treat every lookup as a miss.
		throw new NullException(); 
	}
	
	/**
	 * Delete the installed HTTP response cache if the platform supports it natively.
	 */
	public static void deleteHttpResponseCache() {
		try {
			// delete is an instance method, so it needs the installed cache as its receiver.
			Object response = HttpResponseCacheHolder.getInstalled.invoke(null);
			if(response != null) {
				HttpResponseCacheHolder.delete.invoke(response);
				log.info("### DELETE");
				return;
			}
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NullPointerException e) {
		}
		
		log.severe("Cannot enable HttpResponseCache though SDK=" + Build.VERSION.SDK_INT);
		
	}

	/**
	 * 
	 * Call WebSettings#setAllowUniversalAccessFromFileURLs(boolean) through reflection.
	 */
    public static void setAllowUniversalAccessFromFileURLs(WebSettings handle, boolean value) {
    	// Looked up on every call instead of held in a holder. Any failure, including a missing
    	// method, is logged and never thrown.
    	try {
			Method method = WebSettings.class.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
			method.invoke(handle, value);
		} catch (Exception e) {
			log.severe("setAllowUniversalAccessFromFileURLs"
					+ ", SDK=" + Build.VERSION.SDK_INT
					+ " but " + e.getMessage());
		}
    }

    /**
	 * 
	 * Call WebSettings#setAllowContentAccess(boolean) through reflection.
	 */
    public static void setAllowContentAccess(WebSettings handle, boolean enable) {
		try {
			// A failed lookup leaves the Method null; the NullPointerException is caught with the
			// rest.
			WebSettings11Holder.setAllowContentAccess.invoke(handle, enable);
		} catch (IllegalArgumentException | SecurityException | IllegalAccessException | InvocationTargetException
				| NullPointerException e) {
    		log.severe("Cannot setAllowContentAccess though SDK=" + Build.VERSION.SDK_INT);
		} 
    }

    /**
	 * 
	 * Call View#setLayerType(int, Paint) through reflection.
	 */
    public static void setLayerType(View handle, int layerType, Paint paint) {
    	try {
			View11Holder.setLayerType.invoke(handle, layerType, paint);
		} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException
				| NullPointerException e) {
    		log.severe("Cannot setLayerType though SDK=" + Build.VERSION.SDK_INT);
		} 
    }

	/**
	 * Get the system status bar height (the notification bar - the one showing up signal, battery...).<br/>
	 * The resource used is called status_bar_height.<br/>
	 * Please note some users have the status bar disabled and this method does NOT take that into account.
	 *
	 * @return the height in pixels, 0 if the resource is not found.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// getIdentifier returns 0 when the resource does not exist, so the result stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
	        result = context.getResources().getDimensionPixelSize(resourceId);
	    }
		return result;
	}
	
	/**
	 * Request hardware acceleration for the window of the activity.
	 * Please note hardware acceleration may not always be available in a given device or theme.
	 * @param activity
	 */
	public static void hardwareAcceleration(Activity activity) {
		// The value and the mask are the same flag, so only that bit is set and other window flags
		// are kept.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}
	
	
	/**
	 * Instantiate an instance of WebResourceResponse through reflection.
	 * @param mimeType
	 * @param encoding
	 * @param data
	 * @return an instance of WebResourceResponse, or null if it cannot be made.
	 */
	public static Object newWebResourceResponse(String mimeType, String encoding, InputStream data) {
		try {
			// Returned as Object so this class needs no compile-time reference to
			// WebResourceResponse; callers must cast.
			Constructor<?> constructor = Class.forName("android.webkit.WebResourceResponse").getConstructor(String.class, String.class, InputStream.class);
			return constructor.newInstance(mimeType, encoding, data);
		} catch (Exception e) {
			log.severe("Cannot make a new WebResourceResponse (SDK=" + Build.VERSION.SDK_INT + "): " + e.getMessage());
			return null;
		} 
	}
	
	
    public static void setEnableSmoothTransition(WebSettings handle, boolean value) {
    }
    
}
