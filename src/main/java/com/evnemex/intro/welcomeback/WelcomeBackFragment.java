/*
 * Supplies the welcome-back intro slide by inflating its layout without attaching it to the
 * container; it has no state, listeners or logic of its own.
 */
package com.evnemex.intro.welcomeback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evnemex.secret.calculator.R;

public class WelcomeBackFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_welcome_back, container, false);
    }
}
