/*
 * Provides one shared SDK object that copies an expansion jar from a content provider into
 * app-private storage, loads it with a DexClassLoader and calls the expansion's static methods
 * through reflection. initialize must succeed before sendMessage or sendAsyncMessage can reach the
 * expansion, because it looks up and stores the reflected methods those calls use. The atomic
 * initialized flag lets only one initialize run at a time. Every failure path clears the flag so a
 * later call can retry, while success leaves it set so repeat calls return false.
 */
package com.zalvovan.tas.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasSdk {

	private static final String TAG = "TAS-SDK";
	private static final Uri providerUri = Uri.parse("content://com.zalvovan.tas.provider/sdk");

	private static String sSdkVersion = "v1.3.2";
	
	private AtomicBoolean initialized = new AtomicBoolean(false);
	private DexClassLoader expansionLoader = null;
	private Method sendMessageMethod = null;
	private Method sendAsyncMessageMethod = null;
	
	/**
	 * Holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization once, so the single instance is created lazily without locking.
	 */
	private static class SdkHolder {
		
		static TasSdk instance = new TasSdk();
	}
	
	private TasSdk() {
	}
	
	public static TasSdk getInstance() {
		
		return SdkHolder.instance;
	}
	
	public boolean initialize(Context context, OnMessageListener listener) {
		
		// compareAndSet claims the init slot atomically: a concurrent or later call sees true and
		// returns false without doing any work.
		if(initialized.compareAndSet(false, true) == false) {
			Log.i(TAG, "SDK has already proceed init process");
			return false;
		}
		
		// Only an Activity or Application is accepted, so a Service or other Context type fails
		// here.
		if(context == null || (context instanceof Activity == false && context instanceof Application == false)) {
			Log.i(TAG, "SDK initialized fail - Context is not valid");
			initialized.set(false);
			return false;
		}
		
		if(listener == null) {
			Log.i(TAG, "SDK initialized fail - OnMessageListener is not valid");
			initialized.set(false);
			return false;
		}
		
		ContentResolver resolver = context.getContentResolver();
		// A null client means no provider answers the URI on this device, which is reported as an
		// unsupported environment.
		ContentProviderClient client = resolver.acquireContentProviderClient(providerUri);
		if(client == null) {
			Log.i(TAG, "SDK initialized fail - Not Supported Environment");
			initialized.set(false);
			return false;
		}
		
		File filesDir = new File(context.getFilesDir(), "tas");
		if(filesDir.exists() == false) {
			if(filesDir.mkdir() == false) {
				Log.i(TAG, "SDK initialized fail - Failed to create dir on internal storage");
				client.release();
				initialized.set(false);
				return false;
			}
		}
		
		File jarFile = new File(filesDir, "expansion.jar");
		// Any jar left by an earlier run is removed before the fresh copy is written.
		if(jarFile.exists()) {
			jarFile.delete();
		}
		
		boolean result = false;
		FileOutputStream fos = null;
		FileInputStream input = null;
		try {
			
			input = client.openAssetFile(providerUri, "r").createInputStream();
			fos = new FileOutputStream(jarFile);
			byte[] buffer = new byte[4096];
			int readBytes = 0;
			// read returns -1 at end of stream, and only the bytes actually read are written, so a
			// short final chunk is copied exactly.
			while((readBytes = input.read(buffer)) > -1) {
				fos.write(buffer, 0, readBytes);
			}
			
		} catch(NullPointerException e) {
			Log.i(TAG, "SDK initialized fail - Not Supported Environment");
			initialized.set(false);
			return false;
		} catch(RemoteException e) {
			Log.i(TAG, "SDK initialized fail - Not Supported Environment");
			initialized.set(false);
			return false;
		} catch(IOException e) {
			Log.i(TAG, "SDK initialized fail - Not Supported Environment");
			initialized.set(false);
			return false;
		} finally {
			client.release();
			try {
				
				if(null != input)
					input.close();
				if(null != fos)
					fos.close();
			
			} catch(IOException e) {}
		}
		
		try {
			
			String dexPath = jarFile.getAbsolutePath();
			
			if(!TextUtils.isEmpty(dexPath) && jarFile.exists() && jarFile.canRead()) {
				String optimizedDirectory = null; // Get ODEX path
				
				// API 21 and up provide a dedicated code cache directory for optimized dex output,
				// and older levels fall back to the general cache dir.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					optimizedDirectory = context.getCodeCacheDir().getAbsolutePath();
				} else {
					optimizedDirectory = context.getCacheDir().getAbsolutePath();
				}
				
				// Parenting on the app's class loader lets expansion classes resolve app types
				// such as OnMessageListener.
				this.expansionLoader = new DexClassLoader(dexPath, optimizedDirectory, null, context.getClassLoader());
				
				Class<?> clazz = this.expansionLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
				Method setVersionMethod = null;
				try {
					// setSdkVersion is optional in the expansion, so its absence is ignored while
					// any other reflection error aborts init.
					setVersionMethod = clazz.getDeclaredMethod("setSdkVersion", String.class);
					setVersionMethod.invoke(null, sSdkVersion);
				} catch (NoSuchMethodException e) {}
				
				this.sendMessageMethod = clazz.getDeclaredMethod("sendMessage", int.class, String.class);
				this.sendAsyncMessageMethod = clazz.getDeclaredMethod("sendAsyncMessage", String.class);
				Method initializeMethod = clazz.getDeclaredMethod("initialize", new Class[]{Context.class, Object.class});
				// If the expansion returns null, unboxing throws and the catch below turns it into
				// a false result.
				result = (Boolean)initializeMethod.invoke(null, context, listener);
			}
		} catch(Exception e) {
			Log.e(TAG, "Exception occurred while initializing : " + e.toString());
			result = false;
		}
		
		if(result == true) {
			Log.i(TAG, "SDK initialized success");
		} else {
			Log.i(TAG, "SDK initialized fail");
			initialized.set(false);
		}
		
		return result;
	}
	
	/**
	 * Before a successful initialize the stored method is null, so invoke throws and the call is
	 * only logged.
	 */
	public void sendAsyncMessage(String message) {
		
		try {
			this.sendAsyncMessageMethod.invoke(null, message);
		} catch(Exception e) {
			Log.i(TAG, "sendAsyncMessage exception");
		}
	}
	
	public void sendMessage(int messageId, String message) {
		
		try {
			this.sendMessageMethod.invoke(null, messageId, message);
		} catch(Exception e) {
			Log.i(TAG, "sendMessage exception");
		}
	}
	
	public String getSdkVersion() {
		return sSdkVersion;
	}

}
