package com.company.project.fragment;

import android.net.Uri;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * Called by a hosted fragment's onButtonPressed with the Uri it was given. Nothing is called
     * while the fragment is detached.
     */
    void onFragmentInteraction(Uri uri);
}
