/*
 * Empty Application subclass that adds nothing to the platform's default application behavior.
 */
package com.selribex.common;

import android.app.Application;

public class MyApplication extends Application {}
