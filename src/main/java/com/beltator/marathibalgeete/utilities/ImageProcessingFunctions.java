package com.beltator.marathibalgeete.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Decodes pictures from files and URLs at a reduced sample size, so that a bitmap is no larger
 * than the size asked for needs. Every method gives null when the picture can't be had.
 */
public class ImageProcessingFunctions {

	Context context;
	Handler handler;

	public ImageProcessingFunctions() {}

	/** The handler gets the download progress in percent as msg.what. */
	public ImageProcessingFunctions(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight) {
		return decodeBytes(download(url, false), reqWidth, reqHeight);
	}

	public Bitmap decodeSampledBitmapFromStreamWithProgress(String url, int reqWidth, int reqHeight) {
		return decodeBytes(download(url, true), reqWidth, reqHeight);
	}

	Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight) {
		if (data == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	byte[] download(String url, Boolean withProgress) {
		try {
			URLConnection connection = new URL(url).openConnection();
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				if (withProgress && handler != null && total > 0)
					handler.sendEmptyMessage((int) (out.size() * 100 / total));
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			MLog.log("Picture not fetched: " + url);
			return null;
		}
	}

	/** The largest power of two that keeps both sides at least as large as asked. */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
