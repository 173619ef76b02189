/*
 * Builds the REST requests the app sends to its backend and runs them on a shared pool of eight
 * worker threads. Each public static do* method takes a recycled WSTask from idleTasks or makes a
 * new one. It builds a URL from a fixed base plus a path and query string, and may serialize a
 * body with Gson. It then calls configure and executor.execute. Results come back later through
 * the WSServerListener the caller passed in. Every method works on the one WSManager created at
 * class load, whose executor and queues all threads share, and PagingInfo carries the page, rows,
 * timestamp and optional query that list requests put into their query strings.
 */
package com.selribex.common.core;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Base64;

import com.google.gson.Gson;
import com.selribex.common.AppSettings;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Card;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.Promotion;
import com.selribex.common.model.SchnappTag;
import com.selribex.common.model.UserDevice;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WSManager {
	/**
	 * Paging cursor for list requests, from which methods copy page, rows and timestamp into the
	 * query string, and for some endpoints query as well. The constructor leaves query null, while
	 * the three-argument setValues sets it to an empty string. The request builders test for both
	 * null and empty, so either state means no query parameter is sent.
	 */
	public static class PagingInfo{
		public int page = 1;
		public int rows = 10;
		public long timestamp = 0;
		public String query;
		
		public PagingInfo(int page, int rows, long timestamp){
			this.page = page;
			this.rows = rows;
			this.timestamp = timestamp;
		}
	
		/**
		 * Keeps the same instance reusable when a caller moves from one page to the next without
		 * building a new cursor.
		 */
		public void setValues(int page, int rows, long timestamp){
			this.page = page;
			this.rows = rows;
			this.timestamp = timestamp;
			// Resetting query to empty drops a search term left by an earlier four-argument call.
			// Without it, reusing one PagingInfo for plain paging would keep filtering by the old
			// term.
			this.query = "";
		}
		
		public void setValues(int page, int rows, long timestamp, String query){
			this.page = page;
			this.rows = rows;
			this.timestamp = timestamp;
			// A null or empty query here is treated the same by every builder that reads it: no
			// query parameter is added.
			this.query = query;
		}		
	}	
	
	/**
	 * Status strings for other classes to compare against; no method in this class produces or
	 * reads them.
	 */
	public static final String ERROR = "ERROR"; 
	public static final String NORESULTS = "NORESULTS"; 
	public static final String OK = "OK";
	public static final String TIMEOUT = "TIMEOUT";
	/**
	 * doAddDevice sends its own literal "Android" rather than this value, so changing this
	 * constant does not change the device registration body.
	 */
	public static final String PLATFORM = "ANDROID";
	
	/**
	 * HTTP verb codes passed as the first argument of WSTask.configure. Requests here use GET,
	 * POST, PUT or DELETE only; no method passes METHOD_HEAD.
	 */
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 3;
	public static final int METHOD_DELETE = 4;
	public static final int METHOD_HEAD = 5;

	/**
	 * Request identifiers passed as the second argument of configure, so a listener can tell which
	 * call produced an event. They are hexadecimal, so the sequence jumps: 0x0109 is 265, but the
	 * next one, 0x0110, is 272. Some ids are shared by more than one request: WS_FLAG by three
	 * flag calls, WS_GET_COMMENTS by post and promotion comments, and WS_GET_CONSUMER_POSTS by
	 * both consumer post lists. The id alone cannot separate those.
	 */
	public static int WS_AUTH = 0x0101;
	public static int WS_GET_CONSUMER_FEED = 0X0102;
	public static int WS_GET_CONSUMER = 0x0103;
	public static int WS_GET_BRANDS = 0x0104;
	public static int WS_GET_TAGLINES = 0x0105;
	public static int WS_GET_HASHTAGS = 0x0106;
	public static int WS_CREATE_HASHTAG = 0x0107;
	public static int WS_POST_SCHNAPPTAG = 0x0108;
	public static int WS_GET_MERCHANTS = 0x0109;
	public static int WS_GET_MERCHANTS_ON_MAP = 0x0110;
	public static int WS_ADD_SMILE = 0x0111;
	public static int WS_REMOVE_SMILE = 0x0112;
	public static int WS_ADD_COMMENT = 0x0113;
	public static int WS_GET_COMMENTS = 0x0114;
	public static int WS_GET_CONSUMER_PUBLIC = 0x0115;
	public static int WS_GET_CONSUMER_POSTS = 0x0116;
	public static int WS_GET_MERCHANT_DETAIL = 0x0117;
	public static int WS_GET_MERCHANT_OFFERS = 0x0118;
	public static int WS_ADD_MERCHANT_SMILE = 0x0119;
	public static int WS_REMOVE_MERCHANT_SMILE = 0x0120;
	public static int WS_FOLLOW_CONSUMER = 0x0121;
	public static int WS_UNFOLLOW_CONSUMER = 0x0122;
	public static int WS_FOLLOW_MERCHANT = 0x0123;
	public static int WS_UNFOLLOW_MERCHANT = 0x0124;
	public static int WS_SHARE_POST = 0x0125;
	public static int WS_ADD_CONSUMER_SMILE = 0x0126;
	public static int WS_REMOVE_CONSUMER_SMILE = 0x0127;
	public static int WS_ADD_PROMO_SMILE = 0x0128;
	public static int WS_REMOVE_PROMO_SMILE = 0x0129;
	public static int WS_ADD_PROMO_COMMENT = 0x0130;
	public static int WS_UPDATE_CONSUMER = 0x0131;
	public static int WS_SHARE_OFFER = 0x0132;
	public static int WS_GET_CONSUMER_SMILE_POSTS = 0x0133;
	public static int WS_GET_CONSUMER_SMILE_MERCHANTS = 0x0134;
	public static int WS_GET_CONSUMER_SMILE_CONSUMERS = 0x0135;
	public static int WS_GET_CONSUMER_SMILE_PROMOTIONS = 0x0136;
	public static int WS_SEARCH_POSTS = 0x0137;
	public static int WS_SEARCH_MERCHANTS = 0x0138;
	public static int WS_SEARCH_CONSUMERS = 0x0139;
	public static int WS_SEARCH_TAGS = 0x0140;
	public static int WS_SEARCH_NEARBY = 0x0141;
	public static int WS_CREATE_BRAND = 0x0142;
	public static int WS_FLAG = 0x0143;
	public static int WS_CHANGE_PASSWORD = 0x0144;
	public static int WS_CHANGE_EMAIL = 0x0145;
	public static int WS_SEND_EMAIL_INVITES = 0x0146;
	public static int WS_CREATE_CONSUMER = 0x0147;
	public static int WS_CREATE_STATEMENT = 0x0148;
	public static int WS_GET_FILTERED_POSTS = 0x0149;
	public static int WS_GET_MERCHANT = 0x0150;
	public static int WS_GET_MERCHANT_STATS = 0x0151;
	public static int WS_GET_MERCHANT_PUBLIC = 0x0152;
	public static int WS_UPDATE_MERCHANT = 0x0153;
	public static int WS_GET_MERCHANT_CUSTOMERS = 0x0154;
	public static int WS_GET_CUSTOMER_REDEEM_INFO = 0x0155;
	public static int WS_CUSTOMER_REDEEM_CARD = 0x0156;
	public static int WS_MERCHANTS_OWN_OFFERS_LIVE = 0x0157;
	public static int WS_CREATE_CARD = 0x0158;
	public static int WS_CREATE_PROMO = 0x0159;
	public static int WS_UPDATE_PROMO = 0x0160;
	public static int WS_RECOVER_PASSWORD = 0x0161;
	public static int WS_ACCEPT_TERMS = 0x0162;
	public static int WS_GET_TOP_CONSUMERS = 0x0163;
	public static int WS_GET_FILTERED_CONSUMERS = 0x0164;
	public static int WS_ADD_DEVICE = 0x0165;
	public static int WS_GET_NOTIFICATIONS = 0x0166;
	public static int WS_GET_NOTIFICATIONS_PREFS = 0x0167;
	public static int WS_UPDATE_NOTIFICATIONS_PREFS = 0x0168;
	public static int WS_DELETE_USER = 0x0169;
	public static int WS_GET_LOCAL_PROMOS = 0x0170;
	public static int WS_MERCHANTS_OWN_OFFERS_ARCHIVE = 0x0171;
	public static int WS_FOLLOW_HASHTAG = 0x0172;
	public static int WS_UNFOLLOW_HASHTAG = 0x0173;
	public static int WS_DELETE_POST = 0x0174;
	public static int WS_IGNORE_POST = 0x0175;
	
	/**
	 * Read once at class load; the pool built in the constructor uses a fixed eight threads
	 * whatever this count is.
	 */
	@SuppressWarnings("unused")
	private static int NUMBER_OF_CORES =
            Runtime.getRuntime().availableProcessors();	
	
    /**
     * Unbounded work queue for the executor. Once eight worker threads exist, execute() places
     * each WSTask here as the object itself, not wrapped, which is what lets cancelAll copy the
     * contents into a WSTask array. A task leaves this queue as soon as a worker takes it.
     */
    private final BlockingQueue<Runnable> taskQueue = 
                new LinkedBlockingQueue<Runnable>();	
	
	/**
	 * Core and maximum size are both eight and the queue has no bound. The pool therefore never
	 * grows past eight threads, and further requests wait in taskQueue in submission order.
	 */
	private final ThreadPoolExecutor executor;	
	/**
	 * Pool of WSTask objects for reuse. Each do* method polls it first and allocates a new WSTask
	 * only when poll returns null. The concurrent queue type makes that poll safe from several
	 * threads at once. Methods in this class only take from it.
	 */
	private final Queue<WSTask> idleTasks = 
			new LinkedBlockingQueue<WSTask>();
   
    /**
     * Keep-alive applies only to threads above the core size. With core and maximum both eight,
     * idle workers are not reclaimed by this timeout.
     */
    static final int KEEP_ALIVE_TIME = 1;
 
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;	
	
	/**
	 * Eagerly built singleton, created when the class loads, so the executor and queues exist
	 * before any static request method runs.
	 */
	private static WSManager manager = new WSManager();
	
	/**
	 * Private, so the static manager field holds the only instance and every static method shares
	 * its executor and queues.
	 */
	private WSManager(){
        executor =
                new ThreadPoolExecutor(8,8,KEEP_ALIVE_TIME, 
                                    KEEP_ALIVE_TIME_UNIT, taskQueue);
	}
	
	
	public static String S= "";
	/**
	 * Mutable process-wide values that any thread may reassign; no method in this class reads
	 * DEVICE, LANG or TOKEN.
	 */
	public static String DEVICE = "";
	public static String LANG = "EN";
	public static String TOKEN = "";

	
	/**
	 * Callback for request results. Each do* method hands its listener to the task through
	 * configure, and events arrive as WSTask.QueueEntry objects.
	 */
	public static interface WSServerListener{
		public void ServerEvent(WSTask.QueueEntry entry);
	}	
	
	/**
	 * Form-encodes a value as UTF-8 for a query string, so "coffee & tea" becomes
	 * "coffee+%26+tea". Every caller checks for null first, since URLEncoder throws on null. Only
	 * query text passes through here; ids, emails and status values are joined into URLs as given.
	 */
	private static String urlEncode(String str){
		String ret = "";
		try {
			// UTF-8 is a charset every Java runtime must support, so the catch is not expected to
			// run; if it did, the method would return the empty string it started with.
			ret = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}
	
	/**
	 * Returns the single instance. The request methods are static and reach it through the manager
	 * field, so callers need this only for instance-level access.
	 */
	public static WSManager instance(){
		return manager;
	}
	
	/**
	 * Interrupts the thread recorded in each task still waiting in taskQueue. Tasks a worker has
	 * already taken have left the queue and are not reached. Queued tasks are not removed from the
	 * executor by this method.
	 */
	public static void cancelAll() {
		
		// Calling toArray takes a snapshot sized to the queue at that moment. Tasks queued after
		// this line are not touched.
		WSTask[] taskArray = new WSTask[0];

		// Copying into a WSTask array works only because every Runnable this class hands to the
		// executor is a WSTask; any other Runnable in the queue would make this copy throw
		// ArrayStoreException.
		taskArray = manager.taskQueue.toArray(taskArray);
		
		int taskArraylen = taskArray.length;

		// Holds the manager's monitor during the loop, so it does not interleave with other code
		// synchronizing on the same instance.
		synchronized (manager) {
			for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {

					Thread thread = taskArray[taskArrayIndex].thread;
					if (null != thread) {						
						thread.interrupt();
					}
				}
            }
		}
/*****************************************************************************************************

1. LOGIN AND CREATE ACCOUNT

*****************************************************************************************************/	
	public static void doAuth(WSServerListener listener,
								String email, String password)
	{
		// Every request method opens this way: reuse an idle task when one is available, otherwise
		// allocate a fresh one, then configure and execute it.
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// The body is a JSON object with the keys email and password. Key order follows HashMap
		// iteration and is not fixed.
		final String url = "https://api.backend.example/v2/" + "user/auth";
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("email", email);
		post.put("password", password);
		Gson gson = new Gson();
		// The fifth argument of configure is false here and in doCreateConsumer, and true in every
		// other request in this class.
		task.configure(METHOD_POST, WS_AUTH, url, gson.toJson(post), false, null, listener);
		// execute returns at once; the request runs on a pool thread, and its outcome reaches the
		// listener later.
		manager.executor.execute(task);		
	}	
	
	public static void doCreateConsumer(WSServerListener listener,
			String fullName, String userName, String email, String password, 
			Bitmap photo)	
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "consumer";
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("full_name", fullName);
		post.put("user_name", userName);
		post.put("email", email);
		post.put("password", password);
		// The photo is optional; without one, the body has no pic key.
		if (photo != null) {
			// Any photo wider than 500 pixels is scaled to exactly 500 by 500 whatever its shape,
			// so a 1000 by 600 image is squeezed to a square. Photos 500 wide or narrower keep
			// their size even if very tall.
			if (photo.getWidth() > 500)
				photo = Bitmap.createScaledBitmap( photo, 500, 500, true );
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// JPEG at quality 100, then Base64 with DEFAULT flags, which puts line breaks into the
			// string; Gson escapes those inside the JSON value.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("pic", image_str);
		}
		Gson gson = new Gson();
		// Sent with false as the fifth argument, like doAuth.
		task.configure(METHOD_POST, WS_CREATE_CONSUMER, url, gson.toJson(post), false, null, listener);
		manager.executor.execute(task);				
	}
	

	public static void doChangePassword(WSServerListener listener,
			String old_password, String new_password)
	{		
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
	
		final String url = "https://api.backend.example/v2/" + "user/password";
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("old_password", old_password);
		post.put("new_password", new_password);
		Gson gson = new Gson();						
		// PUT with both the old and the new password in one JSON body; unlike doAuth, the fifth
		// argument is true.
		task.configure(METHOD_PUT, WS_CHANGE_PASSWORD, url, gson.toJson(post), true, null, listener);	
		manager.executor.execute(task);	
				
	}
	
	public static void doChangeEmail(WSServerListener listener, String new_email)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
	
		final String url = "https://api.backend.example/v2/" + "user/email";
		HashMap<String, String> post = new HashMap<String, String>();
		// The new address goes under the key email, the same key doAuth uses for logging in.
		post.put("email", new_email);
		Gson gson = new Gson();
		task.configure(METHOD_PUT, WS_CHANGE_EMAIL, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);		
	}
	
	
	public static void doSendEmailInvites(
			WSServerListener listener, ArrayList<BasicData> users)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
	
		final String url = "https://api.backend.example/v2/" + 
					"user/invite/friends/email";
		Gson gson = new Gson();		
		
		// The list itself is serialized, so the body is a JSON array of BasicData objects with the
		// field names Gson derives, not an object wrapping them.
		task.configure(METHOD_POST, WS_SEND_EMAIL_INVITES, url, 
				gson.toJson(users), true, null, listener);
		manager.executor.execute(task);	
	}
	
	
	
	
/*****************************************************************************************************

2. HOME FEED

*****************************************************************************************************/	
	public static void doGetConsumerFeed(
			WSServerListener listener, PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Paging goes only in the query string, so page 2, rows 10 and timestamp 0 give a URL
		// ending myfeed?page=2&rows=10&timestamp=0. info.query is ignored by this call.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/myfeed?"
				+ "page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;				
				
		task.configure(METHOD_GET, WS_GET_CONSUMER_FEED, url, null, true, null, listener);
		manager.executor.execute(task);	
	
	}	
	
	
	public static void doGetPostsFiltered(
			WSServerListener listener, 
			PagingInfo info,
			String merchant_id,
			String brand_id,
			String tag_id,
			String smiled_id,
			String consumer_id,
			String post_id,
			int onlywithimg)			
	{
		
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// Only one filter is sent, chosen in this order: brand, merchant, smile, consumer, post,
		// then tag as the fallback. Brand wins over merchant even though merchant_id comes first
		// in the signature. When every id is null, string concatenation appends tag=null. Ids are
		// not URL-encoded.
		if(brand_id!=null)
			params = params + "&brand=" + brand_id;		
		else if(merchant_id!=null)
			params = params + "&merchant=" + merchant_id;
		else if(smiled_id!=null)
			params = params + "&smile=" + smiled_id;
		else if(consumer_id != null)
			params = params + "&consumer=" + consumer_id;
		else if(post_id != null)
			params = params + "&post=" + post_id;			
		else
			params = params + "&tag=" + tag_id;			
		// Any value other than exactly 1, including 0 or 2, leaves the image filter off.
		if(onlywithimg==1)
			params += "&onlywithimg=1";		
		
		final String url = "https://api.backend.example/v2/" + "posts" + params;
		task.configure(METHOD_GET, WS_GET_FILTERED_POSTS, url, null, true, null, listener);
		manager.executor.execute(task);
	}
	
	
	public static void doGetBrands(
			WSServerListener listener, PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// Unlike the other list calls, params starts without the question mark; it is inserted
		// when the URL is joined below.
		String params = "page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// A query is added only when it is non-null and non-empty, and then URL-encoded.
		if ((info.query != null) &&
			(!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);

		final String url = "https://api.backend.example/v2/" + "brand" +
						   "?" + params;		
	
		task.configure(METHOD_GET, WS_GET_BRANDS, url, null, true, null, listener);
		manager.executor.execute(task);
	}	

	
/*****************************************************************************************************

3. PROFILES

*****************************************************************************************************/	
	public static void doGetConsumer(
			WSServerListener listener)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same path as doUpdateConsumer, but read with GET and without an id, while
		// doGetConsumerPublicInfo puts an id in the path.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer";		
		task.configure(METHOD_GET, WS_GET_CONSUMER, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doUpdateConsumer(
			WSServerListener listener, Consumer consumer,
			Bitmap picture, Bitmap cover)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "consumer";
		HashMap<String, String> post = new HashMap<String, String>();
		// Profile and cover images are sent at full size; unlike doCreateConsumer, nothing is
		// scaled before compression.
		if (picture != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();		
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("pic", image_str);
		}
		if (cover != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			cover.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();		
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("cover", image_str);
		}
		// Each text field is sent only when non-null and non-empty. An empty value is therefore
		// left out of the body instead of clearing the field on the server. consumer itself must
		// be non-null, as its fields are read without a check.
		if ((consumer.userName != null) && (!consumer.userName.equals("")))
			post.put("user_name", consumer.userName);
		if ((consumer.quote != null) && (!consumer.quote.equals("")))
			post.put("quote", consumer.quote);
		if ((consumer.fullName != null) && (!consumer.fullName.equals("")))
			post.put("full_name", consumer.fullName);
		if ((consumer.mobile != null) && (!consumer.mobile.equals("")))
			post.put("mobile", consumer.mobile);
		if ((consumer.address != null) && (!consumer.address.equals("")))
			post.put("address", consumer.address);
		if ((consumer.city != null) && (!consumer.city.equals("")))
			post.put("city", consumer.city);
		if ((consumer.country != null) && (!consumer.country.equals("")))
			post.put("country", consumer.country);
		if ((consumer.dateBirth != null) && (!consumer.dateBirth.equals("")))
			post.put("date_birth", consumer.dateBirth);
		Gson gson = new Gson();
		// PUT to the same consumer path that doGetConsumer reads with GET.
		task.configure(METHOD_PUT, WS_UPDATE_CONSUMER, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);		
	}	
	

	public static void doGetConsumerPublicInfo(
			WSServerListener listener, String id)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// The id is placed in the path unencoded, followed by the fixed segment public.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/" + id + "/public";
		task.configure(METHOD_GET, WS_GET_CONSUMER_PUBLIC, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doGetConsumerPosts(
			WSServerListener listener, String id, PagingInfo info)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// The id goes in the path and paging in the query string; unlike
		// doGetConsumerPostsFromMerchant, no merchant filter is added.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/" + id + "/posts"
				+ "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// Shares WS_GET_CONSUMER_POSTS with doGetConsumerPostsFromMerchant, so a listener cannot
		// tell the two apart by id.
		task.configure(METHOD_GET, WS_GET_CONSUMER_POSTS, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doGetConsumerSmiledPosts(
			WSServerListener listener, PagingInfo info, Location location)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// Coordinates are appended in Java's double text form, for example lat=48.85&lon=2.35.
		// With no location, neither parameter is sent.
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();
		
		// Here the query is added after the location, whereas the search methods add it before.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/smile/on/posts"
				+ params;
		task.configure(METHOD_GET, WS_GET_CONSUMER_SMILE_POSTS, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doGetConsumerSmiledMerchants(
			WSServerListener listener, PagingInfo info, Location location)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// Same parameter handling as doGetConsumerSmiledPosts; only the path and the request id
		// differ.
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/smile/on/merchants"
				+ params;
		task.configure(METHOD_GET, WS_GET_CONSUMER_SMILE_MERCHANTS, url, null, true, null, listener);
		manager.executor.execute(task);			
	}	
	
	
	public static void doGetConsumerSmiledConsumers(
			WSServerListener listener, PagingInfo info, Location location)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// Same parameter handling as doGetConsumerSmiledPosts, against the consumers path.
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/smile/on/consumers"
				+ params;
		task.configure(METHOD_GET, WS_GET_CONSUMER_SMILE_CONSUMERS, url, null, true, null, listener);
		manager.executor.execute(task);			
	}

	
	public static void doGetConsumerSmiledPromotions(
			WSServerListener listener, PagingInfo info, Location location)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// Same parameter handling as doGetConsumerSmiledPosts, against the promotions path.
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/smile/on/promotions"
				+ params;
		task.configure(METHOD_GET, WS_GET_CONSUMER_SMILE_PROMOTIONS, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doGetConsumersFiltered(
			WSServerListener listener,
			PagingInfo info, 
			String following,
			String followers,
			String schoppers)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();				
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
				
		// Only one relation is sent: following if non-null, else followers, else schoppers.
		// schoppers is appended even when null and then reads as schoppers=null.
		if (following != null)
			params = params + "&following=" + following;
		else if (followers != null)
			params = params + "&followers=" + followers;
		else
			params = params + "&schoppers=" + schoppers;		
		
		final String url = "https://api.backend.example/v2/" +
				"consumers" + params;
		task.configure(METHOD_GET, WS_GET_FILTERED_CONSUMERS, url, null, true, null, listener);
		manager.executor.execute(task);				
	}	

	
	public static void doUnfollowConsumer(
			WSServerListener listener, String id)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same path as doFollowConsumer; only the verb, DELETE instead of POST, and the request id
		// differ.
		final String url = "https://api.backend.example/v2/" + "consumer/" + id + "/follow";
		task.configure(METHOD_DELETE, WS_UNFOLLOW_CONSUMER, url, null, true, null, listener);
		manager.executor.execute(task);				
	}
	
	
	public static void doFollowConsumer(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// POST with no body; the target consumer is given only by the id in the path.
		final String url = "https://api.backend.example/v2/" + "consumer/" + id + "/follow";
		task.configure(METHOD_POST, WS_FOLLOW_CONSUMER, url, null, true, null, listener);
		manager.executor.execute(task);					
	}	

	
	public static void doGetConsumerPostsFromMerchant(
			WSServerListener listener, String id, String merchant_id, PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// merchant_id is appended last without a null check, so a null id reaches the server as
		// merchant=null.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/" + id + "/posts"
				+ "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp
				+ "&merchant=" + merchant_id;

		task.configure(METHOD_GET, WS_GET_CONSUMER_POSTS, url, null, true, null, listener);
		manager.executor.execute(task);					
	}	
	
	
/*****************************************************************************************************

4. SHARES AND SMILES

*****************************************************************************************************/	
	public static void doGetPostComments(
			WSServerListener listener, String id, PagingInfo info)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		final String url = "https://api.backend.example/v2/" 
				+ "post/" + id + "/comments" + params;
		// Shares WS_GET_COMMENTS with doGetPromoComments, which reads the offer path instead of
		// the post path.
		task.configure(METHOD_GET, WS_GET_COMMENTS, url, null, true, null, listener);
		manager.executor.execute(task);					
	}	
	
	
	public static void doGetPromoComments(
			WSServerListener listener, String id, PagingInfo info)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// Same paging as doGetPostComments, but under offer/<id>/comments.
		final String url = "https://api.backend.example/v2/" 
				+ "offer/" + id + "/comments" + params;
		task.configure(METHOD_GET, WS_GET_COMMENTS, url, null, true, null, listener);
		manager.executor.execute(task);					
	}	
	
	
	public static void doCommentSchnappTag(
			WSServerListener listener, String id, String comment)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/schnapp/" + id + "/comment";
		HashMap<String, String> post = new HashMap<String, String>();
		// The comment text travels under the key id_tag_line, the same key doCommentPromo uses.
		post.put("id_tag_line", comment);
		Gson gson = new Gson();		
		task.configure(METHOD_POST, WS_ADD_COMMENT, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doCommentPromo(
			WSServerListener listener, String id, String comment)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" 
				+ "offer/" + id + "/comment";
		HashMap<String, String> post = new HashMap<String, String>();
		// Same body shape as doCommentSchnappTag, but posted under offer/<id>/comment and tagged
		// WS_ADD_PROMO_COMMENT.
		post.put("id_tag_line", comment);
		Gson gson = new Gson();		
		task.configure(METHOD_POST, WS_ADD_PROMO_COMMENT, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);			
	}

	
	/**
	 * The like calls share one scheme: POST to a like path adds, and DELETE on the same path
	 * removes. Posts use consumer/schnapp/<id>/like, consumers consumer/<id>/like, offers
	 * offer/<id>/like and merchants merchant/<id>/like.
	 */
	public static void doAddSmile(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/schnapp/" + id + "/like";
		task.configure(METHOD_POST, WS_ADD_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);					
	}
	
	
	public static void doAddConsumerSmile(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// The consumer like path lacks the schnapp segment that distinguishes post likes.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/" + id + "/like";
		task.configure(METHOD_POST, WS_ADD_CONSUMER_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);					
	}
	
	
	public static void doAddPromoSmile(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" 
				+ "offer/" + id + "/like";
		task.configure(METHOD_POST, WS_ADD_PROMO_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);				
	}
	
	
	public static void doRemovePromoSmile(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same path as doAddPromoSmile, with DELETE.
		final String url = "https://api.backend.example/v2/" 
				+ "offer/" + id + "/like";
		task.configure(METHOD_DELETE, WS_REMOVE_PROMO_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);				
	}
	
	
	public static void doRemoveConsumerSmile(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same path as doAddConsumerSmile, with DELETE.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/" + id + "/like";
		task.configure(METHOD_DELETE, WS_REMOVE_CONSUMER_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);		
	}	
	
	
	public static void doRemoveSmile(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same path as doAddSmile, with DELETE.
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/schnapp/" + id + "/like";
		task.configure(METHOD_DELETE, WS_REMOVE_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);			
	}

	
	
/*****************************************************************************************************

5. SCHNAPPS

*****************************************************************************************************/	
	public static void doSchnappTag(
			WSServerListener listener, SchnappTag tag)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" 
				+ "consumer/schnapp";
		// Object values are needed because lat, lon and tags are a number and a list, not strings.
		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("id_consumer", tag.id_consumer);
		// A brand id takes precedence. id_merchant is put only when id_brand is null, and is put
		// then even if it is null as well.
		if (tag.id_brand != null)
			post.put("id_brand", tag.id_brand); 
		else
			post.put("id_merchant", tag.id_merchant);
		post.put("id_comment", tag.id_comment);
		// Coordinates are sent only when both are non-zero, so a location on the equator or the
		// prime meridian is sent without coordinates.
		if ((tag.lat != 0) && (tag.lon != 0))
		{
			post.put("lat", tag.lat);
			post.put("lon", tag.lon);
		}
		// Only the tag ids are sent, as a JSON array of strings in the list's order.
		if ((tag.tags != null) && (tag.tags.size() > 0)) {
			ArrayList<String> tags = new ArrayList<String>();
			for (int i=0; i<tag.tags.size(); i++)
				tags.add(tag.tags.get(i).id);
			post.put("tags", tags);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// tag.pic must be non-null, since it is read without a check. An image wider than 1440
		// pixels is scaled to width 1440 keeping its aspect ratio: 2880 by 2160 gives h =
		// 1440*2160/2880 = 1080. Multiplying before dividing keeps integer precision.
		if (tag.pic.getWidth() > 1440)
		{
			int h = 1440*tag.pic.getHeight()/tag.pic.getWidth();
			// The scaled bitmap replaces tag.pic on the caller's object, so after this call the
			// caller sees the smaller image.
			tag.pic = Bitmap.createScaledBitmap(tag.pic, 1440, h, true);			
		}
		tag.pic.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byte_arr = stream.toByteArray();		
		String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
		post.put("pic", image_str);
		Gson gson = new Gson();
		task.configure(METHOD_POST, WS_POST_SCHNAPPTAG, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);			
	}
	

	public static void doGetTagLines(
								WSServerListener listener, PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// The query is optional and URL-encoded; paging is always sent.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);
		
		final String url = "https://api.backend.example/v2/" + "taglines" + params;
		task.configure(METHOD_GET, WS_GET_TAGLINES, url, null, true, null, listener);
		manager.executor.execute(task);					
	}
	
	
	public static void doGetMerchantDetail(
								WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Reads one merchant by the id in the path, while doGetMerchant reads the bare merchant
		// path and doGetMerchantPublicInfo adds a public segment.
		final String url = "https://api.backend.example/v2/" + "merchant/" + id;
		task.configure(METHOD_GET, WS_GET_MERCHANT_DETAIL, url, null, true, null, listener);
		manager.executor.execute(task);	
	}	
	
	public static void doGetMerchant(
								WSServerListener listener)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same path that doUpdateMerchant writes with PUT.
		final String url = "https://api.backend.example/v2/" + "merchant";
		task.configure(METHOD_GET, WS_GET_MERCHANT, url, null, true, null, listener);
		manager.executor.execute(task);	
	}
	
	
	public static void doGetMerchantStats(
								WSServerListener listener)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Fixed path, no parameters and no body.
		final String url = "https://api.backend.example/v2/" + "merchant/stats";
		task.configure(METHOD_GET, WS_GET_MERCHANT_STATS, url, null, true, null, listener);
		manager.executor.execute(task);	
	}
	
	
	public static void doGetMerchantPublicInfo(
								WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// The id is placed in the path unencoded.
		final String url = "https://api.backend.example/v2/" + "merchant/" + id + "/public";
		task.configure(METHOD_GET, WS_GET_MERCHANT_PUBLIC, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doUpdateMerchant(
								WSServerListener listener, Merchant merchant,
								Bitmap picture, Bitmap cover)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "merchant";
		// Object values are needed because lat, lon and hashtags are not strings.
		HashMap<String, Object> post = new HashMap<String, Object>();
		if (picture != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();		
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("pic", image_str);
		}
		if (cover != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			cover.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();		
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("cover", image_str);
		}
		// Each text field is sent only when non-null and non-empty, as in doUpdateConsumer;
		// merchant must be non-null.
		if ((merchant.name != null) && (!merchant.name.equals("")))
			post.put("name", merchant.name);
		if ((merchant.quote != null) && (!merchant.quote.equals("")))
			post.put("quote", merchant.quote);
		if ((merchant.mobile != null) && (!merchant.mobile.equals("")))
			post.put("mobile", merchant.mobile);
		if ((merchant.address != null) && (!merchant.address.equals("")))
			post.put("address", merchant.address);
		if ((merchant.city != null) && (!merchant.city.equals("")))
			post.put("city", merchant.city);
		if ((merchant.secondaryEmail != null) && 
			(!merchant.secondaryEmail.equals("")))
			post.put("secondary_email", merchant.secondaryEmail);
		if ((merchant.postalCode != null) && (!merchant.postalCode.equals("")))
			post.put("postal_code", merchant.postalCode);
		if ((merchant.country != null) && (!merchant.country.equals("")))
			post.put("country", merchant.country);
		// hashs is sent as-is as a JSON array under hashtags, and only when it has at least one
		// entry.
		if ((merchant.hashs != null) && (merchant.hashs.size() > 0))
			post.put("hashtags", merchant.hashs);
		// -9999 marks a missing location. Any other lat sends both lat and lon, and lon is never
		// checked on its own.
		if (merchant.lat != -9999) {
			post.put("lat", merchant.lat);
			post.put("lon", merchant.lon);
		}
		// Images are sent at full size with no scaling; picture goes under pic and cover under
		// cover.
		if ((merchant.web != null) && (!merchant.web.equals("")))
			post.put("web", merchant.web);
		Gson gson = new Gson();		
		task.configure(METHOD_PUT, WS_UPDATE_MERCHANT, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);			
	}	
		
	
	public static void doGetMerchantOffers(
								WSServerListener listener, String id,
								PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		
		// The merchant id goes in the path and paging in the query string.
		final String url = "https://api.backend.example/v2/" + "merchant/" + id +
				"/offers" + params;
		task.configure(METHOD_GET, WS_GET_MERCHANT_OFFERS, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doGetMerchantOwnOffersLive(
								WSServerListener listener, 
								PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// datestatus comes from AppSettings; doGetMerchantOwnOffersArchive builds the same URL
		// with the archive value.
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp
						+ "&datestatus=" + AppSettings.OFFERS_STATUS_LIVE;
		
		final String url = "https://api.backend.example/v2/" + "merchant" + 
				"/myoffers"	+ params;
		task.configure(METHOD_GET, WS_MERCHANTS_OWN_OFFERS_LIVE, url, 
				null, true, null, listener);
		manager.executor.execute(task);					
	}
	
	
	public static void doSearchConsumers(
								WSServerListener listener, 
								PagingInfo info,
								Location location)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();		
		
		final String url = "https://api.backend.example/v2/" + "search/consumers" +	params;
		// Search calls also pass info.query as the sixth argument of configure, as raw text
		// without encoding; list calls pass null there.
		task.configure(METHOD_GET, WS_SEARCH_CONSUMERS, url, null, true, 
												info.query, listener);
		manager.executor.execute(task);							
	}
	
	
	public static void doSearchMerchants(
								WSServerListener listener, PagingInfo info,
								Location location)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// Query before location, each optional; the same order as doSearchConsumers.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();		
		
		final String url = "https://api.backend.example/v2/" + "search/merchants" +	params;
		task.configure(METHOD_GET, WS_SEARCH_MERCHANTS, url, null, true, 
						info.query, listener);
		manager.executor.execute(task);							
	}
	
	
	public static void doSharePost(
								WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// POST with no body; the post is named only by the id in the path.
		final String url = "https://api.backend.example/v2/" + "post/" + id + "/share";
		task.configure(METHOD_POST, WS_SHARE_POST, url, null, true, null, listener);
		manager.executor.execute(task);			
	}	

	public static void doSharePromotion(
			WSServerListener listener, String merchantId, String promotionId)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		

		// Both ids go into the path, merchant first, then the offer.
		final String url = "https://api.backend.example/v2/" + "merchant/" + merchantId + "/offer/" + 
				promotionId + "/share";
		task.configure(METHOD_POST, WS_SHARE_OFFER, url, null, true, null, listener);
		manager.executor.execute(task);			
	}
	
	
	public static void doFlagPost(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "flag/post/" + id;
		// All three flag calls use WS_FLAG and differ only in path: flag/post, flag/promotion and
		// flag/share/promotion.
		task.configure(METHOD_POST, WS_FLAG, url, null, true, null, listener);
		manager.executor.execute(task);							
	}	
	
	public static void doFlagPromotion(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "flag/promotion/" + id;
		task.configure(METHOD_POST, WS_FLAG, url, null, true, null, listener);
		manager.executor.execute(task);							
	}	
	
	
	public static void doFlagPromoShare(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "flag/share/promotion/" + id;
		task.configure(METHOD_POST, WS_FLAG, url, null, true, null, listener);
		manager.executor.execute(task);							
	}	
	
	
	public static void doFollowHashtag(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Follow and unfollow of a hashtag share this path; only the verb and the request id
		// differ.
		final String url = "https://api.backend.example/v2/" + "hashtag/" + id + "/follow";
		task.configure(METHOD_POST, WS_FOLLOW_HASHTAG, url, null, true, null, listener);
		manager.executor.execute(task);							
	}
	
	
	public static void doUnfollowHashtag(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "hashtag/" + id + "/follow";
		task.configure(METHOD_DELETE, WS_UNFOLLOW_HASHTAG, url, null, true, null, listener);
		manager.executor.execute(task);							
	}
	
	
	public static void doFollowMerchant(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Same pattern as the consumer and hashtag follows: POST here, DELETE in
		// doUnfollowMerchant.
		final String url = "https://api.backend.example/v2/" + "merchant/" + id + "/follow";
		task.configure(METHOD_POST, WS_FOLLOW_MERCHANT, url, null, true, null, listener);
		manager.executor.execute(task);							
	}

	
	public static void doUnfollowMerchant(
			WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "merchant/" + id + "/follow";
		task.configure(METHOD_DELETE, WS_UNFOLLOW_MERCHANT, url, null, true, null, listener);
		manager.executor.execute(task);							
	}
	
	
	public static void doAddMerchantSmile(
								WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// Same pattern as the other likes, under the merchant path; doRemoveMerchantSmile deletes
		// it.
		final String url = "https://api.backend.example/v2/" + "merchant/" + id + "/like";
		task.configure(METHOD_POST, WS_ADD_MERCHANT_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);		
	}
	
	
	public static void doRemoveMerchantSmile(
								WSServerListener listener, String id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		final String url = "https://api.backend.example/v2/" + "merchant/" + id + "/like";
		task.configure(METHOD_DELETE, WS_REMOVE_MERCHANT_SMILE, url, null, true, null, listener);
		manager.executor.execute(task);		
	}
	
	
	public static void doGetMerchantsMap(
								WSServerListener listener,
								int max_returned, float lat, float lon, int radius)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// Always asks for page 1 with max_returned rows, so the result is a single batch. The
		// timestamp is the current time in milliseconds rather than a value from a cursor. Floats
		// print in Java form, for example lat=41.39.
		String params = "?page=1&rows=" + max_returned
						+ "&timestamp=" + System.currentTimeMillis()
						+ "&lat=" + lat + "&lon=" + lon
						+ "&radius=" + radius;
		
		final String url = "https://api.backend.example/v2/" + "merchant" + params;	
		task.configure(METHOD_GET, WS_GET_MERCHANTS_ON_MAP, url, null, true, null, listener);
		manager.executor.execute(task);					
	}
	
	
	public static void doGetMerchants(
								WSServerListener listener, 
								PagingInfo info,
								Location location,
								int radius)
		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
					+ "&lon=" + location.getLongitude();
		// A radius of 0 or less leaves the parameter out, whereas doGetMerchantsMap always sends
		// one.
		if (radius > 0) 
			params = params + "&radius=" + radius;
		
		final String url = "https://api.backend.example/v2/" + "merchant" + params;	
		task.configure(METHOD_GET, WS_GET_MERCHANTS, url, null, true, null, listener);
		manager.executor.execute(task);					
	}
	
	
	public static void doGetTopConsumers(
								WSServerListener listener)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// The path is fixed, with no paging or query parameters.
		final String url = "https://api.backend.example/v2/" + "consumer/top/60";	
		task.configure(METHOD_GET, WS_GET_TOP_CONSUMERS, url, null, true, null, listener);
		manager.executor.execute(task);				
	}
	
	
/*****************************************************************************************************

6. HASHTAGS AND BRANDS

*****************************************************************************************************/			
	public static void doGetHashtags(
								WSServerListener listener, PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
						+ "&rows=" + info.rows
						+ "&timestamp=" + info.timestamp;
		// The query is optional and URL-encoded, as in the other list calls.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);
		
		final String url = "https://api.backend.example/v2/" + "hashtags" + params;	
		task.configure(METHOD_GET, WS_GET_HASHTAGS, url, null, true, null, listener);
		manager.executor.execute(task);	
	}
	
	
	public static void doCreateHashtag(
								WSServerListener listener, String txt)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "hashtag";
		HashMap<String, String> post = new HashMap<String, String>();
		// The text is sent as given under the key hashtag.
		post.put("hashtag", txt);
		Gson gson = new Gson();		
		task.configure(METHOD_POST, WS_CREATE_HASHTAG, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);
	}
	
	
	public static void doCreateBrand(
								WSServerListener listener, String txt, Bitmap picture)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "brand";
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("name", txt);
		// picture must be non-null here: it is neither optional nor scaled, and its Base64 goes
		// under the key picture, not pic.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byte_arr = stream.toByteArray();		
		String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
		post.put("picture", image_str);
		Gson gson = new Gson();		
		task.configure(METHOD_POST, WS_CREATE_BRAND, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);
	}
	
	
/*****************************************************************************************************

7. NEARBY

*****************************************************************************************************/					
	public static void doSearchNearby(
								WSServerListener listener, 
								PagingInfo info,
								Location location)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// Unlike the other searches, no query parameter is added to the URL here; info.query still
		// goes to configure as its sixth argument.
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();		
		
		final String url = "https://api.backend.example/v2/" + "search/nearby" +	params;
		task.configure(METHOD_GET, WS_SEARCH_NEARBY, url, null, true, 
							info.query, listener);
		manager.executor.execute(task);							
	}
	

	public static void doSearchPosts(
								WSServerListener listener, 
								PagingInfo info,
								Location location)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// Query before location, each optional, as in the other search calls.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();		
		
		final String url = "https://api.backend.example/v2/" + "search/posts" +	params;
		task.configure(METHOD_GET, WS_SEARCH_POSTS, url, null, true, 
										info.query, listener);
		manager.executor.execute(task);							
	}	
	
	
	public static void doSearchTags(
								WSServerListener listener, 
								PagingInfo info,
								Location location)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// Same parameter handling as doSearchPosts, against search/tags.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);		
		if (location != null)
			params = params + "&lat=" + location.getLatitude()
							+ "&lon=" + location.getLongitude();		
		
		final String url = "https://api.backend.example/v2/" + "search/tags" + params;
		task.configure(METHOD_GET, WS_SEARCH_TAGS, url, null, true, 
										info.query, listener);
		manager.executor.execute(task);							
	}

	
	
	
/*****************************************************************************************************

8. CHOPP MASTER

*****************************************************************************************************/			
	public static void doGetMerchantCustomerRedeemInfo(
								WSServerListener listener, String consumer_id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		

		// The consumer id goes into the path unencoded; GET with no body.
		final String url = "https://api.backend.example/v2/" + "merchant/customer/" + 
						consumer_id + "/redeem/info";
		task.configure(METHOD_GET, WS_GET_CUSTOMER_REDEEM_INFO, url, null, true, null, listener);
		manager.executor.execute(task);
	}
	
	
	public static void doGetMerchantCustomers(
								WSServerListener listener, PagingInfo info)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// The query is optional and URL-encoded.
		if ((info.query != null) && (!info.query.equals("")))
			params = params + "&query=" + urlEncode(info.query);
		
		final String url = "https://api.backend.example/v2/" + "merchant/customers" +
				params;	
		task.configure(METHOD_GET, WS_GET_MERCHANT_CUSTOMERS, url, null, true, null, listener);
		manager.executor.execute(task);	
	}
	
	
	public static void doCreateStatement(
								WSServerListener listener, String txt)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		

		// Posts to the tagline path with the text under statement; doGetTagLines reads the plural
		// taglines path.
		final String url = "https://api.backend.example/v2/" + "tagline";
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("statement", txt);
		Gson gson = new Gson();		
		task.configure(METHOD_POST, WS_CREATE_STATEMENT, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);
	}
	
	
	public static void doCustomerRedeemCard(
										WSServerListener listener, 
										String consumer_id,
										int post_id,
										String card_id)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		

		// All three values go into the path; post_id prints as digits and the two strings go in
		// unencoded. The PUT carries no body.
		final String url = "https://api.backend.example/v2/" + "merchant/customer/" + consumer_id + "/redeem/" + post_id + "/card/" + card_id;
		task.configure(METHOD_PUT, WS_CUSTOMER_REDEEM_CARD, url, null, true, null, listener);
		manager.executor.execute(task);		
	}	
	
	
	public static void doCreatePromotion(
			WSServerListener listener, Promotion promotion, 
			Bitmap picture)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" + "merchant/promotion";
		HashMap<String, Object> post = new HashMap<String, Object>();
		// The five fields are put without null checks, unlike the update methods, which skip empty
		// values.
		post.put("name", promotion.name);		
		post.put("description", promotion.description);		
		post.put("date_start", promotion.dateStart);		
		post.put("date_end", promotion.dateEnd);		
		post.put("keywords", promotion.keywords);
		if (picture != null) {
			// Same 1440-width rule as doSchnappTag, but the scaled bitmap replaces only the local
			// variable, so the caller's reference is untouched. The picture is optional.
			if (picture.getWidth() > 1440) {
				int h = 1440*picture.getHeight()/picture.getWidth();
				picture = Bitmap.createScaledBitmap(picture, 1440, h, true);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();		
			String image_str = 
					Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("pic", image_str);
		}
		Gson gson = new Gson();		

		task.configure(METHOD_POST, WS_CREATE_PROMO, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);		
	}
	
	
	public static void doUpdatePromotion(
			WSServerListener listener, Promotion promotion, 
			Bitmap picture)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// promotion.id selects the promotion in the path; the body is built exactly as in
		// doCreatePromotion, but sent with PUT.
		final String url = "https://api.backend.example/v2/" + "merchant/promotion/" + promotion.id;
		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("name", promotion.name);		
		post.put("description", promotion.description);		
		post.put("date_start", promotion.dateStart);		
		post.put("date_end", promotion.dateEnd);		
		post.put("keywords", promotion.keywords);
		if (picture != null) {
			if (picture.getWidth() > 1440) {
				int h = 1440*picture.getHeight()/picture.getWidth();
				picture = Bitmap.createScaledBitmap(picture, 1440, h, true);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byte_arr = stream.toByteArray();		
			String image_str = 
					Base64.encodeToString(byte_arr, Base64.DEFAULT);
			post.put("pic", image_str);
		}
		Gson gson = new Gson();		
		task.configure(METHOD_PUT, WS_UPDATE_PROMO, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);				
	}
	
	
	public static void doCreateCard(
			WSServerListener listener, Card card)
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		

		final String url = "https://api.backend.example/v2/" + "merchant/card";
		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("name", card.name);		
		post.put("date_start", card.dateStart);		
		post.put("date_end", card.dateEnd);		
		// card.hashs is sent under keywords, the same key promotions use for their own keywords.
		post.put("keywords", card.hashs);
		Gson gson = new Gson();		
		
		task.configure(METHOD_POST, WS_CREATE_CARD, url, 
				gson.toJson(post), true, null, listener);
		manager.executor.execute(task);			
	}
	
/*****************************************************************************************************

9. MISC

*****************************************************************************************************/				
	public static void doRecoverPassword(
			WSServerListener listener, String email)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// The email goes into the path as given, without encoding, through a GET with no body.
		final String url = "https://api.backend.example/v2/" +
				"user/" + email + "/recover";
		task.configure(METHOD_GET, WS_RECOVER_PASSWORD, url, null, true, null, listener);
		manager.executor.execute(task);							
	}
	
	
	public static void doAcceptTerms(
			WSServerListener listener)		
	{
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" +
				"user/accept/terms";
		// PUT with no body; nothing but the path identifies the action.
		task.configure(METHOD_PUT, WS_ACCEPT_TERMS, url, null, true, null, listener);
		manager.executor.execute(task);									
	}


	public static void doAddDevice(WSServerListener listener, UserDevice device) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" +
				"user/device";
		HashMap<String, String> post = new HashMap<String, String>();
		// The literal "Android" is sent here, not the PLATFORM constant, whose spelling differs in
		// case.
		post.put("platform", "Android");
		post.put("device_id", device.deviceID);
		post.put("device_name", device.deviceName);
		post.put("firebase_token", device.firebaseToken);
		Gson gson = new Gson();		
		task.configure(METHOD_POST, WS_ADD_DEVICE, url, gson.toJson(post), true, null, listener);
		manager.executor.execute(task);									
	}
	
	
	public static void doGetNotificationsPreferences(WSServerListener listener) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" +
				"user/notifications/prefs";
		// GET on the same path that doUpdateNotificationsPrefs writes with PUT.
		task.configure(METHOD_GET, WS_GET_NOTIFICATIONS_PREFS, url, null, true, null, listener);
		manager.executor.execute(task);											
	}
	
	
	public static void doDeleteUser( WSServerListener listener) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" +
				"user";
		// DELETE on the bare user path, with no id in the URL and no body.
		task.configure(METHOD_DELETE, WS_DELETE_USER, url, null, true, null, listener);
		manager.executor.execute(task);	
	}
	
	
	public static void doUpdateNotificationsPrefs(WSServerListener listener, HashMap<String, Integer> prefs) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		final String url = "https://api.backend.example/v2/" +
				"user/notifications/prefs";
		Gson gson = new Gson();		
		// The map becomes a JSON object mapping each name to its integer value.
		task.configure(METHOD_PUT, WS_UPDATE_NOTIFICATIONS_PREFS, url, gson.toJson(prefs), true, null, listener);
		manager.executor.execute(task);												
	}
	
	
	public static void doGetNotifications(WSServerListener listener, 
			PagingInfo info, String status) {
		
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();		
		
		// status is appended raw as type, so a null status is sent as type=null.
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp
				+ "&type=" + status;
		
		final String url = "https://api.backend.example/v2/" +
				"user/notifications" + params;
		task.configure(METHOD_GET, WS_GET_NOTIFICATIONS, url, null, true, null, listener);
		manager.executor.execute(task);													
	}
	
	
	public static void doGetLocalPromotions(
			WSServerListener listener, PagingInfo info, Location location) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp;
		// Location is optional; without it, only paging is sent.
		if (location != null)
			params = params + "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
		
		final String url = "https://api.backend.example/v2/" +
				"offers/nearby" + params;
		task.configure(METHOD_GET, WS_GET_LOCAL_PROMOS, url, null, true, null, listener);
		manager.executor.execute(task);														
	}
	
	
	public static void doGetMerchantOwnOffersArchive(
			WSServerListener listener, PagingInfo info) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// Same URL as doGetMerchantOwnOffersLive apart from the datestatus value taken from
		// AppSettings.
		String params = "?page=" + info.page
				+ "&rows=" + info.rows
				+ "&timestamp=" + info.timestamp
				+ "&datestatus=" + AppSettings.OFFERS_STATUS_ARCHIVE;
		
		final String url = "https://api.backend.example/v2/" +
				"merchant/myoffers" + params;
		task.configure(METHOD_GET, WS_MERCHANTS_OWN_OFFERS_ARCHIVE, url, null, true, null, listener);
		manager.executor.execute(task);													
	}
	
	
	public static void doDeletePost(
			WSServerListener listener, String id) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		final String url = "https://api.backend.example/v2/" +
				"post/" + id;
		// DELETE on post/<id>, the same prefix that doSharePost and doIgnorePost extend.
		task.configure(METHOD_DELETE, WS_DELETE_POST, url, null, true, null, listener);
		manager.executor.execute(task);																
	}
	
	
	public static void doIgnorePost(
			WSServerListener listener, String id) {
		WSTask task = manager.idleTasks.poll();
		if (task == null) task = new WSTask();
		
		// POST with no body to the ignore segment of the post path.
		final String url = "https://api.backend.example/v2/" + "post/" + id + "/ignore";
		task.configure(METHOD_POST, WS_IGNORE_POST, url, null, true, null, listener);
		manager.executor.execute(task);												
	}
}
