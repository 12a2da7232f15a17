package com.mivorio.dev640835.app669193;

import android.widget.AdapterView;

/**
 * Base dashboard activity for list screens that handle clicks on their list
 * items.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {

}
