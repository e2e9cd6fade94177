/*
 * Hosts the kiosk settings tabs for apps, web and policies in a ViewPager with a sliding tab
 * strip, and registers itself with KioskSettingsUIMananger so other code can switch tabs. The
 * fragments list sets the tab order and page content. Each tab's title comes from the instanceof
 * checks in getPageTitle, and setCurrentItem looks a fragment up in that same list.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bellalia.mdmlauncher.R;

import java.util.ArrayList;

import org.bellalia.commontools.ui.EdgeToEdgeTools;
import org.bellalia.commontools.ui.SlidingTabLayout;

public class KioskSettingsFragment extends Fragment {

    public KioskSettingsAppsFragment kioskSettingsAppsFragment;
    public KioskSettingsWebFragment kioskSettingsWebFragment;
    public KioskSettingsPoliciesFragment kioskSettingsPoliciesFragment;

    private ArrayList<Fragment> fragments;

    public ViewPager viewPager;
    private kioskFragmentPagerAdapter fragmentPagerAdapter;
    private SlidingTabLayout mSlidingTabLayout;


    public KioskSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.kiosk_settings_layout, container, false);

        // setCurrentItem depends on fragments and viewPager, which are only set further down in
        // this method.
        KioskSettingsUIMananger.get().setKioskSettingsFragment(this);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        fragments = new ArrayList<>();
        // New tab fragments are made on every onCreateView, and the public fields are pointed at
        // them so other classes reach the current instances.
        kioskSettingsAppsFragment = new KioskSettingsAppsFragment();
        kioskSettingsWebFragment = new KioskSettingsWebFragment();
        kioskSettingsPoliciesFragment = new KioskSettingsPoliciesFragment();

        fragments.add(kioskSettingsAppsFragment);
        fragments.add(kioskSettingsWebFragment);
        fragments.add(kioskSettingsPoliciesFragment);
        fragmentPagerAdapter = new kioskFragmentPagerAdapter(getFragmentManager());
        viewPager.setAdapter(fragmentPagerAdapter);

        // The tab indicator uses the theme's accent color.
        mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = getActivity().getTheme();
                // resolveRefs true makes data hold the final color value rather than a reference
                // to another resource.
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
                return typedValue.data;
            }
        });

        mSlidingTabLayout.setViewPager(viewPager);

        EdgeToEdgeTools.applyActionBarListInsets(getActivity(), rootView);
        return rootView;
    }


    /**
     * The parameter shadows the field of the same name; any fragment in the list can be passed,
     * and the pager scrolls to its tab with animation.
     */
    public void setCurrentItem(Fragment kioskSettingsAppsFragment) {
        int fIndex = fragments.indexOf(kioskSettingsAppsFragment);
        viewPager.setCurrentItem(fIndex, true);
    }

    class kioskFragmentPagerAdapter extends FragmentPagerAdapter {

        public kioskFragmentPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            Fragment fragment = fragments.get(position);
            // Titles follow the fragment's type, not its position, so reordering the list keeps
            // each tab's title; an unknown type gets an empty title.
            if (fragment instanceof KioskSettingsAppsFragment)
                return getString(R.string.apps);
            else if (fragment instanceof KioskSettingsWebFragment)
                return getString(R.string.web);
            else if (fragment instanceof KioskSettingsPoliciesFragment)
                return getString(R.string.policies);
            else
                return "";
        }
    }

}
