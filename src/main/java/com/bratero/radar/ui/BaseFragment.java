/*
 * Common Fragment base type; it adds no behavior of its own.
 */
package com.bratero.radar.ui;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

}
