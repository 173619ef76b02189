/*
 * A merchant tutorial screen: a full-screen ViewPager of five image pages with a dot indicator, a
 * zoom-out transition, and a skip label that asks the host to go back. TutorialPagerAdapter
 * creates a TutorialPageFragment for each position and passes the image name in its arguments.
 * Page 0 gets no image; instead the fragment's own background image is shown only while page 0 is
 * selected. The host listener is set through newInstance and cleared on detach, and the
 * FragmentInterface and alert callbacks have no effect here.
 */
package com.selribex.common.views.merchant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.itsronald.widget.ViewPagerIndicator;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;

import java.lang.ref.WeakReference;

public class MerchantTutorial extends Fragment implements FragmentInterface, MyAlert.MyAlertListener {

    /**
     * Set only by newInstance and cleared in onDetach; the skip label checks it for null before
     * use.
     */
    private MainInterface listener;

    private TutorialPagerAdapter pagerAdapter;
    private ViewPager viewPager;


    /**
     * Full-screen picture behind the pager, visible only while the first page is selected.
     */
    private ImageView backgroundImage;

    /*****************************************************
     *** CONSTRUCTORS
     ****************************************************/



    public static MerchantTutorial newInstance(MainInterface listener) {

        MerchantTutorial f = new MerchantTutorial();

        f.listener = listener;

        return f;
    }



    /*****************************************************
     *** life cycle states
     ****************************************************/


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View v = inflater.inflate(AppUtils.getIDLayout("fragment_tutorial", getActivity()), container, false);

        Handler handler = new Handler();


        // TOP BAR

        TextView skip = (TextView) v.findViewById(AppUtils.getID("txtSkip", getActivity()));
        AppUtils.setTextProperties(skip, AppSettings.fontSemiBold, AppSettings.appScale*45);
        AppUtils.setLayoutParams(skip.getLayoutParams(), -1, -1, AppSettings.statusBarHeight+100*AppSettings.appScale, -1, -1, 60*AppSettings.appScale);
        // Skipping is handled entirely by the host as a back navigation.
        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.onFragmentBack();
                }
            }
        });


        backgroundImage = (ImageView) v.findViewById(AppUtils.getID("background", getActivity()));


        viewPager = (ViewPager) v.findViewById(AppUtils.getID("viewPager", getActivity()));

        View content = v.findViewById(AppUtils.getID("content", getActivity()));
        AppUtils.setLayoutParams(content.getLayoutParams(), AppSettings.screenWidth, AppSettings.screenHeight - AppSettings.navigationHeight + AppSettings.statusBarHeight, -1, -1, -1, -1);


        ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator) v.findViewById(AppUtils.getID("view_pager_indicator", getActivity()));
        AppUtils.setLayoutParams(viewPagerIndicator.getLayoutParams(), -1, 100*AppSettings.appScale, -1, 300*AppSettings.appScale, -1, -1);
        viewPagerIndicator.setDotRadius((int)(20*AppSettings.appScale));

        // Pages come from the child fragment manager passed here.
        pagerAdapter = new TutorialPagerAdapter(getChildFragmentManager(), getActivity());

        // The pages are children of this fragment, so they are saved and removed along with it
        // rather than with the activity.
        viewPager.setAdapter(pagerAdapter);
        // Passing true makes the pager draw pages from last to first while ZoomOutPageTransformer
        // scales and fades them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {


                // Page 0 has no picture of its own, so the background image provides it, and every
                // other page hides the background. The first page is not reported here when the
                // adapter is set, which is why the same drawable is also assigned after this
                // listener.
                switch (position) {

                    case 0:

                        backgroundImage.setVisibility(View.VISIBLE);
                        backgroundImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("merchanttutorial01", getActivity())));

                        break;


                    default:

                        backgroundImage.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Primer elemento

        backgroundImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("merchanttutorial01", getActivity())));


        ////////////////////////////////////////////////////

        // Avoid passing the event to the squares behind

        v.setOnClickListener(AppSettings.emptyClick);

        return v;
    }




    @Override
    public void onDetach() {

        super.onDetach();

        this.listener = null;
    }


    @Override
    public void onUpdateUserImage(String image, boolean isBackground, boolean hasImage, String localImagePath) {

    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {

    }

    @Override
    public void onKeyboardHide() {

    }

    /*****************************************************
     *** MyAlertListener
     ****************************************************/

    public void MyAlertOnButtonClick(int id, int button) {


    }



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


    /*****************************************************
     *** Pages
     ****************************************************/

    class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        Context context;

        /**
         * The context is the host activity from onCreateView, and it is handed to each page that
         * getItem creates.
         */
        TutorialPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {

            // Called for each page the pager needs, including again after a page was destroyed
            // off-screen. Position 1 gives "merchanttutorial02" and position 4 gives
            // "merchanttutorial05", while position 0 stores null.
            TutorialPageFragment fr = TutorialPageFragment.newInstance(context);

            Bundle args = new Bundle();

            if (position==0)
                args.putString("image", null);
            else
                args.putString("image", "merchanttutorial0"+(position+1));

            fr.setArguments(args);
            return fr;
        }

        @Override
        public int getCount() {
            // Five pages, positions 0 to 4.
            return 5;
        }
    }


    public static class TutorialPageFragment extends Fragment {

        /**
         * Held weakly so the page does not keep the activity alive; after the state adapter
         * recreates a page, this reference is not set and the host activity is used instead.
         */
        private WeakReference<Context> contextRef;

        public static TutorialPageFragment newInstance(final Context context) {

            TutorialPageFragment f = new TutorialPageFragment();

            f.contextRef = new WeakReference<>(context);

            return f;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {

            // The stored reference exists only for pages built by newInstance. If it is missing or
            // cleared, the current activity is used to look up the layout and ids.
            Context context = (contextRef != null && contextRef.get() != null) ? contextRef.get() : getActivity();

            View view = inflater.inflate(AppUtils.getIDLayout("tutorial_page", context), container, false);

            // getItem always sets the arguments, and they are restored with the fragment, so args
            // is not null here. A null image clears the picture, which is the case for page 0.
            Bundle args = getArguments();

            ImageView pic = (ImageView) view.findViewById(AppUtils.getID("pic", context));

            if (args.getString("image") != null) {


                pic.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable(args.getString("image"), context)));

            } else {

                pic.setImageBitmap(null);
            }

            return view;
        }
    }


    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

        /**
         * The scale reaches this floor once the page is 0.15 page widths or more from the centre,
         * because scaleFactor is max(MIN_SCALE, 1 - |position|).
         */
        private static final float MIN_SCALE = 0.85f;
        /**
         * Alpha of a page at MIN_SCALE; alpha rises linearly to 1 as the scale rises to 1.
         */
        private static final float MIN_ALPHA = 0.5f;

        /**
         * position is the page's offset from the centre in page widths: 0 is fully shown, and -1
         * and 1 are one page to the left or right.
         */
        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Off-screen pages only get alpha 0; their scale and translation keep whatever values
            // were set last.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: at position 0.1 on a 1080 by 1920 page, scaleFactor is max(0.85, 0.9) =
                // 0.9, so horzMargin = 54 and vertMargin = 96. translationX is then -54 + 48 = -6,
                // and alpha is 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The shift points back toward the centre: a page on the left moves right and a
                // page on the right moves left, each by the horizontal margin less half the
                // vertical margin.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }

    }


}
