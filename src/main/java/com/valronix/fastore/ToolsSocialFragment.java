/*
 * Lets the seller turn automatic posting to four social networks on or off with switches. onCreate
 * takes the current seller from AppFacade, and onCreateView sets each switch from that seller's
 * flags before registering this fragment as their shared listener. onCheckedChanged maps the
 * switch id to a field name, and saveSocialSettings saves that single field, putting the returned
 * seller back into AppFacade on success.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Seller;

public class ToolsSocialFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "ToolsSocialFragment";

    public ToolsSocialFragment() {
    }

    /**
     * Read once in onCreate; onCreateView reads its flags, so it must not be null by then.
     */
    private Seller seller;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seller = AppFacade.getInstance().getCurrentSeller();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tools_social, container, false);

        SwitchCompat shareFB = Utils.findView(rootView, R.id.facebook_share_switch);
        SwitchCompat shareTwitter = Utils.findView(rootView, R.id.twitter_share_switch);
        SwitchCompat shareVK = Utils.findView(rootView, R.id.vk_share_switch);
        SwitchCompat shareGP = Utils.findView(rootView, R.id.google_share_switch);

        // Each switch gets its stored value before the listener is attached, so setting the
        // initial state does not trigger a save.
        shareFB.setChecked(seller.isPostFB());
        shareFB.setOnCheckedChangeListener(this);

        shareTwitter.setChecked(seller.isPostTwitter());
        shareTwitter.setOnCheckedChangeListener(this);

        shareVK.setChecked(seller.isPostVK());
        shareVK.setOnCheckedChangeListener(this);

        shareGP.setChecked(seller.isPostGP());
        shareGP.setOnCheckedChangeListener(this);

        return rootView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
        // The string passed on is the seller field name to save; an id not listed here saves
        // nothing.
        switch (compoundButton.getId()){
            case R.id.facebook_share_switch:
                saveSocialSettings("postFB", value);
                break;
            case R.id.vk_share_switch:
                saveSocialSettings("postVK", value);
                break;
            case R.id.twitter_share_switch:
                saveSocialSettings("postTwitter", value);
                break;
            case R.id.google_share_switch:
                saveSocialSettings("postGP", value);
                break;
        }
    }

    private void saveSocialSettings(String field, boolean value) {
        seller.saveField(field, value, new Callback<Seller, AppError>() {
            @Override
            public void onCompleted(Seller result) {
                // Replacing the facade's seller lets later callers of getCurrentSeller see the
                // saved flag; on error only a warning is logged and the switch keeps its new
                // position.
                AppFacade.getInstance().setCurrentSeller(result);
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "onError: ", error);
            }
        });
    }
}
