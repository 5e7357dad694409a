package com.valronix.fastore;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;

/**
 * Seller tools: the auto-post switches of ToolsSocialFragment. Up goes to the manifest parent.
 */
public class SellersToolsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFacade.initialize(this);
        setContentView(R.layout.activity_sellers_tools);

        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sellers_tools_title);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tools_container, new ToolsSocialFragment())
                    .commit();
        }

        if (AppFacade.getInstance().isFirstOpenActivity(getLocalClassName()))
            TipHelper.initialize(this);
    }
}
