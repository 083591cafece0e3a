/*
 * Loads remote images into Drawables off the UI thread and caches them per URL as soft references.
 * loadDrawable returns a cached Drawable at once if it is still alive. Otherwise it returns null,
 * downloads on a new thread through loadImageFromUrl, caches the result and hands it to the
 * callback through a Handler.
 */
package com.zalvavan.jiajiabang.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载图片
 */
public class AsyncImageLoader {
	/**
	 * Guarded by its own monitor because download threads write it while callers read it. Soft
	 * values let the garbage collector drop images when memory is short.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();  

	/**
	 * 异步加载图片
	 * @param imageUrl 加载图像地址
	 * @param imageView 显示图像ImageView
	 * @param imageCallback 图像加载后处理
	 * @return
	 */
	public Drawable loadDrawable(final String imageUrl , final ImageView imageView,final ImageCallbackUtil imageCallback){     
		synchronized (imageCache) {
		if(imageCache.containsKey(imageUrl)){     
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();     
			if(drawable != null){     
				return drawable;     
			}     
		}     
		}
		// Created on the calling thread, so that thread needs a Looper. The callback runs there
		// with the Drawable, view and URL, and gets a null Drawable when loading failed.
		final Handler handler = new Handler(){     
			@Override     
			public void handleMessage(Message message) {     
				imageCallback.imageLoaded((Drawable) message.obj, imageView, imageUrl); 
			}     

		};     
		new Thread(){     
			@Override     
			public void run() {     
				Drawable drawable = loadImageFromUrl(imageUrl);     
				synchronized (imageCache) {
					// A failed load stores a reference to null, so a later call finds the key,
					// gets null and downloads again.
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				Message message = handler.obtainMessage(0, drawable);     
				handler.sendMessage(message);     
			}     
		}.start();     
		return null;     
	}

	/**
	 * 根据URL获取图片资源
	 * @param url　图片URL
	 * @return 返回图片
	 */
	public Drawable loadImageFromUrl(String url) {

		InputStream inputStream = null;
		Drawable result = null;
		try {
			// The URL is first passed through Constants.server, which redirects listed hosts when
			// the jiajiabang.server property is set.
			URL imageUrl = new URL(Constants.server(url));
			inputStream = (InputStream) imageUrl.getContent();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
			result =  Drawable.createFromStream(inputStream, "src");
		} catch ( MalformedURLException malformedException ) {
			malformedException.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally{
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;

	}	

}
