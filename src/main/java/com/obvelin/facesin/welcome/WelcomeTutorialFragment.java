/*
 * Shows the swipeable tutorial: a ViewPager whose adapter builds one TutorialPageFragment for each
 * entry of pageItems, a CirclePageIndicator that follows the pager, and a login button handed to
 * the host activity, which must implement OnLoginClickListener.
 */
package com.obvelin.facesin.welcome;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;
import com.obvelin.facesin.R;
import com.obvelin.facesin.animations.ZoomOutPageTransformer;
import com.obvelin.facesin.backend.AnalyticsUtils;

public class WelcomeTutorialFragment extends Fragment {
    private TutorialFragmentAdapter mFragmentAdapter;
    private ViewPager mViewPager;
    public interface OnLoginClickListener{
        public void onLoginClick();
    }

    /**
     * Array order is page order; getCount returns its length of 4, so getItem receives positions 0
     * to 3.
     */
    static final PageItem[] pageItems = {
        new PageItem(R.string.tutorial_page_1_title, R.string.tutorial_page_1_desc, R.drawable.ic_tutorial_page_1),
        new PageItem(R.string.tutorial_page_2_title, R.string.tutorial_page_2_desc, R.drawable.ic_tutorial_page_2),
        new PageItem(R.string.tutorial_page_3_title, R.string.tutorial_page_3_desc, R.drawable.ic_tutorial_page_3),
        new PageItem(R.string.tutorial_page_4_title, R.string.tutorial_page_4_desc, R.drawable.ic_tutorial_page_4)
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so this constructor
     * must stay.
     */
    public WelcomeTutorialFragment(){}

    @Override
    public void onDestroy() {
        // The screen view is cleared before the superclass teardown runs.
        AnalyticsUtils.sendScreenView(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsUtils.sendScreenView("Welcome Cards Screen");
        View v = inflater.inflate(R.layout.fragment_welcome_tutorial, container, false);
        // The pages are nested fragments, so they belong to this fragment's child fragment
        // manager.
        mFragmentAdapter = new TutorialFragmentAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) v.findViewById(R.id.viewPagerTutorial);
        mViewPager.setAdapter(mFragmentAdapter);
        // The zoom-out transform is installed only on Honeycomb or newer; older devices swipe
        // without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        }
        CirclePageIndicator titleIndicator = (CirclePageIndicator)v.findViewById(R.id.indicator);
        titleIndicator.setViewPager(mViewPager);
        v.findViewById(R.id.tutorialLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnLoginClickListener)getActivity()).onLoginClick();
            }
        });
        return v;
    }

    class TutorialFragmentAdapter extends FragmentPagerAdapter{
        public TutorialFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // FragmentPagerAdapter calls this only for a page it has not created yet, and the page
            // is built from the title, description and image resource ids at that index.
            PageItem item = pageItems[pos];
            return TutorialPageFragment.newInstance(item.title, item.description, item.image);
        }

        @Override
        public int getCount() {
            return pageItems.length;
        }
    }

    /**
     * Holds the three resource ids for one tutorial page: the title string, the description string
     * and the image drawable.
     */
    static class PageItem{
        int title;
        int description;
        int image;
        public PageItem(int title, int description, int image){
            this.title = title;
            this.description = description;
            this.image = image;
        }
    }

}
