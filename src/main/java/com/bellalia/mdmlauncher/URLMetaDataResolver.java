/*
 * Keeps a process-wide map from URL to display metadata (a title and an icon bitmap) for launcher
 * shortcuts. init must run first: it stores the Context and renders one placeholder letter bitmap
 * for each of A–Z. update seeds each unknown URL at once with its own text as title and its letter
 * bitmap. It then starts a thread that fills in cached or downloaded titles and icons, saves them
 * in the "urls_data" SharedPreferences, and notifies urlMetaDatasMapDatasChanged if any entry
 * changed. The map is concurrent because both the caller's thread and that worker thread read and
 * write it.
 */
package com.bellalia.mdmlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.UscCommonObservable;

/**
 * Download icon, name info from web
 */
public class URLMetaDataResolver {

	static Logger log = LoggerFactory.getLogger(URLMetaDataResolver.class);
	
	private Context context;
	
	/**
	 * Placeholder icons indexed by letter, 0 for 'A' through 25 for 'Z'; null until init runs.
	 */
	Bitmap[] defBitmaps;
		
	private URLMetaDataResolver() {
	}

	/**
	 * Lazy holder: INSTANCE is created the first time get touches this class, and the JVM's class
	 * initialization guards its creation.
	 */
	public static class Holder {
		static final URLMetaDataResolver INSTANCE = new URLMetaDataResolver();
	}

	public static URLMetaDataResolver get() {
		return Holder.INSTANCE;
	}
	
	public void init(Context context){
		this.context = context;
		
		defBitmaps = new Bitmap[26];
		
		for(int i=0;i<26;++i){
			String s = String.valueOf((char)(i+65));
			// Fold the letter index into the range of the color table
			int colorIndex = s.charAt(0)-65;
			// Two subtractions of 9 bring 0–25 into 0–9, the length of colors: 'K' (10) becomes 1,
			// 'T' (19) becomes 10 and then 1, and 'Z' (25) becomes 16 and then 7.
			if (colorIndex > 9) {
				colorIndex -= 9;
			}
			if (colorIndex > 9) {
				colorIndex -= 9;
			}
			// colors has a field initializer, so it is already set when init runs even though it
			// is declared further down; each letter is drawn at text size 20.
			Bitmap b = textAsBitmap(s, 20, colors[colorIndex]);
			defBitmaps[i] = b;
		}
	}

	/**
	 * Written both by update on the caller's thread and by UpdateRunnable on its worker thread.
	 */
	ConcurrentHashMap<String, URLMetaData> urlMetaDatasMap = new ConcurrentHashMap<String, URLMetaData>();

	/**
	 * Returns null for a null or empty URL and for any URL that has no entry in the map yet.
	 */
	public URLMetaData getUrlMetaData(String url) {
		if (StringUtils.isEmpty(url))
			return null;

		return urlMetaDatasMap.get(url);
	}

	public UscCommonObservable urlMetaDatasMapDatasChanged = new UscCommonObservable();
	/**
	 * Update internet information in a background thread
	 */
	public void update(List<String> urls) {

		try {
			// Copies urls so that the worker thread iterates its own list even if the caller later
			// changes theirs.
			ArrayList<String> urlList = new ArrayList<String>();

			for (String url : urls) {
				urlList.add(url);
			}

			for (String url : urlList) {
				try {
					// Seeds a placeholder with the URL as title and the letter icon, so something
					// can be shown before the network work ends; an existing entry keeps whatever
					// the worker already filled in.
					if (!urlMetaDatasMap.containsKey(url)) {
						Bitmap bitmap = getBitmapFromUrl(url);
						URLMetaData urlMetaData = new URLMetaData(url, url, bitmap);
						urlMetaDatasMap.put(url, urlMetaData);
					}
				} catch (Exception e) {
					URLMetaDataResolver.log.error("", e);
				} 
			}
			
			// Each call starts a fresh thread; because the worker skips entries already marked
			// updated, repeated calls only revisit URLs that are still unresolved.
			new Thread(new UpdateRunnable(urlList)).start();
			
		} catch (Exception e) {
			URLMetaDataResolver.log.error("", e);
		}
	}

	/**
	 * Returns the default letter bitmap for the first character of the URL
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getBitmapFromUrl(String url) {	
		
		// Expects init to have run and a non-empty URL whose first character uppercases to A–Z;
		// for "google.com", 'G' minus 65 gives index 6.
		char c = StringUtils.upperCase(url.substring(0, 1)).charAt(0);
		return defBitmaps[c-65];
	}
	
	int[] colors = {Color.rgb(255, 20, 147), Color.RED, Color.rgb(255, 69, 0), 
			Color.rgb(85, 107, 47), Color.rgb(0, 255, 255), Color.MAGENTA,
			Color.rgb(75, 0, 130), Color.YELLOW, Color.CYAN, Color.GRAY};
	
	public Bitmap textAsBitmap(String text, float textSize, int textColor) {
	    Paint paint = new Paint();
	    paint.setTextSize(textSize);
	    paint.setColor(textColor);
	    paint.setTextAlign(Paint.Align.LEFT);
	    float baseline = -paint.ascent(); // ascent() is negative
	    int width = (int) (paint.measureText(text) + 0.5f); // round
	    // Height spans ascent plus descent, so the bitmap just fits one line of text with the
	    // baseline at -ascent.
	    int height = (int) (baseline + paint.descent() + 0.5f);
	    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(image);
	    canvas.drawText(text, 0, baseline, paint);
	    return image;
	}

	/**
	 * Resolves each listed URL in turn and fires one change notification at the end if any entry
	 * changed.
	 */
	class UpdateRunnable implements Runnable{

		List<String> urls;
		public UpdateRunnable(List<String> urls){
			this.urls = urls;
		}
		
		@Override
		public void run() {
			try {

				boolean urlMetaDataUpdated = false;

				for (String url : urls) {
					if(StringUtils.isEmpty(url)) continue;

					URLMetaData urlMetaData;
					// A URL whose seeding in update failed gets an entry here with an empty title
					// and no bitmap.
					if(!urlMetaDatasMap.containsKey(url)){
						urlMetaData = new URLMetaData(url, "", null);
						urlMetaDatasMap.put(url, urlMetaData);
					}else{
						urlMetaData = urlMetaDatasMap.get(url);
					}

					// Skips entries resolved by an earlier run, including those where nothing was
					// found.
					if (urlMetaData.updated)
						continue;
					try {
						if (updateUrlMetaData(urlMetaData))
							urlMetaDataUpdated = true;
					} catch (Exception e) {
						URLMetaDataResolver.log.error("", e);
					}
				}
				if (urlMetaDataUpdated)
					urlMetaDatasMapDatasChanged.notifyObservers();

			} catch (Exception e) {
				URLMetaDataResolver.log.error("", e);
			}
		}
		
	}
	
	/**
	 * Returns true when the entry's title or bitmap was set. It tries the preferences cache first
	 * and needs the network only when neither a cached title nor a cached icon exists.
	 */
	private boolean updateUrlMetaData(URLMetaData urlMetaData) {

		String url = urlMetaData.url;

		String urlPref = urlToPref(urlMetaData.url);
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"urls_data", Context.MODE_PRIVATE);

		String title = null;
		Bitmap favImg = null;

		if (sharedPreferences.contains(urlPref + "_title")) {
			title = sharedPreferences.getString(urlPref + "_title", "");
		}

		if (sharedPreferences.contains(urlPref + "_icon")) {

			String imgHash = sharedPreferences.getString(urlPref + "_icon", "");
			byte[] byteArray = Base64.decode(imgHash.getBytes(),
					Base64.DEFAULT);
			favImg = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length);
		}

		boolean urlMetaDataUpdated = false;

		if (StringUtils.isNotEmpty(title)) {
			urlMetaData.setTitle(title);
			urlMetaDataUpdated = true;
		}
		
		if(favImg != null){
			urlMetaData.setBitmap(favImg);
			urlMetaDataUpdated = true;
		}

		// Any cached value counts as resolved, so a cached title alone stops the icon from being
		// fetched again.
		if (urlMetaDataUpdated) {
			urlMetaData.updated = true;
			return true;
		}

		// Returning here leaves updated false, so a later update call retries this URL.
		if (!NetworkTools.isNetworkAvailable(context))
			return false;

		if (!StringUtils.startsWith(url, "http")) {
			url = "http://" + url;
		}
		
		// favPath stays null only if the page fetch fails; it is "" when the page has no icon.
		String favPath = null;
		try {
			Document doc = Jsoup
					.connect(url)
					.userAgent(
							"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.152 Safari/537.36")
					.get();
			title = doc.title();

			// default
			favPath = "";

			// Look for an icon link, then for an image meta tag
			try {
				// Prefers a head link whose href matches .ico or .png, resolved to an absolute
				// URL, and falls back to an itemprop=image meta tag.
				Element iconElement = doc.head()
						.select("link[href~=.*\\.(ico|png)]").first();
				if (iconElement != null) {
					favPath = iconElement.attr("abs:href");
				}
				else if (( iconElement = doc.head().select("meta[itemprop=image]")
						.first()) != null) {
					favPath = iconElement.attr("abs:content");
				} 
			} catch (Exception e) {
				log.error("", e);
			}
		} catch (Exception e) {
			title = "";
			log.error("", e);
		}
		
		if (!StringUtils.isNotEmpty(title)) {
			title = "";
		}
				
		// An empty favPath makes new URL throw MalformedURLException, which is an IOException, so
		// it is only logged.
		if(favPath != null){
			try {
				URL url2 = new URL(favPath);

				log.debug("favPath: " + favPath);
				HttpURLConnection connection = (HttpURLConnection) url2
						.openConnection();

				InputStream inputStream = null;
				try {
					inputStream = connection.getInputStream();
					byte[] byteArray = IOUtils.toByteArray(inputStream);

					favImg = BitmapFactory.decodeByteArray(byteArray, 0,
							byteArray.length);
				} finally {
					IOUtils.closeQuietly(inputStream);
					connection.disconnect();
				}
			} catch (IOException e) {
				log.error("", e);
			}
		}

		// A newly fetched icon is cached as Base64 PNG under the key prefix plus "_icon" for later
		// runs.
		if (favImg != null) {
			urlMetaData.setBitmap(favImg);
			// Save favicon
			String base64ImageHash = bmpToHash(favImg);
			sharedPreferences.edit()
					.putString(urlPref + "_icon", base64ImageHash).apply();
			urlMetaDataUpdated = true;
		}

		if (StringUtils.isNotEmpty(title)) {
			urlMetaData.setTitle(title);
			urlMetaDataUpdated = true;
		}

		// The title is stored even when the page gave none, keeping whatever title the entry
		// already holds; a non-empty stored title then counts as a cache hit next time.
		sharedPreferences.edit()
				.putString(urlPref + "_title", urlMetaData.getTitle()).apply();

		// Marked resolved even when nothing was found, so the worker won't fetch this URL again.
		urlMetaData.updated = true;
		return urlMetaDataUpdated;
	}

	public String urlToPref(String url) {
		return url.replaceAll("[^A-Za-z0-9]", "_");
	}

	/**
	 * Serializes the bitmap as PNG, then Base64 with DEFAULT flags, the same flags
	 * updateUrlMetaData decodes with.
	 */
	public String bmpToHash(Bitmap bmp) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		// Encode Byte[] to String
		byteArray = Base64.encode(byteArray, Base64.DEFAULT);
		return new String(byteArray);
	}
}
