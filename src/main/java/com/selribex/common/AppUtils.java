/*
 * Collects static helpers for an Android app: compact number, date, relative-time and distance
 * formatting; runtime checks and requests for camera and storage permissions; screen, status-bar
 * and navigation-bar measurements; camera and gallery image-picking intents with EXIF-based
 * rotation; view animation, layout and keyboard helpers; and a Base64-wrapped XOR string
 * transform. The methods keep no shared state and work only from their arguments, the platform and
 * a few app resources looked up by name through the getID family, which getPeriod and
 * goPickImageFromCamera use for their strings and colors. A MyFile from getMyFileImage feeds
 * goPickImageFromCamera, whose null check turns a failed file creation into an alert.
 */
package com.selribex.common;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("SameParameterValue")
public class AppUtils {

	/**
	 * Picks the largest unit that does not exceed p and lets formatScaledCount build the digits;
	 * values below 1000, including every negative value, come back as plain digits. Example: 999
	 * gives "999", 1234 gives "1.2k", 2500000 gives "2.5m".
	 */
	public static String formatCount( long p ) {
		if ( p < 1000 ) return Long.toString( p );
		else if ( p < 1000000 ) {
			return formatScaledCount( p, 1000, "k" );
		} else if ( p < 1000000000 ) {
			return formatScaledCount( p, 1000000, "m" );
		} else if ( p < 1000000000000L ) {
			return formatScaledCount( p, 1000000000, "b" );
		} else if ( p < 1000000000000000L ) {
			return formatScaledCount( p, 1000000000000L, "t" );
		} else if ( p < 1000000000000000000L ) {
			return formatScaledCount( p, 1000000000000000L, "q" );
		} else {
			return formatScaledCount( p, 1000000000000000000L, "u" );
		}
	}

	@SuppressLint("DefaultLocale")
	private static String formatScaledCount( long p, long modulus, String appendix  ) {
		// Divides by a tenth of the unit so the last digit of scaled is the first decimal;
		// division truncates, so 1999 becomes scaled 19 and prints "1.9k", not "2k".
		long scaled = p / ( modulus / 10 );
		long whole = scaled / 10;
		long tenth = scaled % 10;
		// A decimal is shown only for a nonzero tenth and a single-digit whole part: 15300 gives
		// scaled 153 and prints "15k", and 1050 gives tenth 0 and prints "1k".
		if ( tenth != 0 && whole < 10 ) return String.format( "%d.%d%s", whole, tenth, appendix  );
		else return String.format( "%d%s", whole, appendix  );
	}

	/**
	 * Compares the raw panel height, read through a getRawHeight method found by reflection, with
	 * the height the display reports to the app; a positive gap means part of the screen is
	 * withheld. When reflection fails realHeight stays 0, the difference cannot be positive, and
	 * false is returned.
	 */
	private static boolean hasNavBarOverlay( Activity activity ) {
		int realHeight, cookedHeight;
		Display display = activity.getWindowManager().getDefaultDisplay();
		realHeight = cookedHeight = 0;
		try {
			Method method = Display.class.getMethod( "getRawHeight" );
			realHeight = (Integer) method.invoke( display );
		} catch ( Exception e ) { /* ignore */ }
		cookedHeight = display.getHeight();
		return ( realHeight - cookedHeight ) > 0;
	}

	/**
	 * Compares full physical metrics from getRealMetrics with app-usable metrics from getMetrics;
	 * a shortfall in either dimension returns true, so a bar on the side in landscape shows up as
	 * a width gap rather than a height gap.
	 */
	public static boolean hasNavBar(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics( metrics );
		int realHeight = metrics.heightPixels;
		int realWidth = metrics.widthPixels;

		int displayHeight;
		int displayWidth;
		DisplayMetrics metrics2 = new DisplayMetrics();
		display.getMetrics( metrics2 );
		displayHeight = metrics2.heightPixels;
		displayWidth = metrics2.widthPixels;

		return ((realWidth - displayWidth) > 0) || ((realHeight - displayHeight) > 0);
	}

	/**
	 * Reads outWidth and outHeight, which BitmapFactory fills when decoding with
	 * inJustDecodeBounds, and returns 1 when the image already fits. Otherwise it rounds each
	 * side's ratio to the requested size and keeps one of them: a 4000 by 3000 image requested at
	 * 1000 by 1000 gives ratios 4 and 3, and since it is wider than tall the result is 3.
	 */
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ( height > reqHeight || width > reqWidth ) {
			// Calculate ratios of height and width to requested height and width
			final int halfHeight = Math.round( ( float ) height / ( float ) reqHeight );
			final int halfWidth = Math.round( ( float ) width / ( float ) reqWidth );

			// Use the ratio of the shorter side
			inSampleSize = width > height ? halfHeight : halfWidth;
		}
		return inSampleSize;
	}

	/**
	 * Below Android M there is no runtime permission dialog, so no rationale applies and false is
	 * returned; from M on it returns the platform's answer on whether to explain the camera
	 * request first.
	 */
	@SuppressWarnings("ConstantConditions")
	@TargetApi( Build.VERSION_CODES.M )
	public static boolean checkCamPermisionRationale( Activity activity ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return  activity.shouldShowRequestPermissionRationale( Manifest.permission.CAMERA );
		} else return false;
	}

	/**
	 * True only on M and later when the camera permission is currently denied; older versions
	 * grant permissions at install, so they report not denied.
	 */
	@TargetApi( Build.VERSION_CODES.M )
	public static boolean checkCamPermissionDenied( Context context ) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_DENIED;
	}

	/**
	 * Returns true when camera access is granted or the device is below M. Otherwise it returns
	 * false and, if request is set, opens the system permission dialog, whose answer arrives later
	 * in onRequestPermissionsResult with requestCode, so false is not a final refusal.
	 */
	public static boolean checkHasCameraPermissions( Activity activity, boolean request, int requestCode ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA )
				!= PackageManager.PERMISSION_GRANTED ) {
			if ( request ) ActivityCompat.requestPermissions( activity,
					new String[] { Manifest.permission.CAMERA }, requestCode );
			return false;
		} else return true;
	}

	/**
	 * Same flow as checkHasCameraPermissions, applied to external storage write access.
	 */
	public static boolean checkHasStorageWritePermissions( Activity activity, boolean request, int requestCode ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE  )
				!= PackageManager.PERMISSION_GRANTED ) {
			if ( request ) ActivityCompat.requestPermissions( activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE  }, requestCode );
			return false;
		} else return true;
	}

	/**
	 * Storage counterpart of checkCamPermisionRationale, with false below M.
	 */
	@SuppressWarnings("ConstantConditions")
	@TargetApi( Build.VERSION_CODES.M )
	public static boolean checkStoragePermisionRationale( Activity activity ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return activity.shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else return false;
	}

	@TargetApi( Build.VERSION_CODES.M )
	public static boolean checkStorageWritePermissionDenied( Context context ) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED;
	}


	/**
	 * Walks a directory tree depth first and deletes the given file or directory last, since
	 * File.delete removes a directory only when it is empty.
	 */
	public static void deleteRecursive( File fileOrDirectory) {
		if ( fileOrDirectory.isDirectory() ) {
			for ( File child : fileOrDirectory.listFiles() ) {
				// For a non-empty child directory this first delete fails quietly; the recursive
				// call then empties it and deletes it itself.
				child.delete();
				deleteRecursive( child );
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Medium-style date in the locale from the activity's configuration rather than the process
	 * default.
	 */
	public static String formatDate( Date date, Activity activity  ) {
		DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, getCurrentLocale( activity ) );
		return dateFormat.format( date.getTime() );
	}

	/**
	 * Medium date plus short time, formatted with the JVM default locale.
	 */
	public static String formatDateTime(Date date, Context context ) {
		return DateFormat.getDateTimeInstance( DateFormat.MEDIUM ,	DateFormat.SHORT).format( date.getTime() );
	}

	/**
	 * Short time in the configuration locale from getCurrentLocale.
	 */
	public static String formatTime(Date date, Context context ) {
		DateFormat dateFormat = DateFormat.getTimeInstance( DateFormat.SHORT, getCurrentLocale( context ) );
		return dateFormat.format( date.getTime() );
	}

	/**
	 * On N and later reads the first entry of the configuration's locale list, which replaced the
	 * single locale field read on older versions.
	 */
	@SuppressWarnings("deprecation")
	public static Locale getCurrentLocale( Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
				context.getResources().getConfiguration().getLocales().get(0)
				: context.getResources().getConfiguration().locale;
	}

	/**
	 * Avoids repeating the maker when the model string already begins with it; the prefix test is
	 * case-sensitive, so a maker written in different case is still prepended.
	 */
	public static String getDeviceName()  {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if ( model.startsWith( manufacturer ) ) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Takes a distance in meters and chooses units from isMetricSystem. Metric: 850 gives "850 m",
	 * 2500 gives "2.5 km", 12345 gives "12 km" because the int cast and integer division truncate.
	 * Imperial: 1609 m is about 0.9998 miles and prints "1.0 mi"; below 0.1 mile it switches to
	 * feet.
	 */
	public static String getDistanceString( double distance ) {
		String ret;
		if ( isMetricSystem() ) {
			if( distance < 1000 ) {
				ret = String.format( Locale.US, "%d m", ( int )distance );
			} else if ( distance < 5000 ) {
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				ret = String.format( Locale.US, "%.1f km", distance / 1000d );
			} else {
				ret = String.format( Locale.US, "%d km", ( int )distance / 1000 );
			}
		} else {
			// 0.000621371192 is miles per meter; feet are then miles times 5280.
			double miles = distance * 0.000621371192;
			if( miles < 0.1 ) {
				ret = String.format( Locale.US, "%.2f ft", miles * 5280 );
			} else if ( miles < 10 ) {
				ret = String.format( Locale.US, "%.1f mi", miles);
			} else {
				ret = String.format( Locale.US, "%d mi", ( int )miles);
			}
		}
		return ret;
	}

	/**
	 * Same thresholds and conversions as getDistanceString with longer unit words and an "away"
	 * suffix; the two share no code, so a threshold changed in one stays as it was in the other.
	 */
	public static String getDistanceStringWithVerbose( double distance ) {
		String ret;
		if ( isMetricSystem() ) {
			if( distance < 1000 ) {
				ret = String.format( Locale.US, "%d meter away", ( int )distance );
			} else if ( distance < 5000 ) {
				ret = String.format( Locale.US, "%.1f km away", distance / 1000d );
			} else {
				ret = String.format( Locale.US, "%d km away", ( int )distance / 1000 );
			}
		} else {
			double miles = distance * 0.000621371192;
			if( miles < 0.1 ) {
				ret = String.format( Locale.US, "%.2f feet away", miles * 5280 );
			} else if ( miles < 10 ) {
				ret = String.format( Locale.US, "%.1f miles away", miles);
			} else {
				ret = String.format( Locale.US, "%d miles away", ( int )miles);
			}
		}
		return ret;
	}

	/**
	 * Looks up a resource of type id by name in the app's own package; getIdentifier returns 0
	 * when no such resource exists, so callers passing the result on must expect 0.
	 */
	public static int getID( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "id", context.getPackageName() );
	}

	/**
	 * Same by-name lookup for anim resources; each getID variant differs only in the resource type
	 * string it passes.
	 */
	public static int getIDAnim( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "anim", context.getPackageName() );
	}

	public static int getIDAnimator( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "animator", context.getPackageName() );
	}

	public static int getIDArray( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "array", context.getPackageName() );
	}

	public static int getIDColor( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "color", context.getPackageName() );
	}

	public static int getIDDrawable( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "drawable", context.getPackageName() );
	}

	public static int getIDLayout( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "layout", context.getPackageName() );
	}

	/**
	 * The type string is "plurals", matching the resource type name, not "plural".
	 */
	public static int getIDPlural( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "plurals", context.getPackageName() );
	}

	public static int getIDRaw( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "raw", context.getPackageName() );
	}

	public static int getIDString( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "string", context.getPackageName() );
	}

	public static int getIDStyle( String variableName, Context context) {
		return context.getResources().getIdentifier( variableName, "style", context.getPackageName() );
	}

	/**
	 * Creates an empty image file and wraps it with a URI a camera app can write to. With
	 * sharedDirPersistent it goes into the public Pictures directory, otherwise into the app
	 * cache. File.createTempFile adds a unique number between prefix and suffix, so calls within
	 * the same second still get distinct files. Any exception, such as a prefix shorter than three
	 * characters or a missing directory, is caught and null is returned.
	 */
	public static MyFile getMyFileImage( Context context, boolean sharedDirPersistent, String sharedDirFileNamePrefix, String fileSuffix ) {
		try {
			String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
			// Concatenation binds tighter than the conditional, so a null suffix becomes ".jpg"
			// while a given suffix is used as is.
			fileSuffix = fileSuffix != null ? fileSuffix : "" + ".jpg";

			File file;
			if ( sharedDirPersistent ) {
				file = File.createTempFile( sharedDirFileNamePrefix != null ?  sharedDirFileNamePrefix : timeStamp, fileSuffix,
						Environment.getExternalStoragePublicDirectory( android.os.Environment.DIRECTORY_PICTURES ) );
			} else {
				// The leading dot hides the cache file from ordinary listings; the trailing
				// underscore separates the timestamp from createTempFile's number.
				String filePrefix = ".JPG_" + timeStamp;
				filePrefix += "_";
				file = File.createTempFile( sharedDirFileNamePrefix != null ?  sharedDirFileNamePrefix : filePrefix, fileSuffix, context.getCacheDir() );
			}
			MyFile ret = new MyFile();
			// On N and later a file URI passed to another app raises FileUriExposedException, so a
			// content URI from FileProvider is used; its authority, the package name plus
			// ".provider", must match the provider declared in the manifest.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
				ret.file = file;
				ret.fileUri = FileProvider.getUriForFile( context, context.getPackageName() + ".provider",  file );
			} else {
				ret.file = file;
				ret.fileUri = Uri.fromFile( file );
			}
			return ret;
		} catch ( Exception e) {
			// Stack traces print only at log level 6.
			if (MyLog.LEVEL == 6 ) e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns 0 when hasNavBar finds no gap. Otherwise it reads the system dimension
	 * navigation_bar_height from the android package, falling back to 48 multiplied by
	 * AppSettings.density when that resource is missing.
	 */
	public static int getNavigationBarHeight( Activity activity ) {
		boolean hasNavBar = hasNavBar( activity );
		MyLog.d( "HAS NAVIGATION BAR: " + hasNavBar );
		int navigationBarHeight = 0;
		if ( hasNavBar ) {
			int resourceId = activity.getResources().getIdentifier( "navigation_bar_height", "dimen", "android" );
			if ( resourceId > 0 ) {
				navigationBarHeight = activity.getResources().getDimensionPixelSize( resourceId );
			} else {
				navigationBarHeight = ( int ) ( 48 * AppSettings.density );
			}
		}
		MyLog.d( "NAVIGATION BAR HEIGHT: " + navigationBarHeight );
		return navigationBarHeight;
	}

	/**
	 * Turns a past epoch time into a relative phrase using string resources looked up by name, so
	 * every STR_TIME_ name used here must exist; the numbered ones are format strings receiving
	 * the count. Months are 30 days and years 365, so 45 days ago gives months 1 and years 0 and
	 * uses STR_TIME_MONTH, while 360 days gives 12 months. A time in the future gives negative
	 * seconds and lands in the just-now branch.
	 */
	public static String getPeriod( Context context, long timeInMillis ) {
		int secs =  ( int )( ( System.currentTimeMillis() - timeInMillis ) / 1000 );
		// Integer division already truncates, so each unit is the whole count of the unit below
		// it.
		int minutes = ( int ) Math.floor(secs / 60 );
		int hours = ( int ) Math.floor( minutes / 60 );
		int days = ( int ) Math.floor( hours / 24 );
		int months = ( int ) Math.floor( days / 30 );
		int years = ( int ) Math.floor( days / 365 );
		if ( secs < 20 ) {
			return context.getString( AppUtils.getIDString( "STR_TIME_JUST_NOW", context ) );
		} else if ( minutes < 1) {
			return String.format( context.getString( AppUtils.getIDString( "STR_TIME_SECS", context) ), secs );
		} else if ( hours < 1) {
			if (minutes == 1 ) return String.format( context.getString( AppUtils.getIDString( "STR_TIME_MIN", context ) ), minutes );
			else return String.format( context.getString( AppUtils.getIDString( "STR_TIME_MINS", context ) ), minutes );
		} else if ( days < 1 ) {
			if (hours == 1 ) return String.format(context.getString( AppUtils.getIDString( "STR_TIME_HOUR", context ) ), hours);
			else return String.format(context.getString(AppUtils.getIDString("STR_TIME_HOURS", context)), hours);
		} else if ( months < 1 ) {
			// Exactly one day ago uses the yesterday string with no number.
			if (days == 1 ) return context.getString( AppUtils.getIDString( "STR_TIME_YESTERDAY", context) );
			else return String.format( context.getString( AppUtils.getIDString( "STR_TIME_DAYS", context ) ), days );
		} else if ( years < 1 ) {
			if (months == 1 ) return String.format( context.getString( AppUtils.getIDString( "STR_TIME_MONTH", context ) ), months );
			else return String.format( context.getString( AppUtils.getIDString( "STR_TIME_MONTHS", context ) ), months );
		} else {
			if (years == 1) return String.format( context.getString( AppUtils.getIDString( "STR_TIME_YEAR", context ) ), years );
			else return String.format( context.getString( AppUtils.getIDString( "STR_TIME_YEARS", context ) ), years );
		}
	}

	/**
	 * Finds a declare-styleable attribute array by field name in the app's generated R$styleable
	 * class through reflection; a missing class or field, or any other Throwable, gives null.
	 */
	public static final int[] getResourceDeclareStyleableIntArray( Context context, String name ) {
		try {
			Field[] fields2 = Class.forName( context.getPackageName() + ".R$styleable" ).getFields();
			for ( Field f : fields2 ) {
				if ( f.getName().equals( name ) ) {
					return ( int[] ) f.get( null );
				}
			}
		} catch (Throwable t) {
			/*ignore */
		}
		return null;
	}


	/**
	 * Divides each pixel dimension by its physical density to get inches and returns the diagonal:
	 * 1080 by 1920 at 480 dpi is 2.25 by 4 inches, about 4.59 inches. Any failure returns 0.
	 */
	public static double getScreenInches( Context context ) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float x = dm.widthPixels / dm.xdpi;
			float y = dm.heightPixels / dm.ydpi;
			return Math.sqrt( Math.pow( x, 2 ) + Math.pow( y, 2 ) );
		} catch ( Throwable e) {
			return 0;
		}
	}

	/**
	 * Uses getRealMetrics, so the size includes areas under the system bars.
	 */
	public static Point getScreenSize( Activity activity ) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics( metrics );
		return new Point(metrics.widthPixels, metrics.heightPixels );
	}

	/**
	 * Reads the platform's status_bar_height dimension, but returns 0 when hasNavBarOverlay
	 * reports the app area shorter than the raw panel, and also when the resource is missing.
	 */
	public static int getStatusBarHeight(Activity activity) {
		int result = 0;
		if ( !hasNavBarOverlay( activity ) ) {
			int resourceId = activity.getResources().getIdentifier( "status_bar_height", "dimen", "android" );
			if ( resourceId > 0 ) {
				result = activity.getResources().getDimensionPixelSize( resourceId );
			}
		}
		return result;
	}

	/**
	 * Launches a camera app to write a photo to myFile.fileUri; a null myFile, or a
	 * SecurityException at launch, shows an alert with the STR_PRIVACY_ERROR_CAMERA text in the
	 * RED color. The result goes to fragment when one is given, otherwise to the activity, under
	 * fragmentRequestCode.
	 */
	public static void goPickImageFromCamera( final FragmentActivity activity, MyFile myFile, int fragmentRequestCode, Fragment fragment, @SuppressWarnings("unused")
	int privacyMessage ) {
		if ( myFile == null ) {
			String msgTitle = activity.getResources().getString( AppUtils.getIDString( "STR_ERROR", activity ) );
			String msgText = activity.getResources().getString( AppUtils.getIDString( "STR_PRIVACY_ERROR_CAMERA", activity ) );
			MyAlertsService.showAlertOk( activity.getSupportFragmentManager(), null, -1, msgText, AppUtils.getIDColor( "RED", activity ) );
		} else {
			Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			// EXTRA_OUTPUT sets where the image is written; the surrounding extras request PNG
			// output and the front-facing lens.
			takePictureIntent.putExtra( "outputFormat", Bitmap.CompressFormat.PNG.toString() );
			takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, myFile.fileUri );
			takePictureIntent.putExtra( "android.intent.extras.CAMERA_FACING", 1 );
			takePictureIntent.putExtra( "android.intent.extras.LENS_FACING_FRONT", 1 );
			// resolveActivity returns null when no installed app handles image capture; then
			// nothing is launched and no result callback arrives.
			if ( takePictureIntent.resolveActivity( activity.getPackageManager() ) != null ) {
				try {
					if ( fragment != null ) fragment.startActivityForResult( takePictureIntent, fragmentRequestCode );
					else activity.startActivityForResult( takePictureIntent, fragmentRequestCode );
				} catch ( SecurityException e ) {
					e.printStackTrace();
					String msgTitle = activity.getResources().getString( AppUtils.getIDString( "STR_ERROR", activity ) );
					String msgText = activity.getResources().getString( AppUtils.getIDString( "STR_PRIVACY_ERROR_CAMERA", activity ) );
					MyAlertsService.showAlertOk( activity.getSupportFragmentManager(), null, -1, msgText, AppUtils.getIDColor( "RED", activity ) );
				}
			}
		}
	}

	/**
	 * Opens a chooser over apps that can pick from the shared image collection; the picked URI
	 * returns in the result intent to fragment or activity under requestCode. A null activity does
	 * nothing.
	 */
	public static void goPickImageFromLibrary( Activity activity, int requestCode, Fragment fragment ) {
		//noinspection ConstantConditions
		if (activity != null ) {
			Intent photoPickerIntent = new Intent( Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
			photoPickerIntent.putExtra( "outputFormat", Bitmap.CompressFormat.PNG.toString() );
			photoPickerIntent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*" );

			if ( fragment != null ) fragment.startActivityForResult( Intent.createChooser( photoPickerIntent, "" ), requestCode );
			else activity.startActivityForResult( Intent.createChooser( photoPickerIntent, "" ), requestCode );
		}
	}

	/**
	 * windowToken must identify the window whose keyboard should close, for example from
	 * View.getWindowToken; without an input method service nothing happens.
	 */
	public static void hideKeyboard( Activity activity, IBinder windowToken ) {
		InputMethodManager imm = ( InputMethodManager ) activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
		if ( imm == null ) return;
		imm.hideSoftInputFromWindow( windowToken, 0 );
	}

	/**
	 * Enters sticky immersive mode: the layout flags let content draw behind the bars, and the
	 * hide flags remove status and navigation bars until the user swipes, after which they hide
	 * again.
	 */
	public static void hideSystemUI( Activity activity ) {
		int options;
		options = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		options |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		//noinspection deprecation
		activity.getWindow().getDecorView().setSystemUiVisibility( options );
	}

	/**
	 * True when the manufacturer string matches exactly and the model contains KF; both tests are
	 * case-sensitive.
	 */
	public static boolean isFireDevice() {
		if ( Build.MANUFACTURER.equals( "Amazon" )
		&& Build.MODEL.contains( "KF" ) ) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Treats only the default countries US, Liberia and Myanmar as non-metric.
	 */
	public static boolean isMetricSystem() {
		String locale = Locale.getDefault().getCountry();
		return !( Locale.US.getCountry().equals( locale ) || "LR".equals( locale ) || "MM".equals( locale ) );
	}

	/**
	 * Returns true when width/height is nearer 16:9 than 4:3: 1920 by 1080 gives 1.78 and true,
	 * 1024 by 768 gives 1.33 and false. A height of 0 makes the ratio infinite, both distances
	 * infinite, and the result false.
	 */
	public static boolean isWide( int width, int height ) {
		float ratio = (float) width / height;
		return Math.abs( ratio - 4f / 3f ) > Math.abs( ratio - 16f / 9f );
	}

	/**
	 * Animates one float property of view, named as ObjectAnimator expects such as alpha or
	 * translationX, from beginValue to endValue. The set's duration and interpolator apply to the
	 * child, with accelerate-decelerate when interpolator is null; the listener hears the start
	 * and end of the whole set.
	 */
	public static void playAnimatorFloat( View view, String animName, float beginValue, float endValue, long duration, android.animation.TimeInterpolator interpolator, AnimatorListenerAdapter listenerAdapter ) {
		ObjectAnimator animator = ObjectAnimator.ofFloat( view, animName, beginValue, endValue );
		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.setDuration( duration );
		if ( interpolator == null ) {
			animSetXY.setInterpolator( new AccelerateDecelerateInterpolator() );
		} else {
			animSetXY.setInterpolator( interpolator);
		}
		if ( listenerAdapter != null ) animSetXY.addListener( listenerAdapter );
		animSetXY.playTogether( animator );
		animSetXY.start();
	}

	/**
	 * List form that runs all animations together: entry i of each list describes the i-th view,
	 * so animName, beginValues and endValues need at least as many entries as views, otherwise get
	 * throws IndexOutOfBoundsException.
	 */
	public static void playAnimatorFloat( ArrayList< View > views, ArrayList< String > animName, ArrayList< Float > beginValues, ArrayList< Float > endValues, long duration, android.animation.TimeInterpolator interpolator, AnimatorListenerAdapter listenerAdapter ) {
		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.setDuration( duration );
		if ( interpolator == null ) {
			animSetXY.setInterpolator( new AccelerateDecelerateInterpolator() );
		} else {
			animSetXY.setInterpolator( interpolator);
		}
		if ( listenerAdapter != null ) animSetXY.addListener( listenerAdapter );
		ArrayList< Animator > animators = new ArrayList<>();
		for ( int i = 0; i < views.size(); i++ ) {
			animators.add( ObjectAnimator.ofFloat( views.get( i ), animName.get( i ), beginValues.get( i ), endValues.get( i ) ) );
		}
		animSetXY.playTogether( animators );
		animSetXY.start();
	}

	/**
	 * Animates the view's layout width in pixels from originalWidth to targetWidth, writing each
	 * frame's value into its layout params and requesting a new layout so the change shows; the
	 * view must already have layout params.
	 */
	public static void playValueAnimator( final View view, int originalWidth, int targetWidth, long duration, AnimatorListenerAdapter listenerAdapter ) {
		ValueAnimator anim = ValueAnimator.ofInt( originalWidth, targetWidth );
		anim.setDuration( duration);
		anim.addListener( listenerAdapter );
		anim.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate( ValueAnimator valueAnimator ) {
				view.getLayoutParams().width = ( Integer ) valueAnimator.getAnimatedValue();
				view.requestLayout();
			}
		} );
		anim.start();
	}

	/**
	 * Reads the EXIF orientation of the image at selectedImage and rotates the already decoded img
	 * to match, using Glide's TransformationUtils. The stream is closed before rotating since only
	 * the tags are needed; a null stream fails in requireNonNull with a NullPointerException.
	 * Images without the tag, or with mirrored orientations, come back unchanged.
	 */
	public static Bitmap rotateImageIfRequired( ContentResolver contentResoler, Bitmap img, Uri selectedImage) throws IOException {
		InputStream input = contentResoler.openInputStream( selectedImage );
		ExifInterface ei = new ExifInterface( Objects.requireNonNull( input ) );
		input.close();
		int orientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION , ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return TransformationUtils.rotateImage( img, 90 );
			case ExifInterface.ORIENTATION_ROTATE_180:
				return TransformationUtils.rotateImage( img, 180 );
			case ExifInterface.ORIENTATION_ROTATE_270:
				return TransformationUtils.rotateImage( img, 270 );
			default:
				return img;
		}
	}

	public static void setLayoutParams( ViewGroup.LayoutParams layoutParams, float width, float height, float marginTop, float marginBottom, float marginLeft, float marginRight ) {
	// Always set width/height in PX!!!
		if ( width > 0 ) {
			layoutParams.width = ( int ) width;
		}
		if ( height > 0 ) {
			layoutParams.height = ( int ) height;
		}
		if ( ( marginTop > -1 || marginBottom > -1 || marginLeft > -1 || marginRight > -1 )
		&& layoutParams instanceof ViewGroup.MarginLayoutParams ) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
			if ( marginTop > -1 ) {
				params.topMargin = ( int ) marginTop;
			}
			if ( marginBottom > -1 ) {
				params.bottomMargin = ( int ) marginBottom;
			}
			if ( marginLeft > -1 ) {
				params.setMarginStart( ( int ) marginLeft );
			}
			if ( marginRight > -1 ) {
				params.setMarginEnd( ( int ) marginRight );
			}
		}
	}

	public static void setTextProperties( TextView textView, Typeface typeFace, float textSize ) {
		textView.setTypeface( typeFace );
		// COMPLEX_UNIT_PX uses textSize as raw pixels, not scaled by the user's font size setting.
		textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
	}

	/**
	 * toggleSoftInput hides the keyboard when it is already showing, so this opens it only when it
	 * is hidden.
	 */
	@SuppressWarnings("unused")
	public static void showKeyboard( Activity activity ) {
		InputMethodManager imm = ( InputMethodManager ) activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
		if ( imm == null ) return;
		imm.toggleSoftInput( 0, InputMethodManager.HIDE_IMPLICIT_ONLY );
	}

	/**
	 * Replaces the immersive flags with only stable layout and immersive, which brings back status
	 * and navigation bars, and makes both bars translucent so content still draws beneath them.
	 */
	public static void showSystemUI( Activity activity ) {
		int options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_IMMERSIVE;
		//noinspection deprecation
		activity.getWindow().getDecorView().setSystemUiVisibility( options );
		activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
		activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION );
	}

	/**
	 * Maps the same three EXIF rotations as rotateImageIfRequired to degrees; every other value,
	 * including flips, gives 0.
	 */
	public static int exifToDegrees( int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { return 270; }
		return 0;
	}

	/**
	 * XORs each byte of value, in the platform default charset, with key bytes in repeating order
	 * and returns the Base64 text of the result; Base64.DEFAULT inserts line breaks in long
	 * output.
	 */
	public static String  xorEncrypt(String value, String key)
	{
		byte[] valueBytes = value.getBytes();
		int valueLen = valueBytes.length;
		byte[] keyBytes= key.getBytes();
		int keyLen=keyBytes.length-1;

		byte[] newByte = new byte[valueLen];

		for(int i = 0; i < valueLen; i ++)
		{
			// The key index repeats through i % keyLen, so xorDecrypt with the same key restores
			// the bytes because XOR with the same byte undoes itself.
			newByte[i]=(byte)(valueBytes[i]^keyBytes[i%keyLen]);
		}
		return new String( Base64.encode(newByte, Base64.DEFAULT));
	}

	/**
	 * Reverses xorEncrypt: decodes the Base64 text, which accepts the line breaks DEFAULT added,
	 * XORs with the same key sequence and rebuilds a string in the default charset.
	 */
	public static String  xorDecrypt(String value, String key)
	{
		byte[] valueBytes = Base64.decode(value,Base64.DEFAULT);
		int valueLen = valueBytes.length;
		byte[] keyBytes= key.getBytes();
		int keyLen=keyBytes.length-1;
		byte[] newByte = new byte[valueLen];

		for(int i = 0; i < valueLen; i ++)
		{
			newByte[i]=(byte)(valueBytes[i]^keyBytes[i%keyLen]);
		}
		return new String(newByte);
	}

}
