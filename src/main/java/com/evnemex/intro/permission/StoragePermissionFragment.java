/*
 * Supplies the intro slide about external storage permission: it only inflates that layout,
 * without attaching it to the container, and holds no state or listeners.
 */
package com.evnemex.intro.permission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evnemex.secret.calculator.R;

public class StoragePermissionFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_external_storage_permission_slide, container, false);
    }
}
