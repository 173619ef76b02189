/*
 * Third step of the merchant startup flow: the fragment edits the current merchant's quote, web
 * link and hashtags, which it reads from AppSettings.currentMerchant when the view is built.
 * Tapping the keywords field gives the working hashtag list to the host through
 * MainInterface.goHashTags, and the choice comes back through onHashtagsSelected. Submitting
 * checks the three values and sends a partial Merchant with WSManager.doUpdateMerchant. When the
 * server answers with error code 0, ServerEvent copies the values into currentMerchant and asks
 * the host to move on. Keyboard callbacks from the host resize the scroll view.
 */
package com.selribex.common.views.merchant;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Merchant;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.views.HashtagsFragment;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own listener for server replies, alert buttons and hashtag selection, so every
 * result of this screen comes back into the methods below.
 */
public class MerchantStartupStep3 extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener, HashtagsFragment.HashtagsInterface {

    /**
     * Set only by newInstance and cleared in onDetach; every use checks for null, so host calls
     * made after detach do nothing.
     */
    private MainInterface listener;

    /**
     * Its height is the screen height minus the navigation bar, made shorter by the keyboard
     * height while the keyboard is shown.
     */
    private ScrollView scrollView;
    private EditText quoteEdit;
    private EditText keywordsEdit;
    private EditText webEdit;
    /**
     * Working hashtag list for this screen. It starts as a copy of the merchant's tags when the
     * view is created, is replaced by the list from onHashtagsSelected, and is sent with the
     * update.
     */
    private ArrayList<BasicData> hashtags;

    /*****************************************************
     *** CONSTRUCTORS
     ****************************************************/

    public static MerchantStartupStep3 newInstance(MainInterface listener) {

        MerchantStartupStep3 f = new MerchantStartupStep3();

        // The listener is kept in a field, not in the arguments Bundle. A fragment that the system
        // recreates therefore starts with no listener and skips every host call.
        f.listener = listener;

        return f;
    }


    /*****************************************************
     *** MyAlertListener
     ****************************************************/


    public void MyAlertOnButtonClick(int id, int button) {

        // Id 1000 is the alert that the submit button shows when a field is empty. Pressing OK
        // there moves to the next step without sending an update; any other button leaves the user
        // on this screen.
        if (id == 1000 && button == MyAlert.BUTTON_OK) {

            if (listener != null)
                listener.onGoNextFirstTime();
        }
    }



    /*****************************************************
     *** WSMANAGER
     ****************************************************/


    public void ServerEvent(final WSTask.QueueEntry task) {

        // A reply can arrive after the user has left the screen, so the fragment must still be
        // attached before it touches resources or the fragment manager below.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
            return;

        // Any status other than 200 ends here. A 408 is reported as no connection and anything
        // else as a general network error; the loading indicator is hidden in both cases.
        if (task.getResponseCode() != 200) {
            if (task.getResponseCode() == 408) {

                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));

            } else {

                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }

            if (listener != null) {
                listener.hideLoading();
            }

            return;
        }

        // UPDATE MERCHANT

        if (task.getMethod() == WSManager.WS_UPDATE_MERCHANT) {

            // Replies for other methods are ignored. The body must be a JSON object whose err
            // object holds an integer code, for example {"err":{"code":0}}.
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(task.getResponse());

            JsonObject objJson = element.getAsJsonObject();
            JsonObject errJson = objJson.getAsJsonObject("err");
            int error = errJson.getAsJsonPrimitive("code").getAsInt();

            // Error

            if (error == 0) {

                // The typed values are copied into the shared currentMerchant only on error code
                // 0. A failed request leaves the stored merchant unchanged, and the user's edits
                // stay in the fields.
                if (!quoteEdit.getText().toString().equals(AppSettings.currentMerchant.quote)) {

                    AppSettings.currentMerchant.quote = quoteEdit.getText().toString();

                } if (!webEdit.getText().toString().equals(AppSettings.currentMerchant.web)) {

                    AppSettings.currentMerchant.web = webEdit.getText().toString();
                }

                // An empty list never replaces the stored tags, and submit already rejects an
                // empty list before any request is sent.
                if (hashtags != null && hashtags.size() > 0) {

                    AppSettings.currentMerchant.hashs = hashtags;
                }

                // On success the host moves on before hideLoading below. On failure only the alert
                // is shown, and the user stays here to try again.
                if (listener != null) {
                    listener.onGoNextFirstTime();
                }


            } else {

                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }

            if (listener != null) {
                listener.hideLoading();
            }

        }
    }



    /*****************************************************
     *** LIFE CYCLE STATES
     ****************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View v = inflater.inflate(AppUtils.getIDLayout("fragment_start_merchant_3", getActivity()), container, false);


        // Sized to the full screen minus the navigation bar. onKeyboardShow and onKeyboardHide
        // later switch between this height and a shorter one.
        scrollView = (ScrollView) v.findViewById(AppUtils.getID("scrollView", getActivity()));
        AppUtils.setLayoutParams(scrollView.getLayoutParams(), -1, AppSettings.screenHeight-AppSettings.navigationHeight, -1, -1, -1, -1);



        // TOP

        TextView labelTop = (TextView) v.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
        // Text sizes and margins are multiples of AppSettings.appScale, for example 45 * appScale
        // for this label.
        AppUtils.setTextProperties(labelTop, AppSettings.fontRegular, AppSettings.appScale*45);

        ImageView btBack = (ImageView) v.findViewById(AppUtils.getID("btBack", getActivity()));
        // The back arrow only asks the host to go back; nothing typed on this screen is saved.
        btBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onFragmentBack();
                }
            }
        });
        AppUtils.setLayoutParams(btBack.getLayoutParams(), 60*AppSettings.appScale, 60*AppSettings.appScale, -1, -1, -1, 60*AppSettings.appScale);


        View iconTags = v.findViewById(AppUtils.getID("boxTitle", getActivity()));
        AppUtils.setLayoutParams(iconTags.getLayoutParams(), -1, -1, AppSettings.statusBarHeight+60*AppSettings.appScale, -1, 60*AppSettings.appScale, 60*AppSettings.appScale);

        TextView labelOp2 = (TextView) v.findViewById(AppUtils.getID("labelOp2", getActivity()));
        AppUtils.setTextProperties(labelOp2, AppSettings.fontRegular, AppSettings.appScale*63);
        AppUtils.setLayoutParams(labelOp2.getLayoutParams(), AppSettings.screenWidth*0.70f, 320*AppSettings.appScale, -1, -1, -1, -1);


        // DESC

        View boxNameText = v.findViewById(AppUtils.getID("boxDesc", getActivity()));
        AppUtils.setLayoutParams(boxNameText.getLayoutParams(), AppSettings.screenWidth*0.80f, -1, -1, -1, -1, -1);
        boxNameText.setMinimumHeight((int) (136 * AppSettings.appScale));

        quoteEdit = (EditText) v.findViewById(AppUtils.getID("editDesc", getActivity()));
        AppUtils.setTextProperties(quoteEdit, AppSettings.fontRegular, AppSettings.appScale*40);
        // Fields start from the stored merchant; a null quote shows as an empty field.
        quoteEdit.setText(AppSettings.currentMerchant.quote);


        // Keywords

        TextView labelOp3 = (TextView) v.findViewById(AppUtils.getID("labelOp3", getActivity()));
        AppUtils.setTextProperties(labelOp3, AppSettings.fontRegular, AppSettings.appScale*63);
        AppUtils.setLayoutParams(labelOp3.getLayoutParams(), AppSettings.screenWidth*0.70f, 320*AppSettings.appScale, -1, -1, -1, -1);

        View boxKey = v.findViewById(AppUtils.getID("boxKeywords", getActivity()));
        AppUtils.setLayoutParams(boxKey.getLayoutParams(), AppSettings.screenWidth*0.80f, -1, -1, -1, -1, -1);
        boxKey.setMinimumHeight((int) (136 * AppSettings.appScale));

        keywordsEdit = (EditText) v.findViewById(AppUtils.getID("editKeywords", getActivity()));
        keywordsEdit.setTypeface(AppSettings.fontRegular);
        keywordsEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        // A tap opens the hashtag picker with the working list, with this fragment as the callback
        // that receives the result in onHashtagsSelected.
        keywordsEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.goHashTags(hashtags, MerchantStartupStep3.this);
                }
            }
        });

        // Copy of the merchant's current hashtags

        hashtags = new ArrayList<>();

        // currentMerchant.hashs must be non-null here. New BasicData objects are built, so changes
        // to this list or its entries do not reach the stored merchant until a successful update
        // assigns the list in ServerEvent.
        for (BasicData b : AppSettings.currentMerchant.hashs) {
            hashtags.add(new BasicData(b.id, b.name));
        }

        // Tag names are joined for display: tags "food" and "vegan" become "food, vegan", and an
        // empty list gives an empty field.
        String[] strArray = new String[hashtags.size()];

        int index = 0;

        for (BasicData tag : hashtags) {

            strArray[index] = tag.name;
            index++;
        }

        keywordsEdit.setText(TextUtils.join(", ", strArray));



        // LinkToWeb

        TextView labelOp4 = (TextView) v.findViewById(AppUtils.getID("labelOp4", getActivity()));
        AppUtils.setTextProperties(labelOp4, AppSettings.fontRegular, AppSettings.appScale*63);
        AppUtils.setLayoutParams(labelOp4.getLayoutParams(), AppSettings.screenWidth*0.70f, 320*AppSettings.appScale, -1, -1, -1, -1);

        View boxWeb = v.findViewById(AppUtils.getID("boxWeb", getActivity()));
        AppUtils.setLayoutParams(boxWeb.getLayoutParams(), AppSettings.screenWidth*0.80f, -1, -1, -1, -1, -1);
        boxWeb.setMinimumHeight((int) (136 * AppSettings.appScale));

        webEdit = (EditText) v.findViewById(AppUtils.getID("editWeb", getActivity()));
        AppUtils.setTextProperties(webEdit, AppSettings.fontRegular, AppSettings.appScale*40);
        // A null web link likewise shows as an empty field, and submit then rejects it until the
        // user types one.
        webEdit.setText(AppSettings.currentMerchant.web);


        // CONTINUAR/PUBLICAR

        Button bt = (Button) v.findViewById(AppUtils.getID("bt", getActivity()));
        AppUtils.setLayoutParams(bt.getLayoutParams(), AppSettings.screenWidth*0.80f, 136*AppSettings.appScale, 140*AppSettings.appScale, -1, -1, -1);
        AppUtils.setTextProperties(bt, AppSettings.fontRegular, AppSettings.appScale*45);
        // The submit button's logic is in submitClickListener below.
        bt.setOnClickListener(submitClickListener);

        View iconDesc = v.findViewById(AppUtils.getID("iconDesc", getActivity()));
        AppUtils.setLayoutParams(iconDesc.getLayoutParams(), AppSettings.appScale*50, AppSettings.appScale*50, -1, -1, -1, -1);

        View iconWeb = v.findViewById(AppUtils.getID("iconWeb", getActivity()));
        AppUtils.setLayoutParams(iconWeb.getLayoutParams(), AppSettings.appScale*50, AppSettings.appScale*50, -1, -1, -1, -1);

        View iconHashtags = v.findViewById(AppUtils.getID("iconTags", getActivity()));
        AppUtils.setLayoutParams(iconHashtags.getLayoutParams(), AppSettings.appScale*50, AppSettings.appScale*50, -1, -1, -1, -1);

        // Lays out the scroll view again so that the height set at the top of this method takes
        // effect.
        scrollView.requestLayout();

        //////////////////

        v.setOnClickListener(AppSettings.emptyClick);

        // The root view was given a click listener just above, so taps on empty areas are used up
        // here and not passed to views behind this fragment.
        return v;
    }


    @Override
    public void onDetach() {

        super.onDetach();

        this.listener = null;
    }



    /*****************************************************
     *** CONTINUAR
     ****************************************************/

    private View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            // The old values are read before validation, so that only fields that differ from the
            // stored merchant go into the request.
            String oldQuote = AppSettings.currentMerchant.quote;
            String quote = quoteEdit.getText().toString();

            String oldWeb = AppSettings.currentMerchant.web;
            String web = webEdit.getText().toString();

            // All three values are required. An empty quote, an empty web link or no hashtags
            // shows the alert with id 1000, which is answered in MyAlertOnButtonClick, and nothing
            // is sent.
            if (quote.equals("") || web.equals("") || hashtags == null || hashtags.size() == 0 ) {

                MyAlertsService.showAlertOkBack(getActivity().getSupportFragmentManager(), MerchantStartupStep3.this, 1000, getResources().getString(AppUtils.getIDString("STR_SIGNUP_MISSING", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                return;
            }

            boolean doUpdate = false;

            // Partial update: a field is set on this Merchant only when it differs from the stored
            // value or the stored value is null. For example, an unchanged quote with a new web
            // link sends the web link plus the hashtags.
            Merchant merchant = new Merchant();

            if (oldQuote ==null || !oldQuote.equals(quote)) {

                merchant.quote = quote;
                doUpdate = true;
            }

            if (oldWeb ==null || !oldWeb.equals(web)) {

                merchant.web = web;
                doUpdate = true;
            }

            // The check above guarantees a non-empty list, so the hashtags are sent with every
            // submit that passes validation.
            if (hashtags!=null && hashtags.size()>0) {
                merchant.hashs = hashtags;
                doUpdate = true;

            }

            if (doUpdate) {

                if (listener != null) {
                    listener.showLoading();
                }

                // The reply comes back to ServerEvent, which hides the loading indicator shown
                // just above.
                WSManager.doUpdateMerchant(MerchantStartupStep3.this, merchant, null, null);

            } else {

                if (listener != null) {
                    listener.onGoNextFirstTime();
                }
            }
        }
    };



    /*****************************************************
     *** HastagsInterface
     ****************************************************/


    @Override
    public void onHashtagsSelected(boolean changed, ArrayList<BasicData> data) {

        // Only a changed selection is applied. The returned list itself replaces the working list,
        // not a copy, and the keywords text is rebuilt the same way as in onCreateView.
        if (changed) {

            this.hashtags = data;

            String[] strArray = new String[data.size()];

            int index = 0;

            for (BasicData tag : data) {

                strArray[index] = tag.name;
                index++;
            }

            keywordsEdit.setText(TextUtils.join(", ", strArray));
        }

    }



    /*****************************************************
     *** FragmentInterface
     ****************************************************/


    public void onUpdateUserImage(String image, boolean isBackground, boolean hasImage, String localImagePath) {

    }

    /**
     * Example: with a screen height of 1920, a navigation height of 120 and a keyboard height of
     * 800, the scroll view becomes 1000 pixels tall.
     */
    public void onKeyboardShow(int keyboardHeight) {

        // KEYBOARD

        AppUtils.setLayoutParams(scrollView.getLayoutParams(), -1, AppSettings.screenHeight-keyboardHeight-AppSettings.navigationHeight, -1, -1, -1, -1);

        scrollView.requestLayout();
    }

    /**
     * Restores the height set in onCreateView.
     */
    public void onKeyboardHide() {

        AppUtils.setLayoutParams(scrollView.getLayoutParams(), -1, AppSettings.screenHeight-AppSettings.navigationHeight, -1, -1, -1, -1);

        scrollView.requestLayout();
    }


    /**
     * The remaining FragmentInterface callbacks do nothing on this screen, and doScrollTop reports
     * false.
     */
    @Override
    public void onSmileUpdate(String userId, int smiles, int vote) {

    }

    @Override
    public void onFollowUpdate(String userId, int totalFollow, int state) {

    }


    @Override
    public boolean doScrollTop() {

        return false;
    }


    public void onRequestRefresh() {

    }

    public void onRequestReload() {

    }
}
