package com.garretor.notifpro;

import android.support.v4.app.Fragment;

/**
 * Common base of the text and picture tabs.
 */
public class BaseFragment extends Fragment {
}
