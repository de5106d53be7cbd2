/*
 * Settings screen shown inside MainActivity. Its buttons open the side menu, call the support
 * number, open the password change screen, check for updates, or log the guide out.
 */
package com.brarifen.guide.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarifen.guide.R;
import com.brarifen.guide.activity.LoginActivity;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.activity.UpdateActivity;
import com.brarifen.guide.service.LocationService;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.UpdateManager;
import com.brarifen.guide.utils.UserKeeper;

public class SettingFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are wired here, not in onCreateView, because getView() returns the inflated
        // layout only after onCreateView has returned.
        getView().findViewById(R.id.btn_left_menu).setOnClickListener(this);
        getView().findViewById(R.id.btn_phone).setOnClickListener(this);
        getView().findViewById(R.id.btn_reset).setOnClickListener(this);
        getView().findViewById(R.id.btn_update).setOnClickListener(this);
        getView().findViewById(R.id.btn_exit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left_menu:
                ((MainActivity) getActivity()).toggle();
                break;
            case R.id.btn_phone:
                // ACTION_CALL places the call directly instead of opening the dialer, so it needs
                // the CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(Constants.PHONE)));
                break;
            case R.id.btn_reset:
                startActivity(new Intent(getActivity(), UpdateActivity.class));
                break;
            case R.id.btn_update:
                // Passing true makes a manual check report "no new version", a timeout, or the
                // server's message. Otherwise it would stay silent.
                new UpdateManager(getActivity()).checkUpdate(true);
                break;
            case R.id.btn_exit:
                // Logout order: forget the stored user, stop location uploads, open login, then
                // close the host activity.
                UserKeeper.clear(getActivity());
                getActivity().stopService(new Intent(getActivity(), LocationService.class));
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                break;
        }
    }
}
