package com.seltetor.fragments;

/**
 * Base of the welcome screens.
 */
public abstract class WelcomeBaseFragment extends BaseFragment {
}
