/*
 * Side menu that shows the stored user name and forwards each of its four buttons to the matching
 * page switch on MainActivity. On creation it also copies the name from UserKeeper into
 * Constants.USER_NAME, so code reading that static field sees the same value as the label.
 */
package com.brarifen.guide.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarifen.guide.R;
import com.brarifen.guide.activity.MainActivity;
import com.brarifen.guide.utils.Constants;
import com.brarifen.guide.utils.UserKeeper;

public class MenuFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout parameters from the container are not
        // applied to its root.
        return inflater.inflate(R.layout.menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.btn_menu_calendar).setOnClickListener(this);
        getView().findViewById(R.id.btn_menu_order).setOnClickListener(this);
        getView().findViewById(R.id.btn_menu_message).setOnClickListener(this);
        getView().findViewById(R.id.btn_menu_setting).setOnClickListener(this);

        TextView mUserName = (TextView) getView().findViewById(R.id.tv_user_name);
        // The static field is overwritten each time the menu's activity is created.
        Constants.USER_NAME = UserKeeper.getUserName(getActivity());
        mUserName.setText(Constants.USER_NAME);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only defers to the superclass; showing or hiding the menu changes nothing here.
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Every case casts the host activity, so this fragment must be placed in a
            // MainActivity.
            case R.id.btn_menu_calendar:
                ((MainActivity) getActivity()).showCalendarPage();
                break;
            case R.id.btn_menu_order:
                ((MainActivity) getActivity()).showOrderPage();
                break;
            case R.id.btn_menu_message:
                ((MainActivity) getActivity()).showMessagePage();
                break;
            case R.id.btn_menu_setting:
                ((MainActivity) getActivity()).showSettingPage();
                break;
        }
    }

}
