/*
 * An empty fragment that adds nothing to BaseFragment.
 */
package com.talterel.clean.booster.screenlock;

import com.talterel.clean.booster.base.BaseFragment;

public class ScreenNoneFragment extends BaseFragment {
}
