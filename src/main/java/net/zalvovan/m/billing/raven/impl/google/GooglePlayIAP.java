package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.os.Bundle;

/** The see-through activity the market's purchase flow runs over; it hands its item to GooglePlayIAPImpl. */
public class GooglePlayIAP extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity must be set up by super before the purchase flow uses it.
        super.onCreate(savedInstanceState);
        // The item comes in the "itemInfo" string extra. The flow starts as soon as the activity
        // is created.
        GooglePlayIAPImpl.getInstance().purchaseInternal(this, getIntent().getStringExtra("itemInfo"));
    }
}
