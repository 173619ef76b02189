/*
 * Shows the terms screen, with text that holds two tappable phrases and buttons to accept or
 * reject. Accepting turns on the host loading overlay and sends an accept request through
 * WSManager. ServerEvent then hides the overlay, and only when the server reports success does it
 * tell the host onTermsResponse(true). Rejecting reports false to the host at once, without any
 * server call.
 */
package com.selribex.common.views.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

import java.util.regex.Pattern;

public class TermsFragment extends Fragment implements WSManager.WSServerListener {

    //variables
    private MainInterface mainInterface;
    private Button acceptButton;
    private Button rejectButton;

    /**
     * The host interface is stored on the instance and not in arguments, so a recreated fragment
     * has none; every use checks for null.
     */
    public static TermsFragment newInstance(MainInterface mi) {
        TermsFragment tf = new TermsFragment();
        tf.mainInterface = mi;
        return tf;
    }

    Handler handler = new Handler();

    /**
     * Called for every web-service reply; the ending hideLoading balances the showLoading in the
     * accept click.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry result) {
        if (!isAdded())
            return;

        // A 200 reply for any other method falls through to hideLoading and nothing else.
        if (result.getResponseCode() == 200) {
            if (result.getMethod() == WSManager.WS_ACCEPT_TERMS) {
                JsonElement je = new JsonParser().parse(result.getResponse());
                JsonObject jo = je.getAsJsonObject();
                int code = jo.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (code == 0) {
                    // Success requires both HTTP 200 and err.code 0; any other code shows the
                    // server error, and the host is not told.
                    if (mainInterface != null)
                        mainInterface.onTermsResponse(true);
                } else {
                    SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
                }
            }
        } else if (result.getResponseCode() == 408) {
            // A 408 shows the no-internet message; any other non-200 code shows the generic
            // network error.
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                    AppUtils.getIDColor("RED", getActivity()));
        } else {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                    AppUtils.getIDColor("RED", getActivity()));
        }

        if (mainInterface != null)
            mainInterface.hideLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Load view
        View v = inflater.inflate(AppUtils.getIDLayout("fragment_terms", getActivity()), container, false);

        //Logo
        FrameLayout flContent = ( FrameLayout ) v.findViewById(AppUtils.getID("content", getActivity()));
        ImageView pattern = ( ImageView ) v.findViewById(AppUtils.getID("pattern", getActivity()));
        LinearLayout.LayoutParams lp = ( LinearLayout.LayoutParams ) pattern.getLayoutParams();
        // This start margin of a quarter of the screen width is set on the same LayoutParams whose
        // size is set below.
        lp.setMarginStart(AppSettings.screenWidth / 4);

        ImageView logo = ( ImageView ) v.findViewById(AppUtils.getID("logo", getActivity()));
        lp = ( LinearLayout.LayoutParams ) logo.getLayoutParams();
        lp.width = (int) (250 * AppSettings.appScale);
        lp.height = (int) (250 * AppSettings.appScale);

        View llButtons = v.findViewById(AppUtils.getID("buttons", getActivity()));
        lp = ( LinearLayout.LayoutParams ) llButtons.getLayoutParams();
        // The button row's height scales with appScale, so 160 × 2.0 gives 320 px.
        lp.height = (int) (160 * AppSettings.appScale);

        //bottom image
        lp = ( LinearLayout.LayoutParams ) pattern.getLayoutParams();
        lp.width = AppSettings.screenWidth;
        // Full screen width, with the height keeping an 871:1242 ratio. The integer multiply comes
        // first: a 1080 px screen gives 1080 × 871 / 1242 = 757.
        lp.height = (int) (AppSettings.screenWidth * 871 / 1242);

        //Button accept
        acceptButton = ( Button ) v.findViewById(AppUtils.getID("btAccept", getActivity()));
        acceptButton.setTypeface(AppSettings.fontLight);
        // The size is in raw pixels, 74 scaled by appScale.
        acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 74 * AppSettings.appScale);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a host, the tap does nothing, so no request runs without a loading
                // overlay to close.
                if (mainInterface != null) {
                    mainInterface.showLoading();
                    WSManager.doAcceptTerms(TermsFragment.this);
                }
            }
        });
        //Button reject
        rejectButton = ( Button ) v.findViewById(AppUtils.getID("btReject", getActivity()));
        rejectButton.setTypeface(AppSettings.fontLight);
        rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 74 * AppSettings.appScale);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejecting never contacts the server; the host decides what happens next.
                if (mainInterface != null)
                    mainInterface.onTermsResponse(false);
            }
        });

        //terms text
        TextView t = ( TextView ) v.findViewById(AppUtils.getID("txtTerms", getActivity()));
        String termsTxt = getResources().getString(AppUtils.getIDString("STR_TERMS", getActivity()));
        String termsTerms = getResources().getString(AppUtils.getIDString("STR_TERMS_TERMS", getActivity()));
        String termsGuide = getResources().getString(AppUtils.getIDString("STR_TERMS_GUIDE", getActivity()));

        // Needed so that taps on the ClickableSpans below reach their onClick.
        t.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spannableString = new SpannableString(termsTxt);
        // The resource text is compiled as a regular expression, so any regex characters in it are
        // read as syntax and not as literal text.
        Pattern guidelinesPattern = Pattern.compile(termsGuide);
        SpannableStringBuilder ssb = new SpannableStringBuilder(termsTxt);
        // The match filter places a ClickableSpan on ssb over each matched range and returns true
        // to accept the match. ssb is what the TextView finally shows.
        Linkify.addLinks(spannableString, guidelinesPattern, "", (( s, start, end ) -> {
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Any failure to start the view intent, such as no app to handle it, is
                    // printed and does not crash the screen.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.brand.example/community-guidelines"));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Forces an underline on top of the default link styling.
                    ds.setUnderlineText(true);
                }
            };
            ssb.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return true;
        }), null);

        Pattern termsOfUsePattern = Pattern.compile(termsTerms);
        // Same pattern as the guidelines phrase: each terms-of-use match gets its own span on ssb,
        // which opens a different page.
        Linkify.addLinks(spannableString, termsOfUsePattern, "", (( s, start, end ) -> {
            ClickableSpan scs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.brand.example/terms-of-use"));
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(TextPaint tcs) {
                    super.updateDrawState(tcs);
                    tcs.setUnderlineText(true);
                }
            };
            ssb.setSpan(scs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return true;
        }), null);

        // ssb now carries the spans from both passes.
        t.setText(ssb);
        // The clickable root takes taps on empty areas so they don't pass through to views behind
        // the fragment.
        v.setOnClickListener(AppSettings.emptyClick);

        return v;
    }

    /**
     * Clearing the host reference makes a late accept reply or a button tap skip every host call.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }
}
