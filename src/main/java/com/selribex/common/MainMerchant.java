package com.selribex.common;

import androidx.fragment.app.FragmentActivity;

/**
 * The merchant's main screen, started after a merchant logs in.
 */
public class MainMerchant extends FragmentActivity {
}
